/*
 * Maps MoAudit rows keyed by Long. It looks them up by actualId, userType and userName, deletes by
 * actualId and userType, and updates from a whole entity.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoAudit;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoAuditMapper extends GenericMapper<MoAudit, Long> {

	MoAudit getLoginData(@Param("actualId") Long actualId, @Param("userType")Integer userType, @Param("userName") String userName);

    MoAudit selectOneInfo(MoAudit entity);

	MoAudit getData(@Param("actualId")Long actualId, @Param("userType")Integer userType, @Param("userName")String userName);

	/**
	 * The Integer result is the affected-row count that MyBatis reports for the delete.
	 */
	Integer deleteByActualId(@Param("actualId") Long actualId, @Param("userType") Integer userType);

	void update(MoAudit entity);
}
