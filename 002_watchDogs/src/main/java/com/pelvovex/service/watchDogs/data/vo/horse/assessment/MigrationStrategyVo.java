/*
 * Carries one migration assessment report as a single response object: overview and scope as
 * string-to-string maps, lists of compatibility findings and risk warnings, BigDecimal disk and
 * memory suggestions, and the report time.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.pelvovex.service.watchDogs.data.model.assess.RiskWarning;
import com.pelvovex.service.watchDogs.data.model.assess.TechnicalCompatibilityAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Data
public class MigrationStrategyVo {


    @ApiModelProperty("评估总览")
    private HashMap<String,String> objectOverview;

    @ApiModelProperty("迁移范围")
    private HashMap<String,String> migrationScope;

    @ApiModelProperty("技术兼容性分析")
    private List<TechnicalCompatibilityAnalysis> technicalCompatibilityAnalysisList;

    @ApiModelProperty("风险提示")
    private List<RiskWarning> riskWarningList;

    @ApiModelProperty("磁盘建议")
    private BigDecimal diskSuggestions;

    @ApiModelProperty("内存建议")
    private BigDecimal memorySuggestions;

    /**
     * Jackson writes this as wall-clock time at GMT+8 whatever the server zone is, so an instant
     * of 00:00:00 UTC is rendered as 08:00:00.
     */
    @ApiModelProperty("报告时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss",timezone="GMT+8")
    private Date reportTime;
}
