package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 *
 * @Description 重命名范畴
 *
 */
@Data
public class RenameCategoryCO extends BaseSecurityModel {

    // 范畴名
    @NotNull(message = "范畴名不能为空")
    private String categoryName;

    // 新范畴名
    @NotNull(message = "新范畴名不能为空")
    private String reCategoryName;
}
