/*
 * Wraps a DataSource and delegates metadata lookups (table remarks, row counts, column and
 * primary-key metadata) to a MetadataProvider chosen for the database product. A constructor picks
 * the provider, either by detecting the product from the data source or from an explicit
 * ProductTypeEnum. Each query borrows its own connection, gives it to the provider and closes it
 * before returning. SQLException is rethrown unchecked, so callers see RuntimeException.
 */
package com.pelvovex.service.watchDogs.service.horse.core.service;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * 默认的元数据服务实现类
 *
 */
public class DefaultMetadataService implements MetadataService {

    /**
     * 数据源
     */
    private DataSource dataSource;

    /**
     * Product-specific query implementation that every metadata method delegates to; set once in
     * either constructor.
     */
    private MetadataProvider metaQueryProvider;

    /**
     * 数据库驱动包提供者
     */
    private ProductFactoryProvider factoryProvider;

    /**
     * The product is detected from the data source itself; the provider is held in a local
     * variable, so the factoryProvider field stays null after this constructor.
     */
    public DefaultMetadataService(DataSource dataSource) {
        this.dataSource = dataSource;
        ProductFactoryProvider factoryProvider = ProductProviderFactory.newProvider(dataSource);
        this.metaQueryProvider = factoryProvider.createMetadataQueryProvider();
    }

    /**
     * Uses the caller's product type instead of detection and keeps the provider in the
     * factoryProvider field.
     */
    public DefaultMetadataService(DataSource dataSource, ProductTypeEnum type) {
        this.dataSource = dataSource;
        this.factoryProvider = ProductProviderFactory.newProvider(type, dataSource);
        this.metaQueryProvider = factoryProvider.createMetadataQueryProvider();
    }

    @Override
    public void close() {
        // Only pooled or closeable data sources are closed; a plain DataSource is left untouched
        // and the call does nothing.
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getTableRemark(String schemaName, String tableName) {
        // The connection exists only for this call and is closed by try-with-resources, even when
        // the query throws.
        try (Connection connection = dataSource.getConnection()) {
            TableDescription td = metaQueryProvider.queryTableMeta(connection, schemaName, tableName);
            // A table the provider cannot describe gives null rather than an exception.
            return null == td ? null : td.getRemarks();
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }


    @Override
    public int getCount(String schemaName, String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            return metaQueryProvider.getCount(connection,schemaName, tableName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<ColumnDescription> queryTableColumnMeta(String schemaName, String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            return metaQueryProvider.queryTableColumnMeta(connection, schemaName, tableName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<ColumnDescription> querySqlColumnMeta(String querySql) {
        try (Connection connection = dataSource.getConnection()) {
            return metaQueryProvider.querySelectSqlColumnMeta(connection, querySql);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<String> queryTablePrimaryKeys(String schemaName, String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            return metaQueryProvider.queryTablePrimaryKeys(connection, schemaName, tableName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }
}
