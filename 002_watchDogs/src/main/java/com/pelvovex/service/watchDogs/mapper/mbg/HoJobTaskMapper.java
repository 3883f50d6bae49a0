/*
 * MyBatis mapper for HoJobTask rows and task log views. getTask pages by limit and offset with
 * sort and filter fields. taskInfo, getTaskInfoTotal and getTaskCheckStatusInfoTotal share one
 * taskId, selectType and selectName triple, so a detail list and its totals can use the same
 * filters.
 */
package com.pelvovex.service.watchDogs.mapper.mbg;

import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskCheckStatusInfoTotalVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskInfoTotalVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskLogSelectVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.mybatis.extend.generic.mapper.GenericMapper;

@Mapper
public interface HoJobTaskMapper extends GenericMapper<HoJobTask, Long> {
    /**
     * jobType and status are boxed Integers, so callers may pass null for them.
     */
    List<TaskLogSelectVO> getTask(@Param("limit") Integer limit, @Param("offset") Integer offset, @Param("column") String column, @Param("order") String order, @Param("jobType") Integer jobType, @Param("jobName") String jobName, @Param("status") Integer status);

    List<TaskInfoVO> taskInfo(@Param("taskId") Long taskId, @Param("selectType") String selectType, @Param("selectName") String selectName,@Param("column") String column, @Param("order") String order);

    List<TaskInfoTotalVO> getTaskInfoTotal(@Param("taskId") Long taskId, @Param("selectType") String selectType, @Param("selectName") String selectName);

    HoJobTask queryTask(Long id);

    Integer selectTotal(@Param("model") HoJobTask task);

    List<Long> selectJobTaskId(@Param("jobType") Integer jobType);

    List<TaskCheckStatusInfoTotalVO> getTaskCheckStatusInfoTotal(@Param("taskId") Long taskId, @Param("selectType") String selectType, @Param("selectName") String selectName);

    /**
     * Binds the whole HoJobTmpTask under "hoJobTmpTask", next to separate status and id values.
     */
    void updateByIdException(@Param("hoJobTmpTask") HoJobTmpTask hoJobTmpTask,@Param("status") Integer status,@Param("id") Long id);

    List<JobTaskVo> selectTaskLogInfoByJobId(Long jobId);

    void updateFinishTimeNull(@Param("jobTaskId") Long jobTaskId);

}
