/*
 * Runs one table-migration task: it takes a thread-pool group from ThreadMigrationPool, builds
 * reader and writer robots over pooled source and target data sources, and lets a
 * DefaultBatchExchanger move the rows between them. Cleanup always runs afterwards, whether the
 * task succeeds or fails: the task is unregistered from the rate manager, the write flags are
 * persisted, the pool group is handed back and the timing report is logged. Two static maps keyed
 * by jobTmpTaskId are shared by every instance. Writers record finished flags and in-progress
 * flags in them, and the final step here waits on those maps before saving the flags.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.LoggingRunnable;
import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.entity.database.SourceDataSourceProperties;
import com.pelvovex.service.watchDogs.common.entity.database.TargetDataSourceProperties;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadIO;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMigrationPool;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PrintablePerfStat;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PropertiesConfiguration;
import com.pelvovex.service.watchDogs.service.horse.core.entity.WriterTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.AbstractBatchExchanger;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotReader;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class MigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);
    /**
     * Filled by the exchanger while it runs; printed after the total elapsed time in the finally
     * block, and only if it is non-empty.
     */
    private final List<PrintablePerfStat> perfStats = new ArrayList<>();
    /**
     * 迁移任务配置
     */
    private final PropertiesConfiguration configuration;

    private ThreadIO threadIo;

    private RobotReader robotReader;

    private RobotWriter robotWriter;

    private final MigrationRateManager migrationRateManager;

    private final MigrationTimeEstimatorManager migrationTimeEstimatorManager;

    private MdcKeyValue mdcKeyValue;

    /**
     * Set once by interrupt(). After that, doRun refuses to start and its finally block skips
     * recycling the pool group, because interrupt() has already handed that group to
     * ThreadMigrationPool.interrupted.
     */
    private final AtomicBoolean interrupt = new AtomicBoolean(false);

    /**
     * 写入标识符列表
     */
    private static final Map<Long, List<Integer>> WRITE_FLAG_MAP = new ConcurrentHashMap<>();

    /**
     * 正在写入标识符列表
     */
    private static final Map<Long, List<Integer>> IS_WRITING_FLAG = new ConcurrentHashMap<>();

    /**
     * May stay null. Only Boolean.TRUE makes handleWriteFlag merge the flags already stored for
     * the task.
     */
    private Boolean isResume;

    /**
     * Drops any flags left in the shared static maps under the same jobTmpTaskId, so a rerun
     * starts with empty lists.
     */
    public MigrationService(PropertiesConfiguration properties) {
        this.configuration = Objects.requireNonNull(properties, "properties is null");
        this.migrationRateManager = SpringUtil.getBean(MigrationRateManager.class);
        this.migrationTimeEstimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
        WRITE_FLAG_MAP.remove(properties.getJobTmpTaskId());
        IS_WRITING_FLAG.remove(properties.getJobTmpTaskId());
    }

    public void setMdcKeyValue(MdcKeyValue mdcKeyValue) {
        this.mdcKeyValue = Objects.requireNonNull(mdcKeyValue, "mdcKeyValue is null");
    }

    public void setResume(Boolean isResume) {
        this.isResume =  isResume;
    }

    /**
     * Synchronized so that concurrent calls pass the pool group to ThreadMigrationPool.interrupted
     * at most once. The robots are null until doRun builds them, so an early call only sets the
     * flag.
     */
    public synchronized void interrupt() {
        if (null != robotReader) {
            robotReader.interrupt();
        }
        if (null != robotWriter) {
            robotWriter.interrupt();
        }
        if (!interrupt.get()) {
            interrupt.set(true);
            // Keeps whatever group ThreadMigrationPool.interrupted returns. doRun's finally block
            // will not recycle it.
            threadIo = ThreadMigrationPool.interrupted(threadIo);
        }
    }

    /**
     * With an MDC value set, doRun executes inside a LoggingRunnable on the calling thread, so its
     * logs carry that key. Both branches run synchronously.
     */
    public void run() {
        if (Objects.nonNull(mdcKeyValue)) {
            Runnable runnable = new LoggingRunnable(this::doRun, mdcKeyValue);
            runnable.run();
        } else {
            doRun();
        }
    }

    private void doRun() {
        try {
            this.threadIo = ThreadMigrationPool.getThreadPool();
            // Checked after the group is acquired, so a group taken for a cancelled task is
            // recycled before the exception leaves.
            if (ThreadHOPool.getIsTerminated() || interrupt.get()) {
                /**
                 * 任务被中断
                */
                if (Objects.nonNull(threadIo)) {
                    ThreadMigrationPool.recycle(threadIo);
                }
                throw new InterruptedException();
            }
            if (Objects.nonNull(mdcKeyValue)) {
                LogHoUtil.info("获取到线程池组：" + threadIo,Long.valueOf(mdcKeyValue.getMdcValue()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        // This count sizes both the exchanger's writer side and the writer robot.
        final int writeThreadNum = ThreadMigrationPool.getWriteCount(this.threadIo);

        // sqlite 不支持并发写入
        boolean concurrentWrite = !configuration.getTarget().getDriverClassName().contains("sqlite") && !configuration.getTarget().getUrl().contains("jdbc:sqlite:");

        Throwable globalThrowable = null;

        StopWatch watch = new StopWatch();
        watch.start();
        // The exchanger is created before the try block, so even a failure while building the data
        // sources still reaches the finally cleanup.
        AbstractBatchExchanger exchanger = new DefaultBatchExchanger(this.threadIo.getReadIoPool(), this.threadIo.getWriteIoPool(), writeThreadNum, this.perfStats);
        // Paired with unregisterTask in finally. A failed unregister is only logged, so the
        // remaining cleanup still runs.
        migrationRateManager.registerTask(configuration.getJobTmpTaskId());

        try {

            TargetDataSourceProperties target = configuration.getTarget();
            DataSource targetDataSource = DbPoolManager.getDbPool(target.getDriverPath(),target.getDriverClassName(),target.getUrl(),target.getUsername(),target.getPassword(), target.getDataBaseType(), target.getVersion());
            SourceDataSourceProperties source = configuration.getSource();
            DataSource sourceDataSource = DbPoolManager.getDbPool(source.getDriverPath(),source.getDriverClassName(),source.getUrl(),source.getUsername(),source.getPassword(),  source.getDataBaseType(), source.getVersion());
            this.robotReader = new DefaultReaderRobot(mdcKeyValue,configuration, sourceDataSource, targetDataSource,isResume);
            this.robotWriter = new DefaultWriterRobot(mdcKeyValue,configuration, robotReader, writeThreadNum, concurrentWrite);

            // Blocks until reading and writing finish or fail. Any Throwable is rethrown unchecked
            // after being remembered for the error log.
            exchanger.exchange(this.robotReader, this.robotWriter);
        } catch (Throwable t) {
            globalThrowable = t;
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } finally {
            try {
                migrationRateManager.unregisterTask(configuration.getJobTmpTaskId());
            } catch (Exception e) {
                log.error("注销任务速率管理失败: taskId={}", configuration.getJobTmpTaskId(), e);
            }
            // 清理写标识
            try {
                handleWriteFlag(configuration.getJobTmpTaskId());
            } catch (Exception e) {
                log.error("处理写标识失败: taskId={}", configuration.getJobTmpTaskId(), e);
            }
            // The timing covers everything from building the exchanger to here, including the wait
            // for write flags.
            watch.stop();
            // After an interrupt the group is already handed to ThreadMigrationPool.interrupted,
            // so recycling it here would return it a second time.
            if (!interrupt.get()) {
                ThreadMigrationPool.recycle(this.threadIo);
                if (Objects.nonNull(mdcKeyValue)) {
                    LogHoUtil.info("释放线程池组：" + threadIo,Long.valueOf(mdcKeyValue.getMdcValue()));
                }
            }
            if (!perfStats.isEmpty() && Objects.nonNull(mdcKeyValue)) {
                final StringBuilder sb = new StringBuilder();
                sb.append("=====================================\n");
                sb.append(String.format("总耗时:\t %f s\n", watch.getTotalTimeSeconds()));
                sb.append("-------------------------------------\n");
                perfStats.forEach(pref -> sb.append(pref.getPrintableString()));
                sb.append("=====================================\n");
                LogHoUtil.info("\n\n" + sb,Long.valueOf(mdcKeyValue.getMdcValue()));
            }
            if (null != globalThrowable && Objects.nonNull(mdcKeyValue)) {
                LogHoUtil.error("error:" + globalThrowable,Long.valueOf(mdcKeyValue.getMdcValue()));
            }
        }
    }

    /**
     * 处理写标识
     */
    private void handleWriteFlag(Long jobTmpTaskId) {
        // Nothing is written to the task row when this run recorded no finished flag.
        List<Integer> writeFlagList = WRITE_FLAG_MAP.get(jobTmpTaskId);
        if (CollUtil.isEmpty(writeFlagList)) {
            return;
        }

        HoJobTmpTaskMapper jobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);
        long startTime = System.currentTimeMillis();

        // Polls every 10 ms until no write is marked in progress for the task, giving up after
        // about 2000 ms.
        while (true) {
            List<Integer> isWritingList = IS_WRITING_FLAG.get(jobTmpTaskId);
            if (CollUtil.isEmpty(isWritingList)) {
                // The TreeSet removes duplicates and sorts before compression.
                Set<Integer> upWriteFlagSet = new TreeSet<>(writeFlagList);

                HoJobTmpTask jobTmpTask = jobTmpTaskMapper.selectByPrimaryKey(jobTmpTaskId);
                // On resume, the comma-separated flags from the earlier run are merged in. Without
                // resume, only this run's flags are stored.
                if (Boolean.TRUE.equals(isResume) && Objects.nonNull(jobTmpTask) && StrUtil.isNotBlank(jobTmpTask.getWriteFlag())) {
                    List<Integer> oldWriteFlag = Arrays.stream(jobTmpTask.getWriteFlag().split(",")).map(Integer::valueOf).collect(Collectors.toList());
                    upWriteFlagSet.addAll(oldWriteFlag);
                }

                HoJobTmpTask upJobTmpTask = new HoJobTmpTask();
                upJobTmpTask.setId(jobTmpTaskId);
                // For example, flags {1,2,3,5,7} are saved as "3,5,7".
                upJobTmpTask.setWriteFlag(firstSegmentMax(upWriteFlagSet.stream().mapToInt(Integer::intValue).toArray()));
                jobTmpTaskMapper.updateByPrimaryKeySelective(upJobTmpTask);
                WRITE_FLAG_MAP.remove(jobTmpTaskId);
                break;
            }

            try {
                Thread.sleep(10);
                // The timeout is raised as an InterruptedException so it shares the catch path.
                // That path clears the stored flags to "" and also sets the current thread's
                // interrupt flag.
                if (System.currentTimeMillis() - startTime >= 2000) {
                    throw new InterruptedException("处理写标识超时中断");
                }
            } catch (InterruptedException e) {
                WRITE_FLAG_MAP.remove(jobTmpTaskId);

                HoJobTmpTask jobTmpTask = new HoJobTmpTask();
                jobTmpTask.setId(jobTmpTaskId);
                jobTmpTask.setWriteFlag("");
                jobTmpTaskMapper.updateByPrimaryKeySelective(jobTmpTask);
                Thread.currentThread().interrupt();
                log.warn("处理writeFlag时线程被中断，任务ID：{}", jobTmpTaskId, e);
                break;
            }
        }
    }

    /**
     * Deduplicates and sorts the values, then collapses the leading run of consecutive integers to
     * its last value and keeps every later value. Example: [5,1,2,3,7,2] becomes [1,2,3,5,7], the
     * run 1,2,3 stops at index 2 because 5 is not 4, and the result is "3,5,7". [2,3,4] gives "4".
     * Null or empty input returns null.
     */
    public static String firstSegmentMax(int[] arr) {
        if (arr == null || arr.length == 0) {
            return null;
        }

        arr = Arrays.stream(arr).distinct().sorted().toArray();
        List<Integer> res = new ArrayList<>();
        int i = 0;

        // Leaves i at the last index of the leading consecutive run.
        while (i < arr.length - 1) {
            if (arr[i + 1] == arr[i] + 1) {
                i++;
            } else {
                break;
            }
        }
        // Only the end of the run is kept. Values after the first gap are all kept in ascending
        // order.
        res.add(arr[i]);

        while (++i < arr.length) {
            res.add(arr[i]);
        }

        return res.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Pushes the writer's current row count into the job's estimator under this jobTmpTaskId. A
     * failure is only logged, so progress reporting never stops the migration.
     */
    private void refreshWriteTableRowCount() {
        try {
            Long writeCount = getWriteTableRowCount();
            MigrationTimeEstimator estimator = migrationTimeEstimatorManager.getEstimator(configuration.getJobId());
            if (Objects.nonNull(estimator)) {
                estimator.refreshWriteTableRow(configuration.getJobTmpTaskId(),writeCount);
            }
        } catch (Exception e) {
            log.error("获取写入数失败: jobId={}, jobTmpId={},jobTmpTaskId={}",configuration.getJobId(), configuration.getJobTmpId(),configuration.getJobTmpTaskId(), e);
        }
    }


    /**
     * Returns 0 when the writer has no result yet or its perf map is empty.
     */
    private Long getWriteTableRowCount() {
        Optional<WriterTaskResult> workResult = this.robotWriter.getWorkResult();
        if (!workResult.isPresent()) {
            return 0L;
        }
        Map<String, Long> perfMap = workResult.get().getPerf();
        if (MapUtils.isEmpty(perfMap)) {
            return 0L;
        }
        // The perf entry is found by the "sourceSchema.sourceTables --> targetSchema.targetTables"
        // key. A missing entry counts as 0.
        return perfMap.getOrDefault(getTotalCountKey(), 0L);
    }

    /**
     * 获取写入 perfMap 的 key
     *
     * @return key
     */
    private String getTotalCountKey() {
        // Any exception while building the key gives null instead of propagating.
        try {
            return String.format("%s.%s --> %s.%s", configuration.getSource().getSourceSchema(),
                    configuration.getSource().getSourceTables(), configuration.getTarget().getTargetSchema(),
                    configuration.getTarget().getTargetTables());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * compute runs atomically per key on the ConcurrentHashMap, so the plain ArrayList is only
     * mutated under that key's lock. The same flag may be appended more than once; duplicates are
     * dropped later by the TreeSet. The whole shared map is returned.
     */
    public static Map<Long, List<Integer>> putWriteFlag(Long jobTmpTaskId,Integer writeFlag) {
        WRITE_FLAG_MAP.compute(jobTmpTaskId, (k, list) -> {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(writeFlag);
            return list;
        });
        return WRITE_FLAG_MAP;
    }

    public static Map<Long, List<Integer>>  putIsWritingFlag(Long jobTmpTaskId,Integer writeFlag) {
        // The add happens inside compute, so it runs under the same per-key lock as
        // removeIsWritingFlag. The list is synchronized as well.
        IS_WRITING_FLAG.compute(jobTmpTaskId, (k, list) -> {
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<>());
            }
            list.add(writeFlag);
            return list;
        });
        return IS_WRITING_FLAG;
    }

    public static Map<Long, List<Integer>> removeIsWritingFlag(Long jobTmpTaskId, Integer writeFlag) {
        try {
            // Removes every occurrence of the flag. When the list becomes empty the key is
            // dropped, which ends handleWriteFlag's wait.
            IS_WRITING_FLAG.compute(jobTmpTaskId, (k, list) -> {
                if (list == null) {
                    return null;
                }

                // 移除指定元素
                list.removeAll(Collections.singleton(writeFlag));

                // 如果列表变空，删除key
                return list.isEmpty() ? null : list;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return IS_WRITING_FLAG;
    }


    public boolean getInterrupt() {
        return this.interrupt.get();
    }

}
