/*
 * Gives MySQL 8 its migration compatibility provider, which takes all of its behaviour from the
 * shared MySQL base class.
 */
package com.pelvovex.service.watchDogs.product.mysql8;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonMigrationCompatibleProvider;

public class Mysql8MigrationCompatibleProvider extends MysqlCommonMigrationCompatibleProvider {

    public Mysql8MigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
