/*
 * Wraps a websocket message as a type string plus request and response payloads of one generic
 * type. getInstance parses incoming JSON text and maps its type code to a WebSocketMsgType. It
 * then builds a PushParam whose data field is deserialized into the request class that matches
 * that type. Types that are unknown, or known but without a branch, yield null, so callers must
 * check the result before use.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * @description: websocket推送信息
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@Slf4j
public class PushParam<T> {

    /**
     * 推送类型，区分数据
     */
    private String type;

    /**
     * 请求数据
     */
    private T data;

    /**
     * 响应数据
     */
    private T response;

    /**
     * Returns a raw PushParam because the payload class is chosen at runtime from the message
     * type; the type field is set from the enum's getType rather than copied from the input.
     */
    public static PushParam getInstance(String msg) {

        // Parsing is not wrapped in any try/catch, so a parse failure propagates to the caller
        // instead of producing null.
        JSONObject jsonObject = JSON.parseObject(msg);

        String code = jsonObject.getString("type");
        WebSocketMsgType webSocketMsgType = WebSocketMsgType.getEnumByCode(code);
        // When the code maps to no enum constant, the message is dropped by returning null.
        if (webSocketMsgType == null) {
            return null;
        }

        // Heartbeats carry no payload, so only the type is set and data stays null.
        if (webSocketMsgType.equals(WebSocketMsgType.HEARTBEAT)) {
            return PushParam.builder().type(webSocketMsgType.getType()).build();
        }

        if (webSocketMsgType.equals(WebSocketMsgType.CANCEL_SUB)) {
            // Unsubscribe messages carry their data as a plain string rather than as an object.
            String data = jsonObject.getObject("data", String.class);
            return PushParam.builder().type(webSocketMsgType.getType()).data(data).build();
        }


        // The branches from here on share one pattern: deserialize the data field into the request
        // class for that type, then set the type.
        if (webSocketMsgType.equals(WebSocketMsgType.JOB_TASK_SPEED)) {
            PushParam<SocketJobTaskSpeedReq> pushParam = new PushParam<>();
            SocketJobTaskSpeedReq socketJobTaskSpeedReq = jsonObject.getObject("data", SocketJobTaskSpeedReq.class);
            pushParam.setData(socketJobTaskSpeedReq);
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        if (webSocketMsgType.equals(WebSocketMsgType.JOB_TMP_STATUS)) {
            PushParam<SocketJobTmpStatusReq> pushParam = new PushParam<>();
            SocketJobTmpStatusReq socketJobTmpStatusReq = jsonObject.getObject("data", SocketJobTmpStatusReq.class);
            pushParam.setData(socketJobTmpStatusReq);
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        if (webSocketMsgType.equals(WebSocketMsgType.JOB_TMP_TASK_STATUS)) {
            PushParam<SocketJobTmpTaskStatusReq> pushParam = new PushParam<>();
            SocketJobTmpTaskStatusReq socketJobTmpTaskStatusReq = jsonObject.getObject("data", SocketJobTmpTaskStatusReq.class);
            pushParam.setData(socketJobTmpTaskStatusReq);
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        // Job list status takes no payload; any data in the message is ignored and data stays
        // null.
        if (webSocketMsgType.equals(WebSocketMsgType.JOB_LIST_STATUS)) {
            PushParam<SocketJobTmpTaskStatusReq> pushParam = new PushParam<>();
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        // Both export status types use SocketExpJobTmpTaskStatusReq as their payload class.
        if (webSocketMsgType.equals(WebSocketMsgType.EXP_JOB_TMP_TASK_STATUS)) {
            PushParam<SocketExpJobTmpTaskStatusReq> pushParam = new PushParam<>();
            SocketExpJobTmpTaskStatusReq socketExpJobTmpTaskStatusReq = jsonObject.getObject("data", SocketExpJobTmpTaskStatusReq.class);
            pushParam.setData(socketExpJobTmpTaskStatusReq);
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        if (webSocketMsgType.equals(WebSocketMsgType.EXP_ONE_JOB_TMP_TASK_STATUS)) {
            PushParam<SocketExpJobTmpTaskStatusReq> pushParam = new PushParam<>();
            SocketExpJobTmpTaskStatusReq socketExpJobTmpTaskStatusReq = jsonObject.getObject("data", SocketExpJobTmpTaskStatusReq.class);
            pushParam.setData(socketExpJobTmpTaskStatusReq);
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        if (webSocketMsgType.equals(WebSocketMsgType.JOB_TMP_TASK_MIGRATION_RATE)) {
            PushParam<SocketMigrationRateReq> pushParam = new PushParam<>();
            SocketMigrationRateReq socketMigrationRateReq = jsonObject.getObject("data", SocketMigrationRateReq.class);
            pushParam.setData(socketMigrationRateReq);
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        // The constant is on the left here, unlike the branches above; both forms behave the same
        // because webSocketMsgType is already known to be non-null.
        if (WebSocketMsgType.JOB_TASK_REMAIN_TIME.equals(webSocketMsgType)) {
            PushParam<SocketMigrationRemainTimeReq> pushParam = new PushParam<>();
            pushParam.setData(jsonObject.getObject("data", SocketMigrationRemainTimeReq.class));
            pushParam.setType(webSocketMsgType.getType());
            return pushParam;
        }

        // Reached by any enum value without a branch above, which is treated the same as an
        // unknown code.
        return null;
    }

}
