/*
 * A database instance (a single database or a cluster) under a project: its name, type, status,
 * whether it is monitored ("on" or "off") and the version of its dashboards.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 实例
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoDbActual extends BaseModel<Long> {

    // 实例名称
    private String name;
    // 所属项目
    private Long projectId;
    // 实例类型
    private Integer type;
    // 状态
    private Integer status;
    // 是否监控 on/off
    private String isMonitor;
    // 仪表盘版本
    private String panelVersion;
    // 创建人（插入时由 MybatisInterceptor 填充）
    private Long createId;
    private Date createTime;
}
