/*
 * One deployed monitoring component (Prometheus, Grafana and the like) by type: the resource and
 * address it runs on, its operating system, install path and port, the scrape interval, the
 * admin user and password (stored encrypted), the Grafana service token and whether Grafana is
 * on, and its task flag.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 监控组件部署信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysMonitorPro extends BaseModel<Long> {

    // 资源id
    private Long resourid;
    // 部署类型
    private Integer deType;
    // 部署路径
    private String dePath;
    // 操作系统
    private Integer system;
    // 地址
    private String ip;
    // 端口
    private Integer port;
    // 采集间隔
    private Integer intervalTime;
    private String userName;
    private String passWord;
    // grafana服务令牌
    private String graToken;
    private Boolean graStatus;
    private Integer task;
}
