/*
 * Holds table measures kept as strings, plus a list of big field types and the database name.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

// 大字段表结果类
@Data
public class BigFieldTable {
    private String tableName;
    private String rowCount;
    private String spaceUsed;
    private List<String> bigFieldTypes;
    private String databaseName;
}
