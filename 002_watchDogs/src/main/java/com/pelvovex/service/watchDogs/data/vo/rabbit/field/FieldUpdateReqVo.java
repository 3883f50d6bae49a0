/*
 * Request body for renaming a field conversion rule; its properties are copied into RaField.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
public class FieldUpdateReqVo {

    @NotNull(message = "字段配置ID(id)不能为空")
    @ApiModelProperty(value = "字段配置id", required = true)
    private Long id;

    @NotBlank(message = "字段配置名称(fieldName)不能为空")
    @ApiModelProperty(value = "字段配置名称", required = true)
    private String fieldName;
}
