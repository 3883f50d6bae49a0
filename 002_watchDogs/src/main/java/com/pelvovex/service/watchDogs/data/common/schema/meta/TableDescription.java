/*
 * Describes one table or view as the metadata providers report it: schema, name, remarks and
 * whether it is a TABLE or a VIEW.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import lombok.Data;

/**
 * 表描述信息
 */
@Data
public class TableDescription {

    /**
     * 模式名
     */
    private String schemaName;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 表注释
     */
    private String remarks;

    /**
     * 表类型：TABLE 或 VIEW
     */
    private String tableType;
}
