/*
 * Maps PermissionSql rows keyed by Long and scoped by a job id and tmp ids, with a batch insert,
 * lookups and deletions.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.PermissionSql;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface PermissionSqlMapper extends GenericMapper<PermissionSql, Long> {

	/**
	 * The Java names jobTaskId and jobTmpId reach the statement as jobId and tmpId, and the
	 * methods below rename their arguments the same way.
	 */
	List<PermissionSql> getByTmpId(@Param("jobId") Long jobTaskId, @Param("tmpId") Long jobTmpId);

	void batchInsertAll(@Param("list") List<PermissionSql> permissionSqlList);

	void deleteByJobId(@Param("jobId") Long id);

	List<PermissionSql> getByTmpIdList(@Param("jobId") Long taskId, @Param("tmpIdList") List<Long> tmpIdList);

	void deleteByTmpIdList(@Param("jobId") Long jobTaskId, @Param("tmpIdList") List<Long> tmpIdList);
}
