/*
 * Oracle 12 migration compatibility provider; it only forwards the factory to the common Oracle
 * implementation and inherits its behaviour unchanged.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonMigrationCompatibleProvider;

/**
 * 迁移兼容性提供者, 针对Oracle12的实现
 */
public class Oracle12MigrationCompatibleProvider extends OracleCommonMigrationCompatibleProvider {

    public Oracle12MigrationCompatibleProvider(ProductFactoryProvider factory) {
        super(factory);
    }

}
