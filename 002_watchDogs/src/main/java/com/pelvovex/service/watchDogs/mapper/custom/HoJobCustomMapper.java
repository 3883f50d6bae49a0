/*
 * MyBatis-Plus mapper for HoJob that adds two list queries, getList and getCheckList; each takes
 * its named parameters as HashMap entries and returns JobInfoVO rows.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobInfoVO;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface HoJobCustomMapper extends BaseMapper<HoJob> {
    List<JobInfoVO> getList(HashMap<String, Object> params);

    List<JobInfoVO> getCheckList(HashMap<String, Object> params);
}
