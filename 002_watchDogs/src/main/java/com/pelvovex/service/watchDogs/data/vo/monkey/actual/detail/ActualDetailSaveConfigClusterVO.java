package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

/**
 * 保存配置VO
 *
 */
@Data
public class ActualDetailSaveConfigClusterVO {
    /**
     * 节点id
     */
    private Long resourceId;

    /**
     * 这是第几个节点
     */
    private Integer nodeNum;

    /**
     * 角色字符串
     */
    private String roleStr;
}
