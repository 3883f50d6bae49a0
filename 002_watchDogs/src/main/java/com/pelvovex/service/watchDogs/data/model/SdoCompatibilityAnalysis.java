/*
 * Carries compatible, incompatible and total object counts plus a compatibility rate, exported as
 * four spreadsheet columns in index order 0 to 3.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;

@Data
@ApiOperation("源库概览兼容性分析")
@EqualsAndHashCode
public class SdoCompatibilityAnalysis  {
    @ColumnWidth(30)
    @ExcelProperty(value = "兼容对象数量", index = 0)
    @ApiModelProperty("兼容对象")
    private Long compatibleObjectNum;

    @ColumnWidth(30)
    @ExcelProperty(value = "不兼容对象数量", index = 1)
    @ApiModelProperty("不兼容对象")
    private Long incompatibleObjectNum;

    @ColumnWidth(30)
    @ExcelProperty(value = "对象总数量", index = 2)
    @ApiModelProperty("对象总数量")
    private Long totalObjectNum;

    /**
     * Stored as given; nothing here computes it from the counts or ties the total to their sum.
     */
    @ColumnWidth(30)
    @ExcelProperty(value = "对象兼容率", index = 3)
    @ApiModelProperty("对象兼容率")
    private BigDecimal compatibleRate;
}
