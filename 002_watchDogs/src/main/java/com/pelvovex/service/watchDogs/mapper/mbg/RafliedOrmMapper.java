/*
 * MyBatis mapper for RafliedOrm records, adding two queries that return RaFieldDetailVo lists
 * filtered by type.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;
import com.pelvovex.service.watchDogs.data.model.RafliedOrm;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.RaFieldDetailVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface RafliedOrmMapper extends GenericMapper<RafliedOrm, Long> {
    List<RaFieldDetailVo> selectByType(String value);

    List<RaFieldDetailVo> selectByTypeName(@Param("raFieldDetail") RaFieldDetail raFieldDetail, @Param("databaseType") String databaseType);
}
