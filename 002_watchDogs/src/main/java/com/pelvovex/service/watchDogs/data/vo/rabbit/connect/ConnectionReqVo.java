/*
 * A connection's settings as sent to test it before saving (preTest), or copied from a stored
 * RaDataSource to test it again. id is set when the password is the placeholder, so the stored
 * password is used.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.connect;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
@ApiModel(value = "连接请求", description = "测试连接的请求参数")
public class ConnectionReqVo {

    @ApiModelProperty(value = "连接id")
    private Long id;

    @ApiModelProperty(value = "连接名称")
    private String connectionName;

    @NotBlank(message = "数据库类型(databaseType)不能为空")
    @ApiModelProperty(value = "数据库类型", required = true)
    private String databaseType;

    @ApiModelProperty(value = "数据库大版本")
    private String version;

    @ApiModelProperty(value = "数据库版本")
    private String databaseVersion;

    @NotBlank(message = "驱动类(driver)不能为空")
    @ApiModelProperty(value = "驱动类", required = true)
    private String driver;

    @NotBlank(message = "驱动版本(driverVersion)不能为空")
    @ApiModelProperty(value = "驱动版本", required = true)
    private String driverVersion;

    @ApiModelProperty(value = "地址")
    private String address;

    @ApiModelProperty(value = "端口")
    private String port;

    @ApiModelProperty(value = "数据库名")
    private String databaseName;

    @NotBlank(message = "连接串(url)不能为空")
    @ApiModelProperty(value = "连接串", required = true)
    private String url;

    @ApiModelProperty(value = "用户名")
    private String userName;

    @ApiModelProperty(value = "密码")
    private String userPassword;
}
