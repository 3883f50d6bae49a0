/*
 * Serves check-task logs. It hands the task-log mapper to the generic base service for its
 * standard operations and reads the log lines of one template task. It also deletes job tasks
 * together with their template tasks in batches.
 */
package com.pelvovex.service.watchDogs.service.check;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskLogService;
import com.pelvovex.service.watchDogs.data.model.HoTaskLog;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoTaskLogMapper;

import java.util.List;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 校验任务日志服务实现层
 *
 */
@Service
public class HoCheckTaskLogServiceImpl extends GenericServiceImpl<HoTaskLog, Long, HoTaskLogMapper> implements HoCheckTaskLogService {


    @Autowired
    private HoTaskLogMapper hoTaskLogMapper;
    @Autowired
    private HoJobTaskMapper hoJobTaskMapper;
    @Autowired
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    /**
     * The generic base service uses this mapper for all of its inherited operations.
     */
    @Override
    public HoTaskLogMapper getGenericMapper() {
        return hoTaskLogMapper;
    }


    @Override
    public List<String> getLogInfo(Long jobTmpTaskId) {
        return hoTaskLogMapper.getCheckLogInfo(jobTmpTaskId);
    }


    public ResultResponse<?> deleteAll() {
        return ResultResponse.success();
    }

    public ResultResponse<?> deleteCheckAll(  ) {
        // The argument 2 selects which job tasks are removed. An empty result returns a failed
        // response instead of success.
        List<Long> ids = hoJobTaskMapper.selectJobTaskId(2);
        if (ids.size()==0){
            return ResultResponse.failed("没有需要删除的数据");
        }
        // 分批删除，每批1000条
        List<List<Long>> idList = Lists.partition(ids, 1000);
        for (List<Long> batch:idList){
            hoJobTaskMapper.deleteByIds(batch);
            hoJobTmpTaskMapper.deleteCheckAll(batch);
         }

        return ResultResponse.success();

    }
}
