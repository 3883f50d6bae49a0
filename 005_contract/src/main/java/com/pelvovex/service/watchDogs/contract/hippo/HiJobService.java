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
     * @param job
     * @param dbId
     * @return
     */
    ResultResponse<?> create(HiJob job, Long dbId);

    /**
     * 获取修复任务详情
     *
     * @param id
     * @return
     */
    ResultResponse<?> get(Long id);

    /**
     * 更新任务信息
     *
     * @param job
     * @param jobId
     * @return
     */
    ResultResponse<?> update(HiJob job, Long jobId);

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
     * @param b
     * @param pageNum
     * @param pageSize
     * @param name
     * @param onCron
     * @param executeMode
     * @return
     */
    ResultResponse<?> list(boolean b, Integer pageNum, Integer pageSize, String name, String onCron, String executeMode, Long dbId);

    /**
     * 更新任务
     *
     * @param job
     * @param onCron
     * @return
     */
    ResultResponse<?> updateRestoreLocalDir(HiJob job, Boolean onCron);

    /**
     * <p>Description: 获取备份方式 </p>
     *
     * @return ResultResponse<?>
     */
    ResultResponse<?> listEnum();

    /**
     * 启动任务
     *
     * @param jobId
     * @param dbId
     * @return
     */
    ResultResponse<?> startCron(Long jobId, Long dbId);

    /**
     * <p>Description: 停止定时计划 </p>
     *
     * @param jobId
     * @param dbId
     * @return ResultResponse<?>
     */
    ResultResponse<?> stopCron(Long jobId, Long dbId);

    /**
     * <p>Description: 执行计划 </p>
     *
     * @param jobId
     * @param dbId
     * @return ResultResponse<?>
     */
    ResultResponse<?> execJob(Long jobId, Long dbId);

    /**
     * <p>Description: 启动选定实例 </p>
     *
     * @param id
     * @param ids
     * @return ResultResponse<?>
     */
    ResultResponse<?> startCronSelect(Long id, List<Long> ids);

    /**
     * <p>Description: 停止选定实例 </p>
     *
     * @param id
     * @param ids
     * @return ResultResponse<?>
     */
    ResultResponse<?> stopCronSelect(Long id, List<Long> ids);

    /**
     * <p>Description: 远程操作系统自检 </p>
     *
     * @param id
     * @return ResultResponse<?>
     */
    ResultResponse<?> checkDatabaseIsAvailable(Long id, String sysUser, Boolean isSsh);


}
