/*
 * Base class for Quartz jobs: execute copies the JobDetail's data map into the public jobDataMap
 * field and then calls the subclass's exec, so exec can read job parameters such as the keys
 * defined here.
 */
package com.pelvovex.service.watchDogs.common.quartz;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Title:TimeJob
 *
 * @Description:定时任务父类
 */
public abstract class TimeJob implements Job {
    //是否为手动执行
    public static final String KEY_MANNUAL_EXEC = "mannualExec";
    //任务实体
    public static final String KEY_HI_JOB = "hiJob";
    public JobDataMap jobDataMap;
    //需要选实现的方法
    public abstract void exec(JobExecutionContext context);

    //重写execute方法
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        jobDataMap = context.getJobDetail().getJobDataMap();
        exec(context);
    }
    /**
     * Lets a caller supply the map when exec is called without going through execute.
     */
    public void setJobDataMap(JobDataMap jobDataMap) {
        this.jobDataMap = jobDataMap;
    }
}
