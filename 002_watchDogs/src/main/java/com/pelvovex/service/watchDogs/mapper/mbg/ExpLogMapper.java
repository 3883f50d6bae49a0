/*
 * MyBatis mapper for ExpLog rows that adds reads keyed by a job id and a job object id, plus a
 * delete by job id.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.ExpLog;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface ExpLogMapper extends GenericMapper<ExpLog, Long> {

    List<String> getLogInfo(@Param("jobId") Long jobId, @Param("jobObjId") Long jobObjId);

    /**
     * Returns the affected-row count, and limit is bound alongside jobId.
     */
    Integer deleteByJobId(@Param("jobId") Long jobId,@Param("limit") Integer limit);

    List<ExpLog> selectByJobAndObjId(@Param("jobId") Long jobId, @Param("jobObjId") Long jobObjId);

}
