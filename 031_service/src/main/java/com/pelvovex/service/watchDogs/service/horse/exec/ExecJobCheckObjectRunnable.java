/*
 * Checks one migrated object of a job as a chain of recorded steps, on a worker thread, while the
 * submitting thread waits on a shared CountDownLatch. The object row is reloaded first. Then a
 * source connection test, a target connection test and a metadata fetch each get their own step
 * record, marked success or fail through HoJobTmpTaskService, and any failed step marks the object
 * failed and stops. Only TABLE objects go on to execTable, whose boolean result decides between
 * recording success and marking all checks failed. Whatever happens, job progress is pushed over
 * the websocket and the latch is counted down.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.check.HoCheckMetaDataService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.check.HoCheckMetaDataServiceImpl;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecJobCheckObjectRunnable implements Runnable {
    /**
     * Shared with the submitting thread and counted down exactly once per run, in the outer
     * finally, so that thread's await returns even when a step fails, returns early or throws.
     */
    private CountDownLatch latch;
    /**
     * Only TABLE leads on to execTable; for any other type, run stops after the metadata step.
     */
    private BaseEnum.JobTmpType jobTmpType;
    private HoJob hoJob;
    private HoJobTask hoJobTask;
    /**
     * Replaced in run by the row read from the database, so the instance passed in only has to
     * carry a valid id.
     */
    private HoJobTmp hoJobTmp;
    private HoJobTaskService hoJobTaskService;
    private HoJobTempService hoJobTempService;
    private HoJobTmpTaskService hoJobTmpTaskService;

    private RaDataSourceService raDataSourceService;

    private RaFileService raFileService;

    private HoMetaDataSourceService destmetaDataService;

    private HoMetaDataSourceService srcmetaDataService;

    private HoCheckMetaDataService hoCheckMetaDataService;
    private RaDataSourceMapper raDataSourceMapper;

    private HoJobTempCustomMapper hoJobTempCustomMapper;

    private HoCheckTempService hoCheckTempService;

    private HoCheckMetaDataServiceImpl hoCheckMetaDataServiceImpl;

    private String path = "./tmp";

    /**
     * Keeps the job, task and object and looks up the service beans from the Spring context. The
     * instance must therefore be built after the context is up.
     */
    public ExecJobCheckObjectRunnable(CountDownLatch latch, BaseEnum.JobTmpType jobTmpType, HoJob hoJob, HoJobTask hoJobTask,
                                      HoJobTmp hoJobTmp) {
        this.latch = latch;
        this.jobTmpType = jobTmpType;
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmp = hoJobTmp;

        hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
        raFileService = SpringUtil.getBean(RaFileService.class);
        hoJobTempService = SpringUtil.getBean(HoJobTempService.class);
        hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        raDataSourceMapper = SpringUtil.getBean(RaDataSourceMapper.class);
        hoCheckMetaDataService = SpringUtil.getBean(HoCheckMetaDataService.class);
        hoJobTempCustomMapper = SpringUtil.getBean(HoJobTempCustomMapper.class);
        hoCheckTempService = SpringUtil.getBean(HoCheckTempService.class);
        hoCheckMetaDataServiceImpl = SpringUtil.getBean(HoCheckMetaDataServiceImpl.class);
    }

    @Override
    public void run() {
        // The object is reloaded before any step, so the schema names used for the step records
        // come from the stored row rather than the passed-in copy.
        try {

            // 查询任务
            hoJobTmp = hoJobTempService.selectById(hoJob.getId(), hoJobTmp.getId());
            // 获取源库连接
            HoJobTmpTask srcJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null,
                    hoJobTmp.getSrcSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN);
            // Each step record is created before its work starts, so a failure still leaves a
            // record for checkFail to mark.
            LogHoUtil.debug("-------对象手动执行源库链接-------", srcJobTmpTask.getId());
            Connection connSrc = null;
            // The connection is opened only to prove the source is reachable. It is closed again
            // in the finally below, and nothing else uses it.
            try {
                RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
                DataSource dataSource = DbPoolManager.getDbPool(srcDataSource);
                connSrc = dataSource.getConnection();
                LogHoUtil.info("----获取源库连接成功----", srcJobTmpTask.getId());
                hoJobTmpTaskService.checkSuccess(srcJobTmpTask.getId());
            } catch (Exception e) {
                // On failure, the step and the whole object are marked failed and run returns. The
                // outer finally still pushes progress and counts down the latch.
                LogHoUtil.error("----获取源库连接失败----\n" + e, srcJobTmpTask.getId());
                hoJobTmpTaskService.checkFail(srcJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            } finally {
                try {
                    if (connSrc != null) {
                        connSrc.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // 获取目标库连接
            HoJobTmpTask destJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null,
                    hoJobTmp.getDestSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN);
            LogHoUtil.debug("-------对象手动执行目标链接-------", destJobTmpTask.getId());
            Connection connDest = null;
            // Same reachability test for the target connection id. It is reached only when the
            // source test passed.
            try {
                RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
                DataSource dataSource = DbPoolManager.getDbPool(destDataSource);
                connDest = dataSource.getConnection();
                LogHoUtil.info("----获取目标库连接成功----", destJobTmpTask.getId());
                hoJobTmpTaskService.checkSuccess(destJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("----获取目标库连接失败----\n" + e, destJobTmpTask.getId());
                hoJobTmpTaskService.checkFail(destJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            } finally {
                try {
                    if (connDest != null) {
                        connDest.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // 获取元数据
            HoJobTmpTask dataJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null,
                    hoJobTmp.getDestSchemaName(), BaseEnum.JobTmpTaskEnum.METADATA_INFO);
            // This step record is keyed by the destination schema name. After getTableInfo, the
            // object row is read again so that execTable works on the row as it stands after the
            // metadata fetch.
            try {
                hoCheckMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(), 1);
                hoJobTmp = hoJobTempService.selectById(hoJob.getId(), hoJobTmp.getId());
                LogHoUtil.info("----获取元数据成功----", dataJobTmpTask.getId());
                hoJobTmpTaskService.checkSuccess(dataJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("----获取元数据失败----\n" + e, dataJobTmpTask.getId());
                hoJobTmpTaskService.checkFail(dataJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            }

            // Non-TABLE objects end here with only their connection and metadata steps recorded;
            // no success or failure is written for the object itself.
            if (jobTmpType.equals(BaseEnum.JobTmpType.TABLE)) {
                // A true result updates the check status and records success for the object; false
                // marks all its checks failed.
                if (hoJobTmpTaskService.execTable(hoJobTmp, hoJob, hoJobTask, srcmetaDataService, destmetaDataService)) {
                    hoCheckTempService.updateCheckStatusById(hoJob.getId(), hoJobTask.getId(), hoJobTmp.getId());
                    hoCheckTempService.success(hoJob.getId(), hoJobTmp.getId());
                } else {
                    hoJobTempService.checkAllFail(hoJob.getId(), hoJobTmp.getId());
                }
            }
        } catch (Exception e) {
            // Any other exception marks the object's check failed, logs the job and object ids,
            // and is rethrown wrapped once the finally below has run.
            hoJobTempService.checkFail(hoJob.getId(), hoJobTmp.getId());
            log.error("任务id: {}, 对象id: {}", hoJob.getId(), hoJobTmp.getId());
            throw new RuntimeException(e);
        } finally {
            // Errors in the progress push are swallowed so that the countDown after them is always
            // reached. The cast expects the map's data entry to be a JobSpeedVo.
            try {
                Map<String, Object> execute = hoJobTaskService.checkspeed(hoJob.getId());
                JobSpeedVo response = (JobSpeedVo) execute.get("data");
                WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(), response.getSpeed(), response.getStatus());
            } catch (Exception e) {
                e.printStackTrace();
            }
            latch.countDown();
        }
    }
}
