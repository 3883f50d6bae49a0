/*
 * Service contract over HoJob rows: creation and row updates from a CreateJobVo, deletion by a
 * list of ids, paged and filtered listings, and lookups of a job's temp entries, tasks, types and
 * schemas. Every result comes back wrapped in ResultResponse. Only create and updateRows let
 * SQLException and InterruptedException reach the caller.
 */
package com.pelvovex.service.watchDogs.contract.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.vo.horse.job.BatchSizeJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CreateJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.UpdateJobVO;

import java.sql.SQLException;
import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * Inherits the generic MyBatis service operations typed on HoJob with Long keys.
 */
public interface HoCheckService extends GenericService<HoJob, Long> {

    ResultResponse<?> create(CreateJobVo createJobVo) throws SQLException, InterruptedException;

    ResultResponse<?> delete(List<Long> ids);

    /**
     * Paging values and jobType are boxed Integers, so null can reach the implementation;
     * status is passed as a String here.
     */
    ResultResponse<?> getCheckList(Integer pageNum, Integer pageSize, String column, String order, String status, String dataType, String taskName, Integer jobType);

    ResultResponse<?> get(Long jobId);

    ResultResponse<?> update(UpdateJobVO updateJobVO);

    ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String column, String order, Long jobId, Long tmpId, Integer type);

    ResultResponse<?> tree(Long jobId, String column, String order);

    ResultResponse<?> getJobTaskList(Long jobId, Integer pageNum, Integer pageSize, String column, String order, String keyWord);

    ResultResponse<?> getTmpTaskList(Long jobTmpId, Long jobId);

    ResultResponse<?> globalUpdate(JobTmpVo jobTmpVo);

    ResultResponse<?> batchSizeJob(BatchSizeJobVo batchSizeJobVo);

    ResultResponse<?> getType(Long jobId, String keyWord);

    ResultResponse<?> getCheckSchemaList(Long jobId);

    ResultResponse<?> updateRows(CreateJobVo createJobVo) throws SQLException, InterruptedException;
}
