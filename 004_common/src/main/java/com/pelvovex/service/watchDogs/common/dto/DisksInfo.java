/*
 * Holds one disk / file store of the host (name, mount point, file system type and space
 * figures) for the system runtime snapshot; Lombok @Data generates the accessors.
 */
package com.pelvovex.service.watchDogs.common.dto;

import lombok.Data;

@Data
public class DisksInfo {
    private String name;
    private String mount;
    private String type;
    private long total;
    private long free;
    private long used;
    private double usage;
}
