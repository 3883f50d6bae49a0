/*
 * Wraps one static Quartz scheduler that keeps cron jobs in memory and is shared across the
 * process. init builds and starts it once, and it must run before add or delete, which would
 * otherwise use a null scheduler. add builds a job and a cron trigger from a TimeJobDetail and
 * names the trigger after the job key plus the suffix "trigger"; delete relies on that same naming
 * to remove both. getNextExecTime computes upcoming fire times as formatted strings, and add uses
 * it to pick the real start of a bounded window.
 */
package com.pelvovex.service.watchDogs.common.quartz;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.CronTriggerImpl;

public class SchedulerManager{
    /**
     * Used as the Quartz worker thread count, so at most this many jobs run at the same moment.
     */
    private static final String PROCESSORS = String.valueOf(Runtime.getRuntime().availableProcessors()); //获取线程池最大线程数，CPU核心数
    private static Scheduler stdScheduler;

    public static void init() throws SchedulerException {
        // Later calls return at once, so the properties below take effect only on the first
        // successful call.
        if (null != stdScheduler) {
            return;
        }

        Properties props = new Properties();
        // 调度器名称
        props.put("org.quartz.scheduler.instanceName", "wd-std-scheduler");
        // 节点名称
        props.put("org.quartz.scheduler.instanceId", "AUTO");
        // 任务存储
        props.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        // 线程池管理类
        props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        // 线程池大小
        props.put("org.quartz.threadPool.threadCount", PROCESSORS);
        // 线程优先级
        props.put("org.quartz.threadPool.threadPriority", String.valueOf(Thread.NORM_PRIORITY));

        // builder调度器
        StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        schedulerFactory.initialize(props);
        stdScheduler = schedulerFactory.getScheduler();
        stdScheduler.start();
    }

    public static Date add(TimeJobDetail timeJobDetail) throws SchedulerException {
        JobDetail jobDetail = null;
        if (timeJobDetail.getParam() != null) {
            jobDetail = JobBuilder.newJob(timeJobDetail.getJobClass()).withIdentity(timeJobDetail.getUniqueSign(), timeJobDetail.getGroupName()).usingJobData(timeJobDetail.getParam()).build();
        } else {
            jobDetail = JobBuilder.newJob(timeJobDetail.getJobClass()).withIdentity(timeJobDetail.getUniqueSign(), timeJobDetail.getGroupName()).build();
        }

        //根据cron表达式,获取起止时段内的第一个可执行时间
        if (timeJobDetail.getStartTime() != null && timeJobDetail.getEndTime() != null) {
            // When both bounds are set, the start moves to the first cron fire time inside the
            // window, and the new value is written back into timeJobDetail. Any failure is
            // swallowed and the original start is kept; for example, if no fire time falls before
            // the end, the list is empty and get(0) throws. The string round trip drops only
            // milliseconds, which cron fire times do not have.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                List<String> list = getNextExecTime(timeJobDetail.getCron(), timeJobDetail.getStartTime(), timeJobDetail.getEndTime(), 1);
                String date = list.get(0);
                timeJobDetail.setStartTime(dateFormat.parse(date));
            } catch (Exception e) {

            }

        }

        CronTrigger trigger = null;
        // The trigger gets only the bounds that are set; with neither bound, it fires by the cron
        // from the moment it is scheduled.
        if (timeJobDetail.getStartTime() != null && timeJobDetail.getEndTime() != null) {
            trigger = TriggerBuilder.newTrigger().withIdentity(timeJobDetail.getUniqueSign() + "trigger", timeJobDetail.getGroupName()).
                    withSchedule(CronScheduleBuilder.cronSchedule(timeJobDetail.getCron())).startAt(timeJobDetail.getStartTime()).endAt(timeJobDetail.getEndTime()).build();
        } else if (timeJobDetail.getStartTime() != null) {
            trigger = TriggerBuilder.newTrigger().withIdentity(timeJobDetail.getUniqueSign() + "trigger", timeJobDetail.getGroupName()).
                    withSchedule(CronScheduleBuilder.cronSchedule(timeJobDetail.getCron())).startAt(timeJobDetail.getStartTime()).build();
        } else if (timeJobDetail.getEndTime() != null) {
            trigger = TriggerBuilder.newTrigger().withIdentity(timeJobDetail.getUniqueSign() + "trigger", timeJobDetail.getGroupName()).
                    withSchedule(CronScheduleBuilder.cronSchedule(timeJobDetail.getCron())).endAt(timeJobDetail.getEndTime()).build();
        } else {
            trigger = TriggerBuilder.newTrigger().withIdentity(timeJobDetail.getUniqueSign() + "trigger", timeJobDetail.getGroupName()).
                    withSchedule(CronScheduleBuilder.cronSchedule(timeJobDetail.getCron())).build();
        }
        // Returns the first time Quartz will fire the new trigger.
        return stdScheduler.scheduleJob(jobDetail, trigger);
    }

    public static boolean delete(TimeJobDetail timeJobDetail) throws SchedulerException {
        JobKey jobKey = new JobKey(timeJobDetail.getUniqueSign(), timeJobDetail.getGroupName());
        TriggerKey triggerKey = new TriggerKey(timeJobDetail.getUniqueSign() + "trigger", timeJobDetail.getGroupName());

        try {
            // Removes the trigger first and then the job. The result is true only when the job key
            // no longer exists afterwards; a SchedulerException is printed and reported as false.
            stdScheduler.unscheduleJob(triggerKey);
            stdScheduler.deleteJob(jobKey);
            return !stdScheduler.checkExists(jobKey);
        } catch (SchedulerException se) {
            se.printStackTrace();
            return false;
        }

    }

    /**
     * @param cronExpression corn表达式
     * @param startTime      开始时间
     * @param endTime        结束时间
     * @param numTimes       计算的可执行时间个数
     * @return 返回可执行时间段
     * @throws ParseException
     * @Description: 根据起始时间和结束时间计算执行时执行指定表达式的计时集合
     */
    public static List<String> getNextExecTime(String cronExpression, Date startTime, Date endTime, Integer numTimes) throws ParseException {
        List<String> list = new ArrayList<>();
        CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
        cronTriggerImpl.setCronExpression(cronExpression);
        cronTriggerImpl.setStartTime(startTime);
        // A start in the past is clamped to now, so only future fire times are returned. For
        // example, with cron "0 0 2 * * ?", a start in the past and numTimes 1, the list holds
        // only the next 02:00:00.
        if (startTime.before(new Date())) {
            cronTriggerImpl.setStartTime(new Date());
        }
        cronTriggerImpl.setEndTime(endTime);
        // With no calendar, computeFireTimes stops after numTimes results or at the end time,
        // whichever comes first, so the list can be shorter than numTimes or empty.
        List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, numTimes);
        for (Date date : dates) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            list.add(dateFormat.format(date));
        }
        return list;
    }

}
