/*
 * Pairs a single jobId with a list of Long values named tmpList.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;
import lombok.ToString;

import java.util.List;

@ToString
@Data
public class ExecutePermissionSqlBatchVo {

    private Long jobId;

    private List<Long> tmpList;

}
