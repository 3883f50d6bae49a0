/*
 * Request body for creating an encryptor on an instance: its name and key.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 *
 * @Description 新增加密机
 *
 */
@Data
public class CreateEncryptionCO {

    // 实例id
    @NotNull(message = "实例id不能为空")
    private Long actualId;

    // 账户名
    @NotNull(message = "账户名")
    private String loginName;

    // 加密机名
    @NotNull(message = "加密机名不能为空")
    private String name;

    // 密钥
    @NotNull(message = "密钥不能为空")
    private String key;
}
