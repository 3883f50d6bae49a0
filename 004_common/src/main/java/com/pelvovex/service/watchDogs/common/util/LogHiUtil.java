/*
 * Static helpers that log a task-history message through one SLF4J logger, with the job record id
 * and level name passed as arguments.
 */
package com.pelvovex.service.watchDogs.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务历史日志工具
 */
public final class LogHiUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogHiUtil.class);

    public static void info(String msg, Long jobRecordId) {
        // jobRecordId then the level word fill {} placeholders in msg in order; all three methods
        // emit through logger.info, so only the prefix tells the levels apart.
        logger.info("[INFO] " + msg, jobRecordId, "INFO");
    }

    public static void error(String msg, Long jobRecordId) {
        logger.info("[ERROR] " + msg, jobRecordId, "ERROR");
    }

    public static void debug(String msg, Long jobRecordId) {
        logger.info("DEBUG - " + msg, jobRecordId, "DEBUG");
    }
}
