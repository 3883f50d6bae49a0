/*
 * The input for creating or updating a database instance: its id (for updates), name, type and
 * project, and its nodes.
 */
package com.pelvovex.service.watchDogs.data.co;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ActualCO {

    //ID
    private Long id;

    //实例名称
    @NotBlank(message = "实例名称不能为空")
    private String name;

    //实例类型
    private Integer type;

    //项目ID
    private Long projectId;

    //节点
    @Valid
    private List<ActualDetailCO> detailVoList;
}
