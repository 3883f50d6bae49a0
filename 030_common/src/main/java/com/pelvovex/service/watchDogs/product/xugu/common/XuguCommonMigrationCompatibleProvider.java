/*
 * Abstract base for Xugu migration-compatibility providers; it only passes the
 * ProductFactoryProvider up to AbstractCommonProvider and leaves MigrationCompatibleProvider's
 * methods to concrete subclasses.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationCompatibleProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XuguCommonMigrationCompatibleProvider extends AbstractCommonProvider implements MigrationCompatibleProvider {
    private static final Logger log = LoggerFactory.getLogger(XuguCommonMigrationCompatibleProvider.class);
    protected XuguCommonMigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
