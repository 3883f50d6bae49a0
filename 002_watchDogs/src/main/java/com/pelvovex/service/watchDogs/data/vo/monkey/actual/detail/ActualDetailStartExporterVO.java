package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

/**
 * 启动exporter的VO对象
 *
 */
@Data
public class ActualDetailStartExporterVO {
    /**
     * 资源ID
     */
    private Long resourceId;

    /**
     * 数据库路径
     */
    private String dbPath;

    /**
     * 客户端id
     */
    private String clientId;

    /**
     * exporter端口
     */
    private Integer port;

    /**
     * 第几个节点
     */
    private Integer nodeNum;

    /**
     * 目标资源 详情id
     */
    private Long detailId;
}
