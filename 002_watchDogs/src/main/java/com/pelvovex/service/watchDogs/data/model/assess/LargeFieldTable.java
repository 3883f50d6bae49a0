/*
 * Describes one table with large fields by its position, name and field count, with row count and
 * space used kept as text.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

@Data
public class LargeFieldTable {
    private Integer index;
    private String tableName;
    private Integer largeFieldCount;
    private String rowCount;
    private String spaceUsed;
    private List<LargeField> largeFields;  // 用于存放单个表的大字段信息
}
