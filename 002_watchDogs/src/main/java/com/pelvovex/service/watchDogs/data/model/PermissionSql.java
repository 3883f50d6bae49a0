/*
 * Lombok-generated bean holding one SQL statement with its job id, permissionTmpId, log text and
 * integer status.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

import org.mybatis.extend.generic.model.BaseModel;

@Data
public class PermissionSql extends BaseModel<Long> {
    private Long jobId;
    private Long permissionTmpId;
    private String sql;
    private String logInfo;
    private Integer status;
}
