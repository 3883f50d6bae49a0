/*
 * Ties the common PostgreSQL migration assessment metadata provider to PostgreSQL 15 and adds no
 * behaviour of its own. The constructor only forwards the factory to the superclass, so every
 * assessment query comes from the common implementation.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.postgresql.common.PostgresqlCommonMigrationAssessmentMetaDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Postgresql15MigrationAssessmentMetaDataProvider extends PostgresqlCommonMigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(Postgresql15MigrationAssessmentMetaDataProvider.class);

    public Postgresql15MigrationAssessmentMetaDataProvider(ProductFactoryProvider productFactoryProvider) {
        super(productFactoryProvider);

    }

}
