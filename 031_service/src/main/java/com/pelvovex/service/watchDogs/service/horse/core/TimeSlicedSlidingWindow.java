/*
 * Counts completed records over a fixed window of recent time, split into equal slices held in a
 * ring of atomic counters. recordCompletedTask first slides the window up to the current time,
 * then clips the task's interval to the window and spreads the batch over the slices it crosses in
 * proportion to overlap. getAverageRate and getTotalCount slide the same way before summing the
 * ring. Sliding runs under a lock and clears the slices that fell out, and recording holds the
 * same lock across its slide, index calculation and atomic adds.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicLongArray;

/**

 TimeSlicedSlidingWindow - 基于时间分段的滑动窗口

 数据结构说明：

 固定大小窗口，按时间均匀分割为N个切片

 每个切片存储固定时间段内的事务计数

 使用循环数组实现，滑动时覆盖最早数据

 线程安全：计数使用原子操作，窗口滑动使用锁

 Example：60秒窗口分成60个切片，每个切片代表1秒
 */

public class TimeSlicedSlidingWindow {
    private final int windowSizeInSeconds; // 窗口大小（秒）
    private final int sliceCount;          // 切片数量
    /**
     * Integer division drops any remainder, so a 1000 ms window over 3 slices gives 333 ms slices
     * covering 999 ms.
     */
    private final long sliceDurationMs;    // 每个切片时长（毫秒）
    private final long windowDurationMs;   // 窗口总时长（毫秒）

    // 使用AtomicLongArray保证线程安全
    private final AtomicLongArray sliceCounters;

    /**
     * Ring position of the oldest slice: relative slice r is stored at (currentStartIndex + r) %
     * sliceCount.
     */
    private  int currentStartIndex;  //循环数组的起始位置
    /**
     * Start of the oldest slice. A slide moves it only by whole multiples of sliceDurationMs, and
     * reset sets it outright.
     */
    private  long windowStartTimeMs; //窗口对应的起始时间（毫秒时间戳）

    // 锁对象，保证窗口滑动的线程安全
    private final Object lock = new Object();

    /**

     创建时间分段滑动窗口

     @param windowSizeInSeconds 窗口大小（秒）
     @param slicesPerWindow 每个窗口划分的切片数量
     */
    public TimeSlicedSlidingWindow(int windowSizeInSeconds, int slicesPerWindow) {
        if (windowSizeInSeconds <= 0 || slicesPerWindow <= 0) {
            throw new IllegalArgumentException("窗口大小和切片数量必须大于0");
        }

        // Keeps sliceDurationMs at least 1, so the later divisions by it never divide by zero. For
        // example, a 1 s window allows at most 1000 slices.
        if (slicesPerWindow > windowSizeInSeconds * 1000) {
            throw new IllegalArgumentException("切片数量过多，每个切片时长不能小于1毫秒");
        }

        this.windowSizeInSeconds = windowSizeInSeconds;
        this.sliceCount = slicesPerWindow;
        this.windowDurationMs = windowSizeInSeconds * 1000L;
        this.sliceDurationMs = windowDurationMs / sliceCount;
        this.sliceCounters = new AtomicLongArray(sliceCount);
        long now = System.currentTimeMillis();
        // The window starts at construction, so tasks that ended before then fall outside it and
        // are discarded.
        this.windowStartTimeMs = now;
        this.currentStartIndex = 0;
        // 初始化切片
        for (int i = 0; i < sliceCount; i++) {
            sliceCounters.set(i, 0L);
        }

    }

    /**

     记录任务完成情况。时间分配是基于计算任务执行时间与sliced时间区间的相交时间占比

     @param taskStartTimeMs 任务开始时间（毫秒时间戳）
     @param taskEndTimeMs 任务完成时间（毫秒时间戳）
     @param batchSize 任务完成的记录数
     */
    public void recordCompletedTask(long taskStartTimeMs,long taskEndTimeMs, long batchSize) {
        if (taskStartTimeMs > taskEndTimeMs) {
            throw new IllegalArgumentException("任务开始时间不能晚于结束时间");
        }
        if (batchSize <= 0) {
            return;
        }


        // 1. 更新窗口（如果需要）
        long now = System.currentTimeMillis();

        synchronized (lock) {
        // Sliding first makes the clip range and slice indexes below refer to the freshly cleared
        // ring.
        slideWindowToTime(now);
        // 窗口有效统计范围
        long statsStartTime = windowStartTimeMs;
        long statsEndTime = windowStartTimeMs + windowDurationMs;
        // 2. 如果任务完全在窗口之前，直接返回
        if (taskEndTimeMs < statsStartTime) {
            return;
        }
        // 3. 裁剪任务时间到窗口统计范围内
        long effectiveStartTime = Math.max(taskStartTimeMs, statsStartTime);
        // For example, with a window of 1000..61000, a task of 500..2500 clips to 1000..2500. A
        // task ending past the window end is clipped to the end.
        long effectiveEndTime = Math.min(taskEndTimeMs, statsEndTime);

        // 4. 获取任务开始和结束所在的切片索引
        int startSliceIndex = getSliceIndexForTimestamp(effectiveStartTime);
        // An end time equal to the window end maps to the last slice through the clamp in
        // getSliceIndexForTimestamp.
        int endSliceIndex = getSliceIndexForTimestamp(effectiveEndTime);

        // 5.任务在同一个切片内
        if (startSliceIndex == endSliceIndex) {
            updateSliceCounter(startSliceIndex,batchSize);
            return;
        }

        // 6. 按裁剪后的任务时长分配到各个涉及的切片
        distributeTaskToSlices(effectiveStartTime, effectiveEndTime, batchSize, startSliceIndex, endSliceIndex);
        }
    }

    /**
     * Splits batchSize in three parts that always add up to batchSize. The first slice gets its
     * overlap share, rounded half-up. The full middle slices share a rounded total evenly. The
     * last slice takes whatever is left. For example, with 1 s slices, start 1000, task 1500..3500
     * and batch 100: the first slice gets 500/2000, which is 25; the one middle slice gets
     * 1000/2000, which is 50; the last slice gets the remaining 25.
     */
    private void distributeTaskToSlices( long startTime, long endTime, long batchSize, int startIndex, int endIndex) {
        BigDecimal totalBatch = BigDecimal.valueOf(batchSize);
        BigDecimal totalTaskTime = BigDecimal.valueOf(endTime - startTime);

        // 避免除零错误
        if (totalTaskTime.compareTo(BigDecimal.ZERO) <= 0) {
            updateSliceCounter(startIndex, batchSize);
            return;
        }
        // 跟踪剩余的batch数量，防止精度损失
        long remaining = batchSize;

        // 1. 处理第一个片段（可能部分覆盖）
        long firstSliceEndTime = getSliceEndTime(startIndex);
        long firstSliceActualEnd = Math.min(firstSliceEndTime, endTime);
        long firstSliceDuration = firstSliceActualEnd - startTime;

        if (firstSliceDuration > 0) {
            BigDecimal ratio = BigDecimal.valueOf(firstSliceDuration)
                    .divide(totalTaskTime, 10, RoundingMode.HALF_UP); // 高精度计算比例
            long firstContrib = ratio.multiply(totalBatch)
                    .setScale(0, RoundingMode.HALF_UP) // 四舍五入到整数
                    .longValue();
            // 确保不超过剩余数量
            firstContrib = Math.min(firstContrib, remaining);
            updateSliceCounter(startIndex, firstContrib);
            remaining -= firstContrib;
        }


        // 2. 处理中间的完整片段
        int fullSlicesCount = endIndex - startIndex - 1;
        if (fullSlicesCount > 0 && remaining > 0) {
            // 计算每个完整片段应该分配的batch数量
            BigDecimal sliceRatio = BigDecimal.valueOf(sliceDurationMs)
                    .divide(totalTaskTime, 10, RoundingMode.HALF_UP);
            long fullSlicesTotalContrib = sliceRatio.multiply(totalBatch)
                    .multiply(BigDecimal.valueOf(fullSlicesCount))
                    .setScale(0, RoundingMode.HALF_UP)
                    .longValue();

            // 确保不超过剩余数量
            fullSlicesTotalContrib = Math.min(fullSlicesTotalContrib, remaining);

            if (fullSlicesTotalContrib > 0) {
                // 均匀分配到每个完整片段
                long perSlice = fullSlicesTotalContrib / fullSlicesCount;
                long remainder = fullSlicesTotalContrib % fullSlicesCount;

                for (int i = startIndex + 1; i < endIndex; i++) {
                    // The post-decrement gives one extra count to each of the first "remainder"
                    // middle slices, so 7 over 3 slices gives 3, 2, 2.
                    long contrib = perSlice + (remainder-- > 0 ? 1 : 0);
                    updateSliceCounter(i, contrib);
                }
                remaining -= fullSlicesTotalContrib;
            }
        }

        // 3. 处理最后一个片段（可能部分覆盖），将剩余的batch全部分配到最后
        if (remaining > 0) {
            // The leftover absorbs rounding from the earlier steps as well as the last slice's own
            // overlap.
            updateSliceCounter(endIndex, remaining);
        }
    }

    /**

     滑动窗口到指定时间

     @param targetTime 目标时间（毫秒时间戳）
     */
    private void slideWindowToTime(long targetTime) {
        synchronized (lock) {
            // 计算窗口应该覆盖的时间范围
            long expectedWindowStartTime = Math.max(targetTime - windowDurationMs, windowStartTimeMs);

            // 如果窗口不需要滑动，直接返回
            if (expectedWindowStartTime <= windowStartTimeMs) {
                return;
            }

            // 计算需要滑动的时间
            long timeToAdvance = expectedWindowStartTime - windowStartTimeMs;

            // 计算需要滑动的切片数
            long slicesToAdvance = timeToAdvance / sliceDurationMs;

            if (slicesToAdvance <= 0) {
                return;
            }

            // 最多清空整个窗口的切片
            int slicesToClear = (int) Math.min(slicesToAdvance, sliceCount);

            // 使用循环数组技术更新窗口
            for (int i = 0; i < slicesToClear; i++) {
                int indexToClear = (currentStartIndex + i) % sliceCount;
                sliceCounters.set(indexToClear, 0);
            }
            // 更新索引和时间戳，按实际经过的切片数前移
            currentStartIndex = (int) ((currentStartIndex + slicesToAdvance) % sliceCount);
            // Moving by whole slices keeps slice boundaries aligned to the construction or reset
            // time.
            windowStartTimeMs += slicesToAdvance * sliceDurationMs;
        }
    }

    /**

     根据时间戳获取对应的切片索引

     @param timestampMs 时间戳（毫秒），可理解为计算时间区间的某一个时刻
     @return 切片索引（相对窗口起始位置的索引）
     */
    private int getSliceIndexForTimestamp(long timestampMs) {
        // Times before the window clamp to slice 0, and times at or after its end clamp to the
        // last slice. For example, with 1 s slices, start 1000 and timestamp 3500, the index is 2.
        long offsetFromWindowStart = timestampMs - windowStartTimeMs;

        //slice没有记录过往的计算
        if (offsetFromWindowStart < 0) {
            return 0;//返回最早一个slice
        }

        long windowEndTimeMs = windowStartTimeMs + windowDurationMs;
        if (timestampMs >= windowEndTimeMs) {
            return sliceCount - 1;//返回最末一个slice
        }

        // 在窗口内，计算相对索引
        return (int) (offsetFromWindowStart / sliceDurationMs);
    }

    /**

     更新切片计数器

     @param relativeIndex 相对切片索引
     @param increment 增加值
     */
    private void updateSliceCounter(int relativeIndex, long increment) {
        // Zero or negative increments are ignored, so a share that rounded down to zero changes
        // nothing.
        if (increment <= 0) {
            return;
        }

        // 确保索引有效
        relativeIndex = Math.max(0, Math.min(relativeIndex, sliceCount - 1));

        // 把相对索引转换为绝对索引
        int actualIndex = (currentStartIndex + relativeIndex) % sliceCount;

        // 原子累加
        sliceCounters.addAndGet(actualIndex, increment);
    }

    /**

     获取切片的开始时间

     @param sliceIndex 切片索引
     @return 开始时间（毫秒）
     */
    private long getSliceStartTime(int sliceIndex) {
        // The index is relative, so the result is a time within the window, not a ring position.
        return windowStartTimeMs + (sliceIndex * sliceDurationMs);
    }

    /**

     获取切片的结束时间

     @param sliceIndex 切片索引
     @return 结束时间（毫秒）
     */
    private long getSliceEndTime(int sliceIndex) {
        return getSliceStartTime(sliceIndex) + sliceDurationMs;
    }

    /**

     获取窗口平均速率

     @return 平均速率（记录数/秒）
     */
    public double getAverageRate() {
        long now = System.currentTimeMillis();

        // 滑动窗口到当前时间
        slideWindowToTime(now);

        // 计算总计数
        long totalCount = 0;
        for (int i = 0; i < sliceCount; i++) {
            totalCount += sliceCounters.get(i);
        }
        BigDecimal total = BigDecimal.valueOf(totalCount);
        BigDecimal windowSec = BigDecimal.valueOf(windowSizeInSeconds);
        // Divides by the full window length even when less time has passed, rounding to two
        // decimals half-up. For example, 150 records in a 60 s window give 2.50.
        return total.divide(windowSec, 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**

     获取窗口总计数

     @return 总计数
     */
    public long getTotalCount() {
        long now = System.currentTimeMillis();

        // 滑动窗口到当前时间
        slideWindowToTime(now);

        long totalCount = 0;
        for (int i = 0; i < sliceCount; i++) {
            totalCount += sliceCounters.get(i);
        }
        return totalCount;
    }

    /**

     重置窗口
     */
    public void reset() {
        synchronized (lock) {
            for (int i = 0; i < sliceCount; i++) {
                sliceCounters.set(i, 0);
            }
            long now = System.currentTimeMillis();
            // Sets the start a full window in the past, so the window ends now and the next slide
            // moves nothing until time passes, unlike the constructor, which starts the window at
            // now.
            windowStartTimeMs = now - windowDurationMs;
            currentStartIndex = 0;
        }
    }

    /**

     获取窗口信息
     */
    public String getWindowInfo() {
        // Reports the state as it stands, without sliding first, and prints the raw counter array
        // to standard output.
        long now = System.currentTimeMillis();
        long windowEndTimeMs = windowStartTimeMs + windowDurationMs;
        System.out.println("slicecountarray:"+sliceCounters);
        return String.format("Window[%ds, %d slices], Current: %d, Window: %d - %d, StartIndex: %d",
                windowSizeInSeconds, sliceCount, now, windowStartTimeMs, windowEndTimeMs, currentStartIndex);
    }


}
