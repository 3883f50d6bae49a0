/*
 * MyBatis-Plus mapper for HiJobTmp. Every statement it adds takes a jobId, covering table setup
 * (create, primary key, index), truncate and drop, batch insert, reading all rows, and setting or
 * clearing tags over an id list.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvovex.service.watchDogs.data.model.HiJobTmp;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HiJobTempCustomMapper extends BaseMapper<HiJobTmp> {
    void createTable(@Param("jobId") Long jobId);

    void alterPK(@Param("jobId") Long jobId);

    void alterIndex(@Param("jobId") Long jobId);

    void truncateTable(@Param("jobId") Long jobId);

    void dropTable(@Param("jobId") Long jobId);

    /**
     * Returns the affected-row count that MyBatis reports for the whole batch.
     */
    int insertBatch(@Param("list") List<HiJobTmp> list,
                    @Param("jobId") Long jobId);

    List<HiJobTmpVo> selectAll(@Param("jobId") Long jobId);

    void resetTag(@Param("jobId") Long jobId,
                  @Param("ids") List<Long> ids);

    void setTag(@Param("jobId") Long jobId,
                @Param("ids") List<Long> ids);
}
