/*
 * Tallies tasks by state in long counters that start at zero; the hand-written setters return
 * this, so several counts can be set in one chained call.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Data;

@Data
public class TaskStatusRes {
    // 总数
    private long total;
    // 进行中
    private long inProgressCount;
    // 已完成
    private long successCount;
    // 失败
    private long failCount;
    // 警告
    private long warnCount;
    // 等待中
    private long waitingCount;

    public TaskStatusRes setTotal(long total) {
        this.total = total;
        return this;
    }

    public TaskStatusRes setInProgressCount(long inProgressCount) {
        this.inProgressCount = inProgressCount;
        return this;
    }

    public TaskStatusRes setSuccessCount(long successCount) {
        this.successCount = successCount;
        return this;
    }

    public TaskStatusRes setFailCount(long failCount) {
        this.failCount = failCount;
        return this;
    }

    public TaskStatusRes setWarnCount(long warnCount) {
        this.warnCount = warnCount;
        return this;
    }

    public TaskStatusRes setWaitingCount(long waitingCount) {
        this.waitingCount = waitingCount;
        return this;
    }

}
