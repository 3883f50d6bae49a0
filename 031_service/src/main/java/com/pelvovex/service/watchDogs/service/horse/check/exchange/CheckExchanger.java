/*
 * Runs one comparison round: two reader tasks and a checker task share a CheckChannel and a
 * Phaser, with the readers on readExecutor and the checker on checkExecutor. exchange wires the
 * shared objects into the three tasks, starts them, and blocks on the checker's result only.
 * interrupt cancels tracked futures and clears the channel.
 */
package com.pelvovex.service.watchDogs.service.horse.check.exchange;

import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.ExamineUtils;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.service.horse.check.entity.PrinCheckPerfStat;
import com.pelvovex.service.watchDogs.service.horse.check.handler.CheckThread;
import com.pelvovex.service.watchDogs.service.horse.check.handler.ReaderCheckThread;
import com.pelvovex.service.watchDogs.service.horse.core.task.CheckTaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckExchanger {

    private List<PrinCheckPerfStat> perfStats;

    private ThreadPoolExecutor readExecutor;

    private ThreadPoolExecutor checkExecutor;

    private CheckChannel checkChannel;
    private List<CompletableFuture<?>> futureList = new ArrayList<>();

    public CheckExchanger(ThreadPoolExecutor readExecutor,
                          ThreadPoolExecutor checkExecutor,
                          List<PrinCheckPerfStat> perfStats) {
        ExamineUtils.checkNotNull(readExecutor, "readExecutor");
        ExamineUtils.checkNotNull(checkExecutor, "checkExecutor");
        this.perfStats = perfStats;
        this.readExecutor = readExecutor;
        this.checkExecutor = checkExecutor;
    }

    /**
     * Call only after exchange, since checkChannel is assigned there and is null before.
     */
    public void interrupt() {
        Optional.ofNullable(futureList).orElseGet(ArrayList::new).forEach(f -> {
            try {
                if (!f.isCancelled()) {
                    f.cancel(true);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        });
        checkChannel.clear();
    }

    public CheckTaskResult exchange(ReaderCheckThread srcReaderThread,
                                    ReaderCheckThread destReaderThread,
                                    CheckThread checkThread) {
        // The channel is taken from the source reader alone; the destination reader and the
        // checker are not asked for theirs.
        checkChannel = srcReaderThread.getCheckChannel();
        // 创建 Phaser
        Phaser phaser = new Phaser(Constant.Number.INT_2);
        srcReaderThread.setPhaser(phaser);
        destReaderThread.setPhaser(phaser);
        checkThread.setPhaser(phaser);

        LogHoUtil.info("开始执行源端任务", checkThread.getHoJobTmpTaskId());
        // Reader futures are tracked so they can be cancelled if the checker fails or times out;
        // they are not awaited.
        futureList.add(CompletableFuture.supplyAsync(srcReaderThread, readExecutor));
        LogHoUtil.info("开始执行目标端任务", checkThread.getHoJobTmpTaskId());
        futureList.add(CompletableFuture.supplyAsync(destReaderThread, readExecutor));
        LogHoUtil.info("开始校验比较", checkThread.getHoJobTmpTaskId());
        CompletableFuture<CheckTaskResult> taskResultCompletableFuture =
                CompletableFuture.supplyAsync(checkThread, checkExecutor);
        futureList.add(taskResultCompletableFuture);
        try {
            // Waits up to 300 seconds for the checker.
            return taskResultCompletableFuture.get(300, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            LogHoUtil.error("线程被中断: " + e.getMessage(), checkThread.getHoJobTmpTaskId());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            LogHoUtil.error("任务执行出错: " + cause.getMessage(), checkThread.getHoJobTmpTaskId());
            cause.printStackTrace();
        } catch (TimeoutException e) {
            LogHoUtil.error("任务执行超时: " + e.getMessage(), checkThread.getHoJobTmpTaskId());
        }
        // Every failure path falls through to this result, with null fields and the message 错误.
        // Cancelling a future does not stop a task that has started, so the tasks are interrupted.
        futureList.forEach(f -> f.cancel(true));
        srcReaderThread.interrupt();
        destReaderThread.interrupt();
        checkThread.interrupt();
        return new CheckTaskResult(null, null, "错误");
    }
}
