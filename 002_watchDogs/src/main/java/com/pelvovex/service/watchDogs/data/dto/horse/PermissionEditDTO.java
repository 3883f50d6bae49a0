/*
 * Carries a permission edit as source SQL strings alongside target PermissionSql entries, with
 * Lombok-generated accessors.
 */
package com.pelvovex.service.watchDogs.data.dto.horse;

import com.pelvovex.service.watchDogs.data.model.PermissionSql;

import lombok.Data;

import java.util.List;

@Data
public class PermissionEditDTO {

    private List<String> srcSql;
    private List<PermissionSql> targetSql;

    public PermissionEditDTO() {
    }
}
