/*
 * Request body for adding a level to a security policy: its name and its number.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *
 * @Description 新建等级
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateLevelCO extends BaseSecurityModel {

    // 等级名
    private String levelName;

    // 等级值
    private Integer level;
}
