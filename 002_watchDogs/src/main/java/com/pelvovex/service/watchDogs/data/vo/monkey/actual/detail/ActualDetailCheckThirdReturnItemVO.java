/*
 * One result row: a node number and resource id with three boolean outcomes, for connection name,
 * client port and exporter port; Lombok supplies a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActualDetailCheckThirdReturnItemVO {
    private Integer nodeNum;
    private Long resourceId;
    private Boolean connNameResult;
    private Boolean clientPortResult;
    private Boolean exporterPortResult;
}
