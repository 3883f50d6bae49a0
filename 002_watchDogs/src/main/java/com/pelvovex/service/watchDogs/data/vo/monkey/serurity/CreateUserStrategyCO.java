/*
 * Request body for giving a user (subject) a label of a security policy, or changing it: the level
 * and the categories.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 *
 * @Description 主体策略
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateUserStrategyCO extends BaseSecurityModel {

    // 用户名
    private String userName;

    // 等级名
    private String levelName;

    // 范畴名
    private List<String> categoryName;
}
