/*
 * Runs one connectivity check for a job object on a worker thread. It first refreshes the object's
 * table metadata and reloads the object, then opens and closes a connection to the source data
 * source and then to the target. Each attempt is recorded as a sub-task marked success or fail. A
 * failed connection marks the sub-task and the object as failed and returns early, so the target
 * is only tried after the source succeeds. Whatever the outcome, the outer finally reads the job's
 * speed, pushes it over websocket for the job, and counts down the shared latch.
 */
package com.pelvovex.service.watchDogs.service.horse.exec.config;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecCheckObjectRunnable implements Runnable {

    /**
     * Shared with whoever waits for a batch of these runnables; run() counts it down exactly once,
     * in its outer finally, on every exit path including early returns and thrown exceptions.
     */
    private CountDownLatch latch;
    private BaseEnum.JobTmpType jobTmpType;
    private HoJob hoJob;
    private HoJobTask hoJobTask;
    private HoJobTmp hoJobTmp;
    private HoJobTaskService hoJobTaskService;
    private HoJobTempService hoJobTempService;
    private HoJobTmpTaskService hoJobTmpTaskService;
    private HoMetaDataService hoMetaDataService;
    private RaDataSourceService raDataSourceService;

    /**
     * The five services are fetched from the Spring context here, so the context must already be
     * running when this runnable is constructed; hoJob, hoJobTask and hoJobTmp are used in run()
     * without null checks.
     */
    public ExecCheckObjectRunnable(CountDownLatch latch, BaseEnum.JobTmpType jobTmpType, HoJob hoJob, HoJobTask hoJobTask, HoJobTmp hoJobTmp) {
        this.latch = latch;
        this.jobTmpType = jobTmpType;
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
        this.hoJobTempService = SpringUtil.getBean(HoJobTempService.class);
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        this.hoMetaDataService = SpringUtil.getBean(HoMetaDataService.class);
        this.raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
    }

    @Override
    public void run() {
        // Metadata is refreshed before the object is reloaded, so the reloaded hoJobTmp carries
        // the schema names that the two connection sub-tasks are created with.
        try {
            // 获取表信息
            hoMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(), 1);
            // 重新获取对象
            this.hoJobTmp = hoJobTempService.selectById(hoJob.getId(), hoJobTmp.getId());

            // 测试源库连接
            HoJobTmpTask srcJobTmpTask = hoJobTmpTaskService.create(hoJobTask, hoJobTmp, null, hoJobTmp.getSrcSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN);
            // The connection is only opened to prove the source is reachable; it is closed in the
            // finally block whether the check passed or failed.
            Connection connSrc = null;
            try {
                RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
                connSrc = DbPoolManager.getConn(srcDataSource);
                LogHoUtil.info("获取源库连接成功。", srcJobTmpTask.getId());
                hoJobTmpTaskService.success(srcJobTmpTask.getId());
            } catch (Exception e) {
                // The return skips the target check, but the outer finally still runs, so speed is
                // still pushed and the latch is still released.
                LogHoUtil.error("获取源库连接失败。\n" + e, srcJobTmpTask.getId());
                hoJobTmpTaskService.fail(srcJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            } finally {
                if (connSrc != null) {
                    connSrc.close();
                }
            }

            // 测试目标库连接
            HoJobTmpTask destJobTmpTask = hoJobTmpTaskService.create(hoJobTask, hoJobTmp, null, hoJobTmp.getDestSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN);
            // Reached only when the source check succeeded; the same success, fail and close
            // handling applies to the target connection.
            Connection connDest = null;
            try {
                RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
                connDest = DbPoolManager.getConn(destDataSource);
                LogHoUtil.info("获取目标库连接成功。", destJobTmpTask.getId());
                hoJobTmpTaskService.success(destJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取目标库连接失败。\n" + e, destJobTmpTask.getId());
                hoJobTmpTaskService.fail(destJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            } finally {
                if (connDest != null) {
                    connDest.close();
                }
            }

            // Reaching this point means both connections were obtained, and the object is marked
            // successful.
            boolean jobTmpStatus = true;
            if (jobTmpStatus) {
                // 成功
                hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
            } else {
                // 失败
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
            }
        } catch (Exception e) {
            // Covers failures outside the two connection checks, such as the metadata refresh, the
            // reload, sub-task creation or closing a connection; the object is marked failed
            // before the wrapped exception is rethrown.
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
            log.error("任务id: {}, 对象id: {}", hoJob.getId(), hoJobTmp.getId());
            throw new RuntimeException(e);
        } finally {
            // 获取任务信息
            try {
                JobSpeedVo response = (JobSpeedVo) hoJobTaskService.speed(hoJob.getId()).get("data");
                // 发送任务执行信息
                WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(), response.getSpeed(), response.getStatus());
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            // 减少计数器
            latch.countDown();
        }
    }

    private void execTable() {
        boolean jobTmpStatus = true;
        if (jobTmpStatus) {
            // 成功
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } else {
            // 失败
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }
}
