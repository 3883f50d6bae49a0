/*
 * MyBatis mapper for RaFieldType records with Long keys, adding a list query driven by a map of
 * named parameters.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaFieldType;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RaFieldTypeMapper extends GenericMapper<RaFieldType, Long> {
    List<RaFieldType> selectListPage(HashMap<String, Object> params);
}
