/*
 * Serves per-data-source counts and a size figure under /horse/appraise, each endpoint mapped to a
 * same-named method on HoAppraiseService. Every method takes the same required dataSourceId query
 * parameter and returns the service's ResultResponse untouched. The endpoints share no state and
 * can be called in any order. A new metric is added as one more service method plus one forwarding
 * endpoint in the same shape.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoAppraiseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 评估控制器
 */
@RestController
@RequestMapping("/horse/appraise")
@Api(tags = "评估管理", description = "评估管理")
public class HoAppraiseController {

    /**
     * The only dependency; the controller adds no caching or aggregation, so every request reaches
     * the service.
     */
    @Resource
    private HoAppraiseService appraiseService;

    @ApiOperation("表数量")
    @GetMapping("/table/count")
    public ResultResponse<?> tableCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.tableCount(dataSourceId);
    }

    @ApiOperation("分区表数量")
    @GetMapping("/table/partition/count")
    public ResultResponse<?> tablePartitionCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.tablePartitionCount(dataSourceId);
    }

    @ApiOperation("视图数量")
    @GetMapping("/view/count")
    public ResultResponse<?> viewCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.viewCount(dataSourceId);
    }

    @ApiOperation("触发器数量")
    @GetMapping("/trigger/count")
    public ResultResponse<?> triggerCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.triggerCount(dataSourceId);
    }

    @ApiOperation("存储过程数量")
    @GetMapping("/procedure/count")
    public ResultResponse<?> procedureCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.procedureCount(dataSourceId);
    }

    @ApiOperation("函数数量")
    @GetMapping("/function/count")
    public ResultResponse<?> functionCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.functionCount(dataSourceId);
    }

    @ApiOperation("索引数量")
    @GetMapping("/index/count")
    public ResultResponse<?> indexCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.indexCount(dataSourceId);
    }

    @ApiOperation("约束数量")
    @GetMapping("/constraint/count")
    public ResultResponse<?> constraintCount(@RequestParam("dataSourceId") Long dataSourceId) {
        return appraiseService.constraintCount(dataSourceId);
    }

    @ApiOperation("定时作业数量")
    @GetMapping("/event/count")
    public ResultResponse<?> eventCount(@RequestParam("dataSourceId") Long dataSourceId) {
        // The path uses event, and clients must call /event/count to reach eventCount.
        return appraiseService.eventCount(dataSourceId);
    }

    @ApiOperation("表空间大小")
    @GetMapping("/table/space/size")
    public ResultResponse<?> tableSpaceSize(@RequestParam("dataSourceId") Long dataSourceId) {
        // Returns a size rather than a count, but takes the same request shape as the other
        // endpoints.
        return appraiseService.tableSpaceSize(dataSourceId);
    }


}
