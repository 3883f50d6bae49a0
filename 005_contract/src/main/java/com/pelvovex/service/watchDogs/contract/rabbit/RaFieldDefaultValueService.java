/*
 * Declares the operations on RaFieldDefaultValue records with Long ids: create and update take the
 * record itself, and delete takes a list of ids.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaFieldDefaultValue;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 分区key默认值配置表 服务类
 * </p>
 *
 */
public interface RaFieldDefaultValueService extends GenericService<RaFieldDefaultValue, Long> {

    /**
     * 创建分区key默认值配置
     * @param raFieldDefaultValue
     * @return
     */
    ResultResponse<?> create(RaFieldDefaultValue raFieldDefaultValue);

    /**
     * 分区key默认值配置删除
     * @param ids
     * @return
     */
    ResultResponse<?> delete(List<Long> ids);

    /**
     * 分区key默认值配置更新
     * @param raFieldDefaultValue
     * @return
     */
    ResultResponse<?> update(RaFieldDefaultValue raFieldDefaultValue);

    /**
     * It takes one config id but yields a list of RaFieldDefaultValue, and it is the only method
     * here whose ResultResponse has a typed payload.
     */
    ResultResponse<List<RaFieldDefaultValue>> getByConfigIds(Long fieldId);
}
