/*
 * Binds the shared SQL Server table data query logic to a factory, and all querying behaviour
 * comes from the common base class unchanged.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.sqlServer.common.SqlServerCommonTableDataQueryProvider;

public class SqlServerTableDataQueryProvider extends SqlServerCommonTableDataQueryProvider {
    public SqlServerTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
}
