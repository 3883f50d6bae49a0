/*
 * Serves the log lines written for one job run. Both lookups build an example record whose only
 * set field is jobRecordId, so they return every log row of that run. getJobRecordLogList wraps
 * the rows in a success response for callers. selectByRecordId returns the raw list, which
 * HiJobRecordServiceImpl.finish scans for ERROR entries.
 */
package com.pelvovex.service.watchDogs.service.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordLogService;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordLog;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordLogMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HiJobRecordLogServiceImpl extends GenericServiceImpl<HiJobRecordLog, Long, HiJobRecordLogMapper> implements HiJobRecordLogService {

    @Autowired
    private HiJobRecordLogMapper hiJobRecordLogMapper;

    /**
     * Hands the injected mapper to the inherited generic methods, such as select, that this class
     * calls.
     */
    @Override
    public HiJobRecordLogMapper getGenericMapper() {
        return hiJobRecordLogMapper;
    }

    public ResultResponse<?> getJobRecordLogList(Long jobRecordId) {
        HiJobRecordLog hiJobRecordLog = new HiJobRecordLog();
        hiJobRecordLog.setJobRecordId(jobRecordId);
        // No ordering is applied here, so rows come back in whatever order the query yields.
        return ResultResponse.success(select(hiJobRecordLog));
    }

    @Override
    public List<HiJobRecordLog> selectByRecordId(Long recordId) {
        HiJobRecordLog record = new HiJobRecordLog();
        record.setJobRecordId(recordId);
        return hiJobRecordLogMapper.select(record);
    }
}
