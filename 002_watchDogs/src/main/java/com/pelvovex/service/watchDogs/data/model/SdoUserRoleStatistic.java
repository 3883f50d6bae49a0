/*
 * How many users or roles (by type) a source database has, for the source overview.
 */
package com.pelvovex.service.watchDogs.data.model;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import lombok.Data;

/**
 * 源库概览用户角色统计
 **/
@Data
@ApiOperation("源库概览用户角色统计")
public class SdoUserRoleStatistic {

    @ApiModelProperty("类型 USER/ROLE")
    private String type;
    @ApiModelProperty("数量")
    private Integer count;
}
