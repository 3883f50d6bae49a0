/*
 * Wraps a Semaphore with a count of callers that hold it or are waiting in acquire, plus the time
 * of last use, so an owner can tell when it has sat unused. isIdle is true only when that count is
 * zero and more than 30 minutes (1,800,000 ms) have passed since the last acquire or release.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SemaphoreWrapper {
    private final Semaphore semaphore;
    private final AtomicInteger usageCount; // 跟踪使用次数
    private volatile long lastUsedTime;

    public SemaphoreWrapper(int permits) {
        this.semaphore = new Semaphore(permits);
        this.usageCount = new AtomicInteger(0);
        this.lastUsedTime = System.currentTimeMillis(); // 初始化为创建时间
    }

    public void acquire() throws InterruptedException {
        // The count rises before the blocking acquire, so threads that are still waiting already
        // keep isIdle false.
        usageCount.incrementAndGet();
        lastUsedTime = System.currentTimeMillis();
        semaphore.acquire();
    }

    public void release() {
        semaphore.release();
        usageCount.decrementAndGet();
        lastUsedTime = System.currentTimeMillis(); // 更新最后使用时间
    }

    public boolean isIdle() {
        return usageCount.get() == 0 && System.currentTimeMillis() - lastUsedTime > TimeUnit.MINUTES.toMillis(30);
    }
}
