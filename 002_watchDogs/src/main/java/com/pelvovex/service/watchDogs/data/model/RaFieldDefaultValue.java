/*
 * One default-value conversion of a field-type mapping set: the source default value text and
 * the target text it is written as.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 字段默认值转换
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RaFieldDefaultValue extends BaseModel<Long> {

    // 映射id
    private Long fieldId;
    // 原始默认值
    private String sourceFieldDefaultValue;
    // 目标默认值
    private String targetFieldDefaultValue;
    // 添加引号标记
    private Boolean addMarks;
}
