/*
 * A node machine polled over SNMP: the cluster it belongs to and its IP address.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DB_CmNodeOID {

    private Long fkNId;//所属集群id
    private String ip;//节点机ip
}
