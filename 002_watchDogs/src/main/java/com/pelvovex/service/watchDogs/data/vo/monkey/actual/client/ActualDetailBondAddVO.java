/*
 * Request from a node's client naming itself by its app id, when it is bound to or released from
 * this platform.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.client;

import lombok.Data;

@Data
public class ActualDetailBondAddVO {

    // 客户端id
    private String appId;
}
