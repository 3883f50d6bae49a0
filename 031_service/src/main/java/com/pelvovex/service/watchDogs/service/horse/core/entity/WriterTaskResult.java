/*
 * Outcome of the writer side of one migration: rows written per table mapping text, the number
 * of failed batches and the first error that stopped the writing, if any. The perf map is filled
 * while the writer runs, so it can be read for progress before the writer ends.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import com.pelvovex.service.watchDogs.service.horse.core.task.TaskResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WriterTaskResult implements TaskResult {

    /**
     * 写入条数: 表映射关系 --> 写入条数
     */
    private Map<String, Long> perf;

    /**
     * 失败批次数
     */
    private long failureCount;

    /**
     * 异常信息
     */
    private Throwable throwable;

    /**
     * Gives a result built without a perf map an empty concurrent one, so counts can be added.
     */
    @Override
    public void padding() {
        if (null == perf) {
            perf = new ConcurrentHashMap<>();
        }
    }
}
