/*
 * Progress of one module of a migration assessment (its name and description, status such as
 * "loading" or "completed", percentage, last message and the time of the last change), pushed to
 * the client inside the assessment progress messages; Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AssessmentProgressDetail {

    private Long assessmentId;

    private String moduleName;

    private String moduleDescription;

    /**
     * 模块状态，初始为 pending
     */
    private String status = "pending";

    private int progress;

    private String message;

    private long timestamp;

    public AssessmentProgressDetail(Long assessmentId, String moduleName, String moduleDescription) {
        this.assessmentId = assessmentId;
        this.moduleName = moduleName;
        this.moduleDescription = moduleDescription;
        this.timestamp = System.currentTimeMillis();
    }
}
