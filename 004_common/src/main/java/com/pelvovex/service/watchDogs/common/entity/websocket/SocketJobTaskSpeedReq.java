/*
 * Payload that PushParam deserializes for JOB_TASK_SPEED messages, holding a numeric job id.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SocketJobTaskSpeedReq {

    private Long jobId;
}
