/*
 * Keeps one MigrationTimeEstimator per jobId for a Spring singleton. Once a second, a single
 * background thread pushes each estimator's remaining time, progress, rate and row counts over
 * WebSocket. An estimator is added only when its start() succeeds. unRegister sends a final
 * snapshot with the remaining time at zero, then drops the estimator. The scheduler begins after
 * bean construction and is shut down when the bean is destroyed.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRemainTimeRes;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MigrationTimeEstimatorManager {

    private static final Logger log = LoggerFactory.getLogger(MigrationTimeEstimatorManager.class);

    /**
     * key: jobId
     */
    private final Map<Long, MigrationTimeEstimator> map = new ConcurrentHashMap<>();

    private ScheduledExecutorService scheduledExecutorService;

    @PostConstruct
    public void start() {
        log.info("MigrationTimeEstimatorManager start");
        // A single thread means snapshots for different jobs are pushed one after another, never
        // concurrently.
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r,"MigrationTimeEstimatorThread"));
        // The ConcurrentHashMap iterator tolerates the unRegister calls made inside this loop, so
        // they do not throw ConcurrentModificationException.
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            for (Map.Entry<Long, MigrationTimeEstimator> entry : map.entrySet()) {
                Long jobId = entry.getKey();
                MigrationTimeEstimator estimator = entry.getValue();
                try {
                    Double remainingTime = estimator.getRemainingTime();
                    SocketMigrationRemainTimeRes res = SocketMigrationRemainTimeRes.builder()
                            .jobId(String.valueOf(jobId))
                            .remainTimeSec(remainingTime)
                            .remainTimeStr(MigrationTimeEstimator.formatTime(remainingTime))
                            .tableDataProgress(estimator.getTableDataProgress())
                            .tableDataRate(estimator.getNewestTableRate())
                            .estimateTableRowCounts(estimator.getEstimateRowCounts() + "行")
                            .finishMigrateTableRowCounts(estimator.getFinishMigrateTableRowCounts() + "行")
                            .executeTime(estimator.getExecuteTimeStr())
                            .build();
                    synchronized (this) {
                        if (map.get(jobId) == estimator) {
                            WebSocketUtils.pushMigrationRemainTime(res);
                        }
                    }
                } catch (Exception e) {
                    log.error("统计剩余时间失效,jobId:{}, jobId:{}", estimator.getJobId(), jobId, e);
                    // 统计剩余时间异常时注销监控
                    try {
                        this.unRegister(jobId, true);
                    } catch (Exception ex) {
                        log.error("注销剩余时间监控失败,jobId:{}", jobId, ex);
                        map.remove(jobId, estimator);
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
            try {
                // Waits up to 5 seconds for a running push to finish before forcing shutdown.
                if (!scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduledExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduledExecutorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        log.info("MigrationTimeEstimatorManager stopped");
    }

    /**
     * A new estimator replaces any existing one for the same jobId. When start() returns false,
     * nothing is registered.
     */
    public void register(Long jobId, Long taskId,boolean isCalculateIndex,List<HoJobTmp> hoJobTmpList,boolean resume) {
        MigrationTimeEstimator estimator = new MigrationTimeEstimator(jobId,taskId,isCalculateIndex,hoJobTmpList,resume);
        boolean started = estimator.start();
        if (started) {
            map.put(jobId, estimator);
        }
    }


    /**
     * Unknown jobIds, including ones already removed, are only logged.
     */
    public void unRegister(Long jobId, boolean withException) {
        MigrationTimeEstimator estimator = map.get(jobId);
        // 推送剩余时间为 0 的最终状态后移除监控
        if (Objects.isNull(estimator)) {
            log.warn("任务剩余时间监控不存在,jobId:{}", jobId);
            return;
        }
        SocketMigrationRemainTimeRes res = SocketMigrationRemainTimeRes.builder()
                .jobId(String.valueOf(jobId))
                .remainTimeSec(0.0)
                .remainTimeStr("0秒")
                .tableDataProgress(estimator.getTableDataProgress())
                .tableDataRate("0行/s")
                .estimateTableRowCounts(estimator.getEstimateRowCounts() + "行")
                .finishMigrateTableRowCounts(estimator.getFinishMigrateTableRowCounts() + "行")
                .executeTime(estimator.getExecuteTimeStr())
                .build();
        synchronized (this) {
            WebSocketUtils.pushMigrationRemainTime(res);
            // The rate queue is cleared after removal, so a later periodic pass cannot push stale
            // rates for this job.
            map.remove(jobId, estimator);
        }
        estimator.getTableRowRateQueue().clear();
    }

    /**
     * A null jobId returns null instead of querying the map.
     */
    public MigrationTimeEstimator getEstimator(Long jobId) {
        return Objects.isNull(jobId) ? null : map.get(jobId);
    }
}
