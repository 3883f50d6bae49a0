/*
 * One database instance with all its nodes and the node currently serving it.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import com.pelvovex.service.watchDogs.data.vo.monkey.actual.DBActualDetailVo;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ActualLiatVO {

    private Long id;

    // 实例名称
    private String name;

    // 实例类型
    private Integer type;

    // 状态
    private Integer status;

    // 项目id
    private Long projectId;

    private Long createId;

    private Date createTime;

    // 节点列表
    private List<DBActualDetailVo> detailVoList;

    // 当前节点
    private CurrentNodeVO currentNodeVO;
}
