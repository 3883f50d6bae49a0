/*
 * Lombok data holder for a websocket request that carries only a jobTmpTaskId and can be made by
 * its builder.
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
public class SocketMigrationRateReq {
    private Long jobTmpTaskId;
}
