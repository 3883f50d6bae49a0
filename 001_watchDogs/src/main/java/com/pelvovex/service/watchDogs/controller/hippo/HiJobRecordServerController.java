/*
 * Returns the server-side record tied to one job record under
 * /monkey/actual/hippo/job/record/server, using HiJobRecordService.
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual/hippo/job/record/server")
@Api(tags = "备份恢复记录服务器方式", description = "备份恢复记录服务器方式")
public class HiJobRecordServerController {
    @Resource
    private HiJobRecordService jobRecordService;

    @ApiOperation("获取指定severRecord的备份记录")
    @GetMapping(value = "/getServerRecordByJobRecordId")
    public ResultResponse<?> getServerRecordByJobRecordId(Long jobRecordId) {
        // Null, zero and negative ids fail before the service call, so jobRecordId=-1, for
        // example, returns a failure result.
        if (jobRecordId == null || jobRecordId <= 0) {
            return ResultResponse.failed("非法的jobId");
        }
        // Only positive ids get this far.
        return jobRecordService.getServerRecordByJobRecordId(jobRecordId);
    }
}
