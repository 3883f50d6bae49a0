/*
 * Exposes the /horse/job endpoints for listing, creating, updating, copying and deleting jobs and
 * for reading their schemas, task lists and trees, all through one HoJobService. Most methods only
 * bind query parameters or a JSON body and forward them. create and assessmentCreate force the job
 * type to 1 before delegating. Where the service returns plain data or nothing, the controller
 * builds the success response itself. SQLException and InterruptedException from the service are
 * declared, not caught, so they propagate out of the controller.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.data.vo.horse.job.BatchSizeJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CreateJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ParallelCountJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryJobTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.UpdateJobVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 任务控制器
 */
@RestController
@RequestMapping("/horse/job")
@Api(tags = "任务管理", description = "任务管理")
public class HoJobController {

    /**
     * Shared by every endpoint; the controller keeps no per-request state of its own.
     */
    @Resource
    private HoJobService jobService;

    @ApiOperation("job列表")
    @GetMapping("/list")
    public ResultResponse<?> getList(@RequestParam("pageNum") Integer pageNum,
                                     @RequestParam("pageSize") Integer pageSize,
                                     @RequestParam("column") String column,
                                     @RequestParam("order") String order,
                                     @RequestParam(value = "dataType", required = false) String dataType,
                                     @RequestParam(value = "status", required = false) String status,
                                     @RequestParam(value = "taskName", required = false) String taskName) {
        // The service receives status before dataType, the reverse of the request's parameter
        // order; this positional order must match the service signature, or the list filters on
        // the wrong field.
        return jobService.getList(pageNum, pageSize, column, order, status, dataType, taskName);
    }


    @ApiOperation("任务信息")
    @GetMapping("/get")
    public ResultResponse<?> get(@RequestParam("jobId") Long jobId) {
        return jobService.get(jobId);
    }

    @ApiOperation("删除任务")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids) {
        // A list bound from a request parameter despite the POST, e.g. ids=1,2,3 becomes [1, 2,
        // 3].
        return jobService.delete(ids);
    }


    @ApiOperation("获取SchemaList")
    @GetMapping("/getSchemaList")
    public ResultResponse<?> getSchemaList(@RequestParam("jobId") Long jobId) {
        return jobService.getSchemaList(jobId);
    }

    @ApiOperation("获取目标的SchemaName集合")
    @GetMapping("/getDestSchemaNames")
    public ResultResponse<?> getDestSchemaNames(@RequestParam("jobId") Long jobId) throws SQLException, InterruptedException {
        return jobService.getDestSchemaNames(jobId);
    }

    @ApiOperation("getJobTmpList")
    @GetMapping("/getJobTmpList")
    public ResultResponse<?> getJobTmpList(@RequestParam("pageNum") Integer pageNum,
                                           @RequestParam("pageSize") Integer pageSize,
                                           @RequestParam("column") String column,
                                           @RequestParam("order") String order,
                                           @RequestParam("jobId") Long jobId,
                                           @RequestParam("tmpId") Long tmpId,
                                           @RequestParam("type") Integer type) {
        // All seven parameters, tmpId and type included, are required, so a request missing any of
        // them is rejected before the service runs.
        return jobService.getJobTmpList(pageNum, pageSize, column, order, jobId, tmpId, type);
    }

    @ApiOperation("创建job")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody CreateJobVo createJobVo) throws SQLException, InterruptedException {
        // Overwrites whatever job type the client sent, so this endpoint only ever creates jobs of
        // type 1.
        createJobVo.setJobType(1);
        return jobService.create(createJobVo);
    }

    @ApiOperation("更新容量")
    @PostMapping("/updateRows")
    public ResultResponse<?> updateRows(@RequestBody CreateJobVo createJobVo) throws SQLException, InterruptedException {
        return jobService.updateRows(createJobVo);
    }

    @ApiOperation("更新job")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid UpdateJobVO updateJobVO) throws SQLException, InterruptedException {
        // @Valid makes Spring validate the body first, so a body that breaks the VO's constraints
        // is rejected before the service runs.
        return jobService.update(updateJobVO);
    }

    @ApiOperation("更新job")
    @PostMapping("/batchSize")
    public ResultResponse<?> batchSize(@RequestBody @Valid BatchSizeJobVo batchSizeJobVo) {
        // Shares its operation label with /update and /parallelCount, so the path and VO type are
        // what tell them apart; it forwards to batchSizeJob.
        return jobService.batchSizeJob(batchSizeJobVo);
    }

    @ApiOperation("更新job")
    @PostMapping("/parallelCount")
    public ResultResponse<?> parallelCount(@RequestBody @Valid ParallelCountJobVo parallelCountJobVo) {
        return jobService.parallelCount(parallelCountJobVo);
    }

    @ApiOperation("应用到全局")
    @PostMapping("/globalUpdate")
    public ResultResponse<?> globalUpdate(@RequestBody JobTmpVo qo) {
        return jobService.globalUpdate(qo);
    }

    @ApiOperation("应用到所有模式")
    @PostMapping("/globalUpdateSchema")
    public ResultResponse<?> globalUpdateSchema(@RequestBody JobTmpVo qo) {
        return jobService.globalUpdateSchema(qo);
    }

    @ApiOperation("4-任务列表")
    @GetMapping("/getJobTaskList")
    public ResultResponse<?> getJobTaskList(@RequestParam("jobId") Long jobId,
                                            @RequestParam("pageNum") Integer pageNum,
                                            @RequestParam("pageSize") Integer pageSize,
                                            @RequestParam("column") String column,
                                            @RequestParam("order") String order,
                                            @RequestParam("keyWord") String keyWord) {
        // keyWord is required, so a request that omits it is rejected even when no filtering is
        // wanted.
        return jobService.getJobTaskList(jobId, pageNum, pageSize, column, order, keyWord);
    }

    @ApiOperation("查询任务列表")
    @PostMapping("/queryJobTaskList")
    public ResultResponse<?> queryJobTaskList(@RequestBody QueryJobTaskVo queryJobTaskVo) {
        // This getJobTaskList overload returns plain data rather than a ResultResponse, so it is
        // wrapped as a success here; a failure surfaces as an exception instead.
        return ResultResponse.success(jobService.getJobTaskList(queryJobTaskVo));
    }

    @ApiOperation("获取小任务")
    @GetMapping("/getTmpTaskList")
    public ResultResponse<?> getTmpTaskList(@RequestParam("jobTmpId") Long jobTmpId,
                                            @RequestParam("jobId") Long jobId) {
        return jobService.getTmpTaskList(jobTmpId, jobId);
    }


    @ApiOperation("tree")
    @GetMapping("/tree")
    public ResultResponse<?> tree(@RequestParam Long jobId,
                                  @RequestParam(value = "column",required = false) String  column,
                                  @RequestParam(value = "order",required = false)String  order) {
        // Unlike the other list endpoints, column and order are optional here and reach the
        // service as null when omitted.
        return jobService.tree(jobId,column,order);
    }

    @ApiOperation("获取类型")
    @GetMapping("/getType")
    public ResultResponse<?> getType(@RequestParam("jobId") Long jobId, @RequestParam("keyWord") String keyWord) {
        return jobService.getType(jobId, keyWord);
    }

    @ApiOperation("权限校验")
    @GetMapping("/checkPermission")
    public ResultResponse<?> checkPermission(@RequestParam Long connectionId, @RequestParam Integer type) {
        return jobService.checkPermission(connectionId, type);
    }

    @ApiOperation("评估一键生成迁移任务")
    @PostMapping("/assessmentCreate")
    public ResultResponse<?> assessmentCreate(@RequestBody CreateJobVo createJobVo) throws Exception {
        // Forced to 1 as in create, so jobs generated from an assessment get the same type as
        // manually created ones.
        createJobVo.setJobType(1);
        return jobService.assessmentCreate(createJobVo);
    }


    @ApiOperation("更新任务")
    @PostMapping("/refactorJob")
    public ResultResponse<?> refactor(@RequestBody JobInfoVO jobInfoVO) {
        // The result of refactorJob is not inspected, so success is reported whenever it returns
        // without throwing.
        jobService.refactorJob(jobInfoVO);
        return ResultResponse.success();
    }

    @ApiOperation("复制任务")
    @PostMapping("/copy")
    public ResultResponse<?> copy(@RequestBody JobInfoVO jobInfoVO) {
        // Same pattern as refactor: only the absence of an exception decides success.
        jobService.copy(jobInfoVO);
        return ResultResponse.success();
    }


}
