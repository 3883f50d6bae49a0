/*
 * Runs a task with one MDC key set on the running thread, so every log line written by the task
 * carries it. The value the thread had before is put back (or the key removed) when the task
 * ends, whether it ends normally or by an exception.
 */
package com.pelvovex.service.watchDogs.common.entity;

import java.util.Objects;

import org.slf4j.MDC;

public class LoggingRunnable implements Runnable {

    private final Runnable runnable;

    private final MdcKeyValue mdcKeyValue;

    public LoggingRunnable(Runnable runnable, MdcKeyValue mdcKeyValue) {
        this.runnable = runnable;
        this.mdcKeyValue = mdcKeyValue;
    }

    @Override
    public void run() {
        if (Objects.isNull(mdcKeyValue) || Objects.isNull(mdcKeyValue.getMdcKey())) {
            runnable.run();
            return;
        }
        String key = mdcKeyValue.getMdcKey();
        String previous = MDC.get(key);
        MDC.put(key, mdcKeyValue.getMdcValue());
        try {
            runnable.run();
        } finally {
            if (previous != null) {
                MDC.put(key, previous);
            } else {
                MDC.remove(key);
            }
        }
    }
}
