/*
 * Query for one instance's operation log list, optionally narrowed to one action type.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import lombok.Data;

@Data
public class ActualLogQueryVO {

    // 实例id
    private Long actualId;

    // 操作类型 ResourceEnum.ActionType
    private Integer type;

    private Integer pageNum;

    private Integer pageSize;
}
