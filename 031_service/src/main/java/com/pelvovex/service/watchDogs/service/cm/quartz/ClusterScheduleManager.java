/*
 * Keeps Quartz cron jobs in step with each cluster's config. On application start, initSchedules
 * walks the cluster list and calls refreshClusterSchedule for each cluster. That method deletes
 * the cluster's tracked jobs, reads its cron strings from the ObjCached config and registers three
 * ClusterMonitorJob jobs, one per report type. clusterJobs remembers the JobKeys per cluster id so
 * the next refresh can delete them first. Both entry points do nothing unless scheduling is
 * enabled and the project type is "eidi".
 */
package com.pelvovex.service.watchDogs.service.cm.quartz;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
/**
 * 集群定时调度任务管理器
 */
public class ClusterScheduleManager {
    private static final Logger log = LoggerFactory.getLogger(ClusterScheduleManager.class);
    /**
     * Holds the JobKeys last registered for each cluster id; removeExistingJobs deletes from the
     * scheduler only by these keys.
     */
    private final ConcurrentMap<Long, Set<JobKey>> clusterJobs = new ConcurrentHashMap<>();

    @Resource
    private Scheduler scheduler;

    @Resource
    private ObjCached objCached;

    @Resource
    private MoDbActualService moDbActualService;

    /**
     * Defaults to true when the property is absent.
     */
    @Value("${xucm.scheduled.enabled:true}")
    private boolean xgcmEnabled;

    /**
     * 初始化定时任务
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initSchedules() {
        if (!xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) {
            return;
        }

        try {
            List<MoDbActual> clusterList = moDbActualService.getClusterList();
            // 遍历初始化集群调度任务
            clusterList.forEach(moDbActual -> {
                // Each cluster is tried on its own, so a bad cron string or config for one cluster
                // is logged and the rest still load.
                try {
                    log.info("正在初始化集群定时任务 CID: {}", moDbActual.getId());
                    refreshClusterSchedule(moDbActual.getId());
                } catch (Exception e) {
                    log.error("集群任务初始化失败 CID: {}", moDbActual.getId(), e);
                }
            });

            // The count is the list size, so it includes clusters whose setup failed above.
            log.info("共加载 {} 个集群的定时任务", clusterList.size());
        } catch (Exception e) {
            // Only a failure outside the per-cluster loop, such as fetching the list, reaches here
            // and is rethrown.
            log.error("定时任务初始化失败", e);
            throw new ServiceException("定时任务初始化失败");
        }
    }

    /**
     * 更新集群调度配置
     *
     * @param cid 集群ID
     */
    public void refreshClusterSchedule(Long cid) {
        // The guard is repeated because this method is public and can be called directly, not only
        // from initSchedules.
        if (!xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) {
            return;
        }
        // 移除旧任务
        removeExistingJobs(cid);

        // 从缓存获取最新配置
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);

        Set<JobKey> jobKeys = new HashSet<>();

        // The cached config must hold an entry for cid, since its cron getters are called on it
        // directly. Each job is keyed with the cid as name and the type as group, so one cid gives
        // three distinct jobs.
        jobKeys.add(scheduleJob(cid, "health_di", dbCmConfig.getDiUri2TimeStr()));
        jobKeys.add(scheduleJob(cid, "screen_di", dbCmConfig.getDiUri3TimeStr()));
        jobKeys.add(scheduleJob(cid, "small_screen_di", dbCmConfig.getDiUri4TimeStr()));
        // 存储新任务
        clusterJobs.put(cid, jobKeys);
    }

    /**
     * 调度任务
     *
     * @param cid       集群ID
     * @param type      任务类型
     * @param cron      Cron表达式
     * @return JobKey
     */
    private JobKey scheduleJob(Long cid, String type, String cron) {
        try {
            JobDetail job = buildJobDetail(cid, type);
            Trigger trigger = buildTrigger(cid, type, cron);

            // Tracked jobs were deleted just before, so an existing key here is one the scheduler
            // holds outside clusterJobs. In that case only its trigger is replaced, and the stored
            // JobDetail with its data stays.
            if (scheduler.checkExists(job.getKey())) {
                scheduler.rescheduleJob(trigger.getKey(), trigger);
            } else {
                scheduler.scheduleJob(job, trigger);
            }
            return job.getKey();
        } catch (SchedulerException e) {
            throw new ServiceException("调度任务更新失败");
        }
    }

    /**
     * 构建JobDetail
     *
     * @param cid       集群ID
     * @param type      任务类型
     * @return JobDetail
     */
    private JobDetail buildJobDetail(Long cid, String type) {
        // cid goes in as a Long, matching the getLong read in ClusterMonitorJob.execute; jobType
        // becomes the key into that class's action table.
        return JobBuilder.newJob(ClusterMonitorJob.class)
                .withIdentity(JobKey.jobKey(String.valueOf(cid), type))
                .usingJobData("cid", cid)
                .usingJobData("jobType", type)
                .build();
    }

    /**
     * 构建触发器（Trigger）
     *
     * @param cid       集群ID
     * @param type      任务类型
     * @param cron      Cron表达式
     * @return Trigger
     */
    private Trigger buildTrigger(Long cid, String type, String cron) {
        // The trigger key mirrors the job key (name cid, group type), which rescheduleJob uses to
        // find the trigger to replace.
        String validCron = validateAndFixCronExpression(cron);
        return TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(String.valueOf(cid), type))
                .withSchedule(CronScheduleBuilder.cronSchedule(validCron))
                .build();
    }

    /**
     * 验证并修复 Cron 表达式
     *
     * @param cron 原始 Cron 表达式
     * @return 验证并修复后的 Cron 表达式
     */
    private String validateAndFixCronExpression(String cron) {
        if (cron == null || cron.trim().isEmpty()) {
            // This IllegalArgumentException is not caught by scheduleJob's SchedulerException
            // handler, so it reaches refreshClusterSchedule's caller.
            throw new IllegalArgumentException("Cron 表达式不能为空");
        }

        // 检查是否为五位 Cron 表达式
        String[] fields = cron.trim().split("\\s+");
        // Five fields get a seconds field of 0 in front, while six or seven fields pass unchanged.
        // For example, "30 2 * * ?" becomes "0 30 2 * * ?", firing daily at 02:30:00. Quartz needs
        // "?" in one day field, so "30 2 * * *" has its day-of-week "*" turned into "?".
        if (fields.length < 6) {
            if (fields.length == 5 && "*".equals(fields[2]) && "*".equals(fields[4])) {
                fields[4] = "?";
                cron = String.join(" ", fields);
            }
            // 为五位 Cron 表达式添加秒字段（默认值为 0）
            cron = "0 " + cron;
        }

        // 使用 CronExpression 验证最终的 Cron 表达式
        try {
            // The object is built only for its parse check; the method returns the string, not
            // this object.
            new CronExpression(cron);
        } catch (ParseException e) {
            throw new IllegalArgumentException("无效的 Cron 表达式: " + cron, e);
        }

        return cron;
    }

    /**
     * 移除旧任务
     *
     * @param cid 集群ID
     */
    private void removeExistingJobs(Long cid) {
        // The first refresh of a cluster finds no entry and deletes nothing.
        Set<JobKey> jobs = clusterJobs.getOrDefault(cid, Collections.emptySet());
        jobs.forEach(job -> {
            try {
                scheduler.deleteJob(job);
            } catch (SchedulerException e) {
                log.error("任务删除失败: {}", job, e);
            }
        });
        // The entry is dropped even if some deletes failed, so those jobs are no longer tracked.
        clusterJobs.remove(cid);
    }
}
