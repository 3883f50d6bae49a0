/*
 * A MyBatis mapper for MoDbHub keyed by Long, relying only on inherited generic operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoDbHub;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDbHubMapper extends GenericMapper<MoDbHub, Long> {
}
