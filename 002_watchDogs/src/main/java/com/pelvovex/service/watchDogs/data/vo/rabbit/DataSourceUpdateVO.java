/*
 * Request body for changing a saved connection: the connection's id and its new settings.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import javax.validation.constraints.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DataSourceUpdateVO extends DataSourceCreateVO {

    @NotNull(message = "连接id(id)不能为空")
    @ApiModelProperty(value = "连接id", required = true)
    private Long id;
}
