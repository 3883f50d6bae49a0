/*
 * Marker for task outcomes that can be filled in after construction.
 */
package com.pelvovex.service.watchDogs.service.horse.core.task;

public interface TaskResult {

    /**
     * 填充结果
     */
    void padding();
}
