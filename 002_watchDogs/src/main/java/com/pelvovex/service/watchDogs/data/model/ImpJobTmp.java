/*
 * One object row of an import job's per-job object table: the file's schema and object, the
 * schema and table it is imported into, the file path, and how it is loaded (threads, rows per
 * task, commit count, the sequence and column that fill a key, the column list), whether it is
 * selected and its status.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

/**
 * 导入作业对象
 */
@Data
public class ImpJobTmp {

    private Long id;
    private Long parentId;
    private String srcSchemaName;
    private String srcObjectName;
    // 导入的模式名
    private String impSchemaName;
    // 导入的表名
    private String impObjectName;
    // 文件路径
    private String goalPath;
    // 线程数
    private Integer thread;
    // 每个任务的行数
    private Integer taskNum;
    // 提交行数
    private Integer commitCount;
    // 序列名
    private String sequenceName;
    // 序列填充的列
    private String sequenceColumnName;
    // 列名
    private String columnName;
    // 是否选中
    private Boolean tag;
    // 状态
    private Integer status;
}
