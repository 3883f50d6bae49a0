/*
 * Backs the /rabbit/config endpoints: one pages through the stored configuration entries, the
 * other rewrites many entries in a single request. Both hand the work to the injected
 * RaConfigService, and the bulk update calls it once per key/value pair before building its own
 * success reply.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.rabbit.RaConfigService;
import com.pelvovex.service.watchDogs.data.vo.rabbit.config.RaConfigUpdateListVO;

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
@RequestMapping("/rabbit/config")
@Api(tags = "连接管理", description = "管理连接")
public class RaConfigController {

    @Resource
    private RaConfigService raConfigService;

    @ApiOperation("查询系统配置列表")
    @GetMapping("/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize) {
        // Both paging arguments are required request parameters and are passed through unchecked.
        return raConfigService.list(pageNum, pageSize);
    }

    @ApiOperation("一次性修改整个系统配置列表")
    @PostMapping("/update/all")
    public ResultResponse<?> updateList(@RequestBody List<RaConfigUpdateListVO> configList) {
        // Entries are applied one service call at a time, in list order; an empty list changes
        // nothing and still returns success.
        for(RaConfigUpdateListVO vo : configList) {
            raConfigService.updateValueByKey(vo.getConfigKey(), vo.getConfigValue());
        }
        return ResultResponse.success();
    }

}
