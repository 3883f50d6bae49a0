/*
 * MyBatis mapper for HoJob that adds fliedBind, which takes an id and a jobId, and updateToNull,
 * keyed by one id.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoJob;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoJobMapper extends GenericMapper<HoJob, Long> {

    void fliedBind(@Param("id") Long id, @Param("jobId") Long jobId);

    void updateToNull(Long id);

}
