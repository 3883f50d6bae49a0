/*
 * Carries the settings of one import job: a feature code, task name, type, creation time,
 * execution time window, source and target paths, and the source connection id. Plain getters and
 * void setters expose each field, so unlike a fluent model it is filled one statement at a time.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * With callSuper false, equality and hashing use only the nine fields declared here, so two jobs
 * that differ only in inherited state compare equal; the Lombok toString likewise prints only
 * these fields.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class ImpJob extends BaseModel<Long> {
    private Integer feature;
    private String taskname;
    private Integer type;
    private Date creationTime;
    private Date executionStartTime;
    private Date executionEndTime;
    private String sourcePath;
    private String goalPath;
    private Long sourceConnectionId;

    public Integer getFeature() {
        return this.feature;
    }

    public String getTaskname() {
        return this.taskname;
    }

    public Integer getType() {
        return this.type;
    }

    public Date getCreationTime() {
        return this.creationTime;
    }

    public Date getExecutionStartTime() {
        return this.executionStartTime;
    }

    public Date getExecutionEndTime() {
        return this.executionEndTime;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public String getGoalPath() {
        return this.goalPath;
    }

    public Long getSourceConnectionId() {
        return this.sourceConnectionId;
    }

    public void setFeature(Integer feature) {
        this.feature = feature;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Creation, start and end times are stored independently; nothing orders them or requires the
     * end to follow the start.
     */
    public void setExecutionStartTime(Date executionStartTime) {
        this.executionStartTime = executionStartTime;
    }

    public void setExecutionEndTime(Date executionEndTime) {
        this.executionEndTime = executionEndTime;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setGoalPath(String goalPath) {
        this.goalPath = goalPath;
    }

    public void setSourceConnectionId(Long sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }


}
