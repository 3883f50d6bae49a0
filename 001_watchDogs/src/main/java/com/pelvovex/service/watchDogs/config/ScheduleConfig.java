/*
 * Declares four named thread-pool executors for gathering and business work. Other beans pick one
 * by its bean name. Each pool runs tasks on its core threads first, then queues them. It adds
 * threads up to its maximum only once the queue is full, and then applies its rejection policy.
 * The thread name prefixes make each pool's threads easy to spot in thread dumps and logs.
 */
package com.pelvovex.service.watchDogs.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description: 采集线程池与业务线程池配置
 */
@Configuration
@EnableScheduling
@EnableAsync
public class ScheduleConfig {


    @Bean(name = "monitorExecutor")
    public Executor monitorExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Example: 50 core threads, then up to 300 queued tasks, then up to 100 threads, so 400
        // tasks can be in flight before the next one is rejected.
        executor.setCorePoolSize(50); // 线程池核心线程数量
        executor.setMaxPoolSize(100); // 最大线程数
        executor.setQueueCapacity(300); // 队列容量
        executor.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("xugu-cm-gather-pool-%d").build());
        // AbortPolicy throws RejectedExecutionException back to the submitter once the pool and
        // queue are both full.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy()); // 拒绝策略
        return executor;
    }


    @Bean(name = "eiExecutor")
    public Executor eiExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(20);
        executor.setMaxPoolSize(50);
        executor.setQueueCapacity(200);
        executor.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("xugu-cm-ei-pool-%d").build());
        // CallerRunsPolicy runs an overflowing task on the submitting thread. This slows down the
        // submitter instead of dropping the task.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy()); // 拒绝策略
        return executor;
    }

    @Bean("diExecutor")
    public Executor diExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(20);
        executor.setQueueCapacity(200);
        executor.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("xugu-cm-di-pool-%d").build());
        // Once 20 threads are busy and 200 tasks are queued, further submissions throw.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy()); // 拒绝策略
        return executor;
    }

    /**
     * 指标采集与推送线程池（MoIndexMetricServiceImpl 使用）
     */
    @Bean("metricTaskExecutor")
    public ThreadPoolTaskExecutor metricTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(20);
        executor.setQueueCapacity(200);
        executor.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("metric-task-pool-%d").build());
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy()); // 拒绝策略
        return executor;
    }
}
