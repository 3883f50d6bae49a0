/*
 * Runs a restore job, started either manually or by the scheduler: it loads the job and refuses to
 * start while the job's latest run record is still pending or running. Otherwise it inserts a new
 * run record and a per-run copy of the job's server row, then executes that row's command as SQL
 * on a pooled connection to the target database. The run record's status moves from NOT_PROCESS to
 * ON_PROCESS to SUCCESS or FAIL. Mappers are fetched from the Spring context at the start of every
 * exec and kept in fields. Job parameters ("id", "userId", "isSchedule") come from the inherited
 * jobDataMap.
 */
package com.pelvovex.service.watchDogs.service.hippo.job;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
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
 * 类JobRestoreServer的功能描述：恢复作业，在目标数据库上执行恢复SQL。
 */
public class JobRestoreServer extends TimeJob {

    private HiJobMapper hiJobMapper;

    private HiJobServerMapper hiJobServerMapper;

    private HiJobRecordMapper hiJobRecordMapper;

    private RaDataSourceMapper raDataSourceMapper;

    private HiJobRecordServerMapper hiJobRecordServerMapper;

    private MoDbActualCustomMapper moDbActualDetailMapper;


    @Override
    public void exec(JobExecutionContext jec) {
        JobDataMap data = this.jobDataMap;
        Long jobId = data.getLong("id");//Job的ID
        // userId is stamped as creator and updater on both rows this run inserts.
        Long userId = data.getLong("userId");

        // The mapper fields are filled here on every run, so the helper steps below can use them
        // only after these lookups.
        hiJobMapper = SpringUtil.getBean(HiJobMapper.class);
        hiJobServerMapper = SpringUtil.getBean(HiJobServerMapper.class);
        hiJobRecordMapper = SpringUtil.getBean(HiJobRecordMapper.class);
        raDataSourceMapper = SpringUtil.getBean(RaDataSourceMapper.class);
        hiJobRecordServerMapper = SpringUtil.getBean(HiJobRecordServerMapper.class);
        moDbActualDetailMapper = SpringUtil.getBean(MoDbActualCustomMapper.class);

        HiJob hiJob = hiJobMapper.selectByPrimaryKey(jobId);
        if(hiJob == null){
            LogHiUtil.error("未找到JOB,job_id为：" + jobId, null);
            return;
        }

        HiJobRecord latestRecord = hiJobRecordMapper.getLastRecordByJobId(jobId);
        // A previous record still in NOT_PROCESS or ON_PROCESS blocks this run, so this path never
        // starts a second concurrent run of one job. A job with no record yet, or whose last run
        // ended in SUCCESS or FAIL, proceeds.
        if(latestRecord != null && (latestRecord.getStatus().compareTo(BackupEnum.JobStatus.NOT_PROCESS.getStatus()) == 0 || latestRecord.getStatus().compareTo(BackupEnum.JobStatus.ON_PROCESS.getStatus()) == 0)){
            LogHiUtil.error("上个任务还没执行完毕",latestRecord.getId());
            return;
        }

        HiJobRecord hiJobRecord = buildHiJobRecord(hiJob, jec, userId);

        hiJobRecordMapper.insertSelective(hiJobRecord);

        // The new record's id is read back by job id instead of from the inserted object, so this
        // must come directly after the insert.
        Long jobRecordId = hiJobRecordMapper.getLastInsertIdByJobId(jobId);

        HiJobServer cond = new HiJobServer();
        cond.setJobId(jobId);
        try {
            // Only jobId is set in the condition. If no server row exists, getServerCmd throws a
            // NullPointerException, which the generic handler below turns into a FAIL status.
            HiJobServer hiJobServer = hiJobServerMapper.selectOne(cond);
            String sql = hiJobServer.getServerCmd();

            //插入记录
            HiJobRecordServer hiJobRecordServer = buildHiJobRecordServer(hiJobServer, jobRecordId, userId);

            hiJobRecordServerMapper.insertSelective(hiJobRecordServer);

            // The data source is resolved in two steps: the custom mapper maps the job's actualId
            // to a connection id, and that id loads the RaDataSource.
            RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(
                    moDbActualDetailMapper.getAbleConnIdById(hiJob.getActualId()));
            DataSource dataSource = DbPoolManager.getDbPool(raDataSource);
            // try-with-resources closes the statement and connection on success, on failure and on
            // the early return below.
            try (Connection connection = dataSource.getConnection()){
                try (Statement statement = connection.createStatement()) {
                    if (raDataSource == null) {
                        LogHiUtil.error("未查询到数据源信息，数据源ID为:" + hiJob.getConnectionId(), jobRecordId);
                        return;
                    }

                    try {
                        LogHiUtil.info("开始执行恢复,SQL: " + sql, jobRecordId);

                        // ON_PROCESS is written before the SQL runs, so a trigger arriving
                        // meanwhile is turned away by the check on the latest record.
                        hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.ON_PROCESS.getStatus(), jobRecordId);

                        statement.execute(sql);

                        LogHiUtil.info("执行恢复完成", jobRecordId);

                        hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.SUCCESS.getStatus(), jobRecordId);

                    } catch (Exception e) {
                        LogHiUtil.error("执行恢复SQL失败,SQL: " + sql, jobRecordId);

                        LogHiUtil.error("执行恢复SQL失败,数据库message: " + e.getMessage(), jobRecordId);
                        hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.FAIL.getStatus(), jobRecordId);
                        e.printStackTrace();
                    }
                }
            }

        } catch (ServiceException serviceException){
            LogHiUtil.info("系统级恢复完后与目标数据库连接断开，别担心，这是正常的",jobRecordId);
            serviceException.printStackTrace();
        }catch (Exception e){
            LogHiUtil.error("查询job_server失败", jobRecordId);
            hiJobRecordMapper.updateStatus(BackupEnum.JobStatus.FAIL.getStatus(), jobRecordId);
            e.printStackTrace();
        }
    }

    /**
     * copyProperties fills every property with a matching name from the job. The timestamps are
     * then nulled so insertSelective leaves those columns out of the insert.
     */
    private HiJobRecord buildHiJobRecord(HiJob hiJob, JobExecutionContext jec, Long userId){
        HiJobRecord hiJobRecord = new HiJobRecord();
        BeanUtils.copyProperties(hiJob, hiJobRecord);
        hiJobRecord.setJobId(hiJob.getId());
        hiJobRecord.setId(null);
        hiJobRecord.setManualExec(isExecutedByHand());
        hiJobRecord.setStatus(BackupEnum.JobStatus.NOT_PROCESS.getStatus());
        hiJobRecord.setCreateTime(null);
        hiJobRecord.setUpdateTime(null);
        hiJobRecord.setCreateId(userId);
        hiJobRecord.setUpdateId(userId);

        return hiJobRecord;
    }

    /**
     * The run counts as manual whenever the "isSchedule" key is absent or null; any non-null
     * value, even false, counts as scheduled.
     */
    private Boolean isExecutedByHand(){
        //hand->true;schedule->false;
          return jobDataMap.get("isSchedule") == null ? true : false;
    }

    /**
     * Copies the job's server row into a per-run record, tied to the run by jobRecordId, so the
     * command used for this run is stored with it.
     */
    private HiJobRecordServer buildHiJobRecordServer(HiJobServer hiJobServer, Long jobRecordId, Long userId){
        HiJobRecordServer hiJobRecordServer = new HiJobRecordServer();
        BeanUtils.copyProperties(hiJobServer, hiJobRecordServer);
        hiJobRecordServer.setJobRecordId(jobRecordId);
        hiJobRecordServer.setId(null);
        hiJobRecordServer.setCreateTime(null);
        hiJobRecordServer.setUpdateTime(null);
        hiJobRecordServer.setCreateId(userId);
        hiJobRecordServer.setUpdateId(userId);

        return hiJobRecordServer;
    }

    /**
     * Inserts a yyyyMMdd_HHmmss timestamp before the last dot, e.g. "backup.sql" becomes "backup"
     * + timestamp + ".sql". A name without a dot gives an index of -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    private String addDateTime(String subpath, Date date){
        int index = subpath.lastIndexOf(".");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formetDate = sdf.format(date);
        subpath = subpath.substring(0, index) + formetDate + subpath.substring(index);
        return subpath;
    }


}
