/*
 * Abstract base for Xugu migration-assessment metadata providers; it only hands the
 * ProductFactoryProvider to AbstractCommonProvider and leaves the
 * MigrationAssessmentMetaDataProvider contract to concrete subclasses.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XuguCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(XuguCommonMigrationAssessmentMetaDataProvider.class);

    protected XuguCommonMigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
