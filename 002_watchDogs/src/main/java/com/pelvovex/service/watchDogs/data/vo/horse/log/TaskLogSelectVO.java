/*
 * One run of a migration or check job as listed in the task log: the job, its status, times and
 * the schemas its objects belong to.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Data;

import java.util.Date;

@Data
public class TaskLogSelectVO {

    private Long id;

    private Long jobId;

    private String jobName;

    private Integer jobType;

    private Integer status;

    private Date startTime;

    private Date finishTime;

    // 执行时长(秒)
    private Long executeTime;

    // 执行时长
    private String executeTimeStr;

    // 模式名
    private String schemas;
}
