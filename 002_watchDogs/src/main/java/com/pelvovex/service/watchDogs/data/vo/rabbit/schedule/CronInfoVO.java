/*
 * A cron expression and the window in which to list its next run times.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.schedule;

import lombok.Data;

import java.util.Date;

@Data
public class CronInfoVO {

    // cron表达式
    private String crontab;

    // 开始时间
    private Date startTime;

    // 结束时间
    private Date endTime;
}
