/*
 * Declares task log operations over Long-keyed HoTaskLog records: log text lookup, per-job
 * listing, paging, statistics, deletion and export. Writes mostly return a ResultResponse wrapper,
 * while reads return typed lists, pages or DTOs.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.data.model.HoTaskLog;
import com.pelvovex.service.watchDogs.data.vo.horse.log.JobTmpTaskLogVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskDetailRes;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskStatisticsRes;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.GenericService;

public interface HoTaskLogService extends GenericService<HoTaskLog, Long> {

    List<String> getLogInfo(Long id);

    /**
     * 查询job_tmp 迁移日志列表
     *
     * @param jobId
     * @param table_id
     */
    ResultResponse<?> selectJobTmpTaskLogList(Long jobId, Long table_id);

    ResultResponse<?> deleteAll();

    ResultResponse<?> batchDelete(List<Long> taskIds);

    ResultResponse<?> deleteCheckAll();

    /**
     * Takes raw pageNo and pageSize as Longs and returns a plain list, unlike detailPage, which
     * returns a PageResult.
     */
    List<HoTaskLog> page(Long JobId, Long pageNo, Long pageSize);

    TaskStatisticsRes statisticsInfo(Long jobId);

    PageResult<TaskDetailRes> detailPage(JobTmpTaskLogVo logVo);

    /**
     * Writes straight to the servlet response and returns nothing, so failures can only surface as
     * unchecked exceptions.
     */
    void exportDetail(HttpServletResponse response, JobTmpTaskLogVo logVo);

    String getErrorInfo(Long tableSpaceId);

    ResultResponse<?> getType(Long id, String name);
}
