package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

import java.util.List;

/**
 * 编辑远程服务详情
 *
 */
@Data
public class ActualDetailRemoteVO {
    /**
     * 需要远程的那几个节点的配置
     */
    private List<ActualDetailRemoteConfigVO> configVOList;
}
