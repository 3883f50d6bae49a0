/*
 * One step of a job object's work (connect, read metadata, create, copy data, ...), with the job id
 * it belongs to.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JobTmpTaskVo extends HoJobTmpTask {

    private Long jobId;
}
