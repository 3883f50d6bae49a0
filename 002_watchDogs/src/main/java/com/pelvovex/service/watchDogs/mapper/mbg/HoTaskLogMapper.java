/*
 * Maps HoTaskLog rows keyed by Long, with log-text lookups by job task, paged reads and bulk
 * deletion by a list of job task ids.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoTaskLog;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoTaskLogMapper extends GenericMapper<HoTaskLog, Long> {
	List<String> getLogInfo(Long jobTaskId);

	List<String> getCheckLogInfo(Long jobTaskId);

	/**
	 * The three values reach the statement as jobTmpTaskId, logId and size, whatever the caller's
	 * own names.
	 */
	List<HoTaskLog> page(@Param("jobTmpTaskId") Long jobTmpTaskId, @Param("logId") Long logId, @Param("size") Long size);

	void deleteByJobTaskIds(@Param("ids") List<Long> ids);
}
