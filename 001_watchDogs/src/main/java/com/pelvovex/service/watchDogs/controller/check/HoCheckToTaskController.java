/*
 * Handles temporary-task updates and target schema checks and creation under /horse/task/check,
 * delegating every call to HoCheckTempService. Only update validates its body. The schema
 * endpoints take plain parameters or an unvalidated CreateSchemaVO.
 */
package com.pelvovex.service.watchDogs.controller.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.task.CreateSchemaVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: app模块->CheckToTaskController
 */
@Validated
@RestController
@RequestMapping("/horse/task/check")
@Api(tags = "校验任务", description = "校验任务")
public class HoCheckToTaskController {

    private static final Logger log = LoggerFactory.getLogger(HoCheckToTaskController.class);

    @Resource
    private HoCheckTempService hoCheckTempService;

    /**
     * @Param: [jobTmpVO]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "更新任务信息")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid JobTmpVo jobTmpVO){
        // @Valid checks JobTmpVo's constraints before this call, and a violation stops the request
        // without reaching the service.
        return hoCheckTempService.checkUpdate(jobTmpVO);
    }

    @GetMapping("/schemaCheck")
    public ResultResponse<?> schemaCheck(@RequestParam("jobId") Long jobId, @RequestParam("schemaName") String schemaName){
        // Checks a single named schema, while schemaAllCheck below takes only the job id.
        return hoCheckTempService.checkSchemaCheck(jobId, schemaName);
    }

    @PostMapping("/schemaCreate")
    public ResultResponse<?> schemaCreate(@RequestBody CreateSchemaVO createSchemaVO){
        // Only jobId and destSchemaName are read from the body and passed on, so any other fields
        // of CreateSchemaVO are ignored. A value missing from the JSON reaches the service as
        // null.
        return hoCheckTempService.checkSchemaCreate(createSchemaVO.getJobId(), createSchemaVO.getDestSchemaName());
    }

    @GetMapping("/schemaAllCheck")
    public ResultResponse<?> schemaAllCheck(@RequestParam("jobId") Long jobId){
        return hoCheckTempService.checkSchemaAllCheck(jobId);
    }

}
