/*
 * Serves home-page data and the project type constant. The data is the system runtime snapshot
 * from SystemInfoCache, enriched with counts of drives, data sources, hub entries and resources
 * read from four mappers. If no snapshot is cached yet, the endpoint returns failure without
 * querying the mappers.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.common.dto.SystemRuntimeInfoResponse;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.SystemInfoCache;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaDrive;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbHubMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoResourceMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDriveMapper;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rabbit/index")
@Api(tags = "首页")
public class RaIndexController {
    @Resource
    private SystemInfoCache systemInfoCache;

    @Resource
    private RaDriveMapper raDriveMapper;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Resource
    private MoDbHubMapper moDbHubMapper;
    @Resource
    private MoResourceMapper moResourceMapper;

    @GetMapping("/getOsInfo")
    public ResultResponse<?> getOsInfo(Long userId){
        // The counts below are set on the object the cache returns, so they are recomputed on
        // every call before it is sent.
        SystemRuntimeInfoResponse systemRuntimeInfoResponse = systemInfoCache.getCachedSystemInfo();
        if(systemRuntimeInfoResponse == null){
            return ResultResponse.failed("系统信息尚未准备好，请稍后再试");
        }

        /* 设置其他信息 */
        int drivesNumber = raDriveMapper.selectCount(new RaDrive());
        systemRuntimeInfoResponse.setDrivesNumber(drivesNumber);

        int linksNumber = raDataSourceMapper.selectCount(new RaDataSource());
        systemRuntimeInfoResponse.setLinksNumber(linksNumber);

        int versionNumber = moDbHubMapper.selectCount(new MoDbHub());
        systemRuntimeInfoResponse.setVersionNumber(versionNumber);

        MoResource moResource = new MoResource();
        // createId is set only when userId is present and non-zero. An absent userId and 0
        // therefore behave alike and leave the probe record unset, while userId 5 puts 5 into
        // createId before counting.
        if(userId != null && userId != 0){
            moResource.setCreateId(userId);
        }
        int resourceNumber = moResourceMapper.selectCount(moResource);
        systemRuntimeInfoResponse.setResourceNumber(resourceNumber);

        return ResultResponse.success(systemRuntimeInfoResponse);
    }

    @GetMapping("/getSystemType")
    public ResultResponse<?> getSystemType(){
        // Returns the constant as-is; no request data affects it.
        return ResultResponse.success(AppConstant.PROJECT_TYPE);
    }
}
