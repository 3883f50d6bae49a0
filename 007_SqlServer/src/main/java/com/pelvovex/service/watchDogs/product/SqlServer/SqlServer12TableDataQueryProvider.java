/*
 * Table data queries for SQL Server 12 reuse the common SQL Server implementation unchanged.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.sqlServer.common.SqlServerCommonTableDataQueryProvider;

public class SqlServer12TableDataQueryProvider extends SqlServerCommonTableDataQueryProvider {
    /**
     * Accepts any ProductFactoryProvider, though the SQL Server 12 factory passes itself.
     */
    public SqlServer12TableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
