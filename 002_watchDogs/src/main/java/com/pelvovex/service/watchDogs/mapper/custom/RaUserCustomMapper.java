/*
 * MyBatis-Plus mapper for RaUser that adds a select whose filters come from the keys of a plain
 * map.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.RaUser;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RaUserCustomMapper extends BaseMapper<RaUser> {

    List<RaUser> selectList(Map<String, Object> params);
}
