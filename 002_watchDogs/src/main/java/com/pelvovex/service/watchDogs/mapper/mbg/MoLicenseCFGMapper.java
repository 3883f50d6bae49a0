/*
 * Maps MoLicenseCFG rows keyed by Long, and selectByParam reads its criteria from the model prefix
 * to return one row.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoLicenseCFG;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoLicenseCFGMapper extends GenericMapper<MoLicenseCFG, Long> {
	MoLicenseCFG selectByParam(@Param("model") MoLicenseCFG moLicenseCFG);
}
