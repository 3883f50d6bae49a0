/*
 * Progress of an export or import job as pushed to the page: the job id, percent done and the
 * job's status code.
 */
package com.pelvovex.service.watchDogs.data.vo.expt;

import lombok.Data;

@Data
public class ExpSpeedVO {

    private Long id;

    // 进度百分比
    private Integer speed;

    // 状态
    private Integer status;
}
