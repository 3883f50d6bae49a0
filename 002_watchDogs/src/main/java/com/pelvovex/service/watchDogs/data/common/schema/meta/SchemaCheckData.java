package com.pelvovex.service.watchDogs.data.common.schema.meta;

import lombok.Data;

/**
 * Schema校验信息描述
 */
@Data
public class SchemaCheckData {
    /**
     * 当前模式是否存在
     */
    private boolean isExist;
    /**
     * 当前模式是否属于DBA
     */
    private boolean isDBA;
    /**
     * 当前模式属于的数据库
     */
    private String db;
    /**
     * 创建当前模式的用户
     */
    private String user;
    /**
     * 当前模式名称
     */
    private String schemaName;
}
