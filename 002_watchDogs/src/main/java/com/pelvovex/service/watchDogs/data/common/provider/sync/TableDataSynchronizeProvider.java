package com.pelvovex.service.watchDogs.data.common.provider.sync;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import java.util.List;

import javax.sql.DataSource;

/**
 * @description: 表数据同步提供者
 */
public interface TableDataSynchronizeProvider {

    /**
     * 获取产品类型。
     *
     * @return 产品类型。
     */
    public ProductTypeEnum getProductType();

    /**
     * 获取数据源。
     *
     * @return 数据源。
     */
    public DataSource getDataSource();

    /**
     * 准备同步数据。
     * @param schemaName    模式名。
     * @param tableName     表名。
     * @param fieldNames    字段名集合。
     * @param pks            主键名集合。
     */
    public void prepare(String schemaName, String tableName, List<String> fieldNames, List<String> pks);

    /**
     * 写入数据。
     * @param records   数据集合。
     */
    public long executeInsert(List<Object[]> records);

    /**
     * 更新数据。
     * @param records 数据集合。
     */
    public long executeUpdate(List<Object[]> records);

    /**
     * 删除数据。
     * @param records 数据集合。
     */
    public long executeDelete(List<Object[]> records);

}
