/*
 * Supplies SQL Server 12 product features and keeps no state.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class SqlServer12Features implements ProductFeatures {
    /**
     * fetchSize 无需换算，原样返回。
     */
    @Override
    public int convertFetchSize(int fetchSize) {
        // Zero or negative values also pass through without clamping.
        return fetchSize;
    }
}
