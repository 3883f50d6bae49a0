/*
 * Declares the SQL Server fetch-size behaviour: the requested fetch size passes through unchanged.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class SqlServerFeatures implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
