/*
 * MyBatis-Plus mapper for RaDataSource that adds a map-driven paged select and a lookup over a
 * list of strings to the CRUD that BaseMapper supplies.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RaDataSourceCustomMapper extends BaseMapper<RaDataSource> {
    List<RaDataSource> selectListPage(Map<String, Object> params);

    List<RaDataSource> findMigration(@Param("list") List<String> list);
}
