/*
 * Lists and deletes backup and restore records under /monkey/actual/hippo/job/record through
 * HiJobRecordService. The lookup and the single delete reject a null, zero or negative record id
 * before calling the service. A batch delete with an empty array returns success without calling
 * the service.
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordService;
import com.pelvovex.service.watchDogs.data.model.HiJobRecord;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual/hippo/job/record")
@Api(tags = "备份恢复记录")
public class HiJobRecordController {

    @Resource
    private HiJobRecordService jobRecordService;

    @ApiOperation("列表")
    @NotNull(field = "jobId",name = "任务id")
    @PostMapping("/list")
    public ResultResponse<?> list(@RequestBody HiJobRecord record) {
        // The record body acts as the filter, and the annotation declares jobId as required.
        return jobRecordService.list(record);
    }

    @ApiOperation("获取指定recordId的备份记录")
    @GetMapping("/getRecordById")
    public ResultResponse<?> getRecordById(Long jobRecordId) {
        // Zero and negative ids fail here, so jobRecordId=0, for example, returns a failure result
        // without reaching the service.
        if(jobRecordId == null || jobRecordId <= 0){
            return ResultResponse.failed("非法的jobId");
        }
        return jobRecordService.getRecordById(jobRecordId);
    }

    @ApiOperation("删除备份记录")
    @GetMapping("/delete")
    public ResultResponse<?> delete(Long jobRecordId){
        // The same guard as the lookup, so deleting with a null or negative id never reaches the
        // service.
        if(jobRecordId == null || jobRecordId <= 0){
            return ResultResponse.failed("非法的jobRecordId");
        }
        return jobRecordService.delete(jobRecordId);
    }

    @ApiOperation("批量删除备份记录")
    @PostMapping("/delete/batch")
    public ResultResponse<?> deleteBatch(@RequestBody Long[] jobRecordIds){
        // An empty array such as [] counts as nothing to delete and succeeds without a service
        // call.
        if(jobRecordIds == null || jobRecordIds.length == 0){
            return ResultResponse.success();
        }
        // The whole array goes to the service in one call.
        return jobRecordService.deleteList(jobRecordIds);
    }

}
