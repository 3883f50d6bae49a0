/*
 * A MyBatis mapper for HoTableExpArg keyed by Long that adds nothing to the inherited generic
 * operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoTableExpArg;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoTableExpArgMapper extends GenericMapper<HoTableExpArg, Long> {
}
