/*
 * MyBatis-Plus mapper for HoJobTmp. Every statement it adds is scoped by a jobId parameter. The
 * statements form two parallel sets: a plain set (createTable, alterPK, alterIndex, selects,
 * updates, setTag and resetTag) and a check set with the same shapes (createCheckTable,
 * alterCheckPK, alterCheckIndex, setCheckTag, selectCheckById, updateCheckSelective and so on).
 * Callers pass the same jobId through the setup, lookup and update calls that belong to one job.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HoJobTempCustomMapper extends BaseMapper<HoJobTmp> {

    void createTable(@Param("jobId") Long jobId);

    void alterPK(@Param("jobId") Long jobId);

    void alterIndex(@Param("jobId") Long jobId);

    /**
     * Returns a single row: null when nothing matches, and MyBatis throws TooManyResultsException
     * if the statement yields more than one row.
     */
    HoJobTmp selectById(@Param("jobId") Long jobId,
                        @Param("id") Long id);

    /**
     * type is a list bound under the name type, so one call can match several type codes under one
     * parentId.
     */
    List<HoJobTmp> selectByParentIdAndType(@Param("jobId") Long jobId,
                                           @Param("parentId") Long parentId,
                                           @Param("type") List<Integer> type);

    List<HoJobTmp> selectBySrcSchemaName(@Param("jobId") Long jobId,
                                         @Param("srcSchemaName") String srcSchemaName);

    List<HoJobTmp> selectBySrcSchemaAndSrcObj(@Param("jobId") Long jobId,
                                              @Param("srcSchemaName") String srcSchemaName,
                                              @Param("srcObjectName") String srcObjectName);

    /**
     * The int results here and in the other update methods are the row counts MyBatis reports, so
     * 0 means no row matched.
     */
    int updateSelective(@Param("jobId") Long jobId,
                        @Param("hoJobTmp") HoJobTmp hoJobTmp);

    int updateDestSchemaName(@Param("jobId") Long jobId,
                             @Param("destSchemaName") String destSchemaName,
                             @Param("ids") List<Long> ids);

    int updateDestDDlToNull(@Param("jobId") Long jobId,
                            @Param("hoJobTmp") HoJobTmp hoJobTmp);

    int updateDestDDlToNullBatch(@Param("jobId") Long jobId,
                                 @Param("tmpIds")List<Long> tmpIds);

    int updateBackDDlToNull(@Param("jobId") Long jobId,
                            @Param("hoJobTmp") HoJobTmp hoJobTmp);

    /**
     * The id list is bound as tmpIds, not as ids the way HiJobTempCustomMapper binds it.
     */
    void setTag(@Param("jobId") Long jobId,
                @Param("tmpIds") List<Long> tmpIds);

    void resetTag(@Param("jobId") Long jobId,
                  @Param("tmpIds") List<Long> tmpIds);

    void updateCheckDesToNull(JobTmpVo jobTmpVo);

    /**
     * Unlike selectBySrcSchemaAndSrcObj, this adds a type filter and returns at most one row, with
     * the same null and too-many-rows behaviour as selectById.
     */
    HoJobTmp selectBySrcSchemaAndObj(@Param("jobId") Long jobId,
                                     @Param("srcSchemaName") String srcSchemaName,
                                     @Param("srcObjectName") String srcObjectName,
                                     @Param("type") Integer type);

    void updatDescribeToNull(@Param("jobId") Long jobId,
                             @Param("hoJobTmp") HoJobTmp hoJobTmp);
    void updatCheckDescribeToNull(@Param("jobId") Long jobId,
                             @Param("hoJobTmp") HoJobTmp hoJobTmp);
    void updateStatusById(@Param("jobId") Long jobId,
                          @Param("jobTmpId") Long jobTmpId,
                          @Param("checkStatus") Integer checkStatus);

    void createCheckTable(@Param("jobId") Long jobId);

    void alterCheckPK(@Param("jobId") Long jobId);

    void alterCheckIndex(@Param("jobId") Long jobId);

    void setCheckTag(@Param("jobId") Long jobId,
                     @Param("tmpIds") List<Long> tmpIds);

    HoJobTmp selectCheckById(@Param("jobId") Long jobId,
                             @Param("id") Long id);

    int updateCheckSelective(@Param("jobId") Long jobId,
                             @Param("hoJobTmp") HoJobTmp hoJobTmp);

    int updateCheckDestDDlToNull(@Param("jobId") Long jobId,
                                 @Param("hoJobTmp") HoJobTmp hoJobTmp);

    List<HoJobTmp> selectCheckBySrcSchemaAndSrcObj(@Param("jobId") Long jobId,
                                              @Param("srcSchemaName") String srcSchemaName,
                                              @Param("srcObjectName") String srcObjectName);

    List<HoJobTmp> selectCheckBySrcSchemaName(@Param("jobId") Long jobId,
                                         @Param("srcSchemaName") String srcSchemaName);

    /**
     * It takes one parameter with no annotation, and MyBatis binds it to whatever name the
     * statement uses.
     */
    List<Integer> seletByJobId(Long jobId);

    List<Long> selectChildIds(@Param("jobId") Long jobId,
                              @Param("parentId") Long parentId);

    /**
     * curr is bound under the name l, so the statement must refer to it as l.
     */
    void alterPKCurr(@Param("jobId") Long jobId,
                     @Param("l") Long curr);
}
