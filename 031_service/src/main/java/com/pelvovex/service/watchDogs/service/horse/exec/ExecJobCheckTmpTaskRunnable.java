/*
 * Runs one step of a manual check for a single temporary object; the step's sort value picks the
 * stage where work stops. It loads the job and its source and target data sources and marks the
 * step running. It then goes through the stages in order: open the source, open the target, read
 * metadata, check table or primary key, and finally either migrate table data or run the step's
 * SQL on the target. Each stage returns as soon as the sort matches it, so every earlier stage
 * runs first as a prerequisite. Each stage's finally block calls checkAllStatus, and the last
 * stage closes both connections and calls checkStatus.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.check.HoCheckMetaDataService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Built per step with the step and its parent objects; services come from SpringUtil, so the
 * Spring application context must already be available when the constructor runs.
 */
@Slf4j
public class ExecJobCheckTmpTaskRunnable implements Runnable {

    private HoJobTask hoJobTask;

    private HoJobTmp hoJobTmp;

    private HoJobTmpTask hoJobTmpTask;

    private HoJobService hoJobService;

    private HoJobTaskService hoJobTaskService;

    private HoJobTmpTaskService hoJobTmpTaskService;

    private RaDataSourceService raDataSourceService;

    /**
     * Assigned in run from the target pool, so it stays null until the target connection stage
     * succeeds.
     */
    private HoMetaDataSourceService destmetaDataService;

    /**
     * Assigned in run from the source pool before any later stage can use it.
     */
    private HoMetaDataSourceService srcmetaDataService;

    private HoCheckTempService hoCheckTempService;

    private HoCheckMetaDataService hoCheckMetaDataService;


    public ExecJobCheckTmpTaskRunnable(HoJobTask hoJobTask, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask) {
        this.hoJobTask = hoJobTask;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTmpTask = hoJobTmpTask;
        hoJobService = SpringUtil.getBean(HoJobService.class);
        hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
        hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        hoCheckTempService = SpringUtil.getBean(HoCheckTempService.class);
        hoCheckMetaDataService = SpringUtil.getBean(HoCheckMetaDataService.class);
    }


    @Override
    public void run() {
        LogHoUtil.debug("-------手动执行-------", hoJobTmpTask.getId());
        // The job is dereferenced right away without a null check, so the task's job id must point
        // to an existing job.
        HoJob hoJob = hoJobService.selectByPrimaryKey(hoJobTask.getJobId());
        Connection connSrc = null;
        Connection connDest = null;
        RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
        RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        // The step is marked running before any connection attempt, so even a failed source
        // connection leaves a run on record.
        hoJobTmpTaskService.runing(hoJobTmpTask.getId());
        try {
            // DbPoolManager supplies both a pooled DataSource for the metadata service and a
            // Connection for this run from the same data source record.
            DataSource srcdataSource = DbPoolManager.getDbPool(srcDataSource);
            connSrc = DbPoolManager.getConn(srcDataSource);
            srcmetaDataService = new HoMetaDataSourceServiceImpl(srcdataSource);
            // For the SCHEMA_SRC_CONN step, opening the source is the whole check, so it succeeds
            // and stops here.
            if (Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN.getSort())) {
                // 创建源库连接的步骤
                hoJobTmpTaskService.checkSuccess(hoJobTmpTask.getId());
                closeConns(connSrc, connDest);
                return;
            }
        } catch (Exception e) {
            LogHoUtil.error("创建源库连接失败：\n" + e, hoJobTmpTask.getId());
            hoJobTmpTaskService.checkFail(hoJobTmpTask.getId());
            closeConns(connSrc, connDest);
            return;
        } finally {
            // Runs on every exit from this stage: the success return, the failure return, and when
            // execution falls through to the target stage.
            hoJobTmpTaskService.checkAllStatus(hoJobTmpTask.getId());
        }

        try {
            DataSource destdataSource = DbPoolManager.getDbPool(destDataSource);
            connDest = DbPoolManager.getConn(destDataSource);
            destmetaDataService = new HoMetaDataSourceServiceImpl(destdataSource);
            // For the SCHEMA_DEST_CONN step, opening the target is the whole check; by now the
            // source stage has already succeeded.
            if (Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN.getSort())) {
                // 创建目标库连接的步骤
                hoJobTmpTaskService.checkSuccess(hoJobTmpTask.getId());
                closeConns(connSrc, connDest);
                return;
            }
        } catch (Exception e) {
            LogHoUtil.error("创建目标库连接失败：\n" + e, hoJobTmpTask.getId());
            hoJobTmpTaskService.checkFail(hoJobTmpTask.getId());
            closeConns(connSrc, connDest);
            return;
        } finally {
            hoJobTmpTaskService.checkAllStatus(hoJobTmpTask.getId());
        }
        // The metadata step reads table info for this job and object through
        // hoCheckMetaDataService, with 1 as the last argument, and never reaches the later stages.
        if (Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.METADATA_INFO.getSort())) {
            // 获取元数据步骤
            try {
                hoCheckMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(), 1);
                LogHoUtil.info("获取元数据成功。", hoJobTmpTask.getId());
                hoJobTmpTaskService.checkSuccess(hoJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取元数据失败。\n" + e, hoJobTmpTask.getId());
                hoJobTmpTaskService.checkFail(hoJobTmpTask.getId());
                return;
            } finally {
                hoJobTmpTaskService.checkAllStatus(hoJobTmpTask.getId());
                closeConns(connSrc, connDest);
            }
            return;
        }
        try {
            // Because && binds tighter than ||, a SELECT_TABLE_EXIST step matches only for TABLE
            // objects, but a CHECK_PRIMARY_EXIST step matches for any object type.
            if (Objects.equals(hoJobTmpTask.getJobTmpType(), BaseEnum.JobTmpType.TABLE.getCode())
                    && Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.SELECT_TABLE_EXIST.getSort())
                    ||
                    Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.CHECK_PRIMARY_EXIST.getSort())
            ) {
                // 表单独行查校验
                if (hoJobTmpTaskService.execTable(hoJobTmp, hoJob, hoJobTask, srcmetaDataService, destmetaDataService)) {
                    // 表校验成功更新状态
                    hoCheckTempService.updateCheckStatusById(hoJob.getId(), hoJobTask.getId(), hoJobTmp.getId());
                    // On a passing check the result is written through hoCheckTempService; the
                    // step itself is not marked successful on this path, and only checkAllStatus
                    // in the finally block runs for it.
                    hoCheckTempService.success(hoJob.getId(), hoJobTmp.getId());
                    closeConns(connSrc, connDest);
                    return;
                }
                // A false result from execTable fails the step without writing an error log.
                hoJobTmpTaskService.checkFail(hoJobTmpTask.getId());
                closeConns(connSrc, connDest);
                return;
            }
        } catch (Exception e) {
            LogHoUtil.error("数据校验失败：\n" + e, hoJobTmpTask.getId());
            hoJobTmpTaskService.checkFail(hoJobTmpTask.getId());
            closeConns(connSrc, connDest);
            return;
        } finally {
            hoJobTmpTaskService.checkAllStatus(hoJobTmpTask.getId());
        }
        // Every step not matched above ends here, as either the table data migration or a plain
        // SQL statement.
        try {
            // 其他步骤
            if (Objects.equals(hoJobTmpTask.getJobTmpType(), BaseEnum.JobTmpType.TABLE.getCode())
                    && Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.TABLE_DATA.getSort())) {
                // Runs synchronously on this thread, so its outcome can be read from the step's
                // log as soon as it returns.
                ExecCheckDataMigrationRunnable taskRunnable = new ExecCheckDataMigrationRunnable(hoJob, hoJobTmp, hoJobTmpTask);
                taskRunnable.run();
                // Success is decided from the log entries recorded for the step, not from an
                // exception.
                if (hoJobTmpTaskService.checkStatusByLog(hoJobTmpTask.getId())) {
                    hoJobTmpTaskService.success(hoJobTmpTask.getId());
                } else {
                    hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                }
            }
             else {
                // The SQL runs on the target connection with the target schema and object names
                // taken from hoJobTmp.
                String sql = hoJobTmpTask.getSql();
                try {
                    hoJobTaskService.ddlExecutor(connDest, sql, hoJobTmp.getDestSchemaName(),
                            hoJobTmp.getDestObjectName());
                    LogHoUtil.info("执行sql成功。\n" + sql, hoJobTmpTask.getId());
                    hoJobTmpTaskService.success(hoJobTmpTask.getId());
                } catch (SQLException e) {
                    LogHoUtil.error("执行sql错误：\n" + sql, hoJobTmpTask.getId());
                    hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                }
            }
        } catch (Exception e) {
            LogHoUtil.error(e.toString(), hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            return;
        } finally {
            // Each connection is closed only if it was opened; a close failure is printed and does
            // not stop checkStatus from running.
            closeConns(connSrc, connDest);
            hoJobTmpTaskService.checkStatus(hoJobTmpTask.getId());
        }
    }

    private void closeConns(Connection connSrc, Connection connDest) {
        try {
            if (connSrc != null) {
                connSrc.close();
            }
            if (connDest != null) {
                connDest.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
