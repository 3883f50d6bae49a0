/*
 * What deploying one node gives back: the id of the connection created for it and the id of its
 * client.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActualDetailBootReturnVO {

    // 连接id
    private Long connId;

    // 客户端id
    private String clientId;
}
