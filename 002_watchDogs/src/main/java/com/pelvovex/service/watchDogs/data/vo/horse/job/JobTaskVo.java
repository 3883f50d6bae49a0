/*
 * The status of one job object in a job's latest task, used to mark the object tree.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

@Data
public class JobTaskVo {

    private Long jobTaskId;

    private Long jobTmpId;

    private Integer status;
}
