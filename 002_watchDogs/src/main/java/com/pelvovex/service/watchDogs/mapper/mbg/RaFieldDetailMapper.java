/*
 * Maps RaFieldDetail rows keyed by Long, and both queries return RaFieldDetailVo lists filtered by
 * a RaFieldDetail model.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;
import com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail.RaFieldDetailVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

/**
 * 字段细览表
 */
@Mapper
public interface RaFieldDetailMapper extends GenericMapper<RaFieldDetail, Long> {
    List<RaFieldDetailVo> selectAll(RaFieldDetail model);

    List<RaFieldDetailVo> selectByTypeName(RaFieldDetail model);
}
