/*
 * Lombok @Data record of one incompatibility found for a temporary table object, carrying its
 * schema, object name and source DDL, plus whether and how to convert it.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class MigrationCompatibleTempVo {
    @ApiModelProperty("临时表ID")
    private Long tempId;

    @ApiModelProperty("不兼容类型 1:表字段 2:表默认值")
    private Integer compatibleType;

    @ApiModelProperty("不兼容详情")
    private String compatibleInfo;

    /**
     * Kept as an Integer flag rather than a boolean, so it can also be null when unset.
     */
    @ApiModelProperty("是否需要转换")
    private Integer conversion;

    @ApiModelProperty("需要转换的值")
    private String conversionValue;

    @ApiModelProperty("临时表type")
    private String type;

    @ApiModelProperty("对象名")
    private String srcObjectName;

    @ApiModelProperty("schema名")
    private String srcSchemaName;

    @ApiModelProperty("源ddl")
    private String sourceDdl;

    @ApiModelProperty("schemaId")
    private Long schemaId;
}
