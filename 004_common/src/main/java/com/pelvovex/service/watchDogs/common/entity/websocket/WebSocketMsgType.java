/*
 * Defines the websocket message kinds, each keyed by a string code and optionally paired with
 * request and response classes for its payload. Incoming codes are resolved through getEnumByCode,
 * and callers then read getReq and getRes to pick payload types. Heartbeat, plain, cancel and
 * assessment kinds carry null classes.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import java.util.Objects;

/**
 * @desc  socket 消息体 类型
 */
public enum WebSocketMsgType {
    /**
     * Codes are matched as exact strings, so leading zeros count: "1" is COMMON, but "01" is
     * JOB_LIST_STATUS and "001" is JOB_TASK_SPEED.
     */
    HEARTBEAT("0", "心跳", null, null),
    COMMON("1", "普通消息", null, null),
    CANCEL_SUB("2", "取消订阅", null, null),

    JOB_LIST_STATUS("01", "列表任务状态", SocketJobTaskSpeedReq.class, SocketJobTaskSpeedRes.class),
    JOB_TASK_SPEED("001", "任务进度", SocketJobTaskSpeedReq.class, SocketJobTaskSpeedRes.class),
    JOB_TASK_STATUS("002", "任务状态", SocketJobTaskStatusReq.class, SocketJobTaskStatusRes.class),
    JOB_TMP_STATUS("003", "jobTmp状态", SocketJobTmpStatusReq.class, SocketJobTmpStatusRes.class),
    JOB_TMP_TASK_STATUS("004", "小任务状态", SocketJobTmpTaskStatusReq.class, SocketJobTmpStatusRes.class),
    EXP_JOB_TMP_TASK_STATUS("005", "导出导入任务状态", SocketExpJobTmpTaskStatusReq.class, SocketExpJobTmpStatusRes.class),
    EXP_ONE_JOB_TMP_TASK_STATUS("006", "小任务状态", SocketExpJobTmpTaskStatusReq.class, SocketExpJobTmpStatusRes.class),

    ASSESSMENT_CANCELLED("007", "迁移评估取消", null, null),
    ASSESSMENT_ERROR("008", "迁移评估错误", null, null),
    ASSESSMENT_PROGRESS("009", "迁移评估进度", null, null),

    JOB_TMP_TASK_MIGRATION_RATE("010", "数据迁移速率", SocketMigrationRateReq.class,SocketMigrationRateRes.class),
    JOB_TASK_REMAIN_TIME("011", "数据迁移剩余时间",SocketMigrationRemainTimeReq.class,SocketMigrationRemainTimeRes.class),
    ASSESSMENT_STR_TIME("012", "迁移评估开始时间", null, null),
    ASSESSMENT_END_TIME("013", "迁移评估结束时间", null, null),
    ;

    /**
     * Scans values() in declaration order and returns the match. It returns null for an unknown
     * code, and also for a null code, since no constant has a null code.
     */
    public static WebSocketMsgType getEnumByCode(String type) {
        for (WebSocketMsgType enumObj: WebSocketMsgType.values()) {
            if (Objects.equals(enumObj.getType(), type)) {
                return enumObj;
            }
        }
        return null;
    }

    private final String type;
    private final String name;
    /**
     * Raw Class references; null means the kind has no typed payload.
     */
    private final Class req;
    private final Class res;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }


    public Class getReq() {
        return req;
    }

    public Class getRes() {
        return res;
    }

    WebSocketMsgType(String type, String name,Class req, Class res) {
        this.type = type;
        this.name = name;
        this.req = req;
        this.res = res;

    }
}
