/*
 * Exposes the export job HTTP API under /expt/job. Each handler binds query parameters or a JSON
 * body, hands them to ExpJobService and returns that service's ResultResponse unchanged. getLog is
 * the one handler that goes to ExpLogService instead. The controller keeps no state and checks no
 * results, so any rule beyond Spring's binding lives in the services. Only create and update run
 * bean validation through @Valid, and the paged listings pass pageNum, pageSize, the sort column
 * and the order through without range checks.
 */
package com.pelvovex.service.watchDogs.controller.expt;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.expt.ExpLogService;
import com.pelvovex.service.watchDogs.data.model.SaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.DispositionVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ModifySettingsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/expt/job")
@Api(tags = "导出任务管理",description = "导出任务管理")
public class ExpJobController {
    @Resource
    private ExpJobService expJobService;
    /**
     * Called only by getLog.
     */
    @Resource
    private ExpLogService expLogService;


    /**
     * @description: 以id为条件进行查询singe-job
     */
    @GetMapping("/get")
    public ResultResponse<?> get(@RequestParam("id") Long id){
        // @RequestParam is required by default, so Spring rejects a missing or non-numeric id
        // before this call.
        return expJobService.get(id);
    }


    /**
     * @description: 以id为条件删除singe-job
     */
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        // ids binds from repeated or comma-separated values, for example ids=3,7 becomes [3, 7],
        // and the whole list goes to the service in one call.
        return expJobService.delete(ids);
    }


    /**
     * @Description: 导出任务创建
     * @Param: expJobQuestVO 前端JSON
     * @return: ResultResponse<?>
     */
    @ApiOperation("创建job")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid ExpJobQuestVO expJobQuestVO){
        // @Valid makes Spring check the constraints on ExpJobQuestVO first; on a violation the
        // request ends with a binding error and the service is never reached.
        return expJobService.create(expJobQuestVO);
    }


    /**
     * @Description: 导出生成树结构
     * @return: ResultResponse<?>
     */
    @GetMapping("/getTree")
    public ResultResponse<?> getTree(@RequestParam  Long id){
        // id is required, and the tree is built entirely by the service.
        return expJobService.getTree(id);
    }

    /**
     * @description: 修改任务settings
     */
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid ExpUpdateVO expUpdateVO){
        // The body is bean-validated before the service sees it, unlike the import update route.
        return expJobService.update(expUpdateVO);
    }


    /**
     * @description: 获取Schema List
     */
    @ApiOperation("获取SchemaList")
    @GetMapping("/getSchemaList")
    public ResultResponse<?> getSchemaList(@RequestParam("id") Long id){
        return expJobService.getSchemaList(id);
    }


    /**
     * 导出界面表数据
     * @description: 获取Exp Tmp List
     */
    @ApiOperation("getExpTmpList")
    @GetMapping("/getExpTmpList")
    public ResultResponse<?> getExpTmpList( @RequestParam("pageNum") Integer pageNum,
                                                @RequestParam("pageSize") Integer pageSize,
                                                @RequestParam("column") String column,
                                                @RequestParam("order") String order,
                                                @RequestParam("id")  Long id,
                                                @RequestParam("expId") Long expId
                                               ){
        // The service takes paging and sorting first and id and expId last, an order that differs
        // from the request parameters; keep the two orders matched if either signature changes.
        return expJobService.getJobTmpList(pageNum, pageSize, column, order, id, expId);
    }


    /**
     * @description: 获取导出对象
     */
    @PostMapping("/disposition")
    public ResultResponse<?> disposition(@RequestBody DispositionVO dispositionVO){
        // dispositionVO has no @Valid, so its contents reach the service as bound.
        return expJobService.disposition(dispositionVO);
    }



    /**
     * Unlike update, this body is not bean-validated before it reaches the service.
     */
    @PostMapping("/modifySettings")
    public ResultResponse<?> modifySettings(@RequestBody ModifySettingsVo modifySettingsVo){
        return expJobService.modifySettings(modifySettingsVo);
    }



    /**
     * @description: 查询导出列表
     */
    @GetMapping("/getExpList")
    public ResultResponse<?> getExpList(@RequestParam("id") Long id,
                                        @RequestParam("pageNum") Integer pageNum,
                                        @RequestParam("pageSize") Integer pageSize,
                                        @RequestParam("column") String column,
                                        @RequestParam("order") String order,
                                        @RequestParam(value = "keyWord",required = false) String  keyWord){
        // keyWord is optional and arrives as null when absent, and id moves to the front of the
        // service call.
        return expJobService.getExpList(id,pageNum, pageSize, column, order,keyWord);
    }


    /**
     * @description:保存数据
     */
    @GetMapping("/saveData")
    public ResultResponse<?> saveData(@RequestParam("id") Long id){
        // Mapped to GET although it saves data, so the whole action is driven by the id query
        // parameter.
        return expJobService.saveData(id);
    }


    /**
     * @description:执行任务
     */
    @GetMapping("/exec")
    public ResultResponse<?> exec(@RequestParam(value = "sourceConnectionId") Long sourceConnectionId,
                                  @RequestParam(value = "id") Long id ,
                                  @RequestParam(value = "objId",required = false) Long objId) {
        // sourceConnectionId and id are required, but objId is optional and passes through as null
        // when omitted, which leaves the service to decide what a missing object means.
        return expJobService.exec(sourceConnectionId, id,objId);
    }



    /**
     * @description:获取日志信息
     */
    @GetMapping("/getLog")
    public ResultResponse<?> getLog(@RequestParam(value = "id") Long id, @RequestParam(value = "objId",required = false) Long objId){
        // objId may be null here as well, exactly as in exec.
        return expLogService.getLogInfo(id, objId);
    }



    /**
     * @Description: getExpJobList
     */
    @GetMapping("getExpJobList")
    public ResultResponse<?> getExpJobList(@RequestParam(value = "feature") Integer feature,
                                           @RequestParam("pageNum") Integer pageNum,
                                           @RequestParam("pageSize") Integer pageSize,
                                           @RequestParam("column") String column,
                                           @RequestParam("order") String order,
                                           @RequestParam(value = "keyWord",required = false) String keyWord){
        // feature is required and keyWord is optional; the mapping has no leading slash, but
        // Spring still joins it as /expt/job/getExpJobList.
        return expJobService.getExpJobList(feature, pageNum, pageSize, column, order, keyWord);
    }


    /**
     * @Description: 获取小任务
     * @Param: objId, id
     * @return: ResultResponse<?>
     */
    @ApiOperation("获取小任务")
    @GetMapping("/getTmpTaskList")
    public ResultResponse<?> getTmpTaskList(@RequestParam(value = "objId") Long objId,
                                            @RequestParam("id") Long id){
        // Both values are required, and the service takes objId before id.
        return expJobService.getTmpTaskList(objId,id);
    }



    /**
     * @Description: 获取列表信息
     */
    @GetMapping("/getDetails")
    public ResultResponse<?> getDetails(@RequestParam(value = "id") Long id ,
                                   @RequestParam(value = "objId") Long objId){
        // id comes first and objId second in the service call; both are required.
        return expJobService.getDetails(id,objId);
    }



    /**
     * @Description: 保存SETTINGS
     */
    @PostMapping("/saveSettings")
    public ResultResponse<?> saveSettings(@RequestBody SaveSettings saveSettings){
        // The SaveSettings body is not bean-validated here, whereas the import saveSettings route
        // validates its body.
        return expJobService.saveSettings(saveSettings);
    }



    /**
     * @Description:获取当前进度
     */
    @ApiOperation("进度")
    @GetMapping(value = "/speed")
    public ResultResponse<?> speed(@RequestParam(value = "id") Long id){
        // Nothing is cached, so every poll asks the service again for the job's current progress.
        return expJobService.speed(id);
    }




}
