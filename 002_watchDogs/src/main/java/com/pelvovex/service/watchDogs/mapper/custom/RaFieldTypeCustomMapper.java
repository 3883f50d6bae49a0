/*
 * MyBatis-Plus mapper for RaFieldType that adds a paged select whose HashMap keys the statement
 * reads by name.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.RaFieldType;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RaFieldTypeCustomMapper extends BaseMapper<RaFieldType> {
    List<RaFieldType> selectListPage(HashMap<String, Object> params);
}
