/*
 * Immutable description of a database object, optionally narrowed to one column, used to render
 * its name as SQL text. Every field is final and is set only in the constructors. getFullName and
 * getColumnListForSql derive the strings, and isColumnPermission decides whether a column suffix
 * belongs in the name.
 */
package com.pelvovex.service.watchDogs.data.model;

public class ObjectInfo {
    private final int objectId;
    private final String objectName;
    private final int objType;  // 对象类型
    private final int schemaId;
    private final String schemaName;  // 模式名称
    private final boolean isSystem;  // 系统对象标志
    private final ColumnInfo columnInfo; // 可选的列信息

    /**
     * Leaves columnInfo null, so isColumnPermission is always false for instances built here.
     */
    public ObjectInfo(int objectId, String objectName, int objType, int schemaId, String schemaName, boolean isSystem) {
        this.objectId = objectId;
        this.objectName = objectName;
        this.objType = objType;
        this.schemaId = schemaId;
        this.schemaName = schemaName;
        this.isSystem = isSystem;
        this.columnInfo = null;
    }

    public ObjectInfo(int objectId, String objectName, int objType, int schemaId, String schemaName, boolean isSystem, ColumnInfo columnInfo) {
        this.objectId = objectId;
        this.objectName = objectName;
        this.objType = objType;
        this.schemaId = schemaId;
        this.schemaName = schemaName;
        this.isSystem = isSystem;
        this.columnInfo = columnInfo;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public int getObjType() {
        return objType;
    }

    public int getSchemaId() {
        return schemaId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public ColumnInfo getColumnInfo() {
        return columnInfo;
    }

    /**
     * 判断是否为列类型权限
     * @return true 如果这是一个列级别的权限对象
     */
    public boolean isColumnPermission() {
        // Both conditions are needed: a column alone does not make a column permission unless
        // objType is 5 or 9.
        return columnInfo != null && (getObjType() == 5 || getObjType() == 9);
    }

    /**
     * 构建完整的 schema.object_name 形式
     * 如果是列类型权限，则添加列名后缀
     * @return 完整的对象名称
     */
    public String getFullName() {
        // This check runs first. For objType 5 with schema "S", object "T" and column "C" the
        // result is "S.T(C)", or "T(C)" when the schema is null or empty.
        if (isColumnPermission()) {
            if (schemaName != null && !schemaName.isEmpty()) {
                return schemaName + "." + objectName + "(" + columnInfo.getColumnName() + ")";
            } else {
                return objectName + "(" + columnInfo.getColumnName() + ")";
            }
        }
        // objType 为 4、1、20 时直接返回 object_name，不添加 schema 前缀
        if (objType == 4 || objType == 1 || objType == 20) {
            return objectName;
        }

        // Any other objType, for example 3 with schema "S" and object "T", gives "S.T".
        if (schemaName != null && !schemaName.isEmpty()) {
            return schemaName + "." + objectName;
        }

        return objectName;
    }

    /**
     * 获取列信息的 SQL 格式
     * @return 列信息的 SQL 格式字符串
     */
    public String getColumnListForSql() {
        // Unlike getFullName, this ignores objType: any non-null column yields "(C)", and
        // otherwise the result is the empty string.
        if (columnInfo != null) {
            return "(" + columnInfo.getColumnName() + ")";
        }
        return "";
    }
}
