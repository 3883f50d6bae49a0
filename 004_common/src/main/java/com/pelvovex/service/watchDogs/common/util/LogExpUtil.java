/*
 * Static helpers that write a task-instance log line through one SLF4J logger, prefixing the
 * message with a level tag and passing the record id, log step and level name as arguments.
 */
package com.pelvovex.service.watchDogs.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务实例日志工具
 */
public final class LogExpUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogExpUtil.class);

    public static void info(String msg, Long expRecordId, Long logStep) {
        // expRecordId, logStep and the level word fill any {} placeholders in msg in that order;
        // every method calls logger.info, so severity lives only in the prefix and the last
        // argument.
        logger.info("[INFO] " + msg, expRecordId, logStep, "INFO");
    }

    public static void error(String msg, Long expRecordId, Long logStep) {
        logger.info("[ERROR] " + msg, expRecordId, logStep, "ERROR");
    }

    public static void debug(String msg, Long expRecordId, Long logStep) {
        logger.info("DEBUG - " + msg, expRecordId, logStep, "DEBUG");
    }
}
