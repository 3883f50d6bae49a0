/*
 * Holds global tuning settings: a channel queue size of 100 by default and a write thread count
 * derived from the processor count.
 */
package com.pelvovex.service.watchDogs.common.entity.database;

import lombok.Data;

/**
 * @description:全局参数配置
 */
@Data
public class GlobalParamConfigProperties {

    /**
     * 通道队列个数
     */
    private int channelQueueSize = 100;

    /**
     * 写线程个数
     */
    private int writeThreadNum = getDefaultWriteThreadNum();

    /**
     * 获得写线程默认值，取可用处理器数，最小为4，最大为8
     */
    private int getDefaultWriteThreadNum() {
        int availableProcessorCount = Runtime.getRuntime().availableProcessors();
        // Clamps the processor count into 4..8, so 2 cores give 4 threads and 16 give 8.
        return Math.min(Math.max(4, availableProcessorCount), 8);
    }
}
