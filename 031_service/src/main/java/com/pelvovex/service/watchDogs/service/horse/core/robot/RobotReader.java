/*
 * Reader side of a table migration: it reads the source table into the MemChannel that the
 * exchanger gives it, and the writer side takes the batches from that same channel. isFinished
 * tells the writers that no more batches will come; waitForFinish blocks until reading has ended
 * and returns its result.
 */
package com.pelvovex.service.watchDogs.service.horse.core.robot;

import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.MemChannel;

public abstract class RobotReader implements Robot {

    /**
     * 读写交换队列, 由交换器在init前设置
     */
    protected MemChannel channel;

    public void setChannel(MemChannel channel) {
        this.channel = channel;
    }

    public MemChannel getChannel() {
        return channel;
    }

    /**
     * 读取是否已结束(成功、失败或中止)
     *
     * @return true 表示不会再有数据进入队列
     */
    public abstract boolean isFinished();

    /**
     * 等待读取结束
     *
     * @return 读取结果
     */
    public abstract ReaderTaskResult waitForFinish();
}
