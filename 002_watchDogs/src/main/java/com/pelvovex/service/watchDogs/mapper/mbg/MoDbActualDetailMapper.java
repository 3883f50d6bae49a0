/*
 * Maps MoDbActualDetail rows keyed by Long, which hold the client status for a resource. Statuses
 * are written by clientId or by resource id, with or without timestamps, and two variants make the
 * write conditional on the current status. Queries list resources as ClientHubVO and clients as
 * DbClientVO.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.vo.rabbit.link.DbClientVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.prometheus.ClientHubVO;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface MoDbActualDetailMapper extends GenericMapper<MoDbActualDetail, Long> {
	List<ClientHubVO> selectResource();

	List<DbClientVO> selectByMoResource(MoDbActualDetail model);

	/**
	 * For an update statement, MyBatis returns the affected-row count, so a result of 0 means no
	 * row matched clientId.
	 */
	int updateStatusDirectly(@Param("clientId") String clientId, @Param("status") short status, @Param("updateTime") Date updateTime);
	/**
	 * Takes six values: updateTime is bound as clientUpdateTime, status is an Integer and
	 * clientStatus is a Short.
	 */
	void updateClientStatusByClientId(@Param(value = "tryReconnStatus") Integer tryReconnStatus, @Param(value = "status") Integer status, @Param(value = "clientStatus") Short clientStatus, @Param(value = "clientId") String clientId, @Param(value = "clientUpdateTime") Date updateTime, @Param(value = "lastClientUpdateTime") Date lastClientUpdateTime);
	/**
	 * resourceId is bound as id, and the argument order differs from updateClientStatusByClientId,
	 * so check each position when calling.
	 */
	void scheduleUpdate(@Param(value = "status") Integer status, @Param(value = "clientStatus") Short clientStatus, @Param(value = "id") Long resourceId, @Param(value = "clientUpdateTime") Date clientUpdateTime, @Param(value = "resourceStatus") Integer resourceStatus, @Param(value = "tryReconnStatus") Integer tryReconnStatus, @Param(value = "lastClientUpdateTime") Date lastClientUpdateTime);

	/**
	 * Same status change by clientId as updateStatusDirectly, but with no timestamp argument.
	 */
	int updateClientStatus(@Param("clientId") String clientId, @Param("status") short status);
	/**
	 * port is bound as clientPort, and the int result is whatever the statement returns.
	 */
	int alreadyUrlAndClientPort(@Param(value = "resourceId")Long resourceId, @Param(value = "clientPort")String port);
	
	/**
	 * 带条件更新Agent状态（仅当状态不同时更新，防止无效写入）
	 */
	int updateStatusIfChanged(@Param("clientId") String clientId, 
							  @Param("status") short status, 
							  @Param("updateTime") Date updateTime);
	
	/**
	 * 使用CAS方式更新Agent状态（原子操作）
	 */
	int casUpdateStatus(@Param("clientId") String clientId,
						@Param("expectedStatus") short expectedStatus,
						@Param("newStatus") short newStatus,
						@Param("updateTime") Date updateTime);
}
