/*
 * Abstract SQL Server table-management base that only passes the product factory to
 * DefaultTableManageProvider and adds no behavior of its own.
 */
package com.pelvovex.service.watchDogs.product.sqlServer.common;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.DefaultTableManageProvider;

public abstract class SqlServerCommonTableManageProvider extends DefaultTableManageProvider {

    protected SqlServerCommonTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
