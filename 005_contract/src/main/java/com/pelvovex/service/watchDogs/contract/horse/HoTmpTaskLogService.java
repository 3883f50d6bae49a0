/*
 * Declares saving, status updates, batch writes and interruption for Long-keyed HoTmpTaskLog
 * records. batchSaveOrUpdate takes HoJobTmp entries plus a job id, while batchUpdate and
 * batchInsertCustom take HoTmpTaskLog rows directly.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoTmpTaskLog;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HoTmpTaskLogService extends GenericService<HoTmpTaskLog, Long> {

    void batchSaveOrUpdate(List<HoJobTmp> jobTmpList, Long jobTaskId);

    void updateStatus(Long jobTaskId, Long jobTmpId, Integer status);

    void batchUpdate(List<HoTmpTaskLog> hoTmpTaskLogs);

    void batchInsertCustom(List<HoTmpTaskLog> insertTaskLog);

    void interrupt(Long jobTaskId);
}
