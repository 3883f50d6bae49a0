/*
 * Serves REST endpoints under /horse/log for listing, paging, updating, deleting and exporting
 * task run logs. Each handler hands its request parameters to one of two injected services and
 * returns that service's result. Task-level queries, log paging, file download and log updates go
 * to hoJobTaskService. Small-task log lists, deletion, statistics, detail paging, type lookup and
 * export go to hoTaskLogService. Only batchDelete checks its input itself, and no handler keeps
 * state between calls.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoTaskLogService;
import com.pelvovex.service.watchDogs.data.vo.horse.log.JobTmpTaskLogVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskDetailRes;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskStatisticsRes;
import com.pelvovex.service.watchDogs.data.vo.horse.log.UpdateLogVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 日志列表
 **/
@Validated
@RestController
@RequestMapping("/horse/log")
@Api(tags = "任务日志", description = "任务日志")
public class HoLogController {

    private static final Logger log = LoggerFactory.getLogger(HoLogController.class);

    @Autowired
    private HoJobTaskService hoJobTaskService;
    @Autowired
    private HoTaskLogService hoTaskLogService;

    @ApiOperation("日志列表")
    @GetMapping("/task")
    public ResultResponse<?> getTask(@RequestParam("pageNum") Integer pageNum,
                                     @RequestParam("pageSize") Integer pageSize,
                                     @RequestParam(value = "column",required = false) String column,
                                     @RequestParam(value = "order",required = false) String order,
                                     @RequestParam(value = "jobName",required = false) String jobName,
                                     @RequestParam(value = "status",required = false) Integer status) {
        // pageNum and pageSize are required, so Spring rejects a request missing either before
        // this runs; column, order, jobName and status may arrive as null and are forwarded as
        // they are.
        return hoJobTaskService.getTask(pageNum,pageSize,column,order,jobName,status);
    }

    @ApiOperation("日志列表详情")
    @GetMapping("/getTaskInfo")
    public ResultResponse<?> getTaskInfo(@RequestParam("taskId") Long taskId,
                                         @RequestParam(value="selectType", required = false) String selectType,
                                         @RequestParam(value="selectName", required = false) String selectName,
                                         @RequestParam("column") String column,
                                         @RequestParam("order") String order) {
        // Unlike /task, column and order are required here, while the two select filters stay
        // optional.
        return hoJobTaskService.taskInfo(taskId,selectType,selectName,column,order);
    }

    @ApiOperation("获取小任务日志")
    @GetMapping("/getTmpTaskLogList")
    public ResultResponse<?> getTmpTaskList(@RequestParam("jobTmpId") Long jobTmpId, @RequestParam("jobTaskId") Long jobTaskId){
        // The service takes jobTaskId first and jobTmpId second, the reverse of the request
        // parameter order, so keep this argument order if either side changes.
        return hoTaskLogService.selectJobTmpTaskLogList(jobTaskId, jobTmpId);
    }

    @ApiOperation("日志列表详情获取tolat")
    @GetMapping("/getTaskInfoTotal")
    public ResultResponse<?> getTaskInfoTotal(@RequestParam("taskId") Long taskId,
                                              @RequestParam(value="selectType", required = false) String selectType,
                                              @RequestParam(value="selectName", required = false) String selectName) {
        // Takes the same taskId and select filters as getTaskInfo but no sort parameters, since it
        // only asks the service for totals.
        return hoJobTaskService.getTaskInfoTotal(taskId, selectType, selectName);
    }

    @ApiOperation("日志总览详情")
    @GetMapping("/taskAll")
    public ResultResponse<?> taskAll(@RequestParam("taskId") Long taskId) {
        return hoJobTaskService.taskAll(taskId);
    }



    @ApiOperation("日志详情记录")
    @GetMapping("/getLogInfo")
    public ResultResponse<?> getLogInfo(@RequestParam("jobTmpTaskId") Long jobTmpTaskId) {
        return hoJobTaskService.getLogInfo(jobTmpTaskId);
    }

    @ApiOperation("日志详情分页")
    @GetMapping("/page")
    public ResultResponse<?> page(@RequestParam("jobTmpTaskId") Long jobTmpTaskId, @RequestParam(value = "logId",required = false) Long logId, @RequestParam("size") Long size) {
        // logId is optional and reaches the service as null when absent; jobTmpTaskId and size are
        // always present.
        return hoJobTaskService.page(jobTmpTaskId,logId,size);
    }

    @ApiOperation("校验文件下载")
    @PostMapping("/downloadLogInfo")
    public ResultResponse<?> downloadLogInfo(@RequestParam("jobTmpTaskId") Long jobTmpTaskId, HttpServletRequest request, HttpServletResponse response) {
        // The raw request and response are passed through so the service can write the file body
        // itself, while a ResultResponse is still returned to the caller.
        return hoJobTaskService.downloadLogInfo(jobTmpTaskId,request,response);
    }

    @ApiOperation("更新日志")
    @PostMapping("/updateLogInfo")
    public ResultResponse<?> updateLogInfo(@RequestBody UpdateLogVo qo) {
        return hoJobTaskService.updateLogInfo(qo);
    }

    @PostMapping("/delete")
    public ResultResponse<?> deleteAll() {
        // Takes no arguments and passes no filter, so the scope of the deletion is decided
        // entirely by the service.
        return hoTaskLogService.deleteAll();
    }

    @PostMapping("/batchDelete")
    public ResultResponse<?> batchDelete(@RequestBody List<Long> logIds) {
        // A null body or an empty array gets a failed response here, so the service is only
        // reached with at least one ID.
        if (logIds == null || logIds.isEmpty()) {
            return ResultResponse.failed("删除的日志ID列表不能为空");
        }

        return hoTaskLogService.batchDelete(logIds);
    }

    @GetMapping("/statisticsInfo")
    public ResultResponse<TaskStatisticsRes> statisticsInfo(@RequestParam("logId") Long logId) {
        // The service returns the statistics object itself, and this handler always wraps it as
        // success; it has no branch that builds a failed result.
        return ResultResponse.success(hoTaskLogService.statisticsInfo(logId));
    }

    @PostMapping("/detailPage")
    public ResultResponse<PageResult<TaskDetailRes>> detailPage(@RequestBody JobTmpTaskLogVo jobTmpTaskLogVo) {
        return ResultResponse.success(hoTaskLogService.detailPage(jobTmpTaskLogVo));
    }

    @ApiOperation("获取类型")
    @GetMapping("/getType")
    public ResultResponse<?> getType(@RequestParam("jobTaskId") Long jobTaskId,@RequestParam("keyWord") String keyWord) {
        return hoTaskLogService.getType(jobTaskId,keyWord);
    }

    @PostMapping("/exportDetail")
    public void exportDetail(HttpServletResponse response,@RequestBody JobTmpTaskLogVo jobTmpTaskLogVo) {
        // Returns void because the service writes the export straight into the HTTP response.
        hoTaskLogService.exportDetail(response,jobTmpTaskLogVo);
    }

}
