package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import com.pelvovex.service.watchDogs.common.dto.SshFileExistAndContentDTO;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * 获得远程配置返回的VO
 *
 */
@Data
@Builder
public class ActualDetailRemoteReturnVO {
    /**
     * 需要远程的那几个节点的配置
     */
    private List<SshFileExistAndContentDTO> dtoList;

    /**
     * 这是第几个节点
     */
    private Integer nodeNum;

    /**
     * 节点资源id
     */
    private Long resourceId;
}
