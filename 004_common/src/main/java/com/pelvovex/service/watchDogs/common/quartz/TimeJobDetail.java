/*
 * Describes one Quartz job for SchedulerManager: the job class, its name (uniqueSign) and group,
 * the cron expression, an optional start and end of the schedule, and the job data handed to the
 * job. setParam adds one job data entry, creating the map on first use, so getParam stays null
 * when no entry was added.
 */
package com.pelvovex.service.watchDogs.common.quartz;

import java.util.Date;

import lombok.Data;

import org.quartz.Job;
import org.quartz.JobDataMap;

@Data
public class TimeJobDetail {

    private Class<? extends Job> jobClass;

    /**
     * 任务唯一标识（作为job名）
     */
    private String uniqueSign;

    private String groupName;

    private String cron;

    private Date startTime;

    private Date endTime;

    private JobDataMap param;

    public void setParam(String key, Object value) {
        if (param == null) {
            param = new JobDataMap();
        }
        param.put(key, value);
    }
}
