/*
 * Immutable holder for one resolved permission: authority, ACL object type, object id, level
 * string and allowed operations. The level tests match exact strings, and an object id of zero
 * means no specific object.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.List;

/**
 * 已解析的权限
 */
public class ResolvedPermission {
    private final long authority;
    private final int aclObjectType;
    private final int objectId;
    private final String permissionLevel;
    private final List<String> operations;

    public ResolvedPermission(long authority, int aclObjectType, int objectId,
                              String permissionLevel, List<String> operations) {
        this.authority = authority;
        this.aclObjectType = aclObjectType;
        this.objectId = objectId;
        this.permissionLevel = permissionLevel;
        // The list is stored as passed, not copied, so changes the caller makes show through
        // operations().
        this.operations = operations;
    }

    public long getAuthority() {
        return authority;
    }

    public int getAclObjectType() {
        return aclObjectType;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public List<String> operations() {
        return operations;
    }

    public boolean isSchemaLevel() {
        // The match is case-sensitive and null-safe: a null or lower-case level makes both level
        // tests false.
        return "SCHEMA".equals(permissionLevel);
    }

    public boolean isObjectLevel() {
        return "OBJECT".equals(permissionLevel);
    }

    /**
     * 是否需要查询对象信息
     */
    public boolean needsObjectInfo() {
        // For example, an objectId of 0 gives false, while 5 or -1 gives true.
        return objectId != 0;
    }
}
