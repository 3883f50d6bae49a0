/*
 * Turns resolved permission records into GRANT and REVOKE text without touching a database.
 * generateGrant settles a permission's level, refining NEEDS_DETAILS through
 * PermissionResolver.refineLevel with the object info, then hands off to one builder per level.
 * The object-level builders quote schema and object names and rewrite schemas through the optional
 * source-to-target mapping. generateGrants groups a batch by level: SPECIFIC_SCHEMA_OR_USER
 * permissions are grouped per object id and merged into one IN SCHEMA statement, and every other
 * group gets one statement per permission. generateRevokes reuses that grant text, turning the
 * first GRANT into REVOKE and the first " TO " into " FROM ".
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.data.model.ColumnInfo;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 权限SQL生成器
 * 
 * 不依赖数据库连接，只根据权限信息和对象信息生成SQL语句
 */
public class PermissionSqlGenerator {

    /**
     * 生成单个权限的GRANT语句（不依赖Connection）
     *
     * @param perm 权限信息
     * @param objInfo 对象信息（如果已解析）
     * @param grantee 被授权者
     * @param schemaMapping 模式映射表（源模式名 -> 目标模式名）
     * @return 生成的SQL语句
     */
    public static String generateGrant(ResolvedPermission perm, ObjectInfo objInfo, String grantee, Map<String, String> schemaMapping) {
        String level = perm.getPermissionLevel();
        // 如果还没确定级别，根据对象信息优化确定
        if ("NEEDS_DETAILS".equals(level)) {
            // refineLevel receives objInfo as given, which is null when the object was not
            // resolved.
            level = PermissionResolver.refineLevel(perm, objInfo);
        }

        // Any level not listed falls to the default branch and yields an empty string rather than
        // an exception; generateGrants treats an empty string as nothing to emit.
        switch (level) {
            case "SYSTEM":
                return generateSystemLevelSql(perm, grantee);
            case "DATABASE":
                return generateDatabaseLevelSql(perm, grantee);
            case "SPECIFIC_SCHEMA_OR_USER":
                return generateSpecificSchemaOrUserLevelSql(perm, objInfo, grantee, schemaMapping);
            case "USER_OWNED_SCHEMA":
                return generateUserOwnedSchemaLevelSql(perm, objInfo, grantee);
            case "OBJECT":
                return generateObjectLevelSql(perm, objInfo, grantee, schemaMapping);
            case "ADMIN":
                return generateAdminSql(perm, grantee);
            default:
                return "";
        }
    }

    /**
     * BACKUP and RESTORE are written bare, and every other operation gets the ACL object type name
     * appended. For example, ops [CREATE, BACKUP] with type name T give "GRANT CREATE T, BACKUP TO
     * u;".
     */
    private static String generateSystemLevelSql(ResolvedPermission perm, String grantee) {
        String objTypeName = PermissionResolver.getAclObjectTypeName(perm.getAclObjectType());
        List<String> formattedOps = new ArrayList<>();
        for (String op : perm.operations()) {
            if (op.equals("BACKUP") || op.equals("RESTORE")) {
                formattedOps.add(op);
            } else {
                formattedOps.add(op + " " + objTypeName);
            }
        }
        String privileges = String.join(", ", formattedOps);
        return String.format("GRANT %s TO %s;", privileges, grantee);
    }

    /**
     * Unlike the system level, this appends the type name to every operation with no exceptions.
     */
    private static String generateDatabaseLevelSql(ResolvedPermission perm, String grantee) {
        String objTypeName = PermissionResolver.getAclObjectTypeName(perm.getAclObjectType());
        String privileges = perm.operations().stream()
                .map(op -> op + " " + objTypeName)
                .collect(Collectors.joining(", "));
        return String.format("GRANT %s TO %s;", privileges, grantee);
    }

    /**
     * Operations ending in " ANY" get an IN SCHEMA clause when a schema or user name is known.
     * Other operations get only the type name. The name is written unquoted, unlike the
     * object-level paths.
     */
    private static String generateSpecificSchemaOrUserLevelSql(ResolvedPermission perm, ObjectInfo objInfo, String grantee, Map<String, String> schemaMapping) {
        String objTypeName = PermissionResolver.getAclObjectTypeName(perm.getAclObjectType());

        List<String> formattedOps = new ArrayList<>();
        // 获取模式名或用户名
        String schemaOrUserName = null;
        if (objInfo != null) {
            schemaOrUserName = objInfo.getObjectName();
            // 如果是模式级权限，应用模式映射
            if (objInfo.getObjType() == 4 && schemaMapping != null) {
                // The mapping is used only when objType is 4 and a mapping was passed. A name
                // absent from the map keeps its source value.
                String targetSchemaName = schemaMapping.get(schemaOrUserName);
                if (targetSchemaName != null) {
                    schemaOrUserName = targetSchemaName;
                }
            }
        }

        for (String op : perm.operations()) {
            // 必须包含IN SCHEMA子句的 ANY 操作（如 SELECT ANY, INSERT ANY 等）
            if (op.endsWith(" ANY")) {
                // For example, op "SELECT ANY" with type name T and schema S gives "SELECT ANY T
                // IN SCHEMA S". With a null or empty name it falls back to "SELECT ANY T".
                if (schemaOrUserName != null && !schemaOrUserName.isEmpty()) {
                    // 对于 ANY 操作，加上 IN SCHEMA 子句
                    formattedOps.add(op + " " + objTypeName + " IN SCHEMA " + schemaOrUserName);
                } else {
                    // 回退：如果没有模式名，只使用 ANY 关键字
                    formattedOps.add(op + " " + objTypeName);
                }
            }
            // 非 ANY 操作
            else {
                formattedOps.add(op + " " + objTypeName);
            }
        }
        String privileges = String.join(", ", formattedOps);

        return String.format("GRANT %s TO %s;", privileges, grantee);
    }

    /**
     * Produces the same shape as the database level: each operation followed by the type name,
     * with no ON or IN SCHEMA clause.
     */
    private static String generateUserOwnedSchemaLevelSql(ResolvedPermission perm, ObjectInfo objInfo, String grantee) {
        String objTypeName = PermissionResolver.getAclObjectTypeName(perm.getAclObjectType());
        List<String> ops = perm.operations();
        String privileges = ops.stream()
                .map(op -> op + " " + objTypeName)
                .collect(Collectors.joining(", "));
        return String.format("GRANT %s TO %s;", privileges, grantee);
    }

    private static String generateObjectLevelSql(ResolvedPermission perm, ObjectInfo objInfo, String grantee, Map<String, String> schemaMapping) {
        // An ON clause needs a name, so an unresolved object yields nothing.
        if (objInfo == null) return "";

        List<String> ops = perm.operations();

        // 检查是否为 ALL 权限
        boolean isAllPermission = ops.contains("ALL") || (ops.size() == 1 && ops.get(0).equals("ALL"));

        // 使用ObjectInfo中的列信息
        if (objInfo.isColumnPermission()) {
            // Column permissions are checked before ALL, so a column grant that lists ALL still
            // goes through the column path.
            return generateColumnLevelSql(perm, objInfo, grantee, schemaMapping);
        }

        // 处理 ALL 权限的特殊语法
        if (isAllPermission) {
            // When any operation is ALL, the other listed operations are dropped and a single
            // "GRANT ALL ON ..." is produced.
            String onClause = buildOnClauseForAll(perm, objInfo, schemaMapping);
            return String.format("GRANT ALL%s TO %s;", onClause, grantee);
        }

        // 使用LinkedHashSet去重权限
        Set<String> uniqueOps = new LinkedHashSet<>(ops);
        // LinkedHashSet keeps first-seen order while dropping repeats, so [SELECT, INSERT, SELECT]
        // becomes "SELECT, INSERT".
        String privileges = String.join(", ", uniqueOps);

        // 构建ON子句
        String onClause = buildOnClause(perm, objInfo, schemaMapping);
        return String.format("GRANT %s%s TO %s;", privileges, onClause, grantee);
    }

    /**
     * 为 ALL 权限构建 ON 子句
     */
    private static String buildOnClauseForAll(ResolvedPermission perm, ObjectInfo objInfo, Map<String, String> schemaMapping) {
        // Unlike buildOnClause, ACL types 6 and 28 still get a bare " ON name" clause here,
        // because the default branch catches them.
        String quotedFullName = getQuotedFullName(objInfo, schemaMapping);
        int aclType = perm.getAclObjectType();

        // 根据对象类型确定 ON 子句
        switch (aclType) {
            case 5:
                return " ON TABLE " + quotedFullName;
            case 7:
                return " ON PROCEDURE " + quotedFullName;
            case 8:
                return " ON SEQUENCE " + quotedFullName;
            case 9:
                return " ON VIEW " + quotedFullName;
            default:
                return " ON " + quotedFullName;
        }
    }

    private static String generateColumnLevelSql(ResolvedPermission perm, ObjectInfo objInfo, String grantee, Map<String, String> schemaMapping) {
        // 使用ObjectInfo中的列信息生成列级权限SQL
        if (!objInfo.isColumnPermission()) return "";

        ColumnInfo columnInfo = objInfo.getColumnInfo();
        // Without column info there is no table to name, so no statement is emitted.
        if (columnInfo == null) return "";

        // 去掉 ANY 后缀，并用LinkedHashSet去重权限
        Set<String> uniqueOps = perm.operations().stream()
                .map(op -> op.replace(" ANY", ""))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // The " ANY" suffix is stripped before deduplicating, so "SELECT ANY" and "SELECT"
        // collapse into one "SELECT". Both branches below build the same text: each operation
        // followed by a space and the column list from getColumnListForSql, joined by commas.
        String privileges;
        if (uniqueOps.size() == 1) {
            String op = uniqueOps.iterator().next();
            privileges = op + " " + objInfo.getColumnListForSql();
        } else {
            String columnList = objInfo.getColumnListForSql();
            privileges = uniqueOps.stream()
                    .map(op -> op + " " + columnList)
                    .collect(Collectors.joining(", "));
        }

        // 构建表前缀
        String quotedTableName = getQuotedTableName(columnInfo, schemaMapping);
        // The keyword is always TABLE here, whatever the ACL type. The schema and table come from
        // ColumnInfo, not from the ObjectInfo name.
        String onClause = " ON TABLE " + quotedTableName;

        return String.format("GRANT %s%s TO %s;", privileges, onClause, grantee);
    }

    // --- 辅助方法 ---

    private static String buildOnClause(ResolvedPermission perm, ObjectInfo objInfo, Map<String, String> schemaMapping) {
        if (objInfo == null) return "";
        // ACL types 6 and 28 produce no ON clause, giving just "GRANT ops TO grantee;". Types 5,
        // 7, 8 and 9 add TABLE, PROCEDURE, SEQUENCE or VIEW, and any other type gets a bare ON.
        int aclType = perm.getAclObjectType();
        String quotedFullName = getQuotedFullName(objInfo, schemaMapping);

        switch (aclType) {
            case 5: return " ON TABLE " + quotedFullName;
            case 6:
            case 28: // 这些ACL类型不需要 ON 子句
                return "";
            case 7: return " ON PROCEDURE " + quotedFullName;
            case 8: return " ON SEQUENCE " + quotedFullName;
            case 9: return " ON VIEW " + quotedFullName;
            default: return " ON " + quotedFullName;
        }
    }

    /**
     * 获取带引号的完整名称，应用模式映射
     */
    private static String getQuotedFullName(ObjectInfo objInfo, Map<String, String> schemaMapping) {
        // The mapping is looked up only for a non-empty schema. The result is the quoted schema, a
        // dot, and the quoted object, or only the quoted object when the schema is null or empty.
        // For example, schema a mapped to b with object t gives "b"."t".
        String schemaName = objInfo.getSchemaName();
        String objectName = objInfo.getObjectName();

        // 应用模式映射
        if (schemaMapping != null && schemaName != null && !schemaName.isEmpty()) {
            String targetSchemaName = schemaMapping.get(schemaName);
            if (targetSchemaName != null) {
                schemaName = targetSchemaName;
            }
        }

        String quotedSchemaName = quoteIdentifier(schemaName);
        String quotedObjectName = quoteIdentifier(objectName);

        if (schemaName != null && !schemaName.isEmpty()) {
            return quotedSchemaName + "." + quotedObjectName;
        }
        return quotedObjectName;
    }

    /**
     * 获取带引号的表名，应用模式映射
     */
    private static String getQuotedTableName(ColumnInfo columnInfo, Map<String, String> schemaMapping) {
        // Same mapping and quoting rules as getQuotedFullName, applied to the schema and table
        // held in ColumnInfo.
        String schemaName = columnInfo.getSchemaName();
        String tableName = columnInfo.getTableName();

        // 应用模式映射
        if (schemaMapping != null && schemaName != null && !schemaName.isEmpty()) {
            String targetSchemaName = schemaMapping.get(schemaName);
            if (targetSchemaName != null) {
                schemaName = targetSchemaName;
            }
        }

        String quotedSchemaName = quoteIdentifier(schemaName);
        String quotedTableName = quoteIdentifier(tableName);

        if (schemaName != null && !schemaName.isEmpty()) {
            return quotedSchemaName + "." + quotedTableName;
        }
        return quotedTableName;
    }

    /**
     * 为标识符添加引号，处理双引号转义
     */
    private static String quoteIdentifier(String identifier) {
        // A null or empty identifier becomes a pair of double quotes. Embedded double quotes are
        // doubled, so a"b becomes "a""b".
        if (identifier == null || identifier.isEmpty()) {
            return "\"\"";
        }
        // 将双引号转义为两个双引号
        String escapedIdentifier = identifier.replace("\"", "\"\"");
        return "\"" + escapedIdentifier + "\"";
    }

    /**
     * Admin operations are deduplicated and listed as they are, with no type name or ON clause.
     */
    private static String generateAdminSql(ResolvedPermission perm, String grantee) {
        // 使用LinkedHashSet去重权限
        Set<String> uniqueOps = new LinkedHashSet<>(perm.operations());
        String privileges = String.join(", ", uniqueOps);
        return String.format("GRANT %s TO %s;", privileges, grantee);
    }

    /**
     * 为多个权限生成GRANT语句，支持合并操作
     *
     * @param permissions 权限列表
     * @param objectInfoMap 对象信息映射
     * @param grantee 被授权者
     * @param schemaMapping 模式映射表（源模式名 -> 目标模式名）
     * @return GRANT语句列表
     */
    public static List<String> generateGrants(List<ResolvedPermission> permissions,
                                            Map<Integer, ObjectInfo> objectInfoMap,
                                            String grantee,
                                            Map<String, String> schemaMapping) {
        // 按权限级别和对象分组
        Map<String, List<ResolvedPermission>> groupedPermissions = new HashMap<>();

        for (ResolvedPermission perm : permissions) {
            // Levels are refined here with the ObjectInfo looked up by object id, so grouping uses
            // the same level that generateGrant would settle on.
            String level = perm.getPermissionLevel();
            if ("NEEDS_DETAILS".equals(level)) {
                ObjectInfo info = objectInfoMap.get(perm.getObjectId());
                level = PermissionResolver.refineLevel(perm, info);
            }

            String key;
            // Keying by object id, for example "SPECIFIC_SCHEMA_OR_USER_42", keeps permissions on
            // different schemas or users in separate merged statements.
            if ("SPECIFIC_SCHEMA_OR_USER".equals(level)) {
                // 针对每个具体的模式或用户进行分组，这样可以按需合并
                key = level + "_" + perm.getObjectId();
            } else {
                // 其他级别可以按级别合并
                key = level;
            }

            groupedPermissions.computeIfAbsent(key, k -> new ArrayList<>()).add(perm);
        }

        // 为每组生成GRANT语句
        List<String> grantSqls = new ArrayList<>();
        // Groups live in a HashMap, so the output order of groups need not follow the input order.
        // Within a group, input order is kept.
        for (Map.Entry<String, List<ResolvedPermission>> entry : groupedPermissions.entrySet()) {
            String key = entry.getKey();
            List<ResolvedPermission> perms = entry.getValue();

            // 对于SPECIFIC_SCHEMA_OR_USER级别的权限，需要特殊处理合并
            if (key.startsWith("SPECIFIC_SCHEMA_OR_USER_")) {
                // The merge returns empty when the ObjectInfo is missing or the group has no
                // operation, and then nothing is added for that group.
                String mergedSql = mergeSpecificSchemaOrUserPermissions(perms, objectInfoMap, grantee, schemaMapping);
                if (!mergedSql.isEmpty()) {
                    grantSqls.add(mergedSql);
                }
            } else {
                // 对于其他级别的权限，逐个生成语句
                for (ResolvedPermission perm : perms) {
                    ObjectInfo info = objectInfoMap.get(perm.getObjectId());
                    String sql;
                    // OBJECT permissions go straight to the object builder. Every other key goes
                    // through generateGrant, which refines from the permission's stored level
                    // again.
                    if ("OBJECT".equals(key)) {
                        sql = generateObjectLevelSql(perm, info, grantee, schemaMapping);
                    } else {
                        sql = generateGrant(perm, info, grantee, schemaMapping);
                    }
                    if (sql != null && !sql.isEmpty()) {
                        grantSqls.add(sql);
                    }
                }
            }
        }

        return grantSqls;
    }

    /**
     * 合并同一模式或用户的多个权限为单个IN SCHEMA语句
     *
     * @param permissions 针对同一模式或用户的权限列表
     * @param objectInfoMap 对象信息映射
     * @param grantee 被授权者
     * @param schemaMapping 模式映射表（源模式名 -> 目标模式名）
     * @return 合并后的GRANT语句
     */
    private static String mergeSpecificSchemaOrUserPermissions(List<ResolvedPermission> permissions,
                                                             Map<Integer, ObjectInfo> objectInfoMap,
                                                             String grantee,
                                                             Map<String, String> schemaMapping) {
        if (permissions.isEmpty()) {
            return "";
        }

        // 获取对象信息，假设所有权限都针对同一模式或用户
        int objectId = permissions.get(0).getObjectId();
        // Only the first permission's object id is looked up, relying on the grouping key that put
        // equal object ids together. A missing ObjectInfo drops the whole group.
        ObjectInfo objInfo = objectInfoMap.get(objectId);
        if (objInfo == null) {
            return "";
        }

        // 获取模式名或用户名
        String schemaOrUserName = objInfo.getObjectName();

        // 应用模式映射（如果这是模式级权限）
        if (objInfo.getObjType() == 4 && schemaMapping != null) {
            // The mapping follows the same rule as the single-permission path: objType 4, a
            // mapping present, and a hit in the map.
            String targetSchemaName = schemaMapping.get(schemaOrUserName);
            if (targetSchemaName != null) {
                // 添加调试信息
                System.out.println("DEBUG: 合并模式权限应用模式映射: " + schemaOrUserName + " -> " + targetSchemaName);
                schemaOrUserName = targetSchemaName;
            }
        }

        // 按ACL对象类型分组权限操作
        Map<Integer, List<String>> operationsByObjectType = new HashMap<>();
        for (ResolvedPermission perm : permissions) {
            int aclObjectType = perm.getAclObjectType();
            List<String> ops = perm.operations();

            // Operations are pooled per ACL object type across every permission in the group, so
            // duplicates across permissions are removed below.
            operationsByObjectType.computeIfAbsent(aclObjectType, k -> new ArrayList<>()).addAll(ops);
        }

        // 为每种ACL对象类型生成对应的权限语句
        List<String> allPrivileges = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> entry : operationsByObjectType.entrySet()) {
            int aclObjectType = entry.getKey();
            List<String> ops = entry.getValue();
            String objTypeName = PermissionResolver.getAclObjectTypeName(aclObjectType);

            // 去重权限操作
            Set<String> uniqueOps = new LinkedHashSet<>(ops);

            // 为每个操作添加对应的类型名
            for (String op : uniqueOps) {
                // Operations with and without the " ANY" suffix alike go into the merged
                // statement. For example, SELECT ANY and INSERT ANY with type name T and schema S
                // give "GRANT SELECT ANY T, INSERT ANY T IN SCHEMA S TO u;".
                allPrivileges.add(op + " " + objTypeName);
            }
        }

        if (allPrivileges.isEmpty()) {
            return "";
        }

        // 构建权限字符串并生成最终的GRANT语句
        String privileges = String.join(", ", allPrivileges);
        // Privileges for several ACL types share one IN SCHEMA clause, with types ordered by
        // HashMap iteration and the schema name quoted.
        return String.format("GRANT %s IN SCHEMA %s TO %s;", privileges, quoteIdentifier(schemaOrUserName), grantee);
    }

    /**
     * 为多个权限生成REVOKE语句，支持合并操作
     *
     * @param permissions 权限列表
     * @param objectInfoMap 对象信息映射
     * @param grantee 被授权者
     * @param schemaMapping 模式映射表（源模式名 -> 目标模式名）
     * @return REVOKE语句列表
     */
    public static List<String> generateRevokes(List<ResolvedPermission> permissions,
                                             Map<Integer, ObjectInfo> objectInfoMap,
                                             String grantee,
                                             Map<String, String> schemaMapping) {
        // 首先生成相同的GRANT语句，然后转换为REVOKE语句
        List<String> grantSqls = generateGrants(permissions, objectInfoMap, grantee, schemaMapping);

        // 将GRANT语句转换为REVOKE语句
        return grantSqls.stream()
                .map(sql -> sql.replaceFirst("GRANT", "REVOKE")
                              .replaceFirst(" TO ", " FROM "))
                .collect(Collectors.toList());
    }
}
