/*
 * One field conversion rule as listed on the page, with its creation time as text and its creator's
 * name.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class FieldListRespVo {

    @ApiModelProperty(value = "id")
    private Long id;

    @ApiModelProperty(value = "字段配置名称")
    private String fieldName;

    @ApiModelProperty(value = "是否启用")
    private Boolean enabled;

    @ApiModelProperty(value = "数据库类型")
    private String databaseType;

    @ApiModelProperty(value = "创建时间")
    private String createTime;

    @ApiModelProperty(value = "创建人")
    private String createName;
}
