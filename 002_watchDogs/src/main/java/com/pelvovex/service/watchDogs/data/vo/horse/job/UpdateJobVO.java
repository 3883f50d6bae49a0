/*
 * Request body that pairs one job id with a list of template ids.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

import java.util.List;

@Data
public class UpdateJobVO {

    private Long jobId;

    private List<Long> jboTmpIds;

}
