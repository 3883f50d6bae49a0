/*
 * MyBatis mapper for HoJobTmp rows grouped by job id. Most reads take a jobId. Many have a "Check"
 * twin with the same signature, such as getJobCheckTmpList, jobCheckTmpTagList, globalCheckUpdate
 * and selectCheckIndex, so the two families run in parallel. dropTable and dropCheckTable each
 * take one id. Several methods bind a Java parameter under a different name, so a statement must
 * follow the @Param value, not the Java name.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryJobTaskVo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoJobTmpMapper extends GenericMapper<HoJobTmp, Long> {

    List<HoJobTmp> getJobTmpList(HashMap<String, Object> params);

    List<HoJobTmp> jobTmpTagList(Long jobId);

    List<HoJobTmp> queryTagList(Long jobId);

    List<HoJobTmp> getJobTmpTag(Long jobId);

    List<HoJobTmp> newGetJobTmpTag(@Param("jobId") Long jobId, @Param("tmpIds") List<Long> tmpIds);

    List<HoJobTmp> getJobTag(Long jobId);

    List<HoJobTmp> findAllIndex(@Param("jobId") Long jobId);

    /**
     * Takes both a parent id list and a type list, bound as pidList and typeList.
     */
    List<HoJobTmp> findByPidAndType(@Param("jobId") Long jobId, @Param("pidList") List<Long> pidList, @Param("typeList") List<Integer> typeList);

    List<HoJobTmp> selectIndex(@Param("jobId") Long jobId, @Param("id") Long id);

    List<HoJobTmp> selectPartitionAndSub(@Param("jobId") Long jobId, @Param("id") Long id);

    void dropTable(Long id);

    List<HoJobTmp> selectAll(Long id);

    List<HoJobTmp> selectDestSchemaListOnTag(Long id);

    /**
     * The Java id parameter is bound as "jobId".
     */
    List<JobTmpVo> selectTableTrows(@Param("jobId") Long id, @Param("column") String column, @Param("order") String order);

    List<HoJobTmp> getJobTaskList(@Param("jobId") Long jobId, @Param("column") String column, @Param("order") String order, @Param("type") String type, @Param("name") String name);

    /**
     * Shares the QueryJobTaskVo and its "param" prefix with getJobTaskListByConditions, which
     * gives a total and its page.
     */
    Long queryJobTaskCount(@Param("param") QueryJobTaskVo param);

    List<HoJobTmp> getJobTaskListByConditions(@Param("param") QueryJobTaskVo param);

    void globalUpdate(JobTmpVo jobTmpVo);

    List<HoJobTmp> queryBySchema(@Param("jobId") Long jobId, @Param("id") Long id,@Param("type") Integer type);

    int insertJobTmp(JobTmpVo jobTmpVo);

    int updateById(JobTmpVo jobTmpVo);

    List<String> getType(@Param("jobId") Long id, @Param("keyword") String keyword);

    List<JobTmpVo> selectCheckTableTrows(@Param("jobId") Long id, @Param("column") String column, @Param("order") String order);

    /**
     * The bindings cross over: the Java id becomes "jobId" and the Java objId becomes "id".
     */
    List<HoJobTmp> getForeignById(@Param("jobId") Long id,@Param("id") Long objId);

    void dropCheckTable(Long id);

    HoJobTmp selectRows(Long objId);

    List<HoJobTmp> selectCheckAll(Long id);

    List<HoJobTmp> getJobCheckTmpList(HashMap<String, Object> params);

    List<HoJobTmp> jobCheckTmpTagList(Long jobId);

    List<HoJobTmp> getJobCheckTaskList(@Param("jobId") Long jobId, @Param("column") String column, @Param("order") String order, @Param("type") String type, @Param("name") String name);

    void globalCheckUpdate(JobTmpVo jobTmp);

    List<HoJobTmp> selectCheckIndex(@Param("jobId") Long jobId, @Param("id") Long id);

    List<String> getCheckType(@Param("jobId") Long id, @Param("keyword") String keyword);

    List<HoJobTmp> getJobCheckTmpTag(Long jobId);

    List<HoJobTmp> newGetJobCheckTmpTag(@Param("jobId") Long jobId, @Param("tmpIds") List<Long> tmpIds);

    HoJobTmp selectCheckRows(Long objId);

    /**
     * The list arrives as "tmpIds", matching newGetJobTmpTag.
     */
    List<HoJobTmp> queryInfoByIds(@Param("jobId") Long jobId, @Param("tmpIds") List<Long> list);

    /**
     * Returns an int count, whereas PermissionTmpMapper's batchInsertAll returns void.
     */
    int batchInsertAll(@Param("jobId") Long jobId, @Param("list") List<JobTmpVo> jobTmpVos);

    List<Long> queryTagIdBySchemaNameList(@Param("jobId") Long jobId,@Param("schemaNameList") List<String> schemaNameList);

    List<HoJobTmp> querySchemaByJobId(@Param("jobId") Long jobId, @Param("type") Integer type);

    void globalUpdateSchema(JobTmpVo jobTmp);

    void copyJobTmpData(@Param("sourceJobId") Long sourceJobId, @Param("targetJobId") Long targetJobId);

    void resetStatus(@Param("jobId") Long jobId);

    /**
     * A boxed Long, so an empty result comes back as null.
     */
    Long getTableRowCount(@Param("jobId") Long jobId);

    /**
     * Returns a primitive long, so the statement must yield a value, because MyBatis rejects a
     * null result for a primitive return type.
     */
    long selectCurr(Long jobId);
}
