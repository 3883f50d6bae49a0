/*
 * MyBatis mapper for HiJobRecord that adds per-job lookups of a single record and of an id, plus a
 * status update.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HiJobRecord;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HiJobRecordMapper extends GenericMapper<HiJobRecord, Long> {

    HiJobRecord getLastRecordByJobId(@Param("jobId") Long jobId);

    HiJobRecord getLastByJobIdAndAutoExec(@Param("jobId") Long jobId);

    Long getLastInsertIdByJobId(@Param("jobId") Long jobId);

    /**
     * Takes status before id, the reverse of most mappers here.
     */
    void updateStatus(@Param("status") Integer status,@Param("id") Long id);
}
