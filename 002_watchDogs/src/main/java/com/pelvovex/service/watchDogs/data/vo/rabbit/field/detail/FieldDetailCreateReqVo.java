/*
 * Carries the input for creating one detail row of a field conversion rule, mapping a source field
 * type to a target type with its length, accuracy and scale.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 字段转换规则明细表 信息入参实体
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FieldDetailCreateReqVo {

    /**
     * None of these fields has a validation constraint, so any of them may arrive null.
     */
    private Long fieldId;

    private String sourceFieldType;

    private String targetFieldType;

    private Integer targetFieldLength;

    private Integer targetFieldAccuracy;

    private Integer targetFieldScale;
}
