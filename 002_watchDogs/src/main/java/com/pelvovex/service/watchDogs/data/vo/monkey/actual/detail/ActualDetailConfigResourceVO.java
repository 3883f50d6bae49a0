/*
 * Lombok @Data holder that gathers one node's role, client port, cluster address and config file
 * list.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;

import lombok.Data;

@Data
public class ActualDetailConfigResourceVO {
    private Integer nodeNum;
    private Long resourceId;
    private String roleStr;
    private Integer clientPort;
    private String clusterIpAndPort;
    private List<ActualDetailConfigFileVO> configFileVOList;
}
