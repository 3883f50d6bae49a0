package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

/**
 * 启动客户端的vo
 *
 */
@Data
public class ActualDetailStartClientVO {
    /**
     * detail id
     */
    private Long detailId;
}
