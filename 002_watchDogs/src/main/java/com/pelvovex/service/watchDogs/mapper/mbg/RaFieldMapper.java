/*
 * MyBatis mapper for RaField records, inheriting generic operations keyed by Long and adding one
 * lookup.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaField;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RaFieldMapper extends GenericMapper<RaField, Long> {
    Integer selectByNameType(RaField field);
}
