/*
 * Lombok @Data result holder with an existence flag and two ports.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailClientPortReturnVO {
    private Boolean isExist;
    private Integer port;
    private Integer exporterPort;
}
