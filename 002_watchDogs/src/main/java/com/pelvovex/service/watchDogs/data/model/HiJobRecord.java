/*
 * One run of a backup or restore job: the job and connection it ran for, the way it ran
 * (server or local), whether it was a timed backup or started by hand, the local output folder,
 * its status and who created and last updated it when.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 备份执行记录
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HiJobRecord extends BaseModel<Long> {

    // 作业id
    private Long jobId;
    // 连接名
    private String connectionName;
    // 备份方式
    private Integer way;
    // 是否定时备份
    private Boolean jobBackup;
    // 是否手动执行
    private Boolean manualExec;
    // 本地路径地址
    private String localFileDir;
    // 执行状态
    private Integer status;
    private Date createTime;
    private Date updateTime;
    private Long createId;
    private Long updateId;
}
