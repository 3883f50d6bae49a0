/*
 * Lists the children of a directory on the server host through a single POST endpoint. The posted
 * Dir goes straight to DirUtils.listChild, and whatever it returns is wrapped in a success
 * response.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.Dir;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.DirUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rabbit/dir")
@Api(tags = "本机服务器目录")
public class RaDirController {

    @ApiOperation(value = "获取目录")
    @PostMapping("/list")
    public ResultResponse<?> list(@RequestBody Dir dir) {
        return ResultResponse.success(DirUtils.listChild(dir));
    }
}
