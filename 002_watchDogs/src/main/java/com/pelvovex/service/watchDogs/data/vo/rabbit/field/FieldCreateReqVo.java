/*
 * Carries the two values needed to create a field conversion rule, and Lombok generates its
 * accessors, both constructors and a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;

/**
 * <p>
 * 字段转换规则表 插入请求实体类
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FieldCreateReqVo {

    @NotBlank(message = "字段配置名称(fieldName)不能为空")
    @ApiModelProperty(value = "字段配置名称", required = true)
    private String fieldName;

    @NotBlank(message = "数据库类型(databaseType)不能为空")
    @ApiModelProperty(value = "数据库类型", required = true)
    private String databaseType;
}
