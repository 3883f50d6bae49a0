/*
 * Holds the state of one template task run under a job: source schema and object, type, status,
 * execution order, timing, exported file reference, SQL text and write results. Every field is a
 * nullable wrapper, so an unset value reads back as null rather than zero. Setters return the same
 * instance so a record can be filled in one chained expression, and the hand-written toString
 * reads every field through its getter.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * Lombok builds equals and hashCode from all sixteen fields here plus the superclass result, so
 * tasks with identical fields but different inherited state differ. Every field is mutable, so
 * changing one after the object is placed in a hash-based set or map changes its hash and makes it
 * unreachable there.
 */
@EqualsAndHashCode(callSuper = true)
public class HoJobTmpTask extends BaseModel<Long> {
    // 任务id
    private Long jobTaskId;
    // 作业模板id
    private Long jobTmpId;
    // 模式名
    private String jobTmpSchemaName;
    // 对象名
    private String jobTmpObjectName;
    // 作业类型
    private Integer jobTmpType;
    // 模板任务名称
    private String jobTmpTaskName;
    // 状态
    private Integer status;
    // 执行顺序
    private Integer sort;
    // 开始时间
    private Date startTime;
    // 结束时间
    private Date finishTime;
    // 导出文件id
    private Long fileId;
    // sql
    private String sql;
    // 检测状态
    private Integer checkStatus;
    // 写入标识
    private String writeFlag;
    // 写入行数
    private Long writeCount;
    // 详细信息
    private String info;

    /**
     * Getters return the stored references directly; the Date values are shared, so mutating a
     * returned Date also alters this task's start or finish time.
     */
    public Long getJobTaskId() {
        return jobTaskId;
    }

    public Long getJobTmpId() {
        return jobTmpId;
    }

    public String getJobTmpSchemaName() {
        return jobTmpSchemaName;
    }

    public String getJobTmpObjectName() {
        return jobTmpObjectName;
    }

    public Integer getJobTmpType() {
        return jobTmpType;
    }

    public String getJobTmpTaskName() {
        return jobTmpTaskName;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getSort() {
        return sort;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public Long getFileId() {
        return fileId;
    }

    public String getSql() {
        return sql;
    }

    public Integer getCheckStatus() {
        return checkStatus;
    }

    public String getWriteFlag() {
        return writeFlag;
    }

    public Long getWriteCount() {
        return writeCount;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Each setter stores the value as given, with no null or range check, and returns this; for
     * example new HoJobTmpTask().setJobTaskId(1L).setSort(2) yields one object with jobTaskId 1
     * and sort 2.
     */
    public HoJobTmpTask setJobTaskId(Long jobTaskId) {
        this.jobTaskId = jobTaskId;
        return this;
    }

    public HoJobTmpTask setJobTmpId(Long jobTmpId) {
        this.jobTmpId = jobTmpId;
        return this;
    }

    public HoJobTmpTask setJobTmpSchemaName(String jobTmpSchemaName) {
        this.jobTmpSchemaName = jobTmpSchemaName;
        return this;
    }

    public HoJobTmpTask setJobTmpObjectName(String jobTmpObjectName) {
        this.jobTmpObjectName = jobTmpObjectName;
        return this;
    }

    public HoJobTmpTask setJobTmpType(Integer jobTmpType) {
        this.jobTmpType = jobTmpType;
        return this;
    }

    public HoJobTmpTask setJobTmpTaskName(String jobTmpTaskName) {
        this.jobTmpTaskName = jobTmpTaskName;
        return this;
    }

    public HoJobTmpTask setStatus(Integer status) {
        this.status = status;
        return this;
    }

    public HoJobTmpTask setSort(Integer sort) {
        this.sort = sort;
        return this;
    }

    /**
     * Nothing ties startTime to finishTime, so a finish earlier than the start, or a finish with
     * no start, is stored as is.
     */
    public HoJobTmpTask setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public HoJobTmpTask setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
        return this;
    }

    public HoJobTmpTask setFileId(Long fileId) {
        this.fileId = fileId;
        return this;
    }

    public HoJobTmpTask setSql(String sql) {
        this.sql = sql;
        return this;
    }

    public HoJobTmpTask setCheckStatus(Integer checkStatus) {
        this.checkStatus = checkStatus;
        return this;
    }

    public HoJobTmpTask setWriteFlag(String writeFlag) {
        this.writeFlag = writeFlag;
        return this;
    }

    public HoJobTmpTask setWriteCount(Long writeCount) {
        this.writeCount = writeCount;
        return this;
    }

    public HoJobTmpTask setInfo(String info) {
        this.info = info;
        return this;
    }

    /**
     * Fields appear in declaration order, and sql and info are embedded in full, so long
     * statements are not truncated; a null field prints as null, and no superclass state is
     * included.
     */
    @Override
    public String toString() {
        return "HoJobTmpTask(jobTaskId=" + this.getJobTaskId() + ", jobTmpId=" + this.getJobTmpId() + ", jobTmpSchemaName=" + this.getJobTmpSchemaName() + ", jobTmpObjectName=" + this.getJobTmpObjectName() + ", jobTmpType=" + this.getJobTmpType() + ", jobTmpTaskName=" + this.getJobTmpTaskName() + ", status=" + this.getStatus() + ", sort=" + this.getSort() + ", startTime=" + this.getStartTime() + ", finishTime=" + this.getFinishTime() + ", fileId=" + this.getFileId() + ", sql=" + this.getSql() + ", checkStatus=" + this.getCheckStatus() + ", writeFlag=" + this.getWriteFlag() + ", writeCount=" + this.getWriteCount() + ", info=" + this.getInfo() + ")";
    }
}
