/*
 * Mapper over MoDbHub built on GenericMapper with Long ids; pageList takes HashMap entries as
 * named parameters, and selectName reads the properties of the MoDbHub passed in.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.vo.monkey.DbVersionsVo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDbHubCustomMapper extends GenericMapper<MoDbHub, Long> {
    List<DbVersionsVo> pageList(HashMap<String, Object> params);

    List<DbVersionsVo> selectName(MoDbHub dbHub);
}
