/*
 * Runs and tracks the main job-task records for migration and data-comparison jobs. Start methods
 * such as checkExec, checkTmpIds, tmpIds and checkTmpTaskExec first refuse with a failure response
 * if running() finds a status-3 record for the job. Otherwise they create or reuse a main task,
 * mark the chosen templates as status 3, and hand the work to a runnable on ThreadMainPool, so
 * they return before the work ends. The runnables are expected to report back through finish and
 * fail, and every status change is pushed to clients through WebSocketUtils. Progress methods
 * compute a percentage from the templates' stored statuses, and other methods serve log text, log
 * files, paged task lists and per-task statistics.
 */
package com.pelvovex.service.watchDogs.service.check;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.DateUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.check.HoCheckService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskLogService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.LogTotleInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskCheckStatusInfoTotalVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskInfoTotalVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskLogSelectVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.UpdateLogVo;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecCheckDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecJobCheckRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecJobCheckTmpTaskRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecJobOneRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Status codes used throughout are 3 for in progress (the value running() searches for), 1 for
 * success and 2 for failure, as set by finish and fail; JobSpeedVo starts at 0 before any task is
 * found.
 */
@Service
public class HoCheckTaskServiceImpl extends GenericServiceImpl<HoJobTask, Long, HoJobTaskMapper> implements HoCheckTaskService {
    private static final Logger log = LoggerFactory.getLogger(HoCheckTaskServiceImpl.class);
    @Autowired
    private HoJobTaskMapper hoJobTaskMapper;
    /**
     * Resolved through a lazy proxy on first use, so that bean need not exist when this service is
     * built.
     */
    @Lazy
    @Autowired
    private HoCheckService hoCheckService;
    @Autowired
    private HoCheckTempService hoCheckTempService;
    @Autowired
    private RaFileService raFileService;
    /**
     * Also injected lazily; used for sub-task status lookups, updates and failure marking.
     */
    @Autowired
    @Lazy
    private HoJobTmpTaskService hoJobTmpTaskService;
    @Autowired
    private RaDataSourceService raDataSourceService;
    @Autowired
    private HoCheckTaskLogService hoCheckTaskLogService;

    /**
     * Parameter 1 is the schema and parameter 2 is the table; only rows of the constraint named
     * PRIMARY are returned, aliased so getDefaultColumnName can read them by label.
     */
    private static final String CONSTRAINT_NAME =
            "SELECT COLUMN_NAME as defaultColumnName\n" +
                    "        FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE\n" +
                    "        where table_schema = ? and table_name = ? AND CONSTRAINT_NAME = 'PRIMARY'";

    /**
     * Gives GenericServiceImpl its mapper, so inherited calls such as selectByPrimaryKey and
     * updateByPrimaryKeySelective in checkTmpTaskExec work on the job-task table.
     */
    @Override
    public HoJobTaskMapper getGenericMapper() {
        return hoJobTaskMapper;
    }

    /**
     * 创建新的主任务数据
     *
     * @param hoJob
     * @return
     */
    @Override
    public HoJobTask createJobTask(HoJob hoJob) {
        //初始化主任务数据
        HoJobTask hoJobTask = new HoJobTask();
        // Copies job identity and both connection ids; each connection name needs a separate
        // data-source lookup by primary key.
        hoJobTask.setJobId(hoJob.getId());
        hoJobTask.setJobName(hoJob.getJobName());
        hoJobTask.setJobSourceConnId(hoJob.getSourceConnectionId());
        hoJobTask.setJobSourceConnName(raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId()).getConnectionName());
        hoJobTask.setJobTargetConnId(hoJob.getTargetConnectionId());
        hoJobTask.setJobTargetConnName(raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId()).getConnectionName());
        // A new record always starts now with status 3, so running() reports this job as busy from
        // the moment of insert.
        hoJobTask.setStartTime(new Date());
        hoJobTask.setStatus(3);
        hoJobTask.setJobType(hoJob.getJobType());
        hoJobTask.setCreateId(hoJob.getCreateId());
        //插入总任务执行数据
        hoJobTaskMapper.insert(hoJobTask);
        // Clients see progress 0 with status 3 before any runnable is submitted.
        WebSocketUtils.pushJobTaskSpeed(hoJob.getId(), 0, 3);
        return hoJobTask;
    }

    /**
     * 创建新的对比主表数据
     * @param hoJob
     * @return
     */
    @Override
    public HoJobTask createAndUpdateJobTask(HoJob hoJob) {
        // Reuses the job's existing task record if queryTask finds one, so repeated partial runs
        // update one row instead of adding a new row each time.
        HoJobTask hoJobTask = hoJobTaskMapper.queryTask(hoJob.getId());
        if (ObjectUtil.isEmpty(hoJobTask)) {
            HoJobTask task = new HoJobTask();
            task.setJobId(hoJob.getId());
            task.setJobName(hoJob.getJobName());
            task.setJobSourceConnId(hoJob.getSourceConnectionId());
            task.setJobSourceConnName(raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId()).getConnectionName());
            task.setJobTargetConnId(hoJob.getTargetConnectionId());
            task.setJobTargetConnName(raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId()).getConnectionName());
            task.setStartTime(new Date());
            task.setStatus(3);
            task.setJobType(hoJob.getJobType());
            task.setCreateId(hoJob.getCreateId());
            hoJobTaskMapper.insert(task);
            hoJobTask = task;
        } else {
            // On reuse only connection names and status are refreshed; start time and other fields
            // keep their stored values.
            hoJobTask.setJobSourceConnName(raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId()).getConnectionName());
            hoJobTask.setJobTargetConnName(raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId()).getConnectionName());
            hoJobTask.setStatus(3);
            hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        }
        WebSocketUtils.pushJobTaskSpeed(hoJob.getId(), 0, 3);
        return hoJobTask;
    }

    /**
     * 判断是否正在运行
     *
     * @param jobId
     * @return
     */
    @Override
    public boolean running(Long jobId) {
        // Query by example: only the non-null fields jobId and status 3 act as filters, so any
        // in-progress record for the job makes this true.
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setJobId(jobId);
        hoJobTask.setStatus(3);
        List<HoJobTask> hoJobTaskList = hoJobTaskMapper.select(hoJobTask);
        return hoJobTaskList != null && !hoJobTaskList.isEmpty();
    }

    /**
     * 将任务设置为失败状态
     *
     * @param id
     */
    @Override
    public void fail(Long id) {
        // A fresh object with only id, finish time and status set, so the selective update leaves
        // every other column untouched.
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setFinishTime(new Date());
        hoJobTask.setId(id);
        hoJobTask.setStatus(2);
        hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        // Reloaded because the update object has no jobId, which the push needs.
        hoJobTask = hoJobTaskMapper.selectByPrimaryKey(id);
        WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(), 100, 2);
    }

    /**
     * 将任务设置为完成状态
     */
    @Override
    public void finish(Long id) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setFinishTime(new Date());
        hoJobTask.setId(id);
        // 查询子任务状态，包含失败或者运行中的将主任务设置为失败
        List<Integer> statusList = hoJobTmpTaskService.getAllStatus(id);
        long successCount = statusList.stream().filter(status -> status == 1).count();
        // Example: statuses [1, 1, 2] give successCount 2 against size 3, so status 2; an empty
        // list counts as success and yields status 1.
        if (statusList.isEmpty() || statusList.size() == successCount) {
            hoJobTask.setStatus(1);
        } else {
            hoJobTask.setStatus(2);
        }
        hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        hoJobTask = hoJobTaskMapper.selectByPrimaryKey(id);
        // Always pushes 100 progress with whatever status was just stored.
        WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(), 100, hoJobTask.getStatus());

    }

    /**
     * 执行子任务信息
     *
     * @param jobId        任务id
     * @param jobTmpTaskId 子任务id
     * @return
     * @throws SQLException
     * @throws InterruptedException
     */
    @Override
    public ResultResponse<?> checkTmpTaskExec(Long jobId, Long jobTmpTaskId) throws SQLException, InterruptedException {
        // The sub-task record supplies the template id and the id of its main task.
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(jobTmpTaskId);
        if (running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }
        // The template is looked up within the given job.
        HoJobTmp hoJobTmp = hoCheckTempService.selectById(jobId, hoJobTmpTask.getJobTmpId());
        // 执行前修改子任务状态为执行中
        hoJobTmpTask.setStatus(3);
        //执行之前修改该子任务的校验状态为执行中
        hoJobTmpTask.setCheckStatus(3);
        // Status and check status are saved as 3 and pushed before the runnable starts, so a
        // progress query during the run already sees this sub-task in progress.
        hoJobTmpTaskService.updateByPrimaryKeySelective(hoJobTmpTask);
        WebSocketUtils.pushJobTmpCheckStatus(jobId, hoJobTmp.getId(), 3, 3);
        //执行时更新主任务
        HoJobTask hoJobTask = selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        hoJobTask.setStatus(3);
        updateByPrimaryKeySelective(hoJobTask);
        // Reuses speed() to compute the current percentage; the cast expects speed to have
        // returned a JobSpeedVo under "data".
        ResultResponse<?> result = speed(jobId);
        JobSpeedVo jobSpeedVo = (JobSpeedVo) result.get("data");
        WebSocketUtils.pushJobTaskSpeed(jobId, jobSpeedVo.getSpeed(), 3);
        // Work happens on the pool; this method returns as soon as the runnable is queued.
        ThreadMainPool.submit(new ExecJobCheckTmpTaskRunnable(hoJobTask, hoJobTmp, hoJobTmpTask));
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    /**
     * 中止任务执行
     *
     * @param jobId        任务id
     * @param jobTmpId     子任务id
     * @param jobTmpTaskId 子任务执行id
     * @return
     */
    @Override
    public ResultResponse<?> interrupt(Long jobId, Long jobTmpId, Long jobTmpTaskId) {
        //从ExecDataMigrationRunnable数据集获取正在运行的任务
        if (ExecDataMigrationRunnable.dataMigrationMap.containsKey(jobId + "-" + jobTmpId)) {
            // Running migrations are registered under the key jobId-jobTmpId; for example job 7
            // and template 12 give "7-12".
            ExecDataMigrationRunnable value = ExecDataMigrationRunnable.dataMigrationMap.get(jobId + "-" + jobTmpId);
            // Asks the running migration to stop; the sub-task record is marked failed right
            // after, without waiting for the thread to end.
            value.interrupt();
            // 修改子任务执行信息状态为失败
            hoJobTmpTaskService.fail(jobTmpTaskId);
            return ResultResponse.success("message", "中止成功");
        } else {
            // No entry under the key means nothing to interrupt, and no record is changed.
            return ResultResponse.failed("任务已进行完成！！！");
        }

    }

    /**
     * 执行某个子任务
     *
     * @param jobId
     * @param jobTmpIds
     * @return
     */
    @Override
    public ResultResponse<?> tmpIds(Long jobId, List<Long> jobTmpIds) {
        // Refuses if the job already has an in-progress main task.
        if (running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        // Loads only the requested templates of this job; if none match, the method returns null
        // rather than a response object.
        List<HoJobTmp> hoJobTmpList = hoCheckTempService.newGetJobTmpTag(hoJob.getId(), jobTmpIds);
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return null;
        }
        // Reuses or creates the main task, so a partial run updates the job's existing record.
        HoJobTask hoJobTask = createAndUpdateJobTask(hoJob);
        for (HoJobTmp hoJobTmp : hoJobTmpList) {
            // Each selected template is saved as status 3 before submission, which is what speed()
            // later counts against.
            hoJobTmp.setStatus(3);
            hoCheckTempService.updateSelective(hoJob.getId(), hoJobTmp);
        }
        // ExecJobOneRunnable receives the same template list that was just marked.
        ThreadMainPool.submit(new ExecJobOneRunnable(hoJob, hoJobTask, hoJobTmpList));
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    /**
     * 获取任务进度信息
     *
     * @param jobId 任务id
     * @return
     */
    @Override
    public ResultResponse<?> speed(Long jobId) {
        JobSpeedVo jobSpeedVo = new JobSpeedVo();
        // Stays 0 when the job has no task records.
        jobSpeedVo.setStatus(0);
        HoJobTask jobTask = new HoJobTask();
        jobTask.setJobId(jobId);
        List<HoJobTask> jobTaskList = hoJobTaskMapper.select(jobTask);
        if (jobTaskList != null) {
            // The latest record by start time decides the reported status; all records need a
            // start time for this comparison.
            Optional<HoJobTask> latestObject = jobTaskList.stream().max((o1, o2) -> o1.getStartTime().compareTo(o2.getStartTime()));
            latestObject.ifPresent(obj -> jobSpeedVo.setStatus(obj.getStatus()));
        }
        List<HoJobTmp> tag = hoCheckTempService.jobTmpTagList(jobId);
        // With no tagged templates the response carries no JobSpeedVo at all.
        if (CollectionUtil.isEmpty(tag)) {
            return ResultResponse.success();
        }
        double count = tag.size();
        // Only templates with status 1 or 2 count as finished.
        double countFinished = tag.stream().filter((jobTmp) -> jobTmp.getStatus() == 1 || jobTmp.getStatus() == 2).count();
        // Example: 4 templates, one with status 1 and one with status 2, give 2 / 4 * 100 = 50;
        // the cast truncates, so 1 of 3 gives 33.
        Integer speed = (int) ((countFinished / count) * 100);
        jobSpeedVo.setSpeed(speed);
        // A finished main task (1 or 2) always reports 100, whatever the template counts give.
        if (jobSpeedVo.getStatus() == 1 || jobSpeedVo.getStatus() == 2) {
            jobSpeedVo.setSpeed(100);
        }
        return ResultResponse.success(jobSpeedVo);
    }

    /**
     * DDL执行
     *
     * @param conn       数据库连接
     * @param ddl        ddl语句
     * @param schemaName 数据库名称
     * @param objectName 需要执行的表名称
     * @return
     * @throws SQLException
     */
    public Boolean ddlExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException {
        Statement statement = null;
        try {
            log.info("schemaName = {}, ObjectName = {}", schemaName, objectName);
            // An empty statement is treated as success without opening a Statement.
            if (StringUtils.isEmpty(ddl)) {
                return true;
            }
            statement = conn.createStatement();
            statement.execute(ddl);
            return true;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Runs a query and returns the first column of the first row as a long, or 0 when the query
     * returns no rows.
     */
    public Long countExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException {
        Statement statement = null;
        ResultSet res = null;
        try {
            log.info("schemaName = {}, ObjectName = {}", schemaName, objectName);
            statement = conn.createStatement();
            statement.execute(ddl);
            // Assumes the statement produced a result set, as a count query does.
            res = statement.getResultSet();
            if (res.next()) {
                return res.getLong(1);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return Constant.Number.INT_0.longValue();
    }

    /**
     * 查询子任务的日志信息
     *
     * @param jobTmpTaskId 子任务执行id
     * @return
     */
    @Override
    public ResultResponse<?> getLogInfo(Long jobTmpTaskId) {
        // Delegates to the task-log service and wraps the result in a success response.
        return ResultResponse.success(hoCheckTaskLogService.getLogInfo(jobTmpTaskId));
    }

    /**
     * 修改子任务日志信息
     *
     * @param qo 修改参数
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> updateLogInfo(UpdateLogVo qo) {
        // A missing sub-task returns plain success and changes nothing.
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(qo.getJobTmpTaskId());
        if (ObjectUtil.isEmpty(hoJobTmpTask)) {
            return ResultResponse.success();
        }
        //修改sql
        hoJobTmpTask.setSql(qo.getSql());
        hoJobTmpTaskService.updateByPrimaryKey(hoJobTmpTask);
        //修改选中子任务模板的sql
        HoJobTmp hoJobTmp = hoCheckTempService.selectById(qo.getJobId(), qo.getJobTmpId());
        hoJobTmp.setBackDdl(qo.getSql());
        hoCheckTempService.updateSelective(qo.getJobId(), hoJobTmp);
        // With rollbackFor Exception, any exception from either write rolls back both, keeping the
        // sub-task and template SQL in step.
        return ResultResponse.success("更新成功");
    }

    /**
     * 查询表的主键列名
     *
     * @param connection
     * @param srcSchemaName
     * @param srcObjectName
     * @return
     */
    @Override
    public String getDefaultColumnName(Connection connection, String srcSchemaName, String srcObjectName) {
        // The PreparedStatement is closed by try-with-resources; SQLException is rethrown
        // unchecked.
        try (PreparedStatement ps = connection.prepareStatement(CONSTRAINT_NAME)) {
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read, so a table whose key spans several columns yields one of
            // them, and a table without a primary key yields null.
            if (rs.next()) {
                return rs.getString("defaultColumnName");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * 下载日志文件
     *
     * @param jobTmpTaskId 子任务执行id
     * @return
     */
    @Override
    public ResultResponse<?> downloadLogInfo(Long jobTmpTaskId, HttpServletRequest request, HttpServletResponse response) {
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(jobTmpTaskId);
        // Fails early when the sub-task has no stored file id.
        if (ObjectUtil.isEmpty(hoJobTmpTask.getFileId())) {
            return ResultResponse.failed("文件不存在");
        }
        Long fileId = hoJobTmpTask.getFileId();
        RaFile raFile = raFileService.selectByPrimaryKey(fileId);
        // The disk path is the stored directory joined with the stored file name by a slash.
        String filePath = raFile.getFilePath() + "/" + raFile.getFileName();
        File file = new File(filePath);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            ServletOutputStream outputStream = response.getOutputStream();
            response.setContentType("text/plain");
            //修改文件名，并防止文件名乱码
            String encodedFileName = URLEncoder.encode(raFile.getFileName(), "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
            // 将Content-Disposition暴露给前端
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            // Copies the file to the response in 1024-byte chunks until read returns -1.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = fileInputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            outputStream.flush();
            fileInputStream.close();
            outputStream.close();
            // Returns null because the body has already been written directly to the servlet
            // response.
            return null;
        } catch (IOException e) {
            // IOException from opening, reading or writing is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取文件名
     *
     * @param jobTmpTaskId
     * @return
     */
    @Override
    public ResultResponse<?> downloadName(Long jobTmpTaskId) {
        // Looks up the sub-task's file record and returns just the stored file name.
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(jobTmpTaskId);
        RaFile raFile = raFileService.selectByPrimaryKey(hoJobTmpTask.getFileId());
        return ResultResponse.success(raFile.getFileName());
    }

    /**
     * @param pageNum  第几页
     * @param pageSize 一页数据大小
     * @param column   排序字段
     * @param order    排序方式
     * @return
     */
    @Override
    public ResultResponse<?> getCheckTask(Integer pageNum, Integer pageSize, String column, String order, String jobName, Integer status) {
        PageResult<TaskLogSelectVO> pageVo = new PageResult<>();
        HoJobTask task = new HoJobTask();
        // Job type 2 is applied both to the total count and to the page query, so totals and rows
        // cover the same set.
        task.setJobType(2);
        task.setJobName(jobName);
        task.setStatus(status);
        Integer total = hoJobTaskMapper.selectTotal(task);
        // 执行查询
        int limit = (pageNum - 1) * pageSize;
        limit = Math.max(limit, 0);
        // Despite its name, offset holds the page size passed to the mapper.
        int offset = pageSize;
        Integer jobType = 2;
        List<TaskLogSelectVO> taskLogSelectVOs = hoJobTaskMapper.getTask(limit, offset, column, order, jobType, jobName, status);
        // 封装查询数据
        pageVo.setList(taskLogSelectVOs);
        // Page count rounds up: total 25 with page size 10 gives 3 pages.
        pageVo.setPages((int) Math.ceil((double) total / pageSize));
        pageVo.setPageNum(pageNum);
        pageVo.setTotal(total);
        pageVo.setPageSize(pageSize);
        return ResultResponse.success(pageVo);
    }

    /**
     * 数据对比详情
     *
     * @param taskId
     * @return
     */
    @Override
    public ResultResponse<?> taskCheckInfo(Long taskId, String selectType, String selectName, String column, String order) {
        List<TaskInfoVO> taskInfoVOS = hoJobTaskMapper.taskInfo(taskId, selectType, selectName, column, order);
        for (TaskInfoVO taskInfoVO : taskInfoVOS) {
            // Duration comes from the mapper as a numeric string and is replaced by
            // DateUtils.getGapTime of that number only when both start and finish times are set;
            // otherwise it is left as returned.
            if (taskInfoVO.getStartTime() != null && taskInfoVO.getFinishTime() != null) {
                taskInfoVO.setDuration(DateUtils.getGapTime(Long.parseLong(taskInfoVO.getDuration())));
            }
        }
        return ResultResponse.success(taskInfoVOS);
    }

    /**
     * 数据对比状态统计
     *
     * @param taskId
     * @return
     */
    @Override
    public ResultResponse<?> getTaskCheckInfoTotal(Long taskId, String selectType, String selectName) {
        LogTotleInfoVO logTotleInfoVO = new LogTotleInfoVO();
        // Two separate aggregate queries with the same filters are combined into one response
        // object.
        List<TaskInfoTotalVO> taskCheckInfoTotal = hoJobTaskMapper.getTaskInfoTotal(taskId, selectType, selectName);
        List<TaskCheckStatusInfoTotalVO> checkInfoTotal = hoJobTaskMapper.getTaskCheckStatusInfoTotal(taskId, selectType, selectName);
        logTotleInfoVO.setTaskCheckInfoTotal(taskCheckInfoTotal);
        logTotleInfoVO.setCheckInfoTotal(checkInfoTotal);
        return ResultResponse.success(logTotleInfoVO);
    }

    @Override
    public ResultResponse<?> getCheckLogInfo(Long jobTmpTaskId) {
        // Same delegation as getLogInfo.
        return ResultResponse.success(hoCheckTaskLogService.getLogInfo(jobTmpTaskId));
    }

    @Override
    public ResultResponse<?> updateCheckLogInfo(UpdateLogVo qo) {
        // Same two-step edit as updateLogInfo: the sub-task's SQL is written first, then the
        // template's backDdl in the same job.
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(qo.getJobTmpTaskId());
        if (ObjectUtil.isEmpty(hoJobTmpTask)) {
            return ResultResponse.success();
        }
        // 修改sql
        hoJobTmpTask.setSql(qo.getSql());
        hoJobTmpTaskService.updateByPrimaryKey(hoJobTmpTask);
        // 修改选中子任务模板的sql
        HoJobTmp hoJobTmp = hoCheckTempService.selectById(qo.getJobId(), qo.getJobTmpId());
        hoJobTmp.setBackDdl(qo.getSql());
        hoCheckTempService.updateSelective(qo.getJobId(), hoJobTmp);
        return ResultResponse.success("更新成功");
    }

    /**
     * 数据对比任务执行
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> checkExec(Long jobId) {
        // Refuses if the job already has an in-progress main task.
        if (running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        // Runs over all tagged templates of the job; none found returns null.
        List<HoJobTmp> hoJobTmpList = hoCheckTempService.listTagObject(jobId);
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return null;
        }
        // 创建主任务
        HoJobTask hoJobTask = createJobTask(hoJob);
        for (HoJobTmp hoJobTmp : hoJobTmpList) {
            // Both status and check status start at 3 so checkSpeed reports the run as in progress
            // until the runnable updates them.
            hoJobTmp.setStatus(3);
            hoJobTmp.setCheckStatus(3);
            hoCheckTempService.updateSelective(hoJob.getId(), hoJobTmp);
        }
        // Returns once queued; completion is reported later through status updates and pushes.
        ThreadMainPool.submit(new ExecJobCheckRunnable(hoJob, hoJobTask, hoJobTmpList));
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    /**
     * 数据对比多表执行
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> checkTmpIds(Long jobId, List<Long> jobTmpIds) {
        if (running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }
        HoJob hoJob = hoCheckService.selectByPrimaryKey(jobId);
        // Only the requested templates are run, under a reused or newly created main task.
        List<HoJobTmp> hoJobTmpList = hoCheckTempService.newGetJobTmpTag(hoJob.getId(), jobTmpIds);
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return null;
        }
        // 创建或更新主任务
        HoJobTask hoJobTask = createAndUpdateJobTask(hoJob);
        for (HoJobTmp hoJobTmp : hoJobTmpList) {
            hoJobTmp.setStatus(3);
            hoJobTmp.setCheckStatus(3);
            hoCheckTempService.updateSelective(hoJob.getId(), hoJobTmp);
        }
        ThreadMainPool.submit(new ExecJobCheckRunnable(hoJob, hoJobTask, hoJobTmpList));
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    /**
     * 数据对比中止任务
     *
     * @param jobId
     * @param jobTmpId
     * @return
     */
    @Override
    public ResultResponse<?> checkInterrupt(Long jobId, Long jobTmpId, Long jobTmpTaskId) {
        //从ExecCheckDataMigrationRunnable数据集获取正在运行的任务
        if (ExecCheckDataMigrationRunnable.dataMigrationMap.containsKey(jobId + "-" + jobTmpId)) {
            // Comparison runs use a separate registry from migrations but the same jobId-jobTmpId
            // key format.
            ExecCheckDataMigrationRunnable value = ExecCheckDataMigrationRunnable.dataMigrationMap.get(jobId + "-" + jobTmpId);
            value.interrupt();
            // 修改子任务执行信息状态为失败
            hoJobTmpTaskService.fail(jobTmpTaskId);
            return ResultResponse.success("message", "中止成功");
        } else {
            return ResultResponse.failed("任务已进行完成！！！");
        }
    }

    /**
     * 数据对比任务进度
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> checkSpeed(Long jobId) {
        JobSpeedVo jobSpeedVo = new JobSpeedVo();
        jobSpeedVo.setStatus(0);
        HoJobTask jobTask = new HoJobTask();
        jobTask.setJobId(jobId);
        // All task records are loaded up front but consulted only when no template is mid-check or
        // failed.
        List<HoJobTask> jobTaskList = hoJobTaskMapper.select(jobTask);

        List<HoJobTmp> tag = hoCheckTempService.jobTmpTagList(jobId);
        if (CollectionUtil.isEmpty(tag)) {
            return ResultResponse.success();
        }
        double count = tag.size();
        // Same percentage rule as speed(): templates with status 1 or 2 count as finished.
        double countFinished = tag.stream().filter((jobTmp) -> jobTmp.getStatus() == 1 || jobTmp.getStatus() == 2).count();
        Integer speed = (int) ((countFinished / count) * 100);
        jobSpeedVo.setSpeed(speed);

        List<HoJobTmp> checkFailedList = tag.stream().filter(jobTmp -> jobTmp.getCheckStatus() == 2).collect(Collectors.toList());
        List<HoJobTmp> checkRunningList = tag.stream().filter(jobTmp -> jobTmp.getCheckStatus() == 3).collect(Collectors.toList());
        // Priority: any template with check status 3 makes the job report 3; otherwise any with
        // check status 2 makes it 2; only then does the latest main task's status apply. Example:
        // check statuses [1, 2, 3] give 3, [1, 2] give 2.
        if (checkRunningList.size() != 0) {
            jobSpeedVo.setStatus(3);
        } else if (checkFailedList.size() != 0) {
            jobSpeedVo.setStatus(2);
        } else if (jobTaskList != null) {
            Optional<HoJobTask> latestObject = jobTaskList.stream().max((o1, o2) -> o1.getStartTime().compareTo(o2.getStartTime()));
            latestObject.ifPresent(obj -> jobSpeedVo.setStatus(obj.getStatus()));
        }
        // Reported status 1 or 2 forces progress to 100, even if the template-based count was
        // lower.
        if (jobSpeedVo.getStatus() == 1 || jobSpeedVo.getStatus() == 2) {
            jobSpeedVo.setSpeed(100);
        }
        return ResultResponse.success(jobSpeedVo);
    }

    /**
     * 数据对比校验状态统计
     *
     * @param taskId
     * @param selectType
     * @param selectName
     * @return
     */
    @Override
    public ResultResponse<?> getTaskCheckStatusInfoTotal(Long taskId, String selectType, String selectName) {
        // Returns only the check-status aggregate, without the task-status counts that
        // getTaskCheckInfoTotal adds.
        List<TaskCheckStatusInfoTotalVO> checkInfoTotal = hoJobTaskMapper.getTaskCheckStatusInfoTotal(taskId, selectType, selectName);
        return ResultResponse.success(checkInfoTotal);
    }
}
