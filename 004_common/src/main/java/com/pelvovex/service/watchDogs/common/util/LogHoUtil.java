/*
 * Static helpers that log task-history detail lines through one SLF4J logger, with the temp task
 * record id and level name as arguments. info and error cap the message length first. migrateDebug
 * writes only when the application-wide debug switch is on.
 */
package com.pelvovex.service.watchDogs.common.util;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务历史详情日志工具
 */
public final class LogHoUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogHoUtil.class);

    public static void info(String msg, Long jobTmpTaskRecordId) {
        // msg must be non-null because length() is called on it; text beyond 20000 characters is
        // dropped, so a 25000-character message keeps characters 0 to 19999.
        if(msg.length()>20000) {
            msg = msg.substring(0,20000);
        }
        logger.info("[INFO] " + msg, jobTmpTaskRecordId, "INFO");
    }

    public static void error(String msg, Long jobTmpTaskRecordId) {
        if(msg.length()>20000) {
            msg = msg.substring(0,20000);
        }
        logger.info("[ERROR] " + msg, jobTmpTaskRecordId, "ERROR");
    }

    public static void debug(String msg, Long jobTmpTaskRecordId) {
        logger.info("DEBUG - " + msg, jobTmpTaskRecordId, "DEBUG");
    }

    public static void migrateDebug(String msg, Long jobTmpTaskRecordId) {
        // The constant is compared by string value, so the call writes nothing unless
        // AppConstant.DEBUG_TYPE is exactly "debug".
        if("debug".equals(AppConstant.DEBUG_TYPE)) {
            logger.info("[INFO] migrateDebug" + msg, jobTmpTaskRecordId,  "INFO");
        }
    }
}
