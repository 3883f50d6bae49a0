/*
 * Exposes the import job HTTP API under /imp/job, with the same routes as the export controller
 * but every handler delegating to ImpJobService. Each handler binds query parameters or a JSON
 * body and returns the service's ResultResponse unchanged, and the controller holds no state of
 * its own. @Valid checks bodies only on create and saveSettings; update, disposition and
 * modifySettings pass their bodies on unchecked. create reuses the export request type
 * ExpJobQuestVO and update reuses ExpUpdateVO, so a change to either type affects both
 * controllers.
 */
package com.pelvovex.service.watchDogs.controller.expt;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.expt.ImpJobService;
import com.pelvovex.service.watchDogs.data.model.ImpSaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpChange;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpDisPosition;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/imp/job")
@Api(tags = "导入任务管理",description = "导入任务管理")
public class ImpJobController {
    /**
     * Injected by the container; this is the service that every handler calls.
     */
    @Resource
    private ImpJobService impJobService;
    private ExpJobService expJobService;

    /**
     * @Description:导入任务创建
     */
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid ExpJobQuestVO expJobQuestVO){
        // Uses the same request type as the export create, so the constraints on ExpJobQuestVO
        // apply to both routes.
        return impJobService.create(expJobQuestVO);
    }


    /**
     * @Description:导入生成树结构
     */
    @GetMapping("/getTree")
    public ResultResponse<?> getTree(@RequestParam Long id){
        // id is required, and the tree comes entirely from the service.
        return impJobService.getTree(id);
    }



    /**
     * @Description:修改任务SEETINGS
     */
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody ExpUpdateVO expUpdateVO){
        // Without @Valid, the constraints on ExpUpdateVO are not enforced on this route, although
        // the export update enforces them.
        return impJobService.update(expUpdateVO);
    }



    /**
     * @Description:获取Schema List
     */
    @ApiOperation("获取SchemaList")
    @GetMapping("/getSchemaList")
    public ResultResponse<?> getSchemaList(@RequestParam("id") Long id){
        return impJobService.getSchemaList(id);
    }



    /**
     * @Description:获取
     */
    @ApiOperation("getImpTmpList")
    @GetMapping("/getImpTmpList")
    public ResultResponse<?> getImpTmpList( @RequestParam("pageNum") Integer pageNum,
                                            @RequestParam("pageSize") Integer pageSize,
                                            @RequestParam("column") String column,
                                            @RequestParam("order") String order,
                                            @RequestParam("id")  Long id,
                                            @RequestParam("impId") Long impId
    ){
        // The service receives the paging and sort values first and impId last, which differs from
        // the order of the request parameters.
        return impJobService.getImpTmpList(pageNum, pageSize, column, order, id, impId);
    }



    /**
     * @Description: 导入对象
     */
    @PostMapping("/disposition")
    public ResultResponse<?> disposition(@RequestBody ImpDisPosition impDisPosition){
        // The body binds to ImpDisPosition with no bean validation.
        return impJobService.disposition(impDisPosition);
    }



    /**
     * @Description: modifySettings
     * @Param: impChange
     * @return: ResultResponse<?>
     */
    @PostMapping("/modifySettings")
    public ResultResponse<?> modifySettings(@RequestBody ImpChange impChange){
        // impChange goes to the service exactly as bound.
        return impJobService.modifySettings(impChange);
    }



    /**
     * @Description: 获取导入列表信息
     * @Param: id  pageNum  pageSize  column  order  keyWord
     * @return: ResultResponse<?>
     */
    @GetMapping("getImpList")
    public ResultResponse<?> getImpList(@RequestParam("id") Long id,
                                        @RequestParam("pageNum") Integer pageNum,
                                        @RequestParam("pageSize") Integer pageSize,
                                        @RequestParam("column") String column,
                                        @RequestParam("order") String order,
                                        @RequestParam(value = "keyWord",required = false) String keyWord){
        // keyWord is optional and null when absent, and id moves to the front of the call; without
        // a leading slash, Spring still maps the route to /imp/job/getImpList.
        return impJobService.getImpList(id,pageNum,pageSize,column,order,keyWord);
    }



    /**
     * @Description: 执行
     * @Param: sourceConnectionId  id  objId
     * @return: ResultResponse<?>
     */
    @GetMapping("/exec")
    public ResultResponse<?> exec(@RequestParam(value = "sourceConnectionId") Long sourceConnectionId,
                                  @RequestParam(value = "id") Long id ,
                                  @RequestParam(value = "objId",required = false) Long objId) {
        // objId is optional and reaches the service as null when omitted.
        return impJobService.exec(sourceConnectionId, id,objId);
    }



    /**
     * @Description: 查看详情
     */
    @GetMapping("/getDetails")
    public ResultResponse<?> getDetails(@RequestParam(value = "id") Long id ,
                                   @RequestParam(value = "objId") Long objId){
        // Both id and objId are required and go to the service in that order.
        return impJobService.getDetails(id,objId);
    }


    /**
     * @Description: 保存SETTINGS
     */
    @PostMapping("/saveSettings")
    public ResultResponse<?> saveSettings(@RequestBody @Valid ImpSaveSettings impSaveSettings){
        // @Valid checks the ImpSaveSettings constraints before the service runs, and a violation
        // yields Spring's binding error instead.
        return impJobService.saveSettings(impSaveSettings);
    }


    /**
     * @Description: 获取当前进度
     */
    @ApiOperation("进度")
    @GetMapping(value = "/speed")
    public ResultResponse<?> speed(@RequestParam(value = "id") Long id){
        // Progress is read fresh for the job id on each call, so polling clients reach the service
        // every time.
        return impJobService.speed(id);
    }

}
