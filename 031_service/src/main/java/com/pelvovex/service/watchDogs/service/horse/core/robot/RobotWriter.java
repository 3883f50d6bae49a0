/*
 * Writer side of a table migration: it drains the reader's MemChannel and writes each batch to
 * the target. getWorkResult gives the result as it stands, empty before the work has started;
 * waitForFinish blocks until every writing thread has ended.
 */
package com.pelvovex.service.watchDogs.service.horse.core.robot;

import com.pelvovex.service.watchDogs.service.horse.core.entity.WriterTaskResult;

import java.util.Optional;

public abstract class RobotWriter implements Robot {

    /**
     * 获取写入结果
     *
     * @return 写入结果, 未开始时为空
     */
    public abstract Optional<WriterTaskResult> getWorkResult();

    /**
     * 等待写入结束
     *
     * @return 写入结果
     */
    public abstract WriterTaskResult waitForFinish();
}
