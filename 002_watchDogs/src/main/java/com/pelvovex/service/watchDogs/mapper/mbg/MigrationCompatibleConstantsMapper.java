/*
 * A MyBatis mapper for MigrationCompatibleConstants keyed by Long that uses only the inherited
 * generic operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MigrationCompatibleConstantsMapper extends GenericMapper<MigrationCompatibleConstants, Long> {
}
