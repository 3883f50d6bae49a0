/*
 * One row of a migration job's permission list (grants and user-role grants kept in the job's
 * permission table): the row's ids, its type, the user or role it belongs to, its source SQL and
 * the state of its run.
 */
package com.pelvovex.service.watchDogs.data.dto.horse;

import lombok.Data;

@Data
public class PermissionDTO {

    // 权限记录id
    private Long id;

    // 任务id
    private Long jobId;

    // 所属用户/角色记录id
    private Long pid;

    // 类型 PermissionTypeEnum
    private Integer type;

    // 源端用户/角色id
    private Integer srcObjectId;

    // 源端用户/角色名
    private String srcObjectName;

    // 源端sql
    private String srcSql;

    // 执行状态 JobStatusEnum
    private Integer status;

    // 执行日志
    private String logInfo;
}
