/*
 * Defines the job operations: creating a job against a database id, reading, updating and
 * batch-deleting, and paged listing filtered by name, cron, execute mode and database. Scheduling
 * is split into starting and stopping the cron plan for one job, running it once, and starting or
 * stopping it for a chosen list of ids. Every method declared here returns a ResultResponse, so
 * callers receive status and payload in one wrapper, and no signature declares a checked
 * exception. updateRestoreLocalDir takes a Boolean onCron beside the job. checkDatabaseIsAvailable
 * takes a system user and an isSsh flag in addition to the id.
 */
package com.pelvovex.service.watchDogs.contract.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HiJob;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HiJobService extends GenericService<HiJob, Long> {

    /**
     * 创建修复任务
     *
     * @param hiJob
     * @param userId
     * @return
     */
    ResultResponse<?> create(HiJob hiJob, Long userId);

    /**
     * 获取修复任务详情
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> get(Long jobId);

    /**
     * 更新任务信息
     *
     * @param hiJob
     * @param userId
     * @return
     */
    ResultResponse<?> update(HiJob hiJob, Long userId);

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    ResultResponse<?> delete(List<Long> ids);

    /**
     * 获取定时任务列表
     *
     * @param jobBackup
     * @param pageNum
     * @param pageSize
     * @param column
     * @param order
     * @param jobName
     * @return
     */
    ResultResponse<?> list(boolean jobBackup, Integer pageNum, Integer pageSize, String column, String order, String jobName, Long actualId);

    /**
     * 更新任务
     *
     * @param hiJob
     * @param newCreate
     * @return
     */
    ResultResponse<?> updateRestoreLocalDir(HiJob hiJob, Boolean newCreate);

    /**
     * <p>Description: 获取备份方式 </p>
     *
     * @return ResultResponse<?>
     */
    ResultResponse<?> listEnum();

    /**
     * 启动任务
     *
     * @param userId
     * @param jobId
     * @return
     */
    ResultResponse<?> startCron(Long userId, Long jobId);

    /**
     * <p>Description: 停止定时计划 </p>
     *
     * @param userId
     * @param jobId
     * @return ResultResponse<?>
     */
    ResultResponse<?> stopCron(Long userId, Long jobId);

    /**
     * <p>Description: 执行计划 </p>
     *
     * @param userId
     * @param jobId
     * @return ResultResponse<?>
     */
    ResultResponse<?> execJob(Long userId, Long jobId);

    /**
     * <p>Description: 启动选定实例 </p>
     *
     * @param userId
     * @param jobIds
     * @return ResultResponse<?>
     */
    ResultResponse<?> startCronSelect(Long userId, List<Long> jobIds);

    /**
     * <p>Description: 停止选定实例 </p>
     *
     * @param userId
     * @param jobIds
     * @return ResultResponse<?>
     */
    ResultResponse<?> stopCronSelect(Long userId, List<Long> jobIds);

    /**
     * <p>Description: 远程操作系统自检 </p>
     *
     * @param actualId
     * @return ResultResponse<?>
     */
    ResultResponse<?> checkDatabaseIsAvailable(Long actualId, String databaseName, Boolean isCheckNullDB);


}
