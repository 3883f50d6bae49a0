/*
 * Estimates how long a migration job has left and reports its progress, for both copied table rows
 * and the indexes and constraints built afterwards. The constructor stores the job's tables and
 * looks up two services from the Spring context. start() must run first: it sets the start time,
 * the row and index totals, the stored history count and, on resume, the per-task write counts.
 * Workers then feed finished batches through updateRowProgress and updateIndexProgress into two
 * time-sliced sliding windows. getRemainingTime turns the window rates into seconds, and the
 * getters format progress, counts and elapsed time as strings.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MigrationTimeEstimator {
    private static final Logger log = LoggerFactory.getLogger(MigrationTimeEstimator.class);
    /**
     * 重试迁移行数
     */
    Map<Long, Long> rowCountMap = new ConcurrentHashMap<>();
    /**
     * 记录表行数 速率队列
     */
    private List<String> tableRowRateQueue = new ArrayList<>();
    /**
     * 是否在运行
     */
    private static boolean isRun = true;

    /**
     * 实例缓存服务
     */
    private HoJobTempService hoJobTempService;
    private HoJobTmpTaskService hoJobTmpTaskService;
    /**
     * 表基础迁移速率
     */
    private static final Integer DEFAULT_ROW_SPEED = 2000;
    /**
     * 索引基础迁移速率
     */
    private static final double DEFAULT_INDEX_SPEED = 1.0;
    /**
     * 作业ID
     */
    private Long jobId;
    /**
     * 执行任务ID
     */
    private Long taskId;
    /**
     * 是否计算索引
     */
    private boolean calculateIndex;
    /**
     * 迁移表集合
     */
    private List<HoJobTmp> hoJobTmpList;
    /**
     * 是否为重试
     */
    private boolean resume = false;
    //-------------------------------------------数据行数变量-----------------------------------------
    // 开始时间，记录总的耗费时间
    private long startTime;

    // 估计行数
    private Long estimateRowCounts = 0L;
    // 重试时历史迁移数据行数
    private Long historyMigrationRowCounts = 0L;
    // 行速率滑动窗口
    private TimeSlicedSlidingWindow rowWindow = new TimeSlicedSlidingWindow(5, 10);
    // 总行数
    private Long currentTotalRowCounts = 0L;
    // 当前完成行数
    private Long currentRowCompleted = 0L;
    //--------------------------------------索引变量-----------------------------------
    // 索引滑动窗口
    private TimeSlicedSlidingWindow indexWindow = new TimeSlicedSlidingWindow(10, 10);
    // 总索引数
    private Long totalIndexCounts = 0L;
    // 当前完成索引数
    private Long currentIndexCompleted = 0L;
    // 存储迁移基础速率
    private double baseIndexSpeed = 0;

    /**
     * @param isCalculateIndex 是否计算索引
     * @param isResume         是否为重试
     */
    public MigrationTimeEstimator(Long jobId, Long taskId, boolean isCalculateIndex, List<HoJobTmp> hoJobTmpList, boolean isResume) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.calculateIndex = isCalculateIndex;
        this.hoJobTmpList = hoJobTmpList;
        // Services come from the Spring context, so an estimator can only be built once that
        // context is running.
        this.hoJobTempService = SpringUtil.getBean(HoJobTempService.class);
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        this.resume = isResume;
    }

    public boolean start() {
        if (!isRun) {
            return false;
        }
        startTime = System.currentTimeMillis();
        // Tables with a null row count add nothing to the total rather than failing the sum.
        currentTotalRowCounts = hoJobTmpList.stream().filter(item -> Objects.nonNull(item.getTableRows()))
                .mapToLong(HoJobTmp::getTableRows).sum();
        if (calculateIndex) {
            // Must run before any index estimate, since it sets totalIndexCounts and
            // baseIndexSpeed.
            calculateIndexInfo();
        }
        //初始化要迁移的行数
        estimateRowCounts = hoJobTempService.getTableRowCount(jobId);
        // Rows written in earlier runs are added to currentRowCompleted in the progress getters,
        // so progress continues across retries.
        historyMigrationRowCounts = hoJobTmpTaskService.getTotalWriteCount(taskId);
        if (resume) {
            List<HoJobTmpTask> oldInfo = hoJobTmpTaskService.getTotalWriteInfo(taskId);
            oldInfo.forEach(v -> {
                // A null stored write count is seeded as 0 so later merges have a number to add
                // to.
                Long count = Objects.isNull(v.getWriteCount()) ? 0L : v.getWriteCount().longValue();
                rowCountMap.put(v.getId(), count);
            });
        }

        return true;
    }

    //------------------------------------------------ 数据行数处理 ------------------------------------------------
    public synchronized void updateRowProgress(Long startTime, Long endTime, Long rows) {


        if (!isRun) {
            return;
        }
        // The parameters shadow the startTime field, so a batch's own times go to the window and
        // the job start time is left alone.
        rowWindow.recordCompletedTask(startTime, endTime, rows);
        currentRowCompleted += rows;
    }

    //------------------------------------------------ 索引处理 ------------------------------------------------

    public synchronized void updateIndexProgress(Long startTime, Long endTime, Long indexes) {
        if (!isRun) {
            return;
        }
        indexWindow.recordCompletedTask(startTime, endTime, indexes);
        currentIndexCompleted += indexes;

    }


    //------------------------------------------------ 剩余时间计算 ------------------------------------------------

    /**
     * 获取预测剩余时间
     */
    public Double getRemainingTime() {
        if (!isRun) {
            return 0d;
        }
        // 数据行数迁移计算
        double rowRemainTime = 0;
        // With no rate in the window yet, DEFAULT_ROW_SPEED rows per second is assumed.
        double averageRowRate = rowWindow.getAverageRate();
        if (averageRowRate <= 0) {
            averageRowRate = DEFAULT_ROW_SPEED;
        }
        long rowRemain = currentTotalRowCounts - currentRowCompleted;
        log.info("【当前迁移行速率： 行/s】 ： " + averageRowRate);
        tableRowRateQueue.add(averageRowRate + "行/s");
        // The divisor is a double, so this is real division, and max keeps the result at 0 or
        // above once the completed count passes the total.
        rowRemainTime = Math.max(0, rowRemain / averageRowRate);
        log.info("【当前迁移行剩余时间】 ： " + rowRemainTime);
        // 索引计算
        double indexRemainTime = 0;
        // 是否计算索引
        if (calculateIndex) {
            indexRemainTime = calculateIndexRemainingTime();
            log.info("【当前迁移索引剩余时间】 ： " + indexRemainTime);
        }

        // The row and index phases are added together as if they run one after the other.
        return rowRemainTime + indexRemainTime;

    }


    /**
     * 计算索引剩余时间（综合版）
     */
    private double calculateIndexRemainingTimeWithDefault() {
        double averageIndexRate = 0;
        averageIndexRate = indexWindow.getAverageRate();
        // With no rate in the window yet, one index per second is assumed.
        if (averageIndexRate <= 0) {
            averageIndexRate = DEFAULT_INDEX_SPEED;
        }

        long indexRemain = totalIndexCounts - currentIndexCompleted;
        log.info("【当前迁移索引速率： 个/s】 ： " + averageIndexRate);
        return Math.max(0, indexRemain / averageIndexRate);

    }

    /**
     * 计算索引剩余时间
     */
    private double calculateIndexRemainingTime() {
        // Returns early with no indexes or none left, so no rate is computed or logged.
        if (totalIndexCounts <= 0) {
            return 0;
        }
        if (totalIndexCounts - currentIndexCompleted <= 0) {
            return 0;
        }
        double averageIndexRate = 0;
        averageIndexRate = indexWindow.getAverageRate();
        // After more than one finished index, the window rate is used as it stands.
        if (averageIndexRate > 0 && currentIndexCompleted > 1) {
            // 迁移了几张表之后再使用实时数据
            log.info("使用历史数据计算 - 索引速率");
        } else if (averageIndexRate > 0 && currentIndexCompleted > 0) {
            // 混合计算：初期主要使用公式，随着实时数据增多而逐步增加实时数据权重
            double estimatedRate = baseIndexSpeed;
            // This branch is reached only when exactly one index is done, so the weight is 1/4 =
            // 0.25 and the cap does not change it. For example, base 0.9 and window 2.0 give 0.9 ×
            // 0.75 + 2.0 × 0.25 = 1.175 per second.
            double weight = currentIndexCompleted / 4.0; // 随完成数量增加权重
            weight = Math.min(weight, 0.25); // 最大权重限制

            averageIndexRate = estimatedRate * (1 - weight) + averageIndexRate * weight;
            // By this point averageIndexRate already holds the blended rate, so the logged
            // "actual" value is the mixed figure.
            log.info("混合速率计算 - 估算速率: " + estimatedRate + ", 实际速率: " + averageIndexRate + ", 权重: " + weight);
        } else {
            // 初期主要使用公式计算
            log.info("无历史数据记录，使用公式计算");
            averageIndexRate = baseIndexSpeed;
        }
        // This catches a zero base speed or a zero window rate, so the division below never
        // divides by zero.
        averageIndexRate = averageIndexRate > 0 ? averageIndexRate : DEFAULT_INDEX_SPEED;
        log.info("【当前迁移索引速率： 个/s】 ： " + averageIndexRate);
        long indexRemain = totalIndexCounts - currentIndexCompleted;
        return Math.max(0, indexRemain / averageIndexRate);

    }

    /**
     * 计算衰减因子（随着索引迁移完成而降低基础预测的权重）
     */

    private double calculateDecayFactor() {
        if (totalIndexCounts <= 0) {
            return 1.0;
        }
        // Completion ratio 0 gives a factor of 1.0 and full completion gives 0.8; for example,
        // half done gives 0.9.
        double progressRatio = (double) currentIndexCompleted / totalIndexCounts;
        // 衰减因子从1.0降到0.8，确保基础预测始终有一定的权重
        return (1.0 - 0.2 * progressRatio);
    }

    private double calculateTableIndexRate(Long tableRows) {
        if (Objects.isNull(tableRows) || tableRows <= 0) {
            return DEFAULT_INDEX_SPEED;
        }

        // 数据规模因子 - 行数越多速度越慢
        double dataFactor = 1.0;
        // The limits are strict, so exactly 10,000,000 rows still gets 0.5 and exactly 100,000
        // keeps the factor 1.0.
        if (tableRows > 10000000) { // 1000万行
            dataFactor = 0.2;
            log.info("表行数超过1000万行，使用公式计算 * 0.2");
        } else if (tableRows > 1000000) { // 100万行
            dataFactor = 0.5;
            log.info("表行数超过100万行，使用公式计算 * 0.5");
        } else if (tableRows > 100000) { // 10万行
            dataFactor = 0.9;
            log.info("表行数超过10万行，使用公式计算 * 0.9");
        }
        return DEFAULT_INDEX_SPEED * dataFactor;

    }

    /**
     * 计算索引信息
     */
    private void calculateIndexInfo() {
        // 索引计数逻辑
        long indexCount = 0;
        List<Long> pidList = hoJobTmpList.stream().map(HoJobTmp::getId).filter(Objects::nonNull).collect(Collectors.toList());
        List<Integer> typeList = Arrays.asList(BaseEnum.JobTmpType.PRIMARY.getCode(),
                BaseEnum.JobTmpType.UNIQUE.getCode(),
                BaseEnum.JobTmpType.INDEXES.getCode(),
                BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode());
        // Loads the child records of the four index and constraint types whose parent is one of
        // this job's tables, then groups them by parent.
        List<HoJobTmp> indexJobTmpList = hoJobTempService.findByPidAndType(jobId, pidList, typeList);
        Map<Long, List<HoJobTmp>> pidMapping = indexJobTmpList.stream().collect(Collectors.groupingBy(HoJobTmp::getParentId));
        int containIndexTable = 0;
        double containIndexRate = 0;
        for (HoJobTmp obj : hoJobTmpList) {
            List<HoJobTmp> subList = pidMapping.get(obj.getId());
            // Tables with no such children are skipped, so they do not count toward the base speed
            // average.
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }
            // A primary key is counted only when constraints are migrated and the table's separate
            // primary-key flag is not true.
            if (Boolean.TRUE.equals(obj.getMigrateTableConstraint()) && !Boolean.TRUE.equals(obj.getMigrateTablePrimary())) {
                indexCount += subList.stream().filter(item -> Objects.equals(item.getType(), BaseEnum.JobTmpType.PRIMARY.getCode())).count();
            }
            if (Boolean.TRUE.equals(obj.getMigrateTableIndex())) {
                indexCount += subList.stream().filter(item -> Objects.equals(item.getType(), BaseEnum.JobTmpType.INDEXES.getCode()) ||
                        Objects.equals(item.getType(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode())).count();
            }
            if (Boolean.TRUE.equals(obj.getMigrateTableConstraint())) {
                indexCount += subList.stream().filter(item -> Objects.equals(item.getType(), BaseEnum.JobTmpType.UNIQUE.getCode())).count();
            }
            // Any table with children joins the average, even when none of its flags added to
            // indexCount.
            containIndexTable++;
            // 逻辑计算
            double rate = calculateTableIndexRate(obj.getTableRows());
            containIndexRate += rate;
        }
        totalIndexCounts = indexCount;
        // baseIndexSpeed is the mean per-table rate; for example, tables of 50,000 and 5,000,000
        // rows give (1.0 + 0.5) / 2 = 0.75.
        baseIndexSpeed = containIndexTable == 0 ? DEFAULT_INDEX_SPEED : containIndexRate / containIndexTable;
    }

    /**
     * 格式化剩余时间
     *
     * @param time 剩余时间
     * @return 格式化后的时间字符串
     */
    public static String formatTime(Double time) {
        if (Objects.isNull(time)) {
            return "0s";
        }
        if (time <= 0) {
            return "0s";
        }
        // For example, 3725.6 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725.6 % 60
        // = 5.6, cut to 5 seconds, which is "1小时2分钟5秒".
        int hours = (int) (time / 3600);
        // Above 9999 hours the text is "Infinity" instead of a duration.
        if (hours > 9999) {
            return "Infinity";
        }
        int minutes = ((int) (time % 3600)) / 60;
        int seconds = (int) (time % 60);
        String result = "";
        if (hours > 0) {
            result += hours + "小时";
        }
        if (minutes > 0) {
            result += minutes + "分钟";
        }
        // Because time is positive here, this test always holds, so seconds are always added; 120
        // seconds gives "2分钟0秒".
        if (seconds >= 0) {
            result += seconds + "秒";
        }
        return result;
    }

    public void refreshWriteTableRow(Long jobTmpTaskId, Long tableRows) {
        // merge adds to the existing count or inserts the first value. As with any
        // ConcurrentHashMap, a null id or count throws.
        rowCountMap.merge(jobTmpTaskId, tableRows, Long::sum);
    }

    public Long getWriteCount(Long jobTmpTaskId) {
        if (Objects.isNull(jobTmpTaskId)) {
            return 0L;
        }
        return rowCountMap.getOrDefault(jobTmpTaskId, 0L);
    }

    public String getNewestTableRate() {
        if (CollectionUtils.isEmpty(tableRowRateQueue)) {
            // The default uses "行/秒", while queued entries end in "行/s".
            return DEFAULT_ROW_SPEED + "行/秒";
        }
        return tableRowRateQueue.get(tableRowRateQueue.size() - 1);
    }

    public String getTableDataProgress() {
        long totalFinish = historyMigrationRowCounts + currentRowCompleted;
        // Covers a finished count that passes the estimate and returns "100%" when both are 0; for
        // example, 250 of 1000 gives "25.0%".
        if (totalFinish >= estimateRowCounts) {
            return "100%";
        }
        return String.format("%.1f", ((double) totalFinish / estimateRowCounts) * 100) + "%";
    }

    public String getFinishMigrateTableRowCounts() {
        return historyMigrationRowCounts + currentRowCompleted + "";
    }

    public String getExecuteTimeStr() {
        // Elapsed time is measured from start(); before start() the start time is 0, so the hours
        // exceed 9999 and the text is "Infinity".
        return MigrationTimeEstimator.formatTime((System.currentTimeMillis() - startTime) / 1000.0);
    }
}
