package com.pelvovex.service.watchDogs.service.horse.core.task;

/**
 * 任务参数标识
 *
 */
public interface TaskParam {
}
