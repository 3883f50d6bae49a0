/*
 * Declares the operations on RaField records with Long ids: create, batch delete, update, paging
 * with name, type and status filters, and enabled, which takes a FieldEnabledReqVo. Two further
 * methods return plain rule lists instead of ResultResponse wrappers.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.entity.FieldDefaultValueRule;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.data.model.RaField;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldCreateReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldEnabledReqVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.FieldUpdateReqVo;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 字段管理 服务类
 * </p>
 *
 */
public interface RaFieldService extends GenericService<RaField, Long> {
    ResultResponse<?> create(FieldCreateReqVo fieldCreateReqVo);

    ResultResponse<?> delete(List<Long> ids);

    ResultResponse<?> update(FieldUpdateReqVo fieldUpdateReqVo);

    ResultResponse<?> getList(Integer pageNum, Integer pageSize ,String column, String order, String dataBaseType);

    ResultResponse<?> enabled(FieldEnabledReqVo enabledReqVo);

    /**
     * Both rule getters take a config id and a task id. They return raw lists with no
     * ResultResponse wrapper, so the caller gets the rules directly with no status around them.
     */
    public List<FieldRule> getFiledDetailRule(Long jobId, Long sourceConnectionId);

    public List<FieldDefaultValueRule> getFiledDefaultValueRule(Long jobId, Long sourceConnectionId);
}
