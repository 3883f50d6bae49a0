/*
 * Supplies MySQL 5 behavior for the query layer by replacing any requested fetch size with
 * Integer.MIN_VALUE.
 */
package com.pelvovex.service.watchDogs.product.mysql;

import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;

/**
 * MySQL5 产品特性
 *
 */
public class Mysql5Features implements ProductFeatures {
    @Override
    public int convertFetchSize(int fetchSize) {
        // 在 MySQL 中使用 流式查询
        return Integer.MIN_VALUE;
    }

}
