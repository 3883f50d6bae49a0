/*
 * MyBatis mapper for HiJob that has only the generic Long-keyed operations it inherits.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HiJob;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HiJobMapper extends GenericMapper<HiJob, Long> {
}
