/*
 * Manages backup and restore jobs: it creates, edits, lists and deletes job rows, keeps a per-job
 * temporary table of schema and table entries, and starts, stops or runs the job classes that do
 * the transfer. Creation inserts the job, creates its temporary table, fills it for backup jobs,
 * and for local-directory jobs builds it from the directory's file names, returning it as a tree.
 * Scheduling goes through HiJobManager and the timeCronRun flag stored on the row, while manual
 * runs build the job class directly and hand it to ThreadMainPool. A separate check queries the
 * catalogue views of a monitored database through its pooled connection.
 */
package com.pelvovex.service.watchDogs.service.hippo;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.TreeHelper;
import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.quartz.TimeJob;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobServerService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobTempService;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.model.HiJobRecord;
import com.pelvovex.service.watchDogs.data.model.HiJobTmp;
import com.pelvovex.service.watchDogs.data.vo.hippo.job.HiJobEnumVO;
import com.pelvovex.service.watchDogs.data.vo.hippo.job.HiJobInfoVO;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;
import com.pelvovex.service.watchDogs.mapper.custom.HiJobCustomMapper;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.db.PoolConnection;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.hippo.job.HiJobManager;
import com.pelvovex.service.watchDogs.service.hippo.job.JobBackupLocal;
import com.pelvovex.service.watchDogs.service.hippo.job.JobBackupServer;
import com.pelvovex.service.watchDogs.service.hippo.job.JobRestoreLocal;
import com.pelvovex.service.watchDogs.service.hippo.job.JobRestoreServer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.quartz.JobDataMap;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class HiJobServiceImpl extends GenericServiceImpl<HiJob, Long, HiJobMapper> implements HiJobService {

    private static final Logger log = LoggerFactory.getLogger(HiJobServiceImpl.class);
    @Autowired
    private HiJobMapper hiJobMapper;

    @Autowired
    private HiJobTempService hiJobTempService;

    @Autowired
    private HiJobCustomMapper hiJobCustomMapper;

    @Autowired
    private HiJobRecordMapper hiJobRecordMapper;

    @Autowired
    private HiJobServerService hiJobServerService;

    @Autowired
    private MoDbActualCustomMapper moDbActualCustomMapper;

    /**
     * Supplies the mapper that the inherited GenericServiceImpl methods, such as selectOne,
     * insertSelective and updateByPrimaryKeySelective, work through.
     */
    @Override
    public HiJobMapper getGenericMapper() {
        return hiJobMapper;
    }


    /**
     * Serves both creating and editing: a non-null id means an edit of an existing row; otherwise
     * a new job is inserted and its temporary table is prepared.
     */
    @Override
    public ResultResponse<?> create(HiJob hiJob, Long userId) {
        hiJob.setCreateId(userId);
        if (hiJob.getId() != null) {
            HiJob tmpJob = new HiJob();
            tmpJob.setJobName(hiJob.getJobName());
            tmpJob.setCreateId(UserThreadLocal.get());
            tmpJob.setJobBackup(hiJob.getJobBackup());
            // For edits, the duplicate probe matches on name, backup flag and the creator taken
            // from UserThreadLocal, not on the userId argument.
            tmpJob = this.selectOne(tmpJob);
            if (!ObjectUtil.isEmpty(tmpJob)) {
                if (!tmpJob.getId().equals(hiJob.getId())) {
                    return ResultResponse.failed("该名称任务已经存在");
                }
                else {
                    // When the only match is the job itself, the submitted changes are written
                    // and the job is returned.
                    this.updateByPrimaryKeySelective(hiJob);
                    return ResultResponse.success(hiJob);
                }
            }
            this.updateByPrimaryKeySelective(hiJob);
            return ResultResponse.success("message", "修改成功");
        }
        // For new jobs, uniqueness is by name, backup flag and actualId; a match throws rather
        // than returning a failed response.
        HiJob check = new HiJob();
        check.setJobName(hiJob.getJobName());
        check.setJobBackup(hiJob.getJobBackup());
        check.setActualId(hiJob.getActualId());
        check = this.selectOne(check);
        if (ObjectUtil.isNotEmpty(check)) {
            throw new ServiceException("任务名称重复");
        }
        // The default is a Quartz cron expression with a seconds field and a year field; it fires
        // at 01:00 every day.
        if (StringUtils.isEmpty(hiJob.getTimeCron())) {
            hiJob.setTimeCron("0 0 1 * * ? *");
        }
        if (hiJob.getTimeCronFileTime() == null) {
            hiJob.setTimeCronFileTime(false);
        }
        int insert = this.insertSelective(hiJob);
        log.info("{},{}", insert, hiJob);
        // The id is read after the insert, so it must come back on hiJob from insertSelective;
        // without it there is no key for the temporary table.
        if (Objects.isNull(hiJob.getId())) {
            return ResultResponse.failed();
        }
//        创建备份或还原临时表
        hiJobTempService.createTable(hiJob.getId());
        // Only backup jobs get their temporary table filled here; restore jobs start with it empty
        // until a local directory is scanned.
        if (hiJob.getJobBackup()) {
            log.info("-----------开始插入临时表---------");
            hiJobTempService.initData(hiJob);
            log.info("-----------插入临时表成功---------");
        }
        // Writes hiJob back again after the temporary-table steps, so any fields set on it during
        // those steps are kept.
        hiJobMapper.updateByPrimaryKeySelective(hiJob);
        // Passing newCreate as true forces the directory scan even though the stored directory
        // already equals the one just submitted.
        if (BackupEnum.Way.LOCAL.getCode().equals(hiJob.getWay()) && !StringUtils.isEmpty(hiJob.getLocalFileDir())) {
            updateRestoreLocalDir(hiJob, true);
        }
        return ResultResponse.success(hiJob);
    }

    @Override
    public ResultResponse<?> get(Long jobId) {
        return ResultResponse.success(selectByPrimaryKey(jobId));
    }


    @Override
    public ResultResponse<?> update(HiJob hiJob, Long userId) {
        hiJob.setUpdateId(userId);
        hiJobMapper.updateByPrimaryKeySelective(hiJob);
        return ResultResponse.success();
    }

    /**
     * Ids whose row is missing still go through the cleanup calls below; an empty or null list
     * returns success at once.
     */
    @Override
    public ResultResponse<?> delete(List<Long> ids) {
        if (CollectionUtil.isEmpty(ids)) {
            return ResultResponse.success();
        }

        ids.forEach(id -> {
            HiJob hiJob = this.selectByPrimaryKey(id);
            // A null timeCronRun counts as not scheduled; a SchedulerException from removal is
            // swallowed so deletion continues.
            if (ObjectUtil.isNotEmpty(hiJob) && hiJob.getTimeCronRun() != null && hiJob.getTimeCronRun()) {
                try {
                    HiJobManager.remove(hiJob.getId());
                } catch (SchedulerException ignored) {
                }
            }
            // Server links and the temporary table are removed before the job row itself.
            hiJobServerService.deleteByJobId(id);
            hiJobTempService.dropTable(id);
            hiJobMapper.deleteByPrimaryKey(id);
        });
        return ResultResponse.success();
    }


    @Override
    public ResultResponse<?> list(boolean jobBackup, Integer pageNum, Integer pageSize, String column, String order, String jobName, Long actualId) {
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("jobBackup", jobBackup);
        queryMap.put("jobName", jobName);
        queryMap.put("actualId", actualId);
        // All filters and the sort column and order go to the custom mapper; the full list is then
        // handed to PageResult.getPageInfo with pageNum and pageSize.
        List<HiJobInfoVO> list = hiJobCustomMapper.getList(queryMap);
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, list));
    }

    /**
     * Rebuilds the restore entries from a directory whose files are named schema.table.suffix,
     * then returns every temporary-table row as a tree.
     */
    @Override
    public ResultResponse<?> updateRestoreLocalDir(HiJob hiJob, Boolean newCreate) {
        if (Objects.equals(hiJob.getId(), null)) {
            throw new ServiceException("request parameter exception");
        }
        HiJob dbJob = this.selectByPrimaryKey(hiJob.getId());
        if (ObjectUtil.isEmpty(dbJob)) {
            return ResultResponse.success();
        }
        String oldDir = dbJob.getLocalFileDir();
        String newDir = hiJob.getLocalFileDir();
        // The scan is skipped when the directory is unchanged and newCreate is false; the existing
        // rows are then returned as they are.
        if (!newDir.equals(oldDir) || newCreate) {
            File dir = new File(newDir);
            // A missing path, a plain file, an unreadable directory or an empty one all give the
            // same failure.
            if (!dir.exists() || dir.isFile() || dir.listFiles() == null || dir.listFiles().length == 0) {
                return ResultResponse.failed("指定的路径不是一个有效目录");
            }
            ArrayList<String> filenameList = new ArrayList<>();
            for (File file : Objects.requireNonNull(dir.listFiles())) {
                // A single file without a dot rejects the whole directory, because every name must
                // yield both a schema and a table part.
                if (!file.getName().contains(".")) {
                    return ResultResponse.failed("指定的路径不是一个有效目录");
                }
                filenameList.add(file.getName());
            }
            // Old entries are cleared only when a previous directory existed; this happens after
            // the new directory is checked, so a failed check leaves them in place.
            if (StringUtils.isNotEmpty(oldDir)) {
                hiJobTempService.truncateTable(hiJob.getId());
            }
//            根据文件名生成导入的临时表, 首先生成数据库插入数据库
            List<String> shemaNameList = filenameList.stream().map(filename -> {
                return filename.split("\\.")[0];
            }).distinct().collect(Collectors.toList());
            List<HiJobTmp> shemaList = new ArrayList<>();
            shemaNameList.forEach(shema -> {
                HiJobTmp hiJobTmp = new HiJobTmp();
                hiJobTmp.setType(BackupEnum.JobTmpType.SCHEMA.getCode());
                hiJobTmp.setObjectName(shema);
                hiJobTmp.setTag(false);
                shemaList.add(hiJobTmp);
            });
            hiJobTempService.insertBatch(hiJob.getId(), shemaList);
            // Schema rows are read back to learn the ids the insert assigned, which table rows
            // need as their parentId.
            List<HiJobTmpVo> allList = hiJobTempService.selectAll(hiJob.getId());
            List<HiJobTmpVo> dbShemaList = allList.stream().filter(vo -> BackupEnum.JobTmpType.SCHEMA.getCode().equals(vo.getType())).collect(Collectors.toList());
            List<HiJobTmp> tableList = new ArrayList<>();
            for (final String filename : filenameList) {
                HiJobTmp tableVo = new HiJobTmp();
                tableVo.setRestoreThreadCount(5);
                tableVo.setRestoreThreadDataCount(10000);
                tableVo.setType(BackupEnum.JobTmpType.TABLE.getCode());
                tableVo.setExecMode("import");
                tableVo.setTag(false);
                String schema = filename.split("\\.")[0];
                // The schema row always exists here because every schema part was inserted above;
                // with several matches the first is taken.
                HiJobTmpVo shemaVo = dbShemaList.stream().filter(vo -> vo.getObjectName().equals(schema)).collect(Collectors.toList()).get(0);
                tableVo.setParentId(shemaVo.getId());
                // The table name is the second dot part, so HR.EMP.csv gives schema HR and table
                // EMP with the suffix dropped.
                tableVo.setObjectName(filename.split("\\.")[1]);
                tableList.add(tableVo);
            }
            hiJobTempService.insertBatch(hiJob.getId(), tableList);
        }
        // The new directory is saved only once it has passed the checks.
        this.updateByPrimaryKeySelective(hiJob);
        // Reached on both paths, so the tree always reflects what is stored, not only what was
        // just inserted.
        List<HiJobTmpVo> allList = hiJobTempService.selectAll(hiJob.getId());
        if (CollectionUtil.isEmpty(allList)) {
            return ResultResponse.failed("未找到任何表");
        }
        List<TreeNode> nodeList = new ArrayList<>();
        allList.forEach(vo -> {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(String.valueOf(vo.getId()));
            // String.valueOf on a null parentId yields the text "null", which is what schema rows
            // without a parent carry into the tree.
            treeNode.setParentId(String.valueOf(vo.getParentId()));
            treeNode.setName(vo.getObjectName());
            treeNode.setTag(vo.getTag());
            nodeList.add(treeNode);
        });
        ResultResponse response = ResultResponse.success(TreeHelper.commonTreeList(nodeList));
        response.setMsg("获取成功！！！");
        return response;
    }

    @Override
    public ResultResponse<?> listEnum() {
        return ResultResponse.success(new HiJobEnumVO());
    }

    /**
     * Scheduling happens before the flag is saved; a SchedulerException becomes a
     * ServiceException, which rolls back the update.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> startCron(Long userId, Long jobId) {
        HiJob hiJob = this.hiJobMapper.selectByPrimaryKey(jobId);
        if (hiJob == null) {
            return ResultResponse.failed("未查询到该任务");
        }
        // Start time, end time and cron expression must all be set; otherwise nothing is scheduled
        // and the flag stays unchanged.
        if (!ObjectUtil.isEmpty(hiJob.getTimeCronStartTime()) &&
                !ObjectUtil.isEmpty(hiJob.getTimeCronEndTime()) &&
                !StringUtils.isEmpty(hiJob.getTimeCron())) {
            try {
                // Backup flag and way together pick the backup or restore class, as in execJob.
                if (hiJob.getJobBackup() && hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())){
                    HiJobManager.add(hiJob, JobBackupServer.class, userId);
                } else if (hiJob.getJobBackup()) {
                    HiJobManager.add(hiJob, JobBackupLocal.class, userId);
                } else if (hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())) {
                    HiJobManager.add(hiJob, JobRestoreServer.class, userId);
                } else {
                    HiJobManager.add(hiJob, JobRestoreLocal.class, userId);
                }
                hiJob.setTimeCronRun(true);
                this.updateByPrimaryKeySelective(hiJob);
            } catch (SchedulerException e) {
                log.error("新增定时任务失败");
                e.printStackTrace();
                throw new ServiceException("新增定时任务失败");
            }
        } else {
            return ResultResponse.failed("启动失败，请先设置定时器相关配置");
        }
        return ResultResponse.success();
    }

    /**
     * Removal from the scheduler comes first, and the flag is cleared only if it succeeds.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> stopCron(Long userId, Long jobId) {
        HiJob hiJob = this.hiJobMapper.selectByPrimaryKey(jobId);
        if (hiJob == null) {
            return ResultResponse.failed("未查询到该任务");
        }
        try {
            HiJobManager.remove(hiJob.getId());
            hiJob.setTimeCronRun(false);
            this.updateByPrimaryKeySelective(hiJob);
        } catch (SchedulerException e) {
            log.error("停止定时任务失败");
            e.printStackTrace();
            throw new ServiceException("停止定时任务失败");
        }
        return ResultResponse.success();
    }

    /**
     * Runs a job once outside the scheduler, returning before the work finishes.
     */
    @Override
    public ResultResponse<?> execJob(Long userId, Long jobId) {
        HiJob hiJob = this.hiJobMapper.selectByPrimaryKey(jobId);
        HiJobRecord lastRecord = hiJobRecordMapper.getLastRecordByJobId(jobId);
        // A run is refused while the latest record is still not processed or in progress; without
        // any record the job runs.
        if (lastRecord != null && (lastRecord.getStatus().compareTo(BackupEnum.JobStatus.NOT_PROCESS.getStatus()) == 0 || lastRecord.getStatus().compareTo(BackupEnum.JobStatus.ON_PROCESS.getStatus()) == 0)) {
            return ResultResponse.failed("正在运行中");
        }
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("hiJob", hiJob);
        jobDataMap.put("mannualExec", true);
        jobDataMap.put("id", jobId);
        jobDataMap.put("userId", userId);
        TimeJob timeJob = null;
        // Backup flag and way together pick one of four classes: backup to server, backup to
        // local, restore from server or restore from local.
        if (hiJob.getJobBackup() && hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())) {
            timeJob = new JobBackupServer();
        } else if (hiJob.getJobBackup()) {
            timeJob = new JobBackupLocal();
        } else if (hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())) {
            timeJob = new JobRestoreServer();
        } else {
            timeJob = new JobRestoreLocal();
        }
        // The job reads its inputs from this map instead of a Quartz context, which is why exec
        // receives null and the map carries the mannualExec flag.
        timeJob.setJobDataMap(jobDataMap);
        TimeJob finalTimeJob = timeJob;
        ThreadMainPool.submit(new Runnable() {
            @Override
            public void run() {
                finalTimeJob.exec(null);
            }
        });

        return ResultResponse.success("message", "执行成功");
    }

    /**
     * Loads every job once, then starts only the listed ids whose flag is false; ids with no
     * matching row are skipped.
     */
    @Override
    public ResultResponse<?> startCronSelect(Long userId, List<Long> jobIds) {
        if (CollectionUtils.isEmpty(jobIds)) {
            return ResultResponse.success();
        }
        List<HiJob> jobs = hiJobMapper.select(new HiJob());
        // A ServiceException thrown by startCron ends the loop, leaving later ids unstarted;
        // failed responses from startCron are ignored.
        jobIds.stream().forEach(jobId -> {
            jobs.forEach(job -> {
                if (job.getId().equals(jobId)) {
                    if (!Boolean.TRUE.equals(job.getTimeCronRun())) {
                        startCron(userId, jobId);
                    }
                }
            });
        });
        return ResultResponse.success();
    }

    /**
     * Mirrors startCronSelect: only listed jobs whose flag is true are stopped, and an exception
     * from stopCron ends the loop.
     */
    @Override
    public ResultResponse<?> stopCronSelect(Long userId, List<Long> jobIds) {
        if (CollectionUtils.isEmpty(jobIds)) {
            return ResultResponse.success();
        }
        List<HiJob> jobs = hiJobMapper.select(new HiJob());
        jobIds.stream().forEach(jobId -> {
            jobs.forEach(job -> {
                if (job.getId().equals(jobId)) {
                    if (Boolean.TRUE.equals(job.getTimeCronRun())) {
                        stopCron(userId, jobId);
                    }
                }
            });
        });
        return ResultResponse.success();
    }

    /**
     * Fails when the named database is absent, and, if isCheckNullDB is true, when it already
     * holds any table; otherwise returns success.
     */
    @Override
    public ResultResponse<?> checkDatabaseIsAvailable(Long actualId, String databaseName, Boolean isCheckNullDB) {
        // The actual id is turned into a connection id that selects which DbPool serves the
        // queries.
        Long connIdById = moDbActualCustomMapper.getAbleConnIdById(actualId);

        DbPool dbPool = null;
        PoolConnection connection = null;
        Statement statement = null;
        Statement statementSec = null;

        try {
            dbPool = DbPoolManager.getDbPool(connIdById);
            connection = dbPool.getConnection();
            // The plain statement is only used to reach the underlying JDBC connection; it is
            // closed right away and the variable is reused for the prepared query.
            statement = connection.createStatement();
            Connection sqlConnection = statement.getConnection();
            PreparedStatement dbQuery = sqlConnection.prepareStatement("SELECT * FROM all_databases WHERE db_name = ?;");
            statement.close();
            statement = dbQuery;
            dbQuery.setString(1, databaseName);
            ResultSet resultSet = dbQuery.executeQuery();
            if (!resultSet.next()) {
                return ResultResponse.failed("目标数据库:" + databaseName + "不存在！");
            } else {
                resultSet.close();
                // The table check runs on the same connection and is tracked in statementSec so
                // the finally block closes it too.
                if (isCheckNullDB) {
                    PreparedStatement tableQuery = sqlConnection.prepareStatement("SELECT * FROM all_tables a JOIN all_databases b ON a.DB_ID=b.DB_ID WHERE b.db_name = ?;");
                    statementSec = tableQuery;
                    tableQuery.setString(1, databaseName);
                    ResultSet resultSetSec = tableQuery.executeQuery();
                    if (resultSetSec.next()) {
                        return ResultResponse.failed("目标数据库:" + databaseName + "不为空数据库！");
                    } else {
                        resultSetSec.close();
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // The finally block also runs for the early failure returns inside the try, so both
            // statements and the pooled connection are always closed.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (statementSec != null) {
                try {
                    statementSec.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return ResultResponse.success();
    }
}
