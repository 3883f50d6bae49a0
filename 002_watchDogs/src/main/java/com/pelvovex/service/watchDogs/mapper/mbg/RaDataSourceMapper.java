/*
 * Maps RaDataSource rows keyed by Long, with a filtered list read from a model and a lookup by a
 * list of ids.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaDataSource;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

/**
 * 数据源表
 */
@Mapper
public interface RaDataSourceMapper extends GenericMapper<RaDataSource, Long> {
    List<RaDataSource> selectAll(@Param("model") RaDataSource model);

    /**
     * The list is bound as list, despite the singular Java name id.
     */
    List<RaDataSource> selectByIds(@Param("list") List<Long> id);
}
