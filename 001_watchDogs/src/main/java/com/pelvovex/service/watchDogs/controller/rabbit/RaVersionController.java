/*
 * Returns over GET the version value held in the static InitVersionConfig.newVersion, wrapped in a
 * success response; nothing is computed here.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.config.InitVersionConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/rabbit/version")
@Api(tags = "版本管理",description = "版本管理")
public class RaVersionController {
    @ApiOperation(value = "任务信息")
    @GetMapping(value = "/get")
    public ResultResponse<?> get(){
       // The static field is read at request time, so the response reflects whatever value it
       // holds at that moment.
       return ResultResponse.success(InitVersionConfig.newVersion);
    }
}
