/*
 * Runs one comparison round for ReaderCheckRandThread readers the same way CheckExchanger does:
 * the readers run on readExecutor and the checker on checkExecutor. They share a CheckChannel
 * taken from the source reader and one two-party Phaser. Unlike CheckExchanger, it waits for the
 * checker without a time limit and lets failures propagate.
 */
package com.pelvovex.service.watchDogs.service.horse.check.exchange;

import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.ExamineUtils;
import com.pelvovex.service.watchDogs.service.horse.check.entity.PrinCheckPerfStat;
import com.pelvovex.service.watchDogs.service.horse.check.handler.CheckThread;
import com.pelvovex.service.watchDogs.service.horse.check.handler.ReaderCheckRandThread;
import com.pelvovex.service.watchDogs.service.horse.core.task.CheckTaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckRandExchanger {

    private List<PrinCheckPerfStat> perfStats;

    private ThreadPoolExecutor readExecutor;

    private ThreadPoolExecutor checkExecutor;

    private CheckChannel checkChannel;
    private List<CompletableFuture<?>> futureList = new ArrayList<>();

    public CheckRandExchanger(ThreadPoolExecutor readExecutor,
                              ThreadPoolExecutor checkExecutor,
                              List<PrinCheckPerfStat> perfStats) {
        ExamineUtils.checkNotNull(readExecutor, "readExecutor");
        ExamineUtils.checkNotNull(checkExecutor, "checkExecutor");
        this.perfStats = perfStats;
        this.readExecutor = readExecutor;
        this.checkExecutor = checkExecutor;
    }

    /**
     * Valid only after exchange has set checkChannel.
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

    public CheckTaskResult exchange(ReaderCheckRandThread srcReaderThread,
                                    ReaderCheckRandThread destReaderThread,
                                    CheckThread checkThread) {
        checkChannel = srcReaderThread.getCheckChannel();
        // 创建 Phaser
        Phaser phaser = new Phaser(Constant.Number.INT_2);
        srcReaderThread.setPhaser(phaser);
        destReaderThread.setPhaser(phaser);
        checkThread.setPhaser(phaser);

        // Futures are kept for interrupt; only the checker's completion is observed.
        futureList.add(CompletableFuture.supplyAsync(srcReaderThread, readExecutor));
        futureList.add(CompletableFuture.supplyAsync(destReaderThread, readExecutor));
        CompletableFuture<CheckTaskResult> taskResultCompletableFuture =
                CompletableFuture.supplyAsync(checkThread, checkExecutor);
        futureList.add(taskResultCompletableFuture);
        // join blocks with no timeout; a failure in the checker reaches the caller as an unchecked
        // CompletionException rather than as an error result.
        return taskResultCompletableFuture.join();
    }
}
