/*
 * One user or role of a migration job, offered as a filter for the permission list: its name and
 * its PermissionTypeEnum code.
 */
package com.pelvovex.service.watchDogs.data.dto.horse;

import lombok.Data;

@Data
public class UserRoleFilterDTO {

    // 用户/角色名
    private String subjectName;

    // 类型
    private Integer subjectType;
}
