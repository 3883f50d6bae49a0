/*
 * Routes the /monkey/actual/hippo/job/tmp endpoints to a single HiJobTempService: reading a job's
 * tree and tagged tables, recording a tree selection, and applying an update. Each method forwards
 * its argument unchanged and returns the service's ResultResponse, so any ordering or state lives
 * in the service.
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobTempService;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.TreeSelected;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual/hippo/job/tmp")
@Api(tags = "备份任务", description = "备份任务")
public class HiJobTmpController {

    @Resource
    private HiJobTempService hiJobTempService;


    @ApiOperation("树结构")
    @GetMapping("/tree")
    public ResultResponse<?> tree(@RequestParam("jobId") Long jobId){
        return hiJobTempService.tree(jobId);
    }

    @ApiOperation("勾选表")
    @PostMapping("/tree/selected")
    public ResultResponse<?> treeSelected(@RequestBody TreeSelected treeSelected){
        return hiJobTempService.treeSelected(treeSelected);
    }

    @ApiOperation("所有勾选表")
    @GetMapping("/tag/table")
    public ResultResponse<?> tagTable(@RequestParam("jobId") Long jobId){
        return hiJobTempService.tagTable(jobId);
    }

    @ApiOperation("修改")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody HiJobTmpVo hiJobTmpVo){
        return hiJobTempService.update(hiJobTmpVo);
    }

}
