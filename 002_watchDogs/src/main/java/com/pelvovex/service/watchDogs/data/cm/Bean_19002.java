/*
 * One row of the cluster's access-protection accident gather (event 19002): the cluster name, the
 * IP of the node that logged it and how many times it was seen. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class Bean_19002 {

    private String clusterName;//集群名称
    private String logNodeIp;//记录事故的节点IP
    private Integer count;//事故次数
}
