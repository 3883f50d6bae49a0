/*
 * Holds one shared, lazily created ThreadPool plus a terminated flag. submit and shutdownNow call
 * init first, which rebuilds the pool when it is null and clears the flag, so a submit after
 * shutdown starts a fresh pool.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ThreadHOPool {

    private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

    private static final AtomicBoolean TERMINATED = new AtomicBoolean(false);

    private static ThreadPool pool = null;

    public static synchronized void init() {
        TERMINATED.set(false);
        if (pool == null) {
            // Capped at 12 threads; for example, 16 processors gives 12 and 4 processors gives 4.
            pool = ThreadPool.newInstance(Math.min(PROCESSORS, 12), "watch-ho", 1000000);
        }
    }

    public static synchronized Future<?> submit(Runnable task) {
        init();
        return pool.submit(task);
    }

    public static synchronized List<Runnable> shutdownNow() {
        init();
        List<Runnable> res = pool.shutdownNow();
        // After this, getPool returns null until the next init or submit.
        pool = null;
        TERMINATED.set(true);
        return res;
    }

    public static synchronized void shutdown() {
        TERMINATED.set(true);

        if(pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    public static boolean getIsTerminated() {
        return TERMINATED.get();
    }

    public static ThreadPool getPool() {
        return pool;
    }
}
