/*
 * MyBatis-Plus mapper for RaField that adds a map-filtered select and a total count, which takes a
 * RaField bound as "model" as its filter.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.RaField;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RaFieldCustomMapper extends BaseMapper<RaField> {
    List<RaField> selectList(Map<String, Object> search);

    Integer selectTotal(@Param("model") RaField search);

}
