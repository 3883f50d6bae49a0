/*
 * Builds fixed-size executors with a bounded queue, a thread factory that sets name and priority,
 * and a handler that logs rejected tasks. Core and maximum sizes are always equal, so each pool
 * runs a steady number of threads until setParallelCount resizes it. A task submitted after
 * shutdown, or when the queue is full and every thread is busy, goes to the handler. The handler
 * only logs, so the task is dropped without an exception reaching the caller.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool extends ThreadPoolExecutor {


    private static final Logger log = LoggerFactory.getLogger(ThreadPool.class);



    private ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                           BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler){
        super(corePoolSize,maximumPoolSize,keepAliveTime,unit,workQueue,threadFactory,handler);
    }

    public static ThreadPool newInstance(int maximumPoolSize,String threadName,int workQueueCount){
        //默认工作队列
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(workQueueCount);
        // 默认线程工厂
        ThreadFactory threadFactory = threadFactory(threadName,0);
        //默认拒绝执行
        RejectedExecutionHandler handler = rejectedExecutionHandler();
        //线程保活时间
        int keepAliveTime = 60;
        // The 60-second keep-alive affects only threads above the core size, which stays equal to
        // the maximum unless the sizes are changed later.
        return new ThreadPool(
                maximumPoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue,
                threadFactory,
                handler);
    }

    /**
     * Identical to the three-argument form except for thread priority; passing 0 keeps normal
     * priority.
     */
    public static ThreadPool newInstance(int maximumPoolSize,String threadName,int workQueueCount,int priority){
        //默认工作队列
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(workQueueCount);
        // 默认线程工厂
        ThreadFactory threadFactory = threadFactory(threadName,priority);
        //默认拒绝执行
        RejectedExecutionHandler handler = rejectedExecutionHandler();
        //线程保活时间
        int keepAliveTime = 60;
        return new ThreadPool(
                maximumPoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue,
                threadFactory,
                handler);
    }

    public static ThreadFactory threadFactory(String threadName,int priority){
        // Every thread from one factory gets the same name. Threads are forced non-daemon, so they
        // keep the JVM alive until their pool shuts down.
        return r -> {
            Thread thread = new Thread(r);
            thread.setName(threadName);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            // Priority is reset to normal first, so a nonzero priority argument is the only way
            // threads end up differing from it.
            if (Thread.NORM_PRIORITY != thread.getPriority()) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            if (priority != 0) {
                thread.setPriority(priority);
            }
            return thread;
        };
    }

    public static RejectedExecutionHandler rejectedExecutionHandler(){
        // The task is not run and no exception is thrown, so a caller of submit gets a Future that
        // never completes.
        return (r, executor) -> log.error("线程池已关闭或队列已满，执行拒绝策略 {}", executor.toString());
    }
}
