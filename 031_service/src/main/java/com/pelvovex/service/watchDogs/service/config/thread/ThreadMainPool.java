/*
 * Holds one process-wide executor for main tasks; init must run before submit or getPool return
 * anything usable.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import java.util.concurrent.Future;

public class ThreadMainPool {

    /**
     * 获取CPU数量
     */
    private final static int PROCESSORS = Runtime.getRuntime().availableProcessors();

    private static ThreadPool pool = null;
    public static void init(){
        // The pool is created only on the first call and sized to the CPU count capped at 12, so
        // 16 cores give 12 threads.
        if(pool==null){
            pool = ThreadPool.newInstance(Math.min(PROCESSORS, 12), "watch-main",1000000);
        }
    }
    public static Future<?> submit(Runnable task){
        return pool.submit(task);
    }

    public static ThreadPool getPool() {
        return pool;
    }
}
