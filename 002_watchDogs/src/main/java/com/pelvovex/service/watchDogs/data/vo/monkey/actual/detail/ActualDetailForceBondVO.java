/*
 * Lombok @Data holder that links a resource and an actual-detail id to a client port.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailForceBondVO {
    private Long resourceId;
    private Long actualDetailId;
    private Integer clientPort;
}
