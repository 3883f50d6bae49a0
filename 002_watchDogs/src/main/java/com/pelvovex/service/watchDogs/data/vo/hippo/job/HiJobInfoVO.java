/*
 * One row of the backup and restore job list: the job's own columns plus the name of the
 * connection it runs against.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.job;

import com.pelvovex.service.watchDogs.data.model.HiJob;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HiJobInfoVO extends HiJob {

    // 连接名称
    private String connectionName;
}
