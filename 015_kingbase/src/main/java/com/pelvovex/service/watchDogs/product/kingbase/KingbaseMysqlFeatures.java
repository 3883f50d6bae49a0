/*
 * Fetch-size features for this product: the requested size is returned unchanged, so 500 stays
 * 500.
 */
package com.pelvovex.service.watchDogs.product.kingbase;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class KingbaseMysqlFeatures implements ProductFeatures {

    @Override
    public int convertFetchSize(int size) {
        return size;
    }

}
