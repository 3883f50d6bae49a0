/*
 * Fetch-size hook for Xugu 11 that passes the requested size through unchanged, e.g. 500 stays
 * 500.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Xugu11Features implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
