/*
 * Status pushed by a node's client: its app id and the database status it sees.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.client;

import lombok.Data;

@Data
public class ActualDetailClientStatusVO {

    // 客户端id
    private String appId;

    // 状态
    private Integer status;
}
