/*
 * Holds a database instance's connection details for a detail page view.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class DBActualDetailPageVo {
    private Long Id;
    private Long resourceId;
    private String address;
    private String port;
    private Long dataSourceId;
    private Long dbHubId;
    private String clientPort;
    /**
     * Being a wrapper Boolean, Lombok names its accessors getIsCreate/setIsCreate.
     */
    private Boolean isCreate;
    private Long linkName;
    private String driverVersion;
    private String driverType;
    private Integer nodeNum;
}
