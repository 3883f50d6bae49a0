/*
 * Keeps a process-wide registry of AssessmentProgressStorage objects keyed by assessment id, so
 * progress written through AssessmentProgressManager instances can be read back later with
 * getAssessmentProgress. The map is static, so every instance of this component shares it. Each
 * update looks the entry up and does nothing when the id was never initialised or has already been
 * removed. Entries remain until cleanupProgress removes them.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import com.pelvovex.service.watchDogs.common.entity.websocket.AssessmentProgressStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GlobalAssessmentProgressManager {
    // 存储所有评估任务的进度信息，key为assessmentId
    private static final Map<Long, AssessmentProgressStorage> globalProgressMap = new ConcurrentHashMap<>();

    /**
     * 初始化评估进度
     */
    public void initAssessmentProgress(Long assessmentId) {
        AssessmentProgressStorage storage = new AssessmentProgressStorage(assessmentId);
        // Replaces any storage already held for this id, discarding its earlier progress and
        // times.
        globalProgressMap.put(assessmentId, storage);
    }

    /**
     * 更新总体进度
     */
    public void updateOverallProgress(Long assessmentId, int progress, String message) {
        // An id that is not registered is a silent no-op, the same as in every other update method
        // here.
        AssessmentProgressStorage storage = globalProgressMap.get(assessmentId);
        if (storage != null) {
            storage.setOverallProgress(progress);
            storage.setMessage(message);
            storage.setTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * 更新开始时间
     */
    public void updateStrTime(Long assessmentId, String strTime) {
        AssessmentProgressStorage storage = globalProgressMap.get(assessmentId);
        if (storage != null) {
            storage.setStartTime(strTime);
        }
    }

    /**
     * 更新结束时间
     */
    public void updateEndTime(Long assessmentId, String endTime) {
        AssessmentProgressStorage storage = globalProgressMap.get(assessmentId);
        if (storage != null) {
            storage.setEndTime(endTime);
        }
    }

    /**
     * 初始化模块进度
     */
    public void initModule(Long assessmentId, String moduleName, String moduleDescription) {
        AssessmentProgressStorage storage = globalProgressMap.get(assessmentId);
        if (storage != null) {
            storage.initModule(moduleName, moduleDescription);
        }
    }

    /**
     * 更新模块进度
     */
    public void updateModuleProgress(Long assessmentId, String moduleName, String status, int progress, String message) {
        AssessmentProgressStorage storage = globalProgressMap.get(assessmentId);
        if (storage != null) {
            storage.updateModuleProgress(moduleName, status, progress, message);
        }
    }

    /**
     * 获取评估进度
     */
    public AssessmentProgressStorage getAssessmentProgress(Long assessmentId) {
        // Returns null for an id that was never initialised or has been cleaned up.
        return globalProgressMap.get(assessmentId);
    }

    /**
     * 清理进度数据
     */
    public void cleanupProgress(Long assessmentId) {
        globalProgressMap.remove(assessmentId);
    }

    /**
     * 获取所有活跃的评估ID
     */
    public List<Long> getActiveAssessmentIds() {
        // A snapshot of the keys, which includes finished assessments until cleanupProgress
        // removes them.
        return new ArrayList<>(globalProgressMap.keySet());
    }
}
