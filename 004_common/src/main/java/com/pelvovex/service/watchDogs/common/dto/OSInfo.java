/*
 * Holds host and operating-system details and CPU count; Lombok @Data generates getters, setters,
 * equals and toString.
 */
package com.pelvovex.service.watchDogs.common.dto;

import lombok.Data;

@Data
public class OSInfo {
    private String os;
    private String osArch;
    private String userDir;
    private int    cpuCount;
    private String host;
    private String hostName;
    private String bootTime;
}
