/*
 * Labels attached to a discovered target group: the client's name and the ids of its instance and
 * node, as strings.
 */
package com.pelvovex.service.watchDogs.data.dto.prometheus.config;

import lombok.Data;

@Data
public class Labels {

    private String clientName;

    private String clientId;

    private String nodeId;
}
