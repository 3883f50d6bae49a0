/*
 * Runs a check-only pass for a job. It sizes ThreadMigrationPool from the job's parallel, write
 * and read counts, then submits one ExecJobCheckObjectRunnable per TABLE object to ThreadMainPool.
 * It then blocks until every one of them has counted down the shared latch. Objects of other types
 * in the list are ignored. finishCheck is always called with the full list at the end, after fail
 * if the wait was interrupted.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMigrationPool;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class ExecJobCheckRunnable implements Runnable {

    private HoJob hoJob;
    private HoJobTask hoJobTask;
    private List<HoJobTmp> hoJobTmpList;
    private HoJobTaskService hoJobTaskService;


    public ExecJobCheckRunnable(HoJob hoJob, HoJobTask hoJobTask, List<HoJobTmp> hoJobTmpList) {
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmpList = hoJobTmpList;

        hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
    }

    @Override
    public void run() {
        // Both pool calls take the job's parallel, write and read counts, and both are made before
        // any object is submitted.
        ThreadMigrationPool.init(hoJob.getParallelCount(), hoJob.getWriteCount(), hoJob.getReadCount());
        ThreadMigrationPool.setParallelCount(hoJob.getParallelCount(), hoJob.getWriteCount(), hoJob.getReadCount());
        try {
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.TABLE);
        } catch (InterruptedException e) {
            // On interruption the task is marked failed, and the finally still calls finishCheck
            // before the wrapped exception leaves run.
            hoJobTaskService.fail(hoJobTask.getId());
            throw new RuntimeException(e);
        } finally {
            hoJobTaskService.finishCheck(hoJobTask.getId(), hoJobTmpList);
        }
    }

    private void execTmp(List<HoJobTmp> hoJobTmpList, BaseEnum.JobTmpType jobTmpType) throws InterruptedException {
        List<HoJobTmp> execList = hoJobTmpList.stream().filter(f -> jobTmpType.getCode().equals(f.getType())).collect(Collectors.toList());
        if (execList.isEmpty()) {
            return;
        }
        // One count per TABLE object. For example, 4 tables give a count of 4, and await returns
        // after the fourth countDown, which each ExecJobCheckObjectRunnable makes in its own
        // finally.
        CountDownLatch latch = new CountDownLatch(execList.size());
        for (HoJobTmp hoJobTmp : execList) {
            ThreadMainPool.submit(new ExecJobCheckObjectRunnable(latch, jobTmpType, hoJob, hoJobTask, hoJobTmp));
        }
        System.out.println("当前计数:" + latch.getCount());
        latch.await();
        System.out.println("所有任务已完成");
    }
}
