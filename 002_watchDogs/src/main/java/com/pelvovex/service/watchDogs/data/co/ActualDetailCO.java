/*
 * Holds one instance's details: links to its data source, resource and database hub, plus address,
 * ports, roles, node number and the reporting client's state and last report time.
 */
package com.pelvovex.service.watchDogs.data.co;

import java.util.Date;

import javax.validation.constraints.Pattern;

import lombok.Data;

@Data
public class ActualDetailCO {

    //ID
    private Long id;

    //实例ID
    private Long actualId;

    //数据源ID
    private Long dataSourceId;

    //资源ID
    private Long resourceId;

    //在线状态
    private Integer status;

    //实例地址
    private String address;

    //实例端口号
    @Pattern(regexp = "^[0-9]{1,5}$", message = "Invalid Database port number format.")
    private String port;

    //客户端口号
    @Pattern(regexp = "^[0-9]{1,5}$", message = "Invalid client port number format.")
    private String clientPort;

    //客户端ID
    private String clientId;

    //客户端上报时间
    private Date clientStatusUpdateTime;

    //客户端状态
    private Short clientStatus;

    //数据库资源id
    private Long dbHubId;

    //角色信息
    private String roles;

    //节点号
    private String myNid;

    //exporter 端口号
    private String exporterPort;

}
