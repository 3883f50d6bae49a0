/*
 * Maps MoDbActual rows keyed by Long, with a lookup by detail resource, a cluster list and a
 * monitor update keyed by primary key.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoDbActual;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDbActualMapper extends GenericMapper<MoDbActual, Long> {
    /**
     * The result is an Integer, so a missing value comes back as null rather than 0.
     */
    Integer selectByDetailResource(Long resourceId);

    /**
     * 查询资源服务和资源的集群列表
     * @return
     */
    List<MoDbActual> getClusterList();

    /**
     * 隐藏字段当图标
     * @param mda
     * @return
     */
    int updateMonitorByPrimaryKey(@Param("mda") MoDbActual mda);


}
