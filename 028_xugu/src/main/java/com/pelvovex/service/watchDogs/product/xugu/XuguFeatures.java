/*
 * Returns the caller's fetch size unchanged, so a request for 500 rows stays 500.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class XuguFeatures implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
