/*
 * Request body for saving a new connection; its properties are copied into RaDataSource. Instance
 * deployment also fills one to register the new database.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class DataSourceCreateVO {

    @NotBlank(message = "连接名称(connectionName)不能为空")
    @ApiModelProperty(value = "连接名称", required = true)
    private String connectionName;

    @NotBlank(message = "数据库类型(databaseType)不能为空")
    @ApiModelProperty(value = "数据库类型", required = true)
    private String databaseType;

    @NotBlank(message = "数据库大版本(version)不能为空")
    @ApiModelProperty(value = "数据库大版本", required = true)
    private String version;

    @ApiModelProperty(value = "数据库版本")
    private String databaseVersion;

    @ApiModelProperty(value = "驱动类")
    private String driver;

    /**
     * The driver version must be given even though the driver class itself may be left out.
     */
    @NotBlank(message = "驱动版本(driverVersion)不能为空")
    @ApiModelProperty(value = "驱动版本", required = true)
    private String driverVersion;

    @ApiModelProperty(value = "地址")
    private String address;

    @ApiModelProperty(value = "端口")
    private String port;

    @ApiModelProperty(value = "数据库名")
    private String databaseName;

    /**
     * Of the connection details only this string is required; address, port and database name are
     * optional, so a request may carry the url alone.
     */
    @NotBlank(message = "连接串(url)不能为空")
    @ApiModelProperty(value = "连接串", required = true)
    private String url;

    @ApiModelProperty(value = "用户名")
    private String userName;

    @ApiModelProperty(value = "密码")
    private String userPassword;
}
