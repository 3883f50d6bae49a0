/*
 * Request body for deploying and managing a Prometheus (deType 1) or Grafana (deType 2) service on a
 * server resource: where it goes, the port it listens on, the scrape interval and the Grafana login.
 * Its properties are copied into SysMonitorPro when the deployment is stored.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus;

import lombok.Data;

@Data
public class ConfigDeployDTO {

    // 部署记录id
    private Long id;

    // 服务器资源id
    private Long resourid;

    // 部署类型 1 prometheus 2 grafana
    private Integer deType;

    // 部署路径
    private String dePath;

    // 服务器系统 1 windows
    private Integer system;

    // 地址
    private String ip;

    // 端口
    private Integer port;

    // 采集间隔(秒)
    private Integer intervalTime;

    // grafana 用户名
    private String userName;

    // grafana 密码
    private String passWord;

    // grafana token
    private String graToken;

    // grafana 状态
    private Boolean graStatus;

    // 任务类型
    private Integer task;
}
