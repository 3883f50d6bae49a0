/*
 * Plain Lombok data holder for one client boot target: resource, output path, client port,
 * exporter start port and topology key.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailBootClientVO {

    private Long resourceId;

    /**
     * 客户端输出路径
     */
    private String dbPath;

    /**
     * 客户端端口
     */
    private Integer clientPort;

    /**
     * 指标起始端口
     */
    private String exporterPort;

    /**
     * 拓扑图key
     */
    private Integer index;
}
