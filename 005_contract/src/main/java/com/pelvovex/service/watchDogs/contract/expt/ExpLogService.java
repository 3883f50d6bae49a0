/*
 * Log access for export jobs: a job and task's log as a ResultResponse, deletion by job id, plus
 * generic ExpLog operations keyed by Long.
 */
package com.pelvovex.service.watchDogs.contract.expt;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.ExpLog;

import org.mybatis.extend.generic.service.GenericService;

public interface ExpLogService  extends GenericService<ExpLog, Long> {
    ResultResponse<?> getLogInfo(Long jobId, Long jobObjId);

    void deleteByJobId(Long jobId);
}
