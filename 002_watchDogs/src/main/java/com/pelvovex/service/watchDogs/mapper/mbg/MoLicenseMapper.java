/*
 * An empty MyBatis mapper that extends nothing and declares no operations.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MoLicenseMapper{
	
}
