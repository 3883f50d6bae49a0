/*
 * Carries one node's identity and client endpoint with its current resource, data source link and
 * DB hub; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import lombok.Data;

@Data
public class CurrentNodeVO {

    private Long id;

    private String nodeName;

    private Integer nodeNum;

    private String clientId;

    private String clientPort;

    private MoResource currentResource;

    private RaDataSource currentLink;

    private MoDbHub currentDbHub;
}
