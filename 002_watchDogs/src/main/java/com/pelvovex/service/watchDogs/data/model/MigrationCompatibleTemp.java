/*
 * Plain Lombok data holder, not a BaseModel, for one incompatibility found: its type, detail, and
 * whether and to what it converts. The annotations only describe the fields for Swagger.
 */
package com.pelvovex.service.watchDogs.data.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class MigrationCompatibleTemp {

    @ApiModelProperty("临时表ID")
    private Long tempId;

    @ApiModelProperty("不兼容类型 1:表字段 2:表默认值")
    private Integer compatibleType;

    @ApiModelProperty("不兼容详情")
    private String compatibleInfo;

    @ApiModelProperty("是否需要转换")
    private Integer conversion;

    @ApiModelProperty("需要转换的值")
    private String conversionValue;
}
