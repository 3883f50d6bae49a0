/*
 * A migration assessment of a source database: its name, the source connection and its type,
 * the target connection, the schemas assessed (comma separated), the source's client character
 * set and case sensitivity, how far the set-up has got, the assessment's status, and when it was
 * created, started and finished.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 迁移评估
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MigrationAssessment extends BaseModel<Long> {

    // 评估名称
    private String assessmentName;
    // 源库类型
    private String sourceDbType;
    // 源数据源id
    private Long raDataSourceId;
    // 目标数据源id
    private Long targetRaDataSourceId;
    // 评估的模式,逗号分隔
    private String schemas;
    // 客户端字符集
    private String characterSetClient;
    // 是否大小写敏感
    private String caseSensitive;
    // 当前进度
    private Integer currentProgress;
    // 评估状态
    private Integer assessmentStatus;
    private Date createTime;
    private Date beginTime;
    private Date endTime;
}
