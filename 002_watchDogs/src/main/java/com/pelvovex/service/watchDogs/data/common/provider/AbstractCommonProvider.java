/*
 * Base class of every provider that a product factory builds: it keeps the factory it came from
 * and answers the product type and data source through it, so all providers of one factory work
 * on the same data source.
 */
package com.pelvovex.service.watchDogs.data.common.provider;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import javax.sql.DataSource;

public abstract class AbstractCommonProvider {

    private final ProductFactoryProvider factoryProvider;

    protected AbstractCommonProvider(ProductFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public ProductFactoryProvider getFactoryProvider() {
        return factoryProvider;
    }

    public ProductTypeEnum getProductType() {
        return factoryProvider.getProductType();
    }

    public DataSource getDataSource() {
        return factoryProvider.getDataSource();
    }
}
