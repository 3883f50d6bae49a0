/*
 * Holds one reading of the host's runtime figures (CPU usage and frequencies, memory, swap and
 * disks) from which SystemInfoCache builds its snapshot; Lombok @Data generates the accessors.
 */
package com.pelvovex.service.watchDogs.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class OSRuntimeInfo {
    /**
     * CPU使用率（0-1）
     */
    private double cpuUsage;
    private String cpuMaxFreq;
    private String cpuCurrentFreq;
    private long totalMemory;
    private long usedMemory;
    private long swapTotalMemory;
    private long swapUsedMemory;
    private List<DisksInfo> disksList;
}
