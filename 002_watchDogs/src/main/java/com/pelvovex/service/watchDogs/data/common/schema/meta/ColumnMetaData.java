/*
 * Read-only snapshot of a column's type facts, built from a ColumnDescription: name, type code and
 * name, sizes, nullability and default value.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import lombok.Getter;
import lombok.ToString;

/**
 * 字段元数据
 */
@Getter
@ToString
public class ColumnMetaData {

    private final String name;

    private final String typeName;

    private final int type;

    private final int length;

    private final int precision;

    private final int scale;

    private final boolean nullable;

    private final String remarks;

    private final String defaultValue;

    public ColumnMetaData(ColumnDescription description) {
        this.name = description.getFieldName();
        this.typeName = description.getFieldTypeName();
        this.type = description.getFieldType();
        this.length = description.getDisplaySize();
        this.precision = description.getPrecisionSize();
        this.scale = description.getScaleSize();
        this.nullable = description.isNullable();
        this.remarks = description.getRemarks();
        this.defaultValue = description.getDefaultValue();
    }
}
