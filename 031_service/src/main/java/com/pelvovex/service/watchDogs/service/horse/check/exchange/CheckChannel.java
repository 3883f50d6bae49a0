/*
 * Pairs source and destination row batches into CheckElement items and passes them through a
 * bounded blocking queue, from two reader threads to one checker. add fills one side of a single
 * pending element and enqueues it once both sides hold data, or once finishRead has marked the
 * other side done. poll drains the queue and wakes a blocked add. The pending element and sign are
 * shared state guarded by the object's monitor.
 */
package com.pelvovex.service.watchDogs.service.horse.check.exchange;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

public class CheckChannel extends ArrayBlockingQueue<CheckElement> {

    /**
     * createNewChannel raises any smaller requested capacity to this, so a request for 4 becomes
     * 10.
     */
    private static final int DEFAULT_QUEUE_MIN_SIZE = 10;

    /**
     * Pending element built up across add calls; it is reset to null after each enqueue so the
     * next add starts a fresh one.
     */
    private CheckElement elem;

    /**
     * 栅栏
     * 0 是初始状态
     * 1 是源端读取完成
     * 2 是目标端读取完成
     * 3 是双端都读取完成
     */
    private AtomicInteger sign = new AtomicInteger(0);

    public static CheckChannel createNewChannel(int capacity) {
        if (capacity < DEFAULT_QUEUE_MIN_SIZE) {
            capacity = DEFAULT_QUEUE_MIN_SIZE;
        }
        return new CheckChannel(capacity);
    }

    public CheckChannel(int capacity) {
        // The true flag makes the queue's lock fair, so blocked threads get access in arrival
        // order.
        super(capacity, true);
    }

    @SneakyThrows
    public synchronized boolean add(HashMap<String, CheckValue> map, Boolean src, Boolean dest) {
        // wait releases the monitor until poll notifies; the loop rechecks because a wakeup alone
        // does not guarantee space.
        while (isFull()) {
            wait();
        }
        try {
            if (elem == null) {
                elem = new CheckElement();
            }
            // Copy, so the caller can clear or reuse its map without changing the queued element.
            // A batch this side already holds is kept and merged with the new one.
            HashMap<String, CheckValue> copy = new HashMap<>();
            if (src && elem.getSrcMap() != null) {
                copy.putAll(elem.getSrcMap());
            } else if (!src && elem.getDestMap() != null) {
                copy.putAll(elem.getDestMap());
            }
            copy.putAll(map);
            if (src) {
                elem.setSrcMap(copy);
                elem.setSrc(dest);
            } else {
                elem.setDestMap(copy);
                elem.setDest(dest);
            }
            // With sign 1 a destination half alone is enough, with sign 2 a source half alone, and
            // with sign 3 anything present. Example: a source batch arriving with sign 0 and no
            // destMap is held and true is returned; the next destination batch completes the pair
            // and enqueues it.
            if (elem.getSrcMap() != null && !elem.getSrcMap().isEmpty() &&
                    elem.getDestMap() != null && !elem.getDestMap().isEmpty()) {
                super.put(elem);
                elem = null;
                return true;
            } else if (sign.get() == 3) {
                super.put(elem);
                elem = null;
                return true;
            } else if (sign.get() == 1 && elem.getDestMap() != null && !elem.getDestMap().isEmpty()) {
                super.put(elem);
                elem = null;
                return true;
            } else if (sign.get() == 2 && elem.getSrcMap() != null && !elem.getSrcMap().isEmpty()) {
                super.put(elem);
                elem = null;
                return true;
            }
            return true;
        } catch (InterruptedException e) {
            throw new CancellationException("task is interrupted");
        }
    }

    @SneakyThrows
    public synchronized boolean add(HashMap<String, CheckValue> map, Boolean src, Integer size ,Boolean dest) {
        while (isFull()) {
            wait();
        }
        try {
            if (elem == null) {
                elem = new CheckElement();
            }
            HashMap<String, CheckValue> copy = new HashMap<>();
            if (src && elem.getSrcMap() != null) {
                copy.putAll(elem.getSrcMap());
            } else if (!src && elem.getDestMap() != null) {
                copy.putAll(elem.getDestMap());
            }
            copy.putAll(map);
            // Same pairing as the other add, but also stores size, which each later call
            // overwrites.
            elem.setSize(size);
            if (src) {
                elem.setSrcMap(copy);
                elem.setSrc(dest);
            } else {
                elem.setDestMap(copy);
                elem.setDest(dest);
            }
            if (elem.getSrcMap() != null && !elem.getSrcMap().isEmpty() &&
                    elem.getDestMap() != null && !elem.getDestMap().isEmpty()) {
                super.put(elem);
                elem = null;
                return true;
            } else if (sign.get() == 3) {
                super.put(elem);
                elem = null;
                return true;
            } else if (sign.get() == 1 && elem.getDestMap() != null && !elem.getDestMap().isEmpty()) {
                super.put(elem);
                elem = null;
                return true;
            } else if (sign.get() == 2 && elem.getSrcMap() != null && !elem.getSrcMap().isEmpty()) {
                super.put(elem);
                elem = null;
                return true;
            }
            return true;
        } catch (InterruptedException e) {
            throw new CancellationException("task is interrupted");
        }
    }

    @Override
    public synchronized CheckElement poll() {
        try {
            // Waits at most 5 ms and returns null when nothing arrives, as it also does on
            // interrupt.
            CheckElement element = super.poll(5, TimeUnit.MILLISECONDS);
            if (element != null) {
                synchronized (this) {
                    // Wakes one reader blocked in add now that a slot is free.
                    notify();
                }
            }
            return element;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public boolean isFull() {
        // Full at zero remaining capacity or at more than 5 queued elements, so at most 6 elements
        // wait even at capacity 10.
        return super.remainingCapacity() == 0 || size() > 5 ? true : false;
    }

    /**
     * Moves sign 0→1 for the source or 0→2 for the destination, and to 3 when the other side has
     * already finished; repeated calls for the same side change nothing.
     */
    public synchronized void finishRead(Boolean src) {
        if (src) {
            if (sign.get() == 0) {
                // 源端读取完成
                sign.set(1);
            }
            if (sign.get() == 2) {
                // 双端都读取完成
                sign.set(3);
            }
        } else {
            if (sign.get() == 0) {
                // 目标端读取完成
                sign.set(2);
            }
            if (sign.get() == 1) {
                // 双端都读取完成
                sign.set(3);
            }
        }
        try {
            if (isPendingReady()) {
                super.put(elem);
                elem = null;
            }
        } catch (InterruptedException e) {
            throw new CancellationException("task is interrupted");
        }
    }

    private boolean isPendingReady() {
        return elem != null && (sign.get() == 3
                || (sign.get() == 1 && elem.getDestMap() != null && !elem.getDestMap().isEmpty())
                || (sign.get() == 2 && elem.getSrcMap() != null && !elem.getSrcMap().isEmpty()));
    }
}
