/*
 * Maps HoTmpTaskLog rows keyed by Long, with a list read by one job task and several tmp ids, bulk
 * deletion, a detail query and a status change.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoTmpTaskLog;
import com.pelvovex.service.watchDogs.data.vo.horse.log.JobTmpTaskLogVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskDetailRes;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoTmpTaskLogMapper extends GenericMapper<HoTmpTaskLog, Long> {

	List<HoTmpTaskLog> selectList(@Param("jobTaskId") Long jobTaskId,@Param("jobTmpIds") List<Long> jobTmpIds);

	void deleteByJobTaskIds(@Param("jobTaskIds") List<Long> jobTaskIds);

	/**
	 * The VO is exposed under the param prefix, so the statement reads its fields as param
	 * followed by the field name.
	 */
	List<TaskDetailRes> selectTaskDetail(@Param("param")JobTmpTaskLogVo param);

	/**
	 * Takes the same job task id, source status and target status as
	 * HoJobTmpTaskMapper.updateStatus.
	 */
	void updateStatus(@Param("jobTaskId") Long jobTaskId, @Param("sourceStatus") Integer sourceStatus, @Param("targetStatus") Integer targetStatus);
}
