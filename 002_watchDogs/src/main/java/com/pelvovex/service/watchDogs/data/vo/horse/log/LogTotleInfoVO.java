/*
 * Combines per-task check totals with per-status check totals for one log summary.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Data;

import java.util.List;

@Data
public class LogTotleInfoVO {

    List<TaskInfoTotalVO> taskCheckInfoTotal;

    List<TaskCheckStatusInfoTotalVO> checkInfoTotal;

}
