/*
 * Mutable data holder describing how one resource is booted for an actual run. It carries identity
 * ids, database path and ports, client and connection options, driver and database versions, and
 * cluster naming and role details keyed by integer. It also holds the deployment config files and
 * the exporter start port. No logic lives here; callers fill and read fields through the
 * Lombok-generated accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ActualDetailBootVO {
    /**
     * 资源Id
     */
    private Long resourceId;

    /**
     * 实例执行id
     */
    private Long actualId;

    /**
     * 模板执行人id
     */
    private Long userId;

    private String dbPath;

    /**
     * 数据库起始端口
     */
    private Integer dbPort;
    /**
     * 组件版本id
     */
    private Long dbVersionId;

    /**
     * 客户端端口
     */
    private Integer clientPort;

    /**
     * 客户端是否存在
     */
    private Boolean isClientExist;

    /**
     * 是否创建连接
     */
    private Boolean isCreateConn;

    /**
     * 连接名称
     */
    private String connName;

    /**
     * 驱动版本
     */
    private String driverVersion;

    /**
     * 数据库版本
     */
    private String databaseVersion;

    /**
     * 是否为集群
     */
    private Boolean isCluster = Boolean.FALSE;

    /**
     * 拓扑图key
     */
    private Integer index;

    /**
     * 集群名称信息
     */
    private Map<Integer,String> clusterMap;
    /**
     * 集群角色信息
     */
    private Map<Integer,String> clusterRolesMap;

    /**
     * 连接Id
     */
    private Long connId;
    /**
     * 部署配置文件
     */
    private List<ActualDetailConfigFileVO> configFileVOList;

    /**
     * 集群角色
     */
    private String clusterRoles;

    /**
     * 我的nid
     */
    private String myNid;

    /**
     * Kept as a separate String alongside driverVersion and databaseVersion; nothing in this class
     * relates them.
     */
    private String version;

    /**
     * 指标起始端口
     */
    private String exporterPort;
}
