/*
 * Lombok @Data holder that pairs a resource node's ports with a connection name.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailClientPortAndConnNameVO {
    private Integer nodeNum;
    private Long resourceId;
    private Integer clientPort;
    private Integer dbPort;
    private Integer exporterPort;
    private String connName;
    /**
     * Boxed flags, so each one is null until it is set.
     */
    private Boolean isCheckConnName;
    private Boolean isCheckClientPort;
}
