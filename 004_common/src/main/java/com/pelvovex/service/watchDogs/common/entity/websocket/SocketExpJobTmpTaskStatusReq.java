/*
 * Subscription key of the export/import status messages: the id of the export or import job,
 * built by builder or constructor.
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
public class SocketExpJobTmpTaskStatusReq {
    private Long id;
}
