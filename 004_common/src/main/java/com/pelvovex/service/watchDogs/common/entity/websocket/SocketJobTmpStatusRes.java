/*
 * Lombok data holder for a websocket response that pairs a jobId and a jobTmpId with two integer
 * status codes.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SocketJobTmpStatusRes {
    private Long jobId;
    private Long jobTmpId;
    private Integer status;
    private Integer checkStatus;
}
