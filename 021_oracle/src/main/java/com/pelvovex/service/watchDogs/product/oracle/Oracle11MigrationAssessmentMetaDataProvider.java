/*
 * Migration assessment metadata for Oracle 11g, with all behaviour inherited from the shared
 * Oracle provider; the constructor only passes the factory on, so any ProductFactoryProvider is
 * accepted.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonMigrationAssessmentMetaDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oracle 11g 迁移评估提供服务
 *
 */
public class Oracle11MigrationAssessmentMetaDataProvider extends OracleCommonMigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(Oracle11MigrationAssessmentMetaDataProvider.class);


    public Oracle11MigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
