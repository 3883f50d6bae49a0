/*
 * Implements TableManageProvider with both operations left as empty bodies, so a call returns at
 * once and leaves the named table as it was. The constructor only hands the factory provider on to
 * AbstractCommonProvider.
 */
package com.pelvovex.service.watchDogs.data.common.provider.manage;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTableManageProvider extends AbstractCommonProvider implements TableManageProvider {
    private static final Logger log = LoggerFactory.getLogger(DefaultTableManageProvider.class);

    public DefaultTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public void truncateTableData(String schemaName, String tableName) {
    }

    @Override
    public void dropTable(String schemaName, String tableName) {
    }
}
