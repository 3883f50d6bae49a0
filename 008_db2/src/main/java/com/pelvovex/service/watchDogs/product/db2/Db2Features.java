/*
 * Reports DB2 fetch-size handling, passing any requested fetch size through unchanged.
 */
package com.pelvovex.service.watchDogs.product.db2;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

public class Db2Features implements ProductFeatures {

    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
