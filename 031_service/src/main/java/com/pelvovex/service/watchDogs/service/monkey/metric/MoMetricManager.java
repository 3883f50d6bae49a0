/*
 * Registers the metric collection job with the scheduler. run adds a single job keyed by
 * STORAGE_CAPACITY_TOTAL whose timing comes from that key's cron expression.
 */
package com.pelvovex.service.watchDogs.service.monkey.metric;

import com.pelvovex.service.watchDogs.common.quartz.SchedulerManager;
import com.pelvovex.service.watchDogs.common.quartz.TimeJobDetail;
import com.pelvovex.service.watchDogs.common.type.MoMetricEnum;

import org.quartz.Job;
import org.quartz.SchedulerException;
import org.springframework.stereotype.Component;

@Component
public class MoMetricManager {


    /**
     * The job's unique sign is this prefix joined to the metric key's name, all in the "mo" group.
     */
    private static final String JOB_NAME_PREFIX = "mo";
    private static final String GROUP_NAME = "mo";

    /**
     * Only STORAGE_CAPACITY_TOTAL is registered, and MoMetricJob collects every metric on that one
     * schedule.
     */
    public static void run() throws SchedulerException {
        add(MoMetricEnum.MetricKey.STORAGE_CAPACITY_TOTAL, MoMetricJob.class);
    }

    /**
     * Builds a TimeJobDetail and hands it to SchedulerManager. Any SchedulerException is passed on
     * to the caller.
     */
    public static void add(MoMetricEnum.MetricKey metricKey, Class<? extends Job> clazz) throws SchedulerException {
        TimeJobDetail timeJobDetail = new TimeJobDetail();
        timeJobDetail.setUniqueSign(JOB_NAME_PREFIX + metricKey.getName());
        timeJobDetail.setCron(metricKey.getCron());
        timeJobDetail.setGroupName(GROUP_NAME);
        timeJobDetail.setJobClass(clazz);
        SchedulerManager.add(timeJobDetail);
    }
}
