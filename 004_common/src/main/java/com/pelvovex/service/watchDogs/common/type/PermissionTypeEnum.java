/*
 * Enumerates permission-related record kinds (user, role, user-role link, permission) with integer
 * codes 0 to 3 and labels, and resolves a code back to its constant.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum PermissionTypeEnum {

    USER(0, "用户"),

    ROLE(1, "角色"),

    USER_ROLE(2, "用户角色关联"),

    PERMISSION(3, "权限");

    private int code;

    private String description;


    /**
     * Scans the constants linearly by code. Any code outside 0 to 3 returns null, so callers must
     * check for it.
     */
    public static PermissionTypeEnum of(int code) {

        for (PermissionTypeEnum permissionTypeEnum : PermissionTypeEnum.values()) {
            if (permissionTypeEnum.getCode() == code) {
                return permissionTypeEnum;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    PermissionTypeEnum() {
    }

    PermissionTypeEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
