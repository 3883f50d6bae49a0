/*
 * Page query over the users or roles of a migration job.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

@Data
public class QueryPermissionTmpVo {

    // 任务id
    private Long jobId;

    // 类型 PermissionTypeEnum
    private Integer type;

    private Integer pageNum;

    private Integer pageSize;

    private Integer offset;
}
