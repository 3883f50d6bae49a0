/*
 * Gives MySQL 5 the common MySQL migration compatibility checks unchanged, forwarding the factory
 * provider to the shared parent.
 */
package com.pelvovex.service.watchDogs.product.mysql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonMigrationCompatibleProvider;

public class Mysql5MigrationCompatibleProvider extends MysqlCommonMigrationCompatibleProvider{
    public Mysql5MigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
