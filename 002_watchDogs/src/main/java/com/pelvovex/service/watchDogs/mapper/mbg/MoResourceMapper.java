/*
 * Maps MoResource rows keyed by Long and adds selectByIds, which receives a Set of ids under the
 * name resourceIds.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoResource;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoResourceMapper extends GenericMapper<MoResource, Long> {

    List<MoResource> selectByIds(@Param(value = "resourceIds") Set<Long> resourceIds);
}
