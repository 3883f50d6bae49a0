/*
 * Runs every temporary object of one job task on the main thread pool, one object type at a time
 * in a fixed order: sequences, tables, views, procedures, then FLIP_FLOP. Objects of the same type
 * run in parallel, and the next type starts only after a latch shows that all of them are done.
 * The task is always marked finished at the end, and is also marked failed if the wait is
 * interrupted.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class ExecJobOneRunnable implements Runnable {

    private HoJob hoJob;
    private HoJobTask hoJobTask;
    private List<HoJobTmp> hoJobTmpList;
    private HoJobTaskService hoJobTaskService;

    public ExecJobOneRunnable(HoJob hoJob, HoJobTask hoJobTask, List<HoJobTmp> hoJobTmpList) {
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmpList = hoJobTmpList;
        this.hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
    }

    @Override
    public void run() {
        try {
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.SEQUENCE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.TABLE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.VIEW);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.PROCEDURE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.FLIP_FLOP);
        } catch (InterruptedException e) {
            // Interruption fails the task and rethrows it wrapped; the finally block still marks
            // it finished.
            hoJobTaskService.fail(hoJobTask.getId());
            throw new RuntimeException(e);
        } finally {
            hoJobTaskService.finish(hoJobTask.getId());
        }
    }

    /**
     * Filters objects by type code, submits one ExecJobObjectOneRunnable per match sharing a latch
     * sized to the match count, and blocks until the latch reaches zero; three tables give a latch
     * of 3. With no matches it returns before creating a latch.
     */
    private void execTmp(List<HoJobTmp> hoJobTmpList, BaseEnum.JobTmpType jobTmpType) throws InterruptedException {
        List<HoJobTmp> execList = hoJobTmpList.stream().filter(jobTmp -> jobTmpType.getCode().equals(jobTmp.getType())).collect(Collectors.toList());
        if (execList.isEmpty()) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(execList.size());
        for (HoJobTmp hoJobTmp : execList) {
            ThreadMainPool.submit(new ExecJobObjectOneRunnable(latch, jobTmpType, hoJob, hoJobTask, hoJobTmp));
        }
        latch.await();
    }

}
