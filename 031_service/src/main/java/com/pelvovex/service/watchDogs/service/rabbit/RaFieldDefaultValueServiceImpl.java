/*
 * Creates, updates, deletes and lists the default values configured for a field. Create and update
 * share one rule: a field may hold a given source default value only once. The rule is checked by
 * probing with an object that sets only the field id and the source value.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldDefaultValueService;
import com.pelvovex.service.watchDogs.data.model.RaFieldDefaultValue;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFieldDefaultValueMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RaFieldDefaultValueServiceImpl extends GenericServiceImpl<RaFieldDefaultValue, Long, RaFieldDefaultValueMapper> implements RaFieldDefaultValueService {

    @Autowired
    private RaFieldDefaultValueMapper raFieldDefaultValueMapper;


    @Override
    public RaFieldDefaultValueMapper getGenericMapper() {
        return raFieldDefaultValueMapper;
    }

    @Override
    public ResultResponse<?> create(RaFieldDefaultValue defaultValue) {
        RaFieldDefaultValue raFieldDefaultValue = new RaFieldDefaultValue();
        raFieldDefaultValue.setFieldId(defaultValue.getFieldId());
        raFieldDefaultValue.setSourceFieldDefaultValue(defaultValue.getSourceFieldDefaultValue());
        // The probe sets only fieldId and the source default value, so the count covers every row
        // sharing both, and any match rejects the new value.
        if (raFieldDefaultValueMapper.selectCount(raFieldDefaultValue) > 0) {
            throw new ServiceException("该默认值已存在,请重新配置");
        }
        // The caller's object is inserted as given; the probe is used only for the check.
        raFieldDefaultValueMapper.insertSelective(defaultValue);
        return ResultResponse.success();
    }

    /**
     * Deletes by id with no existence or duplicate check beforehand.
     */
    @Override
    public ResultResponse<?> delete(List<Long> ids) {
        raFieldDefaultValueMapper.deleteByIds(ids);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> update(RaFieldDefaultValue defaultValue) {
        RaFieldDefaultValue raFieldDefaultValue = new RaFieldDefaultValue();
        raFieldDefaultValue.setFieldId(defaultValue.getFieldId());
        raFieldDefaultValue.setSourceFieldDefaultValue(defaultValue.getSourceFieldDefaultValue());
        List<RaFieldDefaultValue> defaultValueList = raFieldDefaultValueMapper.select(raFieldDefaultValue);
        // A match on the same id is the record being edited, so saving it with an unchanged value
        // passes; only the first match is compared, which is enough while create keeps the pair
        // unique.
        if (CollectionUtil.isNotEmpty(defaultValueList) && !defaultValueList.get(0).getId().equals(defaultValue.getId())) {
            throw new ServiceException("该默认值已存在,请重新配置");
        }
        // The selective update writes only the non-null fields of defaultValue and leaves the
        // other columns as they are.
        raFieldDefaultValueMapper.updateByPrimaryKeySelective(defaultValue);
        return ResultResponse.success();
    }

    /**
     * 根据字段id获取字段默认值信息
     *
     * @param fieldId
     * @return
     */
    @Override
    public ResultResponse<List<RaFieldDefaultValue>> getByConfigIds(Long fieldId) {

        // Only fieldId is set, so every default value of that field is returned, and an empty list
        // when there are none.
        RaFieldDefaultValue defaultValue = new RaFieldDefaultValue();
        defaultValue.setFieldId(fieldId);

        return ResultResponse.success(raFieldDefaultValueMapper.select(defaultValue));
    }


}
