/*
 * Tracks sub-tasks, one per migrated object within a job task. create, createAndUpdate and
 * createAll build them from a HoJobTask plus HoJobTmp objects and a JobTmpTaskEnum type. The
 * status methods record start, running, success, warning, failure or check results for one
 * sub-task, with overloads that also store DDL text. execTable receives a source and a pgsql
 * HoMetaDataSourceService, and chenckTableDef receives two Connections. The query methods read
 * status lists, logs and write totals for a job or task.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;

import java.sql.Connection;
import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HoJobTmpTaskService extends GenericService<HoJobTmpTask, Long> {

    /**
     * 创建子任务信息
     *
     * @param hoJobTask
     * @param hoJobTmp
     * @return
     */
    HoJobTmpTask create(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum, boolean execAll);

    /**
     * 创建子任务信息
     *
     * @param hoJobTask
     * @param hoJobTmp
     * @param sql
     * @param taskName
     * @param jobTmpTaskEnum
     * @return
     */
    HoJobTmpTask create(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum);

    /**
     * <p>Description: 创建数据库迁移修复任务创建或更新 </p>
     *
     * @param hoJobTask
     * @param hoJobTmp
     * @param sql
     * @param taskName
     * @param jobTmpTaskEnum
     * @return
     */
    HoJobTmpTask createAndUpdate(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum);

    /**
     * 创建行数统计子任务信息
     *
     * @param hoJobTask
     * @param hoJobTmpList
     */
    void createAll(HoJobTask hoJobTask, List<HoJobTmp> hoJobTmpList, boolean execAll);

    /**
     * 查询子任务
     *
     * @param hoJobTask
     * @param hoJobTmp
     * @param jobTmpTaskEnum
     * @return
     */
    HoJobTmpTask selectOne(HoJobTask hoJobTask, HoJobTmp hoJobTmp, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum);

    /**
     * 查询所有子任务状态
     *
     * @param jobTaskId
     * @return
     */
    List<Integer> getAllStatus(Long jobTaskId);

    /**
     * <p>Description: 获取所有子任务状态 </p>
     *
     * @param jobTaskId
     * @param hoJobTmpList
     * @return List<HoJobTmpTask>
     */
    List<HoJobTmpTask> getAllJobTempStatus(Long jobTaskId, List<HoJobTmp> hoJobTmpList);

    /**
     * 更新子任务信息,为开始执行任务
     *
     * @param jobTmpTaskId
     */
    void start(Long jobTmpTaskId, String sql);

    /**
     * 更新子任务信息,为运行中任务
     *
     * @param id
     */
    void runing(Long id);

    /**
     * 更新子任务信息,为执行成功任务
     *
     * @param jobTmpTaskId
     */
    void success(Long jobTmpTaskId);

    /**
     * 更新子任务信息,为执行成功任务
     *
     * @param jobTmpTaskId
     */
    void success(Long jobTmpTaskId, String ddl);

    /**
     * 更新子任务信息,为校验成功任务
     *
     * @param jobTmpTaskId
     */
    void checkSuccess(Long jobTmpTaskId);

    /**
     * 执行对象迁移
     *
     * @param hoJobTmp
     * @param hoJob
     * @param hoJobTask
     * @param destmetaDataService
     */
    Boolean execTable(HoJobTmp hoJobTmp, HoJob hoJob, HoJobTask hoJobTask, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService);

    /**
     * 检查表定义
     *
     * @param connSrc
     * @param connDest
     */
    Boolean chenckTableDef(Connection connSrc, Connection connDest);

    /**
     * 更新子任务信息,为执行失败任务
     *
     * @param jobTmpTaskId
     */
    void fail(Long jobTmpTaskId);

    /**
     * <p>Description: 更新子任务信息,为执行失败任务 </p>
     *
     * @param jobTmpTaskId
     * @param ddl
     * @return void
     */
    void fail(Long jobTmpTaskId, String ddl);

    /**
     * 更新子任务信息,为警告任务
     *
     * @param jobTmpTaskId
     */
    void warn(Long jobTmpTaskId);

    /**
     * <p>Description: 更新子任务信息,为警告任务 </p>
     *
     * @param jobTmpTaskId
     * @return void
     */
    void warn(Long jobTmpTaskId, String ddl);

    /**
     * 更新子任务信息,为校验失败任务
     *
     * @param jobTmpTaskId
     */
    void checkFail(Long jobTmpTaskId);

    /**
     * 查询日志是否存在
     *
     * @param taskId
     */
    Boolean checkStatusByLog(Long taskId);

    /**
     * Unlike checkStatusByLog, which takes only a task id, statusByLog also takes a job id and an
     * object id, and it returns a Boolean wrapper.
     */
    Boolean statusByLog(Long jobTaskId, Long jobTmpId, Long jobTmpTaskId);

    /**
     * 查询目标库子任务是否成功
     *
     * @param id
     */
    void checkStatus(Long id);

    /**
     * 查询目标库子任务是否成功
     *
     * @param id
     */
    void checkAllStatus(Long id);

    /**
     * 更新对象行数
     *
     * @param jobId
     * @param fileId
     */
    void updateInfo(Long jobId, Long fileId);

    /**
     * 返回所有结果
     *
     * @param jobTaskId
     * @return
     */
    List<HoJobTmpTask> taskResultByTaskId(Long jobTaskId);

    /**
     * Takes a job task id plus a list of job tmp ids and returns the matching HoJobTmpTask list.
     */
    List<HoJobTmpTask> selectList(Long jobTaskId, List<Long> jobTmpIds);

    /**
     * <p>Description: 获取最新明细日志 </p>
     *
     * @param jobTaskId
     * @param jobTmpId
     * @return List<HoJobTmpTask>
     */
    List<HoJobTmpTask> selectJobTmpTaskLogList(Long jobTaskId, Long jobTmpId);

    /**
     * <p>Description: 获取最新明细日志 </p>
     *
     * @param jobTaskIdList
     * @return List<HoJobTmpTask>
     */
    List<HoJobTmpTask> selectListByTaskIdList(List<Long> jobTaskIdList);

    /**
     * Both leading parameters are Long ids, so swapping parentId and jobTaskId compiles without
     * error; keep the order the implementation expects.
     */
    void updateParentJobTmpStatus(Long parentId, Long jobTaskId, Long jobId);

    /**
     * Inserts a list of caller-built HoJobTmpTask rows in one call and returns nothing, so callers
     * get no count of inserted rows.
     */
    void batchInsertCustom(List<HoJobTmpTask> tmpList);

    /**
     * Batch counterpart for updates, also void; no job id is passed, so the rows are known only
     * from the HoJobTmpTask objects.
     */
    void batchUpdate(List<HoJobTmpTask> list);

    /**
     * finish takes the whole HoJobTmpTask, unlike success and fail, which take only its id.
     */
    void finish(HoJobTmpTask task);

    /**
     * Returns a primitive long for the job, so the result is never null.
     */
    long getTotalWriteCount(Long jobTaskId);

    /**
     * Keyed by task id rather than job id, and returns the sub-task rows instead of a single
     * total.
     */
    List<HoJobTmpTask> getTotalWriteInfo(Long jobTaskId);

    /**
     * interrupt here takes one object id and returns void, unlike HoJobTaskService.interrupt,
     * which takes a job, status and object id and returns a ResultResponse.
     */
    void interrupt(Long jobTaskId);

    /**
     * Returns a String list for a job task id and key word; HoJobService.getType has the same
     * parameters but returns a ResultResponse.
     */
    List<String> getType(Long jobTaskId, String keyWord);

    /**
     * <p>Description: 更新子任务的DDL </p>
     *
     * @param jobTaskId
     * @param jobTmpId
     * @param sql
     * @return void
     */
    void updateDDL(Long jobTaskId, Long jobTmpId, String sql);
}
