/*
 * Row model for writing Excel sheets as name-value pairs: each instance becomes one row with a
 * 字段名称 column and a 字段值 column, and content rows are given height 20.
 */
package com.pelvovex.service.watchDogs.common.entity;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ContentFontStyle;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.ContentStyle;
import com.alibaba.excel.enums.BooleanEnum;
import com.alibaba.excel.enums.poi.FillPatternTypeEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ContentRowHeight(20)
public class ExcelVerticalData implements Serializable {

    /**
     * Only the name column is styled, with a bold 20-point font on a solid foreground fill.
     */
    @ContentFontStyle(fontHeightInPoints = 20, bold = BooleanEnum.TRUE)
    @ContentStyle(fillPatternType = FillPatternTypeEnum.SOLID_FOREGROUND, fillForegroundColor = 22)
    @ExcelProperty("字段名称")
    private String fieldName;

    @ExcelProperty("字段值")
    private String fieldValue;

}
