/*
 * Supplies MySQL 8 fetch-size behaviour: convertFetchSize ignores the requested size and always
 * returns Integer.MIN_VALUE.
 */
package com.pelvovex.service.watchDogs.product.mysql8;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

/**
 * mysql8 products features
 */
public class Mysql8Features implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        // 设置流式计算
        return Integer.MIN_VALUE;
    }
}
