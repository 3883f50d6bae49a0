/*
 * Exposes the check-job REST endpoints under /horse/check and forwards every request to
 * HoCheckService, returning its ResultResponse unchanged. Spring binds query and form parameters
 * from the request and binds JSON bodies into the job VOs. Only update and batchSize run bean
 * validation before the service is called. The controller holds no state of its own. The one thing
 * it adds is forcing the job type to 2 on create, so paging, sorting, filtering and persistence
 * all live in the service.
 */
package com.pelvovex.service.watchDogs.controller.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.check.HoCheckService;
import com.pelvovex.service.watchDogs.data.vo.horse.job.BatchSizeJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CreateJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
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
 * @Description: app模块->CheckController
 */
@RestController
@RequestMapping("/horse/check")
@Api(tags = "任务管理", description = "任务管理")
public class HoCheckController {

    /**
     * A single injected service instance that every endpoint below delegates to.
     */
    @Resource
    private HoCheckService hoCheckService;

    /**
     * @Param: [pageNum, pageSize, column, order, dataType, status, taskName, jobType]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "job列表")
    @GetMapping("/list")
    public ResultResponse<?> getList(@RequestParam("pageNum") Integer pageNum,
                                     @RequestParam("pageSize") Integer pageSize,
                                     @RequestParam("column") String column,
                                     @RequestParam("order") String order,
                                     @RequestParam(value = "dataType", required = false) String dataType,
                                     @RequestParam(value = "status", required = false) String status,
                                     @RequestParam(value = "taskName", required = false) String taskName,
                                     @RequestParam(value = "jobType", required = false)Integer jobType){
        // The service takes status before dataType, the reverse of this method's parameter order,
        // and the arguments are passed in that order to match its signature. The four optional
        // filters arrive as null when absent. pageNum, pageSize, column and order are required,
        // and a request missing any of them is rejected with 400 before this line runs.
        return hoCheckService.getCheckList(pageNum,pageSize,column,order,status,dataType,taskName,jobType);
    }

    /**
     * @Param: [jobId]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "任务信息")
    @GetMapping("/get")
    public ResultResponse<?> get(@RequestParam("jobId") Long jobId){
        return hoCheckService.get(jobId);
    }

    /**
     * @Param: [ids]
     * @return: com.pelvovex.service.watchDogs.common.entity.ResultResponse<?>
     */
    @ApiOperation(value = "删除任务")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        // ids binds from a comma-separated value such as ids=3,7,9 or from repeated ids
        // parameters, giving [3, 7, 9] either way.
        return hoCheckService.delete(ids);
    }

    @ApiOperation(value = "获取SchemaList")
    @GetMapping("/getSchemaList")
    public ResultResponse<?> getSchemaList(@RequestParam("jobId") Long jobId){
        return hoCheckService.getCheckSchemaList(jobId);
    }

    @ApiOperation(value = "创建job")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody CreateJobVo createJobVo) throws SQLException, InterruptedException {
        // Overwrites whatever jobType the client sent with 2 before creating, so every job made
        // through this endpoint gets that type. updateRows below takes the same CreateJobVo but
        // does not do this.
        createJobVo.setJobType(2);
        return hoCheckService.create(createJobVo);
    }

    @ApiOperation(value = "获取临时表信息")
    @GetMapping("/getJobTmpList")
    public ResultResponse<?> getJobTmpList(@RequestParam("pageNum") Integer pageNum,
                                           @RequestParam("pageSize") Integer pageSize,
                                           @RequestParam("column") String column,
                                           @RequestParam("order") String order,
                                           @RequestParam("jobId") Long jobId,
                                           @RequestParam("tmpId") Long tmpId,
                                           @RequestParam("type") Integer type){
        // All seven parameters are required. A request missing tmpId or type fails binding with
        // 400 and never reaches the service.
        return hoCheckService.getJobTmpList(pageNum,pageSize,column,order,jobId,tmpId,type);
    }

    @ApiOperation(value = "更新check")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid UpdateJobVO updateJobVO){
        // @Valid makes Spring check UpdateJobVO's constraints first. A violation ends the request
        // with a validation error, and the service is not called.
        return hoCheckService.update(updateJobVO);
    }

    @ApiOperation(value = "大小")
    @PostMapping("/batchSize")
    public ResultResponse<?> batchSize(@RequestBody @Valid BatchSizeJobVo batchSizeJobVo){
        return hoCheckService.batchSizeJob(batchSizeJobVo);
    }

    @ApiOperation(value = "应用到全局")
    @PostMapping("/globalUpdate")
    public ResultResponse<?> globalUpdate(@RequestBody JobTmpVo qo){
        // Unlike update and batchSize, this JobTmpVo body is not validated here, so any field
        // checks happen only in the service.
        return hoCheckService.globalUpdate(qo);
    }

    @ApiOperation(value = "4-任务列表")
    @GetMapping("/getJobTaskList")
    public ResultResponse<?> getJobTaskList(@RequestParam("jobId") Long jobId,
                                            @RequestParam("pageNum") Integer pageNum,
                                            @RequestParam("pageSize") Integer pageSize,
                                            @RequestParam("column") String column,
                                            @RequestParam("order") String order,
                                            @RequestParam("keyWord") String keyWord){
        // keyWord is required, so callers that want no filter still have to send the parameter,
        // for example keyWord= with an empty value.
        return hoCheckService.getJobTaskList(jobId,pageNum,pageSize,column,order,keyWord);
    }

    @ApiOperation(value = "获取小任务")
    @GetMapping("/getTmpTaskList")
    public ResultResponse<?> getTmpTaskList(@RequestParam("jobTmpId") Long jobTmpId,
                                            @RequestParam("jobId") Long jobId){
        return  hoCheckService.getTmpTaskList(jobTmpId, jobId);
    }

    @ApiOperation(value = "更新容量")
    @PostMapping("/updateRows")
    public ResultResponse<?> updateRows(@RequestBody CreateJobVo createJobVo) throws SQLException, InterruptedException {
        // Takes the same CreateJobVo as create but leaves its jobType as sent. Its SQLException
        // and InterruptedException propagate to Spring's error handling.
        return hoCheckService.updateRows(createJobVo);
    }

    /**
     * 获取树形结构方法
     */
    @ApiOperation(value = "tree")
    @GetMapping("/tree")
    public ResultResponse<?> tree(@RequestParam Long jobId,
                                  @RequestParam(value = "column", required = false) String column,
                                  @RequestParam(value = "order", required = false) String order){
        // column and order are optional and reach the service as null when omitted, while jobId
        // must be present.
        return hoCheckService.tree(jobId,column,order);
    }

    @ApiOperation(value = "获取类型")
    @GetMapping("/getType")
    public ResultResponse<?> getType(@RequestParam("jobId") Long jobId,@RequestParam("keyWord")String keyWord){
        return hoCheckService.getType(jobId,keyWord);
    }

}
