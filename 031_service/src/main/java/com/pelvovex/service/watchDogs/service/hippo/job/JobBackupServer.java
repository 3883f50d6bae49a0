/*
 * Runs one backup job as a Quartz task: it loads the job, skips the run if the previous run is
 * still pending or running, writes a new run record and its server record, then executes the job's
 * stored command on the job's database through a pooled connection. The run record moves from
 * NOT_PROCESS to ON_PROCESS and then to SUCCESS or FAIL, and that status is what gates the next
 * run. Scheduled runs can stamp the current time into both the command and the recorded file name
 * so that repeated runs produce distinct files.
 */
package com.pelvovex.service.watchDogs.service.hippo.job;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.quartz.TimeJob;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.util.LogHiUtil;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.model.HiJobRecord;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordServer;
import com.pelvovex.service.watchDogs.data.model.HiJobServer;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordServerMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobServerMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.springframework.beans.BeanUtils;

/**
 * The job id and user id come from the inherited jobDataMap under the keys "id" and "userId".
 */
public class JobBackupServer extends TimeJob {
    /**
     * These mapper fields are filled from the Spring context at the start of every exec call and
     * are only used after that point.
     */
    private HiJobMapper hiJobMapper;
    private HiJobServerMapper hiJobServerMapper;
    private HiJobRecordMapper hiJobRecordMapper;
    private RaDataSourceMapper raDataSourceMapper;
    private HiJobRecordServerMapper hiJobRecordServerMapper;
    private MoDbActualCustomMapper moDbActualDetailMapper;

    @Override
    public void exec(JobExecutionContext jobExecutionContext) {
        JobDataMap jobDataMap = this.jobDataMap;
        Long jobId = jobDataMap.getLong("id");
        Long userId = jobDataMap.getLong("userId");

        hiJobMapper = SpringUtil.getBean(HiJobMapper.class);
        hiJobServerMapper = SpringUtil.getBean(HiJobServerMapper.class);
        hiJobRecordMapper=SpringUtil.getBean(HiJobRecordMapper.class);
        raDataSourceMapper=SpringUtil.getBean(RaDataSourceMapper.class);
        hiJobRecordServerMapper = SpringUtil.getBean(HiJobRecordServerMapper.class);
        moDbActualDetailMapper = SpringUtil.getBean(MoDbActualCustomMapper.class);

        HiJob hiJob = hiJobMapper.selectByPrimaryKey(jobId);
        if (hiJob == null) {
            LogHiUtil.error("未找到JOB,job_id为：" + jobId, null);
            return;
        }

        // 查询上次执行记录是否正常结束
        HiJobRecord lastRecord = hiJobRecordMapper.getLastRecordByJobId(jobId);
        // A last run that is still NOT_PROCESS or ON_PROCESS blocks this run, so two executions of
        // the same job never overlap; a run left in either state keeps blocking later runs.
        if (lastRecord != null && (lastRecord.getStatus().compareTo(BackupEnum.JobStatus.NOT_PROCESS.getStatus()) == 0
                || lastRecord.getStatus().compareTo(BackupEnum.JobStatus.ON_PROCESS.getStatus()) == 0)) {
            LogHiUtil.error("上个任务还没执行完毕",lastRecord.getId());
            return;
        }

        //插入job_record
        HiJobRecord hiJobRecord = buildHiJobRecord(hiJob, jobExecutionContext, userId);

        hiJobRecordMapper.insertSelective(hiJobRecord);

        // The new record's id is read back by job id and links the server record and all status
        // updates to this run.
        Long jobRecordId = hiJobRecordMapper.getLastInsertIdByJobId(jobId);

        HiJobServer cond = new HiJobServer();
        cond.setJobId(jobId);
        try {
            // When no server row exists for the job, the getServerCmd call fails, and the outer
            // catch marks the run FAIL so it stops blocking later runs.
            HiJobServer hiJobServer = hiJobServerMapper.selectOne(cond);
            String serverCmd = hiJobServer.getServerCmd();

            //插入job_record_server
            HiJobRecordServer hiJobRecordServer = buildHiJobRecordServer(hiJobServer, jobRecordId, userId);

            // Only scheduled runs with the job's file-time flag get a timestamp; manual runs keep
            // the original names.
            if (hiJob.getTimeCronFileTime() && !isExecutedByHand()) {
                //添加时间到文件
                Date date = new Date();
                // The stamped file name is recorded and, where the quoted file name appears in the
                // command, substituted there, so the command and the recorded file name match.
                String fileName = hiJobRecordServer.getServerFileName();
                String stampedFileName = addDateTime(fileName, date);
                String quotedFileName = "'" + fileName.replace("'", "''") + "'";
                serverCmd = serverCmd.contains(quotedFileName)
                        ? serverCmd.replace(quotedFileName, "'" + stampedFileName.replace("'", "''") + "'")
                        : addDateTime(serverCmd, date);
                hiJobRecordServer.setServerFileName(stampedFileName);
            }

            hiJobRecordServerMapper.insertSelective(hiJobRecordServer);
            // The connection is resolved through the job's actual id, not through
            // hiJob.getConnectionId, which only appears in the log message below.
            Long connectionId= moDbActualDetailMapper.getAbleConnIdById(hiJob.getActualId());
            RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(connectionId);
            if (raDataSource == null) {
                LogHiUtil.error("未查询到数据源信息，数据源ID为:" + hiJob.getConnectionId(), jobRecordId);
                hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.FAIL.getStatus(), jobRecordId);
                return;
            }
            DataSource dataSource=DbPoolManager.getDbPool(raDataSource);

            try (Connection connection = dataSource.getConnection();
                 Statement statement = connection.createStatement()) {
                if (raDataSource == null) {
                    LogHiUtil.error("未查询到数据源信息，数据源ID为:" + hiJob.getConnectionId(), jobRecordId);
                }else{
                    try {
                        LogHiUtil.info("开始执行备份,SQL: " + serverCmd, jobRecordId);
                        // ON_PROCESS is set just before the statement runs, and that status is
                        // what the overlap check at the top of exec looks for.
                        hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.ON_PROCESS.getStatus(), jobRecordId);
                        statement.execute(serverCmd);
                        LogHiUtil.info("执行备份完成", jobRecordId);
                        hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.SUCCESS.getStatus(), jobRecordId);
                    }catch (Exception e){
                        LogHiUtil.error("执行备份SQL失败,SQL: " + serverCmd, jobRecordId);
                        LogHiUtil.error("执行备份SQL失败,数据库message: " + e.getMessage(),jobRecordId);
                        hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.FAIL.getStatus(), jobRecordId);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception that reaches this catch, including a failure to get a connection,
            // marks the run FAIL.
            LogHiUtil.error("查询job_server失败",jobRecordId);
            hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.FAIL.getStatus(), jobRecordId);
            e.printStackTrace();
        }
    }

    private HiJobRecord buildHiJobRecord(HiJob hiJob, JobExecutionContext jobExecutionContext, Long userId) {
        HiJobRecord hiJobRecord = new HiJobRecord();
        BeanUtils.copyProperties(hiJob, hiJobRecord);
        hiJobRecord.setJobId(hiJob.getId());
        hiJobRecord.setId(null);

        // Records whether the run was manual, using the same test that disables file timestamping.
        hiJobRecord.setManualExec(isExecutedByHand());

        // Every run starts as NOT_PROCESS, which already blocks a concurrent run before the
        // command starts.
        hiJobRecord.setStatus(BackupEnum.JobStatus.NOT_PROCESS.getStatus());
        // The times are cleared after the property copy so the job's own timestamps are not
        // carried into the new record.
        hiJobRecord.setCreateTime(null);
        hiJobRecord.setUpdateTime(null);
        hiJobRecord.setCreateId(userId);
        hiJobRecord.setUpdateId(userId);

        return hiJobRecord;
    }

    private Boolean isExecutedByHand() {
        // A run counts as manual whenever the "isSchedule" key is absent, whatever its value would
        // be.
        return jobDataMap.get("isSchedule") == null;
    }

    private HiJobRecordServer buildHiJobRecordServer(HiJobServer hiJobServer, Long jobRecordId, Long userId) {
        HiJobRecordServer hiJobRecordServer = new HiJobRecordServer();
        // Copies the matching server properties, including the command and file name, before
        // linking the copy to this run.
        BeanUtils.copyProperties(hiJobServer, hiJobRecordServer);
        hiJobRecordServer.setJobRecordId(jobRecordId);
        hiJobRecordServer.setId(null);

        hiJobRecordServer.setCreateTime(null);
        hiJobRecordServer.setUpdateTime(null);
        hiJobRecordServer.setCreateId(userId);
        hiJobRecordServer.setUpdateId(userId);

        return hiJobRecordServer;
    }

    //将时间加到文件中，使得当周期性执行但文件名相同时不会造成被重写
    private String addDateTime(String old, Date date) {
        //找到最后一个"."的位置
        int location = old.lastIndexOf(".");
        // For example, "db.bak" becomes "db" followed by a yyyyMMdd_HHmmss stamp and then ".bak".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateStr = simpleDateFormat.format(date);
        // A string with no dot gets the stamp appended at its end.
        if (location < 0) {
            return old + dateStr;
        }
        old = old.substring(0, location) + dateStr + old.substring(location);
        return old;
    }
}
