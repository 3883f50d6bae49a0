/*
 * Quartz job that exports the tagged tables of a data source into numbered binary files under a
 * local directory, with one worker task per table. exec reloads the job and skips the run while
 * the latest record is still pending or running. It then inserts an in-process run record, submits
 * an ExecRunable for each tagged table to ThreadMainPool, and waits on a shared CountDownLatch
 * before finishing the record. Each ExecRunable streams its query rows into slice-sized files,
 * writing every row as a length, a block of null and long-value flags, and length-prefixed column
 * bytes.
 */
package com.pelvovex.service.watchDogs.service.hippo.job;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.quartz.TimeJob;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.util.LogHiUtil;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobTempService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.model.HiJobRecord;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.exp.etl.exp.Select2File;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobBackupLocal extends TimeJob {
    private static final Logger log = LoggerFactory.getLogger(JobBackupLocal.class);

    @Override
    public void exec(JobExecutionContext context) {

        HiJob hiJob = (HiJob) jobDataMap.get("hiJob");
        Boolean mannualExec = jobDataMap.getBoolean("mannualExec");

        Long jobId = hiJob.getId();

        HiJobService jobService = SpringUtil.getBean(HiJobService.class);
        HiJobRecordService jobRecordService = SpringUtil.getBean(HiJobRecordService.class);
        RaDataSourceService dataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        HiJobTempService jobTempService = SpringUtil.getBean(HiJobTempService.class);
        MoDbActualCustomMapper moDbActualDetailMapper = SpringUtil.getBean(MoDbActualCustomMapper.class);

        // The data source comes from the connection id linked to the job's actual id. That lookup
        // uses the copy from the job data, before the job is reloaded from the service so the run
        // works on the stored state.
        RaDataSource raDataSource = dataSourceService.selectByPrimaryKey(moDbActualDetailMapper.getAbleConnIdById(hiJob.getActualId()));
        hiJob = jobService.selectByPrimaryKey(jobId);
        if (hiJob == null) {
            log.info("未找到JOB,job_id为：{}", jobId);
            return;
        }


        //判断是否有正在运行中的，如果有，则本次不执行
        HiJobRecord lastRecord = jobRecordService.getLastRecordByJobId(jobId);

        // A latest record that is still NOT_PROCESS or ON_PROCESS means an earlier run has not
        // finished, so this trigger is skipped instead of overlapping it.
        if (lastRecord != null && (lastRecord.getStatus().equals(BackupEnum.JobStatus.NOT_PROCESS.getStatus())
                || lastRecord.getStatus().equals(BackupEnum.JobStatus.ON_PROCESS.getStatus()))) {
            log.info("任务id：{},正在运行中，请稍后再试", jobId);
            return;
        }

        String rootDir = hiJob.getLocalFileDir();

        //已有自动执行记录时，使用带时间戳的独立目录
        HiJobRecord autoExecLastRecord = jobRecordService.getLastByJobIdAndAutoExec(jobId);

        // Once any automatic run has been recorded, each new run writes to rootDir plus an
        // underscore and a yyyyMMdd_HHmmss stamp, which keeps earlier exports. Until then, runs
        // use the plain directory.
        if (autoExecLastRecord != null) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

            String dateStr = simpleDateFormat.format(new Date());

            rootDir = rootDir + "_" + dateStr;
        }

        // The record starts as a field copy of the job. Its id is cleared so the insert creates a
        // new row, and the id read afterwards is the one that every log line and the final finish
        // call use.
        HiJobRecord hiJobRecord = ObjectUtils.clone(hiJob, HiJobRecord.class);
        hiJobRecord.setJobId(jobId);
        hiJobRecord.setConnectionName(raDataSource.getConnectionName());
        hiJobRecord.setLocalFileDir(rootDir);
        hiJobRecord.setManualExec(mannualExec);
        hiJobRecord.setCreateTime(new Date());
        hiJobRecord.setId(null);
        hiJobRecord.setStatus(BackupEnum.JobStatus.ON_PROCESS.getStatus());

        // Inserted as ON_PROCESS, which makes later triggers of this job skip while it stays in
        // that state.
        jobRecordService.insertSelective(hiJobRecord);


        // Tags the job's tables before reading them back. The list also holds the parent entries,
        // reached through parentId, whose object names serve as schema names.
        jobTempService.tagTable(jobId);
        List<HiJobTmpVo> jobTmpVoList = jobTempService.selectAll(jobId);

        // Both empty cases close the record with finish before returning, the same way a full run
        // ends.
        if (CollectionUtil.isEmpty(jobTmpVoList)) {
            log.info("任务id：{},未找到任何表", jobId);
            jobRecordService.finish(hiJobRecord.getId());
            return;
        }

        // Only entries that are both tagged and of TABLE type get exported.
        List<HiJobTmpVo> tagTableList = jobTmpVoList.stream().filter(jobTmpVo -> jobTmpVo.getTag() && jobTmpVo.getType().equals(BackupEnum.JobTmpType.TABLE.getCode())).collect(Collectors.toList());

        if (CollectionUtil.isEmpty(tagTableList)) {
            log.info("任务id：{},未找到任何表", jobId);
            jobRecordService.finish(hiJobRecord.getId());
            return;
        }

        LogHiUtil.info("======开始执行本地备份======", hiJobRecord.getId());


        try {


            // One pool from DbPoolManager is shared by all table tasks, and each task takes its
            // own connection from it.
            DataSource dataSource = DbPoolManager.getDbPool(raDataSource);
            LogHiUtil.info("校验或创建目录: " + rootDir, hiJobRecord.getId());
            // The run directory, including any timestamp suffix, must exist before the tasks
            // create their per-table subdirectories with a single-level mkdir.
            Path path = Paths.get(rootDir);
            Files.createDirectories(path);//如果存在则忽略，如果不存在则创建
            // One count per table. Each task counts down in its finally block, so await returns
            // once every task has ended, whether it failed or not.
            CountDownLatch latch = new CountDownLatch(tagTableList.size());


            for (HiJobTmpVo hiJobTmpVo : tagTableList) {
                // The schema name is the object name of the first list entry whose id equals this
                // table's parentId.
                String shemaName = jobTmpVoList.stream().filter(jobTmpVo -> jobTmpVo.getId().equals(hiJobTmpVo.getParentId())).collect(Collectors.toList()).get(0).getObjectName();
                ExecRunable task = new ExecRunable(latch, rootDir, hiJob.getLocalFileSliceSize(), hiJobRecord.getId(),
                        shemaName, dataSource, hiJobTmpVo);

                ThreadMainPool.submit(task);

            }
            // Blocks exec until all table tasks end, so finish is not called while files are still
            // being written.
            latch.await();
        } catch (Exception e) {
            LogHiUtil.error("执行报错：" + e, hiJobRecord.getId());
            return;
        } finally {
            LogHiUtil.info("======结束执行本地备份======", hiJobRecord.getId());
            jobRecordService.finish(hiJobRecord.getId());
        }


    }

    /**
     * Exports one table into its own subdirectory. Each instance owns its output stream and
     * buffers, while the latch and data source are shared across tasks.
     */
    static class ExecRunable implements Runnable {
        private CountDownLatch latch = null;
        private String rootDir = null;
        private long fileSliceSize = 0;
        private Long recordId = null;
        private String shemaName = null;
        private DataSource dataSource = null;
        private HiJobTmpVo hiJobTmpVo = null;

        public ExecRunable(CountDownLatch latch, String rootDir, Integer localFileSliceSize, Long recordId,
                           String shemaName, DataSource dataSource, HiJobTmpVo hiJobTmpVo) {
            this.latch = latch;
            this.rootDir = rootDir;
            this.recordId = recordId;
            // The slice size arrives in megabytes and is kept in bytes, e.g. 100 becomes 100 *
            // 1024 * 1024 = 104857600.
            this.fileSliceSize = localFileSliceSize.intValue() * 1024 * 1024L;
            this.shemaName = shemaName;
            this.dataSource = dataSource;
            this.hiJobTmpVo = hiJobTmpVo;
        }

        @Override
        public void run() {
            // schema.table both names the default query and serves as the subdirectory name under
            // rootDir.
            String execTableName = shemaName + "." + hiJobTmpVo.getObjectName();
            DataOutputStream dos = null;
            try (Connection conn = dataSource.getConnection();
                 Statement statement = conn.createStatement()) {
                LogHiUtil.info("表：" + execTableName + ",--------线程执行开始", recordId);
                String baseFileName = rootDir + File.separator + execTableName;
                File file = new File(baseFileName);
                // mkdir creates only this last level and relies on exec having already created
                // rootDir.
                if (!file.exists()) {
                    file.mkdir();
                    LogHiUtil.info("创建目录：" + baseFileName, recordId);
                }

                int fileNumber = 0;
                String sql = "select * from " + execTableName;
                // Mode "exp" dumps the whole table, and any other mode runs the entry's stored SQL
                // instead.
                if (!"exp".equals(hiJobTmpVo.getExecMode())) {
                    sql = hiJobTmpVo.getExecSql();
                }
                LogHiUtil.info("表：" + execTableName + ",查询sql:" + sql, recordId);
                int buffersize = 65536;
                long writedSize = 0;
                ByteArrayOutputStream tempData = new ByteArrayOutputStream(buffersize);
                // Files are numbered with four digits, starting at 0000.exp and moving on to
                // 0001.exp and so on as slices fill.
                dos = new DataOutputStream(new BufferedOutputStream(
                        Files.newOutputStream(Paths.get(
                                baseFileName + File.separator + String.format("%04d", fileNumber) + ".exp")),
                        buffersize));
                LogHiUtil.info("表：" + execTableName + ",初始化数据文件：" + String.format("%04d", fileNumber) + ".exp", recordId);
                ResultSet rs = statement.executeQuery(sql);
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int columnCount = rsMetaData.getColumnCount();
                // One flag byte covers four columns, rounded up, e.g. 10 columns need (10 + 3) / 4
                // = 3 bytes. Column i uses byte (i - 1) / 4 and slot (i - 1) % 4, so column 6
                // lands in byte 1, slot 1.
                byte[] signbytes = new byte[(columnCount + 3) / 4];
                byte[] columnData = null;
                int rowLen = 0;
                int i = 0;
                int idx = 0;
                int off = 0;
                int rows = 0;
                while (rs.next()) {
                    rows++;
                    // The flag bytes are reused across rows and must be zeroed each time. rowLen
                    // starts by counting them.
                    initBytes(signbytes);
                    rowLen = signbytes.length;

                    for (i = 1; i <= columnCount; i++) {
                        idx = (i - 1) / 4;
                        off = (i - 1) % 4;

                        // CLOB, BLOB and BINARY columns are read as raw bytes, and every other
                        // type is read as a string and stored as UTF-8.
                        if ((rsMetaData.getColumnType(i) == java.sql.Types.CLOB)
                                || (rsMetaData.getColumnType(i) == java.sql.Types.BLOB)
                                || (rsMetaData.getColumnType(i) == java.sql.Types.BINARY)) {
                            columnData = rs.getBytes(i);
                        } else {
                            columnData = rs.getString(i) == null ? null
                                    : rs.getString(i).getBytes(StandardCharsets.UTF_8);
                        }

                        // A SQL NULL sets the slot's null flag from Select2File.SignByte and
                        // writes no data bytes.
                        if (columnData == null)
                            signbytes[idx] |= Select2File.SignByte.getNul(off);
                        else {
                            // Values longer than Short.MAX_VALUE (32767) set the length flag and
                            // get a 4-byte prefix, and all others get a 2-byte prefix. E.g. 40000
                            // bytes add 4 + 40000 to rowLen, and 100 bytes add 2 + 100.
                            if (columnData.length > Short.MAX_VALUE) {
                                signbytes[idx] |= Select2File.SignByte.getLen(off);
                                tempData.write(Int2Bytes(columnData.length));
                                tempData.write(columnData);
                                rowLen += 4 + columnData.length;
                            } else if (columnData.length >= 0) {
                                tempData.write(Short2Bytes(columnData.length));
                                tempData.write(columnData);
                                rowLen += 2 + columnData.length;
                            }
                        }

                    }

                    // The row layout is a big-endian int rowLen, then the flag bytes, then the
                    // column data. rowLen excludes its own 4 bytes, e.g. two columns "ab" and NULL
                    // give rowLen 1 + 2 + 2 = 5 and 9 bytes on disk, hence the + 4 added to
                    // writedSize.
                    dos.writeInt(rowLen);
                    dos.write(signbytes);
                    tempData.writeTo(dos);
                    // The column buffer is cleared after each row so no data carries into the next
                    // one.
                    tempData.reset();

                    writedSize += (rowLen + 4);

                    if (rows % 50000 == 0) {
                        LogHiUtil.info("表：" + execTableName + ",已导出：" + rows, recordId);
                    }

                    // The slice check runs after a whole row is written, so rows are never split
                    // and a file can pass the limit by less than one row.
                    if (writedSize >= fileSliceSize) {
                        fileNumber++;
                        dos.close();
                        LogHiUtil.info("表：" + execTableName + ",切换数据文件：" + String.format("%04d", fileNumber) + ".exp",
                                recordId);
                        dos = new DataOutputStream(new BufferedOutputStream(
                                Files.newOutputStream(Paths.get(baseFileName + File.separator
                                        + String.format("%04d", fileNumber) + ".exp")),
                                buffersize));
                        writedSize = 0;
                    }
                }

                // The normal end closes the last file, and the finally block closes the current
                // stream on every path, which covers failures before this point.
                dos.close();

            } catch (Exception e) {
                LogHiUtil.error("表：" + execTableName + ",>>>>>>>>线程抛出异常：" + e, recordId);
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (Exception ce) {
                        LogHiUtil.error("表：" + execTableName + ",关闭数据文件异常：" + ce, recordId);
                    }
                }
                LogHiUtil.info("表：" + execTableName + ",--------线程执行结束", recordId);
                // Counted down in finally so that exec's await is released even when this table
                // fails.
                latch.countDown();
            }

        }
    }


    /**
     * Zeroes the array in place and returns the same array.
     */
    static byte[] initBytes(byte[] bbs) {
        for (int i = 0; i < bbs.length; i++) {
            bbs[i] = 0;
        }
        return bbs;
    }


    /**
     * Big-endian four bytes, e.g. 40000 (0x9C40) gives 00 00 9C 40.
     */
    static byte[] Int2Bytes(int x) {
        byte[] bb = new byte[4];
        bb[0] = (byte) (x >> 24);
        bb[1] = (byte) (x >> 16);
        bb[2] = (byte) (x >> 8);
        bb[3] = (byte) (x >> 0);
        return bb;
    }

    /**
     * Keeps only the low 16 bits, big-endian, e.g. 300 (0x012C) gives 01 2C. Callers pass only
     * lengths up to 32767.
     */
    static byte[] Short2Bytes(int x) {
        byte[] bb = new byte[2];
        bb[0] = (byte) (x >> 8);
        bb[1] = (byte) (x >> 0);
        return bb;
    }
}
