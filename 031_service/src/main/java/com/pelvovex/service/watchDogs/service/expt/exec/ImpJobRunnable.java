/*
 * Runs one import job in the same shape as the export runner. A null objId imports every object of
 * the job, and otherwise only the object objId is imported. Each object runs as an
 * ImpJobTaskRunnable on the shared pool while the caller waits on a CountDownLatch until all tasks
 * have counted down. Any Exception marks the job failed and is rethrown wrapped, and finish always
 * runs and logs completion.
 */
package com.pelvovex.service.watchDogs.service.expt.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.expt.ExpLogService;
import com.pelvovex.service.watchDogs.contract.expt.ImpJobService;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.mapper.mbg.ImpJobMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpJobRunnable implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(ImpJobRunnable.class);

    private Long id;
    private Long objId;
    private ExpLogService expLogService;
    private ImpJobService impJobService;
    private ImpJobMapper impJobMapper;
    private ExpJobService expJobService;

    private Executor asyncExecutor;

    public ImpJobRunnable(Long id, Long objId){
        this.id = id;
        this.objId = objId;
        impJobService = SpringUtil.getBean(ImpJobService.class);
        expLogService = SpringUtil.getBean(ExpLogService.class);
        expJobService = SpringUtil.getBean(ExpJobService.class);
        asyncExecutor = ThreadMainPool.getPool();
        impJobMapper = SpringUtil.getBean(ImpJobMapper.class);
    }

    @Override
    public void run() {
        try {
            WebSocketUtils.pushExpJobTaskSpeed(id,0,3);
            // 获取任务的所有子任务
            if (objId == null) {
                // Old logs are cleared through ExpLogService, the same service the export runner
                // uses, before the job's objects are reloaded and updateListStatus is applied.
                expLogService.deleteByJobId(id);
                List<ImpJobTmp> impJobTmpList = impJobService.selectTage(id);
                impJobMapper.updateListStatus(id);
                // The count equals the number of objects. For example, 5 objects need 5 countDown
                // calls, one from each task's finally block, before await returns, and 0 objects
                // return at once.
                CountDownLatch latch = new CountDownLatch(impJobTmpList.size());
                for (ImpJobTmp impJobTmp : impJobTmpList) {
                    Runnable task = new ImpJobTaskRunnable(latch, id, impJobTmp);
                    // 使用线程池执行任务
                    asyncExecutor.execute(task);
                }
                latch.await();
            } else {
                LogExpUtil.debug("------手动执行------", id,objId);
                // Manual run of one object, with a single-count latch for that one task.
                ImpJobTmp impJobTmp = impJobService.selectOneById(id,objId);
                CountDownLatch latch = new CountDownLatch(1);
                Runnable task = new ImpJobTaskRunnable(latch, id, impJobTmp);
                // 使用线程池执行任务
                asyncExecutor.execute(task);
                latch.await();
            }
        } catch (Exception e) {
            // Any failure here, such as a failed lookup or an interrupted wait, marks the job
            // failed. It is rethrown unchecked because run cannot throw checked exceptions.
            impJobService.fail(id);
            throw new RuntimeException(e);
        }finally {
            // Runs after both success and failure, so finish is recorded even when fail was called
            // first.
            impJobService.finish(id,objId);
            log.info("------导入任务全部完成------");
        }

    }
}
