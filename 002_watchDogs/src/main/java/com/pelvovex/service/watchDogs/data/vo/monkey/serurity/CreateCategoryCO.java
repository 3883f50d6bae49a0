/*
 * Request body for adding a category to a security policy; categoryInfo also returns one to show a
 * category's name and policy.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.validation.constraints.NotNull;

/**
 *
 * @Description 新建范畴
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateCategoryCO extends BaseSecurityModel {

    // 范畴名
    @NotNull(message = "范畴名不能为空")
    private String categoryName;
}
