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
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> tableCount(Long dataSourceId);

    /**
     * 表分区结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> tablePartitionCount(Long dataSourceId);

    /**
     * 视图结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> viewCount(Long dataSourceId);

    /**
     * 触发器结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> triggerCount(Long dataSourceId);

    /**
     * 过程结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> procedureCount(Long dataSourceId);

    /**
     * 函数结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> functionCount(Long dataSourceId);

    /**
     * 索引结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> indexCount(Long dataSourceId);

    /**
     * 约束结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> constraintCount(Long dataSourceId);

    /**
     * 事件结构数量
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> eventCount(Long dataSourceId);

    /**
     * 表空间大小
     *
     * @param dataSourceId
     * @return
     */
    ResultResponse<?> tableSpaceSize(Long dataSourceId);
}
