package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

/**
 * 保存远程配置VO
 *
 */
@Data
public class ActualDetailRemoteConfigVO {
    /**
     * 节点资源id
     */
    private Long resourceId;

    /**
     * dbPath
     */
    private String dbPath;

    /**
     * 这是第几个节点
     */
    private Integer nodeNum;
}
