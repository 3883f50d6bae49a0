/*
 * Declares the operations on RaConfig records with Long ids, by way of GenericService: a paged
 * listing and a write that is addressed by key.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaConfig;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 配置管理 服务类
 * </p>
 *
 */
public interface RaConfigService extends GenericService<RaConfig, Long> {

    /**
     * 配置列表
     *
     * @param pageNum
     * @param pageSize
     * @return
     */
    ResultResponse<?> list(Integer pageNum, Integer pageSize);

    /**
     * It returns void, so no ResultResponse reports the outcome to the caller.
     */
    void updateValueByKey(String key, String value);
}
