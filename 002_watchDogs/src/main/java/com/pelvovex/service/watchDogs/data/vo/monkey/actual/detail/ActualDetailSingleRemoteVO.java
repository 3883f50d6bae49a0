/*
 * Request body for reading one configuration file from a node's server.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailSingleRemoteVO {

    // 节点id
    private Long actualDetailId;

    // 文件名
    private String fileName;
}
