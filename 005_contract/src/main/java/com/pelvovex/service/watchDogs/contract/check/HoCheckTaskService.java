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

    HoJobTask createJobTask(HoJob job);

    HoJobTask createAndUpdateJobTask(HoJob job);

    /**
     * running returns a primitive boolean, so the result is never null, unlike the boxed Boolean
     * of ddlExecutor.
     */
    boolean running(Long taskId);

    void fail(Long taskId);
    void finish(Long taskId);

    ResultResponse<?> interrupt(Long jobId, Long tmpId, Long taskId);

    ResultResponse<?> tmpIds(Long jobId, List<Long> tmpIds);

    ResultResponse<?> speed(Long taskId);

    /**
     * ddlExecutor and countExecutor take the connection, schema and object names directly and
     * declare SQLException, so database errors surface to the caller; their boxed return types
     * allow null.
     */
    Boolean ddlExecutor(Connection conn, String srcSchemaName, String tmpObjName, String content) throws SQLException;

    Long countExecutor(Connection conn, String schemaName, String tableName, String sumColumn) throws SQLException;

    ResultResponse<?> getLogInfo(Long taskId);

    ResultResponse<?> updateLogInfo(UpdateLogVo updateLogVo);

    /**
     * Unlike the two executors above, this lookup on a Connection declares no checked exception.
     */
    String getDefaultColumnName(Connection connection, String schemaName, String tableName);

    /**
     * Receives the servlet request and response alongside the task id, tying this method to a web
     * request context.
     */
    ResultResponse<?> downloadLogInfo(Long taskId, HttpServletRequest request, HttpServletResponse response);

    ResultResponse<?> downloadName(Long taskId);

    ResultResponse<?> getCheckTask(Integer pageNum, Integer pageSize, String sortField, String sortOrder, String status, Integer objectType);

    ResultResponse<?> taskCheckInfo(Long taskId, String sortField, String sortOrder, String schemaName, String tmpObjName);

    ResultResponse<?> getTaskCheckInfoTotal(Long taskId, String schemaName, String tmpObjName);

    ResultResponse<?> getCheckLogInfo(Long taskId);

    ResultResponse<?> updateCheckLogInfo(UpdateLogVo updateLogVo);

    ResultResponse<?> checkExec(Long taskId);

    ResultResponse<?> checkTmpTaskExec(Long jobId, Long tmpId) throws SQLException, InterruptedException;

    ResultResponse<?> checkTmpIds(Long jobId, List<Long> tmpIds);

    ResultResponse<?> checkInterrupt(Long jobId, Long tmpId, Long taskId);

    ResultResponse<?> checkSpeed(Long taskId);

    ResultResponse<?> getTaskCheckStatusInfoTotal(Long taskId, String schemaName, String tmpObjName);
}
