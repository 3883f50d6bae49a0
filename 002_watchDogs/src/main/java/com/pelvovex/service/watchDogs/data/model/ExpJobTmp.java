/*
 * One object row of an export job's per-job object table: a schema or a table under its parent,
 * the names it is exported as, the query and the output folder, the slice size of the output
 * files, whether it is selected and its status.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

/**
 * 导出作业对象
 */
@Data
public class ExpJobTmp {

    private Long id;
    private Long parentId;
    private String srcSchemaName;
    private String srcObjectName;
    // 导出后的模式名
    private String expSchemaName;
    // 导出后的对象名
    private String expObjectName;
    // 导出查询语句
    private String expSql;
    // 导出路径
    private String goalPath;
    // 页面展示路径
    private String showPath;
    // 单个文件大小
    private Integer docSliceSize;
    // 是否选中
    private Boolean tag;
    // 状态
    private Integer status;
}
