/*
 * Static helpers that log target-instance monitoring messages through one SLF4J logger. Each call
 * passes the monitor record id, the action type's code, the alert id and a level name as arguments
 * after a level-tagged message. Every level, warn included, is written with logger.info.
 */
package com.pelvovex.service.watchDogs.common.util;

import com.pelvovex.service.watchDogs.common.type.ResourceEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务目标实例日志工具
 */
public final class LogMoUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogMoUtil.class);

    public static void info(String msg, Long expMonitorRecordId, ResourceEnum.ActionType actionType, Long alertId) {
        // actionType must be non-null because getCode() is called on it before logging; the four
        // values fill {} placeholders in msg in the order id, code, alertId, level.
        logger.info("[INFO] " + msg, expMonitorRecordId, actionType.getCode(), alertId, "INFO");
    }

    public static void error(String msg, Long expMonitorRecordId, ResourceEnum.ActionType actionType, Long alertId) {
        logger.info("[ERROR] " + msg, expMonitorRecordId, actionType.getCode(), alertId, "ERROR");
    }

    public static void debug(String msg, Long expMonitorRecordId, ResourceEnum.ActionType actionType, Long alertId) {
        logger.info("DEBUG - " + msg, expMonitorRecordId, actionType.getCode(), alertId, "DEBUG");
    }

    public static void warn(String msg, Long expMonitorRecordId, ResourceEnum.ActionType actionType, Long alertId) {
        logger.info("[WARN] " + msg, expMonitorRecordId, actionType.getCode(), alertId, "WARN");
    }
}
