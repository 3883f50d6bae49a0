/*
 * Runs assessment work on one bounded, Spring-managed thread pool and keeps a registry of task
 * futures keyed by task id, so tasks can be looked up or cancelled. Tasks enter through submit,
 * which wraps them with timing logs. submit never touches the registry: the caller must register
 * the returned Future with addRunningTask and later drop it with removeRunningTask. The pool and
 * the map are created once and shared by all callers, and shutdown ends the pool for good.
 */
package com.pelvovex.service.watchDogs.common.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 评估任务线程池执行器
 */
@Component
public class AssessmentTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(AssessmentTaskExecutor.class);

    // 评估任务线程池
    private final ExecutorService assessmentExecutor;

    // 存储正在执行的任务
    private final Map<Long, Future<?>> runningTasks = new ConcurrentHashMap<>();

    public AssessmentTaskExecutor() {
        try {
            log.info("开始初始化评估任务线程池...");

            int coreCount = Runtime.getRuntime().availableProcessors();
            coreCount = coreCount == 0 ? 4 : coreCount;

            // 计算线程池参数
            int corePoolSize = Math.max(8, coreCount * 2);
            // Pool sizes scale with the CPU count but never go below 8 core and 32 maximum
            // threads: 4 CPUs give 8 and 32, and 16 CPUs give 32 and 64.
            int maximumPoolSize = Math.max(32, coreCount * 4);

            log.info("计算线程池参数: 核心线程数={}, 最大线程数={}", corePoolSize, maximumPoolSize);

            // 创建任务队列
            int queueCapacity = 1000; // 使用固定容量
            log.info("任务队列容量: {}", queueCapacity);

            // The queue is bounded at 1000, so threads above the core size start only once the
            // queue is full. When the queue is full and all maximum threads are busy,
            // CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
            // Idle non-core threads end after 60 seconds.
            assessmentExecutor = new ThreadPoolExecutor(
                    corePoolSize,
                    maximumPoolSize,
                    60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(queueCapacity),
                    new ThreadFactory() {
                        private final AtomicInteger threadNumber = new AtomicInteger(1);

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "assessment-task-" + threadNumber.getAndIncrement());
                            // Non-daemon threads keep the JVM running until shutdown is called.
                            t.setDaemon(false);
                            return t;
                        }
                    },
                    new ThreadPoolExecutor.CallerRunsPolicy()
            );

            log.info("线程池执行器创建成功");
        } catch (Exception e) {
            log.error("初始化线程池失败", e);
            // Rethrowing makes construction fail, so the component is never created without a
            // pool.
            throw e;
        }
    }

    /**
     * 提交评估任务
     *
     * @param task 任务
     * @return Future
     */
    public Future<?> submit(Runnable task) {
        // 包装任务以记录执行时间
        Runnable wrappedTask = () -> {
            long startTime = System.currentTimeMillis();
            // The finally block logs the duration even when the task throws; the exception itself
            // is kept in the Future returned by submit.
            try {
                task.run();
            } finally {
                long duration = System.currentTimeMillis() - startTime;
                log.debug("Task executed in {} ms", duration);
            }
        };

        return assessmentExecutor.submit(wrappedTask);
    }

    /**
     * 添加正在运行的任务
     *
     * @param taskId 任务ID
     * @param future Future对象
     */
    public void addRunningTask(Long taskId, Future<?> future) {
        // The ConcurrentHashMap also rejects a null taskId with a NullPointerException, and a
        // second put for the same id replaces the earlier future.
        if (future == null) {
            throw new IllegalArgumentException("Future cannot be null");
        }
        runningTasks.put(taskId, future);
    }

    /**
     * 移除正在运行的任务
     *
     * @param taskId 任务ID
     */
    public void removeRunningTask(Long taskId) {
        runningTasks.remove(taskId);
    }

    /**
     * 取消任务
     *
     * @param taskId 任务ID
     * @return 是否取消成功
     */
    public boolean cancelTask(Long taskId) {
        Future<?> task = runningTasks.get(taskId);
        if (task != null) {
            // Passing true interrupts the thread if the task is already running. The entry stays
            // in the map until removeRunningTask is called, and unknown ids return false.
            return task.cancel(true);
        }
        return false;
    }

    /**
     * 关闭线程池
     */
    public void shutdown() {
        assessmentExecutor.shutdown();
        try {
            // Waits up to 60 seconds for queued and running tasks, then interrupts whatever
            // remains. An interrupt during the wait forces shutdown at once and restores the
            // caller's interrupt flag.
            if (!assessmentExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                assessmentExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            assessmentExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 获取任务状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    public Future<?> getRunningTask(Long taskId) {
        return runningTasks.get(taskId);
    }

    /**
     * 获取线程池状态信息
     *
     * @return 线程池状态
     */
    public Map<String, Object> getPoolStatus() {
        Map<String, Object> status = new HashMap<>();
        // The field is always a ThreadPoolExecutor here, so all seven entries are filled; the
        // counts are a snapshot that may change at once.
        if (assessmentExecutor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) assessmentExecutor;
            status.put("corePoolSize", executor.getCorePoolSize());
            status.put("maximumPoolSize", executor.getMaximumPoolSize());
            status.put("activeCount", executor.getActiveCount());
            status.put("poolSize", executor.getPoolSize());
            status.put("queueSize", executor.getQueue().size());
            status.put("completedTaskCount", executor.getCompletedTaskCount());
            status.put("taskCount", executor.getTaskCount());
        }
        return status;
    }

    /**
     * 检查线程池健康状态
     *
     * @return 是否健康
     */
    public boolean isHealthy() {
        if (assessmentExecutor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) assessmentExecutor;
            // With 32 maximum threads the limit is 25.6, so the pool reports healthy while at most
            // 25 threads are active.
            return executor.getActiveCount() < executor.getMaximumPoolSize() * 0.8;
        }
        return true;
    }

    /**
     * Tasks submitted straight to the returned pool skip both the timing wrapper and the task
     * registry.
     */
    public ExecutorService getExecutorService() {
        return assessmentExecutor;
    }
}
