/*
 * Runs one migration object of a job against the target database on a worker thread, then reports
 * progress and releases whoever waits on the latch. run() creates a sub-task record for each stage
 * through hoJobTmpTaskService.createAndUpdate and marks it success or fail. The stages are: check
 * the source connection, open the target connection, fetch metadata, then dispatch on jobTmpType
 * to one exec method. The target connection is kept in the field conn and used by every exec
 * method. run() always ends by pushing job speed over WebSocket, closing conn and counting the
 * latch down, on success, early return or exception.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.dto.ExportCHeckDataVO;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a single HoJobTmp per instance. The caller supplies the latch and counts on exactly one
 * countDown per run, which only the finally block of run() performs.
 */
public class ExecJobObjectOneRunnable implements Runnable {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(ExecJobObjectOneRunnable.class);
    /**
     * Counted down once at the very end of run(), after progress is pushed and the connection is
     * closed, so a waiting thread sees this object's final status.
     */
    private CountDownLatch latch;
    /**
     * Selects the exec method in run(). A type with no matching branch runs no object step, but
     * still reports progress and counts the latch down.
     */
    private BaseEnum.JobTmpType jobTmpType;
    private HoJob hoJob;
    private HoJobTask hoJobTask;
    /**
     * Replaced in run() by a fresh read after the metadata stage, so the exec methods read the
     * stored DDL and flags rather than the constructor argument.
     */
    private HoJobTmp hoJobTmp;
    private HoJobTaskService hoJobTaskService;
    private HoJobTempService hoJobTempService;
    private HoJobTmpTaskService hoJobTmpTaskService;
    private HoMetaDataService hoMetaDataService;
    private RaDataSourceService raDataSourceService;
    private RaFileService raFileService;
    /**
     * After step 3 this holds the target-database connection that every exec method passes to
     * ddlExecutor or countExecutor. The finally block of run() closes it.
     */
    private Connection conn;

    /**
     * Services are pulled from the Spring context through SpringUtil rather than injected, so an
     * instance can only be built once that context is running.
     */
    public ExecJobObjectOneRunnable(CountDownLatch latch, BaseEnum.JobTmpType jobTmpType, HoJob hoJob, HoJobTask hoJobTask, HoJobTmp hoJobTmp) {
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
    }

    /**
     * Relative directory for the CSV written by checkExecTable, resolved against the process
     * working directory.
     */
    private String path="./tmp";

    @Override
    public void run() {
        try {
            // The sub-task record exists before the attempt, so a failure can be logged and marked
            // against its id.
            HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null, hoJobTmp.getSrcSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN);
            LogHoUtil.debug("-------对象手动执行源库链接-------", hoJobTmpTask.getId());
            try {
                // 2.创建源库连接池并进行连接
                RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
                // Loads the data source by the job's source connection id. The connection is
                // opened here only to prove one can be obtained.
                conn = DbPoolManager.getConn(destDataSource);
                LogHoUtil.info("获取源库连接成功。", hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取源库连接失败。\n" + e, hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                // Returning here still runs the outer finally, so progress is pushed and the latch
                // is counted down even when the source check fails.
                return;
            } finally {
                // Closes the source connection whether the check passed or failed. conn is
                // reassigned to the target connection in the next step.
                if (conn != null) {
                    conn.close();
                }
            }
            // 3.创建目标库连接池并进行连接
            hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null, hoJobTmp.getDestSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN);
            LogHoUtil.debug("-------对象手动执行目标链接-------", hoJobTmpTask.getId());
            try {
                // This target connection stays open in conn for the rest of run(). A failure here
                // ends the run before any object DDL is attempted.
                RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
                conn = DbPoolManager.getConn(destDataSource);
                LogHoUtil.info("获取目标库连接成功。", hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取目标库连接失败。\n" + e, hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            }
            // 4.获取元数据
            HoJobTmpTask metaDataJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null, hoJobTmp.getSrcObjectName(), BaseEnum.JobTmpTaskEnum.METADATA_INFO);
            LogHoUtil.debug("-------对象手动执行获取元数据-------", metaDataJobTmpTask.getId());
            try {
                // Fetches metadata for this job and object. The return value is ignored here;
                // later code reads the result through the reload of hoJobTmp below.
                hoMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(), 1);
                LogHoUtil.info("获取元数据成功。", metaDataJobTmpTask.getId());
                hoJobTmpTaskService.success(metaDataJobTmpTask.getId());
            } catch (Exception e) {
                LogHoUtil.error("获取元数据失败。\n" + e, metaDataJobTmpTask.getId());
                hoJobTmpTaskService.fail(metaDataJobTmpTask.getId());
                hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
                return;
            }

            // Re-reads the object record by job id and object id so the dispatch below uses the
            // record as stored after the metadata stage.
            hoJobTmp = hoJobTempService.selectById(hoJob.getId(),hoJobTmp.getId());
            // 5.分类处理
            if (jobTmpType.equals(BaseEnum.JobTmpType.SEQUENCE)) {
                execSequence();
            } else if (jobTmpType.equals(BaseEnum.JobTmpType.TABLE)) {
                if (hoJob.getJobType() == 2) {
                    checkExecTable();
                } else {
                    execTable();
                }
            } else if (jobTmpType.equals(BaseEnum.JobTmpType.VIEW)) {
                execView();
            } else if (jobTmpType.equals(BaseEnum.JobTmpType.PACKAGE)) {
                execPackage();
            } else if (jobTmpType.equals(BaseEnum.JobTmpType.PROCEDURE)) {
                execProcedure();
            } else if (jobTmpType.equals(BaseEnum.JobTmpType.FLIP_FLOP)) {
                execTrigger();
            }
        } catch (Exception e) {
            // Any exception not handled by a stage marks the whole object failed and is rethrown
            // wrapped. The finally below still runs before the exception leaves run().
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
            log.error("任务id: {}, 对象id: {}", hoJob.getId(), hoJobTmp.getId());
            throw new RuntimeException(e);
        } finally {
            // speed() returns a map whose "data" entry is cast to JobSpeedVo. Its speed and status
            // are pushed to clients of the job id taken from hoJobTask.
            try {
                JobSpeedVo response = (JobSpeedVo)hoJobTaskService.speed(hoJob.getId()).get("data");
                WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(), response.getSpeed(), response.getStatus());
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Last step, so that the thread waiting on the latch resumes only after progress is
            // sent and conn is released.
            latch.countDown();
        }
    }

    /**
     * 执行序列
     */
    private void execSequence() {
        // A non-empty backDdl takes priority over destDdl. The same choice is repeated for every
        // object type in this class.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        // The chosen DDL is stored on the sub-task so its log shows the exact SQL that ran.
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, ddl, hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.SEQUENCE_CREATE);
        LogHoUtil.debug("-------对象手动执行序列-------", hoJobTmpTask.getId());
        try {
            // A SQLException fails both the sub-task and the object. Other exceptions reach the
            // outer catch in run().
            hoJobTaskService.ddlExecutor(conn, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId());
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (SQLException e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行表
     */
    private void execTable() {
        // Every table stage runs even after an earlier one fails. A failure only clears this flag,
        // and the object's final status is set once at the end.
        boolean jobTmpStatus = true;
        // When true, the primary-key DDL is appended to the table DDL in the structure step, and
        // the separate primary-key step under constraints is skipped. It is unboxed at both
        // places, so it must be non-null when either is reached.
        Boolean primary = this.hoJobTmp.getMigrateTablePrimary();
        // 执行表存在则删除
        if (this.hoJobTmp.getMigrateExistOfDel()) {
            // Schema and table names are double-quoted. For example, schema S and table T give
            // DROP TABLE IF EXISTS "S"."T";.
            String existOfDelDDL = new StringBuffer("DROP TABLE IF EXISTS \"").append(this.hoJobTmp.getDestSchemaName()).append("\".\"").append(this.hoJobTmp.getDestObjectName()).append("\";").toString();
            HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, this.hoJobTmp, existOfDelDDL, this.hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_EXIST_OF_DELETE);
            LogHoUtil.debug("-------对象手动执行存在则删除-------", hoJobTmpTask.getId());
            try {
                hoJobTaskService.ddlExecutor(conn, existOfDelDDL, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
                LogHoUtil.info("执行sql成功。\nsql:" + existOfDelDDL, hoJobTmpTask.getId());
                hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } catch (SQLException e) {
                LogHoUtil.error(existOfDelDDL + " : " + e, hoJobTmpTask.getId());
                hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                jobTmpStatus = false;
            }
        }
        // 执行表结构
        if (this.hoJobTmp.getMigrateTableStruct()) {
            // Loads the job's sequence objects and keys them by source schema plus source name
            // with no separator. For example, APP and SEQ1 give the key APPSEQ1. Collectors.toMap
            // throws IllegalStateException if two sequences produce the same key.
            List<HoJobTmp> seqs = this.hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Arrays.asList(new Integer[]{BaseEnum.JobTmpType.SEQUENCE.getCode()}));
            Map<String, HoJobTmp> seqMap = new HashMap<>();
            if (CollectionUtil.isNotEmpty(seqs)) {
                seqMap = seqs.stream().collect(Collectors.toMap(i -> {
                    return i.getSrcSchemaName() + i.getSrcObjectName();
                }, Function.identity()));
            }
            StringBuffer sequenceDDLBuffer = new StringBuffer();
//            表序列信息补充
            if (this.hoJobTmp.getMigrateSequence() && StringUtils.isNotBlank(this.hoJobTmp.getDestField())) {
                List<ColumnMetaDataPojo> destFieldList = JSONObject.parseArray(this.hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
                for (ColumnMetaDataPojo destField : destFieldList) {
                    if (StringUtils.isNotBlank(destField.getSeqSchema()) && StringUtils.isNotBlank(destField.getSeqName())) {
                        HoJobTmp hoJobTmp = seqMap.get(destField.getSeqSchema() + destField.getSeqName());
                        if (ObjectUtil.isNotEmpty(hoJobTmp)) {
//                            获取序列的元数据信息
                            HoJobTmp sequence = (HoJobTmp)this.hoMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(), 1).get("data");
                            String ddl = sequence.getDestDdl();
                            if (sequence.getBackDdl() != null && !sequence.getBackDdl().isEmpty()) {
                                ddl = sequence.getBackDdl();
                            }
                            sequenceDDLBuffer.append(ddl);
                            // Every DDL ends up terminated by ";" and a newline in the buffer. For
                            // example, "CREATE SEQUENCE s" becomes "CREATE SEQUENCE s;\n", while
                            // "CREATE SEQUENCE s;" only gets "\n".
                            if (ddl.endsWith(";")) {
                                sequenceDDLBuffer.append("\n");
                            } else {
                                sequenceDDLBuffer.append(";\n");
                            }
                            try {
                                // Runs each sequence DDL on its own against the sequence's own
                                // schema and name. A failure is only printed; it does not fail any
                                // sub-task or the table.
                                hoJobTaskService.ddlExecutor(conn, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                            } catch (SQLException e) {
                                System.out.println(e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            String ddl = this.hoJobTmp.getDestDdl();
            if (this.hoJobTmp.getBackDdl() != null && !this.hoJobTmp.getBackDdl().isEmpty()) {
                ddl = this.hoJobTmp.getBackDdl();
            }
            HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, this.hoJobTmp, ddl, this.hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_STRUCT);
            LogHoUtil.debug("-------对象手动执行表结构迁移-------", hoJobTmpTask.getId());
            // The collected sequence DDL runs as one batch under the table-structure sub-task. A
            // failure is logged but leaves jobTmpStatus unchanged.
            if (StringUtils.isNotBlank(sequenceDDLBuffer.toString())) {
                try {
                    // fixme 序列不需要重复执行
                    this.hoJobTaskService.ddlExecutor(this.conn, sequenceDDLBuffer.toString(), this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
                    LogHoUtil.info("执行sql成功。\nsql:" + sequenceDDLBuffer, hoJobTmpTask.getId());
                } catch (SQLException e) {
                    LogHoUtil.error(sequenceDDLBuffer + " : " + e, hoJobTmpTask.getId());
                }
            }
            if (primary) {
                // Looks up the primary-key object of type 111 for the same source schema and
                // table. Its DDL (backDdl over destDdl) follows the table DDL after a ";"
                // terminator, so both run in one ddlExecutor call.
                HoJobTmp primaryTmp = this.hoJobTempService.selectBySrcSchemaAndObj(hoJob.getId(), this.hoJobTmp.getSrcSchemaName(), this.hoJobTmp.getSrcObjectName(), 111);
                if (ObjectUtil.isNotEmpty(primaryTmp)) {
                    String primaryDdl = primaryTmp.getDestDdl();
                    if (primaryTmp.getBackDdl() != null && !primaryTmp.getBackDdl().isEmpty()) {
                        primaryDdl = primaryTmp.getBackDdl();
                    }
                    ddl = (ddl.endsWith(";") ? ddl + "\n" : ddl + ";\n") + primaryDdl;
                }
            }
            try {
                this.hoJobTaskService.ddlExecutor(this.conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
                LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } catch (SQLException e) {
                LogHoUtil.error(ddl + " : " + e, hoJobTmpTask.getId());
                this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                jobTmpStatus = false;
            }
        }

        //执行表数据
        if (this.hoJobTmp.getMigrateTableData()) {
            // The migration's WHERE text is stored as the sub-task's SQL, for display in its log.
            HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, this.hoJobTmp.getMigrateTableWhere(), this.hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_DATA);
            LogHoUtil.debug("-------对象手动执行数据迁移-------", hoJobTmpTask.getId());
            try {
                // The data migration runs synchronously on this thread through run(), not as a new
                // thread. Any exception from it is ignored here.
                ExecDataMigrationRunnable taskRunnable = new ExecDataMigrationRunnable(this.hoJob, this.hoJobTmp, hoJobTmpTask);
                taskRunnable.run();
            } catch (Exception e) {
            }
            // Success of the data step is decided only from the sub-task's log, through
            // checkStatusByLog, not from whether run() threw.
            if (this.hoJobTmpTaskService.checkStatusByLog(hoJobTmpTask.getId())) {
                this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
            } else {
                this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                jobTmpStatus = false;
            }
        }

        // Indexes and constraints are read once and shared by the two steps below. A null result
        // is treated as an empty list in each filter.
        List<HoJobTmp> indexAndConstraint = this.hoJobTempService.selectIndex(hoJob.getId(), this.hoJobTmp.getId());

        //执行索引
        if (hoJobTmp.getMigrateTableIndex()) {
            // Keeps both plain and unique indexes. Each one gets its own sub-task, whose kind
            // comes from the item's type code, and named after its sub-object name.
            List<HoJobTmp> tmpList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new).stream().filter(i -> Arrays.asList(new Integer[]{BaseEnum.JobTmpType.INDEXES.getCode(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()}).contains(i.getType())).collect(Collectors.toList());

            if (CollectionUtil.isNotEmpty(tmpList)) {
                for (HoJobTmp index : tmpList) {
                    String ddl = index.getDestDdl();
                    if (index.getBackDdl() != null && !index.getBackDdl().isEmpty()) {
                        ddl = index.getBackDdl();
                    }
                    HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, index, ddl, index.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(index.getType()));
                    LogHoUtil.debug("-------对象手动执行索引迁移-------", hoJobTmpTask.getId());
                    try {
                        // Index DDL is executed with the parent table's schema and name, not the
                        // index's own.
                        hoJobTaskService.ddlExecutor(conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
                        LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.success(hoJobTmpTask.getId());
                    } catch (SQLException e) {
                        LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                        jobTmpStatus = false;
                    }
                }
            }
        }

        //执行表约束
        if (hoJobTmp.getMigrateTableConstraint()) {
            // Primary keys are created here only when they were not already appended to the table
            // DDL, which the !primary test below enforces.
            List<HoJobTmp> primaryList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new).stream().filter(i -> BaseEnum.JobTmpType.PRIMARY.getCode().equals(i.getType())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(primaryList) && !primary) {
                for (HoJobTmp tmp : primaryList) {
                     String ddl = tmp.getDestDdl();
                     if (tmp.getBackDdl() != null && !tmp.getBackDdl().isEmpty()) {
                          // Same backDdl-over-destDdl choice, applied to each primary-key item.
                          ddl = tmp.getBackDdl();
                     }
                     HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, tmp, ddl, tmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(tmp.getType()));
                          LogHoUtil.debug("-------对象手动执行索引迁移-------", hoJobTmpTask.getId());
                          try {
                            hoJobTaskService.ddlExecutor(conn,ddl ,this.hoJobTmp.getDestSchemaName(),
                                    this.hoJobTmp.getDestObjectName());
                            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                            hoJobTmpTaskService.success(hoJobTmpTask.getId());
                          } catch (SQLException e) {
                            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
                            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                            jobTmpStatus = false;
                          }
                        }
            }
            // Unique, check and foreign-key constraints are sorted by ascending type code, so all
            // constraints of one kind run before the next kind.
            List<HoJobTmp> uniqueList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new).stream().filter(i -> Arrays.asList(new Integer[]{BaseEnum.JobTmpType.UNIQUE.getCode(), BaseEnum.JobTmpType.CHECK.getCode(), BaseEnum.JobTmpType.FOREIGN_KEY.getCode()})
                    .contains(i.getType())).sorted((a, b1) -> a.getType().compareTo(b1.getType())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(uniqueList)) {
                for (HoJobTmp tmp : uniqueList) {
                    String ddl = tmp.getDestDdl();
                    if (tmp.getBackDdl() != null && !tmp.getBackDdl().isEmpty()) {
                        ddl = tmp.getBackDdl();
                    }
                    // Each constraint gets its own sub-task. A failure fails only that sub-task
                    // and clears jobTmpStatus, and the loop continues with the next constraint.
                    HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, tmp, ddl, tmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(tmp.getType()));
                    LogHoUtil.debug("-------对象手动执行索引迁移-------", hoJobTmpTask.getId());
                    try {
                        hoJobTaskService.ddlExecutor(conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
                        LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.success(hoJobTmpTask.getId());
                    } catch (SQLException e) {
                        LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
                        hoJobTmpTaskService.fail(hoJobTmpTask.getId());
                        jobTmpStatus = false;
                    }
                }
            }

        }
        // The object succeeds only if no attempted stage cleared the flag. Stages whose migrate
        // flag is off count as passed.
        if (jobTmpStatus) {
            hoJobTempService.success(hoJob.getId(), this.hoJobTmp.getId());
        } else {
            hoJobTempService.fail(hoJob.getId(), this.hoJobTmp.getId());
        }
    }

    /**
     * 校验表：比对源表记录数与目标表记录数
     */
    private void checkExecTable(){
        // The object is marked failed only when the count query throws SQLException. A row-count
        // mismatch is logged but still ends in success.
        boolean jobTmpStatus = true;
        // The default file name is the current time in milliseconds. For example, 123 gives
        // 123.csv at ./tmp/123.csv.
        String filename = System.currentTimeMillis() + ".csv";
        String name = path + "/" + filename;
        // Only the table name is quoted. For example, schema S and table T give select count(*)
        // from S."T";.
        String countSql = new StringBuffer("select count(*) from ").append(this.hoJobTmp.getDestSchemaName()).append(".\"").append(this.hoJobTmp.getDestObjectName()).append("\";").toString();
        HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, countSql, this.hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.SELECT_TABLE_EXIST);
        File file=null;
        // When the sub-task already has a file, its stored name is reused and the old file is
        // deleted. The rewrite below then replaces it, and no new file record is inserted.
        if(!ObjectUtil.isEmpty(hoJobTmpTask.getFileId())){
            RaFile raFile = raFileService.selectByPrimaryKey(hoJobTmpTask.getFileId());
            filename=raFile.getFileName();
            name = path + "/" + filename;
            file = new File(name);
            file.delete();
        }
        try {
            // Counts rows in the target table over conn, which is the target connection opened in
            // run().
            Long count = this.hoJobTaskService.countExecutor(this.conn, countSql, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
            // The source count is the stored tableRows value, taken through intValue, with null
            // treated as 0.
            Long src = Objects.isNull(this.hoJobTmp.getTableRows()) ? (long) Constant.Number.INT_0.intValue() : (long) this.hoJobTmp.getTableRows().intValue();
            file = new File(name);
            ExportCHeckDataVO cHeckDataVO = new ExportCHeckDataVO();
            // EasyExcel writes one sheet named by CheckType.TOTAL, holding a single freshly
            // constructed row with no fields set. The counts themselves are only logged, not
            // written to the file.
            EasyExcel.write(file, ExportCHeckDataVO.class).sheet(BaseEnum.CheckType.TOTAL.getName()).doWrite(Arrays.asList(new ExportCHeckDataVO[]{cHeckDataVO}));
            RaFile raFile = new RaFile();
            // A file record is inserted only on the first check of this sub-task. Later checks
            // keep the existing record found above.
            if(ObjectUtil.isEmpty(hoJobTmpTask.getFileId())) {
                raFile.setSrcName(hoJobTmp.getSrcObjectName());
                raFile.setFilePath(path);
                raFile.setCreateTime(new Date());
                raFile.setFileSize(null);
                raFile.setFileName(filename);
                raFileService.insertSelective(raFile);
            }
            // Long.equals compares values, so a source count of 5 and a target count of 5 log the
            // consistent message. Either outcome leaves jobTmpStatus true.
            if (src.equals(count)) {
                LogHoUtil.info("数据条数一致。", hoJobTmpTask.getId());
            }else {
                LogHoUtil.info("数据条数不一致。", hoJobTmpTask.getId());
            }
            LogHoUtil.info("获取目标条数。\nsql:" + countSql, hoJobTmpTask.getId());
            // Links the file record's id to the sub-task, which lets the next check find the file
            // through getFileId.
            hoJobTmpTaskService.updateInfo(hoJobTmpTask.getId(),raFile.getId());
        } catch (SQLException e) {
            LogHoUtil.error(countSql + " : " + e, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            jobTmpStatus = false;
        }
        if (jobTmpStatus) {
            hoJobTempService.success(hoJob.getId(), this.hoJobTmp.getId());
        } else {
            hoJobTempService.fail(hoJob.getId(), this.hoJobTmp.getId());
        }
        if (jobTmpStatus) {
            hoJobTempService.success(hoJob.getId(), this.hoJobTmp.getId());
        } else {
            hoJobTempService.fail(hoJob.getId(), this.hoJobTmp.getId());
        }
    }
    /**
     * 执行视图
     */
    private void execView() {
        // Same backDdl-over-destDdl choice as the other object types.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        // A VIEW_CREATE sub-task carries the view DDL and is named after the destination object.
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, ddl, hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.VIEW_CREATE);
        LogHoUtil.debug("-------对象手动执行视图迁移-------", hoJobTmpTask.getId());
        try {
            // A SQLException fails both the sub-task and the view object. Other exceptions reach
            // the outer catch in run().
            hoJobTaskService.ddlExecutor(conn, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId());
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (SQLException e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行包
     */
    private void execPackage() {
    }

    /**
     * 执行存储过程
     */
    private void execProcedure() {
        // A non-empty backDdl takes priority over destDdl for the procedure.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, ddl, hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.PROCESS_CREATE);
        LogHoUtil.debug("-------对象手动执行存储过程-------", hoJobTmpTask.getId());
        try {
            // The procedure DDL runs against the destination schema and object name. Success or
            // failure is recorded on both the sub-task and the object.
            hoJobTaskService.ddlExecutor(conn, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId());
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (SQLException e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

    /**
     * 执行触发器
     */
    private void execTrigger() {
        // A non-empty backDdl takes priority over destDdl for the trigger.
        String ddl = hoJobTmp.getDestDdl();
        if (hoJobTmp.getBackDdl() != null && !hoJobTmp.getBackDdl().isEmpty()) {
            ddl = hoJobTmp.getBackDdl();
        }
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, ddl, hoJobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TRIGGER_CREATE);
        LogHoUtil.debug("-------对象手动执行触发器-------", hoJobTmpTask.getId());
        try {
            // The trigger DDL runs on the target connection. A SQLException fails both the
            // TRIGGER_CREATE sub-task and the object.
            hoJobTaskService.ddlExecutor(conn, ddl, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.success(hoJobTmpTask.getId());
            hoJobTempService.success(hoJob.getId(), hoJobTmp.getId());
        } catch (SQLException e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        }
    }

}
