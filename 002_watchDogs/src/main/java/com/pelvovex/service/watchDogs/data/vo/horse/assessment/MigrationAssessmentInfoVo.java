/*
 * Lombok @Data view of one migration assessment: its name, status and progress step, the source
 * connection, the chosen schemas, and the source overview with per-database details.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import com.pelvovex.service.watchDogs.data.model.RaDataSource;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
public class MigrationAssessmentInfoVo {

  private Long id;

  @ApiModelProperty("评估任务名")
  private String assessmentName;

  @ApiModelProperty("评估状态 0:评估待生成 1:评估已生成")
  private Integer assessmentStatus;

  @ApiModelProperty("当前进度 1:连接数据源 2:选择评估范围 3:源数据评估 4:评估完成")
  private Integer currentProgress;

  /**
   * Stored apart from raDataSource below, and nothing in this class keeps the id and the object
   * consistent.
   */
  @ApiModelProperty("源数据库连接id")
  private Long raDataSourceId;

  @ApiModelProperty("源数据库信息")
  private RaDataSource raDataSource;

  @ApiModelProperty("评估范围")
  private List<String> schemaName;

  @ApiModelProperty("源库概览")
  private SourceDbOverviewVo sourceDbOverview;

  @ApiModelProperty("源库信息")
  private List<SourceDbInfoVo> sourceDbInfoList;

}
