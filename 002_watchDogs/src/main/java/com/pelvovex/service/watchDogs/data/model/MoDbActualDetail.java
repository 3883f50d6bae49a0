/*
 * One node of a database instance: the instance, the server resource and the data source it
 * uses, the database version it runs, its install path and port, its roles and node number, its
 * status, the reporting client (id, port, status, version, last report time, reconnect flag) and
 * the metrics exporter (port, status, version, last report time), and whether the server is
 * reachable.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 实例节点
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoDbActualDetail extends BaseModel<Long> {

    // 实例ID
    private Long actualId;
    // 数据源ID
    private Long dataSourceId;
    // 资源ID
    private Long resourceId;
    // 数据库资源id
    private Long dbHubId;
    // 在线状态
    private Integer status;
    // 实例地址
    private String address;
    // 实例端口号
    private String port;
    // 角色信息
    private String roles;
    // 节点号
    private String myNid;
    // 节点序号
    private Integer nodeNum;
    // 是否当前节点
    private Integer isCurrentNode;
    // 服务器连通状态
    private Integer resourceStatus;
    // 客户端ID
    private String clientId;
    // 客户端口号
    private String clientPort;
    // 客户端状态
    private Short clientStatus;
    // 客户端上报时间
    private Date clientStatusUpdateTime;
    // 客户端重连标识
    private Integer tryReconnStatus;
    // 客户端版本
    private String edition;
    // exporter 端口号
    private String exporterPort;
    // exporter 状态
    private Short exporterStatus;
    // exporter 上报时间
    private Date exporterStatusUpdateTime;
    // exporter 版本
    private String exporterEdition;
}
