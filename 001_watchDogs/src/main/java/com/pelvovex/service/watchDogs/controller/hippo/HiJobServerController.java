/*
 * Exposes job-server endpoints that all delegate to one injected HiJobServerService and return its
 * ResultResponse unchanged. Only create does work of its own: it copies the incoming JobServerVO
 * into a HiJobServer entity and flattens its two list fields into comma-joined strings before
 * handing both objects to the service. The other endpoints pass a jobId, or nothing, straight
 * through.
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobServerService;
import com.pelvovex.service.watchDogs.data.model.HiJobServer;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobServer.JobServerVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/actual/hippo/job/server")
@Api(tags = "备份恢复服务器方式", description = "备份恢复服务器方式")
public class HiJobServerController {

    /**
     * Injected by name; this is the controller's only state, shared by every endpoint.
     */
    @Resource
    private HiJobServerService hiJobServerService;


    @ApiOperation("创建jobServer")
    @NotNullValidators({
            // Pairs each required request field with a display name; the method body itself checks
            // none of these three fields for null.
            @NotNull(field = "jobId", name = "主任务ID"),
            @NotNull(field = "serverPlan", name = "备份或恢复方案"),
            @NotNull(field = "serverFileName", name = "备份或恢复文件名")
    })
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody JobServerVO jobServerVO) {
        HiJobServer hiJobServer = ObjectUtils.clone(jobServerVO, HiJobServer.class);
        // The VO holds a collection but the entity holds one string, so the values are joined,
        // e.g. ["a","b"] becomes "a,b"; a null or empty list is skipped and leaves the field as
        // the clone set it.
        if(CollectionUtil.isNotEmpty(jobServerVO.getServerObject())){
            hiJobServer.setServerObject(String.join(",", jobServerVO.getServerObject()));
        }
        // Joined independently of serverObject, so either list may be empty while the other is
        // still stored.
        if(CollectionUtil.isNotEmpty(jobServerVO.getServerDestObject())){
            hiJobServer.setServerDestObject(String.join(",", jobServerVO.getServerDestObject()));
        }
        // The original VO goes along with the entity, so the service still sees the unjoined
        // lists.
        return hiJobServerService.create(hiJobServer, jobServerVO);
    }


    @ApiOperation("修改jobServer")
    @NotNull(field = "jobId", name = "jobId")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody HiJobServer hiJobServer, Long userId) {
        // userId has no annotation and is bound as an optional request parameter, so it reaches
        // the service as null when omitted.
        return hiJobServerService.update(hiJobServer, userId);
    }

    @ApiOperation("获取备份SQL指令")
    @GetMapping("/getSqlCommandLine")
    public ResultResponse<?> getSqlCommandLine(Long jobId) {
        return hiJobServerService.getSqlCommandLine(jobId);
    }


    @ApiOperation("查询jobServer")
    @GetMapping("/get")
    public ResultResponse<?> selectByJobId(Long jobId) {
        return hiJobServerService.selectByJobId(jobId);
    }

    @ApiOperation("查询jobServer是否存在")
    @GetMapping("/exist")
    public ResultResponse<?> exist(Long jobId) {
        return hiJobServerService.exist(jobId);
    }


    @ApiOperation("获取在线离线枚举")
    @GetMapping("/getBackUpLine")
    public ResultResponse<?> getBackUpLine() {
        return hiJobServerService.getBackUpLine();
    }

    @ApiOperation("获取是否压缩枚举")
    @GetMapping("/getBackUpCompress")
    public ResultResponse<?> getBackUpCompress() {
        return hiJobServerService.getBackUpCompress();
    }
}
