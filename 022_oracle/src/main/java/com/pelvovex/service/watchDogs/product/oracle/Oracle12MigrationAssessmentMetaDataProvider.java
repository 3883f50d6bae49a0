/*
 * Oracle 12 migration-assessment metadata provider that adds nothing of its own; every method
 * comes from the common Oracle implementation.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonMigrationAssessmentMetaDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这里实现是数据迁移的时候，一些方法的提供者
 */
public class Oracle12MigrationAssessmentMetaDataProvider extends OracleCommonMigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(Oracle12MigrationAssessmentMetaDataProvider.class);

    /**
     * The factory goes unchanged to the common Oracle superclass.
     */
    public Oracle12MigrationAssessmentMetaDataProvider(ProductFactoryProvider factory) {
        super(factory);
    }

}
