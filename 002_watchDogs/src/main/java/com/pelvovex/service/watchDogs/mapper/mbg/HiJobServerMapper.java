/*
 * MyBatis mapper for HiJobServer that adds a delete by job id, which returns the affected-row
 * count, and a single String read per job.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HiJobServer;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HiJobServerMapper extends GenericMapper<HiJobServer, Long> {

    Integer deleteByJobId(@Param("jobId") Long jobId);

    String getSqlCommandLineByJobId(@Param("jobId") Long jobId);
}
