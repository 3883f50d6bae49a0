/*
 * Per-job access to HoJobTmp entries. Every method takes the job id explicitly, and unlike its
 * sibling services this interface extends no GenericService. Entries are selected by id, parent
 * and object types, schema or object name, and by tag. They are updated, tagged or untagged in
 * batches, and marked successful or failed.
 */
package com.pelvovex.service.watchDogs.contract.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;

import java.util.List;

public interface HoCheckTempService  {
    void createTable(Long jobId);

    HoJobTmp selectById(Long jobId, Long tmpId);

    List<HoJobTmp> selectByParentIdAndType(Long jobId, Long parentId, List<Integer> objectTypes);

    List<HoJobTmp> selectBySrcSchemaName(Long jobId, String srcSchemaName);

    List<HoJobTmp> selectBySrcSchemaAndSrcObj(Long jobId, String srcSchemaName, String srcObjectName);

    /**
     * The update methods and insertSelective return a plain int rather than a ResultResponse.
     */
    int updateSelective(Long jobId, HoJobTmp hoJobTmp);

    int updateDestDDlToNull(Long jobId, HoJobTmp hoJobTmp);

    int updateBackDDlToNull(Long jobId, HoJobTmp hoJobTmp);

    void success(Long jobId, Long jobTmpId);

    void fail(Long jobId, Long jobTmpId);

    int insertSelective(JobTmpVo jobTmpVo);

    List<HoJobTmp> listTagObject(Long jobId);

    List<HoJobTmp> jobTmpTagList(Long jobId);

    /**
     * jobTmpIds is a List of Long values scoped by the job id.
     */
    List<HoJobTmp> newGetJobTmpTag(Long jobId, List<Long> jobTmpIds);

    List<HoJobTmp> selectIndex(Long jobId, Long tmpId);

    List<HoJobTmp> selectPartitionAndSub(Long jobId, Long tmpId);

    ResultResponse<?> update(JobTmpVo jobTmpVo);

    ResultResponse<?> schemaCheck(Long jobId, String schemaName);

    ResultResponse<?> schemaCreate(Long jobId, String schemaName);

    ResultResponse<?> schemaAllCheck(Long jobId);

    void setTag(Long jobId, List<Long> tmpIds);

    void resetTag(Long jobId, List<Long> tmpIds);

    ResultResponse<?> checkUpdate(JobTmpVo jobTmpVo);

    ResultResponse<?> checkSchemaCheck(Long jobId, String schemaName);

    ResultResponse<?> checkSchemaCreate(Long jobId, String schemaName);

    ResultResponse<?> checkSchemaAllCheck(Long jobId);

    /**
     * Takes no status: all three arguments are Long ids (job, job task and job tmp).
     */
    void updateCheckStatusById(Long jobId, Long jobTaskId, Long jobTmpId);

    HoJobTmp selectRows(Long jobId);
}
