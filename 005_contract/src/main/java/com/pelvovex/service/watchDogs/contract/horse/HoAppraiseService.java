/*
 * Reports statistics for one database, each method taking a Long database id and returning its
 * result in a ResultResponse. It covers counts of schema objects of each kind, such as tables,
 * partitions, views, triggers, routines, indexes, constraints and events, plus a table space size
 * query. tableSpaceSize names its parameter id rather than dbId. No signature declares a checked
 * exception, so failures must come back inside the ResultResponse or as unchecked exceptions.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;

public interface HoAppraiseService {
    /**
     * 表结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> tableCount(Long dbId);

    /**
     * 表分区结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> tablePartitionCount(Long dbId);

    /**
     * 视图结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> viewCount(Long dbId);

    /**
     * 触发器结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> triggerCount(Long dbId);

    /**
     * 过程结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> procedureCount(Long dbId);

    /**
     * 函数结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> functionCount(Long dbId);

    /**
     * 索引结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> indexCount(Long dbId);

    /**
     * 约束结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> constraintCount(Long dbId);

    /**
     * 事件结构数量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> eventCount(Long dbId);

    /**
     * 表空间大小
     *
     * @param id
     * @return
     */
    ResultResponse<?> tableSpaceSize(Long id);
}
