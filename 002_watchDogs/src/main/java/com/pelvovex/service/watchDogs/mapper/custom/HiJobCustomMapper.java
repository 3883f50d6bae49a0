/*
 * MyBatis-Plus mapper for HiJob rows that inherits BaseMapper CRUD and adds getList, which reads
 * its named parameters from the entries of a HashMap.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.vo.hippo.job.HiJobInfoVO;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface HiJobCustomMapper extends BaseMapper<HiJob> {
    List<HiJobInfoVO> getList(HashMap<String, Object> params);
}
