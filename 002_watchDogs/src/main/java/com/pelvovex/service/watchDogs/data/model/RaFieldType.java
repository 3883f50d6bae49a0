/*
 * Describes one field type of a database type by name, with three flags for whether the type takes
 * a length, a precision and a scale. Unlike the Lombok-based models, it has only plain accessors
 * and no equals or hashCode of its own.
 */
package com.pelvovex.service.watchDogs.data.model;

import org.mybatis.extend.generic.model.BaseModel;

/**
 * 字段类型
 */
public class RaFieldType extends BaseModel<Long>{

    /**
     * 数据库类型
     */
    private String databaseType;

    /**
     * 字段类型名
     */
    private String typeName;

    /**
     * 是否需要长度
     */
    private Boolean askLength;

    /**
     * 是否需要精度
     */
    private Boolean askAccuracy;

    /**
     * 是否需要标度
     */
    private Boolean askScale;

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The flags are Boolean objects and may be null as well as true or false; testing with
     * Boolean.TRUE.equals avoids a NullPointerException from unboxing.
     */
    public Boolean getAskLength() {
        return askLength;
    }

    public void setAskLength(Boolean askLength) {
        this.askLength = askLength;
    }

    public Boolean getAskAccuracy() {
        return askAccuracy;
    }

    public void setAskAccuracy(Boolean askAccuracy) {
        this.askAccuracy = askAccuracy;
    }

    public Boolean getAskScale() {
        return askScale;
    }

    public void setAskScale(Boolean askScale) {
        this.askScale = askScale;
    }
}
