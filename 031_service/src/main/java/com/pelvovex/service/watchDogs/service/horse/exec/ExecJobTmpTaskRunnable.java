/*
 * Runs one step of a job object by hand, choosing the work from the step's sort value. The step
 * can be a source connection check, a target connection check, a metadata fetch, a table data
 * migration, or, for any other step, the step's stored SQL run as DDL on the target. Every branch
 * first marks the step running and then records success, failure or warning. Each branch ends with
 * checkStatus in a finally block and returns, so only one branch ever runs. The data migration
 * branch runs ExecDataMigrationRunnable on this same thread, between registering and unregistering
 * a time estimator.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.type.WarnCodeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoTaskLogService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMigrationPool;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimator;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecJobTmpTaskRunnable implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ExecJobTmpTaskRunnable.class);
    private HoJobTask hoJobTask;
    private HoJobTmp hoJobTmp;
    private HoJobTmpTask hoJobTmpTask;
    private HoJobService hoJobService;
    private HoJobTaskService hoJobTaskService;
    private HoJobTmpTaskService hoJobTmpTaskService;
    /**
     * May be null. Only Boolean.TRUE counts as resume when the estimator is registered, but the
     * raw value is passed on to ExecDataMigrationRunnable.
     */
    private Boolean isResume;
    private MigrationTimeEstimatorManager migrationTimeEstimatorManager;
    private HoTaskLogService hoTaskLogService;
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;
    /**
     * All services except HoMetaDataService are looked up from the Spring context here rather than
     * in run, so a live context is needed when the task is built.
     */
    public ExecJobTmpTaskRunnable(HoJobTask hoJobTask, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask,Boolean isResume){
        this.hoJobTask = hoJobTask;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTmpTask = hoJobTmpTask;
        this.hoJobService = SpringUtil.getBean(HoJobService.class);
        this.hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        this.isResume = isResume;
        this.migrationTimeEstimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
        this.hoTaskLogService = SpringUtil.getBean(HoTaskLogService.class);
        this.hoJobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);
    }

    @Override
    public void run() {
        LogHoUtil.debug("-------手动执行-------",hoJobTmpTask.getId());
        HoJob hoJob = hoJobService.selectByPrimaryKey(hoJobTask.getJobId());
        // The pool is set up from the job's parallel, write and read counts before dispatch, even
        // for branches that migrate no data.
        ThreadMigrationPool.init(hoJob.getParallelCount(),hoJob.getWriteCount(),hoJob.getReadCount());
        // Marks the step running before any branch, so every later success or fail call moves the
        // step away from the running state.
        hoJobTmpTaskService.runing(hoJobTmpTask.getId());
        if (Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN.getSort())){
            // The connection is opened and closed at once by try-with-resources; it only proves
            // that the pool can supply one.
            try(Connection conn = DbPoolManager.getConn(hoJob.getSourceConnectionId())){
                LogHoUtil.info("获取源库连接成功。",hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } catch (Exception e){
                LogHoUtil.error("创建源库连接失败：\n" + e,hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(),e.getMessage());
            } finally {
                hoJobTmpTaskService.checkStatus(hoJobTmpTask.getId());
            }
            return;
        } else if (Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN.getSort())){
            try(Connection conn = DbPoolManager.getConn(hoJob.getTargetConnectionId())){
                LogHoUtil.info("获取目标库连接成功。",hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } catch (Exception e){
                LogHoUtil.error("创建目标库连接失败：\n" + e,hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(),e.getMessage());
            } finally {
                hoJobTmpTaskService.checkStatus(hoJobTmpTask.getId());
            }
            return;
        } else if (Objects.equals(hoJobTmpTask.getSort(), BaseEnum.JobTmpTaskEnum.METADATA_INFO.getSort())){
            try {
                HoMetaDataService hoMetaDataService = SpringUtil.getBean(HoMetaDataService.class);
                hoMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(),1);
                LogHoUtil.info("获取元数据成功。",hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId());
            }    catch (Exception e){
                LogHoUtil.error("获取元数据失败。\n" + e,hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(),e.getMessage());
            } finally {
                hoJobTmpTaskService.checkStatus(hoJobTmpTask.getId());
            }
            return;
        } else if (Objects.equals(hoJobTmpTask.getJobTmpType(),BaseEnum.JobTmpType.TABLE.getCode())
                && Objects.equals(hoJobTmpTask.getSort(),BaseEnum.JobTmpTaskEnum.TABLE_DATA.getSort())){
            try {
                // The estimator is registered for just this one object, wrapped in a
                // single-element list.
                migrationTimeEstimatorManager.register(hoJobTask.getJobId(),hoJobTask.getId(),false, Collections.singletonList(hoJobTmp), Boolean.TRUE.equals(isResume));
                // This stays empty if the migration returns without throwing, so a failure found
                // later by statusByLog carries empty info.
                String errorInfo = "";
                try {
                    ExecDataMigrationRunnable taskRunnable = new ExecDataMigrationRunnable(hoJob, hoJobTmp, hoJobTmpTask, isResume);
                    // run() is called directly, so this thread blocks until the migration
                    // finishes.
                    taskRunnable.run();
                } catch (Exception e){
                    errorInfo = e.getMessage();
                    // The FAIL written here is not final: the status decided by statusByLog below
                    // overwrites it through finish.
                    hoJobTmpTaskMapper.updateStatusById(hoJobTmpTask.getId(), JobStatusEnum.FAIL.getStatus(),new Date());
                }
                // Can be null; the write count is then left unset on the update record.
                MigrationTimeEstimator estimator = migrationTimeEstimatorManager.getEstimator(hoJobTask.getJobId());
                HoJobTmpTask jobTmpTask = new HoJobTmpTask();
                jobTmpTask.setId(hoJobTmpTask.getId());
                jobTmpTask.setFinishTime(new Date());
                if (Objects.nonNull(estimator)){
                    jobTmpTask.setWriteCount(estimator.getWriteCount(hoJobTmpTask.getId()));
                }
                // The final outcome comes from statusByLog over the job task id, object id and
                // step id, not from whether an exception was caught above.
                if (hoJobTmpTaskService.statusByLog(hoJobTmpTask.getJobTaskId(), hoJobTmpTask.getJobTmpId(), hoJobTmpTask.getId())){
                    jobTmpTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
                    jobTmpTask.setInfo("数据迁移成功");
                } else {
                    jobTmpTask.setStatus(JobStatusEnum.FAIL.getStatus());
                    jobTmpTask.setInfo(errorInfo);
                }
                // finish gets a partial record holding only the id, finish time, optional write
                // count, status and info.
                hoJobTmpTaskService.finish(jobTmpTask);
            } catch (Exception e){
                LogHoUtil.error(e.toString(), hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(),e.getMessage());
            }finally {
                hoJobTmpTaskService.checkStatus(hoJobTmpTask.getId());
                // The estimator is unregistered in every case, so a failed run does not leave it
                // registered.
                migrationTimeEstimatorManager.unRegister(hoJobTask.getJobId(),false);
                // When ThreadHOPool reports it has terminated, the job task's finish time is
                // cleared.
                if (ThreadHOPool.getIsTerminated()){
                    hoJobTaskService.updateFinishTimeNull(hoJobTask.getId());
                }
            }
            return;
        }

        // 迁移ddl
        String sql = hoJobTmpTask.getSql();
        try(Connection connDest = DbPoolManager.getConn(hoJob.getTargetConnectionId())){
            hoJobTaskService.ddlExecutor(connDest, sql, hoJobTmp.getDestSchemaName(),hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\n" + "sql:"+ sql, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
        } catch (Exception e){
            // A message that contains any WarnCodeEnum code downgrades the failure to a warning.
            // For example, a "table already exists" message that holds such a code marks the step
            // warn, not fail.
            if (Objects.nonNull(e.getMessage()) && WarnCodeEnum.getCodes().stream().anyMatch(e.getMessage()::contains)){
                hoJobTmpTaskService.warn(hoJobTmpTask.getId(),e.getMessage());
            } else {
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(),e.getMessage());
            }
            // The SQL is logged on both the warning and the failure path.
            LogHoUtil.error("执行sql错误：\n" + sql, hoJobTmpTask.getId());
        } finally {
            hoJobTmpTaskService.checkStatus(hoJobTmpTask.getId());
        }
    }
}
