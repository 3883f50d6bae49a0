/*
 * MyBatis mapper for HiJobRecordLog that adds nothing to the inherited Long-keyed generic
 * operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HiJobRecordLog;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HiJobRecordLogMapper extends GenericMapper<HiJobRecordLog, Long> {
}
