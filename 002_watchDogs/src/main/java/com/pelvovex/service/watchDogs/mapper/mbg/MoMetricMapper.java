package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoMetric;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

/**
 * 指标表
 */
@Mapper
public interface MoMetricMapper extends GenericMapper<MoMetric, Long> {

}
