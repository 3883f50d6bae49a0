/*
 * Leaves fetch sizes unchanged for GP5: convertFetchSize returns its argument, so 500 stays 500.
 */
package com.pelvovex.service.watchDogs.product.gp;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Gp5Features implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
