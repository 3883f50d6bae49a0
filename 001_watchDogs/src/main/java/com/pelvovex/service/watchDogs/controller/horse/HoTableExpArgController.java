/*
 * Serves POST endpoints under /horse/tableExpArg that create, update, delete and list table
 * extension arguments, each handing its input straight to HoTableExpArgService. Create and update
 * take the entity as a JSON body and declare which of its fields are required through the
 * @NotNullValidators list. Delete takes ids from a request parameter. Only list wraps the service
 * result in ResultResponse.success itself; the other methods return the service's response
 * unchanged.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoTableExpArgService;
import com.pelvovex.service.watchDogs.data.model.HoTableExpArg;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/horse/tableExpArg")
@Api(tags ="表扩展参数", description ="表扩展参数")
public class HoTableExpArgController {

    private static final Logger log = LoggerFactory.getLogger(HoTableExpArgController.class);

    @Resource
    private HoTableExpArgService tableExpArgService;

    @ApiOperation("创建")
    @NotNullValidators({
            // In each entry, field names a property of the request body and name gives the label
            // for that property.
            @NotNull(field = "argKey", name = "参数key"),
            @NotNull(field = "argValue", name = "参数value"),
    })
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody HoTableExpArg tableExpArg) {
        return tableExpArgService.create(tableExpArg);
    }

    @ApiOperation("更新")
    @NotNullValidators({
            // Update also requires id, since id identifies the record being changed, while create
            // lists only the key and value.
            @NotNull(field = "id", name = "id"),
            @NotNull(field = "argKey", name = "参数key"),
            @NotNull(field = "argValue", name = "参数value"),
    })
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody HoTableExpArg tableExpArg) {
        return tableExpArgService.update(tableExpArg);
    }


    @ApiOperation("删除")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids){
        // Spring binds ids from the request parameters, so both ids=1,2 and a repeated ids
        // parameter become the list [1, 2].
        return tableExpArgService.delete(ids);
    }


    @ApiOperation("所有")
    @PostMapping("/list")
    public ResultResponse<?> list(){
        // The service returns a bare list here, unlike the other calls, so the controller does the
        // success wrapping itself.
        return ResultResponse.success(tableExpArgService.list());
    }
}
