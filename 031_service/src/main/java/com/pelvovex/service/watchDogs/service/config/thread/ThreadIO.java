/*
 * Groups one read pool and one write pool into a worker that is leased out and returned through
 * ThreadMigrationPool. The inUse and destroyed flags are read and set by that pool when it hands
 * out, returns, shrinks or replaces workers. threadCount records the total thread count, and
 * nextCount holds the total that recycling copies back into threadCount.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import lombok.Data;

import java.util.UUID;

@Data
public class ThreadIO {
    //唯一UUID
    private String uuid = UUID.randomUUID().toString();
    //读线程池
    private ThreadPool readIoPool;
    //写线程池
    private ThreadPool writeIoPool;
    //设置线程总数总数
    private Integer threadCount;
    //设置下次线程总数总数
    private Integer nextCount;
    //正在使用中
    private Boolean inUse = false;
    //销毁
    private Boolean destroyed = false;

    /**
     * Each count is raised to at least 1, so ThreadIO(0, 3) gives 1 read and 3 write threads and
     * threadCount 4. The read pool runs at maximum priority with a 10000-task queue, while the
     * write pool uses normal priority and a 100000-task queue.
     */
    public ThreadIO(int readCount, int writeCount) {
        readCount = Math.max(readCount, 1);
        writeCount = Math.max(writeCount, 1);
        this.threadCount = readCount + writeCount;
        this.nextCount = threadCount;
        this.readIoPool = ThreadPool.newInstance(readCount, "watch-read", 10000, Thread.MAX_PRIORITY);
        this.writeIoPool = ThreadPool.newInstance(writeCount, "watch-write", 100000);;
    }
    //线程池关闭
    public synchronized void shutdown(){
        // Each pool is shut down only if it exists and is still running, so calling this twice is
        // harmless. Queued tasks still finish after this call.
        if(readIoPool!=null&&!readIoPool.isShutdown()&&!readIoPool.isTerminated()){
            readIoPool.shutdown();
        }
        if(writeIoPool!=null&&!writeIoPool.isShutdown()&&!writeIoPool.isTerminated()){
            writeIoPool.shutdown();
        }
    }
    //强行打断线程池，立即停止
    public synchronized void shutdownNow(){
        // Unlike shutdown, this interrupts running tasks and drops queued ones.
        if(readIoPool!=null&&!readIoPool.isShutdown()&&!readIoPool.isTerminated()){
            readIoPool.shutdownNow();
        }
        if(writeIoPool!=null&&!writeIoPool.isShutdown()&&!writeIoPool.isTerminated()){
            writeIoPool.shutdownNow();
        }
    }

    @Override
    public String toString() {
        // The pools are always set by the constructor, so reading their sizes here does not hit
        // null.
        return "ThreadIO{" +
                "uuid='" + uuid + '\'' +
                ", threadCount=" + threadCount +
                ", nextCount=" + nextCount +
                ", inUse=" + inUse +
                ", destroyed=" + destroyed +
                ", write MaximumPoolSize=" + writeIoPool.getMaximumPoolSize() +
                ", read MaximumPoolSize=" + readIoPool.getMaximumPoolSize() +
                '}';
    }
}
