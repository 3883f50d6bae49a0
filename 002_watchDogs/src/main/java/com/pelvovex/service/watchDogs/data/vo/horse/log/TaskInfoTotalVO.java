/*
 * One row of the task totals table: a task status code and how many objects have it.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class TaskInfoTotalVO {

    @ApiModelProperty("状态码")
    private Integer status;

    @ApiModelProperty("total")
    private Integer total;
}
