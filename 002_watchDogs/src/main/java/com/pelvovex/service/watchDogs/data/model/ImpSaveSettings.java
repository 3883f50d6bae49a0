/*
 * Holds save options for an import object, keyed by id and objId: thread and task counts, commit
 * count, sequence and column names, and the target path.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ImpSaveSettings {
    private Long id;
    private Long objId;
    /**
     * The numeric settings are wrapper types with no bounds check, so zero, negative or null
     * thread, task and commit counts are stored unchanged for callers to handle.
     */
    private Integer thread;
    private Integer taskNum;
    private Integer commitCount;
    private String sequenceName;
    private String sequenceColumnName;
    private String columnName;
    private String goalPath;

    public Long getId() {
        return this.id;
    }

    public Long getObjId() {
        return this.objId;
    }

    public Integer getThread() {
        return this.thread;
    }

    public Integer getTaskNum() {
        return this.taskNum;
    }

    public Integer getCommitCount() {
        return this.commitCount;
    }

    public String getSequenceName() {
        return this.sequenceName;
    }

    public String getSequenceColumnName() {
        return this.sequenceColumnName;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public String getGoalPath() {
        return this.goalPath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public void setThread(Integer thread) {
        this.thread = thread;
    }

    public void setTaskNum(Integer taskNum) {
        this.taskNum = taskNum;
    }

    public void setCommitCount(Integer commitCount) {
        this.commitCount = commitCount;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public void setSequenceColumnName(String sequenceColumnName) {
        this.sequenceColumnName = sequenceColumnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setGoalPath(String goalPath) {
        this.goalPath = goalPath;
    }
}
