/*
 * Adds two MoMetric lookups keyed by actualId, detailId and a metric key: one is narrowed by type
 * to a single row, the other by a start time to a list.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.pelvovex.service.watchDogs.data.model.MoMetric;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

/**
 * monkey指标自定义mapper
 */
@Mapper
public interface MoMetricCustomMapper extends GenericMapper<MoMetric,Long> {
    /**
     * Returns a single row: null when nothing matches, and MyBatis throws TooManyResultsException
     * if more than one row comes back.
     */
    MoMetric selectLastByKeyAndType(@Param("actualId") Long actualId,
                                    @Param("detailId") Long detailId,
                                    @Param("metricKey") String metricKey,
                                    @Param("type") Integer type);

    List<MoMetric> selectValueByTime(@Param("actualId") Long actualId,
                                     @Param("detailId") Long detailId,
                                     @Param("key") String key,
                                     @Param("startTime") Date startTime);
}
