/*
 * Response object for a source-database overview: when it was generated, basic info, compatibility
 * analysis, table data statistics, a text describing incompatibilities, and lists of
 * database-object and user-role statistics. Lombok @Data generates the accessors, equals, hashCode
 * and toString.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.pelvovex.service.watchDogs.data.model.SdoCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.SdoDbObjectSatistics;
import com.pelvovex.service.watchDogs.data.model.SdoInfo;
import com.pelvovex.service.watchDogs.data.model.SdoTableDataSatistics;
import com.pelvovex.service.watchDogs.data.model.SdoUserRoleStatistic;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 画像
 **/
@Data
@ApiOperation("源库概览")
public class SourceDbOverviewVo {

    /**
     * Jackson writes and reads this field as year-month-day hour:minute:second text in GMT+8, not
     * in the server's default time zone.
     */
    @ApiModelProperty("画像生成时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    @ApiModelProperty("基本信息")
    private SdoInfo sdoInfo;

    @ApiModelProperty("兼容性分析")
    private SdoCompatibilityAnalysis sdoCompatibilityAnalysis;

    @ApiModelProperty("表数据统计")
    private SdoTableDataSatistics sdoTableDataSatistics;

    @ApiModelProperty("数据库对象统计")
    private List<SdoDbObjectSatistics> sdoDbObjectSatistics;

    @ApiModelProperty("不兼容描述")
    private String sdoNotCompatibleDescription;

    @ApiModelProperty("用户和角色统计")
    private List<SdoUserRoleStatistic> sdoUserRoleStatistics;

}
