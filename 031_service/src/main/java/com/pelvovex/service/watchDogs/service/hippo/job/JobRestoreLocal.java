/*
 * Restores database tables from export files in a local directory when a scheduled job fires. exec
 * reloads the job, refuses to start while an earlier record is still pending or running, inserts
 * an ON_PROCESS record, and hands each tagged table entry to an ExecRunable on the main pool. Each
 * ExecRunable reads the table's .exp files, groups the length-prefixed records into chunks and
 * submits every chunk as an AnalysisData task to a per-table pool. Each task decodes the rows and
 * batch-inserts them. A CountDownLatch shared by exec and the runnables holds exec until every
 * table has ended, and only then does finally finish the record.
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
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.TInfo;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadPool;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地恢复
 *
 */
public class JobRestoreLocal extends TimeJob {

    private static final Logger log = LoggerFactory.getLogger(JobRestoreLocal.class);

    /**
     * The job from the data map is used only for its id and for the actual-connection lookup
     * below. Everything after the reload uses the row as stored now.
     */
    @Override
    public void exec(JobExecutionContext jobExecutionContext) {
        HiJob hiJob = (HiJob) jobDataMap.get("hiJob");
        Long jobId = hiJob.getId();
        HiJobService hiJobService = SpringUtil.getBean(HiJobService.class);
        HiJobRecordService hiJobRecordService = SpringUtil.getBean(HiJobRecordService.class);
        RaDataSourceService raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        HiJobTempService hiJobTempService = SpringUtil.getBean(HiJobTempService.class);
        MoDbActualCustomMapper moDbActualDetailMapper = SpringUtil.getBean(MoDbActualCustomMapper.class);
        // 源
        RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(moDbActualDetailMapper.getAbleConnIdById(hiJob.getActualId()));
        // A null here means the job row no longer exists, so nothing is recorded and the run just
        // stops.
        hiJob = hiJobService.selectByPrimaryKey(jobId);
        if (hiJob == null) {
            log.info("未找到JOB,job_id为：{}", jobId);
            return;
        }
        // 是否有定时任务正在执行
        HiJobRecord lastRecordByJobId = hiJobRecordService.getLastRecordByJobId(jobId);
        // A last record that is still NOT_PROCESS or ON_PROCESS blocks this run. The record
        // inserted below starts as ON_PROCESS, so it blocks later triggers in the same way until
        // finish runs.
        if (lastRecordByJobId != null
                && (lastRecordByJobId.getStatus().equals(BackupEnum.JobStatus.NOT_PROCESS.getStatus()) || lastRecordByJobId.getStatus()
                        .equals(BackupEnum.JobStatus.ON_PROCESS.getStatus()))) {
            log.info("任务id：{},正在运行中，请稍后再试", jobId);
            return;
        }

        // The record is built from a copy of the job's fields. Its id is cleared so that the
        // insert creates a new row instead of reusing the job's id.
        HiJobRecord hiJobRecord = ObjectUtils.clone(hiJob, HiJobRecord.class);
        hiJobRecord.setJobId(jobId);
        hiJobRecord.setConnectionName(raDataSource.getConnectionName());
        hiJobRecord.setLocalFileDir(hiJob.getLocalFileDir());
        hiJobRecord.setManualExec(true);
        hiJobRecord.setCreateTime(new Date());
        hiJobRecord.setId(null);
        hiJobRecord.setStatus(BackupEnum.JobStatus.ON_PROCESS.getStatus());
        hiJobRecordService.insertSelective(hiJobRecord);

        LogHiUtil.info("======开始执行本地恢复======",hiJobRecord.getId());
        // Every early return inside this try still passes through finally, so the record is
        // finished on empty input, a missing directory or an exception.
        try {
            DataSource dataSource = DbPoolManager.getDbPool(raDataSource);
            // tagTable runs before selectAll. Only entries whose tag is true and whose type is
            // TABLE are restored; schema entries are kept in the full list only to look up names.
            hiJobTempService.tagTable(jobId);
            List<HiJobTmpVo> hiJobTmpVos = hiJobTempService.selectAll(jobId);
            if (CollectionUtil.isEmpty(hiJobTmpVos)) {
                LogHiUtil.error("未找到任何表",hiJobRecord.getId());
                return;
            }
            List<HiJobTmpVo> tableHiJobTmpVos = hiJobTmpVos.stream()
                    .filter(jobTmpVo -> jobTmpVo.getTag() && jobTmpVo.getType().equals(BackupEnum.JobTmpType.TABLE.getCode()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isEmpty(tableHiJobTmpVos)) {
                LogHiUtil.error("未找到任何表",hiJobRecord.getId());
                return;
            }
            // localFileDir must be an existing directory; a plain file or a missing path stops the
            // run.
            File file = new File(hiJob.getLocalFileDir());
            if (!file.exists() || file.isFile()) {
                LogHiUtil.error("指定目录不存在",hiJobRecord.getId());
                return;
            }
            // The latch count equals the number of tables. Each ExecRunable counts down exactly
            // once in its finally, whether it fails or returns early, so await ends only after all
            // tables are done.
            CountDownLatch latch = new CountDownLatch(tableHiJobTmpVos.size());
            for (HiJobTmpVo hiJobTmpVo : tableHiJobTmpVos) {
                // The schema name comes from the entry whose id equals this table's parentId. If
                // no entry matches, the table is logged, counted down on the latch and skipped.
                List<HiJobTmpVo> parentVos = hiJobTmpVos.stream().filter(jobTmpVo -> jobTmpVo.getId().equals(hiJobTmpVo.getParentId()))
                        .collect(Collectors.toList());
                if (parentVos.isEmpty()) {
                    LogHiUtil.error("表："+hiJobTmpVo.getObjectName()+"未找到所属模式",hiJobRecord.getId());
                    latch.countDown();
                    continue;
                }
                String shemaName = parentVos.get(0).getObjectName();
                ExecRunable execRunable = new ExecRunable(latch, file, hiJobRecord.getId(), shemaName, dataSource,
                        hiJobTmpVo);
                ThreadMainPool.submit(execRunable);
            }
            // Without this wait, finally would mark the record finished while tables are still
            // loading.
            latch.await();
        } catch (Exception e) {
            LogHiUtil.error("执行报错：" + e,hiJobRecord.getId());
        } finally {
            LogHiUtil.info("======结束执行本地恢复======",hiJobRecord.getId());
            hiJobRecordService.finish(hiJobRecord.getId());
        }

    }


    /**
     * Restores one table. It owns a pool of its own for that table's chunks and waits for all of
     * them before releasing the latch.
     */
    static class ExecRunable implements Runnable {

        private CountDownLatch latch;

        private File rootFile;

        private Long recordId;

        private String shemaName;

        private DataSource dataSource;

        private HiJobTmpVo hiJobTmpVo;


        public ExecRunable(CountDownLatch latch, File rootFile, Long recordId,String shemaName,DataSource dataSource,
                           HiJobTmpVo hiJobTmpVo) {
            this.latch = latch;
            this.rootFile = rootFile;
            this.recordId = recordId;
            this.shemaName = shemaName;
            this.dataSource = dataSource;
            this.hiJobTmpVo=hiJobTmpVo;
        }

        @Override
        public void run() {
            // The same "schema.table" string serves as the name of the data subdirectory and as
            // the SQL table name. For example, schema S and table T give the directory rootDir/S.T
            // and the query "select * from S.T limit 0".
            String execTableName = shemaName+"."+hiJobTmpVo.getObjectName();
            try {
                LogHiUtil.info("表："+execTableName+",--------"+"线程执行开始",recordId);
                // 数据文件都在该目录下
                File file =  new File(rootFile.getAbsolutePath() + File.separator +execTableName);
                if(!file.exists() || file.isFile()){
                    LogHiUtil.error("表："+execTableName+"目录不存在",recordId);
                    return;
                }
                // listFiles returns null when the path is not a directory or cannot be read, so
                // both null and empty are treated as having no data.
                File[] dataFiles = file.listFiles();
                if (dataFiles==null || dataFiles.length==0){
                    LogHiUtil.error("表："+execTableName+"数据文件不存在",recordId);
                    return;
                }
                // Only .exp files are read, in whatever order listFiles returns them.
                List<File> dataFileList = Arrays.stream(dataFiles).filter(dataFile -> dataFile.getName().endsWith(".exp")).collect(Collectors.toList());
                if (CollectionUtil.isEmpty(dataFileList)){
                    LogHiUtil.error("表："+execTableName+"数据文件不存在",recordId);
                    return;
                }
                ThreadPool threadPool = ThreadPool.newInstance(hiJobTmpVo.getRestoreThreadCount(), execTableName+"-thread", 100);
                List<Future<Boolean>> futureList = new ArrayList<>();
                // "limit 0" returns no rows. The query only supplies metadata for the column count
                // and JDBC types, and every AnalysisData task for this table shares that metadata.
                String sql = "select * from "+execTableName +" limit 0";
                try(Connection conn = dataSource.getConnection();
                    Statement statement = conn.createStatement();){
                    ResultSet rs = statement.executeQuery(sql);
                    ResultSetMetaData rsMetaData = rs.getMetaData();
                    LogHiUtil.info("表："+execTableName+",执行sql:"+sql,recordId);
                    // The futures are awaited inside this try-with-resources. This keeps the
                    // connection, and the metadata taken from its result set, open while the tasks
                    // use them.
                    for (File dataFile : dataFileList){
                        LogHiUtil.info("表："+execTableName+",读取文件:"+dataFile.getName(),recordId);
                        List<byte[]> oneData = new ArrayList<>();
                        try (DataInputStream dis = new DataInputStream(
                                new BufferedInputStream(Files.newInputStream(dataFile.toPath()), 65536))) {
                        //loop read data
                        while(dis.available() != 0) {
                            int recordLength = dis.readInt();
                            // A negative length, or one larger than the whole file, aborts this
                            // table. Chunks already submitted are not cancelled.
                            if (recordLength < 0 || recordLength > dataFile.length()) {
                                dis.close();
                                throw new IOException("文件" + dataFile.getName() + "记录长度无效：" + recordLength);
                            }
                            byte[] data = new byte[recordLength];
                            dis.readFully(data);
                            oneData.add(data);
                            //analysis data
                            if (oneData.size()%TInfo.dataNum==0){
                                Future<Boolean> future= threadPool.submit(new AnalysisData(execTableName,rsMetaData,dataSource,oneData,hiJobTmpVo.getRestoreThreadDataCount(),recordId));
                                futureList.add(future);
                                // A fresh list is started so that the chunk just submitted is not
                                // changed after submission.
                                oneData = new ArrayList<>();
                            }
                        }
                        //analysis remaining data
                        if(!oneData.isEmpty()){
                            Future<Boolean> future = threadPool.submit(new AnalysisData(execTableName,rsMetaData,dataSource,oneData,hiJobTmpVo.getRestoreThreadDataCount(),recordId));
                            futureList.add(future);
                        }
                        dis.close();
                        }
                    }
                    // get blocks until each chunk is done. AnalysisData catches its own failures
                    // and returns false, which is logged here as a failed chunk.
                    for (Future<Boolean> future:futureList){
                        if (!future.get()) {
                            LogHiUtil.error("表："+execTableName+",存在导入失败的数据分片",recordId);
                        }
                    }
                } finally {
                    threadPool.shutdown();
                }

            } catch (Exception e) {
                LogHiUtil.error("表："+execTableName+","+">>>>>>>>线程抛出异常：" + e,recordId);
            } finally {
                LogHiUtil.info("表："+execTableName+","+"--------"+"线程执行结束",recordId);
                latch.countDown();
            }
        }
    }

    /**
     * Decodes one chunk of raw records into rows and inserts them in batches over its own
     * connection.
     */
    static class AnalysisData implements Callable<Boolean> {
        private String execTableName;
        private ResultSetMetaData rsMetaData;
        private DataSource dataSource;
        private List<byte[]> data;
        private int threadDataCount;
        private Long recordId;


        public AnalysisData(String execTableName,ResultSetMetaData rsMetaData,DataSource dataSource,List<byte[]> data,int threadDataCount,Long recordId){
            this.execTableName = execTableName;
            this.rsMetaData = rsMetaData;
            this.dataSource = dataSource;
            this.data = data;
            this.threadDataCount = threadDataCount;
            this.recordId = recordId;
        }

        @Override
        public Boolean call() throws Exception {

        // The insert has one placeholder per column of the target table, so every record must hold
        // exactly that many columns, in table order.
        try(Connection conn = dataSource.getConnection();
            PreparedStatement ps= conn.prepareStatement(insertSqlString(rsMetaData.getColumnCount()))){
            int startLine =0,lineCount=0,index=0,length=0;
            int columnCount = rsMetaData.getColumnCount();
            // Each record starts with sign bytes holding 2 bits per column, four columns per byte,
            // rounded up. For example, 10 columns give (10 + 3) / 4 = 3 sign bytes.
            int signCount = (columnCount + 3) / 4;
            byte[] signbytes = new byte[signCount];
            for (byte[] bytes : data) {
                // index skips past the sign bytes to the first column's data. It is reset to 0
                // after each row, because every record is its own array.
                index += signCount;
                //get signs from data bytes
                for (int i = 0; i < signCount; i++)
                    signbytes[i] = bytes[i];
                //read data by columns
                int i = 1;
                for (int j = 1; j <= columnCount; j++) {
                    byte[] columnData = null;
                    // i moves in step with j. Column 6, for instance, gives idx 1 and off 1, so
                    // its bits are taken with mask 0x0C and shifted right by 2.
                    int idx = (i - 1) / 4;
                    int off = (i - 1) % 4;
                    int sign = signbytes[idx] & SignByte.getSign(off);
                    // After masking and shifting, the code is always 0 to 3. Code 1 binds SQL
                    // NULL. Code 0 reads a 2-byte length, code 2 reads a 4-byte length, and code 3
                    // binds an empty byte array without consuming any data bytes.
                    switch (sign >>> off * 2) {
                        case 1:
                            ps.setString(j, null);
                            break;
                        case 0:
                            // byte2Short is signed, so a prefix of 0x8000 or more gives a negative
                            // length, which the check below rejects.
                            length = byte2Short(bytes[index], bytes[index + 1]);
                            index += 2;
                            // The length must fit in the bytes left in this record, or the whole
                            // chunk fails with an IOException.
                            if (length < 0 || length > bytes.length - index) {
                                throw new IOException("列数据长度无效：" + length);
                            }
                            if(length == 0){
                                columnData = new byte[0];
                                ps.setObject(j, columnData, rsMetaData.getColumnType(j));
                                break;
                            }
                            columnData = new byte[length];
                            System. arraycopy(bytes, index, columnData, 0, length);
                            index += length;
                            // The text "0", "f" or "false" binds
                            // false and "1", "t" or "true" binds true, with letters matched
                            // case-insensitively. Any other text is passed through as raw bytes.
                            if(rsMetaData.getColumnType(j) == java.sql.Types.BOOLEAN){
                                String b = new String(columnData,"utf-8");
                                if(b.equals("0") || b.equalsIgnoreCase("f") || b.equalsIgnoreCase("false"))
                                    ps.setBoolean(j, false);
                                else if(b.equals("1") || b.equalsIgnoreCase("t") || b.equalsIgnoreCase("true"))
                                    ps.setBoolean(j, true);
                                else
                                    ps.setObject(j, columnData, rsMetaData.getColumnType(j));
                            }else{
                                ps.setObject(j, columnData, rsMetaData.getColumnType(j));
                            }
                            break;
                        // This is the same as code 0 but with a 4-byte big-endian length prefix.
                        case 2:
                            length = byte2Int(bytes[index], bytes[index+1],
                                    bytes[index+2], bytes[index+3]);
                            index += 4;
                            if (length < 0 || length > bytes.length - index) {
                                throw new IOException("列数据长度无效：" + length);
                            }
                            columnData = new byte[length];
                            System. arraycopy(bytes, index, columnData, 0, length);
                            index += length;
                            ps.setObject(j, columnData, rsMetaData.getColumnType(j));
                            break;
                        case 3:
                            columnData = new byte[0];
                            ps.setObject(j, columnData, rsMetaData.getColumnType(j));
                            break;
                    }
                    i++;
                }
                //execute sql
                ps.addBatch();
                lineCount++;
                index = 0;
                // A batch runs every threadDataCount rows. With threadDataCount 500 and 1200 rows,
                // batches run after rows 500 and 1000, and the last 200 rows go in the final
                // executeBatch below.
                if(lineCount % threadDataCount == 0){  //批量插入
                    try{
                        ps.executeBatch();
                        LogHiUtil.info("表："+execTableName+",插入数据条数："+lineCount,recordId);
                        startLine = lineCount;
                    }catch(SQLException e){
                        LogHiUtil.error("导入表"+execTableName+"出错,"+"文件该任务共"+ data.size()+"行数据,"+"行:"+(startLine+1)+"——"+lineCount+
                                "  错误原因:"+e.getMessage(),recordId);
                        startLine = lineCount;
                    }
                }
            }
            // This flushes the rows added since the last full batch, and logs failures the same
            // way.
            try{//不足批量分片数的数据插入
                ps.executeBatch();
                LogHiUtil.info("表："+execTableName+",插入数据条数："+lineCount,recordId);
                startLine = lineCount;
            }catch(SQLException e){
                LogHiUtil.error("导入表"+execTableName+"出错,"+"文件该任务共"+ data.size()+"行数据,"+"行:"+(startLine+1)+"——"+lineCount+
                        "  错误原因:"+e.getMessage(),recordId);
                startLine = lineCount;
            }
        }catch (Exception e){
            LogHiUtil.error("错误,请注意导入数据与目标表结构差异：" + e,recordId);
            return  false;
        }
            return  true;

        }

        /**
         * Three columns give "insert into S.T values(?,?,?)". A column count below 2 still yields
         * a single placeholder.
         */
        public String insertSqlString(int cloumnCount) {
            StringBuilder sql = new StringBuilder();
            sql.append("insert into ").append(execTableName).append(" values(?");
            for (int i = 1; i < cloumnCount; i++){
                sql.append(",?");
            }
            sql.append(")");
            return sql.toString();
        }

        /**
         * Combines four bytes in big-endian order. For example, 0x00 0x00 0x01 0x02 gives 258.
         */
        public int byte2Int(byte b0, byte b1, byte b2, byte b3){
            return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
        }

        /**
         * Big-endian and signed: 0x01 0x00 gives 256, and 0x80 0x00 gives -32768.
         */
        public short byte2Short(byte b0, byte b1){
            return (short) ((b0 & 0xFF) << 8 | (b1 & 0xFF));
        }

        //get b0，b1，b2，b3
        public enum SignByte{
           b0sign(0x03),
           b1sign(0x0C),
           b2sign(0x30),
           b3sign(0xC0);
           private int val;
           private SignByte(int val){
              this.val = val;
           }

           /**
            * Returns the mask for one 2-bit field of a sign byte, where position 0 holds the
            * lowest two bits. Any position outside 0 to 3 returns 0.
            */
           public static int getSign(int i){
               int ret = 0;
               switch (i) {
                   case 0:
                       ret = b0sign.val;
                       break;
                   case 1:
                       ret = b1sign.val;
                       break;
                   case 2:
                      ret = b2sign.val;
                      break;
                   case 3:
                      ret = b3sign.val;
                      break;
               }
               return  ret;
           }
       }

    }

}
