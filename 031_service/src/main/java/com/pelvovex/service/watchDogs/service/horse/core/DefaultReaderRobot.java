/*
 * Reader robot of one table migration. startWork builds a ReaderTaskThread for the configured
 * source table and runs it on the read pool given to init; the same pool also runs the paged reads
 * of the concurrent path (ThreadMigrationPool gives every read pool one extra thread for the
 * reader itself). The reader counts down robotCountDownLatch when it ends, which is what
 * isFinished reports to the writers. interrupt stops the reader and closes the channel, so no
 * page stays blocked on a full queue.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.common.entity.LoggingRunnable;
import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PropertiesConfiguration;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskParam;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.MemChannel;
import com.pelvovex.service.watchDogs.service.horse.core.handler.ReaderTaskThread;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotReader;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultReaderRobot extends RobotReader {

    private final MdcKeyValue mdcKeyValue;

    /**
     * 迁移任务配置
     */
    private final PropertiesConfiguration configuration;

    private final DataSource sourceDataSource;

    private final DataSource targetDataSource;

    /**
     * 是否断点续传
     */
    private final Boolean isResume;

    /**
     * 读线程池
     */
    private ThreadPoolExecutor readExecutor;

    /**
     * Counted down once by the reader task when it ends, whatever the outcome.
     */
    private final CountDownLatch robotCountDownLatch = new CountDownLatch(1);

    private ReaderTaskThread readerTask;

    private final CompletableFuture<ReaderTaskResult> future = new CompletableFuture<>();

    private volatile boolean interrupted = false;

    public DefaultReaderRobot(MdcKeyValue mdcKeyValue, PropertiesConfiguration configuration,
                              DataSource sourceDataSource, DataSource targetDataSource, Boolean isResume) {
        this.mdcKeyValue = mdcKeyValue;
        this.configuration = Objects.requireNonNull(configuration, "configuration is null");
        this.sourceDataSource = Objects.requireNonNull(sourceDataSource, "sourceDataSource is null");
        this.targetDataSource = Objects.requireNonNull(targetDataSource, "targetDataSource is null");
        this.isResume = isResume;
    }

    @Override
    public void init(ThreadPoolExecutor executor) {
        this.readExecutor = Objects.requireNonNull(executor, "executor is null");
        if (null == channel) {
            channel = MemChannel.createNewChannel(0);
        }
    }

    @Override
    public synchronized void startWork() {
        if (interrupted) {
            robotCountDownLatch.countDown();
            future.complete(cancelledResult());
            return;
        }
        TableDescription tableDescription = new TableDescription();
        tableDescription.setSchemaName(configuration.getSource().getSourceSchema());
        tableDescription.setTableName(configuration.getSource().getSourceTables());

        // targetExistTables is left unset: the reader keeps it but does not use it.
        ReaderTaskParam taskParam = ReaderTaskParam.builder()
                .sourceDataSource(sourceDataSource)
                .targetDataSource(targetDataSource)
                .tableDescription(tableDescription)
                .memChannel(channel)
                .configuration(configuration)
                .countDownLatch(robotCountDownLatch)
                .threadExecutor(readExecutor)
                .isResume(isResume)
                .build();
        this.readerTask = new ReaderTaskThread(taskParam);

        Runnable runnable = () -> future.complete(readerTask.get());
        if (Objects.nonNull(mdcKeyValue)) {
            runnable = new LoggingRunnable(runnable, mdcKeyValue);
        }
        readExecutor.execute(runnable);
    }

    @Override
    public synchronized void interrupt() {
        interrupted = true;
        if (null != readerTask) {
            readerTask.interrupt();
        }
        if (null != channel) {
            channel.close();
        }
    }

    @Override
    public boolean isFinished() {
        return robotCountDownLatch.getCount() == 0 || interrupted;
    }

    /**
     * Waits for the reader task's result. After an interrupt it stops waiting at the next
     * half-second check, since a stopped pool may have dropped the task without running it.
     */
    @Override
    public ReaderTaskResult waitForFinish() {
        while (true) {
            try {
                return future.get(500, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (interrupted) {
                    return cancelledResult();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                interrupt();
                return cancelledResult();
            } catch (ExecutionException e) {
                return ReaderTaskResult.builder()
                        .failureCount(1L)
                        .throwable(e.getCause())
                        .build();
            }
        }
    }

    private ReaderTaskResult cancelledResult() {
        return ReaderTaskResult.builder()
                .failureCount(1L)
                .throwable(new CancellationException("task is interrupted"))
                .build();
    }
}
