/*
 * One sample of how many stores a node of a cluster holds, taken at the given local time text.
 * Lombok generates the accessors and an all-arguments constructor.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点存储增量
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeIncrease {

    private Long cid;//集群id
    private Integer nodeId;//节点id
    private Integer num;//存储个数
    private String time;//采集时间
}
