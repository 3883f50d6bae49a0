package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 *
 * @Description 创建用户信息
 *
 */
@Data
public class CreateSafetyCO {

    // 实例id
    @NotNull(message = "实例id不能为空")
    private Long actualId;

    // 用户名
    @NotNull(message = "用户名不能为空")
    private String userName;

    // 账户名
    @NotNull(message = "账户名")
    private String loginName;
}
