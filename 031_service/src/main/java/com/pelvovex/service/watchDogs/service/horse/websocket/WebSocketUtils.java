/*
 * Builds typed status and progress payloads for jobs, job templates, their tasks, EXP jobs and
 * migrations, and delivers each to the WebSocket sessions that subscribed to it. Every push method
 * wraps its payload in a PushParam that has a message type, a small request object used only as a
 * match key, and the response body, then hands it to pushSubscribe. pushSubscribe walks the
 * subscriptions held in WebSocketServer.webSocketParamsMap, asks reqMatchParam whether each one
 * matches, and sends through the session held in WebSocketServer.webSocketMap under the same key.
 * Matching needs an equal type and then an equal per-type key such as jobId, id or jobTmpTaskId.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.websocket.PushParam;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketExpJobTmpStatusRes;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketExpJobTmpTaskStatusReq;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketJobTaskSpeedReq;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketJobTmpStatusReq;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketJobTmpStatusRes;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketJobTmpTaskStatusReq;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketJobTmpTaskStatusRes;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRateReq;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRateRes;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRemainTimeReq;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRemainTimeRes;
import com.pelvovex.service.watchDogs.common.entity.websocket.WebSocketMsgType;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpSpeedVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.websocket.EncodeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static methods; all state it reads lives in the two static maps of WebSocketServer, so it
 * needs no instance or wiring beyond the Spring context used by pushJobTaskSpeed.
 */
public class WebSocketUtils {
    private final static Logger log = LoggerFactory.getLogger(WebSocketUtils.class);

    /**
     * Only jobId goes into the match key, so every subscriber of the job receives task updates of
     * all its templates; jobTmpId and jobTmpTaskId travel only in the response body, and
     * checkStatus is left unset.
     */
    public static void pushJobTmpTaskStatus(Long jobId, Long jobTmpId, Long jobTmpTaskId, String taskName, Integer sort, Integer status) {
        SocketJobTmpTaskStatusRes socketJobTmpTaskStatusRes = new SocketJobTmpTaskStatusRes();
        socketJobTmpTaskStatusRes.setJobId(jobId);
        socketJobTmpTaskStatusRes.setJobTmpId(jobTmpId);
        socketJobTmpTaskStatusRes.setName(taskName);
        socketJobTmpTaskStatusRes.setSort(sort);
        socketJobTmpTaskStatusRes.setStatus(status);
        socketJobTmpTaskStatusRes.setJobTmpTaskId(jobTmpTaskId);

        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TMP_TASK_STATUS.getType());
        // This key is what reqMatchParam compares against the subscriber's; a null jobId makes the
        // equals call throw there, which is caught and treated as no match, so nobody receives the
        // message.
        pushParam.setData(SocketJobTmpTaskStatusReq.builder().jobId(jobId).build());
        pushParam.setResponse(socketJobTmpTaskStatusRes);

        pushSubscribe(pushParam);
    }

    /**
     * Same message type and key as pushJobTmpTaskStatus, so the same subscribers receive both; the
     * only difference is that checkStatus is filled in.
     */
    public static void pushJobTmpCheckTaskStatus(Long jobId,
                                                 Long jobTmpId,
                                                 Long jobTmpTaskId,
                                                 String taskName,
                                                 Integer sort,
                                                 Integer status,
                                                 Integer checkStatus) {
        SocketJobTmpTaskStatusRes socketJobTmpTaskStatusRes = new SocketJobTmpTaskStatusRes();
        socketJobTmpTaskStatusRes.setJobId(jobId);
        socketJobTmpTaskStatusRes.setJobTmpId(jobTmpId);
        socketJobTmpTaskStatusRes.setName(taskName);
        socketJobTmpTaskStatusRes.setSort(sort);
        socketJobTmpTaskStatusRes.setStatus(status);
        socketJobTmpTaskStatusRes.setCheckStatus(checkStatus);

        socketJobTmpTaskStatusRes.setJobTmpTaskId(jobTmpTaskId);

        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TMP_TASK_STATUS.getType());
        pushParam.setData(SocketJobTmpTaskStatusReq.builder().jobId(jobId).build());
        pushParam.setResponse(socketJobTmpTaskStatusRes);

        pushSubscribe(pushParam);
    }

    /**
     * Sent as JOB_TMP_STATUS and keyed on jobId alone, so a subscriber sees status changes of
     * every template under that job.
     */
    public static void pushJobTmpStatus(Long jobId, Long jobTmpId, Integer status) {
        SocketJobTmpStatusRes socketJobTmpStatusRes = new SocketJobTmpStatusRes();
        socketJobTmpStatusRes.setJobId(jobId);
        socketJobTmpStatusRes.setJobTmpId(jobTmpId);
        socketJobTmpStatusRes.setStatus(status);

        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TMP_STATUS.getType());
        pushParam.setData(SocketJobTmpStatusReq.builder().jobId(jobId).build());
        pushParam.setResponse(socketJobTmpStatusRes);

        pushSubscribe(pushParam);
    }

    /**
     * Variant of pushJobTmpStatus that also carries checkStatus; subscribers of JOB_TMP_STATUS for
     * the job receive both kinds.
     */
    public static void pushJobTmpCheckStatus(Long jobId, Long jobTmpId, Integer status, Integer checkStatus) {
        SocketJobTmpStatusRes socketJobTmpStatusRes = new SocketJobTmpStatusRes();
        socketJobTmpStatusRes.setJobId(jobId);
        socketJobTmpStatusRes.setJobTmpId(jobTmpId);
        socketJobTmpStatusRes.setStatus(status);
        socketJobTmpStatusRes.setCheckStatus(checkStatus);

        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TMP_STATUS.getType());
        pushParam.setData(SocketJobTmpStatusReq.builder().jobId(jobId).build());
        pushParam.setResponse(socketJobTmpStatusRes);

        pushSubscribe(pushParam);
    }

    /**
     * Builds the job-level progress body and adds per-status counts of the job's templates before
     * pushing under JOB_TASK_SPEED.
     */
    public static void pushJobTaskSpeed(Long jobId, Integer speed, Integer status) {
        JobSpeedVo response = new JobSpeedVo();
        response.setSpeed(speed);
        response.setStatus(status);
        response.setJobId(jobId);
        // 统计当前作业下各状态的作业模板数量
        HoJobTempService hoJobTempService = SpringUtil.getBean(HoJobTempService.class);
        List<HoJobTmp> jobTmpList = hoJobTempService.jobTmpTagList(jobId);
        long total = 0L;
        // When the list is null or empty the three counts are never set and total stays 0.
        // Example: five templates with statuses SUCCESS, SUCCESS, SUCCESS, FAIL and one other
        // value give successCount 3, failCount 1, warningCount 0 and total 5; other statuses count
        // only toward total.
        if (CollUtil.isNotEmpty(jobTmpList)) {
            response.setSuccessCount(jobTmpList.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.SUCCESS.getStatus())).count());
            response.setFailCount(jobTmpList.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.FAIL.getStatus())).count());
            response.setWarningCount(jobTmpList.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.WARNING.getStatus())).count());
            total = jobTmpList.size();
        }
        response.setTotal(total);
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TASK_SPEED.getType());
        pushParam.setData(SocketJobTaskSpeedReq.builder().jobId(jobId).build());
        pushParam.setResponse(response);

        pushSubscribe(pushParam);
    }

    /**
     * Overload for callers that already built the body; the key is taken from response.getJobId(),
     * so a null response throws here before anything is sent.
     */
    public static void pushJobTaskSpeed(JobSpeedVo response) {
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TASK_SPEED.getType());
        pushParam.setData(SocketJobTaskSpeedReq.builder().jobId(response.getJobId()).build());
        pushParam.setResponse(response);

        pushSubscribe(pushParam);
    }

    /**
     * No data is set, so the match key is null; reqMatchParam returns true for JOB_LIST_STATUS
     * before reading data, so every subscriber of that type receives it.
     */
    public static void pushJobListStatus(Integer status) {
        JobSpeedVo response = new JobSpeedVo();
        response.setListStatus(status);
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_LIST_STATUS.getType());
        pushParam.setResponse(response);

        pushSubscribe(pushParam);
    }

    /**
     * Keyed on id and sent as EXP_JOB_TMP_TASK_STATUS; subscribers must register the same id to
     * receive it.
     */
    public static void pushExpJobTaskSpeed(Long id, Integer speed, Integer status) {
        ExpSpeedVO expSpeedVO = new ExpSpeedVO();
        expSpeedVO.setId(id);
        expSpeedVO.setSpeed(speed);
        expSpeedVO.setStatus(status);
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.EXP_JOB_TMP_TASK_STATUS.getType());
        pushParam.setData(SocketExpJobTmpTaskStatusReq.builder().id(id).build());
        pushParam.setResponse(expSpeedVO);

        pushSubscribe(pushParam);
    }

    /**
     * Uses its own type EXP_ONE_JOB_TMP_TASK_STATUS but reuses the same request class as the key;
     * objId is only in the response body and plays no part in matching.
     */
    public static void pushExpJobTempStatus(Long id, Long objId, Integer status) {
        SocketExpJobTmpStatusRes socketExpJobTmpStatusRes = new SocketExpJobTmpStatusRes();
        socketExpJobTmpStatusRes.setId(id);
        socketExpJobTmpStatusRes.setObjId(objId);
        socketExpJobTmpStatusRes.setStatus(status);
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.EXP_ONE_JOB_TMP_TASK_STATUS.getType());
        pushParam.setData(SocketExpJobTmpTaskStatusReq.builder().id(id).build());
        pushParam.setResponse(socketExpJobTmpStatusRes);

        pushSubscribe(pushParam);
    }

    /**
     * Keyed on jobTmpTaskId rather than jobId, so a subscriber must name the exact task to receive
     * its rate updates.
     */
    public static void pushMigrationRate(SocketMigrationRateRes socketMigrationRateRes) {
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TMP_TASK_MIGRATION_RATE.getType());
        pushParam.setData(SocketMigrationRateReq.builder().jobTmpTaskId(socketMigrationRateRes.getJobTmpTaskId()).build());
        pushParam.setResponse(socketMigrationRateRes);

        pushSubscribe(pushParam);
    }

    public static void pushMigrationRemainTime(SocketMigrationRemainTimeRes res) {
        PushParam pushParam = new PushParam();
        pushParam.setType(WebSocketMsgType.JOB_TASK_REMAIN_TIME.getType());
        // The response holds jobId as a String and the key needs a Long; a null or non-numeric
        // value throws NumberFormatException here and nothing is sent.
        pushParam.setData(SocketMigrationRemainTimeReq.builder().jobId(Long.parseLong(res.getJobId())).build());
        pushParam.setResponse(res);

        pushSubscribe(pushParam);
    }

    /**
     * 遍历匹配订阅集合，向订阅集合中的会话发送消息
     *
     * @param pushMsg 推送消息
     */
    public static void pushSubscribe(PushParam pushMsg) {
        // No registered sessions means nothing to match against, so the push returns at once.
        if (CollectionUtil.isEmpty(WebSocketServer.webSocketParamsMap.keySet())) {
            return;
        }

        // 遍历所有的已连接的会话
        for (String item : WebSocketServer.webSocketParamsMap.keySet()) {
            // Each session key maps to the list of subscriptions that session registered; the same
            // key looks up the session in webSocketMap.
            List<PushParam> pushParamList = WebSocketServer.webSocketParamsMap.get(item);
            WebSocketServer server = WebSocketServer.webSocketMap.get(item);
            // A session that disconnected during the push may be gone from either map; skip it.
            if (pushParamList == null || server == null) {
                continue;
            }
            // 一个会话对应多个订阅项
            for (PushParam subscribeMsg : pushParamList) {
                // The inner loop does not stop after a match, so a session whose list holds two
                // matching subscriptions is sent the same message twice.
                boolean matchResult = reqMatchParam(pushMsg, subscribeMsg);
                // 如果当前推送消息和订阅条件匹配
                if (matchResult) {
                    try {
                        // 向匹配的会话发送消息
                        server.sendMessage(pushMsg);
                    } catch (IOException | EncodeException e) {
                        log.error("服务端发送消息到{},消息：{},失败！！！", item, pushMsg);
                    }
                }
            }
        }
    }

    /**
     * 推送消息与订阅消息是否匹配
     *
     * @param pushMsg         推送消息
     * @param subscribeMsg    订阅消息
     * @return 是否匹配
     */
    public static boolean reqMatchParam(PushParam pushMsg, PushParam subscribeMsg) {
        // 首先判断消息类型是否相等
        if (!subscribeMsg.getType().equals(pushMsg.getType())) {
            return false;
        }

        // 已经命中的消息类型
        WebSocketMsgType msgType = WebSocketMsgType.getEnumByCode(subscribeMsg.getType());

        // The casts and equals calls below assume both sides were built with the request class of
        // their type; a wrong class or a null push key throws, and the catch turns that into no
        // match.
        try {
            // 如果是作业速度推送的话，比较作业id是否相等
            if (msgType == WebSocketMsgType.JOB_TASK_SPEED) {
                SocketJobTaskSpeedReq pushData = (SocketJobTaskSpeedReq) pushMsg.getData();
                SocketJobTaskSpeedReq subscribeData = (SocketJobTaskSpeedReq) subscribeMsg.getData();
                if (pushData.getJobId().equals(subscribeData.getJobId())) {
                    return true;
                }
            }
            // 命中作业列表状态推送
            if (msgType == WebSocketMsgType.JOB_LIST_STATUS) {
                // Matched on type alone, with no key compared, because pushJobListStatus sends no
                // data.
                return true;
            }
            if (msgType == WebSocketMsgType.JOB_TMP_STATUS) {
                SocketJobTmpStatusReq pushData = (SocketJobTmpStatusReq) pushMsg.getData();
                SocketJobTmpStatusReq subscribeData = (SocketJobTmpStatusReq) subscribeMsg.getData();
                if (pushData.getJobId().equals(subscribeData.getJobId())) {
                    return true;
                }
            }
            if (msgType == WebSocketMsgType.JOB_TMP_TASK_STATUS) {
                SocketJobTmpTaskStatusReq pushData = (SocketJobTmpTaskStatusReq) pushMsg.getData();
                SocketJobTmpTaskStatusReq subscribeData = (SocketJobTmpTaskStatusReq) subscribeMsg.getData();
                if (pushData.getJobId().equals(subscribeData.getJobId())) {
                    return true;
                }
            }
            // EXP作业模板状态推送
            if (msgType == WebSocketMsgType.EXP_JOB_TMP_TASK_STATUS) {
                SocketExpJobTmpTaskStatusReq pushData = (SocketExpJobTmpTaskStatusReq) pushMsg.getData();
                SocketExpJobTmpTaskStatusReq subscribeData = (SocketExpJobTmpTaskStatusReq) subscribeMsg.getData();
                if (pushData.getId().equals(subscribeData.getId())) {
                    return true;
                }
            }
            if (msgType == WebSocketMsgType.EXP_ONE_JOB_TMP_TASK_STATUS) {
                SocketExpJobTmpTaskStatusReq pushData = (SocketExpJobTmpTaskStatusReq) pushMsg.getData();
                SocketExpJobTmpTaskStatusReq subscribeData = (SocketExpJobTmpTaskStatusReq) subscribeMsg.getData();
                if (pushData.getId().equals(subscribeData.getId())) {
                    return true;
                }
            }

            // 迁移速率
            if (msgType == WebSocketMsgType.JOB_TMP_TASK_MIGRATION_RATE)  {
                SocketMigrationRateReq pushData = (SocketMigrationRateReq) pushMsg.getData();
                SocketMigrationRateReq subscribeData = (SocketMigrationRateReq) subscribeMsg.getData();
                if (pushData.getJobTmpTaskId().equals(subscribeData.getJobTmpTaskId())) {
                    return true;
                }
            }

            // 迁移剩余时间
            if (msgType == WebSocketMsgType.JOB_TASK_REMAIN_TIME)  {
                SocketMigrationRemainTimeReq pushData = (SocketMigrationRemainTimeReq) pushMsg.getData();
                SocketMigrationRemainTimeReq subscribeData = (SocketMigrationRemainTimeReq) subscribeMsg.getData();
                // Objects.equals is used here, so two null jobIds count as a match instead of
                // throwing as the other branches would.
                if (!Objects.equals(pushData.getJobId(), subscribeData.getJobId())) {
                    return false;
                }
                return true;
            }
            // Any type without a branch above never matches, so adding a message type requires
            // adding its comparison here.
            return false;
        } catch (Exception e) {
            // Only the exception message is logged and the subscription is skipped; the push goes
            // on with the remaining subscriptions.
            log.error("websocket pushMsg and subscribeMsg matching occurs {}", e.getMessage());
            return false;
        }
    }
}
