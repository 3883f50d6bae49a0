/*
 * Drives job execution under /horse/job/task through HoJobTaskService: starting a whole job,
 * chosen parts or a single task, interrupting at task or job level, and polling progress and
 * rates. exec and tmpIds call the same service method and differ only in whether the id list is
 * null. Most endpoints pass on the service's ResultResponse. checkResumeSupport and
 * getMigrationTableProcess get plain data back and build the response here.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import cn.hutool.core.collection.CollUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.data.vo.horse.job.TmpJobExecBatchVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/horse/job/task")
@Api(tags = "任务管理", description = "任务管理")
public class HoJobTaskController {
    /**
     * The only collaborator; every endpoint delegates to it.
     */
    @Resource
    private HoJobTaskService hoJobTaskService;

    @ApiOperation("执行")
    @PostMapping("/exec")
    public ResultResponse<?> exec(@RequestParam("jobId") Long jobId) {
        // The null id list is what sets this endpoint apart from /exec/tmpIds, which passes the
        // caller's list to the same method.
        return hoJobTaskService.exec(jobId, null);
    }

    @ApiOperation("执行")
    @PostMapping("/tmp/exec")
    public ResultResponse<?> tmpExec(@RequestParam("jobId") Long jobId,
                                     @RequestParam("jobTmpTaskId") Long jobTmpTaskId,
                                     @RequestParam(value = "isResume",required = false) Boolean isResume) {
        // isResume is optional and reaches the service as null when omitted, which is distinct
        // from an explicit false.
        return hoJobTaskService.tmpTaskExec(jobId, jobTmpTaskId,isResume);
    }

    @ApiOperation("执行")
    @PostMapping("/exec/tmpIds")
    public ResultResponse<?> tmpIds(@RequestParam("jobId") Long jobId, @RequestParam("jobTmpIds") List<Long> jobTmpIds) {
        // jobTmpIds is required, so this path always passes a non-null list, e.g. jobTmpIds=4,7
        // becomes [4, 7].
        return hoJobTaskService.exec(jobId, jobTmpIds);
    }

    @ApiOperation("批量执行")
    @PostMapping("/exec/batch")
    public ResultResponse<?> execBatch(@RequestBody TmpJobExecBatchVo param) {
        return hoJobTaskService.execBatch(param);
    }

    @ApiOperation("中断执行")
    @PostMapping("/interrupt")
    public ResultResponse<?> interrupt(@RequestParam("jobId") Long jobId, @RequestParam("jobTmpId") Long jobTmpId, @RequestParam("jobTmpTaskId") Long jobTmpTaskId) {
        // All three ids are required, so interrupting one task also needs its jobId and jobTmpId.
        return hoJobTaskService.interrupt(jobId, jobTmpId, jobTmpTaskId);
    }

    @ApiOperation("大中断执行")
    @PostMapping("/task/interrupt")
    public ResultResponse<?> taskInterrupt(@RequestParam("jobId") Long jobId) {
        // Takes only jobId, in contrast to /interrupt, which also names a jobTmpId and
        // jobTmpTaskId.
        return hoJobTaskService.taskInterrupt(jobId);
    }

    @ApiOperation("进度")
    @GetMapping("/speed")
    public ResultResponse<?> speed(@RequestParam("jobId") Long jobId) {
        return hoJobTaskService.speed(jobId);
    }

    @ApiOperation("获取迁移速率")
    @GetMapping("/tmp/rate")
    public ResultResponse<?> tmpRate(@RequestParam("jobTmpTaskId") Long jobTmpTaskId) {
        return hoJobTaskService.tmpRate(jobTmpTaskId);
    }

    @ApiOperation("检查是否支持断点续传")
    @GetMapping("/checkResumeSupport")
    public ResultResponse<?> checkResumeSupport(@RequestParam("jobId") Long jobId, @RequestParam("jobTmpId") Long jobTmpId) {
        // Only whether the list has elements matters: a non-empty list yields true, and an empty
        // or null one yields false, so its items never reach the client.
        List<?> list = hoJobTaskService.checkResumeSupport(jobId, jobTmpId);
        return ResultResponse.success(CollUtil.isNotEmpty(list));
    }

    @ApiOperation("获取迁移表数据进度")
    @GetMapping("/getMigrationTableProcess")
    public ResultResponse<?> getMigrationTableProcess(@RequestParam("jobId") Long jobId) {
        // The service returns raw progress data, which is wrapped in a success response here.
        return ResultResponse.success(hoJobTaskService.getMigrationTableProcess(jobId));
    }

}
