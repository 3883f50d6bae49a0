/*
 * Implements the table synchronize contract on top of the common provider base, but reports no
 * product type or data source, does nothing in prepare and writes nothing, since every execute
 * method returns a zero row count.
 */
package com.pelvovex.service.watchDogs.data.common.provider.sync;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 默认表数据同步提供者
 */
public class DefaultTableDataSynchronizeProvider extends AbstractCommonProvider implements TableDataSynchronizeProvider {

    private static final Logger log = LoggerFactory.getLogger(DefaultTableDataSynchronizeProvider.class);

    /**
     * The factory provider is only passed to the base class; this class keeps no state besides its
     * logger.
     */
    public DefaultTableDataSynchronizeProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public ProductTypeEnum getProductType() {
        // Returns null, so callers cannot use this provider to identify a product.
        return null;
    }

    @Override
    public DataSource getDataSource() {
        return null;
    }

    @Override
    public void prepare(String schemaName, String tableName, List<String> fieldNames, List<String> pks) {

    }

    @Override
    public long executeInsert(List<Object[]> records) {
        // Reports zero rows whatever records holds, including an empty or null list, because the
        // argument is never read.
        return 0;
    }

    @Override
    public long executeUpdate(List<Object[]> records) {
        return 0;
    }

    @Override
    public long executeDelete(List<Object[]> records) {
        return 0;
    }
}
