/*
 * MyBatis mapper whose generic base is typed on HoJobTmp, while its own write methods take
 * HiJobTmpVo.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HiJobTmpMapper extends GenericMapper<HoJobTmp, Long> {

    int insert(HiJobTmpVo hiJobTmp);

    int insertSelective(HiJobTmpVo hiJobTmp);

    int update(HiJobTmpVo hiJobTmp);

    int updateByPrimaryKeySelective(HiJobTmpVo hiJobTmp);

    /**
     * Filters are read through the "model" prefix, and rows come back as HiJobTmpVo, not the
     * base's HoJobTmp.
     */
    List<HiJobTmpVo> select(@Param("model") HiJobTmpVo hiJobTmp);
}
