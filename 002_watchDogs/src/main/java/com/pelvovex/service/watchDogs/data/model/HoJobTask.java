/*
 * One run of a migration or check job: the job with its name and type, the source and target
 * connections by id and name, the run's status, start and finish times, the selected object ids
 * as text, the constraint and index totals, and who started it.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 迁移任务
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HoJobTask extends BaseModel<Long> {

    private Long jobId;
    private String jobName;
    // 作业类型
    private Integer jobType;
    private Long jobSourceConnId;
    private String jobSourceConnName;
    private Long jobTargetConnId;
    private String jobTargetConnName;
    // 任务状态
    private Integer status;
    private Date startTime;
    private Date finishTime;
    // 本次执行的对象id,逗号分隔
    private String tmpIds;
    // 约束总数
    private Long constraintTotal;
    // 索引总数
    private Long indexTotal;
    private Long createId;
}
