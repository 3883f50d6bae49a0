/*
 * Outcome of one reader task: the table mapping text, the table's row count, the rows and bytes
 * actually read, the failure count and the error that stopped the read, if any.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import com.pelvovex.service.watchDogs.service.horse.core.task.TaskResult;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReaderTaskResult implements TaskResult {

    /**
     * 表映射关系: srcSchema.srcTable --> tgtSchema.tgtTable
     */
    private String tableNameMapString;

    /**
     * 表总条数
     */
    private long totalCount;

    /**
     * 失败数
     */
    private long failureCount;

    /**
     * 读取字节数
     */
    private long totalBytes;

    /**
     * 实际读取条数
     */
    private long recordCount;

    /**
     * 异常信息
     */
    private Throwable throwable;

    /**
     * Empty here because the builder supplies all result data.
     */
    @Override
    public void padding() {

    }
}
