/*
 * Carries one table's schema, name, and its constraint and index counts.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import lombok.Data;

@Data
public class TotalInfo {
    private String tableSchema;
    private String tableName;
    private Long constraintTotal;
    private Long indexTotal;
}
