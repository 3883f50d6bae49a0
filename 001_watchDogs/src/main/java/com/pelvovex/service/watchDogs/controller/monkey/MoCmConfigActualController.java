/*
 * Backs the instance CM configuration page under /monkey/cmConfigActual by forwarding each request
 * to MoDbCmService. It reads and updates an instance's configuration, switches monitoring on or
 * off and reads the configuration status. The /reception endpoint does no processing and only logs
 * the raw body it receives.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 实例CM管理实例配置页面
 */
@Api(tags = "实例CM配置管理")
@RestController
@RequestMapping("/monkey/cmConfigActual")
public class MoCmConfigActualController {

    private static final Logger log = LoggerFactory.getLogger(MoCmConfigActualController.class);

    @Resource
    private MoDbCmService moDbCmService;

    //--------------------------------------CM配置-----------------------------------------

    @ApiOperation("获取实例配置")
    @GetMapping(value = "/detail")
    public ResultResponse<?> detail(@RequestParam("id") Long id) {
        return moDbCmService.detail(id);
    }

    @ApiOperation("更新实例配置")
    @PostMapping(value = "/update")
    public ResultResponse<?> update(@Valid @RequestBody DB_CmConfig co) {
        // @Valid checks the constraints on DB_CmConfig before update is called, so invalid bodies
        // never reach the service.
        return moDbCmService.update(co);
    }

    @ApiOperation("开关实例是否监控")
    @PostMapping(value = "/updMonitor")
    public ResultResponse<?> updMonitor(@RequestBody MoDbActual mda) {
        // The whole MoDbActual is bound from the JSON body; which of its fields switch monitoring
        // is decided in updMonitor.
        return moDbCmService.updMonitor(mda);
    }

    @ApiOperation("获取实例配置状态")
    @GetMapping(value = "/getDetailStatus")
    public ResultResponse<?> getDetailStatus(@RequestParam("actualId") Long actualId) {
        return moDbCmService.getDetailStatus(actualId);
    }

    /**
     * 测试ei di推送接收接口
     */
    @ApiOperation("测试ei di推送接收接口")
    @PostMapping(value = "/reception")
    public void reception(@RequestBody String json) {
        // The body is bound as a raw String, so any payload is accepted and logged in full at info
        // level; the void return gives the caller an empty response.
        log.info("reception: {}", json);
    }
}
