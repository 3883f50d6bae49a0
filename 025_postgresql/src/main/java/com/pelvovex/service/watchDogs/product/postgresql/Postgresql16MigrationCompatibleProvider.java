/*
 * Reuses the common PostgreSQL migration compatibility rules for PostgreSQL 16 unchanged; the
 * constructor only forwards the owning factory to the base class.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonMigrationCompatibleProvider;

public class Postgresql16MigrationCompatibleProvider extends PostgresqlCommonMigrationCompatibleProvider {


    public Postgresql16MigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
