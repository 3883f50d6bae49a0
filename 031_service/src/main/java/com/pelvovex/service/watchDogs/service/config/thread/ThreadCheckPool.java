/*
 * Keeps a shared list of ThreadCheck workers sized from a parallel count, one worker per three
 * units. Callers borrow a worker with getThreadPool, blocking on the list's monitor until one is
 * neither in use nor destroyed. They return it with recycle, which either frees it and wakes a
 * waiter or, if it was marked destroyed, removes it and shuts its pools down. setParallelCount
 * resizes the list at runtime. init must run once before the first borrow.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import cn.hutool.core.collection.CollectionUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ThreadCheckPool {
    private static final Object LOCK = new Object[0];

    private static final int GROUP_THREAD_COUNT = 3;
    private static final List<ThreadCheck> WORKER_LIST = new CopyOnWriteArrayList<>();

    /**
     * 设置并发数
     */
    private static int parallelCount;

    public static void init() {
        // With 4 processors this gives max(8, 3) = 8 and 8 / 3 = 2 workers; with 1 processor it
        // gives max(2, 3) = 3 and one worker.
        parallelCount = Math.max(Runtime.getRuntime().availableProcessors() * 2, GROUP_THREAD_COUNT);
        int workerCount = Math.max(parallelCount / GROUP_THREAD_COUNT, 1);
        for (int i = 0; i < workerCount; i++) {
            WORKER_LIST.add(new ThreadCheck());
        }
        log.info("数据对比初始线程组-->");
        WORKER_LIST.forEach(worker -> {
            log.info(worker.toString());
        });
    }

    public static ThreadCheck getThreadPool() throws InterruptedException {
        ThreadCheck threadCheck;
        synchronized (WORKER_LIST) {
            // The loop re-checks after every wake-up, because another waiter may already have
            // taken the freed worker.
            while (WORKER_LIST.stream().noneMatch(worker -> (!worker.getInUse() && !worker.getDestroyed()))) {
                WORKER_LIST.wait();
            }
            threadCheck = WORKER_LIST.stream().filter(worker -> (!worker.getInUse() && !worker.getDestroyed()))
                    .collect(Collectors.toList()).get(0);
            // The worker is claimed while the list monitor is held, so no other getThreadPool
            // caller can pick the same one.
            threadCheck.setInUse(true);
            log.info("数据对比线程组获取到工作者-->：{}", threadCheck.getUuid());
        }
        return threadCheck;
    }

    public synchronized static void recycle(ThreadCheck threadCheck) {
        log.info("数据对比线程组释放工作者-->：{}", threadCheck.getUuid());
        // A destroyed worker leaves the list for good, so no waiter is woken here.
        if (threadCheck.getDestroyed()) {
            WORKER_LIST.remove(threadCheck);
            threadCheck.shutdown();
        } else {
            threadCheck.setInUse(false);
            synchronized (WORKER_LIST) {
                WORKER_LIST.notify();
            }
        }
    }

    public synchronized static void setParallelCount(int count) {
        synchronized (LOCK) {
            count = Math.max(count, GROUP_THREAD_COUNT);
            parallelCount = count;

            // This clears marks left by an earlier shrink, so a busy worker marked then can be
            // kept if the new count needs it.
            WORKER_LIST.forEach(worker -> {
                worker.setDestroyed(false);
            });

            int srcWorkerCount = WORKER_LIST.size();
            // For example, setParallelCount(10) gives 10 / 3 = 3 workers, adding one to a list of
            // two.
            int workerCount = Math.max(parallelCount / GROUP_THREAD_COUNT, 1);
            if (workerCount > srcWorkerCount) {
                for (int i = 0; i < workerCount - srcWorkerCount; i++) {
                    WORKER_LIST.add(new ThreadCheck());
                }
            } else if (workerCount < srcWorkerCount) {
                for (int i = 0; i < srcWorkerCount - workerCount; i++) {
                    // Surplus workers are marked from the front of the list, even if they are
                    // currently in use.
                    WORKER_LIST.get(i).setDestroyed(true);
                }
            }

            // Only idle marked workers go now; busy ones are removed when they are recycled.
            List<ThreadCheck> delList = WORKER_LIST.stream().filter(worker -> (!worker.getInUse() && worker.getDestroyed())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(delList)) {
                delList.forEach(del -> {
                    WORKER_LIST.remove(del);
                    del.shutdown();
                });
            }

            synchronized (WORKER_LIST) {
                // notifyAll rather than notify, because several added workers may free several
                // waiters at once.
                WORKER_LIST.notifyAll();
            }
            log.info("数据对比线程组设置化并发线程数-->");
            WORKER_LIST.forEach(worker -> {
                log.info(worker.toString());
            });
        }
    }
}
