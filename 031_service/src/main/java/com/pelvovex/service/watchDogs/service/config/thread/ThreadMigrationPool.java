/*
 * Keeps a shared list of ThreadIO workers that callers lease with getThreadPool and hand back with
 * recycle. A caller with no idle worker blocks on the list's monitor. recycle, interrupted and
 * setParallelCount wake such waiters. setParallelCount resizes the list and every worker's pools
 * at runtime. Shrinking marks workers destroyed; idle ones are removed at once and leased ones
 * when they are recycled.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadMigrationPool {
    private static final Logger log = LoggerFactory.getLogger(ThreadMigrationPool.class);
    /**
     * 线程池集合
     */
    private static final List<ThreadIO> WORKER_LIST = new CopyOnWriteArrayList<>();

    public static final int PARALLEL_COUNT = 4;
    public static final int WRITE_COUNT = 5;
    public static final int READ_COUNT = 5;

    public static void init(int parallelCount,int writeCount,int readCount){
        synchronized (WORKER_LIST) {
            // Only the first call with an empty list fills it, and later calls change nothing.
            // readCount is bumped so each worker gets one extra read thread; the defaults 5/5 give
            // 6 read and 5 write.
            if (CollUtil.isEmpty(WORKER_LIST)) {
                readCount++;
                for (int line = 0; line < parallelCount; line++) {
                    WORKER_LIST.add(new ThreadIO(readCount, writeCount));//线程池数量
                }
            }
        }
    }


    /**
     * 把工作者从池中取出
     * @return 工作者
     */
    public static ThreadIO getThreadPool() throws InterruptedException {
        synchronized (WORKER_LIST) {
            /*
            查找可用的工作者，
            若无可用工作者阻塞
             */
            while (WORKER_LIST.stream().noneMatch(worker -> (!worker.getInUse() && !worker.getDestroyed()))) {
                WORKER_LIST.wait();//需要中断的时候此处抛出中断异常
                // A wakeup also comes from interrupted and setParallelCount. This check lets a
                // waiter leave with InterruptedException when ThreadHOPool reports termination or
                // its own interrupt flag is set.
                if(ThreadHOPool.getIsTerminated()||Thread.currentThread().isInterrupted()){
                    throw new InterruptedException();
                }
            }
            /*
            等待到后获取可用工作者
             */
            ThreadIO threadIO = WORKER_LIST.stream()
                    .filter(worker -> (!worker.getInUse() && !worker.getDestroyed()))
                    .collect(Collectors.toList()).get(0);
            // The worker is marked while the list monitor is still held, so two waiters cannot
            // take the same idle worker.
            threadIO.setInUse(true);//标记为使用中
            log.info("获取到工作者-->：{}", threadIO.getUuid());
            return threadIO;
        }
    }

    /**
     * 释放工作者到池子
     * @param threadIO 工作者
     */
    public static synchronized void recycle(ThreadIO threadIO) {
        log.info("释放工作者-->：{}", threadIO.getUuid());
        // A worker marked destroyed by a shrink leaves the list here and is shut down gracefully,
        // without waking anyone.
        if(threadIO.getDestroyed()){
            WORKER_LIST.remove(threadIO);
            threadIO.shutdown();
            return;
        }
        threadIO.setInUse(false);//释放限制
        // Applies the pending total as the worker becomes idle; notify wakes one waiter because
        // only one worker was freed.
        threadIO.setThreadCount(threadIO.getNextCount());
        // 唤醒
        synchronized (WORKER_LIST) {
            WORKER_LIST.notify();
        }
    }

    public static synchronized ThreadIO interrupted(ThreadIO threadIO) {
        // 唤醒
        synchronized (WORKER_LIST) {
            WORKER_LIST.notifyAll();//唤醒所有线程
        }
        // All waiters are woken before the null check, so they re-check termination even when
        // there is no worker to replace.
        if(Objects.isNull(threadIO)){
            return null;
        }
        log.info("中断工作者-->：{}", threadIO.getUuid());
        WORKER_LIST.remove(threadIO);
        threadIO.shutdownNow();
        // The replacement copies the old core sizes, which already include the extra read thread,
        // so its sizes are unchanged. The caller must use the returned worker, because the old one
        // is stopped and off the list.
        threadIO = new ThreadIO(
                threadIO.getReadIoPool().getCorePoolSize(),
                threadIO.getWriteIoPool().getCorePoolSize());
        threadIO.setInUse(false);//释放限制
        WORKER_LIST.add(threadIO);
        return threadIO;
    }

    /**
     * 并发数设置
     * @param parallelCount 并行数
     * @param writeCount 写线程数
     * @param readCount 读线程数
     */
    public static synchronized void setParallelCount(int parallelCount,int writeCount,int readCount) {
        // Earlier destroy marks are cleared first, so only the count chosen in this call is
        // retired.
        WORKER_LIST.forEach(worker->worker.setDestroyed(false));
        int curParallelCount = WORKER_LIST.size();//当前线程数
        // Matches init's extra read thread; readCount 0 or 1 both give 2 read threads.
        int readCountFinal = Math.max(readCount, 1) + 1;
        int writeCountFinal = Math.max(writeCount, 1);
        if(parallelCount > curParallelCount){
            for(int line = 0;line<(parallelCount - curParallelCount);line++){
                WORKER_LIST.add(new ThreadIO(readCountFinal, writeCountFinal));
            }
        }else if(parallelCount < curParallelCount){
            // Shrinking marks the first entries; for example, going from 4 to 2 workers marks
            // indexes 0 and 1, even if they are leased.
            for(int line = 0;line<(curParallelCount - parallelCount);line++){
                WORKER_LIST.get(line).setDestroyed(true);
            }
        }
        WORKER_LIST.forEach(item->{
            item.setThreadCount(readCountFinal + writeCountFinal);
            item.setNextCount(readCountFinal + writeCountFinal);
            int readPoolSize = item.getReadIoPool().getMaximumPoolSize();
            if(readPoolSize != readCountFinal){
                // 扩容时先调最大值，缩容时先调核心数，避免核心数大于最大值
                if(readCountFinal > readPoolSize){
                    item.getReadIoPool().setMaximumPoolSize(readCountFinal);
                    item.getReadIoPool().setCorePoolSize(readCountFinal);
                }else{
                    item.getReadIoPool().setCorePoolSize(readCountFinal);
                    item.getReadIoPool().setMaximumPoolSize(readCountFinal);
                }
            }
            int writePoolSize = item.getWriteIoPool().getMaximumPoolSize();
            if(writePoolSize != writeCountFinal){
                // Uses the same max-then-core or core-then-max order as the read pool.
                if(writeCountFinal > writePoolSize){
                    item.getWriteIoPool().setMaximumPoolSize(writeCountFinal);
                    item.getWriteIoPool().setCorePoolSize(writeCountFinal);
                }else{
                    item.getWriteIoPool().setCorePoolSize(writeCountFinal);
                    item.getWriteIoPool().setMaximumPoolSize(writeCountFinal);
                }
            }
        });
        // Only idle marked workers are removed here; leased ones are removed by recycle when
        // returned.
        List<ThreadIO> delList = WORKER_LIST.stream().filter(worker->!worker.getInUse()&&worker.getDestroyed()).collect(Collectors.toList());
        if(CollectionUtil.isNotEmpty(delList)){
            delList.forEach(ThreadIO::shutdown);
            WORKER_LIST.removeAll(delList);
        }

        // 唤醒
        synchronized (WORKER_LIST) {
            WORKER_LIST.notifyAll();//唤醒所有线程
        }
    }

    /**
     * 写入线程数获取
     * @param threadIO 入参
     * @return 返回结果
     */
    public static int getWriteCount(ThreadIO threadIO){
        // Core and maximum are kept equal, so this equals the write thread count.
        return threadIO.getWriteIoPool().getMaximumPoolSize();
    }

}
