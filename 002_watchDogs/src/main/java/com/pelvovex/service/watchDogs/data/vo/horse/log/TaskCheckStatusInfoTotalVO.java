/*
 * One row of the log status totals table: a check status code and how many checks have that
 * status.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 日志状态总计表格
 */
@Data
public class TaskCheckStatusInfoTotalVO {

    @ApiModelProperty("校验状态码")
    private Integer checkStatus;

    @ApiModelProperty("校验total")
    private Integer checkTotal;

}
