/*
 * A node of a cluster by id with its address.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class NodeBaseInfoDTO {

    private Long nodeId;//节点id
    private String url;//节点地址
}
