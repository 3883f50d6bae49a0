/*
 * Exposes department maintenance over HTTP under /monkey/department: create, update and batch
 * delete take JSON bodies, and tree is a GET with no parameters. Each handler passes its input
 * straight to the injected MoDepartmentService and returns that service's ResultResponse
 * unchanged, so any validation and the tree building happen in the service.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoDepartmentService;
import com.pelvovex.service.watchDogs.data.model.MoDepartment;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/department")
@Api(tags = "部门管理")
public class MoDepartmentController {

    @Autowired
    private MoDepartmentService moDepartmentService;

    /**
     * 新增
     * @param moDepartment
     * @return
     */
    @ApiOperation(value="新增")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody MoDepartment moDepartment){
        // The request body is bound from JSON into MoDepartment, and no field is checked here
        // before the service call.
        return moDepartmentService.create(moDepartment);
    }

    /**
     * 删除
     * @param ids
     * @return
     */
    @ApiOperation(value="删除")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestBody List<Long> ids) { return moDepartmentService.delete(ids); }

    /**
     * 更新
     * @param moDepartment
     * @return
     */
    @ApiOperation(value="更新")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody MoDepartment moDepartment){
        return moDepartmentService.update(moDepartment);
    }

    /**
     * 树结构
     * @return
     */
    @ApiOperation(value="树结构")
    @GetMapping("/tree")
    public ResultResponse<?> tree(){
        // No filter or root id is taken, so whatever structure the service builds comes back in
        // one response.
        return moDepartmentService.tree();
    }
}
