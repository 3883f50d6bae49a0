/*
 * Parameters for reading and changing rows of a job's permission table: the row's own columns,
 * the job it belongs to and, for batch work, a list of row ids.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

import java.util.List;

@Data
public class PermissionTmpVo {

    private Long id;

    // 任务id
    private Long jobId;

    // 父记录id
    private Long pid;

    // 类型 PermissionTypeEnum
    private Integer type;

    // 执行状态 JobStatusEnum
    private Integer status;

    // 源库id
    private Integer srcDbId;

    // 源端用户/角色id
    private Integer srcObjectId;

    // 源端用户/角色名
    private String srcObjectName;

    // 源端sql
    private String srcSql;

    // 密码
    private String password;

    // 执行日志
    private String logInfo;

    // 标记
    private Boolean tag;

    // 记录id列表
    private List<Long> permissionIdList;
}
