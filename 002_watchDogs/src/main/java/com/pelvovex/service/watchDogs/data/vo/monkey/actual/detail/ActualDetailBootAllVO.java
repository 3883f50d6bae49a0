/*
 * Request body for deploying a whole instance: its name and project, the database version to
 * install and one boot entry for each node. Its properties are copied into the new instance.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

import java.util.List;

@Data
public class ActualDetailBootAllVO {

    // 实例名称
    private String name;

    // 项目id
    private Long projectId;

    // 数据库版本id
    private Long dbHubId;

    // 节点部署参数
    private List<ActualDetailBootVO> list;
}
