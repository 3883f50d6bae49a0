/*
 * The edited target SQL statements of one permission entry of a job, to be saved.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

import java.util.List;

@Data
public class SavePermissionDDLVo {

    private Long jobId;

    private Long tmpId;

    private List<PermissionSqlVo> list;
}
