package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaFieldDefaultValue;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

/**
 * 字段预设值关联表
 */
@Mapper
public interface RaFieldDefaultValueMapper extends GenericMapper<RaFieldDefaultValue, Long> {
}
