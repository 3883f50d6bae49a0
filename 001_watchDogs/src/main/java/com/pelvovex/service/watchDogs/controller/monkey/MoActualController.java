/*
 * Serves REST endpoints under /monkey/actual for managing instances. These cover create, update,
 * delete, detail and paged listing; start, stop, check and status; script templates and script
 * execution; and operation logs. Every method delegates to MoDbActualService and returns its
 * ResultResponse unchanged. Create and update validate the ActualCO body with @Valid. updateName
 * first rejects an empty name. updateName, start, stop and check all call changeThreadName before
 * delegating, which removes every "Mo_" from the current request thread's name.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.co.ActualCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualLogQueryVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualUpdateNameVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual")
@Api(tags ="实列管理")
public class MoActualController {

    @Autowired
    private MoDbActualService moDbActualService;


    @ApiOperation("新增")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid ActualCO co){
        // A body that fails bean validation is rejected by Spring before this method runs.
        return moDbActualService.create(co);
    }

    @ApiOperation("删除")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        return moDbActualService.delete(ids);
    }

    @ApiOperation("更新")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid ActualCO co){
        return moDbActualService.update(co);
    }

    @ApiOperation("更新")
    @PostMapping("/update/name")
    public ResultResponse<?> updateName(@RequestBody ActualUpdateNameVO vo){
        // Commons-lang isEmpty is true only for null or "", so a name of "  " passes this check.
        if(StringUtils.isEmpty(vo.getName())) return ResultResponse.failed("实例名称不能为空");
        // The rename comes after the name check, so a rejected request leaves the thread name
        // untouched. replaceAll removes every occurrence, so "Mo_exec-1Mo_" becomes "exec-1".
        changeThreadName();
        return moDbActualService.updateName(vo);
    }

    @ApiOperation("详情")
    @GetMapping("/detail")
    public ResultResponse<?> detail(@RequestParam("id") Long id){
        return moDbActualService.detail(id);
    }

    @ApiOperation("详情")
    @GetMapping("/detailList")
    public ResultResponse<?> detailList(@RequestParam("id") Long id){
        // Unlike /detail/list below, this endpoint requires id.
        return moDbActualService.detailList(id);
    }

    @ApiOperation("列表")
    @GetMapping("/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize,
                                  @RequestParam("column") String column, @RequestParam("order") String order,
                                  @RequestParam(value = "columnName",required = false) String columnName,
                                  @RequestParam(value = "columnValue",required = false) String columnValue,
                                  @RequestParam(value = "projectId",required = false)Long projectId,
                                  @RequestParam(value = "departmentId",required = false)Long departmentId){
        // pageNum, pageSize, column and order are required, and a missing one makes Spring reject
        // the request. The four filters are optional and reach the service as null when absent.
        return moDbActualService.list(pageNum,pageSize,column,order,columnName,columnValue,projectId,departmentId);
    }


    @ApiOperation("类型列表")
    @GetMapping("/list/enum")
    public ResultResponse<?> listEnum(){
        return moDbActualService.listEnum();
    }


    @ApiOperation("状态")
    @GetMapping("/status")
    public ResultResponse<?> status(@RequestParam("id") Long id){
        return moDbActualService.status(id);
    }


    @ApiOperation("启动")
    @GetMapping("/start")
    public ResultResponse<?> start(@RequestParam("id") Long id){
        // Servlet containers reuse request threads, so the changed name persists for later
        // requests served by the same thread.
        changeThreadName();
        return moDbActualService.start(id);
    }


    @ApiOperation("停止")
    @GetMapping("/stop")
    public ResultResponse<?> stop(@RequestParam("id") Long id){
        changeThreadName();
        // Stop always passes Boolean.TRUE as the second argument; this endpoint offers no way to
        // pass any other value.
        return moDbActualService.stop(id, Boolean.TRUE);
    }

    @ApiOperation("校验")
    @GetMapping("/check")
    public ResultResponse<?> check(@RequestParam("id") Long id){
        changeThreadName();
        return moDbActualService.check(id);
    }


    @ApiOperation("校验成功后变为校验通过")
    @GetMapping("/update/runnable")
    public ResultResponse<?> updateStatusToRunnable(@RequestParam("id") Long id){
        return moDbActualService.updateStatusToRunnable(id);
    }

    @ApiOperation("获取脚本模板们")
    @GetMapping("/script/list")
    public ResultResponse<?> getScriptList(Integer operateSystem){
        // operateSystem has no annotation, so Spring binds it by name from the query string; when
        // it is absent, the service receives null.
        return moDbActualService.getScriptList(operateSystem);
    }

    @ApiOperation("执行脚本")
    @GetMapping("/script/execute")
    public ResultResponse<?> executeScript(String script, Long userId, Long moResourceId){
        // script, userId and moResourceId come from GET query parameters and are forwarded
        // unchanged; none of them is required.
        return moDbActualService.executeScript(script, userId, moResourceId);
    }

    @ApiOperation("结束执行脚本")
    @GetMapping("/script/end")
    public ResultResponse<?> endExecuteScript(Long userId){
        // userId is optional, so the service may receive null.
        return moDbActualService.endExecuteScript(userId);
    }

    @ApiOperation("根据actualID获取actualDetail们")
    @GetMapping("/detail/list")
    public ResultResponse<?> getDetailListById(Long id){
        // Here id is optional, so a missing id reaches the service as null, unlike the required id
        // of /detailList.
        return moDbActualService.getDetailListById(id);
    }

    @ApiOperation("根据actualID获取日志们")
    @GetMapping("/log/list")
    public ResultResponse<?> getLogRecordList(ActualLogQueryVO vo){
        // Spring fills ActualLogQueryVO from query parameters whose names match its properties.
        return moDbActualService.getLogRecordList(vo);
    }

    @ApiOperation("根据操作日志类型枚举们")
    @GetMapping("/enum/actionType/list")
    public ResultResponse<?> getaActionTypeEnumList(){
        return moDbActualService.getaActionTypeEnumList();
    }
    /**
     * 更改线程名
     */
    private void changeThreadName(){
        // 去掉当前线程名中所有的 Mo_
        Thread.currentThread().setName(Thread.currentThread().getName().replaceAll("Mo_",""));
    }

}
