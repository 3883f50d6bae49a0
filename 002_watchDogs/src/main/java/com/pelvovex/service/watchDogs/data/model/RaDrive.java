/*
 * One JDBC driver installed for a database type: the type, the driver version, the driver class
 * and the folder of its jar files.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 数据库驱动
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RaDrive extends BaseModel<Long> {

    // 数据库类型
    private String driverType;
    // 驱动版本
    private String driverVersion;
    // 驱动类
    private String driverClass;
    // 驱动路径
    private String driverPath;
}
