/*
 * Lombok @Data generates accessors for one table's name, row count and space used.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.math.BigDecimal;

import lombok.Data;

// 大数据表统计数据类
@Data
public class BigDataTableStats {
    private String tableName;
    private long rowCount;
    private BigDecimal spaceUsed;
}
