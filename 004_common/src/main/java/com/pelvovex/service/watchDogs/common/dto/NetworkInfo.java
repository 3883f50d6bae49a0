/*
 * Holds one network interface's addresses, name, send and accept counters and timestamp; Lombok
 * @Data generates accessors, equals and toString.
 */
package com.pelvovex.service.watchDogs.common.dto;

import lombok.Data;

@Data
public class NetworkInfo {
    private String ipv4Address;
    private String ipv6Address;
    private String macAddress;
    private String networkName;
    private long send;
    private long accept;
    private long timeStamp;
}
