/*
 * Holds the details of one partitioned table, linked to a source-database record by
 * assessmentInfoId. Lombok generates the accessors, and equality compares every field, including
 * id and the full DDL text.
 */
package com.pelvovex.service.watchDogs.data.model;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@ApiOperation("源库详情-重点关注对象-分区表")
@EqualsAndHashCode
public class SdPartitionTable  {
    private Long id;
    @ApiModelProperty("源库详情Id")
    private Long assessmentInfoId;
    @ApiModelProperty("表名")
    private String tableName;
    @ApiModelProperty("表行数")
    private Integer tableRows;
    @ApiModelProperty("占用空间(Mb)")
    private Integer tableSize;
    @ApiModelProperty("分区数量")
    private Integer partitionNum;
    @ApiModelProperty("是否含子分区")
    private Boolean hasSubPartition;
    @ApiModelProperty("表DDL")
    private String tableDdl;
}
