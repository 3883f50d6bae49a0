/*
 * One membership of a user in a role within a source database, by ids.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

/**
 * 角色成员
 */
@Data
public class SysRoleMembers {

    private Integer dbId;
    private Integer roleId;
    private Integer userId;
}
