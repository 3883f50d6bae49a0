/*
 * Carries a SQL string along with the jobId, jobTmpId and jobTmpTaskId it relates to.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Data;

@Data
public class UpdateLogVo {
    private Long jobTmpTaskId;

    private Long jobId;

    private Long jobTmpId;

    private String sql;

}
