/*
 * Maps MoAuditMask rows keyed by String rather than Long, with one query that lists masks for a
 * given level.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoAuditMask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoAuditMaskMapper extends GenericMapper<MoAuditMask, String> {

	List<MoAuditMask> getListByLevel(@Param("level") Integer level);
}
