/*
 * Pairs one database object type with its count as a two-column spreadsheet row; the column order
 * comes from the index values, not from field order.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@ApiOperation("数据库对象")
@EqualsAndHashCode
public class SdSourceDbObject  {
    @ColumnWidth(60)
    @ExcelProperty(value = "对象类型", index = 0)
    @ApiModelProperty("对象类型")
    private String objectType;


    /**
     * Integer wrapper, so an unset count stays null.
     */
    @ColumnWidth(60)
    @ExcelProperty(value = "对象数量", index = 1)
    @ApiModelProperty("对象数量")
    private Integer objectNum;
}
