/*
 * MyBatis mapper for SysMonitorPro records with Long keys, adding two lookups that take an Integer
 * id.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.SysMonitorPro;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface SysMonitorProMapper extends GenericMapper<SysMonitorPro, Long> {
    SysMonitorPro selectCountPro(Integer id);

    String selectUrl(Integer id);
}
