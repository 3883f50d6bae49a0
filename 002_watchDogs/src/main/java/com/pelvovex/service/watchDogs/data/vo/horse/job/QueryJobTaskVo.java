/*
 * Query for the objects of one migration job with their task state: paging, a sort column and
 * order, and optional filters on object type, status and the source and target names.
 * convertConditions tidies these in place before the count and page queries: blank text becomes
 * null, the sort column given as a property name becomes its upper-case column name, the order
 * becomes ASC or DESC (anything else is dropped), and the row offset is worked out from the page.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import cn.hutool.core.util.StrUtil;
import lombok.Data;

import java.util.List;

@Data
public class QueryJobTaskVo {

    // 任务id
    private Long jobId;

    private Integer pageNum;

    private Integer pageSize;

    private Integer offset;

    // 排序字段
    private String column;

    // 排序方式
    private String order;

    // 对象类型
    private List<Integer> types;

    // 状态
    private List<Integer> statusList;

    // 源模式
    private String srcSchemaName;

    // 源对象
    private String srcObjectName;

    // 目标模式
    private String destSchemaName;

    // 目标对象
    private String destObjectName;

    /**
     * 查询前整理查询条件
     */
    public void convertConditions() {
        this.srcSchemaName = StrUtil.trimToNull(this.srcSchemaName);
        this.srcObjectName = StrUtil.trimToNull(this.srcObjectName);
        this.destSchemaName = StrUtil.trimToNull(this.destSchemaName);
        this.destObjectName = StrUtil.trimToNull(this.destObjectName);
        if (this.types != null && this.types.isEmpty()) {
            this.types = null;
        }
        if (this.statusList != null && this.statusList.isEmpty()) {
            this.statusList = null;
        }
        // 排序字段只允许字母数字，转为数据库列名
        String col = StrUtil.trimToNull(this.column);
        this.column = col != null && col.matches("[A-Za-z][A-Za-z0-9_]*") ? StrUtil.toUnderlineCase(col).toUpperCase() : null;
        String ord = StrUtil.trimToNull(this.order);
        if (ord != null && (ord.equalsIgnoreCase("asc") || ord.equalsIgnoreCase("ascending"))) {
            this.order = "ASC";
        } else if (ord != null && (ord.equalsIgnoreCase("desc") || ord.equalsIgnoreCase("descending"))) {
            this.order = "DESC";
        } else {
            this.order = null;
        }
        if (this.pageNum != null && this.pageSize != null) {
            this.offset = Math.max(this.pageNum - 1, 0) * this.pageSize;
        }
    }
}
