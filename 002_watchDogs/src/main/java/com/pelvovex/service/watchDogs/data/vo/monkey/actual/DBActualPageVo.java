/*
 * One row of the database instance list, with the instance's status worked out from its nodes,
 * the creator's name and whether any node's client can be upgraded.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import lombok.Data;

import java.util.Date;

@Data
public class DBActualPageVo {

    private Long id;

    // 实例名称
    private String name;

    // 实例类型
    private Integer type;

    // 项目id
    private Long projectId;

    // 状态
    private String status;

    private Long createId;

    // 创建人
    private String userName;

    private Date createTime;

    // 是否可升级
    private Boolean hasAbleUpgrade;
}
