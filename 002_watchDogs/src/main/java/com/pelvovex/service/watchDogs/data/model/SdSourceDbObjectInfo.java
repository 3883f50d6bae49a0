/*
 * Bundles a description of object counts with the per-type list. Only the description becomes a
 * spreadsheet column.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@ApiOperation("源库详情-数据库对象数量统计")
@EqualsAndHashCode
public class SdSourceDbObjectInfo  {
    @ExcelProperty(value = "数据库对象数量统计描述", index = 0)
    @ColumnWidth(60)
    @ApiModelProperty("数据库对象数量统计描述")
    private String sdSourceDbObjectComment;

    /**
     * The list stays in the model but writes no column; each element carries its own two-column
     * layout.
     */
    @ExcelIgnore
    @ApiModelProperty("数据库对象列表")
    private List<SdSourceDbObject> sdSourceDbObjectList;
}
