/*
 * Runs one export job, either for every object of the job or, when objId is given, for that single
 * object. Each object becomes an ExpJobTaskRunnable on the shared thread pool, and the calling
 * thread blocks on a CountDownLatch until every task has counted it down. Services and the pool
 * are looked up from the Spring context in the constructor, so instances can only be built once
 * that context is up. The job is always marked finished at the end, and an interrupted wait first
 * marks it failed.
 */
package com.pelvovex.service.watchDogs.service.expt.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.expt.ExpLogService;
import com.pelvovex.service.watchDogs.data.model.ExpJobTmp;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpJobQuestMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpJobRunnable implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(ExpJobRunnable.class);

    private Long id;

    private Long objId;

    private ExpLogService expLogService;

    private ExpJobService expJobService;

    private ExpJobQuestMapper expJobQuestMapper;

    private Executor asyncExecutor;

    public ExpJobRunnable(Long id, Long objId){
        this.id = id;
        this.objId = objId;
        expJobService = SpringUtil.getBean(ExpJobService.class);
        expLogService = SpringUtil.getBean(ExpLogService.class);
        asyncExecutor = ThreadMainPool.getPool();
        expJobQuestMapper = SpringUtil.getBean(ExpJobQuestMapper.class);
    }

    @Override
    public void run() {
        try{
            WebSocketUtils.pushExpJobTaskSpeed(id,0,3);
            // A null objId runs the whole job: the job's old logs are deleted, all its objects are
            // loaded and updateListStatus is applied before any task is submitted.
            if (objId == null) {
                expLogService.deleteByJobId(id);
                List<ExpJobTmp> expJobTmpList = expJobService.selectTage(id);
                expJobQuestMapper.updateListStatus(id);
                // One count per object, and each task counts down in its finally block. With 3
                // objects, await returns once all 3 have ended, whether they succeeded or failed.
                // An empty list gives a count of 0, so await returns at once.
                CountDownLatch latch = new CountDownLatch(expJobTmpList.size());

                for (ExpJobTmp expJobTmp : expJobTmpList) {
                    Runnable task = new ExpJobTaskRunnable(latch, id, expJobTmp);
                    // 使用线程池执行任务
                    asyncExecutor.execute(task);
                }
                latch.await();
            } else {
                // Manual run of one object: a single-count latch makes this thread wait for just
                // that task.
                LogExpUtil.debug("------手动执行------", id,objId);
                ExpJobTmp expJobTmp = expJobService.selectOneById(id,objId);
                CountDownLatch latch = new CountDownLatch(1);
                Runnable task = new ExpJobTaskRunnable(latch, id, expJobTmp);
                // 使用线程池执行任务
                asyncExecutor.execute(task);
                latch.await();
            }
        } catch (InterruptedException e) {
            // Only an interrupted wait reaches this catch. Runtime errors from the service calls
            // skip fail and propagate, but finish still runs in the finally block.
            expJobService.fail(id);
            throw new RuntimeException(e);
        }finally {
            expJobService.finish(id,objId);
        }
    }



}
