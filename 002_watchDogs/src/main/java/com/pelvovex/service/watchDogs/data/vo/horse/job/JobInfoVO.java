/*
 * One row of the migration or check job list: the job with the names of its source and target
 * connections, the schemas it covers and a status code worked out from its latest task.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import com.pelvovex.service.watchDogs.data.model.HoJob;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Set;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JobInfoVO extends HoJob {

    // 源连接名称
    private String sourceName;

    // 目标连接名称
    private String tarName;

    // 模式名
    private Set<String> schemaName;

    // 状态
    private String status;
}
