/*
 * Implements TableManageProvider for products without their own: TRUNCATE TABLE / DROP TABLE on
 * the name quoted as the product quotes it, over a connection of the factory's data source.
 */
package com.pelvovex.service.watchDogs.data.common.provider.manage;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTableManageProvider extends AbstractCommonProvider implements TableManageProvider {
    private static final Logger log = LoggerFactory.getLogger(DefaultTableManageProvider.class);

    public DefaultTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public void truncateTableData(String schemaName, String tableName) {
        execute("TRUNCATE TABLE " + getProductType().quoteSchemaTableName(schemaName, tableName));
    }

    @Override
    public void dropTable(String schemaName, String tableName) {
        execute("DROP TABLE " + getProductType().quoteSchemaTableName(schemaName, tableName));
    }

    private void execute(String sql) {
        try (Connection connection = getDataSource().getConnection();
             Statement statement = connection.createStatement()) {
            log.info("执行SQL: {}", sql);
            statement.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
