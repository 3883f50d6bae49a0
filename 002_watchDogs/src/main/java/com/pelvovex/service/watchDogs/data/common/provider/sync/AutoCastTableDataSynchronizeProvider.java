/*
 * Subclass of the default synchronize provider that adds no behaviour of its own, so every call
 * goes to the parent unchanged.
 */
package com.pelvovex.service.watchDogs.data.common.provider.sync;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;

/**
 * @description: 自动类型转换数据同步提供者
 */
public class AutoCastTableDataSynchronizeProvider extends DefaultTableDataSynchronizeProvider {

    public AutoCastTableDataSynchronizeProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
