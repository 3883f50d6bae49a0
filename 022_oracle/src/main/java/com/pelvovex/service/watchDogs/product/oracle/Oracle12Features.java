/*
 * Oracle 12 product features: convertFetchSize returns the requested fetch size unchanged, with no
 * clamping or scaling.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Oracle12Features implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }

}
