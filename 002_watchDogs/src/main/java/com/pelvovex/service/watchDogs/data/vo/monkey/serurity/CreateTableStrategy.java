/*
 * Request body for putting a security policy label on one column of a table (object): the table and
 * column, whether the label column is hidden, and the label's level and categories.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.validation.constraints.NotNull;
import java.util.List;

/**
 *
 * @Description 客体-设置表范畴
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateTableStrategy extends BaseSecurityModel {

    // 模式名
    @NotNull(message = "模式名不能为空")
    private String schemaName;

    // 表名
    @NotNull(message = "表名不能为空")
    private String tableName;

    // 列名
    @NotNull(message = "列名不能为空")
    private String columnName;

    // 是否隐藏
    @NotNull(message = "是否隐藏不能为空")
    private Boolean isHide;

    // 等级名
    @NotNull(message = "等级名不能为空")
    private String levelName;

    // 范畴名
    private List<String> categoryName;
}
