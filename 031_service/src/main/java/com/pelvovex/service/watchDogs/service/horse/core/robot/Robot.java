package com.pelvovex.service.watchDogs.service.horse.core.robot;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 数据表迁移任务
 *
 */
public interface Robot {

    /**
     * 执行表迁移前初始化的工作
     *
     * @param executor 线程池引用
     */
    void init(ThreadPoolExecutor executor);

    /**
     * 开始执行表迁移
     */
    void startWork();

    /**
     * 手动中止任务
     */
    void interrupt();
}
