/*
 * Provides migration compatibility checks for PostgreSQL 15, all inherited from the common
 * PostgreSQL provider. The constructor only hands the factory to the superclass.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonMigrationCompatibleProvider;

public class Postgresql15MigrationCompatibleProvider extends PostgresqlCommonMigrationCompatibleProvider {

    public Postgresql15MigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
