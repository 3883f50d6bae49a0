/*
 * One node of a tree shown to the client (schemas, object groups and objects of a job, backup
 * trees): nodes are linked by parentId to id and TreeHelper nests them into children. Table
 * nodes carry their row count, capacity and readable capacity; sort orders group nodes and
 * status carries the task status of an object.
 */
package com.pelvovex.service.watchDogs.common.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TreeNode {

    private String id;

    private String parentId;

    private String name;

    /**
     * 标记
     */
    private Boolean tag;

    /**
     * 排序
     */
    private Integer sort;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 表数据条数
     */
    private Long tableRows;

    /**
     * 表容量（字节）
     */
    private Long tableCapacity;

    /**
     * 表容量（带单位）
     */
    private String tableCapacityName;

    private List<TreeNode> children;
}
