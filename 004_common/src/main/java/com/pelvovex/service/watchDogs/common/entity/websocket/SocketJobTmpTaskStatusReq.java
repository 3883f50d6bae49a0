/*
 * Lombok data holder for a websocket request that carries only a jobId, built by builder or
 * constructor.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SocketJobTmpTaskStatusReq {
    private Long jobId;
}
