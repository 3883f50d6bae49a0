/*
 * A MyBatis mapper for MoDepartment keyed by Long that adds nothing to the generic operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoDepartment;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDepartmentMapper extends GenericMapper<MoDepartment, Long> {
}
