/*
 * One logged instance action (start, stop, install and the like): the instance, the action type
 * and its name, the thread that ran it and the user who asked for it. Its lines are
 * MoLogRecordItem rows with the same thread id.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 实例操作日志
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoLogRecord extends BaseModel<Long> {

    private Long moDbActualId;
    // 操作类型
    private Integer type;
    // 操作类型名称
    private String typeName;
    private String threadId;
    private Long userId;
    private String userName;
}
