/*
 * Response class named by WebSocketMsgType for the job progress messages: a job id with its
 * progress and status.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SocketJobTaskSpeedRes {
    private Long jobId;
    private Integer speed;
    private Integer status;
}
