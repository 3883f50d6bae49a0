/*
 * Defines lookups of HiJobRecordLog entries by record id: getJobRecordLogList wraps the result in
 * a ResultResponse, and selectByRecordId returns the bare list.
 */
package com.pelvovex.service.watchDogs.contract.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordLog;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HiJobRecordLogService extends GenericService<HiJobRecordLog, Long> {

    ResultResponse<?> getJobRecordLogList(Long jobRecordId);

    List<HiJobRecordLog> selectByRecordId(Long recordId);
}
