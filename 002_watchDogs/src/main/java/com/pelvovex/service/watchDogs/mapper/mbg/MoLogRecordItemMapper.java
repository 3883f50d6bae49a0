/*
 * A MyBatis mapper for MoLogRecordItem keyed by Long that uses only the generic operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoLogRecordItem;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoLogRecordItemMapper extends GenericMapper<MoLogRecordItem, Long> {
}
