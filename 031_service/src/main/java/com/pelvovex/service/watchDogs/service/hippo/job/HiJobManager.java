/*
 * Registers and removes Quartz schedules for backup jobs by building a TimeJobDetail and passing
 * it to SchedulerManager. Every schedule is keyed by the job id plus a fixed prefix, in one fixed
 * group, so remove needs only the id to find what either add registered. The one-argument add
 * picks the job class from the job's backup way. The other add takes the class from the caller and
 * also passes a user id, manual-run and schedule flags, and a start and end time.
 */
package com.pelvovex.service.watchDogs.service.hippo.job;

import com.pelvovex.service.watchDogs.common.quartz.SchedulerManager;
import com.pelvovex.service.watchDogs.common.quartz.TimeJobDetail;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.data.model.HiJob;

import org.quartz.Job;
import org.quartz.SchedulerException;
import org.springframework.stereotype.Component;

@Component
public class HiJobManager {
    /**
     * The job key is the prefix plus the id, e.g. id 42 becomes "hi42" in group "hi". Add and
     * remove must build the same key.
     */
    private static final String JOB_NAME_PREFIX = "hi";
    private static final String GROUP_NAME = "hi";//job放到这个包中

    public static void add(HiJob hiJob) throws SchedulerException {
        // A job with backup turned off is not scheduled at all.
        if (!hiJob.getJobBackup()) {
            return;
        }
        TimeJobDetail timeJobDetail = new TimeJobDetail();
        // The SERVER way runs JobBackupServer, and every other way code falls back to the local
        // export job.
        if (hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())) {
            timeJobDetail.setJobClass(JobBackupServer.class);
        } else {
            timeJobDetail.setJobClass(JobBackupLocal.class);
        }
        timeJobDetail.setUniqueSign(JOB_NAME_PREFIX + hiJob.getId());
        timeJobDetail.setCron(hiJob.getTimeCron());
        timeJobDetail.setParam("id", hiJob.getId());
        timeJobDetail.setGroupName(GROUP_NAME);
        timeJobDetail.setParam("hiJob", hiJob);
        SchedulerManager.add(timeJobDetail);
    }

    public static void add(HiJob hiJob, Class<? extends Job> clazz, Long userId) throws SchedulerException {
        TimeJobDetail timeJobDetail = new TimeJobDetail();
        timeJobDetail.setUniqueSign(JOB_NAME_PREFIX + hiJob.getId());
        timeJobDetail.setGroupName(GROUP_NAME);
        timeJobDetail.setJobClass(clazz);
        timeJobDetail.setCron(hiJob.getTimeCron());
        timeJobDetail.setParam("id", hiJob.getId());
        timeJobDetail.setParam("hiJob", hiJob);
        timeJobDetail.setParam("mannualExec", false);
        timeJobDetail.setParam("isSchedule", Boolean.TRUE);//此job是否需要被调度
        timeJobDetail.setParam("userId", userId);
        timeJobDetail.setStartTime(hiJob.getTimeCronStartTime());
        timeJobDetail.setEndTime(hiJob.getTimeCronEndTime());
        SchedulerManager.add(timeJobDetail);
    }

    public static void remove(Long hiJobId) throws SchedulerException {
        TimeJobDetail timeJobDetail = new TimeJobDetail();
        timeJobDetail.setUniqueSign(JOB_NAME_PREFIX + hiJobId);
        timeJobDetail.setGroupName(GROUP_NAME);
        SchedulerManager.delete(timeJobDetail);
    }
}
