/*
 * Lombok data holder for a websocket response on one object of an export/import job: the job id,
 * the object id and its status code.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SocketExpJobTmpStatusRes {
    private Long id;
    private Long objId;
    private Integer status;
}
