/*
 * Lombok @Data bean for one risk entry; Swagger reads each @ApiModelProperty label to describe the
 * field in generated API documentation.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class RiskWarning {

    @ApiModelProperty("top5风险类型")
    private String top5RiskType;

    @ApiModelProperty("影响程度")
    private String impactLevel;

    @ApiModelProperty("错误原因")
    private String errorReason;

    @ApiModelProperty("分析和建议")
    private String analysisAndSuggestions;
}
