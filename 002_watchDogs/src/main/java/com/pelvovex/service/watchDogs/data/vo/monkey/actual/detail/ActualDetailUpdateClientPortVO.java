/*
 * Lombok @Data request object holding a resourceId with two Integer values, clientPort and
 * newPort.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

/**
 * 更新端口号vo
 *
 */
@Data
public class ActualDetailUpdateClientPortVO {
    private Long resourceId;

    private Integer clientPort;

    private Integer newPort;
}
