/*
 * Migrates one object of a job (sequence, table, view, procedure or trigger) into the target
 * database, or for type-2 table jobs compares row counts. run first refreshes and reloads the
 * object record. It then records and checks a source connection step and a target connection step,
 * and dispatches on jobTmpType to one private exec method. Each exec method records its steps
 * through HoJobTmpTaskService (createAndUpdate, then success or fail) and the object's overall
 * outcome through HoJobTempService. All exec methods share the target Connection held in conn.
 * run's finally closes it, pushes job progress over the websocket and counts down the latch,
 * whatever the outcome.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum.JobTmpTaskEnum;
import com.pelvovex.service.watchDogs.common.type.BaseEnum.JobTmpType;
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
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecJobCheckObjectOneRunnable implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(ExecJobCheckObjectOneRunnable.class);

  /**
   * Counted down exactly once, as the last step of run's finally, so a thread awaiting it resumes
   * after every return path, including early returns and thrown exceptions.
   */
  private CountDownLatch latch;

  /**
   * Selects the exec method in run; a type matching none of the branches does only the connection
   * checks and the bookkeeping in finally.
   */
  private JobTmpType jobTmpType;

  private HoJob hoJob;

  private HoJobTask hoJobTask;

  /**
   * Replaced in run by a fresh copy loaded after getTableInfo, so every exec method reads the
   * refreshed DDL, field and flag values.
   */
  private HoJobTmp hoJobTmp;

  private HoJobTaskService hoJobTaskService;

  private HoJobTempService hoJobTempService;

  private HoJobTmpTaskService hoJobTmpTaskService;

  private HoMetaDataService hoMetaDataService;

  private RaDataSourceService raDataSourceService;

  private RaFileService raFileService;

  /**
   * Briefly holds the source connection for the reachability check, then the target connection
   * that every exec method runs its SQL on.
   */
  private Connection conn;

  /**
   * Services are fetched from the Spring context through SpringUtil because instances are created
   * with new, so the application context must be running before construction.
   */
  public ExecJobCheckObjectOneRunnable(CountDownLatch latch, JobTmpType jobTmpType, HoJob hoJob, HoJobTask hoJobTask, HoJobTmp hoJobTmp) {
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
   * Relative to the process working directory; checkExecTable places its CSV file names under it.
   */
  private String path = "./tmp";

  /**
   * Control reaches the exec methods only after both the source and the target connection steps
   * have succeeded; any early return still passes through the finally below.
   */
  @Override
  public void run() {
    try {
      // Must run before the reload on the next line so that hoJobTmp reflects whatever
      // getTableInfo stored for this object.
      hoMetaDataService.getTableInfo(hoJob.getId(), hoJobTmp.getId(),1);
      hoJobTmp = hoJobTempService.selectById(hoJob.getId(), hoJobTmp.getId());
      // The connection step carries no SQL (null) and is named after the source schema; its id
      // keys all log lines written for this step.
      HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null, hoJobTmp.getSrcSchemaName(), JobTmpTaskEnum.SCHEMA_SRC_CONN);
      LogHoUtil.debug("-------对象手动执行源库链接-------", hoJobTmpTask.getId());
      try {
        // The source connection is opened only to prove it can be reached; the finally below
        // closes it before the target connection replaces conn.
        RaDataSource srcDataSource = this.raDataSourceService.selectByPrimaryKey(this.hoJob.getSourceConnectionId());
        this.conn = DbPoolManager.getConn(srcDataSource);
        LogHoUtil.info("获取源库连接成功。", hoJobTmpTask.getId());
        hoJobTmpTaskService.success(hoJobTmpTask.getId());
      } catch (Exception e) {
        LogHoUtil.error("获取源库连接失败。\n" + e, hoJobTmpTask.getId());
        hoJobTmpTaskService.fail(hoJobTmpTask.getId());
        // Both the step and the whole object are marked failed; the return still triggers the
        // outer finally, so progress is pushed and the latch released.
        hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        return;
      } finally {
        // A SQLException thrown by this close propagates to the outer catch, which marks the
        // object failed even after a successful check.
        if (this.conn != null)
          this.conn.close();
      }
      hoJobTmpTask = hoJobTmpTaskService.createAndUpdate(hoJobTask, hoJobTmp, null, hoJobTmp.getDestSchemaName(), JobTmpTaskEnum.SCHEMA_DEST_CONN);
      LogHoUtil.debug("-------对象手动执行目标链接-------", hoJobTmpTask.getId());
      try {
        // This connection stays open in conn for the exec methods and is closed only in the outer
        // finally.
        RaDataSource destDataSource = this.raDataSourceService.selectByPrimaryKey(this.hoJob.getTargetConnectionId());
        this.conn = DbPoolManager.getConn(destDataSource);
        LogHoUtil.info("获取目标库连接成功。", hoJobTmpTask.getId());
        hoJobTmpTaskService.success(hoJobTmpTask.getId());
      } catch (Exception e) {
        LogHoUtil.error("获取目标库连接失败。\n" + e, hoJobTmpTask.getId());
        hoJobTmpTaskService.fail(hoJobTmpTask.getId());
        hoJobTempService.fail(hoJob.getId(), hoJobTmp.getId());
        return;
      }
      if (jobTmpType.equals(JobTmpType.SEQUENCE)) {
        execSequence();
        return;
      }
      if (jobTmpType.equals(JobTmpType.TABLE)) {
        // For a table object whose job type is 2, only the row-count comparison runs; every other
        // table job migrates.
        if (this.hoJob.getJobType() == 2) {
          checkExecTable();
          return;
        }
        execTable();
        return;
      }
      if (jobTmpType.equals(JobTmpType.VIEW)) {
        execView();
        return;
      }
      if (jobTmpType.equals(JobTmpType.PACKAGE)) {
        execPackage();
        return;
      }
      if (jobTmpType.equals(JobTmpType.PROCEDURE)) {
        execProcedure();
        return;
      }
      if (jobTmpType.equals(JobTmpType.FLIP_FLOP)) {
        execTrigger();
      }
    } catch (Exception e) {
      // Any exception not handled inside the exec methods marks the object failed and is rethrown
      // wrapped, after the finally below has run.
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
      log.error("任务id: {}, 对象id: {}", this.hoJob.getId(), this.hoJobTmp.getId());
      throw new RuntimeException(e);
    } finally {
      // speed returns a map whose "data" entry holds the job's JobSpeedVo; its speed and status
      // are pushed under the task's job id.
      try {
        JobSpeedVo jobSpeedVo = (JobSpeedVo) this.hoJobTaskService.speed(this.hoJob.getId()).get("data");
        WebSocketUtils.pushJobTaskSpeed(this.hoJobTask.getJobId(), jobSpeedVo.getSpeed(), jobSpeedVo.getStatus());
      } catch (Exception e) {
        log.error(e.getMessage());
      }
      try {
        if (this.conn != null)
          this.conn.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
      // Counted down last, so a waiter sees the connection closed and the progress already pushed.
      this.latch.countDown();
    }
  }

  //执行序列任务
  private void execSequence() {
    // A non-empty backDdl overrides destDdl; an empty string counts as absent.
    String ddl = this.hoJobTmp.getDestDdl();
    if (this.hoJobTmp.getBackDdl() != null && !this.hoJobTmp.getBackDdl().isEmpty())
      ddl = this.hoJobTmp.getBackDdl();
    // The step stores the DDL actually chosen, so logs and records show what ran. Only
    // SQLException is handled here; other exceptions reach run's catch.
    HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, ddl, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.SEQUENCE_CREATE);
    LogHoUtil.debug("-------对象手动执行序列-------", hoJobTmpTask.getId());
    try {
      this.hoJobTaskService.ddlExecutor(this.conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
      LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } catch (SQLException e) {
      LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    }
  }

  //执行表任务
  private void execTable() {
    // Starts true and turns false on any failed step, but later steps still run, so the object's
    // outcome reflects every enabled step.
    boolean jobTmpStatus = true;
    // Builds DROP TABLE IF EXISTS with the schema unquoted and the object name quoted, e.g. schema
    // S and table t give DROP TABLE IF EXISTS S."t"; — a failure here does not stop the structure
    // step.
    if (this.hoJobTmp.getMigrateExistOfDel()) {
      String existOfDelDDL = new StringBuffer()
      .append("DROP TABLE IF EXISTS ")
      .append(this.hoJobTmp.getDestSchemaName())
      .append(".")
      .append("\"")
      .append(this.hoJobTmp.getDestObjectName())
      .append("\"") 
      .append(";")
      .toString();
      HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, existOfDelDDL, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.TABLE_EXIST_OF_DELETE);
      LogHoUtil.debug("-------对象手动执行存在则删除-------", hoJobTmpTask.getId());
      try {
        this.hoJobTaskService.ddlExecutor(this.conn, existOfDelDDL, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
        LogHoUtil.info("执行sql成功。\nsql:" + existOfDelDDL, hoJobTmpTask.getId());
        this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
      } catch (SQLException e) {
        LogHoUtil.error(existOfDelDDL + " : " + e, hoJobTmpTask.getId());
        this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
        jobTmpStatus = false;
      }
    }
    if (this.hoJobTmp.getMigrateTableStruct()) {
      StringBuffer sequenceDDLBuffer = new StringBuffer();
      // Sequence DDL is collected only when sequence migration is enabled and the destination
      // field JSON is not blank.
      if (hoJobTmp.getMigrateSequence() && StringUtils.isNotBlank(this.hoJobTmp.getDestField())) {
        List<ColumnMetaDataPojo> destFieldList =JSONObject.parseArray(this.hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        for (ColumnMetaDataPojo destField : destFieldList) {
          //序列名
          if (StringUtils.isNotBlank(destField.getColumnDefault()) && destField.getColumnDefault().endsWith(".NEXTVAL")) {
            // Takes the second dot-separated segment, e.g. a default of S.SEQ1.NEXTVAL yields
            // SEQ1.
            String sequenceName = destField.getColumnDefault().split("\\.")[1];
            //从对象列表中取出序列
            List<HoJobTmp> sequenceDbList = this.hoJobTempService.selectBySrcSchemaAndSrcObj(hoJob.getId(), this.hoJobTmp.getSrcSchemaName(), sequenceName);
            if (CollectionUtil.isNotEmpty(sequenceDbList)) {
              //序列
              HoJobTmp sequence = sequenceDbList.get(0);
              String ddl = sequence.getDestDdl();
              if (sequence.getBackDdl() != null && !sequence.getBackDdl().isEmpty())
                ddl = sequence.getBackDdl();
              sequenceDDLBuffer.append(ddl);
              // Each statement is ended with one semicolon and a newline: "CREATE SEQUENCE X"
              // becomes "CREATE SEQUENCE X;\n", while one already ending in ";" only gets the
              // newline.
              if (ddl.endsWith(";")) {
                sequenceDDLBuffer.append("\n");
                continue;
              }
              sequenceDDLBuffer.append(";\n");
            }
          }
        }
      }
      String ddl = this.hoJobTmp.getDestDdl();
      if (this.hoJobTmp.getBackDdl() != null && !this.hoJobTmp.getBackDdl().isEmpty())
        ddl = this.hoJobTmp.getBackDdl(); 
      HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, ddl, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.TABLE_STRUCT);
      LogHoUtil.debug("-------对象手动执行表结构迁移-------", hoJobTmpTask.getId());
      // The sequence batch runs before the table DDL so that column defaults naming those
      // sequences can resolve. Its failure is only logged under the table step and leaves
      // jobTmpStatus unchanged.
      if (StringUtils.isNotBlank(sequenceDDLBuffer.toString())) {
        try {
          this.hoJobTaskService.ddlExecutor(this.conn, sequenceDDLBuffer.toString(), this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
          LogHoUtil.info("执行sql成功。\nsql:" + sequenceDDLBuffer, hoJobTmpTask.getId());
        } catch (SQLException e) {
          LogHoUtil.error(sequenceDDLBuffer + " : " + e, hoJobTmpTask.getId());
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
    if (this.hoJobTmp.getMigrateTableData()) {
      // The data step records the migration where clause in place of DDL.
      HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, this.hoJobTmp.getMigrateTableWhere(), this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.TABLE_DATA);
      LogHoUtil.debug("-------对象手动执行数据迁移-------", hoJobTmpTask.getId());
      try {
        // Runs synchronously on this thread; exceptions are discarded and success is decided
        // afterwards from the step's logs via checkStatusByLog.
        ExecDataMigrationRunnable taskRunnable = new ExecDataMigrationRunnable(hoJob, this.hoJobTmp, hoJobTmpTask);
        taskRunnable.run();
      } catch (Exception exception) {}
      //迁移结果按日志状态判断
      if (this.hoJobTmpTaskService.checkStatusByLog(hoJobTmpTask.getId()).booleanValue()) {
        this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
      } else {
        this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
        jobTmpStatus = false;
      } 
    } 
    if (this.hoJobTmp.getMigrateTableIndex()) {
      // Fetches the index objects belonging to this table; each one gets its own step, named by
      // its getDestObjectNameSub.
      List<HoJobTmp> indexList = this.hoJobTempService.selectIndex(this.hoJob.getId(), this.hoJobTmp.getId());
      if (indexList != null && !indexList.isEmpty())
        for (HoJobTmp index : indexList) {
          String ddl = index.getDestDdl();
          if (index.getBackDdl() != null && !index.getBackDdl().isEmpty())
            ddl = index.getBackDdl(); 
          JobTmpTaskEnum em;
          // An index whose type code equals UNIQUE_INDEXES is recorded as TABLE_UNIQUE_INDEX;
          // every other index type is recorded as TABLE_INDEX.
          if(index.getType().equals(JobTmpType.UNIQUE_INDEXES.getCode())) {
        	  em = JobTmpTaskEnum.TABLE_UNIQUE_INDEX;
          }else {
        	  em = JobTmpTaskEnum.TABLE_INDEX;
          }
          HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, index, ddl, index.getDestObjectNameSub(), em);
          LogHoUtil.debug("-------对象手动执行索引迁移-------", hoJobTmpTask.getId());
          try {
            // Index DDL runs with the table's schema and object name, not the index's own.
            this.hoJobTaskService.ddlExecutor(this.conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
            LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
            this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
          } catch (SQLException e) {
            LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
            this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
            jobTmpStatus = false;
          } 
        }  
    } 
    // The object passes only if every enabled step above succeeded; the sequence batch is not
    // counted.
    if (jobTmpStatus) {
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } else {
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    } 
  }

  //校验目标表数据条数
  private void checkExecTable() {
    // Compares the target table's row count with the stored source row count and records a CSV
    // file entry for the step.
    boolean jobTmpStatus = true;
    // The default file name is the current millisecond timestamp plus ".csv", placed under path.
    String filename =  System.currentTimeMillis() + ".csv";
    String name = path + "/" + filename;
    String countSql = new StringBuffer()
      .append("select count(*) from ")
      .append(this.hoJobTmp.getDestSchemaName())
      .append(".")
      .append("\"")
      .append(this.hoJobTmp.getDestObjectName())
      .append("\"") 
      .append(";")
      .toString();
    // The count statement is stored as the step's SQL. If the step already references a file, that
    // file's stored name is reused and any existing file with that name is deleted.
    HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, countSql, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.SELECT_TABLE_EXIST);
    File file = null;
    if (!ObjectUtil.isEmpty(hoJobTmpTask.getFileId())) {
      RaFile raFile = this.raFileService.selectByPrimaryKey(hoJobTmpTask.getFileId());
      filename = raFile.getFileName();
      name = path + "/" + filename;
      file = new File(name);
      file.delete();
    }
    try {
      // countExecutor returns the target row count; the source count comes from tableRows, and a
      // null value counts as 0 via Constant.Number.INT_0.
      Long count = this.hoJobTaskService.countExecutor(this.conn, countSql, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
      Long src = Objects.isNull(this.hoJobTmp.getTableRows()) ? Long.valueOf(Constant.Number.INT_0.intValue()) : Long.valueOf(this.hoJobTmp.getTableRows().intValue());
      file = new File(name);
      RaFile raFile = new RaFile();
      // A new RaFile record is inserted only when the step had no file yet; it records the source
      // object name, path, creation time, length and file name.
      if (ObjectUtil.isEmpty(hoJobTmpTask.getFileId())) {
        raFile.setSrcName(this.hoJobTmp.getSrcObjectName());
        raFile.setFilePath(path);
        raFile.setCreateTime(new Date());
        raFile.setFileSize( Long.valueOf(file.length()));
        raFile.setFileName(filename);
        this.raFileService.insertSelective(raFile);
      } 
      // With tableRows 500, a target count of 500 logs a match and 499 logs a mismatch. Both are
      // logged as info and leave jobTmpStatus true, so a mismatch alone does not fail the object.
      if (src.equals(count)) {
        LogHoUtil.info("数据条数一致。", hoJobTmpTask.getId());
      } else {
        LogHoUtil.info("数据条数不一致。", hoJobTmpTask.getId());
      } 
      LogHoUtil.info("获取目标条数。\nsql:" + countSql, hoJobTmpTask.getId());
      // Attaches the file record's id to the step.
      this.hoJobTmpTaskService.updateInfo(hoJobTmpTask.getId(), raFile.getId());
    } catch (SQLException e) {
      LogHoUtil.error(countSql + " : " + e, hoJobTmpTask.getId());
      // Only a failing count query marks the step and the object failed.
      this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
      jobTmpStatus = false;
    } 
    if (jobTmpStatus) {
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } else {
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    } 
    if (jobTmpStatus) {
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } else {
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    } 
  }

  //执行视图任务
  private void execView() {
    // Same pattern as the sequence branch: a non-empty backDdl overrides destDdl, and the step and
    // object succeed or fail together on the single DDL statement.
    String ddl = this.hoJobTmp.getDestDdl();
    if (this.hoJobTmp.getBackDdl() != null && !this.hoJobTmp.getBackDdl().isEmpty())
      ddl = this.hoJobTmp.getBackDdl(); 
    HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, ddl, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.VIEW_CREATE);
    LogHoUtil.debug("-------对象手动执行视图迁移-------", hoJobTmpTask.getId());
    try {
      this.hoJobTaskService.ddlExecutor(this.conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
      LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } catch (SQLException e) {
      LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    } 
  }

  private void execPackage() {}

  //存储过程
  private void execProcedure() {
    // Procedures follow the same single-statement pattern, recorded under the PROCESS_CREATE step
    // type.
    String ddl = this.hoJobTmp.getDestDdl();
    if (this.hoJobTmp.getBackDdl() != null && !this.hoJobTmp.getBackDdl().isEmpty())
      ddl = this.hoJobTmp.getBackDdl(); 
    HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, ddl, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.PROCESS_CREATE);
    LogHoUtil.debug("-------对象手动执行存储过程-------", hoJobTmpTask.getId());
    try {
      this.hoJobTaskService.ddlExecutor(this.conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
      LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } catch (SQLException e) {
      LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    } 
  }

  /**
   * Reached for FLIP_FLOP objects. It runs the object's DDL (backDdl when non-empty) as one
   * TRIGGER_CREATE step and marks the object with that step's outcome.
   */
  private void execTrigger() {
    String ddl = this.hoJobTmp.getDestDdl();
    if (this.hoJobTmp.getBackDdl() != null && !this.hoJobTmp.getBackDdl().isEmpty())
      ddl = this.hoJobTmp.getBackDdl(); 
    HoJobTmpTask hoJobTmpTask = this.hoJobTmpTaskService.createAndUpdate(this.hoJobTask, this.hoJobTmp, ddl, this.hoJobTmp.getDestObjectName(), JobTmpTaskEnum.TRIGGER_CREATE);
    LogHoUtil.debug("-------对象手动执行触发器-------", hoJobTmpTask.getId());
    try {
      this.hoJobTaskService.ddlExecutor(this.conn, ddl, this.hoJobTmp.getDestSchemaName(), this.hoJobTmp.getDestObjectName());
      LogHoUtil.info("执行sql成功。\nsql:" + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.success(hoJobTmpTask.getId());
      this.hoJobTempService.success(this.hoJob.getId(), this.hoJobTmp.getId());
    } catch (SQLException e) {
      LogHoUtil.error(e + ddl, hoJobTmpTask.getId());
      this.hoJobTmpTaskService.fail(hoJobTmpTask.getId());
      this.hoJobTempService.fail(this.hoJob.getId(), this.hoJobTmp.getId());
    } 
  }
}
