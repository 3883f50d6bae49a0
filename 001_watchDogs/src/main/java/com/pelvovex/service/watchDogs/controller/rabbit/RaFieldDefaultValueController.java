/*
 * Manages the default value mappings of a field configuration entry, keyed by its fieldId, under
 * /rabbit/field/default/value, forwarding each request to RaFieldDefaultValueService.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldDefaultValueService;
import com.pelvovex.service.watchDogs.data.model.RaFieldDefaultValue;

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
@RequestMapping("/rabbit/field/default/value")
@Api(tags = "字段配置-默认值映射", description = "字段配置之默认值映射")
public class RaFieldDefaultValueController {

    @Resource
    private RaFieldDefaultValueService defaultValueService;

    @ApiOperation("添加")
    @PostMapping("/create")
    @NotNullValidators({
            @NotNull(field = "fieldId", name = "字段配置项"),
            @NotNull(field = "sourceFieldDefaultValue", name = "源字段默认值"),
            @NotNull(field = "targetFieldDefaultValue", name = "目标字段默认值"),
            @NotNull(field = "addMarks", name = "添加引号标记")
    })
    public ResultResponse<?> create(@RequestBody RaFieldDefaultValue createReqVo) {
        return defaultValueService.create(createReqVo);
    }

    @ApiOperation("删除")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids) {
        // ids come from a request parameter list, not from the body.
        return defaultValueService.delete(ids);
    }

    @ApiOperation("更新")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid RaFieldDefaultValue updateReqVo) {
        return defaultValueService.update(updateReqVo);
    }

    @ApiOperation("获取")
    @GetMapping("/list")
    public ResultResponse<?> getList(@RequestParam("fieldId") Long fieldId) {
        // Lists the mappings of one field configuration entry by passing the single fieldId to
        // getByConfigIds.
        return defaultValueService.getByConfigIds(fieldId);
    }
}
