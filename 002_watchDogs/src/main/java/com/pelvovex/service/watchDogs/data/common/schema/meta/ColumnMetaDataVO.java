/*
 * Flat view of one column, carrying its name, type, precision, scale, key and nullability flags,
 * comment, default value, identify and position, with Lombok-generated accessors and constructors.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ColumnMetaDataVO {

    private String columnName;

    private String columnType;

    private Integer precisionSize;

    private Integer scaleSize;

    private boolean isPk;

    private boolean autoIncrement;

    private boolean nullable;

    private String comment;

    private String defaultValue;

    private String identify;

    private int position;
}
