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

    List<HoJobTmp> selectByParentIdAndType(Long jobId, Long tmpId, List<Integer> objectTypes);

    List<HoJobTmp> selectBySrcSchemaName(Long jobId, String srcSchemaName);

    List<HoJobTmp> selectBySrcSchemaAndSrcObj(Long jobId, String srcSchemaName, String srcObjName);

    /**
     * The update methods and insertSelective return a plain int rather than a ResultResponse.
     */
    int updateSelective(Long jobId, HoJobTmp hoJobTmp);

    int updateDestDDlToNull(Long jobId, HoJobTmp hoJobTmp);

    int updateBackDDlToNull(Long jobId, HoJobTmp hoJobTmp);

    void success(Long jobId, Long tmpId);

    void fail(Long jobId, Long tmpId);

    int insertSelective(JobTmpVo jobTmpVo);

    List<HoJobTmp> listTagObject(Long jobId);

    List<HoJobTmp> jobTmpTagList(Long jobId);

    /**
     * collect is a List of Long values scoped by the job id.
     */
    List<HoJobTmp> newGetJobTmpTag(Long jobId, List<Long> collect);

    List<HoJobTmp> selectIndex(Long jobId, Long tmpId);

    List<HoJobTmp> selectPartitionAndSub(Long jobId, Long tmpId);

    ResultResponse<?> update(JobTmpVo jobTmpVo);

    ResultResponse<?> schemaCheck(Long jobId, String srcSchemaName);

    ResultResponse<?> schemaCreate(Long jobId, String srcSchemaName);

    ResultResponse<?> schemaAllCheck(Long jobId);

    void setTag(Long jobId, List<Long> tmpIds);

    void resetTag(Long jobId, List<Long> tmpIds);

    ResultResponse<?> checkUpdate(JobTmpVo jobTmpVo);

    ResultResponse<?> checkSchemaCheck(Long jobId, String srcSchemaName);

    ResultResponse<?> checkSchemaCreate(Long jobId, String srcSchemaName);

    ResultResponse<?> checkSchemaAllCheck(Long jobId);

    /**
     * status is a Long here, not the Integer used by the export services' status updates.
     */
    void updateCheckStatusById(Long jobId, Long tmpId, Long status);

    HoJobTmp selectRows(Long jobId);
}
