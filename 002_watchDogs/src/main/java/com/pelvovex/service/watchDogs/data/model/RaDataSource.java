/*
 * One saved database connection: its name, database type and version, address, port and
 * database name, the JDBC URL and driver class with the driver version and the driver jar's
 * path, and the login user and password. createName is filled for list views only and is not a
 * column.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import javax.persistence.Transient;

import com.baomidou.mybatisplus.annotation.TableField;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 数据源连接
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RaDataSource extends BaseModel<Long> {

    // 连接名
    private String connectionName;
    // 数据库类型
    private String databaseType;
    // 数据库版本(产品版本,用于选择驱动与适配)
    private String version;
    // 数据库实际版本信息
    private String databaseVersion;
    // 地址
    private String address;
    // 端口
    private String port;
    // 数据库名
    private String databaseName;
    // jdbc url
    private String url;
    // 驱动类
    private String driver;
    // 驱动版本
    private String driverVersion;
    // 驱动jar路径
    private String driverPath;
    // 用户名
    private String userName;
    // 密码
    private String userPassword;
    private Date createTime;
    private Date updateTime;
    private Long createId;
    private Long updateId;

    // 创建人名称
    @Transient
    @TableField(exist = false)
    private String createName;
}
