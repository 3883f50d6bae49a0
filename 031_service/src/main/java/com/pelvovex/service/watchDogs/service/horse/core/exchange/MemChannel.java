/*
 * Bounded in-memory queue between the reader of a table and its writers. add blocks while the
 * queue is full, so a fast reader waits for the writers instead of filling the memory. Once the
 * channel is closed (the migration failed or was stopped) add gives up with a
 * CancellationException instead of waiting for writers that are gone, and the queued batches are
 * dropped.
 */
package com.pelvovex.service.watchDogs.service.horse.core.exchange;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class MemChannel extends ArrayBlockingQueue<BatchElement> {

    /**
     * createNewChannel raises any smaller requested capacity to this.
     */
    private static final int DEFAULT_QUEUE_MIN_SIZE = 10;

    /**
     * 通道关闭标识
     */
    private volatile boolean closed = false;

    public static MemChannel createNewChannel(int capacity) {
        if (capacity < DEFAULT_QUEUE_MIN_SIZE) {
            capacity = DEFAULT_QUEUE_MIN_SIZE;
        }
        return new MemChannel(capacity);
    }

    public MemChannel(int capacity) {
        super(capacity, true);
    }

    /**
     * Waits for a free slot, checking every 100 ms whether the channel was closed meanwhile.
     */
    @Override
    public boolean add(BatchElement element) {
        try {
            while (!closed) {
                if (super.offer(element, 100, TimeUnit.MILLISECONDS)) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException("task is interrupted");
        }
        throw new CancellationException("channel is closed");
    }

    /**
     * 关闭通道并丢弃未写入的批次
     */
    public void close() {
        closed = true;
        clear();
    }

    public boolean isClosed() {
        return closed;
    }
}
