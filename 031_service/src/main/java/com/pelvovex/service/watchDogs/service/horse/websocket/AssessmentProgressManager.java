/*
 * Tracks progress of one assessment for one user. It keeps per-module detail records keyed by
 * module name, mirrors each change into the shared GlobalAssessmentProgressManager when one is
 * given, and pushes messages to the user's websocket session found in WebSocketServer.webSocketMap
 * under userId. A module must be registered with initModule before updateProgress has any effect.
 * The helper methods pair a module update with an overall percentage from a
 * DynamicProgressCalculator and then push it. Send failures are logged rather than thrown. Nothing
 * is sent when the user has no open session, but the global store is still updated.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import cn.hutool.core.date.DateUtil;

import com.pelvovex.service.watchDogs.common.entity.websocket.AssessmentProgressDetail;
import com.pelvovex.service.watchDogs.common.entity.websocket.PushParam;
import com.pelvovex.service.watchDogs.common.entity.websocket.WebSocketMsgType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AssessmentProgressManager {

    private final String userId;
    private final Long assessmentId;
    /**
     * Keyed by module name; a ConcurrentHashMap so the send methods can read the values while
     * other threads register or update modules.
     */
    private final Map<String, AssessmentProgressDetail> progressDetails;
    private final GlobalAssessmentProgressManager globalProgressManager;

    /**
     * Creating a manager puts a fresh global record for assessmentId, replacing any progress
     * already stored under the same id.
     */
    public AssessmentProgressManager(String userId, Long assessmentId, GlobalAssessmentProgressManager globalProgressManager) {
        this.userId = userId;
        this.assessmentId = assessmentId;
        this.globalProgressManager = globalProgressManager;
        this.progressDetails = new ConcurrentHashMap<>();

        // 初始化全局进度存储
        if (globalProgressManager != null) {
            globalProgressManager.initAssessmentProgress(assessmentId);
        }
    }

    /**
     * 初始化模块进度信息
     */
    public void initModule(String moduleName, String moduleDescription) {
        // Registering a name that already exists replaces its detail record, so earlier progress
        // for that module is lost.
        progressDetails.put(moduleName, new AssessmentProgressDetail(assessmentId, moduleName, moduleDescription));
        
        // 同时更新全局进度
        if (globalProgressManager != null) {
            globalProgressManager.initModule(assessmentId, moduleName, moduleDescription);
        }
    }

    /**
     * 更新模块进度
     */
    public synchronized void updateProgress(String moduleName, String status, int progress, String message) {
        // An unregistered module name is ignored entirely; neither the local detail nor the global
        // store changes.
        AssessmentProgressDetail detail = progressDetails.get(moduleName);
        if (detail != null) {
            detail.setStatus(status);
            detail.setProgress(progress);
            detail.setMessage(message);
            detail.setTimestamp(System.currentTimeMillis());

            // 同时更新全局进度存储
            if (globalProgressManager != null) {
                globalProgressManager.updateModuleProgress(assessmentId, moduleName, status, progress, message);
            }
        }
    }

    /**
     * 发送总体进度更新
     */
    public void sendProgressUpdate(int overallProgress, String message) {
        try {
            // 更新全局进度存储
            if (globalProgressManager != null) {
                globalProgressManager.updateOverallProgress(assessmentId, overallProgress, message);
            }

            // Status 2 marks an assessment still running. details passes the map's live values
            // view rather than a copied list.
            PushParam<Object> pushParam = PushParam.builder()
                    .type(WebSocketMsgType.ASSESSMENT_PROGRESS.getType())
                    .data(new HashMap<String, Object>() {{
                        put("assessmentId", assessmentId);
                        put("progress", overallProgress);
                        put("message", message);
                        put("details", progressDetails.values());
                        put("timestamp", System.currentTimeMillis());
                        put("status", 2); // 2: 进行中
                    }})
                    .build();

            // Null when the user has no open session; the message is then dropped, while the
            // global store has already been updated above.
            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            log.error("发送评估进度通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 发送成功进度更新
     */
    public void sendProgressSuccess(int overallProgress, String message) {
        try {
            // 更新全局进度存储
            if (globalProgressManager != null) {
                globalProgressManager.updateOverallProgress(assessmentId, overallProgress, message);
            }

            // Same payload as sendProgressUpdate except status 3, which marks the assessment as
            // completed.
            PushParam<Object> pushParam = PushParam.builder()
                    .type(WebSocketMsgType.ASSESSMENT_PROGRESS.getType())
                    .data(new HashMap<String, Object>() {{
                        put("assessmentId", assessmentId);
                        put("progress", overallProgress);
                        put("message", message);
                        put("details", progressDetails.values());
                        put("timestamp", System.currentTimeMillis());
                        put("status", 3); // 3: 已完成
                    }})
                    .build();

            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            log.error("发送评估进度通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 发送开始时间报告
     */
    public void sendStrTime() {
        try {
            // Hutool's DateUtil.now() gives the current time as a "yyyy-MM-dd HH:mm:ss" string;
            // the same value is both stored globally and pushed.
            String now = DateUtil.now();
            
            // 更新全局进度存储
            if (globalProgressManager != null) {
                globalProgressManager.updateStrTime(assessmentId, now);
            }

            PushParam<Object> pushParam = PushParam.builder()
                    .type(WebSocketMsgType.ASSESSMENT_STR_TIME.getType())
                    .data(new HashMap<String, Object>() {{
                        put("assessmentId", assessmentId);
                        put("strTime", now);
                        put("timestamp", System.currentTimeMillis());
                    }})
                    .build();

            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            log.error("发送评估开始时间通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 发送结束时间通知
     */
    public void sendEndTime() {
        try {
            String now = DateUtil.now();
            
            // 更新全局进度存储
            if (globalProgressManager != null) {
                globalProgressManager.updateEndTime(assessmentId, now);
            }

            PushParam<Object> pushParam = PushParam.builder()
                    .type(WebSocketMsgType.ASSESSMENT_END_TIME.getType())
                    .data(new HashMap<String, Object>() {{
                        put("assessmentId", assessmentId);
                        put("endTime", now);
                        put("timestamp", System.currentTimeMillis());
                    }})
                    .build();

            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            log.error("发送评估开始时间通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 发送错误通知
     */
    public void sendError(String errorMessage) {
        try {
            // Unlike the progress and time methods, errors are only pushed and are not written to
            // the global store.
            PushParam<Object> pushParam = PushParam.builder()
                    .type(WebSocketMsgType.ASSESSMENT_ERROR.getType())
                    .data(new HashMap<String, Object>() {{
                        put("assessmentId", assessmentId);
                        put("error", errorMessage);
                        put("timestamp", System.currentTimeMillis());
                    }})
                    .build();

            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            log.error("发送评估错误通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 发送取消通知
     */
    public void sendCancelled() {
        try {
            // Cancellation is only pushed; the global record is neither updated nor removed here.
            PushParam<Object> pushParam = PushParam.builder()
                    .type(WebSocketMsgType.ASSESSMENT_CANCELLED.getType())
                    .data(new HashMap<String, Object>() {{
                        put("assessmentId", assessmentId);
                        put("timestamp", System.currentTimeMillis());
                    }})
                    .build();

            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            log.error("发送评估取消通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 获取进度详情
     */
    public List<AssessmentProgressDetail> getProgressDetails() {
        // Returns a new list so callers can iterate without touching the map, but the detail
        // objects in it are the same instances this manager keeps updating.
        return new ArrayList<>(progressDetails.values());
    }

    /**
     * Acts on the progressManager argument rather than on this instance. It marks the module
     * "loading" at currentProgress, or 0 when that is null, and pushes the calculator's overall
     * figure without changing any calculator counts.
     */
    public void pushBeginModule(AssessmentProgressManager progressManager, DynamicProgressCalculator progressCalculator, String moduleName, Integer currentProgress) {
        String message = String.format("正在处理%s", moduleName);
        // 更新模块进度
        progressManager.updateProgress(moduleName, "loading",
                currentProgress != null ? currentProgress : 0, message);
        // 发送总体进度更新
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), message);
    }

    /**
     * Sets the module to 100 and "completed" but does not touch the calculator's processed count,
     * so the overall figure pushed only reflects counts reported earlier.
     */
    public void pushEndModule(AssessmentProgressManager progressManager, DynamicProgressCalculator progressCalculator, String moduleName) {
        // 更新模块进度
        progressManager.updateProgress(moduleName, "completed", 100,moduleName + "处理完成");
        // 发送总体进度更新
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), moduleName + "处理完成");
    }

    public void updateProgressIfNeeded(AssessmentProgressManager progressManager,
                                       DynamicProgressCalculator progressCalculator, String moduleName,
                                       int currentProcessed, int totalSize,
                                       String objectName, int updateFrequency) {

        // Throttles pushes to every updateFrequency items plus the last one. For example, with
        // frequency 50 and total 120, pushes happen at 50, 100 and 120. updateFrequency must be
        // non-zero, since modulo zero throws ArithmeticException.
        if (currentProcessed % updateFrequency == 0 || currentProcessed == totalSize) {
            String progressMessage = String.format("正在处理%s: %s (%d/%d)", moduleName, objectName, currentProcessed, totalSize);
            // Truncates rather than rounds: 37 of 120 gives 30.83, which becomes 30. A total of 0
            // yields 0, and the cap below keeps an over-count at 100.
            int progressPercent = totalSize > 0 ? (int) ((double) currentProcessed / totalSize * 100) : 0;
            if (progressPercent > 100) {
                progressPercent = 100;
            }

            progressManager.updateProgress(moduleName, "loading", progressPercent,
                    progressMessage);

            // 更新处理计数
            progressCalculator.updateModuleProcessedItems(moduleName, currentProcessed);

            progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), progressMessage);
        }
    }
}
