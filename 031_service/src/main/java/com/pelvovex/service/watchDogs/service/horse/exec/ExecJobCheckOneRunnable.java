/*
 * Runs a whole job's objects through ExecJobCheckObjectOneRunnable one type at a time, in a fixed
 * order: sequences, tables, views, procedures, then flip-flops. Within a type, every object is
 * submitted to ThreadMainPool at once. The next type starts only after the shared latch for that
 * batch reaches zero. The task is always marked finished at the end, and is marked failed first if
 * the waiting thread is interrupted.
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

public class ExecJobCheckOneRunnable implements Runnable {
    
    private HoJob hoJob;
    private HoJobTask hoJobTask;
    private List<HoJobTmp> hoJobTmpList;
    private HoJobTaskService hoJobTaskService;


    public ExecJobCheckOneRunnable(HoJob hoJob, HoJobTask hoJobTask, List<HoJobTmp> hoJobTmpList) {
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmpList = hoJobTmpList;

        hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
    }

    @Override
    public void run() {
        try {
            // The order holds because each execTmp blocks until its batch is done. For example,
            // with 2 TABLE objects and 1 VIEW object, the view is not submitted until the latch
            // for both tables has reached zero.
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.SEQUENCE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.TABLE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.VIEW);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.PROCEDURE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.FLIP_FLOP);
        } catch (InterruptedException e) {
            hoJobTaskService.fail(hoJobTask.getId());
            throw new RuntimeException(e);
        } finally {
            hoJobTaskService.finish(hoJobTask.getId());
        }
    }

    private void execTmp(List<HoJobTmp> hoJobTmpList, BaseEnum.JobTmpType jobTmpType) throws InterruptedException {
        // Objects are picked by comparing the type's code with getType, so an object whose type
        // matches none of the five is never run.
        List<HoJobTmp> execList = hoJobTmpList.stream().filter(f -> jobTmpType.getCode().equals(f.getType())).collect(Collectors.toList());
        if (execList.isEmpty()) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(execList.size());
        for (HoJobTmp hoJobTmp : execList) {
            ThreadMainPool.submit(new ExecJobCheckObjectOneRunnable(latch, jobTmpType, hoJob, hoJobTask, hoJobTmp));
        }
        latch.await();
    }
}
