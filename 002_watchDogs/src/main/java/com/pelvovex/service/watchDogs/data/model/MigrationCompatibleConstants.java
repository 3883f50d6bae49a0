/*
 * Persistence model, keyed by BaseModel's Long id, that pairs a value of a given type and database
 * type with flags for whether it is compatible and whether it needs conversion, plus the value to
 * convert to. It has only plain getters and setters, so nothing checks or links the fields.
 */
package com.pelvovex.service.watchDogs.data.model;

import org.mybatis.extend.generic.model.BaseModel;

public class MigrationCompatibleConstants extends BaseModel<Long> {
    /**
     * All numeric fields are boxed Integers, so each reads null until its setter is called.
     */
    private Integer type;
    private String value;
    private Integer conversion;
    private Integer compatible;
    private Integer dbType;
    private String conversionValue;

    public Integer getType() {
        return type;
    }
    public void setType(Integer type) {
        this.type = type;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public Integer getConversion() {
        return conversion;
    }
    public void setConversion(Integer conversion) {
        this.conversion = conversion;
    }
    public Integer getCompatible() {
        return compatible;
    }
    public void setCompatible(Integer compatible) {
        this.compatible = compatible;
    }
    public Integer getDbType() {
        return dbType;
    }
    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }
    public String getConversionValue() {
        return conversionValue;
    }
    public void setConversionValue(String conversionValue) {
        this.conversionValue = conversionValue;
    }
}
