/*
 * Record of a block count for one dataspace on one node at a given time, with setters from @Data;
 * the all-args constructor is package-private, so other packages build it through builder().
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
public class DataspaceIncreaseRecord {
    private Long clusterId;
    private Integer nodeId;
    private String nodeIp;
    private Integer spaceId;
    private String spaceName;
    private Integer blockNum;
    private LocalDateTime createTime;

}
