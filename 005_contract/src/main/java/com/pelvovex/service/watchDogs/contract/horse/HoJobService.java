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
     * @param createJobVo
     * @return
     */
    ResultResponse<?> create(CreateJobVo createJobVo) throws SQLException, InterruptedException;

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
     * @param pageNum
     * @param pageSize
     * @param column
     * @param order
     * @param status
     * @param dataType
     * @param taskName
     * @return
     */
    ResultResponse<?> getList(Integer pageNum, Integer pageSize, String column, String order, String status, String dataType, String taskName);

    /**
     * 查询数据库迁移修复任务
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> get(Long jobId);

    /**
     * 更新数据库迁移修复任务
     *
     * @param updateJobVO
     * @return
     */
    ResultResponse<?> update(UpdateJobVO updateJobVO) throws SQLException, InterruptedException;

    /**
     * 查询schema
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> getSchemaList(Long jobId);

    /**
     * 查询对象
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String column, String order, Long jobId, Long tmpId, Integer type);

    /**
     * 对象树查询
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> tree(Long jobId, String column, String order);

    /**
     * 任务详情
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> getJobTaskList(Long jobId, Integer pageNum, Integer pageSize, String column, String order, String keyWord);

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
     * @param jobId
     * @return
     */
    ResultResponse<?> getTmpTaskList(Long jobTmpId, Long jobId);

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
    ResultResponse<?> batchSizeJob(BatchSizeJobVo batchSizeJobVo);

    /**
     * 任务并行数
     *
     * @return
     */
    ResultResponse<?> parallelCount(ParallelCountJobVo parallelCountJobVo);

    /**
     * Sets index handling for the object jobTmpId inside job jobId from a Boolean wrapper. It returns
     * void, so callers get no success flag and learn of failure only through an unchecked
     * exception.
     */
    void updateIndex(Boolean enabled, Long jobId, Long jobTmpId);

    /**
     * Same shape as updateIndex but for constraints: a Boolean flag plus job and object ids, with
     * no return value.
     */
    void updateConstraint(Boolean enabled, Long jobId, Long jobTmpId);

    /**
     * 目标库类型获取
     *
     * @param jobId
     */
    ResultResponse<?> getType(Long jobId, String keyWord);

    /**
     * 获取数据巡检schema
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> getCheckSchemaList(Long jobId);

    /**
     * <p>Description: 目标数据库SchmaName </p>
     *
     * @param jobId
     * @return ResultResponse<?>
     */
    ResultResponse<?> getDestSchemaNames(Long jobId) throws SQLException, InterruptedException;

    /**
     * 任务修改创建
     *
     * @param createJobVo
     * @return
     */
    ResultResponse<?> updateRows(CreateJobVo createJobVo) throws SQLException, InterruptedException;

    /**
     * 远程执行权限验证
     *
     * @param connectionId 数据库id
     * @param type 源、目标、日志
     * @return
     */
    ResultResponse<?> checkPermission(Long connectionId, Integer type);

    /**
     * 创建评估任务
     *
     * @param createJobVo
     * @return
     */
    ResultResponse<?> assessmentCreate(CreateJobVo createJobVo) throws Exception;

    /**
     * Schema-level companion to globalUpdate: both take a JobTmpVo. Unlike create and update, it
     * returns a ResultResponse and declares no checked exceptions.
     */
    ResultResponse<?> globalUpdateSchema(JobTmpVo tmp);

    /**
     * 重构任务
     *
     * @param jobInfoVO
     */
    void refactorJob(JobInfoVO jobInfoVO);

    /**
     * <p>Description: 复制任务  </p>
     *
     * @param jobInfoVO
     * @return void
     */
    void copy(JobInfoVO jobInfoVO);

}
