/*
 * Page query over the permissions and user-role grants of a migration job, optionally narrowed to
 * one user or role.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

@Data
public class QueryPermissionVo {

    // 任务id
    private Long jobId;

    // 用户/角色名
    private String subjectName;

    // 类型
    private Integer subjectType;

    private Integer pageNum;

    private Integer pageSize;

    private Integer offset;
}
