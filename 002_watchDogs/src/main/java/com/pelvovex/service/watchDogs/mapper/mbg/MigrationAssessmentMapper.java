/*
 * Maps MigrationAssessment rows keyed by Long and adds checkDdl, which passes one DDL string as
 * ddl and returns a String result.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MigrationAssessmentMapper extends GenericMapper<MigrationAssessment, Long> {
    /**
     * 返回原ddl语句能替代的ddl语句，不能替代的话返回null
     *
     * @param ddl ddl语句
     * @return 返回原ddl语句能替代的ddl语句，不能替代的话返回null
     */
    String checkDdl(@Param("ddl") String ddl);
}
