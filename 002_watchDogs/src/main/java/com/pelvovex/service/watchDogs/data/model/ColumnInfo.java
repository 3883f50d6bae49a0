/*
 * A column of a source table: the table's id, the column's position in it and its name, with
 * the table's name and schema.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnInfo {

    // 表id
    private Integer tableId;
    // 列序号
    private Integer columnIndex;
    // 列名
    private String columnName;
    // 表名
    private String tableName;
    // 模式名
    private String schemaName;
}
