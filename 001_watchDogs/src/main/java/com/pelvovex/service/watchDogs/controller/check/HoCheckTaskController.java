/*
 * Starts, interrupts and reports progress of check runs under /horse/job/task/check, handing each
 * call straight to HoCheckTaskService. The three run endpoints differ only in scope: a whole job,
 * one temporary task, or a chosen list of temporary ids within a job. The controller keeps no
 * state between calls.
 */
package com.pelvovex.service.watchDogs.controller.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: app模块->CheckTaskController
 */
@RestController
@RequestMapping("/horse/job/task/check")
@Api(tags = "任务管理", description = "任务管理")
public class HoCheckTaskController {

    @Resource
    private HoCheckTaskService hoCheckTaskService;

    /**
     * @Description: 全量执行
     * @Param: [jobId]
     */
    @ApiOperation(value = "执行")
    @PostMapping("/exec")
    public ResultResponse<?> exec(@RequestParam("jobId") Long jobId){
        // Needs only jobId. The narrower runs below add a jobTmpTaskId or a jobTmpIds list on top
        // of it.
        return hoCheckTaskService.checkExec(jobId);
    }

    /**
     * @Description: 单独执行
     * @Param: [jobId,jobTmpTaskId]
     */
    @ApiOperation(value = "执行")
    @PostMapping("/tmp/exec")
    public ResultResponse<?> tmpExec(@RequestParam("jobId") Long jobId,@RequestParam("jobTmpTaskId") Long jobTmpTaskId) throws SQLException, InterruptedException {
         // SQLException and InterruptedException from the service are not caught here and go to
         // Spring's exception handling.
         return hoCheckTaskService.checkTmpTaskExec(jobId,jobTmpTaskId);
    }

    /**
     * @Description: 多选
     * @Param: [jobId,jobTmpIds]
     */
    @ApiOperation(value = "执行")
    @PostMapping("/exec/tmpIds")
    public ResultResponse<?> tmpIds(@RequestParam("jobId") Long jobId,@RequestParam("jobTmpIds") List<Long> jobTmpIds){
        // jobTmpIds binds from a comma-separated or repeated parameter, such as jobTmpIds=4,5,
        // giving [4, 5].
        return hoCheckTaskService.checkTmpIds(jobId,jobTmpIds);
    }

    /**
     * @Description: 中断
     * @Param: [jobId,jobTmpId，jobTmpTaskId]
     */
    @ApiOperation(value = "中断执行")
    @PostMapping("/interrupt")
    public ResultResponse<?> interrupt(@RequestParam("jobId") Long jobId, @RequestParam("jobTmpId") Long  jobTmpId,@RequestParam("jobTmpTaskId") Long  jobTmpTaskId) {
        // All three ids are required, so a request missing any one of them is rejected before the
        // service is reached.
        return hoCheckTaskService.checkInterrupt(jobId,jobTmpId,jobTmpTaskId);
    }

    @ApiOperation(value = "进度")
    @GetMapping("/speed")
    public ResultResponse<?> speed(@RequestParam("jobId") Long jobId){
        return hoCheckTaskService.checkSpeed(jobId);
    }

}
