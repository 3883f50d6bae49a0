/*
 * Request payload that carries a job id as a string rather than a Long.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SocketJobTaskStatusReq {

    private String jobId;
}
