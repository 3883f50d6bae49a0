/*
 * Exposes HTTP endpoints under /rabbit/field/detail for mappings between a source field type and a
 * target field type within one field configuration item. Every handler forwards its request data
 * to RaFieldDetailService, except the type listing. That listing is served by RaFieldTypeService,
 * so clients pick types from the same list the field-type controller returns. No state is held
 * beyond the two injected services.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldDetailService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldTypeService;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldDetailCreateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldDetailUpdateReqVo;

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
@RequestMapping("/rabbit/field/detail")
@Api(tags = "字段配置-字段映射",description = "字段配置之字段映射")
public class RaFieldDetailController {
    @Resource
    private RaFieldDetailService raFieldDetailService;
    @Resource
    private RaFieldTypeService raFieldTypeService;

    /**
     * The validator annotation below names fieldId, sourceFieldType and targetFieldType of the
     * body as fields that must not be null, each paired with a readable label. The check is
     * carried out by whatever processes that annotation, not by this method.
     */
    @ApiOperation(value = "添加字段映射")
    @NotNullValidators({
            @NotNull(field = "fieldId",name = "字段配置项"),
            @NotNull(field = "sourceFieldType",name = "源字段类型"),
            @NotNull(field = "targetFieldType",name = "目标字段类型")
    })
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody FieldDetailCreateReqVo createReqVo){
        return raFieldDetailService.create(createReqVo);
    }

    @ApiOperation(value = "删除字段映射")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        return raFieldDetailService.delete(ids);
    }

    @ApiOperation(value = "更新字段映射")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid FieldDetailUpdateReqVo updateReqVo){
        // Unlike create, the body is checked with standard bean validation through @Valid. The
        // service result is discarded, and a fixed success message is returned whenever update
        // does not throw.
        raFieldDetailService.update(updateReqVo);
        return ResultResponse.success("更新字段映射");
    }

    @ApiOperation(value = "获取字段映射")
    @GetMapping("/list")
    public ResultResponse<?> getList(@RequestParam("fieldId") Long fieldId, @RequestParam("databaseType") String databaseType){
        // Both fieldId and databaseType are required query parameters, so Spring rejects a request
        // missing either before the service is reached.
        return raFieldDetailService.getByConfigIds(fieldId, databaseType);
    }

    @ApiOperation(value = "获取所有字段类型")
    @GetMapping("/list/type")
    public ResultResponse<?> getlistType(@RequestParam("databaseType") String databaseType){
        return raFieldTypeService.list(databaseType);
    }

    @ApiOperation(value = "搜索")
    @GetMapping("/list/get")
    public ResultResponse<?> getlistAll(@RequestParam(value = "srcDatabaseType",required = false) String srcDatabaseType,@RequestParam(value = "desDatabaseType",required = false) String desDatabaseType, @RequestParam("fieldId") Long fieldId, @RequestParam("databaseType") String databaseType ){
        // The source and target database types are optional and arrive as null when absent, while
        // fieldId and databaseType stay mandatory; all four reach the service unchanged.
        return raFieldDetailService.getlistAll(srcDatabaseType,desDatabaseType,fieldId, databaseType);
    }
}
