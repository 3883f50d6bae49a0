/*
 * A MyBatis mapper for MoDBScript keyed by Long, relying only on inherited generic operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoDBScript;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDBScriptMapper extends GenericMapper<MoDBScript, Long> {
}
