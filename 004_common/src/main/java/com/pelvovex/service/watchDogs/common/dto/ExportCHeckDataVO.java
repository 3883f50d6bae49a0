/*
 * One row of the row-count check spreadsheet written with EasyExcel: the row counts of the source
 * and the target table.
 */
package com.pelvovex.service.watchDogs.common.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

@Data
@ColumnWidth(20)
public class ExportCHeckDataVO {

    @ExcelProperty(value = {"源表条数"})
    private Long srcCount;

    @ExcelProperty(value = {"目标表条数"})
    private Long destCount;
}
