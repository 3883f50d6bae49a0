/*
 * Declares one MyBatis query, getDatabaseInfo, which returns an untyped Object result.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AuditCustomMapper {

    Object getDatabaseInfo();
}
