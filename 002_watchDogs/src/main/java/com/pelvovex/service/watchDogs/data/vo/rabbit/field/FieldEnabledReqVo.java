/*
 * Request body for switching a field conversion rule on or off.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class FieldEnabledReqVo {

    @NotNull(message = "字段配置ID(id)不能为空")
    @ApiModelProperty(value = "字段配置id", required = true)
    private Long id;

    @NotNull(message = "是否启用(enabled)不能为空")
    @ApiModelProperty(value = "是否启用", required = true)
    private Boolean enabled;
}
