/*
 * Runs a full migration of one job task. It sizes the migration pool from the job's parallel,
 * write and read counts, registers the task with the time estimator, and processes the temporary
 * objects by type in a fixed order. Each type is submitted to the HO pool in parallel, awaited
 * through a latch, and then followed by foreign key creation through the async service. The
 * finally block marks the task finished, unregisters the estimator, clears the finish time if the
 * HO pool reports termination, and logs the elapsed time.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.contract.async.AsyncService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoTmpTaskLogService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMigrationPool;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecJobRunnable implements Runnable{
    private HoJob hoJob;
    private HoJobTask hoJobTask;
    private List<HoJobTmp> hoJobTmpList;
    private HoJobTaskService hoJobTaskService;
    private HoJobTempService hoJobTempService;
    private AsyncService asyncService;
    private HoTmpTaskLogService hoTmpTaskLogService;
    /**
     * Passed unchanged to every ExecJobObjectRunnable and to createForeign.
     */
    private boolean execAll;
    private MigrationTimeEstimatorManager estimatorManager;

    public ExecJobRunnable(HoJob hoJob, HoJobTask hoJobTask, List<HoJobTmp> hoJobTmpList, boolean execAll) {
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmpList = hoJobTmpList;
        this.hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
        this.hoJobTempService = SpringUtil.getBean(HoJobTempService.class);
        this.asyncService = SpringUtil.getBean(AsyncService.class);
        this.hoTmpTaskLogService = SpringUtil.getBean(HoTmpTaskLogService.class);
        this.execAll = execAll;
        this.estimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
    }

    @Override
    public void run() {
        // init and setParallelCount both get the job's three counts before any object is
        // submitted.
        ThreadMigrationPool.init(hoJob.getParallelCount(), hoJob.getWriteCount(), hoJob.getReadCount());
        ThreadMigrationPool.setParallelCount(hoJob.getParallelCount(), hoJob.getWriteCount(), hoJob.getReadCount());
        long startTime = System.currentTimeMillis();
        // Registered with the whole object list before execution begins; the unRegister in finally
        // pairs with it on every exit.
        estimatorManager.register(hoJob.getId(), hoJobTask.getId(), true, hoJobTmpList, false);

        try {
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.SEQUENCE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.TABLE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.VIEW);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.PROCEDURE);
            execTmp(hoJobTmpList, BaseEnum.JobTmpType.FLIP_FLOP);
        } catch (Exception e) {
            hoJobTaskService.fail(hoJobTask.getId());
            log.error(e.getMessage(),e);
            throw new RuntimeException(e);
        } finally {
            hoJobTaskService.finish(hoJobTask.getId());
            estimatorManager.unRegister(hoJob.getId(),false);
            // When the HO pool reports it was terminated, the task's finish time is cleared after
            // finish has run.
            if (ThreadHOPool.getIsTerminated()) {
                hoJobTaskService.updateFinishTimeNull(hoJobTask.getId());
            }

            // Elapsed milliseconds are measured from after the pool setup, so the setup time is
            // not included.
            log.info("【jobId={}】统计任务执行耗时：{}", hoJob.getId(), System.currentTimeMillis() - startTime);
        }
    }

    private void execTmp(List<HoJobTmp> hoJobTmpList, BaseEnum.JobTmpType jobTmpType) throws InterruptedException {
        // A null or empty list returns at once, and so does a type with no matching objects.
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return;
        }
        List<HoJobTmp> execList = hoJobTmpList.stream().filter(jobTmp -> jobTmpType.getCode().equals(jobTmp.getType())).collect(Collectors.toList());
        if (CollectionUtil.isEmpty(execList)) {
            return;
        }

        // Tables are sorted by ascending row count so the smallest are submitted first; tables of
        // 500, 10 and 2000 rows go in the order 10, 500, 2000.
        if (BaseEnum.JobTmpType.TABLE.getCode().equals(jobTmpType.getCode())) {
            Collections.sort(execList, Comparator.comparingLong(HoJobTmp::getTableRows));
        }
        CountDownLatch latch = new CountDownLatch(execList.size());
        for (HoJobTmp hoJobTmp : execList) {
            ThreadHOPool.submit(new ExecJobObjectRunnable(latch, jobTmpType, hoJob, hoJobTask, hoJobTmp,execAll));
        }
        latch.await();
        // Runs once per type, only after the latch shows that every object of that type has
        // finished.
        asyncService.createForeign(execList,hoJob,hoJobTask,execAll);
    }
}
