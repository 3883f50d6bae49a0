/*
 * Defines the migration job service: creating, copying, updating and deleting jobs, and listing
 * them with paging and filters. It also lets callers browse the objects a job covers through
 * schema lists, object pages and a tree. create, update, updateRows and getDestSchemaNames declare
 * SQLException and InterruptedException, and assessmentCreate declares Exception, so callers must
 * handle database and interruption failures there. The other queries return a ResultResponse
 * without checked exceptions. getJobTaskList is overloaded: the parameter form returns a
 * ResultResponse and the QueryJobTaskVo form returns a PageResult. refactorJob and copy take a
 * JobInfoVO and return nothing.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.vo.horse.job.BatchSizeJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CreateJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ParallelCountJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryJobTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.UpdateJobVO;

import java.sql.SQLException;
import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HoJobService extends GenericService<HoJob, Long> {

    /**
     * 创建数据库迁移修复任务
     *
     * @param job
     * @return
     */
    ResultResponse<?> create(CreateJobVo job) throws SQLException, InterruptedException;

    /**
     * 删除数据库迁移修复任务
     *
     * @param ids
     * @return
     */
    ResultResponse<?> delete(List<Long> ids);

    /**
     * 查询数据库迁移修复任务
     *
     * @param page
     * @param size
     * @param type
     * @param stat
     * @param srcDBType
     * @param destDBType
     * @param schemaName
     * @return
     */
    ResultResponse<?> getList(Integer page, Integer size, String type, String stat, String srcDBType, String destDBType, String schemaName);

    /**
     * 查询数据库迁移修复任务
     *
     * @param id
     * @return
     */
    ResultResponse<?> get(Long id);

    /**
     * 更新数据库迁移修复任务
     *
     * @param job
     * @return
     */
    ResultResponse<?> update(UpdateJobVO job) throws SQLException, InterruptedException;

    /**
     * 查询schema
     *
     * @param id
     * @return
     */
    ResultResponse<?> getSchemaList(Long id);

    /**
     * 查询对象
     *
     * @param id
     * @return
     */
    ResultResponse<?> getJobTmpList(Integer page, Integer size, String schemaName, String tableName, Long id, Long type, Integer status);

    /**
     * 对象树查询
     *
     * @param id
     * @return
     */
    ResultResponse<?> tree(Long id, String srcSchemaName, String objetName);

    /**
     * 任务详情
     *
     * @param id
     * @return
     */
    ResultResponse<?> getJobTaskList(Long id, Integer pageNum, Integer pageSize, String status, String taskType, String keyword);

    /**
     * 任务详情新
     *
     * @param vo
     * @return
     */
    PageResult<?> getJobTaskList(QueryJobTaskVo vo);

    /**
     * 任务详情
     *
     * @param tmpId
     * @return
     */
    ResultResponse<?> getTmpTaskList(Long id, Long tmpId);

    /**
     * 任务全部修改
     *
     * @return
     */
    ResultResponse<?> globalUpdate(JobTmpVo tmp);

    /**
     * 任务批量大小
     *
     * @return
     */
    ResultResponse<?> batchSizeJob(BatchSizeJobVo vo);

    /**
     * 任务并行数
     *
     * @return
     */
    ResultResponse<?> parallelCount(ParallelCountJobVo vo);

    /**
     * Sets index handling for the object tmpId inside job jobId from a Boolean wrapper. It returns
     * void, so callers get no success flag and learn of failure only through an unchecked
     * exception.
     */
    void updateIndex(Boolean enabled, Long jobId, Long tmpId);

    /**
     * Same shape as updateIndex but for constraints: a Boolean flag plus job and object ids, with
     * no return value.
     */
    void updateConstraint(Boolean enabled, Long jobId, Long tmpId);

    /**
     * 目标库类型获取
     *
     * @param id
     */
    ResultResponse<?> getType(Long id, String schemaName);

    /**
     * 获取数据巡检schema
     *
     * @param id
     * @return
     */
    ResultResponse<?> getCheckSchemaList(Long id);

    /**
     * <p>Description: 目标数据库SchmaName </p>
     *
     * @param dbId
     * @return ResultResponse<?>
     */
    ResultResponse<?> getDestSchemaNames(Long dbId) throws SQLException, InterruptedException;

    /**
     * 任务修改创建
     *
     * @param job
     * @return
     */
    ResultResponse<?> updateRows(CreateJobVo job) throws SQLException, InterruptedException;

    /**
     * 远程执行权限验证
     *
     * @param dbId 数据库id
     * @param type 源、目标、日志
     * @return
     */
    ResultResponse<?> checkPermission(Long dbId, Integer type);

    /**
     * 创建评估任务
     *
     * @param job
     * @return
     */
    ResultResponse<?> assessmentCreate(CreateJobVo job) throws Exception;

    /**
     * Schema-level companion to globalUpdate: both take a JobTmpVo. Unlike create and update, it
     * returns a ResultResponse and declares no checked exceptions.
     */
    ResultResponse<?> globalUpdateSchema(JobTmpVo tmp);

    /**
     * 重构任务
     *
     * @param infoVO
     */
    void refactorJob(JobInfoVO infoVO);

    /**
     * <p>Description: 复制任务  </p>
     *
     * @param infoVO
     * @return void
     */
    void copy(JobInfoVO infoVO);

}
