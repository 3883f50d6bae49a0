/*
 * Reads a task's log as a List of String and offers two parameterless bulk deletions, on top of
 * generic HoTaskLog operations keyed by Long.
 */
package com.pelvovex.service.watchDogs.contract.check;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoTaskLog;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HoCheckTaskLogService extends GenericService<HoTaskLog, Long> {
    List<String> getLogInfo(Long jobTmpTaskId);

    ResultResponse<?> deleteAll();

    ResultResponse<?> deleteCheckAll();
}
