/*
 * Pulls data from a source table for one product type and hands back a ResultSetWrapper: the whole
 * table, a primary-key page, or a random query. Implementations hold a fetch size and a stream
 * flag through their getters and setters. The shorter queryTableData overloads delegate to the
 * five-argument form, so there is one real query path.
 */
package com.pelvovex.service.watchDogs.data.common.provider.query;

import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * 表数据查询提供商，用于从源表中去拉取数据
 */
public interface TableDataQueryProvider {

    ProductTypeEnum getProductType();

    int getQueryFetchSize();

    void setQueryFetchSize(int queryFetchSize);

    boolean getMigrateTableStream();

    void setMigrateTableStream(boolean isMigrateTableStream);

    /**
     * Passes an empty primary-key list and a null filter, so the five-argument form must accept a
     * null migrateTableWhere.
     */
    default ResultSetWrapper queryTableData(String dbName, String tableName, List<String> columns) {
        return queryTableData(dbName, tableName, columns, Collections.emptyList(), null);
    }

    /**
     * Same delegation, but the caller's filter is kept and the primary-key list is still empty.
     */
    default ResultSetWrapper queryTableData(String dbName, String tableName, List<String> columns,
                                            String migrateTableWhere) {
        return queryTableData(dbName, tableName, columns, Collections.emptyList(), migrateTableWhere);
    }

    ResultSetWrapper queryTableDataPKPage(String dbName, String tableName, List<String> columns,
                                          List<String> primaryKeys, long offset, long limit);

    ResultSetWrapper queryTableData(String dbName, String tableName, List<String> columns,
                                    List<String> primaryKeys, String migrateTableWhere);

    ResultSetWrapper queryRandTableData(String dbName, String tableName, List<String> columns,
                                        List<String> primaryKeys, String migrateTableWhere, Integer rowNum);

    boolean getStreamAvailable();

    /**
     * Returns void, so the caller gets any row only through side effects, such as writes into the
     * parameter object's fields.
     */
    void readLine(ReadLineParam readLineParam) throws SQLException, IOException, ClassNotFoundException;

    List<String> queryPrimaryKeyInfo(Long jobId, Long jobTmpId);
}
