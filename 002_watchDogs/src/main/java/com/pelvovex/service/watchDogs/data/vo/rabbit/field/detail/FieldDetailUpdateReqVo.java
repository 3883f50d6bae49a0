/*
 * Carries the input for editing one existing detail row of a field conversion rule. The id picks
 * the row and the other fields give its new mapping. Lombok generates its accessors, constructors
 * and a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * <p>
 * 字段转换规则明细表 编辑入参实体
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FieldDetailUpdateReqVo {

    @ApiModelProperty(value = "字段映射id", required = true)
    @NotNull(message = "字段映射ID(id)不能为空")
    private Long id;

    @NotNull(message = "字段配置项(fieldId)不能为空")
    @ApiModelProperty(value = "字段配置项", required = true)
    private Long fieldId;

    @NotBlank(message = "源字段类型(sourceFieldType)不能为空")
    @ApiModelProperty(value = "源字段类型", required = true)
    private String sourceFieldType;

    @NotBlank(message = "目标字段类型(targetFieldType)不能为空")
    @ApiModelProperty(value = "目标字段类型", required = true)
    private String targetFieldType;

    /**
     * Swagger marks the three size fields as required, but no constraint checks them, so null
     * values still pass validation.
     */
    @ApiModelProperty(value = "目标字段长度", required = true)
    private Integer targetFieldLength;

    @ApiModelProperty(value = "目标字段精度", required = true)
    private Integer targetFieldAccuracy;

    @ApiModelProperty(value = "目标字段标度", required = true)
    private Integer targetFieldScale;
}
