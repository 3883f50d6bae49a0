/*
 * Tracks one migration task's read and write byte counts and turns them into MB/s rates. Read
 * speed comes from the change in the running read total since the last calculation. Write speed
 * comes from the average of the write sliding window. startPushRateData runs a blocking loop on
 * the caller's thread that recalculates about once a second and pushes the speeds over the web
 * socket until stopPush clears isWork.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRateRes;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MigrationRate {
    private static final Logger log = LoggerFactory.getLogger(MigrationRate.class);
    private Long taskId;
    /**
     * Guards the push loop: set true by the first startPushRateData call and read on every pass,
     * so clearing it ends the loop.
     */
    private AtomicBoolean isWork = new AtomicBoolean(false);
    private AtomicLong totalBytesWritten = new AtomicLong(0);
    // 上一次写入字节数
    private long lastBytesWritten = 0;
    // 写入时间窗口计算器
    private TimeSlicedSlidingWindow writeCouter = new TimeSlicedSlidingWindow(5,10);
    // 读取时间窗口计算器
    private TimeSlicedSlidingWindow readCouter = new TimeSlicedSlidingWindow(5,5);
    // 总读取字节数
    private AtomicLong totalBytesRead = new AtomicLong(0);
    // 上一次读取字节数
    private long lastBytesRead = 0;
    //异步数据推送
    private final AtomicReference<Future<?>> pushFuture = new AtomicReference<>(null);
    private double readRateMBps = 0;
    private double writeRateMBps = 0;
    private long startTime = System.currentTimeMillis();
    private long lastCalcTime = System.currentTimeMillis();

    public MigrationRate() {

    }

    // 带参构造函数
    public MigrationRate(Long taskId) {
        this();
        this.taskId = taskId;
    }

    // 计算读取和写入速率（MB/s）
    public synchronized MigrationRate calculateRates() {
        long currentRead = totalBytesRead.get();
        // The read total is an atomic, but this delta and lastBytesRead are plain fields, so
        // calculateRates is synchronized to keep concurrent calls from overlapping.
        long readDelta = currentRead - lastBytesRead;

        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - lastCalcTime;

        // Returns without touching the baselines, so the previous rates are kept.
        if (timeDelta <= 0) {
            return this; // 避免除以零
        }

        // 计算速率（MB/s）
        readRateMBps = new BigDecimal((double)readDelta * 1000 / (timeDelta * 1024 * 1024))
            .setScale(2, RoundingMode.HALF_UP)
            .doubleValue();

        // The write rate does not use totalBytesWritten; it is the window average divided by
        // 1024*1024 and rounded to two places.
        double averageWriteRate = writeCouter.getAverageRate();
        writeRateMBps = new BigDecimal(averageWriteRate / (1024 * 1024))
            .setScale(2, RoundingMode.HALF_UP)
            .doubleValue();

        // 更新状态
        lastCalcTime = currentTime;
        lastBytesRead = currentRead;
        return this;
    }

    // 增加读取字节计数
    public void addBytesRead(long bytes) {
        totalBytesRead.addAndGet(bytes);
    }

    // 增加写入字节计数
    public void addBytesWritten(long bytes) {
        totalBytesWritten.addAndGet(bytes);
    }

    // 获取当前读取速率
    public double getReadRateMBps() {
        return readRateMBps;
    }

    // 获取当前写入速率
    public double getWriteRateMBps() {
        return writeRateMBps;
    }

    public void startPushRateData() {
        // Only the first caller enters the loop; later calls return at once while it runs.
        if (!isWork.compareAndSet(false, true)) {
            return;
        }
        try {
            log.info("推送迁移任务速率{}开始",taskId);
            long lastExecuteTime = System.currentTimeMillis();
            while (isWork.get()) {
                long currentTime = System.currentTimeMillis();
                // Polls every 100 ms, so pushes are at least 1000 ms apart and stop within about
                // 100 ms of stopPush.
                if (currentTime - lastExecuteTime < 1000) {
                    Thread.sleep(100);
                    continue;
                }
                this.calculateRates();
                SocketMigrationRateRes res = new SocketMigrationRateRes();
                res.setJobTmpTaskId(taskId);
                res.setReadSpeed(readRateMBps);
                res.setWriteSpeed(writeRateMBps);
                WebSocketUtils.pushMigrationRate(res);
                lastExecuteTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Any failure, including an interrupt during sleep, clears the flag so a later call
            // can start the loop again.
            isWork.set(false);
            throw new RuntimeException("启动推送任务失败", e);
        }
    }

    public void stopPush() {
        isWork.set(false);
    }
}
