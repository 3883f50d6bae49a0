/*
 * MyBatis-Plus mapper for RaFieldDetail with one bulk delete keyed by a list of field ids, which
 * returns the affected-row count.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RaFieldDetailCustomMapper extends BaseMapper<RaFieldDetail> {
    int deleteByFieldIds(@Param("fieldIds") List<Long> fieldIds);
}
