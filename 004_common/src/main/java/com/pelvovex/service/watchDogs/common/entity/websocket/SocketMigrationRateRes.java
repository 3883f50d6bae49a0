/*
 * Lombok data holder that pairs a jobTmpTaskId with read and write speeds; it has no builder, so
 * the all-args constructor takes them in field order.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SocketMigrationRateRes {
    private Long jobTmpTaskId;
    private Double readSpeed;
    private Double writeSpeed;
}
