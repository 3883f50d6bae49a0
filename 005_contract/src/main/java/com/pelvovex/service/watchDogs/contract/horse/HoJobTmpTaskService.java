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
     * @param job
     * @param tmp
     * @return
     */
    HoJobTmpTask create(HoJobTask job, HoJobTmp tmp, String name, String dest, BaseEnum.JobTmpTaskEnum type, boolean ddl);

    /**
     * 创建子任务信息
     *
     * @param job
     * @param tmp
     * @param name
     * @param dest
     * @param type
     * @return
     */
    HoJobTmpTask create(HoJobTask job, HoJobTmp tmp, String name, String dest, BaseEnum.JobTmpTaskEnum type);

    /**
     * <p>Description: 创建数据库迁移修复任务创建或更新 </p>
     *
     * @param job
     * @param tmp
     * @param name
     * @param dest
     * @param type
     * @return
     */
    HoJobTmpTask createAndUpdate(HoJobTask job, HoJobTmp tmp, String name, String dest, BaseEnum.JobTmpTaskEnum type);

    /**
     * 创建行数统计子任务信息
     *
     * @param job
     * @param tmps
     */
    void createAll(HoJobTask job, List<HoJobTmp> tmps, boolean isjobs);

    /**
     * 查询子任务
     *
     * @param job
     * @param tmp
     * @param type
     * @return
     */
    HoJobTmpTask selectOne(HoJobTask job, HoJobTmp tmp, BaseEnum.JobTmpTaskEnum type);

    /**
     * 查询所有子任务状态
     *
     * @param id
     * @return
     */
    List<Integer> getAllStatus(Long id);

    /**
     * <p>Description: 获取所有子任务状态 </p>
     *
     * @param id
     * @param tmps
     * @return List<HoJobTmpTask>
     */
    List<HoJobTmpTask> getAllJobTempStatus(Long id, List<HoJobTmp> tmps);

    /**
     * 更新子任务信息,为开始执行任务
     *
     * @param jobTmpTaskId
     */
    void start(Long jobTmpTaskId, String ddl);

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
     * @param jobTmp
     * @param job
     * @param task
     * @param pgsql
     */
    Boolean execTable(HoJobTmp jobTmp, HoJob job, HoJobTask task, HoMetaDataSourceService srcService, HoMetaDataSourceService pgsql);

    /**
     * 检查表定义
     *
     * @param src
     * @param pgsql
     */
    Boolean chenckTableDef(Connection src, Connection pgsql);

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
    Boolean statusByLog(Long jobId, Long tmpId, Long taskId);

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
     * @param taskId
     */
    void updateInfo(Long jobId, Long taskId);

    /**
     * 返回所有结果
     *
     * @param taskId
     * @return
     */
    List<HoJobTmpTask> taskResultByTaskId(Long taskId);

    /**
     * Takes a job id plus a list of ids and returns the matching HoJobTmpTask list.
     */
    List<HoJobTmpTask> selectList(Long jobId, List<Long> ids);

    /**
     * <p>Description: 获取最新明细日志 </p>
     *
     * @param jobId
     * @param type
     * @return List<HoJobTmpTask>
     */
    List<HoJobTmpTask> selectJobTmpTaskLogList(Long jobId, Long type);

    /**
     * <p>Description: 获取最新明细日志 </p>
     *
     * @param ids
     * @return List<HoJobTmpTask>
     */
    List<HoJobTmpTask> selectListByTaskIdList(List<Long> ids);

    /**
     * Both leading parameters are Long object ids, so swapping tmpId and tmpId1 compiles without
     * error; keep the order the implementation expects.
     */
    void updateParentJobTmpStatus(Long tmpId, Long tmpId1, Long jobId);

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
    long getTotalWriteCount(Long jobId);

    /**
     * Keyed by task id rather than job id, and returns the sub-task rows instead of a single
     * total.
     */
    List<HoJobTmpTask> getTotalWriteInfo(Long taskId);

    /**
     * interrupt here takes one object id and returns void, unlike HoJobTaskService.interrupt,
     * which takes a job, status and object id and returns a ResultResponse.
     */
    void interrupt(Long tmpId);

    /**
     * Returns a String list for a job id and schema name; HoJobService.getType has the same
     * parameters but returns a ResultResponse.
     */
    List<String> getType(Long id, String schemaName);

    /**
     * <p>Description: 更新子任务的DDL </p>
     *
     * @param id
     * @param tmpId
     * @param sb
     * @return void
     */
    void updateDDL(Long id, Long tmpId, String sb);
}
