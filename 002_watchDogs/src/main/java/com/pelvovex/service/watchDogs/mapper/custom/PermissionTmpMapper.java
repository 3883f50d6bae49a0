/*
 * MyBatis mapper for PermissionTmp rows that adds job-scoped statements to its Long-keyed generic
 * base. Most methods take a jobId, so each statement works within one job's data. createTable,
 * alterPk, batchInsertAll and dropTable all accept that same id, so a caller can build, fill and
 * remove one job's set in turn. Filter objects are bound under either "params" or "param", and
 * each statement must use the prefix its method declares.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.pelvovex.service.watchDogs.data.dto.horse.PermissionDTO;
import com.pelvovex.service.watchDogs.data.model.PermissionTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.PermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface PermissionTmpMapper extends GenericMapper<PermissionTmp, Long> {
    /**
     * Shares its filter type and binding name with selectCount, so one QueryPermissionTmpVo can
     * drive both a page and its total.
     */
    List<PermissionTmp> selectList(@Param("params") QueryPermissionTmpVo params);

    Integer selectCount(@Param("params") QueryPermissionTmpVo params);

    int update(@Param("params") PermissionTmpVo params);

    void createTable(@Param("jobId") Long jobId);

    void alterPk(@Param("jobId") Long jobId);

    void alterPKCurr(@Param("jobId") Long jobId, @Param("l") Long l);

    void batchInsertAll(@Param("jobId") Long jobId, @Param("list") List<PermissionTmp> list);

    int insertOne(PermissionTmpVo params);

    void dropTable(@Param("jobId") Long jobId);

    /**
     * Bound as "param", not "params", as is its partner getPermissionListByPage.
     */
    Long getPermissionCount(@Param("param") QueryPermissionVo params);

    List<PermissionDTO> getPermissionListByPage(@Param("param") QueryPermissionVo params);

    PermissionTmp selectById(@Param("jobId") Long jobId, @Param("id") Long id);

    List<PermissionTmp> selectByPid(@Param("jobId") Long jobId, @Param("pid") Long pid,@Param("type")  Integer type);

    List<PermissionTmp> selectByPidList(@Param("jobId") Long jobId,  @Param("pidList") List<Long> pidList);

    /**
     * Returns a boxed Long, so an empty result reaches the caller as null.
     */
    Long selectCurr(@Param("jobId") Long jobId);

    void copyJobTmpData(@Param("sourceJobId") Long sourceJobId, @Param("targetJobId") Long targetJobId);

    List<PermissionTmp> selectListAll(@Param("params") PermissionTmpVo params);

    List<PermissionTmp> selectUserList(Long userId);

    List<PermissionTmp> selectByIds(@Param("params") PermissionTmpVo params);

    int updateAllUserPassword(@Param("jobId") Long jobId, @Param("updateList") List<PermissionTmp> updateList);

    void updateStatus(@Param("jobId") Long jobId, @Param("id") Long id, @Param("status") Integer status);

    void deleteByType(@Param("jobId") Long jobId, @Param("type") Integer type);

    void deleteByPidList(@Param("jobId") Long jobId, @Param("pidList") List<Long> pidList);

    void reset(PermissionTmpVo params);

    List<PermissionTmp> getByTypes(@Param("jobId") Long jobId,  @Param("types") List<Integer> types);

    void updateByIds(PermissionTmpVo params);

    Integer getByTypeAndStatusCount(@Param("jobId") Long jobId, @Param("type") Integer type,@Param("statusList")  List<Integer> statusList);

    List<PermissionTmp> getAllUserRole(@Param("jobId") Long jobId);

    void resetStatus(@Param("jobId") Long jobId);
}
