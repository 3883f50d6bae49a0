/*
 * Server-side record of one migration assessment's progress, kept so a client can read it back
 * after reconnecting: the overall percentage and message, the start and end times, and one
 * AssessmentProgressDetail per module in the order the modules were registered. Module updates for
 * a name that was never registered are ignored.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AssessmentProgressStorage {

    private Long assessmentId;

    private int overallProgress;

    private String message;

    private long timestamp;

    private String startTime;

    private String endTime;

    private final Map<String, AssessmentProgressDetail> moduleDetails = new LinkedHashMap<>();

    public AssessmentProgressStorage(Long assessmentId) {
        this.assessmentId = assessmentId;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 注册模块，已存在的同名模块被重置
     */
    public synchronized void initModule(String moduleName, String moduleDescription) {
        moduleDetails.put(moduleName, new AssessmentProgressDetail(assessmentId, moduleName, moduleDescription));
    }

    /**
     * 更新模块进度
     */
    public synchronized void updateModuleProgress(String moduleName, String status, int progress, String message) {
        AssessmentProgressDetail detail = moduleDetails.get(moduleName);
        if (detail != null) {
            detail.setStatus(status);
            detail.setProgress(progress);
            detail.setMessage(message);
            detail.setTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * 按注册顺序返回各模块进度的副本列表
     */
    public synchronized List<AssessmentProgressDetail> getModuleDetailsList() {
        return new ArrayList<>(moduleDetails.values());
    }
}
