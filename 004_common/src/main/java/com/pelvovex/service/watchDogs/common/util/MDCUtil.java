/*
 * Puts and removes a per-request id and a sub-step label in the SLF4J MDC so log lines from the
 * current thread can carry them. Each add should be paired with its remove on the same thread.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.UUID;

import org.slf4j.MDC;

public class MDCUtil {

    private static final String REQUEST_ID_KEY = "requestId";

    private static final String SUB_STEP_KEY = "subStep";

    public static String getRequestIdKey() {
        return REQUEST_ID_KEY;
    }

    /**
     * 添加请求id
     */
    public static void addMDCRequestId() {
        // A random UUID with its hyphens stripped and letters uppercased, giving 32 hex
        // characters; a second call on the same thread replaces the earlier id.
        String requestId = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
        MDC.put(REQUEST_ID_KEY, requestId);
    }

    /**
     * 移除请求id
     */
    public static void removeMDCRequestId() {
        // MDC values are held per thread, so without this removal a pooled thread keeps the id and
        // stamps it on later, unrelated work.
        MDC.remove(REQUEST_ID_KEY);
    }

    public static String getSubStepKey() {
        return SUB_STEP_KEY;
    }

    /**
     * 新增扩展标识
     */
    public static void addMDCSubStep(String subStep) {
        MDC.put(SUB_STEP_KEY, subStep);
    }

    public static void removeMDCSubStep() {
        MDC.remove(getSubStepKey());
    }

}
