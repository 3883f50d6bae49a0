/*
 * The shown part of a data source attached to an assessment row: no user name or password.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import lombok.Data;

@Data
public class RaDataSourceVo {

    private Long id;

    // 连接名称
    private String connectionName;

    // 数据库类型
    private String databaseType;

    // 数据库版本
    private String version;

    // 数据库名
    private String databaseName;

    // 地址
    private String address;

    // 端口
    private String port;
}
