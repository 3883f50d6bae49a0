/*
 * Declares the operations on RaFieldDetail records with Long ids. Create and update take request
 * objects, and deletion works either by detail ids or by the ids of the owning fields.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldDetailCreateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.FieldDetailUpdateReqVo;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 字段详情 服务类
 * </p>
 *
 */
public interface RaFieldDetailService extends GenericService<RaFieldDetail, Long> {
    ResultResponse<?> create(FieldDetailCreateReqVo createReqVo);

    ResultResponse<?> delete(List<Long> ids);

    ResultResponse<?> deleteByFieldIds(List<Long> fieldIds);

    ResultResponse<?> update(FieldDetailUpdateReqVo updateReqVo);

    /**
     * The RaFieldDefaultValueService method of the same name takes only a config id and has a
     * typed payload. This one also takes a config type and returns an untyped ResultResponse.
     */
    ResultResponse<?> getByConfigIds(Long fieldId,String databaseType);

    ResultResponse<?> getConfigFieldTypeList(String databaseType);

    ResultResponse<?> getlistAll(String srcDatabaseType,String desDatabaseType , Long fieldId ,String databaseType);
}
