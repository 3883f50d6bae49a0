/*
 * Groups the source database details for one schema, namely its id and name plus the basic info,
 * object-count and focus-object models. Lombok setters store these as given with no null checks,
 * so any field may be null.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import com.pelvovex.service.watchDogs.data.model.SdFocusObject;
import com.pelvovex.service.watchDogs.data.model.SdInfo;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObjectInfo;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import lombok.Data;

@Data
@ApiOperation(value = "源库详情")
public class SourceDbInfoVo {

    @ApiModelProperty("schemaId")
    private Long schemaId;

    @ApiModelProperty("schema名")
    private String schemaName;

    @ApiModelProperty("基本信息")
    private SdInfo sdInfo;

    @ApiModelProperty("数据库对象数量统计")
    private SdSourceDbObjectInfo sdSourceDbObjectInfo;

    @ApiModelProperty("重点关注对象")
    private SdFocusObject sdFocusObject;
}
