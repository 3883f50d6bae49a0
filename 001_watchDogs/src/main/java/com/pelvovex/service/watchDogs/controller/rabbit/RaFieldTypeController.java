/*
 * Exposes create, delete, update, paged and per-database listing endpoints under
 * /rabbit/field/type for field type records, passing each request straight to RaFieldTypeService.
 * The per-database list call is the same one the field-detail controller uses for its type
 * listing.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldTypeService;
import com.pelvovex.service.watchDogs.data.model.RaFieldType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rabbit/field/type")
@Api(tags = "字段配置",description = "字段配置")
public class RaFieldTypeController {
    @Resource
    private RaFieldTypeService raFieldTypeService;

    @ApiOperation(value = "添加字段配置")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody RaFieldType raFieldType){
        // The RaFieldType entity is bound directly from the JSON body with no validation at this
        // layer, so any checks are left to the service.
        return raFieldTypeService.create(raFieldType);
    }

    @ApiOperation(value = "删除字段配置")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        return raFieldTypeService.delete(ids);
    }

    @ApiOperation(value = "更新字段配置")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody RaFieldType raFieldType){
        // The service return value is ignored; the caller gets a fixed success message unless
        // update throws.
        raFieldTypeService.update(raFieldType);
        return ResultResponse.success("更新配置数据");
    }

    @ApiOperation(value = "字段配置")
    @GetMapping("/page")
    public ResultResponse<?> getList(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize,@RequestParam("column") String column, @RequestParam("order") String order, @RequestParam(value = "databaseType", required = false) String databaseType){
        // pageNum, pageSize, column and order are all required and passed through unchanged. Only
        // databaseType may be omitted, in which case null reaches the service.
        return raFieldTypeService.getList(pageNum, pageSize, column, order, databaseType);
    }

    @GetMapping("/list")
    @ApiOperation(value = "获取字段配置")
    public ResultResponse<?> list(@RequestParam("databaseType") String databaseType){
        return raFieldTypeService.list(databaseType);
    }
}
