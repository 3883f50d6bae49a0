/*
 * Holds overview facts about a source database (total space, client character set and case
 * sensitivity), exported as three width-30 spreadsheet columns.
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
@ApiOperation("源库概览基本信息")
@EqualsAndHashCode
public class SdoInfo  {
    @ColumnWidth(30)
    @ExcelProperty(value = "总占用空间(Mb)", index = 0)
    @ApiModelProperty("总占用空间(Mb)")
    private BigDecimal totalSpace;

    @ColumnWidth(30)
    @ExcelProperty(value = "客户端字符集", index = 1)
    @ApiModelProperty("客户端字符集")
    private String clientCharset;

    /**
     * Kept as a String rather than a Boolean, so the exported cell shows whatever text was set.
     */
    @ColumnWidth(30)
    @ExcelProperty(value = "是否大小写敏感", index = 2)
    @ApiModelProperty("是否大小写敏感")
    private String caseSensitive;
}
