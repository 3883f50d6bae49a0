package com.pelvovex.service.watchDogs.data.common.provider.write;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * @description: 表数据写入提供者
 */
public interface TableDataWriteProvider {

    /**
     * 准备写入
     *
     * @param schemaName 库名
     * @param tableName  表名
     * @param fieldNames 列名
     * @param columnTypeNames 按列序号(从1开始)接收目标字段类型名
     */
    Map<String, ColumnType> prepareWrite(String schemaName, String tableName, List<String> fieldNames,
        Map<Integer, String> columnTypeNames);

    /**
     * 写入
     *
     * @param writerBatchDbData writerBatchDbData
     */
    long write(WriterBatchDbData writerBatchDbData) throws SQLException, InterruptedException;

    /**
     * 流式写入
     *
     * @param writerBatchDbData writerBatchDbData
     */
    long writeStream(WriterBatchDbData writerBatchDbData);

}
