/*
 * Declares the MyBatis mapper for HoJobTmpTask rows keyed by Long, binding each method by name to
 * a mapped statement. Most calls address rows by a job task id, sometimes narrowed by a job tmp id
 * or a list of them, and the @Param names here are what the statements must use.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoJobTmpTaskMapper extends GenericMapper<HoJobTmpTask, Long> {

	void deleteCheckAll(List<Long> taskIdList);

	void deleteAll(List<Long> taskIdList);

	/**
	 * The statement reads the task's fields through the hoJobTmpTask prefix, and
	 * updateByIdException binds the same three names.
	 */
	void updateById(@Param(value = "hoJobTmpTask") HoJobTmpTask hoJobTmpTask, @Param(value = "checkStatus") Integer checkStatus, @Param(value = "date") Date date);

	List<Integer> selectByJobTmpID(@Param(value = "jobTaskId") Long jobTaskId, @Param(value = "jobTmpId") Long jobTmpId);

	/**
	 * A single-object result is null when no row matches, and MyBatis throws if more than one row
	 * does.
	 */
	HoJobTmpTask selectJobTmpTask(@Param(value = "jobTaskId") Long jobTaskId, @Param(value = "jobTmpId") Long jobTmpId);

	void updateFiledToNull(@Param(value = "jobTaskId") Long jobTaskId, @Param(value = "jobTmpId") Long jobTmpId);

	List<HoJobTmpTask> taskResultByTaskId(Long taskId);

	List<HoJobTmpTask> selectByJobTmpIdAndJobTaskId(@Param(value = "hoJobTmpTask") HoJobTmpTask hoJobTmpTask, @Param(value = "hoJobTmpList") List<HoJobTmp> hoJobTmpList);

	void updateByIdException(@Param(value = "hoJobTmpTask") HoJobTmpTask hoJobTmpTask, @Param(value = "checkStatus") Integer checkStatus, @Param(value = "date") Date date);

	List<HoJobTmpTask> selectList(@Param(value = "jobTaskId") Long jobTaskId,@Param(value = "jobTmpIds") List<Long> jobTmpIds);

	List<HoJobTmpTask> selectListByTaskIdList(@Param(value = "jobTaskIdList") List<Long> jobTaskIdList);

	List<HoJobTmpTask> selectListWithType(@Param("jobTaskId") Long jobTaskId);

	Long getTotalWriteCount(@Param("jobTaskId") Long jobTaskId);

	List<HoJobTmpTask> getTotalWriteInfo(@Param("jobTaskId") Long jobTaskId);

	void updateStatus(@Param("jobTaskId") Long jobTaskId, @Param("sourceStatus") Integer sourceStatus, @Param("targetStatus") Integer targetStatus);

	/**
	 * The statement sees these arguments as jobTaskId and keyWord, not as their Java names id and
	 * typeCode.
	 */
	List<String> getType(@Param("jobTaskId") Long id, @Param("keyWord") String typeCode);

	void updateDDL(@Param("jobTaskId") Long jobTaskId, @Param("jobTmpId") Long jobTmpId, @Param("sql") String sql);

	void updateStatusById(@Param("id") Long id, @Param("status") Integer status, @Param("date") Date date);

	List<HoJobTmpTask> selectJobTmpTaskLogList(@Param("jobTaskId") Long jobTaskId, @Param("jobTmpId") Long jobTmpId);
}
