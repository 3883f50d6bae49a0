/*
 * Serves check-task logs under /horse/log/check: paged task lists, per-task detail with its
 * counts, log records per temporary task, file download, log edits and a bulk delete. Every method
 * is a pass-through. All but deleteAll go to HoCheckTaskService, and deleteAll goes to
 * HoCheckTaskLogService, with no shared state held here. Detail, totals and status totals share
 * the taskId, selectType and selectName filter, so a client can request the rows and their counts
 * with the same arguments.
 */
package com.pelvovex.service.watchDogs.controller.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskLogService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskService;
import com.pelvovex.service.watchDogs.data.vo.horse.log.UpdateLogVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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
 * @Description: log模块->CheckLog
 */
@Validated
@RestController
@RequestMapping("/horse/log/check")
@Api(tags = "任务日志", description = "任务日志")
public class HoCheckLogController {

    private static final Logger log = LoggerFactory.getLogger(HoCheckLogController.class);

    /**
     * Used only by deleteAll; every other endpoint goes through hoCheckTaskService.
     */
    @Autowired
    private HoCheckTaskLogService hoCheckTaskLogService;

    @Autowired
    private HoCheckTaskService hoCheckTaskService;

    /**
     * @Param: [pageNum, pageSize, column, order, jobName, status]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "日志列表")
    @GetMapping("/task")
    public ResultResponse<?> getTask(@RequestParam("pageNum") Integer pageNum,
                                     @RequestParam("pageSize") Integer pageSize,
                                     @RequestParam(value = "column", required = false) String column,
                                     @RequestParam(value = "order", required = false) String order,
                                     @RequestParam(value = "jobName", required = false) String jobName,
                                     @RequestParam(value = "status", required = false) Integer status){
        // Only pageNum and pageSize are required, and omitted sort, name and status values arrive
        // as null. status binds as an Integer, so a non-numeric value is rejected before the
        // service runs.
        return hoCheckTaskService.getCheckTask(pageNum,pageSize,column,order,jobName,status);
    }

    /**
     * 日志列表查看详情
     */
    @ApiOperation(value = "日志列表详情")
    @GetMapping("/getTaskInfo")
    public ResultResponse<?> getTaskInfo(@RequestParam("taskId") Long taskId,
                                         @RequestParam(value = "selectType", required = false) String selectType,
                                         @RequestParam(value = "selectName", required = false)String selectName,
                                         @RequestParam("column") String column,
                                         @RequestParam("order") String order){
        // Unlike getTask, column and order are required here, while the selectType and selectName
        // filters may be null.
        return hoCheckTaskService.taskCheckInfo(taskId, selectType,selectName,column,order);
    }

    @ApiOperation(value = "日志列表详情获取tolat")
    @GetMapping("/getTaskInfoTotal")
    public ResultResponse<?> getTaskInfoTotal(@RequestParam("taskId") Long taskId,
                                              @RequestParam(value = "selectType", required = false) String selectType,
                                              @RequestParam(value = "selectName", required = false)String selectName){
        // Uses the same filter as getTaskInfo without the sort arguments, since a count does not
        // depend on ordering.
        return hoCheckTaskService.getTaskCheckInfoTotal(taskId, selectType,selectName);
    }

    @ApiOperation(value = "日志列表详情获取checkstatustolatl")
    @GetMapping("/getTaskCheckStatusInfoTotal")
    public ResultResponse<?> getTaskCheckStatusInfoTotal(@RequestParam("taskId") Long taskId,
                                                         @RequestParam(value = "selectType", required = false) String selectType,
                                                         @RequestParam(value = "selectName", required = false)String selectName){
        // Takes the identical filter to getTaskInfoTotal and differs only in the service method it
        // calls.
        return hoCheckTaskService.getTaskCheckStatusInfoTotal(taskId, selectType,selectName);
    }

    /**
     * @Param: [jobTmpTaskId]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "日志详情记录")
    @GetMapping("/getLogInfo")
    public ResultResponse<?> getLogInfo(@RequestParam("jobTmpTaskId") Long jobTmpTaskId){
        return hoCheckTaskService.getCheckLogInfo(jobTmpTaskId);
    }

    /**
     * @Description: 下载日志
     * @Param: [jobTmpTaskId, request, response]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "校验文件下载")
    @PostMapping("/downloadLogInfo")
    public ResultResponse<?> downloadLogInfo(@RequestParam("jobTmpTaskId") Long jobTmpTaskId, HttpServletRequest request, HttpServletResponse response){
        // The raw servlet request and response are passed through, giving the service direct
        // access to the HTTP exchange alongside the ResultResponse it returns.
        return hoCheckTaskService.downloadLogInfo(jobTmpTaskId,request,response);
    }

    @ApiOperation(value = "查看文件名")
    @GetMapping("/downloadName")
    public ResultResponse<?> downloadName(@RequestParam("jobTmpTaskId") Long jobTmpTaskId){
        // Looks up the same jobTmpTaskId as downloadLogInfo, so a client can fetch the file name
        // before the file itself.
        return hoCheckTaskService.downloadName(jobTmpTaskId);
    }

    @ApiOperation(value = "更新日志")
    @PostMapping("/updateLogInfo")
    public ResultResponse<?> updateLogInfo(@RequestBody UpdateLogVo qo){
        return hoCheckTaskService.updateCheckLogInfo(qo);
    }

    @PostMapping("/delete")
    public ResultResponse<?> deleteAll(){
        // Takes no parameters, so nothing here narrows which check logs the service deletes.
        return hoCheckTaskLogService.deleteCheckAll();
    }
}
