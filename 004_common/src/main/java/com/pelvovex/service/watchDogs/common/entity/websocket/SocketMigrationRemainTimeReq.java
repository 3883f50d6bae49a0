/*
 * Lombok data holder for a websocket request that carries only a jobId and can be made by its
 * builder.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SocketMigrationRemainTimeReq {
    private Long jobId;
}
