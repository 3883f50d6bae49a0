/*
 * Product-specific behaviour that the query layer asks a database product about. Each product's
 * factory hands out its own implementation; the only question so far is which JDBC fetch size to
 * use for a requested one (MySQL, for instance, answers Integer.MIN_VALUE to stream rows).
 */
package com.pelvovex.service.watchDogs.data.common.provider.query;

/**
 * 产品特性
 */
public interface ProductFeatures {

    /**
     * 将请求的批量读取行数转换为该产品的JDBC fetchSize
     *
     * @param fetchSize 请求的批量读取行数
     * @return 实际设置到Statement上的fetchSize
     */
    int convertFetchSize(int fetchSize);
}
