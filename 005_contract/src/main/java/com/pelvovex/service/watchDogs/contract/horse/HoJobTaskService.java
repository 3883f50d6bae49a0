/*
 * Defines the task side of a migration job. It creates a job task from a HoJob, tests whether a
 * job already has a running task, and marks tasks failed or finished. It also launches execution
 * for chosen object ids, reports progress and speed, interrupts tasks, and serves task logs,
 * including a download through the servlet request and response. running and runningOther return
 * plain booleans rather than a ResultResponse. ddlExecutor and countExecutor work on a Connection
 * supplied by the caller and both declare SQLException. finishCheck takes the list of HoJobTmp
 * objects alongside the job id.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobProcessVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.TmpJobExecBatchVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.UpdateLogVo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.GenericService;

public interface HoJobTaskService extends GenericService<HoJobTask, Long> {
    /**
     * 获取数据库迁移修复任务任务
     *
     * @param pageNum
     * @param pageSize
     * @param column
     * @param order
     * @param jobName
     * @param status
     * @return
     */
    ResultResponse<?> getTask(Integer pageNum, Integer pageSize, String column, String order, String jobName, Integer status);

    /**
     * 获取数据库迁移修复任务日志
     *
     * @param taskId
     * @param selectType
     * @param selectName
     * @param column
     * @return
     */
    ResultResponse<?> taskInfo(Long taskId, String selectType, String selectName, String column, String order);

    /**
     * 创建修复任务任务
     *
     * @param hoJob
     * @return
     */
    HoJobTask createJobTask(HoJob hoJob);

    /**
     * 创建修复子任务，并创建迁移表子任务日志
     *
     * @param hoJob
     * @return
     */
    HoJobTask createAndUpdateJobTask(HoJob hoJob);

    /**
     * 检测是否存在正在执行任务
     *
     * @param jobId
     * @return
     */
    boolean running(Long jobId);

    /**
     * 检测是否存在其他任务
     *
     * @param jobId
     * @return
     */
    boolean runningOther(Long jobId);

    /**
     * 标志日志为执行失败
     *
     * @param jobId
     */
    void fail(Long jobId);

    /**
     * 标志日志执行完成
     *
     * @param jobId
     */
    void finish(Long jobId);

    /**
     * 标志日志执行完成
     *
     * @param jobId
     * @param hoJobTmpList
     */
    void finishCheck(Long jobId, List<HoJobTmp> hoJobTmpList);

    /**
     * 执行修复任务
     *
     * @return
     */
    ResultResponse<?> exec(Long jobId, List<Long> jobTmpIds);

    /**
     * 任务明细执行
     *
     * @param jobId
     * @param jobTmpTaskId
     * @param isResume
     * @return
     */
    ResultResponse<?> tmpTaskExec(Long jobId, Long jobTmpTaskId, Boolean isResume);

    /**
     * 父任务进度
     *
     * @param jobTmpTaskId
     * @return
     */
    ResultResponse<?> tmpRate(Long jobTmpTaskId);

    /**
     * 任务中断
     *
     * @param jobId
     * @param jobTmpId
     * @param jobTmpTaskId
     * @return
     */
    ResultResponse<?> interrupt(Long jobId, Long jobTmpId, Long jobTmpTaskId);

    /**
     * 任务中断
     *
     * @return
     */
    ResultResponse<?> taskInterrupt(Long jobId);

    /**
     * 目标库schema
     *
     * @param jobId
     * @param jobTmpIds
     */
    ResultResponse<?> tmpIds(Long jobId, List<Long> jobTmpIds);

    /**
     * 获取实时数据速度
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> speed(Long jobId);

    /**
     * 获取检查速度
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> checkspeed(Long jobId);

    /**
     * Takes a caller-supplied source Connection, the SQL text and the source and destination
     * schema names, and returns a Boolean. SQLException propagates to the caller instead of being
     * wrapped in a ResultResponse. countExecutor has the same parameters but returns a Long.
     */
    Boolean ddlExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException;

    /**
     * <p>Description: 行数据SQL统计 </p>
     *
     * @param conn
     * @param ddl
     * @param schemaName
     * @param objectName
     * @return Long
     */
    Long countExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException;

    /**
     * 任务日志筛选多个条件搜索
     *
     * @param taskId
     * @param selectType
     * @param selectName
     * @return
     */
    ResultResponse<?> getTaskInfoTotal(Long taskId, String selectType, String selectName);

    /**
     * 日志文件
     *
     * @param jobTmpTaskId
     * @return
     */
    ResultResponse<?> getLogInfo(Long jobTmpTaskId);

    /**
     * 修改日志文件
     *
     * @param vo
     * @return
     */
    ResultResponse<?> updateLogInfo(UpdateLogVo vo);

    /**
     * 下载日志文件
     *
     * @param jobTmpTaskId
     * @param request
     * @param response
     * @return
     */
    ResultResponse<?> downloadLogInfo(Long jobTmpTaskId, HttpServletRequest request, HttpServletResponse response);

    /**
     * taskAll takes only a job id, while page adds a page number and size; both return a
     * ResultResponse.
     */
    ResultResponse<?> taskAll(Long taskId);

    /**
     * Page number and size are Long here, unlike the Integer paging of getTask.
     */
    ResultResponse<?> page(Long jobTmpTaskId, Long logId, Long size);

    /**
     * The column, order and keyWord arrive as Strings beside a Long jobId; the other execBatch
     * overload takes a single TmpJobExecBatchVo instead.
     */
    ResultResponse<?> execBatch(Long jobId, String column, String order, String keyWord);

    /**
     * <p>Description: 断点续传接口 </p>
     *
     * @param jobId
     * @param jobTmpId
     * @return List<?>
     */
    List<?> checkResumeSupport(Long jobId, Long jobTmpId);

    /**
     * Overload of execBatch that takes its arguments bundled in a TmpJobExecBatchVo; which
     * overload runs is chosen at compile time by the argument types.
     */
    ResultResponse<?> execBatch(TmpJobExecBatchVo vo);

    /**
     * Returns the table migration progress of a job as a bare JobProcessVo rather than a
     * ResultResponse wrapper.
     */
    JobProcessVo getMigrationTableProcess(Long jobId);

    /**
     * 重置完成时间
     * @param jobTaskId
     */
    void updateFinishTimeNull(Long jobTaskId);
}
