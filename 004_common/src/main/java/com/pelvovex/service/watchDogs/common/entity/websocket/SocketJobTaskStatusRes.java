/*
 * Response class named by WebSocketMsgType for the job task status messages: a job id with its
 * status.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SocketJobTaskStatusRes {
    private String jobId;
    private Integer status;
}
