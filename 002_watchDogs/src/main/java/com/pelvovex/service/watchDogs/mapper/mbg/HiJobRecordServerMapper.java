/*
 * MyBatis mapper for HiJobRecordServer, with a delete by one job record id and a select over many.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HiJobRecordServer;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HiJobRecordServerMapper extends GenericMapper<HiJobRecordServer, Long> {

    void deleteByJobRecordId(@Param("jobRecordId") Long jobRecordId);

    /**
     * The Java name differs, but statements see the list as recordIdList.
     */
    List<HiJobRecordServer> selectByRecordIds(@Param("recordIdList") List<Long> RecordIdList);
}
