/*
 * Lombok data holder for a websocket response on one sub-task of a migration job template: the
 * job, template and sub-task ids, the sub-task's name and order, and its status and check status.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SocketJobTmpTaskStatusRes {
    private Long jobId;
    private Long jobTmpId;
    private Long jobTmpTaskId;
    private String name;
    private Integer sort;
    private Integer status;
    private Integer checkStatus;
}
