/*
 * Maps MoIndexMetric rows keyed by String and adds a batch delete that receives its ids as a Set
 * named deleteIds.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoIndexMetric;

import java.util.Set;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoIndexMetricMapper extends GenericMapper<MoIndexMetric, String> {
	void batchDeleteByIds(@Param("deleteIds")Set<String> deleteIds);
}
