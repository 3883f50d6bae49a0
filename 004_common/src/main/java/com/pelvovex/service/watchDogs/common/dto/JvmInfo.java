/*
 * Holds the JVM details shown in the system runtime snapshot (name, version, vendor, home, start
 * time and heap figures); Lombok @Data generates the accessors.
 */
package com.pelvovex.service.watchDogs.common.dto;

import lombok.Data;

@Data
public class JvmInfo {
    private String name;
    private String version;
    private String vendor;
    private String home;
    private String startTime;
    private long maxMemory;
    private long totalMemory;
    private long freeMemory;
}
