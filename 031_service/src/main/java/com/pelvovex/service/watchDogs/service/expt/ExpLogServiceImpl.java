/*
 * Deletes the export log rows of one job, choosing between a single mapper call and a batched loop
 * based on the maximum transaction size reported for the injected DataSource. It also wraps a log
 * lookup by job and object id in a success response, and hands the generic base service its
 * mapper.
 */
package com.pelvovex.service.watchDogs.service.expt;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.DatabaseAwareUtils;
import com.pelvovex.service.watchDogs.contract.expt.ExpLogService;
import com.pelvovex.service.watchDogs.data.model.ExpLog;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpLogMapper;

import javax.sql.DataSource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpLogServiceImpl extends GenericServiceImpl<ExpLog, Long, ExpLogMapper> implements ExpLogService {
    @Autowired
    private ExpLogMapper expLogMapper;
    @Autowired
    private  DataSource dataSource;

    @Override
    public ExpLogMapper getGenericMapper() {
        return expLogMapper;
    }

    public ResultResponse<?> getLogInfo(Long jobId,Long jobObjId) {
        return ResultResponse.success(expLogMapper.getLogInfo(jobId,jobObjId));
    }

    /**
     * Counts the job's rows via an example object, then deletes in batches of maxtrans - 1 only
     * when maxtrans is positive and count reaches it. For example, maxtrans 1000 and count 2500
     * give batches of 999, 999 and then 502; the short third batch ends the loop.
     */
    @Override
    public void deleteByJobId(Long jobId) {
        ExpLog bo = new ExpLog();
        bo.setJobId(jobId);
        Integer count = expLogMapper.selectCount(bo);
        Integer maxtrans = DatabaseAwareUtils.getMaxtrans(dataSource);
        if(maxtrans > Constant.Number.INT_0){
            if(count >= maxtrans){
                // 分批删除，每批少于数据库的最大事务数
                Integer batchSize = maxtrans - Constant.Number.INT_1, deletedCount = Constant.Number.INT_0, currentDeleted = Constant.Number.INT_0;
                while(deletedCount < count){
                    currentDeleted = expLogMapper.deleteByJobId(jobId, batchSize);
                    deletedCount += currentDeleted;
                    // A batch smaller than requested means the rows ran out, so looping again
                    // would only issue empty deletes.
                    if (currentDeleted < batchSize) {
                        break;
                    }
                    try {
                        Thread.sleep(Constant.Number.INT_100);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag instead of swallowing it; the loop still
                        // continues with the next batch.
                        Thread.currentThread().interrupt();
                    }
                }
            }else{
                // Below the limit, a null batch size is passed and the delete is done in one call.
                expLogMapper.deleteByJobId(jobId, null);
            }
        }else{
            expLogMapper.deleteByJobId(jobId, null);
        }
    }

}
