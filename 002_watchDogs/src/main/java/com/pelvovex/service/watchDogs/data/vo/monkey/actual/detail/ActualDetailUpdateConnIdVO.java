/*
 * Lombok @Data holder pairing a Long id with a Long connId.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailUpdateConnIdVO {
    private Long id;

    private Long connId;
}
