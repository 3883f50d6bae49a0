/*
 * Holds one row of a technical compatibility report for one object classification: the total
 * count, a status code, how many objects need adjustment or are incompatible, and text for the
 * main issue, the error reason and advice. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 技术兼容性分析报告
 */
@Data
public class TechnicalCompatibilityAnalysis {
    @ApiModelProperty(value = "对象分类")
    private String objectClassification;
    @ApiModelProperty(value = "总数量")
    private long totalNumber;
    @ApiModelProperty(value = "适配状态 0:直接支持 1:需要调整 2:不兼容")
    private int compatibilityStatus;
    @ApiModelProperty(value = "需调整数量")
    private long adjustmentNumber;
    @ApiModelProperty(value = "不兼容数量")
    private long incompatibleCount;
    @ApiModelProperty(value = "最主要问题")
    private String mainIssue;
    @ApiModelProperty(value = "错误原因")
    private String errorReason;
    @ApiModelProperty(value = "分析和建议")
    private String analysisAndSuggestions;
}
