/*
 * GP6 fetch-size feature that returns the requested size unchanged, for example 500 stays 500.
 */
package com.pelvovex.service.watchDogs.product.gp;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Gp6Features implements ProductFeatures {

    public int convertFetchSize(int rawFetchSize) {
        return rawFetchSize;
    }
}
