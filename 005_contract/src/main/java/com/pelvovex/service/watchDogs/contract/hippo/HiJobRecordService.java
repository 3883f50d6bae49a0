/*
 * Defines the operations on HiJobRecord execution records. Listing, deleting one or many, and
 * fetching record or per-server details return a ResultResponse wrapper. The two latest-record
 * lookups by job id return a bare HiJobRecord instead. finish takes a Long rather than a record
 * object, so callers pass an identifier. Server-side details come from
 * getServerRecordByJobRecordId, separate from the main record detail.
 */
package com.pelvovex.service.watchDogs.contract.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HiJobRecord;

import org.mybatis.extend.generic.service.GenericService;

public interface HiJobRecordService extends GenericService<HiJobRecord, Long> {

    /**
     * 查询执行历史列表
     *
     * @return
     */
    ResultResponse<?> list(HiJobRecord hiJobRecord);

    /**
     * 删除单个
     *
     * @return
     */
    ResultResponse<?> delete(Long jobRecordId);

    /**
     * 批量删除
     *
     * @param jobRecordIds
     * @return
     */
    ResultResponse<?> deleteList(Long[] jobRecordIds);

    /**
     * 获取最后一条执行记录
     *
     * @param jobId
     * @return
     */
    HiJobRecord getLastRecordByJobId(Long jobId);

    /**
     * 获取最后一条执行记录
     *
     * @param jobId
     * @return
     */
    HiJobRecord getLastByJobIdAndAutoExec(Long jobId);

    /**
     * 标志修复任务完成
     *
     * @param recordId
     */
    void finish(Long recordId);

    /**
     * 获取执行记录详情
     *
     * @param jobRecordId
     * @return
     */
    ResultResponse<?> getRecordById(Long jobRecordId);

    /**
     * 获取执行记录（分机部分）详情
     *
     * @param jobRecordId
     * @return
     */
    ResultResponse<?> getServerRecordByJobRecordId(Long jobRecordId);
}
