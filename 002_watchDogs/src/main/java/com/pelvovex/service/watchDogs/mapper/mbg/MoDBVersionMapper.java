/*
 * A MyBatis mapper for MoDBVersion keyed by Long, relying only on inherited generic operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoDBVersion;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDBVersionMapper extends GenericMapper<MoDBVersion, Long> {
}
