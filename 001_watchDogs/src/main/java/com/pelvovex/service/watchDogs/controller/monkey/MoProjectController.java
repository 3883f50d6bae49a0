/*
 * Exposes project create, update and batch delete under /monkey/project. Each is a POST whose JSON
 * body goes unchanged to MoProjectService, and the service's ResultResponse is returned as is.
 * Delete expects the body to be a JSON array of ids.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoProjectService;
import com.pelvovex.service.watchDogs.data.model.MoProject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/project")
@Api(tags = "项目管理")
public class MoProjectController {

    @Autowired
    private MoProjectService moProjectService;

    /**
     * 新增
     * @param moProject
     * @return
     */
    @ApiOperation(value="新增")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody MoProject moProject){
        // No field is checked here, so any rules on MoProject are enforced in the service.
        return moProjectService.create(moProject);
    }

    /**
     * 删除
     * @param ids
     * @return
     */
    @ApiOperation(value="删除")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestBody List<Long> ids) { return moProjectService.delete(ids); }

    /**
     * 更新
     * @param moProject
     * @return
     */
    @ApiOperation(value="更新")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody MoProject moProject){
        // The update target is identified by data inside the body, because no separate id
        // parameter is taken.
        return moProjectService.update(moProject);
    }
}
