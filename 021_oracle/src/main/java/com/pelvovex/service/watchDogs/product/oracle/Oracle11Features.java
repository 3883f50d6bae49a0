/*
 * Feature set for Oracle 11g, whose convertFetchSize passes the requested fetch size through
 * unchanged.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

/**
 * Oracle 11g
 *
 */
public class Oracle11Features implements ProductFeatures {

    @Override
    public int convertFetchSize(int fetchSize) {
        return fetchSize;
    }
}
