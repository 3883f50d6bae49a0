/*
 * One object row of a backup job's per-job object table: a schema or a table under its parent,
 * whether it is selected, and for a table how it is restored (mode, thread count and rows per
 * thread).
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

/**
 * 备份作业对象
 */
@Data
public class HiJobTmp {

    private Long id;
    private Long parentId;
    // 对象类型
    private Integer type;
    // 对象名
    private String objectName;
    // 是否选中
    private Boolean tag;
    // 还原表模式
    private String execMode;
    // 还原线程数
    private Integer restoreThreadCount;
    // 每个线程还原的行数
    private Integer restoreThreadDataCount;
}
