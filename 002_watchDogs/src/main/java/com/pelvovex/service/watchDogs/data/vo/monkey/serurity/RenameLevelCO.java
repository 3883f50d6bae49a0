package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 *
 * @Description 重命名等级
 *
 */
@Data
public class RenameLevelCO extends BaseSecurityModel {

    // 等级名
    @NotNull(message = "等级名不能为空")
    private String levelName;

    // 新等级名
    @NotNull(message = "新等级名不能为空")
    private String reLevelName;
}
