/*
 * Lombok data holder for a job's migration progress, keeping every figure as display text that
 * defaults to a zero value.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

@Data
public class JobProcessVo {
    private String jobId;
    private String tableDataProgress  = "0%";
    private String estimateTableRowCounts = "0行";
    private String finishMigrateTableRowCounts = "0行";
    private String remainTimeStr = "0秒";
    private String tableDataRate = "0秒/行";
    private String executeTime = "0秒";




}
