/*
 * Returns the log entries of one backup or restore record under
 * /monkey/actual/hippo/job/record/log, passing jobRecordId straight to HiJobRecordLogService.
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordLogService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual/hippo/job/record/log")
@Api(tags = "备份恢复记录日志", description = "备份恢复记录日志")
public class HiJobRecordLogController {
    @Resource
    private HiJobRecordLogService jobRecordLogService;

    @ApiOperation("获取JOB记录的日志们")
    @GetMapping(value = "/getJobRecordLogList")
    public ResultResponse<?> getJobRecordLogList(Long jobRecordId){
       // jobRecordId is unannotated, so it is null when absent, and unlike the other record routes
       // no range check is made here.
       return jobRecordLogService.getJobRecordLogList(jobRecordId);
    }

}
