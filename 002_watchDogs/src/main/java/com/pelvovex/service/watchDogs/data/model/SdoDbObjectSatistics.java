/*
 * One schema row of the source overview: the schema's name, character set and collation, the
 * space it takes in MB, how many objects it holds and the assessment status, exported as a
 * spreadsheet row as well.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.math.BigDecimal;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import lombok.Data;

/**
 * 源库概览模式对象统计
 **/
@Data
@ApiOperation("源库概览模式对象统计")
public class SdoDbObjectSatistics {

    @ExcelIgnore
    @ApiModelProperty("id")
    private Long id;

    @ColumnWidth(30)
    @ExcelProperty(value = "模式名", index = 0)
    @ApiModelProperty("模式名")
    private String dbName;

    @ColumnWidth(30)
    @ExcelProperty(value = "字符集", index = 1)
    @ApiModelProperty("字符集")
    private String charset;

    @ColumnWidth(30)
    @ExcelProperty(value = "排序规则", index = 2)
    @ApiModelProperty("排序规则")
    private String collation;

    @ColumnWidth(30)
    @ExcelProperty(value = "占用空间(Mb)", index = 3)
    @ApiModelProperty("占用空间(Mb)")
    private BigDecimal space;

    @ColumnWidth(30)
    @ExcelProperty(value = "对象数量", index = 4)
    @ApiModelProperty("对象数量")
    private Long objectNum;

    @ExcelIgnore
    @ApiModelProperty("评估状态")
    private Integer status;
}
