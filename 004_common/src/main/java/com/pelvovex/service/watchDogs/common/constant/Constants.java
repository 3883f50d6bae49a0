/*
 * Shared limits for reading table data in batches: the fetch size a table-data query provider
 * starts with, and the smallest fetch size it accepts.
 */
package com.pelvovex.service.watchDogs.common.constant;

public final class Constants {

    /**
     * 默认的批量读取行数
     */
    public static final int DEFAULT_FETCH_SIZE = 1000;

    /**
     * 批量读取行数的最小值
     */
    public static final int MINIMUM_FETCH_SIZE = 100;

    private Constants() {
    }
}
