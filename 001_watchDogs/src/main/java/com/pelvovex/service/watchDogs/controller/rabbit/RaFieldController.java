/*
 * Exposes the /rabbit/field endpoints that create, delete, update, page through and enable or
 * disable field configuration entries, each forwarding its request to RaFieldService.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldService;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldCreateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldEnabledReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldUpdateReqVo;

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
@RequestMapping("/rabbit/field")
@Api(tags = "字段配置", description = "字段配置")
public class RaFieldController {

    @Resource
    private RaFieldService raFieldService;

    @ApiOperation("添加字段配置")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid FieldCreateReqVo createReqVo) {
        return raFieldService.create(createReqVo);
    }

    @ApiOperation("删除字段配置")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids) {
        // ids are bound from a request parameter, not a JSON body, so they arrive as repeated or
        // comma-separated values.
        return raFieldService.delete(ids);
    }

    @ApiOperation("更新字段配置")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid FieldUpdateReqVo updateReqVo) {
        raFieldService.update(updateReqVo);
        // Whatever update returns is not used; the reply is success with a fixed message whenever
        // the call does not throw.
        return ResultResponse.success("更新配置数据");
    }

    @ApiOperation("获取字段配置")
    @GetMapping("/list")
    public ResultResponse<?> getList(@RequestParam("pageNum") Integer pageNum,
                                     @RequestParam("pageSize") Integer pageSize,
                                     @RequestParam("column") String column,
                                     @RequestParam("order") String order,
                                     @RequestParam(value = "dataBaseType", required = false) String dataBaseType) {
        return raFieldService.getList(pageNum, pageSize, column, order, dataBaseType);
    }

    @ApiOperation("关闭或启用规则")
    @PostMapping("/enabled")
    public ResultResponse<?> enabled(@RequestBody @Valid FieldEnabledReqVo enabledReqVo) {
        // The on/off switch comes from the validated body, and the service's response is returned
        // unchanged.
        return raFieldService.enabled(enabledReqVo);
    }
}
