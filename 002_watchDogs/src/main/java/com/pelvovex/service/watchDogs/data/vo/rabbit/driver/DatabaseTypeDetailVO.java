/*
 * One supported database type as offered to the page: its display name, type key and the JDBC URL
 * templates it accepts.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.driver;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DatabaseTypeDetailVO {

    @ApiModelProperty(value = "数据库名称")
    private String name;

    @ApiModelProperty(value = "数据库类型")
    private String type;

    @ApiModelProperty(value = "连接串模板")
    private String[] url;
}
