/*
 * Describes one table column: its name and display label, type name, type class name and type
 * code, sizes, flags, remarks, product type and default value. The two name getters fall back on
 * each other, copy duplicates every field, and getMetaData builds a ColumnMetaData from this
 * description.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import lombok.Data;

/**
 * Lombok generates the remaining accessors and leaves the two hand-written name getters in place.
 */
@Data
public class ColumnDescription {
    /**
     * 属性名
     * 例如：ID啥的
     */
    private String fieldName;
    /**
     * label名称，用于显示
     */
    private String labelName;
    /**
     * 属性类型名
     */
    private String fieldTypeName;
    /**
     * 属性类型类名
     */
    private String filedTypeClassName;
    /**
     * 属性类型值
     */
    private int fieldType;
    /**
     * 显示长度
     */
    private int displaySize;
    /**
     * 小数位数
     */
    private int scaleSize;
    /**
     * 精度(有效位数)
     */
    private int precisionSize;
    /**
     * 是否自动递增
     */
    private boolean autoIncrement;
    /**
     * 是否可空
     */
    private boolean nullable;
    /**
     * 注释信息
     */
    private String remarks;
    /**
     * 是否有符号
     */
    private boolean signed = false;

    /**
     * 数据库产品类型
     */
    private ProductTypeEnum productType;

    private String defaultValue;

    /**
     * Falls back to labelName when fieldName is null, so fieldName null and labelName "ID" gives
     * "ID"; the result is null only when both are null.
     */
    public String getFieldName() {
        if (null != this.fieldName) {
            return this.fieldName;
        }
        return this.labelName;
    }

    public String getLabelName() {
        if (null != this.labelName) {
            return this.labelName;
        }
        return this.fieldName;
    }

    /**
     * Reads the fields directly rather than through the getters, so a null name stays null in the
     * copy instead of taking the fallback.
     */
    public ColumnDescription copy() {
        ColumnDescription copy = new ColumnDescription();
        copy.setFieldName(this.fieldName);
        copy.setLabelName(this.labelName);
        copy.setFieldTypeName(this.fieldTypeName);
        copy.setFiledTypeClassName(this.filedTypeClassName);
        copy.setFieldType(this.fieldType);
        copy.setDisplaySize(this.displaySize);
        copy.setScaleSize(this.scaleSize);
        copy.setPrecisionSize(this.precisionSize);
        copy.setAutoIncrement(this.autoIncrement);
        copy.setNullable(this.nullable);
        copy.setRemarks(this.remarks);
        copy.setSigned(this.signed);
        copy.setProductType(this.productType);
        copy.setDefaultValue(this.defaultValue);
        return copy;
    }

    public ColumnMetaData getMetaData() {
        return new ColumnMetaData(this);
    }

}
