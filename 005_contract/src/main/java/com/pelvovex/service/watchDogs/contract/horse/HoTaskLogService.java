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

    List<String> getLogInfo(Long jobTmpTaskId);

    /**
     * 查询job_tmp 迁移日志列表
     *
     * @param jobTaskId
     * @param jobTmpId
     */
    ResultResponse<?> selectJobTmpTaskLogList(Long jobTaskId, Long jobTmpId);

    ResultResponse<?> deleteAll();

    ResultResponse<?> batchDelete(List<Long> jobTaskIds);

    ResultResponse<?> deleteCheckAll();

    /**
     * Takes jobTmpTaskId, logId and size as raw Longs and returns a plain list, unlike detailPage,
     * which returns a PageResult.
     */
    List<HoTaskLog> page(Long jobTmpTaskId, Long logId, Long size);

    TaskStatisticsRes statisticsInfo(Long logId);

    PageResult<TaskDetailRes> detailPage(JobTmpTaskLogVo logVo);

    /**
     * Writes straight to the servlet response and returns nothing, so failures can only surface as
     * unchecked exceptions.
     */
    void exportDetail(HttpServletResponse response, JobTmpTaskLogVo jobTmpTaskLogVo);

    String getErrorInfo(Long jobTmpTaskId);

    ResultResponse<?> getType(Long jobTaskId, String keyWord);
}
