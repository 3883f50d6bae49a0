/*
 * Turns a raw ACL row (an authority bitmask, an ACL object type code and an object id) into a
 * permission level and a list of readable operation names. resolve first picks a level from the
 * admin bits and the sign of the object id, then decodes the mask against either the system-level
 * or the object-level name table, depending on that level. Levels that cannot be settled without
 * looking up the object come back as NEEDS_DETAILS, and the caller then passes the result to
 * refineLevel together with an ObjectInfo. All state is in static maps that are filled once in the
 * static block and only read after that.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限解析器
 */
public class PermissionResolver {

    // ==================== 映射表初始化 ====================
    private static final Map<Integer, String> ACL_OBJECT_TYPE_MAP = new HashMap<>();
    /**
     * Keys are single bits, plus the DBA, AUDITOR and SSO mask values. Any key at or above 8388607
     * is treated as a role or combination and is never decoded as a single operation.
     */
    private static final Map<Long, String> SYSTEM_LEVEL_PERMISSION_MAP = new HashMap<>();
    /**
     * The keys 2015, 416, 399 and 387 are ALL combinations for particular object types.
     * parseOperations matches them by exact mask and excludes them from the per-bit scan.
     */
    private static final Map<Long, String> OBJECT_LEVEL_PERMISSION_MAP = new HashMap<>();

    // object_id = 0 时直接判定为系统级的 ACL_OBJECT_TYPE
    private static final Set<Integer> NON_SCHEMA_LEVEL_TYPES = new HashSet<>(Arrays.asList(
            22,    // JOB
            12,    // DATABASE LINK
            35,    // PUBLIC SYNONYM
            16,    // USER
            17,    // ROLE
            13     // REPLICATION
    ));

    static {
        // ACL_OBJECT_TYPE 映射
        ACL_OBJECT_TYPE_MAP.put(0, "NONE");
        // Codes not listed here are shown as UNKNOWN_<code> by getAclObjectTypeName, not as null.
        ACL_OBJECT_TYPE_MAP.put(1, "DATABASE");
        ACL_OBJECT_TYPE_MAP.put(4, "SCHEMA");
        ACL_OBJECT_TYPE_MAP.put(5, "TABLE");
        ACL_OBJECT_TYPE_MAP.put(6, "TABLE COLUMN");
        ACL_OBJECT_TYPE_MAP.put(7, "PROCEDURE");
        ACL_OBJECT_TYPE_MAP.put(8, "SEQUENCE");
        ACL_OBJECT_TYPE_MAP.put(9, "VIEW");
        ACL_OBJECT_TYPE_MAP.put(10, "INDEX");
        ACL_OBJECT_TYPE_MAP.put(11, "TRIGGER");
        ACL_OBJECT_TYPE_MAP.put(12, "DATABASE LINK");
        ACL_OBJECT_TYPE_MAP.put(13, "REPLICATION");
        ACL_OBJECT_TYPE_MAP.put(15, "SYNONYM");
        ACL_OBJECT_TYPE_MAP.put(16, "USER");
        ACL_OBJECT_TYPE_MAP.put(17, "ROLE");
        ACL_OBJECT_TYPE_MAP.put(18, "PACKAGE");
        ACL_OBJECT_TYPE_MAP.put(19, "OBJECT");
        ACL_OBJECT_TYPE_MAP.put(20, "DIR");
        ACL_OBJECT_TYPE_MAP.put(22, "JOB");
        ACL_OBJECT_TYPE_MAP.put(28, "VIEW COLUMN");
        ACL_OBJECT_TYPE_MAP.put(35, "PUBLIC SYNONYM");

        // 系统级权限映射
        SYSTEM_LEVEL_PERMISSION_MAP.put(1L, "SELECT ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(2L, "UPDATE ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(4L, "INSERT ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(8L, "DELETE ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(16L, "REFERENCES ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(32L, "EXECUTE ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(128L, "CREATE");
        SYSTEM_LEVEL_PERMISSION_MAP.put(256L, "CREATE ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(512L, "ALTER ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(1024L, "DROP ANY");
        SYSTEM_LEVEL_PERMISSION_MAP.put(2048L, "BACKUP");
        SYSTEM_LEVEL_PERMISSION_MAP.put(4096L, "RESTORE");
        SYSTEM_LEVEL_PERMISSION_MAP.put(131072L, "ENCRYPT ANY");
        // 8388607 is the low 23 bits all set, which is the DBA test in isAdminAuthority.
        SYSTEM_LEVEL_PERMISSION_MAP.put(8388607L, "DBA");
        SYSTEM_LEVEL_PERMISSION_MAP.put(268435456L, "AUDITOR");
        SYSTEM_LEVEL_PERMISSION_MAP.put(1073741824L, "SSO");
        // AUDITOR/SSO 组合位
        SYSTEM_LEVEL_PERMISSION_MAP.put(805306368L, "AUDITOR");   // 0x30000000
        // The 0xC0000000 key is larger than Integer.MAX_VALUE, so it needs the long literal and
        // long masking.
        SYSTEM_LEVEL_PERMISSION_MAP.put(3221225472L, "SSO");      // 0xC0000000

        // 对象级权限映射
        OBJECT_LEVEL_PERMISSION_MAP.put(1L, "SELECT");
        // The object-level table reuses the low bit values of the system table, so the same
        // authority decodes differently depending on the level chosen.
        OBJECT_LEVEL_PERMISSION_MAP.put(2L, "UPDATE");
        OBJECT_LEVEL_PERMISSION_MAP.put(4L, "INSERT");
        OBJECT_LEVEL_PERMISSION_MAP.put(8L, "DELETE");
        OBJECT_LEVEL_PERMISSION_MAP.put(16L, "REFERENCES");
        OBJECT_LEVEL_PERMISSION_MAP.put(32L, "EXECUTE");
        OBJECT_LEVEL_PERMISSION_MAP.put(64L, "INDEX");
        OBJECT_LEVEL_PERMISSION_MAP.put(128L, "ALTER");
        OBJECT_LEVEL_PERMISSION_MAP.put(256L, "DROP");
        OBJECT_LEVEL_PERMISSION_MAP.put(512L, "TRIGGER");
        // 表权限: ALL
        OBJECT_LEVEL_PERMISSION_MAP.put(2015L, "ALL");
        // 存储过程/包/对象权限: ALL
        OBJECT_LEVEL_PERMISSION_MAP.put(416L, "ALL");
        // 视图权限: ALL
        OBJECT_LEVEL_PERMISSION_MAP.put(399L, "ALL");
        // 序列权限: ALL
        OBJECT_LEVEL_PERMISSION_MAP.put(387L, "ALL");
    }

    // ==================== 核心决策算法 ====================

    /**
     * 解析权限（主入口方法）
     */
    public static ResolvedPermission resolve(long authority, int aclObjectType, int objectId) {
        // The level has to be computed first, because parseOperations uses it to pick the name
        // table. For example, authority 3, type 5 and id 0 give DATABASE, so the operations are
        // SELECT ANY and UPDATE ANY.
        String level = determineLevel(authority, aclObjectType, objectId);
        List<String> operations = parseOperations(authority, aclObjectType, level);

        // The result keeps the raw inputs so that refineLevel can re-read the type, id and
        // authority later.
        return new ResolvedPermission(authority, aclObjectType, objectId, level, operations);
    }

    /**
     * 判定权限级别
     */
    private static String determineLevel(long authority, int aclObjectType, int objectId) {
        // 管理员权限
        if (isAdminAuthority(authority)) {
            // Admin roles win over every object-id rule, whatever the object type.
            return "ADMIN";
        }

        // CREATE 但无 CREATE ANY → 用户自有模式
        if (objectId == 0) {
            // CREATE (128) set while CREATE ANY (256) is clear. For example, authority 129 with id
            // 0 gives USER_OWNED_SCHEMA even for a type that would otherwise route to SYSTEM.
            if ((authority & 0x80L) == 128 && (authority & 0x100L) == 0) {
                return "USER_OWNED_SCHEMA";
            }
        }

        // 系统定义类型快速路由
        if (objectId == 0) {
            // These fast paths ignore the authority bits entirely.
            if (aclObjectType == 0) {
                return "SYSTEM";  // NONE
            }
            if (aclObjectType == 1) {  // DATABASE
                return "SYSTEM";
            }
            // aclObjectType=20 (DIR) + objectId=0 → SYSTEM
            if (aclObjectType == 20) {
                return "SYSTEM";
            }
            // 非模式级类型
            if (NON_SCHEMA_LEVEL_TYPES.contains(aclObjectType)) {
                return "SYSTEM";
            }
            // 默认：检查是否有系统级权限
            boolean hasSystem = false;
            // The list leaves out CREATE (128), BACKUP and RESTORE, so a mask holding only those
            // bits falls through to SYSTEM.
            for (long bit : Arrays.asList(1L, 2L, 4L, 8L, 16L, 32L, 256L, 512L, 1024L, 131072L)) {
                if ((authority & bit) == bit) {
                    hasSystem = true;
                    break;
                }
            }
            // For example, authority 4 on TABLE with id 0 matches INSERT and yields DATABASE.
            if (hasSystem) return "DATABASE";
            return "SYSTEM";  // 未命中规则也默认为系统级
        }

        // object_id < 0 → 特定模式或用户
        if (objectId < 0) {
            // A negative id is classified without any object lookup.
            return "SPECIFIC_SCHEMA_OR_USER";
        }

        // object_id > 0 → 需要对象类型校验
        return "NEEDS_DETAILS";
    }

    /**
     * 精化权限级别（基于对象详细信息）
     */
    public static String refineLevel(ResolvedPermission perm, ObjectInfo objInfo) {
        // Only NEEDS_DETAILS is refined. Every other level is returned as it stands.
        String currentLevel = perm.getPermissionLevel();

        // This makes it safe to call on any resolved permission, whatever its level.
        if (!"NEEDS_DETAILS".equals(currentLevel)) {
            return currentLevel;
        }

        // 特殊ACL_OBJECT_TYPE检查
        if (perm.getAclObjectType() == 6 || perm.getAclObjectType() == 28) {  // COLUMN
            return "OBJECT";
        }

        // object_id > 0: 有具体对象
        if (perm.getObjectId() > 0) {
            // Column types return OBJECT above, before objInfo is inspected. A null objInfo is
            // tolerated and defaults to OBJECT.
            if (objInfo != null) {
                // OBJ_TYPE=4 (SCHEMA) → SCHEMA级
                if (objInfo.getObjType() == 4) {
                    return "SCHEMA";
                }
                // 其他OBJ_TYPE → OBJECT级
                return "OBJECT";
            }
            // OBJECT is the fallback when the lookup found no details.
            return "OBJECT";  // 无法获取详情，默认为对象级
        }

        // object_id <= 0: 需要检查是否有系统级权限
        if (objInfo == null) {
            // Without object details, the fixed system-bit list decides between DATABASE and
            // OBJECT. Authority 128 alone therefore gives OBJECT.
            long auth = perm.getAuthority();
            // 有系统级权限 → DATABASE
            for (long bit : Arrays.asList(1L, 2L, 4L, 8L, 16L, 32L, 256L, 512L, 1024L, 131072L)) {
                if ((auth & bit) == bit) {
                    return "DATABASE";
                }
            }
            return "OBJECT";
        }

        // Object type 4 in ObjectInfo is the schema type here, which is the same code as SCHEMA in
        // ACL_OBJECT_TYPE_MAP.
        if (objInfo.getObjType() == 4) {
            return "SCHEMA";
        }
        return "OBJECT";
    }

    /**
     * 检查是否为管理员权限
     */
    private static boolean isAdminAuthority(long authority) {
        // DBA: 低23位全部置位；AUDITOR/SSO: 角色位
        return (authority & 0x7FFFFF) == 8388607
                || (authority & 0x10000000) != 0
                || (authority & 0x30000000) == 805306368
                || (authority & 0x40000000) != 0
                || (authority & 0xC0000000L) == 3221225472L;
    }

    /**
     * 解析操作列表
     */
    private static List<String> parseOperations(long authority, int aclObjectType, String level) {
        // The list may hold AUDITOR or SSO twice when both the single role bit and the full
        // two-bit mask are set, because each check below appends on its own.
        List<String> ops = new ArrayList<>();

        // ADMIN级别：直接返回管理员角色
        if (isAdminAuthority(authority)) {
            // Admin masks return only role names. Ordinary operation bits in the same authority
            // are not listed.
            if ((authority & 0x7FFFFF) == 8388607) {
                ops.add("DBA");
            }
            if ((authority & 0x10000000) != 0) {
                ops.add("AUDITOR");
            }
            if ((authority & 0x30000000) == 805306368) {
                ops.add("AUDITOR");
            }
            if ((authority & 0x40000000) != 0) {
                ops.add("SSO");
            }
            if ((authority & 0xC0000000L) == 3221225472L) {
                ops.add("SSO");
            }
            return ops;
        }

        // Only OBJECT and NEEDS_DETAILS use the object table. SYSTEM, DATABASE, SCHEMA,
        // USER_OWNED_SCHEMA and SPECIFIC_SCHEMA_OR_USER all use the system table, so CREATE (128)
        // decodes as CREATE.
        Map<Long, String> permMap = "OBJECT".equals(level) || "NEEDS_DETAILS".equals(level)
                ? OBJECT_LEVEL_PERMISSION_MAP
                : SYSTEM_LEVEL_PERMISSION_MAP;

        // 优先检查特殊ALL权限组合（仅在对象级别）
        if (("OBJECT".equals(level) || "NEEDS_DETAILS".equals(level)) && permMap == OBJECT_LEVEL_PERMISSION_MAP) {
            // Every bit of the mask must be set. For example, authority 2015 on TABLE (5) returns
            // just ALL, while 2014 falls through to the per-bit scan.
            if (aclObjectType == 5 && (authority & 0x7DFL) == 2015) {
                ops.add("ALL");
                return ops;
            }
            if (aclObjectType == 9 && (authority & 0x18FL) == 399) {
                ops.add("ALL");
                return ops;
            }
            if ((aclObjectType == 7 || aclObjectType == 18 || aclObjectType == 19) && (authority & 0x1A0L) == 416) {
                ops.add("ALL");
                return ops;
            }
            if (aclObjectType == 8 && (authority & 0x183L) == 387) {
                ops.add("ALL");
                return ops;
            }
        }

        // 分离组合位和单个原子位
        Set<String> atomicOps = new LinkedHashSet<>();

        // A HashMap gives no ordering guarantee, so the operation order comes from the map's
        // iteration order and not from bit order.
        for (Map.Entry<Long, String> entry : permMap.entrySet()) {
            long bit = entry.getKey();
            String permName = entry.getValue();

            // 跳过组合权限位
            if (bit >= 8388607 ||
                    (permMap == OBJECT_LEVEL_PERMISSION_MAP && (bit == 2015 || bit == 416 || bit == 399 || bit == 387))) {
                continue;
            }

            // A bit matches only if it is fully set. For example, authority 5 in the object table
            // yields SELECT and INSERT.
            if ((authority & bit) == bit) {
                atomicOps.add(permName);
            }
        }

        // 将操作添加到结果列表
        ops.addAll(atomicOps);

        // An empty list is returned for a zero authority or for bits with no name in the chosen
        // table.
        return ops;
    }

    /**
     * 获取ACL_OBJECT_TYPE的名称
     */
    public static String getAclObjectTypeName(int aclObjectType) {
        // Unknown codes still produce a readable label, so callers never receive null.
        return ACL_OBJECT_TYPE_MAP.getOrDefault(aclObjectType, "UNKNOWN_" + aclObjectType);
    }

    /**
     * 计算是否有系统级权限位
     */
    public static boolean isSystemLevelPermission(long authority) {
        // Checks every single-bit key below the DBA value, including CREATE, BACKUP and RESTORE.
        // The determineLevel list is narrower, so the two tests can disagree on the same mask.
        for (long bit : SYSTEM_LEVEL_PERMISSION_MAP.keySet()) {
            if (bit < 8388607 && (authority & bit) == bit) {
                return true;
            }
        }
        return false;
    }
}
