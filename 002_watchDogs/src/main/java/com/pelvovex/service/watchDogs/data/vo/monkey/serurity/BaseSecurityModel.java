package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 *
 * @Description 基础信息
 *
 */
@Data
public class BaseSecurityModel {

    // 实例id
    @NotNull(message = "实例id不能为空")
    private Long actualId;

    // 账户名
    @NotNull(message = "账户名")
    private String loginName;

    // 策略名
    @NotNull(message = "策略名不能为空")
    private String strategyName;
}
