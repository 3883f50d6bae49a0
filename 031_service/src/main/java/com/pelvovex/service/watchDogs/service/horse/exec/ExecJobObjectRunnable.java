/*
 * Runs the migration of one source database object, such as a sequence, table, view, procedure or
 * trigger, to the target database, and records the progress of every step. `run` first proves that
 * both databases can be reached and reloads the object's metadata, each as a logged step that is
 * started and then marked success or fail. It then dispatches on `jobTmpType` to one `exec*`
 * method, which runs DDL through connections borrowed from `destDbPool`. Each step's outcome is
 * written to its step record and to the object record. The `finally` block of `run` always pushes
 * job speed to the front end and counts down the shared latch, so a waiting coordinator is
 * released.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum.JobTmpTaskEnum;
import com.pelvovex.service.watchDogs.common.type.BaseEnum.JobTmpType;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.type.WarnCodeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.HoTaskLogService;
import com.pelvovex.service.watchDogs.contract.horse.HoTmpTaskLogService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimator;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * One instance handles exactly one object and is meant to run once: `run` reassigns `hoJobTmp` and
 * `destDbPool`, and counts the latch down a single time.
 */
@Slf4j
public class ExecJobObjectRunnable implements Runnable {

    /**
     * Supplied by the caller and decremented exactly once in the `finally` of `run`, on success,
     * on early return and on exception alike.
     */
    private CountDownLatch latch;
    /**
     * Chooses which `exec*` method runs after the three common steps. A type not matched by the
     * dispatch chain gets no object-specific work.
     */
    private JobTmpType jobTmpType;
    private HoJob hoJob;
    private HoJobTask hoJobTask;
    /**
     * Replaced in `run` by a copy re-read from the store after the metadata step. Every `exec*`
     * method therefore sees the DDL and flags that were loaded, not the caller's original
     * instance.
     */
    private HoJobTmp hoJobTmp;

    private HoJobTaskService hoJobTaskService;
    private HoJobTempService hoJobTempService;
    private HoJobTmpTaskService hoJobTmpTaskService;
    private HoMetaDataService hoMetaDataService;
    private HoMetaDataSourceService hoMetaDataSourceService;
    private HoMetaDataSourceService deshoMetaDataSourceService;
    private RaDataSourceService raDataSourceService;
    private MetadataProvider metadataProvider;
    private RaFileService raFileService;
    private HoTmpTaskLogService hoTmpTaskLogService;
    private HoTaskLogService hoTaskLogService;

    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    /**
     * Filled in by step (2) of `run`. Every `exec*` method borrows connections from it with
     * try-with-resources, so they can only run after that step has succeeded.
     */
    private DataSource destDbPool;

    private boolean execAll;

    /**
     * 执行时间预测和管理器
     */
    private MigrationTimeEstimatorManager migrationTimeEstimatorManager;

    /**
     * Keeps the job, task and object passed in and resolves the service beans through hutool's
     * `SpringUtil`. The Spring application context must already be running when an instance is
     * constructed.
     */
    public ExecJobObjectRunnable(CountDownLatch latch, JobTmpType jobTmpType, HoJob hoJob, HoJobTask hoJobTask, HoJobTmp hoJobTmp, boolean execAll) {
        this.latch = latch;
        this.jobTmpType = jobTmpType;
        this.hoJob = hoJob;
        this.hoJobTask = hoJobTask;
        this.hoJobTmp = hoJobTmp;

        this.hoJobTaskService = SpringUtil.getBean(HoJobTaskService.class);
        this.raFileService = SpringUtil.getBean(RaFileService.class);
        this.hoJobTempService = SpringUtil.getBean(HoJobTempService.class);
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        this.hoMetaDataService = SpringUtil.getBean(HoMetaDataService.class);
        this.raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        this.hoTmpTaskLogService = SpringUtil.getBean(HoTmpTaskLogService.class);
        this.execAll = execAll;
        this.migrationTimeEstimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
        this.hoTaskLogService = SpringUtil.getBean(HoTaskLogService.class);
        this.hoJobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);
    }

    @Override
    public void run() {
        // Any exception that escapes the steps below is caught here. This includes an
        // `InterruptedException` rethrown from `execTable` and a `SQLException` from closing a
        // test connection. The object is then marked failed and the exception is rethrown wrapped
        // in a `RuntimeException`.
        try {
            // 更新子任务状态
            this.hoJobTmp.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
            hoJobTempService.updateSelective(this.hoJob.getId(), this.hoJobTmp);
            hoTmpTaskLogService.updateStatus(this.hoJobTask.getId(), this.hoJobTmp.getId(), JobStatusEnum.IN_PROGRESS.getStatus());
            // (1) 获取源库连接
            HoJobTmpTask srcJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.SCHEMA_SRC_CONN);
            hoJobTmpTaskService.start(srcJobTmpTask.getId(), null);
            Connection connSrc = null;
            try {
                // Checked before each step so that a stop request, or an interrupt of this thread,
                // is noticed between steps. The resulting exception lands in the step's catch and
                // is recorded as that step's failure.
                checkInterrupted();
                //获取源库连接
                RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
                // The source connection is opened only to prove the source can be reached. The
                // `finally` below closes it as soon as the step ends.
                connSrc = DbPoolManager.getConn(srcDataSource);
                DataSource desdataSource = null;
                // Builds `hoMetaDataSourceService` from the data source that `hoMetaDataService`
                // returns for the job's source connection id.
                desdataSource = hoMetaDataService.getDataSource(hoJob.getSourceConnectionId());
                hoMetaDataSourceService = new HoMetaDataSourceServiceImpl(desdataSource);
                LogHoUtil.info("获取源库连接成功。", srcJobTmpTask.getId());
                hoJobTmpTaskService.success(srcJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取源库连接失败。\n" + e, srcJobTmpTask.getId());
                hoJobTmpTaskService.fail(srcJobTmpTask.getId(), e.getMessage());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                // This early return still passes through the outer `finally`, so speed is pushed
                // and the latch is counted down even when the source cannot be reached.
                return;
            } finally {
                if (connSrc != null) {
                    // `close` can throw `SQLException`. Because it sits in this `finally`, that
                    // exception goes to the outer catch and fails the object even after the step
                    // itself was recorded as a success.
                    connSrc.close();
                }
            }

            // (2) 获取目标库连接
            HoJobTmpTask destJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.SCHEMA_DEST_CONN);
            hoJobTmpTaskService.start(destJobTmpTask.getId(), null);
            Connection connDest = null;
            try {
                checkInterrupted();
                //获取目标库连接
                RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
                // The pool is kept in a field for the `exec*` methods. The connection taken here
                // is only a reachability test and is closed in the `finally` right after.
                destDbPool = DbPoolManager.getDbPool(destDataSource);
                connDest = destDbPool.getConnection();
                deshoMetaDataSourceService = new HoMetaDataSourceServiceImpl(destDbPool);
                LogHoUtil.info("获取目标库连接成功。", destJobTmpTask.getId());
                hoJobTmpTaskService.success(destJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取目标库连接失败。\n" + e, destJobTmpTask.getId());
                hoJobTmpTaskService.fail(destJobTmpTask.getId(), e.getMessage());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            } finally {
                if (connDest != null) {
                    connDest.close();
                }
            }

            // (3) 获取元数据信息
            Boolean isLoop = hoJobTmp.getIsLoop();
            HoJobTmpTask metaDataJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.METADATA_INFO);
            hoJobTmpTaskService.start(metaDataJobTmpTask.getId(), null);
            try {
                checkInterrupted();
                // The returned value is ignored here. The object is instead re-read from the store
                // once this step succeeds, so whatever this call loads is picked up through that
                // reload.
                hoMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(), 1);
                LogHoUtil.info("获取元数据成功。", metaDataJobTmpTask.getId());
                hoJobTmpTaskService.success(metaDataJobTmpTask.getId());
            } catch (Exception e) {
                // The full stack trace is rendered into a string so the step log holds it. The
                // `fail` record receives only `e.getMessage()`, which may be null.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(baos));
                String exception = baos.toString();
                LogHoUtil.error("获取元数据失败。\n" + exception, metaDataJobTmpTask.getId());
                hoJobTmpTaskService.fail(metaDataJobTmpTask.getId(), e.getMessage());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            }

            // 更新对象信息
            hoJobTmp = hoJobTempService.selectById(hoJob.getId(), hoJobTmp.getId());
            hoJobTmp.setIsLoop(isLoop);
            // Exactly one branch runs. `FLIP_FLOP` maps to `execTrigger`, `PACKAGE` runs an empty
            // method, and any other type does nothing, so the object's status is left as it was
            // before dispatch.
            if (jobTmpType.equals(JobTmpType.SEQUENCE)) execSequence();

            else if (jobTmpType.equals(JobTmpType.TABLE)) execTable();

            else if (jobTmpType.equals(JobTmpType.VIEW)) execView();

            else if (jobTmpType.equals(JobTmpType.PACKAGE)) execPackage();

            else if (jobTmpType.equals(JobTmpType.PROCEDURE)) execProcedure();

            else if (jobTmpType.equals(JobTmpType.FLIP_FLOP)) execTrigger();
        } catch (Exception e) {
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
            log.error("任务id: {}, 对象id: {}", hoJob.getId(), hoJobTmp.getId());
            throw new RuntimeException(e);
        } finally {
            // Runs on every path out of `run`. It reads the job's speed summary from the `data`
            // entry of the service's result map and pushes the speed and status over WebSocket,
            // keyed by the task's job id.
            try {
                JobSpeedVo response = (JobSpeedVo) hoJobTaskService.speed(hoJob.getId()).get("data");

                // 发送速度数据到前端
                WebSocketUtils.pushJobTaskSpeed(this.hoJobTask.getJobId(), response.getSpeed(), response.getStatus());
            } catch (Exception e) {
                log.error(e.getMessage());
            }


            // 更新子任务状态
            HoJobTmp jobTmp = hoJobTempService.selectById(hoJob.getId(), hoJobTmp.getId());
            this.hoTmpTaskLogService.updateStatus(this.hoJobTask.getId(), hoJobTmp.getId(), jobTmp.getStatus());
            // Counted down last, so a waiter on the latch observes the object's final status
            // already persisted.
            latch.countDown();
        }
    }

    /**
     * 执行序列
     */
    private void execSequence() {
        // A non-empty backup DDL always overrides the generated destination DDL. For example,
        // `destDdl` "CREATE SEQUENCE A" and `backDdl` "CREATE SEQUENCE B" run B, while an empty
        // `backDdl` runs A.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.SEQUENCE_CREATE);
        // The DDL text is stored on the step when it starts, so the statement is visible in the
        // record even if execution fails.
        hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
        try (Connection connDest = destDbPool.getConnection()) {
            checkInterrupted();
            // The destination schema and object name go along with the DDL so the executor can
            // target the right schema.
            hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
            // The object is marked successful only after the DDL has run. Any exception, including
            // the stop check, marks both the step and the object failed and is not rethrown.
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (Exception e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行表
     */
    private void execTable() throws InterruptedException {
        // Unlike the other `exec*` methods, this check lets `InterruptedException` escape to
        // `run`, which fails the object and rethrows. Checks inside the per-statement try blocks
        // below are instead caught and recorded as step failures.
        checkInterrupted();

        // May be null. Every use below is guarded, so migration proceeds without progress
        // estimation when no estimator is registered for the job.
        MigrationTimeEstimator estimator = migrationTimeEstimatorManager.getEstimator(hoJob.getId());
        log.info("开始迁移:{} {}", hoJobTmp.getId(), hoJobTmp.getDestObjectName());
        // `jobTmpStatus` becomes false on any hard failure and makes the object fail at the end.
        // `hasWarning` is set only by index or constraint errors whose message contains a known
        // warning code.
        boolean jobTmpStatus = true;
        // (1) 创建表结构
        boolean hasWarning = false;
        // This `Boolean` is unboxed later, once to append primary-key DDL to the table DDL and
        // once to skip the separate primary-key phase.
        Boolean primary = hoJobTmp.getMigrateTablePrimary();
        // The drop-if-exists step runs first. Its failure is recorded and clears `jobTmpStatus`,
        // but structure creation and the later phases still go ahead.
        if (hoJobTmp.getMigrateExistOfDel()) {
            HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.TABLE_EXIST_OF_DELETE);
            hoJobTmpTaskService.start(hoJobTmpTask.getId(), hoJobTmpTask.getSql());
            try (Connection connDest = destDbPool.getConnection()) {
                checkInterrupted();
                hoJobTaskService.ddlExecutor(connDest, hoJobTmpTask.getSql(), hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                LogHoUtil.info("执行sql成功。\nsql:" + hoJobTmpTask.getSql(), hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
            } catch (Exception e) {
                LogHoUtil.error(hoJobTmpTask.getSql() + " : " + e, hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
                jobTmpStatus = false;
            }
        }
        if (hoJobTmp.getMigrateTableStruct()) {
            // Sequences of this job are keyed by source schema and source object name joined with
            // no separator. For example, schema "S" and name "SEQ1" become "SSEQ1".
            // `Collectors.toMap` throws `IllegalStateException` if two sequences produce the same
            // key.
            List<HoJobTmp> seqs = hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Arrays.asList(JobTmpType.SEQUENCE.getCode()));
            Map<String, HoJobTmp> seqMap = new HashMap<>();
            if (CollectionUtil.isNotEmpty(seqs)) {
                seqMap = seqs.stream().collect(Collectors.toMap(i -> i.getSrcSchemaName() + i.getSrcObjectName(), Function.identity()));
            }
            //执行序列
            StringBuffer sequenceDDLBuffer = new StringBuffer();
            //执行序列
            if (hoJobTmp.getMigrateSequence() && StringUtils.isNotBlank(hoJobTmp.getDestField())) {
                List<ColumnMetaDataPojo> destFieldList = JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
                for (ColumnMetaDataPojo destField : destFieldList) {
                    // A column references its sequence by schema and name, and both must be set.
                    // The lookup key is built the same way as the map keys above.
                    if (StringUtils.isNotBlank(destField.getSeqSchema()) && StringUtils.isNotBlank(destField.getSeqName())) {
                        HoJobTmp hoJobTmp = seqMap.get(destField.getSeqSchema() + destField.getSeqName());
                        if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                            // The sequence's metadata is loaded on demand. Its DDL is then chosen
                            // with the same backup-over-destination rule used for tables.
                            HoJobTmp sequence = (HoJobTmp) hoMetaDataService.getTableInfo(this.hoJob.getId(), hoJobTmp.getId(), 1).get("data");
                            String ddl = sequence.getDestDdl();
                            if (sequence.getBackDdl() != null && !sequence.getBackDdl().isEmpty()) {
                                ddl = sequence.getBackDdl();
                            }
                            sequenceDDLBuffer.append(ddl);
                            // Each statement is terminated exactly once in the buffer. For
                            // example, "CREATE SEQUENCE A" becomes "CREATE SEQUENCE A;\n", while
                            // "CREATE SEQUENCE A;" only gets "\n" added.
                            if (ddl.endsWith(";")) {
                                sequenceDDLBuffer.append("\n");
                            } else {
                                sequenceDDLBuffer.append(";\n");
                            }
                            try (Connection connDest = destDbPool.getConnection()) {
                                hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            String ddl = hoJobTmp.getDestDdl();
            if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
                ddl = hoJobTmp.getBackDdl();
            }
            HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.TABLE_STRUCT);
            // At start, the step records the collected sequence DDL. The `finally` after table
            // creation overwrites the stored SQL with the table DDL.
            hoJobTmpTaskService.start(hoJobTmpTask.getId(), sequenceDDLBuffer.toString());
            // A failure while running the collected sequence DDL is only logged. It neither fails
            // the step nor clears `jobTmpStatus`.
            if (StringUtils.isNotBlank(sequenceDDLBuffer.toString())) {
                try (Connection connDest = destDbPool.getConnection()) {
                    hoJobTaskService.ddlExecutor(connDest, sequenceDDLBuffer.toString(), hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                    LogHoUtil.info("执行sql成功。\nsql:" + sequenceDDLBuffer, hoJobTmpTask.getId());
                } catch (SQLException e) {
                    LogHoUtil.error(sequenceDDLBuffer + " : " + e, hoJobTmpTask.getId());
                }
            }

            // When primary-key migration goes with the table, the DDL (backDdl over destDdl) of the
            // object found by the 111 lookup follows the table DDL after a ";" terminator, so both
            // run in one call. The standalone primary-key phase is then skipped through `!primary`.
            if (primary) {
                HoJobTmp primaryTmp = hoJobTempService.selectBySrcSchemaAndObj(hoJob.getId(), hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName(), 111);
                if (ObjectUtil.isNotEmpty(primaryTmp)) {
                    String primaryDdl = primaryTmp.getDestDdl();
                    if (primaryTmp.getBackDdl() != null && !primaryTmp.getBackDdl().isEmpty()) {
                        primaryDdl = primaryTmp.getBackDdl();
                    }
                    ddl = (ddl.endsWith(";") ? ddl + "\n" : ddl + ";\n") + primaryDdl;
                }
            }
            try (Connection connDest = destDbPool.getConnection()) {
                checkInterrupted();
                hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
            } catch (Exception e) {
                LogHoUtil.error(ddl + " : " + e, hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
                jobTmpStatus = false;
            } finally {
                // Runs whether creation succeeded or failed, so the step always ends up storing
                // the exact table DDL that was attempted, including any appended primary-key text.
                HoJobTmpTask update = new HoJobTmpTask();
                update.setId(hoJobTmpTask.getId());
                update.setSql(ddl);
                hoJobTmpTaskService.updateByPrimaryKeySelective(update);
            }
        }
        // (2) 同步表数据
        if (hoJobTmp.getMigrateTableData()) {
            HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.TABLE_DATA);
            hoJobTmpTaskService.start(hoJobTmpTask.getId(), null);
            HoJobTmpTask jobTmpTask = new HoJobTmpTask();
            jobTmpTask.setId(hoJobTmpTask.getId());
            // `jobTmpTask` is a partial update object. Only the fields set on it are passed to
            // `finish` below.
            String errorInfo = "";
            try {
                checkInterrupted();
                ExecDataMigrationRunnable taskRunnable = new ExecDataMigrationRunnable(hoJob, hoJobTmp, hoJobTmpTask);
                taskRunnable.run();
            } catch (Exception e) {
                errorInfo = e.getMessage();
                // 更新表任务状态
                this.hoJobTmpTaskMapper.updateStatusById(hoJobTmpTask.getId(), JobStatusEnum.FAIL.getStatus(), new Date());
                // A failure is turned into `InterruptedException` only when the pool has been
                // terminated. The `finally` below still records the step's status first, and then
                // the exception escapes to `run`.
                if (ThreadHOPool.getIsTerminated()) {
                    throw new InterruptedException(e.getMessage());
                }
            } finally {
                if (Objects.nonNull(estimator)) {
                    jobTmpTask.setWriteCount(estimator.getWriteCount(hoJobTmpTask.getId()));
                }
                // Success is decided by `statusByLog`, not by whether an exception was caught.
                // `errorInfo` stays empty when the data runnable returned normally but the log
                // check failed.
                if (hoJobTmpTaskService.statusByLog(hoJobTmpTask.getJobTaskId(), hoJobTmpTask.getJobTmpId(), hoJobTmpTask.getId())) {
                    jobTmpTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
                    jobTmpTask.setInfo("数据迁移成功");
                } else {
                    jobTmpTask.setStatus(JobStatusEnum.FAIL.getStatus());
                    jobTmpTask.setInfo(errorInfo);
                    jobTmpStatus = false;
                }
                jobTmpTask.setFinishTime(new Date());
                hoJobTmpTaskService.finish(jobTmpTask);
            }
        }
        // Indexes and constraints of this table are fetched once and filtered for each phase. A
        // null result is treated as an empty list in every phase.
        List<HoJobTmp> indexAndConstraint = hoJobTempService.selectIndex(hoJob.getId(), hoJobTmp.getId());
        // 主键
        if (this.hoJobTmp.getMigrateTableConstraint()) {
            List<HoJobTmp> primaryList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new)
                    .stream()
                    .filter(i -> JobTmpType.PRIMARY.getCode().equals(i.getType()))
                    .collect(Collectors.toList());
            // Skipped when the primary key was already appended to the table DDL. Each primary-key
            // object gets its own step, chosen by mapping its type code to a task enum.
            if (CollectionUtil.isNotEmpty(primaryList) && !primary) {
                for (HoJobTmp tmp : primaryList) {
                    String ddl = tmp.getDestDdl();
                    if (tmp.getBackDdl() != null && !tmp.getBackDdl().isEmpty()) {
                        ddl = tmp.getBackDdl();
                    }
                    HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, tmp, JobTmpTaskEnum.getTaskEnumByCode(tmp.getType()));
                    hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
                    long startTime = System.currentTimeMillis();
                    try (Connection connDest = destDbPool.getConnection()) {
                        checkInterrupted();
                        hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                        // 更新索引进度
                        if (Objects.nonNull(estimator)) {
                            // Progress advances by one item with its elapsed time on both success
                            // and failure, so the estimator's count matches the number of DDL
                            // statements attempted.
                            estimator.updateIndexProgress(startTime, System.currentTimeMillis(), 1L);
                        }
                        LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
                        // Besides the step record, the child object's own record is updated with
                        // the outcome through `updateSelective`.
                        tmp.setStatus(1);
                        hoJobTempService.updateSelective(hoJob.getId(), tmp);
                    } catch (Exception e) {
                        // 更新索引进度
                        if (Objects.nonNull(estimator)) {
                            estimator.updateIndexProgress(startTime, System.currentTimeMillis(), 1L);
                        }
                        LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
                        tmp.setStatus(2);
                        hoJobTempService.updateSelective(hoJob.getId(), tmp);
                        jobTmpStatus = false;
                    }
                }
            }
        }

        // 索引
        if (this.hoJobTmp.getMigrateTableIndex()) {
            // Plain and unique indexes are sorted by type code, highest first, so all indexes of
            // the type with the larger code are created before the others.
            List<HoJobTmp> tmpList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new)
                    .stream()
                    .filter(i -> Arrays.asList(JobTmpType.INDEXES.getCode(), JobTmpType.UNIQUE_INDEXES.getCode()).contains(i.getType()))
                    .sorted(Comparator.comparingInt(HoJobTmp::getType).reversed())
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpList)) {
                for (HoJobTmp index : tmpList) {
                    String ddl = index.getDestDdl();
                    if (index.getBackDdl() != null && !index.getBackDdl().isEmpty()) {
                        ddl = index.getBackDdl();
                    }
                    HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, index, JobTmpTaskEnum.getTaskEnumByCode(index.getType()));
                    hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
                    long startTime = System.currentTimeMillis();
                    try (Connection connDest = destDbPool.getConnection()) {
                        checkInterrupted();
                        hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                        // 更新索引进度
                        if (Objects.nonNull(estimator)) {
                            estimator.updateIndexProgress(startTime, System.currentTimeMillis(), 1L);
                        }
                        LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
                        index.setStatus(1);
                        hoJobTempService.updateSelective(hoJob.getId(), index);
                    } catch (Exception e) {
                        // 更新索引进度
                        if (Objects.nonNull(estimator)) {
                            estimator.updateIndexProgress(startTime, System.currentTimeMillis(), 1L);
                        }
                        // An error message containing any code from `WarnCodeEnum` downgrades the
                        // failure to a warning. In that case `hasWarning` is set and
                        // `jobTmpStatus` is left unchanged. A null message always counts as a
                        // failure.
                        if (e.getMessage() != null && WarnCodeEnum.getCodes().stream().anyMatch(e.getMessage()::contains)) {
                            hasWarning = true;
                            hoJobTmpTaskService.warn(hoJobTmpTask.getId(), e.getMessage());
                            index.setStatus(JobStatusEnum.WARNING.getStatus());
                        } else {
                            hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
                            index.setStatus(JobStatusEnum.FAIL.getStatus());
                            jobTmpStatus = false;
                        }
                        LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
                        hoJobTempService.updateSelective(hoJob.getId(), index);
                    }
                }
            }
        }
        // 唯一约束和检查约束
        if (this.hoJobTmp.getMigrateTableConstraint()) {
            // Unique and check constraints run after indexes. Each uses the same
            // backup-over-destination DDL rule and the same warning-or-failure classification.
            List<HoJobTmp> uniqueList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new)
                    .stream()
                    .filter(i -> Arrays.asList(JobTmpType.UNIQUE.getCode(), JobTmpType.CHECK.getCode()).contains(i.getType()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(uniqueList)) {
                for (HoJobTmp tmp : uniqueList) {
                    String ddl = tmp.getDestDdl();
                    if (tmp.getBackDdl() != null && !tmp.getBackDdl().isEmpty()) {
                        ddl = tmp.getBackDdl();
                    }
                    HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, tmp, JobTmpTaskEnum.getTaskEnumByCode(tmp.getType()));
                    hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
                    long startTime = System.currentTimeMillis();
                    try (Connection connDest = destDbPool.getConnection()) {
                        checkInterrupted();
                        hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                        // 更新索引进度
                        if (Objects.nonNull(estimator) && Objects.equals(JobTmpType.UNIQUE.getCode(), tmp.getType())) {
                            estimator.updateIndexProgress(startTime, System.currentTimeMillis(), 1L);
                        }
                        LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
                        tmp.setStatus(1);
                        hoJobTempService.updateSelective(hoJob.getId(), tmp);
                    } catch (Exception e) {
                        // 更新索引进度
                        if (Objects.nonNull(estimator) && Objects.equals(JobTmpType.UNIQUE.getCode(), tmp.getType())) {
                            estimator.updateIndexProgress(startTime, System.currentTimeMillis(), 1L);
                        }
                        if (e.getMessage() != null && WarnCodeEnum.getCodes().stream().anyMatch(e.getMessage()::contains)) {
                            hasWarning = true;
                            hoJobTmpTaskService.warn(hoJobTmpTask.getId(), e.getMessage());
                            tmp.setStatus(JobStatusEnum.WARNING.getStatus());
                        } else {
                            hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
                            tmp.setStatus(JobStatusEnum.FAIL.getStatus());
                            jobTmpStatus = false;
                        }
                        LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
                        hoJobTempService.updateSelective(hoJob.getId(), tmp);
                    }
                }
            }
        }
        // 最终状态
        if (jobTmpStatus) {
            boolean canMarkSuccess = false;
            // 存在外键时暂不标记成功
            if (hoJobTmp.getMigrateTableConstraint()) {
                if (CollectionUtil.isEmpty(indexAndConstraint)) {
                    canMarkSuccess = true;
                } else {
                    List<HoJobTmp> foreignInfo = indexAndConstraint.stream().filter(i -> JobTmpType.FOREIGN_KEY.getCode().equals(i.getType())).collect(Collectors.toList());
                    if (CollectionUtil.isEmpty(foreignInfo)) {
                        canMarkSuccess = true;
                    }
                }
            } else {
                canMarkSuccess = true;
            }
            // For example, a table whose indexes all succeed but whose unique constraint fails
            // with a warning code is marked as a warning, not as a success.
            if (hasWarning) {
                hoJobTempService.warn(hoJob.getId(), hoJobTmp.getId());
            } else if (canMarkSuccess) {
                hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
            }
        } else {
            // 更新子任务状态
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行视图
     */
    private void execView() {
        // Same pattern as sequences, but only the pool's termination flag is checked, not this
        // thread's interrupt status. The resulting exception is recorded as a failure and is not
        // rethrown.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.VIEW_CREATE);
        hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
        try (Connection connDest = destDbPool.getConnection()) {
            if (ThreadHOPool.getIsTerminated()) {
                throw new InterruptedException("手动中断任务");
            }
            hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (Exception e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行包
     */
    private void execPackage() {

    }

    /**
     * 执行过程
     */
    private void execProcedure() {
        // The procedure DDL runs first. Its validity is then queried on the same connection using
        // the destination schema and object name. A valid result marks success and an invalid one marks
        // a warning.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.PROCESS_CREATE);
        hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
        try (Connection connDest = destDbPool.getConnection()) {
            if (ThreadHOPool.getIsTerminated()) {
                throw new InterruptedException("手动中断任务");
            }
            hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(destDbPool);
            ProcessPojo processPojo = metaDataService.getDDLByProcessName(connDest, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            // When the validity query returns null, this method records neither success nor
            // warning, so the step and the object keep whatever status they already had.
            if (processPojo != null) {
                if (processPojo.isValid()) {
                    hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
                    hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
                    LogHoUtil.info("查询存储过程有效性: 有效", hoJobTmpTask.getId());
                } else {
                    hoJobTmpTaskService.warn(hoJobTmpTask.getId());
                    hoJobTempService.warn(hoJob.getId(), hoJobTmp.getId());
                    LogHoUtil.info("查询存储过程有效性: 无效", hoJobTmpTask.getId());
                }
            }

        } catch (Exception e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行触发器
     */
    private void execTrigger() {
        // Runs trigger DDL with the same rules as views: backup DDL wins, only the termination
        // flag is checked, and any exception fails both the step and the object without being
        // rethrown.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, hoJobTmp, JobTmpTaskEnum.TRIGGER_CREATE);
        hoJobTmpTaskService.start(hoJobTmpTask.getId(), ddl);
        try (Connection connDest = destDbPool.getConnection()) {
            if (ThreadHOPool.getIsTerminated()) {
                throw new InterruptedException("手动中断任务");
            }
            hoJobTaskService.ddlExecutor(connDest, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (Exception e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e.getMessage());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    //检查是否中断
    private void checkInterrupted() throws InterruptedException {
        if (ThreadHOPool.getIsTerminated() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("手动中断任务");
        }
    }
}
