/*
 * One schema of an assessed source database: the assessment, the schema's name, character set
 * and collation, the space it takes in bytes, and whether it was chosen for the assessment.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 迁移评估模式信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MigrationAssessmentInfo extends BaseModel<Long> {

    private Long assessmentId;
    // 模式名
    private String schemaName;
    // 字符集
    private String characterSet;
    // 排序规则
    private String sortingRules;
    // 占用空间(字节)
    private Long occupiesSpace;
    // 是否选中评估
    private Boolean schemaTag;
}
