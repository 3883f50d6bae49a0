/*
 * Per-node port check result built through Lombok's builder, with one flag each for the db, client
 * and cluster port.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActualDetailCheckSecondPortReturnVO {
    private Integer nodeNum;

    private Long resourceId;

    private Boolean dbPortResult;

    private Boolean clientPortResult;

    private Boolean clusterPortResult;


}
