/*
 * Table maintenance for the Xugu target side, where truncateTableData removes all rows of a table
 * over a pooled connection.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.DefaultTableManageProvider;

import java.sql.Connection;
import java.sql.Statement;

public abstract class XuguCommonTableManageProvider extends DefaultTableManageProvider {

    protected XuguCommonTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }


    /**
     * 删除表数据
     *
     * @param schemaName 要删除数据的schema
     * @param tableName  要删除数据的table
     */
    public void truncateTableData(String schemaName, String tableName) {
        // 拼接不同部分
        String truncateSql = "TRUNCATE TABLE \"" + schemaName + "\".\"" + tableName + "\";";

        try(Connection connection = getDataSource().getConnection()){

            Statement statement = connection.createStatement();
            statement.execute(truncateSql);

        } catch (Exception e) {
            // Any failure, including getting the connection, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
