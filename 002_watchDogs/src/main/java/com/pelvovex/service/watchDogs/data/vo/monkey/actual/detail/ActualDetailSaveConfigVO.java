/*
 * Request body for writing one configuration file to a node's server.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailSaveConfigVO {

    // 节点id
    private Long actualDetailId;

    // 文件名
    private String fileName;

    // 文件内容
    private String content;
}
