/*
 * Progress of a migration or check job as pushed to the page: percent done, status and per-status
 * counts of the job's objects; listStatus alone is sent when the job list changes state.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

@Data
public class JobSpeedVo {

    private Long jobId;

    // 进度百分比
    private Integer speed;

    // 状态
    private Integer status;

    // 成功数
    private Long successCount;

    // 失败数
    private Long failCount;

    // 警告数
    private Long warningCount;

    // 总数
    private Long total;

    // 列表状态
    private Integer listStatus;
}
