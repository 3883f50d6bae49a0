/*
 * Abstract Oracle base for table management that only hands the factory provider to
 * DefaultTableManageProvider. Its protected constructor lets only subclasses create it.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.DefaultTableManageProvider;

/**
 * oracle公共表管理操作实现类
 */
public abstract class OracleCommonTableManageProvider extends DefaultTableManageProvider {
    protected OracleCommonTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

}
