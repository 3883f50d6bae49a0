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
     * @param size
     * @param type
     * @param status
     * @param keyWord
     * @param jobType
     * @return
     */
    ResultResponse<?> getTask(Integer pageNum, Integer size, String type, String status, String keyWord, Integer jobType);

    /**
     * 获取数据库迁移修复任务日志
     *
     * @param jobId
     * @param id
     * @param pageNum
     * @param size
     * @return
     */
    ResultResponse<?> taskInfo(Long jobId, String id, String pageNum, String size, String keyWord);

    /**
     * 创建修复任务任务
     *
     * @param job
     * @return
     */
    HoJobTask createJobTask(HoJob job);

    /**
     * 创建修复子任务，并创建迁移表子任务日志
     *
     * @param job
     * @return
     */
    HoJobTask createAndUpdateJobTask(HoJob job);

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
     * @param existTask
     */
    void finishCheck(Long jobId, List<HoJobTmp> existTask);

    /**
     * 执行修复任务
     *
     * @return
     */
    ResultResponse<?> exec(Long jobId, List<Long> tmpIds);

    /**
     * 任务明细执行
     *
     * @param taskId
     * @param tmpId
     * @param ddl
     * @return
     */
    ResultResponse<?> tmpTaskExec(Long taskId, Long tmpId, Boolean ddl);

    /**
     * 父任务进度
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> tmpRate(Long jobId);

    /**
     * 任务中断
     *
     * @param jobId
     * @param status
     * @param tmpId
     * @return
     */
    ResultResponse<?> interrupt(Long jobId, Long status, Long tmpId);

    /**
     * 任务中断
     *
     * @return
     */
    ResultResponse<?> taskInterrupt(Long taskId);

    /**
     * 目标库schema
     *
     * @param jobId
     * @param tmpIds
     */
    ResultResponse<?> tmpIds(Long jobId, List<Long> tmpIds);

    /**
     * 获取实时数据速度
     *
     * @param taskId
     * @return
     */
    ResultResponse<?> speed(Long taskId);

    /**
     * 获取检查速度
     *
     * @param id
     * @return
     */
    ResultResponse<?> checkspeed(Long id);

    /**
     * Takes a caller-supplied source Connection, the SQL text and the source and destination
     * schema names, and returns a Boolean. SQLException propagates to the caller instead of being
     * wrapped in a ResultResponse. countExecutor has the same parameters but returns a Long.
     */
    Boolean ddlExecutor(Connection srcConn, String sql, String srcSchema, String destSchema) throws SQLException;

    /**
     * <p>Description: 行数据SQL统计 </p>
     *
     * @param srcConn
     * @param sql
     * @param srcSchema
     * @param destSchema
     * @return Long
     */
    Long countExecutor(Connection srcConn, String sql, String srcSchema, String destSchema) throws SQLException;

    /**
     * 任务日志筛选多个条件搜索
     *
     * @param pipaTaskId
     * @param executeStatus
     * @param objectType
     * @return
     */
    ResultResponse<?> getTaskInfoTotal(Long pipaTaskId, String executeStatus, String objectType);

    /**
     * 日志文件
     *
     * @param recordId
     * @return
     */
    ResultResponse<?> getLogInfo(Long recordId);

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
     * @param id
     * @param request
     * @param response
     * @return
     */
    ResultResponse<?> downloadLogInfo(Long id, HttpServletRequest request, HttpServletResponse response);

    /**
     * taskAll takes only a job id, while page adds a page number and size; both return a
     * ResultResponse.
     */
    ResultResponse<?> taskAll(Long jobId);

    /**
     * Page number and size are Long here, unlike the Integer paging of getTask.
     */
    ResultResponse<?> page(Long pageNum, Long pageSize, Long jobId);

    /**
     * The task id, object id and status arrive as Strings beside a Long id; the other execBatch
     * overload takes a single TmpJobExecBatchVo instead.
     */
    ResultResponse<?> execBatch(Long id, String taskId, String tmpId, String status);

    /**
     * <p>Description: 断点续传接口 </p>
     *
     * @param jobId
     * @param dbId
     * @return List<?>
     */
    List<?> checkResumeSupport(Long jobId, Long dbId);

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
     * @param taskId
     */
    void updateFinishTimeNull(Long taskId);
}
