/*
 * Gives PostgreSQL 16 the common PostgreSQL migration-assessment metadata behavior unchanged,
 * adding nothing beyond a constructor.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonMigrationAssessmentMetaDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Postgresql16MigrationAssessmentMetaDataProvider extends PostgresqlCommonMigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(Postgresql16MigrationAssessmentMetaDataProvider.class);

    /**
     * Accepts any ProductFactoryProvider, not only the PostgreSQL 16 factory, and passes it up
     * unchanged.
     */
    public Postgresql16MigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
