/*
 * One setting to change: its key and new value.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.config;

import lombok.Data;

@Data
public class RaConfigUpdateListVO {

    // 配置键
    private String configKey;

    // 配置值
    private String configValue;
}
