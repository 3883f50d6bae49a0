/*
 * Contract for reading schema metadata from one data source, which also owns closing that source.
 * Methods take schema and table names, or a query's SQL for column metadata, and return the
 * provider's descriptions.
 */
package com.pelvovex.service.watchDogs.service.horse.core.service;

import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;

import java.util.List;

import javax.sql.DataSource;

/**
 * 元数据服务
 *
 */
public interface MetadataService {

    /**
     * Releases the underlying data source; other methods should not be called afterwards.
     */
    void close();

    /**
     * 获取数据源对象
     *
     * @return DataSource
     */
    DataSource getDataSource();

    /**
     * 查询表备注
     *
     * @param schemaName 模式名称
     * @param tableName  表名称
     * @return 表注释
     */
    String getTableRemark(String schemaName, String tableName);


    /**
     * Row count of the given table in the given schema.
     */
    int getCount(String schemaName, String tableName);


    /**
     * 查询表中列信息
     *
     * @param schemaName 数据库名称
     * @param tableName  表的名称
     * @return 表中列的信息
     */
    List<ColumnDescription> queryTableColumnMeta(String schemaName, String tableName);

    /**
     * Column metadata for the result set that the given query would produce, without needing a
     * named table.
     */
    List<ColumnDescription> querySqlColumnMeta(String querySql);

    /**
     * 查询表的主键
     *
     * @param schemaName 数据库名称
     * @param tableName  表名称
     * @return 表的主键
     */
    List<String> queryTablePrimaryKeys(String schemaName, String tableName);
}
