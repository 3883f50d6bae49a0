/*
 * Declares the operations on SysMonitorPro monitoring configuration records with Long ids. Most
 * methods take a ConfigDeployDTO or a machine id and return an untyped ResultResponse. discover
 * alone returns a plain list of TargetGroup, and getJwt returns a plain String. check, status and
 * login are the only methods that declare checked exceptions, so callers must handle Exception or
 * IOException there.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.dto.prometheus.ConfigDeployDTO;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.TargetGroup;
import com.pelvovex.service.watchDogs.data.model.SysMonitorPro;

import java.io.IOException;
import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 监控配置 服务类
 * </p>
 *
 */
public interface SysMonitorProService extends GenericService<SysMonitorPro, Long> {

    /**
     * 部署数据
     */
    ResultResponse<?> deploy(ConfigDeployDTO configDeployDTO);

    /**
     * 首次创建配置
     */
    ResultResponse<?> configCreate(List<ConfigDeployDTO> configDeployDTO);

    /**
     * 下载校验
     */
    ResultResponse<?> check(ConfigDeployDTO configDeployDTO) throws Exception;

    /**
     * 配置修改
     */
    ResultResponse<?> configUpdate(ConfigDeployDTO configDeployDTO);

    /**
     * 配置查询
     */
    ResultResponse<?> configSelect();

    /**
     * 服务发现
     */
    List<TargetGroup> discover();


    /**
     * 配置删除
     */
    ResultResponse<?> configDelete(List<Long> ids);

    ResultResponse<?> selectUrl(Integer deType);

    ResultResponse<?> update(ConfigDeployDTO configDeployDTO);

    ResultResponse<?> selectType(Integer port, Long resourceId, Integer system);

    ResultResponse<?> stop(ConfigDeployDTO configDeployDTO);

    ResultResponse<?> start(ConfigDeployDTO configDeployDTO);

    ResultResponse<?> getAllSource();

    ResultResponse<?> getUidFolder(String uid);


    ResultResponse<?> createFolder(Long actualId);

    ResultResponse<?> createDashboard(Long actualId);

    ResultResponse<?> createAccount();

    ResultResponse<?> export(Long actualId, String foldUid);

    ResultResponse<?> updateDashboard(Long actualId, String foldUid);

    ResultResponse<?> status(Long actualId) throws IOException;

    /**
     * Takes a machine id and an Integer monitor id, whereas graRaLogin takes no arguments.
     */
    ResultResponse<?> graLogin(Long actualId, Integer type);

    ResultResponse<?> graRaLogin();

    ResultResponse<?> login() throws IOException;

    /**
     * Returns a bare String instead of a ResultResponse, and it takes no arguments, unlike
     * updateDashboard, which receives a jwt String from its caller.
     */
    String getJwt();

    ResultResponse<?> deleteFolder(Long uid);
}
