/*
 * Bundles two ThreadPool instances under a random uuid, with inUse and destroyed flags that
 * ThreadCheckPool reads and sets when it lends, returns or retires the worker.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import java.util.UUID;

import lombok.Data;

@Data
public class ThreadCheck {
    private String uuid = UUID.randomUUID().toString();
    private ThreadPool readIoPool;
    private ThreadPool checkPool;
    private Boolean inUse = false;
    private Boolean destroyed = false;

    public ThreadCheck() {
        readIoPool = ThreadPool.newInstance(2, "watch-ckeck", 100);
        // Same name and third argument as readIoPool; the pools differ only in the first argument,
        // 1 here versus 2.
        checkPool = ThreadPool.newInstance(1, "watch-ckeck", 100);
    }

    /**
     * Skips any pool already shut down or terminated, so a repeated call leaves them alone.
     */
    public synchronized void shutdown() {
        if (readIoPool != null && !readIoPool.isShutdown() && !readIoPool.isTerminated()) {
            readIoPool.shutdown();
        }

        if (checkPool != null && !checkPool.isShutdown() && !checkPool.isTerminated()) {
            checkPool.shutdown();
        }
    }

    @Override
    public String toString() {
        return "ThreadCheck{" +
                "uuid='" + uuid + '\'' +
                ", inUse=" + inUse +
                ", destroyed=" + destroyed +
                '}';
    }
}
