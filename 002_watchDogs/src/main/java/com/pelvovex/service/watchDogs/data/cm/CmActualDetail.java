/*
 * Lombok @Data holder linking a node IP and description to an actual name and id.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class CmActualDetail {
    private String ip;
    private String desc;
    private String actualName;
    private Long actualId;
}
