/*
 * Task-level contract for HoJobTask rows. It creates tasks from an HoJob and moves a task between
 * running, failed and finished. It interrupts or selects temp entries, and reads, updates or
 * downloads task logs. A parallel set of check-prefixed methods covers listing, logs, speed,
 * interruption and execution. DDL and count work runs on a JDBC Connection passed in as a
 * parameter.
 */
package com.pelvovex.service.watchDogs.contract.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.vo.horse.log.UpdateLogVo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.GenericService;

public interface HoCheckTaskService extends GenericService<HoJobTask, Long> {

    HoJobTask createJobTask(HoJob hoJob);

    HoJobTask createAndUpdateJobTask(HoJob hoJob);

    /**
     * running returns a primitive boolean, so the result is never null, unlike the boxed Boolean
     * of ddlExecutor.
     */
    boolean running(Long jobId);

    void fail(Long taskId);
    void finish(Long taskId);

    ResultResponse<?> interrupt(Long jobId, Long jobTmpId, Long jobTmpTaskId);

    ResultResponse<?> tmpIds(Long jobId, List<Long> jobTmpIds);

    ResultResponse<?> speed(Long jobId);

    /**
     * ddlExecutor and countExecutor take the connection, schema and object names directly and
     * declare SQLException, so database errors surface to the caller; their boxed return types
     * allow null.
     */
    Boolean ddlExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException;

    Long countExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException;

    ResultResponse<?> getLogInfo(Long jobTmpTaskId);

    ResultResponse<?> updateLogInfo(UpdateLogVo updateLogVo);

    /**
     * Unlike the two executors above, this lookup on a Connection declares no checked exception.
     */
    String getDefaultColumnName(Connection connection, String srcSchemaName, String srcObjectName);

    /**
     * Receives the servlet request and response alongside the task id, tying this method to a web
     * request context.
     */
    ResultResponse<?> downloadLogInfo(Long jobTmpTaskId, HttpServletRequest request, HttpServletResponse response);

    ResultResponse<?> downloadName(Long jobTmpTaskId);

    ResultResponse<?> getCheckTask(Integer pageNum, Integer pageSize, String column, String order, String jobName, Integer status);

    ResultResponse<?> taskCheckInfo(Long taskId, String selectType, String selectName, String column, String order);

    ResultResponse<?> getTaskCheckInfoTotal(Long taskId, String selectType, String selectName);

    ResultResponse<?> getCheckLogInfo(Long jobTmpTaskId);

    ResultResponse<?> updateCheckLogInfo(UpdateLogVo updateLogVo);

    ResultResponse<?> checkExec(Long jobId);

    ResultResponse<?> checkTmpTaskExec(Long jobId, Long jobTmpTaskId) throws SQLException, InterruptedException;

    ResultResponse<?> checkTmpIds(Long jobId, List<Long> jobTmpIds);

    ResultResponse<?> checkInterrupt(Long jobId, Long jobTmpId, Long jobTmpTaskId);

    ResultResponse<?> checkSpeed(Long jobId);

    ResultResponse<?> getTaskCheckStatusInfoTotal(Long taskId, String selectType, String selectName);
}
