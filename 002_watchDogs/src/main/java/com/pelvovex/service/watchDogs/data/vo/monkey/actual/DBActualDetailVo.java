/*
 * Holds one database instance's details for display: its status, address and ports, the related
 * MoResource, RaDataSource and MoDbHub records, client and node_exporter state and versions, and
 * cluster flags. Lombok's @Data generates the accessors, equals, hashCode and toString, so the
 * class runs no logic of its own. Because the field is named Id, the accessors are getId and
 * setId.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import lombok.Data;

/**
 * 实例数据Vo
 **/
@Data
public class DBActualDetailVo {

    /**
     * 实例id
     */
    private Long Id;

    /**
     * 数据库状态
     */
    private Integer status;

    /**
     * 实例地址
     */
    private String address;

    /**
     * 实例端口
     */
    private String port;

    /**
     * 虚机资源
     */
    private MoResource moResource;

    /**
     * 托管资源
     */
    private RaDataSource raDataSource;

    /**
     * 节点列表
     */
    private MoDbHub moDbHub;

    /**
     * 实例client地址端口
     */
    private String clientPort;

    /**
     * client状态
     */
    private Integer clientStatus;

    /**
     * A Boolean wrapper, so Lombok names the accessors getIsCreate and setIsCreate, and the value
     * may be null as well as true or false.
     */
    private Boolean isCreate;

    /**
     * A Long whose value is never checked here, so null is possible.
     */
    private Long linkName;
    /**
     * 驱动版本
     */
    private String driverVersion;

    /**
     * A free-form String; nothing here limits its values.
     */
    private String driverType;
    /**
     * 集群节点数
     */
    private Integer nodeNum;
    /**
     * 类型是否是集群
     */
    private Boolean isNode;
    /**
     * 角色信息
     */
    private String roles;
    /**
     * node_exporter端口信息
     */
    private String exporterPort;
    /**
     * 当前实例版本号
     */
    private String edition;
    /**
     * node_exporter版本
     */
    private String exporterEdition;
    /**
     * 集群资源池资源是否充足
     */
    private Boolean resourceStatus;
    /**
     * node_exporter状态
     */
    private Integer exporterStatus;
    /**
     * 当前实例版本号是否可以修改
     */
    private Boolean hasAbleEdition;
    /**
     * node_exporter版本号是否可以修改
     */
    private Boolean hasAbleExporterEdition;
}
