/*
 * Writer robot of one table migration. startWork starts the writing threads on the write pool
 * given to init: writeThreadNum of them, or a single one when the target does not take concurrent
 * writes (sqlite). Each thread takes batches from the reader's channel and runs their write
 * handlers, booking the rows written under the batch's table mapping text, until the reader has
 * finished and the channel is empty. The first failed batch stops all writing threads and
 * interrupts the reader, so the reader does not wait on a full channel that nobody drains.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.common.entity.LoggingRunnable;
import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PropertiesConfiguration;
import com.pelvovex.service.watchDogs.service.horse.core.entity.WriterTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.BatchElement;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.MemChannel;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotReader;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotWriter;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultWriterRobot extends RobotWriter {

    private final MdcKeyValue mdcKeyValue;

    /**
     * 迁移任务配置
     */
    private final PropertiesConfiguration configuration;

    /**
     * 读取端, 提供读写交换队列及读取结束状态
     */
    private final RobotReader robotReader;

    /**
     * 写线程数
     */
    private final int writeThreadNum;

    /**
     * 是否支持并发写入
     */
    private final boolean concurrentWrite;

    /**
     * 写线程池
     */
    private ThreadPoolExecutor writeExecutor;

    /**
     * Counted down by each writing thread when it ends; null until startWork.
     */
    private volatile CountDownLatch writerCountDownLatch;

    private volatile WriterTaskResult workResult;

    private volatile boolean interrupted = false;

    /**
     * 写入失败标识, 任一批次失败后所有写线程停止
     */
    private volatile boolean failed = false;

    public DefaultWriterRobot(MdcKeyValue mdcKeyValue, PropertiesConfiguration configuration, RobotReader robotReader,
                              int writeThreadNum, boolean concurrentWrite) {
        this.mdcKeyValue = mdcKeyValue;
        this.configuration = Objects.requireNonNull(configuration, "configuration is null");
        this.robotReader = Objects.requireNonNull(robotReader, "robotReader is null");
        this.writeThreadNum = Math.max(writeThreadNum, 1);
        this.concurrentWrite = concurrentWrite;
    }

    @Override
    public void init(ThreadPoolExecutor executor) {
        this.writeExecutor = Objects.requireNonNull(executor, "executor is null");
    }

    @Override
    public synchronized void startWork() {
        WriterTaskResult result = new WriterTaskResult();
        result.padding();
        this.workResult = result;
        int threadNum = concurrentWrite ? writeThreadNum : 1;
        this.writerCountDownLatch = new CountDownLatch(threadNum);
        for (int i = 0; i < threadNum; i++) {
            Runnable runnable = () -> {
                try {
                    doWrite();
                } finally {
                    writerCountDownLatch.countDown();
                }
            };
            if (Objects.nonNull(mdcKeyValue)) {
                runnable = new LoggingRunnable(runnable, mdcKeyValue);
            }
            writeExecutor.execute(runnable);
        }
    }

    /**
     * Loop of one writing thread. An empty poll ends the loop only when the reader has finished
     * and nothing is left in the channel; the reader is asked first, so a batch added just before
     * it finished is still seen.
     */
    private void doWrite() {
        MemChannel channel = robotReader.getChannel();
        while (!interrupted && !failed) {
            BatchElement element;
            try {
                element = channel.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (null == element) {
                if (robotReader.isFinished() && channel.isEmpty()) {
                    break;
                }
                continue;
            }
            try {
                Long ret = element.getHandler().apply(element.getArg1());
                long count = null == ret ? 0L : ret;
                if (null != element.getTableNameMapString()) {
                    workResult.getPerf().merge(element.getTableNameMapString(), count, Long::sum);
                }
            } catch (Throwable t) {
                onFailure(t);
                break;
            }
        }
    }

    private synchronized void onFailure(Throwable t) {
        log.error("数据写入失败, 迁移任务ID: {}", configuration.getJobTmpTaskId(), t);
        workResult.setFailureCount(workResult.getFailureCount() + 1);
        if (!failed) {
            failed = true;
            workResult.setThrowable(t);
            robotReader.interrupt();
        }
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    @Override
    public Optional<WriterTaskResult> getWorkResult() {
        return Optional.ofNullable(workResult);
    }

    /**
     * Waits until every writing thread has ended. After an interrupt it stops waiting at the next
     * half-second check, since a stopped pool may have dropped threads that never ran.
     */
    @Override
    public WriterTaskResult waitForFinish() {
        CountDownLatch latch = this.writerCountDownLatch;
        if (null == latch) {
            return workResult;
        }
        try {
            while (!latch.await(500, TimeUnit.MILLISECONDS)) {
                if (interrupted) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            interrupt();
        }
        return workResult;
    }
}
