/*
 * Runs the target SQL of one permission entry of a job, after saving the given statements if any.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

import java.util.List;

@Data
public class ExecutePermissionSqlVo {

    private Long jobId;

    private Long tmpId;

    private List<PermissionSqlVo> list;
}
