/*
 * Passes the requested fetch size through unchanged as the PostgreSQL 16 product feature.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Postgres16Features implements ProductFeatures {

    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
