/*
 * Holds overall task counts in the inherited counters and one TaskStatusRes per database object
 * kind, each created empty so it is never null unless replaced.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper makes equals and hashCode also compare the inherited overall counters.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TaskStatisticsRes extends TaskStatusRes {
    // 表信息
    private TaskStatusRes tableInfo = new TaskStatusRes();
    // 视图信息
    private TaskStatusRes viewInfo = new TaskStatusRes();
    // 序列信息
    private TaskStatusRes sequenceInfo = new TaskStatusRes();
    // 包信息
    private TaskStatusRes packageInfo = new TaskStatusRes();
    // 存储过程信息
    private TaskStatusRes procedureInfo = new TaskStatusRes();
    // 触发器信息
    private TaskStatusRes flipFlopInfo = new TaskStatusRes();
    // 索引信息
    private TaskStatusRes indexInfo = new TaskStatusRes();
    // 约束信息
    private TaskStatusRes constraintInfo = new TaskStatusRes();
    // 外键信息
    private TaskStatusRes foreignKeyInfo = new TaskStatusRes();
}
