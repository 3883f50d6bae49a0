/*
 * Table management for SQL Server 12 is the common SQL Server implementation with no overrides.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.sqlServer.common.SqlServerCommonTableManageProvider;

public class SqlServer12TableManageProvider extends SqlServerCommonTableManageProvider {
    /**
     * Accepts any ProductFactoryProvider; the SQL Server 12 factory passes itself.
     */
    public SqlServer12TableManageProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
