/*
 * Base of the reader, writer and check tasks that run on the migration and check pools. It is a
 * Supplier, so a task is handed to CompletableFuture.supplyAsync as it is: get() runs
 * beforeProcess and doProcess, turns any throwable into the task's own failure result through
 * exceptProcess, and always ends with afterProcess. interrupt() marks the task cancelled and
 * interrupts the thread running it; the task notices at its next checkInterrupt call.
 */
package com.pelvovex.service.watchDogs.service.horse.core.task;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

public abstract class TaskProcessor<R extends TaskResult> implements Supplier<R> {

    /**
     * 迁移任务和表关联ID, 子类在构造时设置, 用于任务日志
     */
    protected Long jobTmpTaskId;

    /**
     * 手动中止标识
     */
    private volatile boolean interrupted = false;

    /**
     * The thread inside get(), or null while the task is not running.
     */
    private volatile Thread runningThread;

    /**
     * 执行前的准备工作
     */
    protected void beforeProcess() {
    }

    /**
     * 执行任务
     *
     * @return 任务结果
     */
    protected abstract R doProcess();

    /**
     * 任务执行异常时生成结果
     *
     * @param t 异常
     * @return 任务结果
     */
    protected abstract R exceptProcess(Throwable t);

    /**
     * 执行后的收尾工作, 无论成功失败都会调用
     */
    protected void afterProcess() {
    }

    @Override
    public R get() {
        runningThread = Thread.currentThread();
        try {
            beforeProcess();
            return doProcess();
        } catch (Throwable t) {
            return exceptProcess(t);
        } finally {
            try {
                afterProcess();
            } finally {
                runningThread = null;
            }
        }
    }

    /**
     * 手动中止任务
     */
    public void interrupt() {
        interrupted = true;
        Thread thread = runningThread;
        if (null != thread) {
            thread.interrupt();
        }
    }

    /**
     * Throws CancellationException when the task was interrupted through interrupt() or its
     * thread carries the interrupt flag.
     */
    protected void checkInterrupt() {
        if (interrupted || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("task is interrupted");
        }
    }
}
