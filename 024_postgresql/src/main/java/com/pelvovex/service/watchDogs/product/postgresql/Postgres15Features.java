/*
 * Supplies the PostgreSQL 15 product features, which pass any requested fetch size through
 * unchanged.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Postgres15Features implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
