/*
 * Migration compatibility checks for Oracle 11g, all inherited from the shared Oracle provider,
 * which receives the given factory unchanged.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonMigrationCompatibleProvider;

/**
 * oracle 11g 迁移提供服务
 *
 */
public class Oracle11MigrationCompatibleProvider extends OracleCommonMigrationCompatibleProvider {

    public Oracle11MigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
