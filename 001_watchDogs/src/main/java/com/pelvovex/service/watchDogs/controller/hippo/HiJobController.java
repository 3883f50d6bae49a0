/*
 * Serves backup and restore job operations under /monkey/actual/hippo/job, with HiJobService doing
 * the work. create is the only handler with logic of its own. It asks MoDbActualDetailService for
 * a usable connection of the instance, fails early if there is none, stamps that connection on the
 * request and copies the request into a HiJob entity. Several handlers take userId, jobId and
 * similar values as plain unannotated parameters, so Spring binds them by name from the query or
 * form values and they are null when absent.
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualBackCreateVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual/hippo/job")
@Api(tags = "备份任务")
public class HiJobController {

    /**
     * Carries the business logic for every route in this controller.
     */
    @Resource
    private HiJobService jobService;
    /**
     * Used only by create to pick a working connection.
     */
    @Resource
    private MoDbActualDetailService moDbActualDetailService;

    @ApiOperation("创建job")
    @NotNullValidators({
            // Each entry pairs a request body field with a display label, declaring jobName,
            // jobBackup and actualId as required for creation.
            @NotNull(field = "jobName",name = "名称"),
            @NotNull(field = "jobBackup",name = "备份或恢复"),
            @NotNull(field = "actualId",name = "实例ID"),
    })
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody ActualBackCreateVO vo, Long userId){
        // With no actualId in the body, the lookup below receives null.
        Long actualId = vo.getActualId();
        // A null result is treated as no usable connection for the instance.
        Long connId = moDbActualDetailService.getAbleConnIdById(actualId);
        // Returning here stops creation before anything is handed to the job service.
        if(connId == null){
            return ResultResponse.failed("所有节点的链接均不可用");
        }
        // The connection must be set before the copy so that the chosen id reaches the entity.
        vo.setConnectionId(connId);
        HiJob hiJob=new HiJob();
        // BeanUtils copies properties whose names and types match between the VO and HiJob, and
        // leaves fields that exist on only one side untouched.
        BeanUtils.copyProperties(vo,hiJob);
        // userId comes from a plain request parameter and may be null.
        return jobService.create(hiJob,userId);
    }

    @ApiOperation("任务信息")
    @GetMapping("/get")
    public ResultResponse<?> get(@RequestParam("jobId") Long jobId){
        return jobService.get(jobId);
    }

    @ApiOperation("修改job")
    @NotNull(field = "id",name = "ID")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody HiJob hiJob, Long userId){
        // The body goes to the service as bound, and the annotation declares id as required.
        return jobService.update(hiJob,userId);
    }


    @ApiOperation("删除job")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        // ids binds from repeated or comma-separated values, for example ids=4,9 yields [4, 9].
        return jobService.delete(ids);
    }

    @ApiOperation("任务列表")
    @GetMapping("/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum,
                                  @RequestParam("pageSize") Integer pageSize,
                                  @RequestParam("column") String column,
                                  @RequestParam("jobBackup") Boolean jobBackup,
                                  @RequestParam("order") String order,
                                  @RequestParam("actualId") Long actualId,
                                  @RequestParam(value = "jobName",required = false) String jobName){
        // The service takes jobBackup first, then paging and sorting, then jobName and actualId;
        // jobName is optional and null when absent.
        return jobService.list(jobBackup,pageNum,pageSize,column,order,jobName,actualId);
    }

    @ApiOperation("本地恢复更新本地文件路径")
    @NotNullValidators({
            @NotNull(field = "id",name = "ID"),
            @NotNull(field = "localFileDir",name = "本地文件路径"),
    })
    @PostMapping("/update/restore/local/dir")
    public ResultResponse<?> updateRestoreLocalDir(@RequestBody HiJob hiJob){
        // The flag is fixed to false for this route, and the annotations declare id and
        // localFileDir on the body.
        return jobService.updateRestoreLocalDir(hiJob,false);
    }

    @ApiOperation("获取备份相关枚举")
    @GetMapping("/list/enum")
    public ResultResponse<?> listEnum(){
        return jobService.listEnum();
    }

    @ApiOperation("开始定时任务")
    @GetMapping("/start/cron")
    public ResultResponse<?> startCron(Long userId,Long jobId){
        // Both ids are unannotated and bound by name, so either may be null.
        return jobService.startCron(userId,jobId);
    }

    @ApiOperation("停止定时任务")
    @GetMapping("/stop/cron")
    public ResultResponse<?> stopCron(Long userId,Long jobId){
        return jobService.stopCron(userId,jobId);
    }

    @ApiOperation("开始选中的定时任务")
    @PostMapping("/start/cron/select")
    public ResultResponse<?> startCronSelect(Long userId, @RequestParam("ids") List<Long> jobIds){
        // The selected job ids arrive under the name ids and are handled in a single service call.
        return jobService.startCronSelect(userId,jobIds);
    }

    @ApiOperation("停止选中的定时任务")
    @PostMapping("/stop/cron/select")
    public ResultResponse<?> stopCronSelect(Long userId, @RequestParam("ids") List<Long> jobIds){
        return jobService.stopCronSelect(userId,jobIds);
    }

    @ApiOperation("手动触发定时任务")
    @GetMapping("/exec/job")
    public ResultResponse<?> execJob(Long userId, Long jobId){
        return jobService.execJob(userId,jobId);
    }

    @ApiOperation("判断恢复目标数据库是否存在或是非空")
    @GetMapping("/database/check")
    public ResultResponse<?> checkDatabaseIsAvailable(Long actualId,String databaseName,Boolean isCheckNullDB){
        // All three values are optional query parameters passed through unchanged, so any of them
        // may be null.
        return jobService.checkDatabaseIsAvailable(actualId,databaseName,isCheckNullDB);
    }

}
