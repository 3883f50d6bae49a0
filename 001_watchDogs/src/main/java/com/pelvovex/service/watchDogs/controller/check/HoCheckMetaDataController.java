/*
 * Exposes one endpoint that fetches table information for a job and temporary id and returns the
 * service's ResultResponse as it is.
 */
package com.pelvovex.service.watchDogs.controller.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.check.HoCheckMetaDataService;

import io.swagger.annotations.Api;

import java.sql.SQLException;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: app模块->CheckMetaDataController
 */
@RestController
@RequestMapping("/horse/metadata/check")
@Api(tags = "元数据管理", description = "元数据管理")
public class HoCheckMetaDataController {

    @Resource
    private HoCheckMetaDataService hoCheckMetaDataService;

    @GetMapping("/tableInfo")
    public ResultResponse<?> tableInfo(@RequestParam("jobId") Long jobId,
                                       @RequestParam("tmpId") Long tmpId) throws SQLException, InterruptedException {
        // The third argument is fixed at 2, the same value HoCheckController.create stores as the
        // job type. SQLException and InterruptedException propagate to Spring.
        return hoCheckMetaDataService.getCheckTableInfo(jobId,tmpId,2);
    }

}
