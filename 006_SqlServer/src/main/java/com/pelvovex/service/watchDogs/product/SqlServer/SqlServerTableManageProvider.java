/*
 * Binds the shared SQL Server table management logic to a factory. It adds no behaviour, so every
 * table operation comes from the common base class.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.sqlServer.common.SqlServerCommonTableManageProvider;

public class SqlServerTableManageProvider extends SqlServerCommonTableManageProvider {

    /**
     * 创建基础表管理提供者
     *
     * @param factoryProvider 产品工厂提供者，用于获取数据库相关操作能力
     */
    public SqlServerTableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
