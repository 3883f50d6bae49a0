/*
 * MyBatis mapper for RaUser records; all operations come from the generic Long-keyed base.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaUser;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RaUserMapper extends GenericMapper<RaUser, Long> {
}
