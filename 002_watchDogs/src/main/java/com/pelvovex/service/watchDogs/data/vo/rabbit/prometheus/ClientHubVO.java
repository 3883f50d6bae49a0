/*
 * Mutable bean of two URLs, two Long ids and a client name, with Lombok-generated accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.prometheus;

import lombok.Data;

@Data
public class ClientHubVO {
    private String clientHubUrl;
    private String exportUrl;
    private Long actualId;
    private Long nodeId;
    private String clientName;
}
