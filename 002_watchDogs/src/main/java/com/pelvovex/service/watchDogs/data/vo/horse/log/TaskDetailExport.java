/*
 * One row of the task detail spreadsheet written with EasyExcel. Each annotated field becomes a
 * column under its Chinese header, covering object type, source and target schema and object,
 * status, times and duration.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;
import lombok.Data;

import java.util.Date;

/**
 * These sizes apply to every column and row unless a field overrides them.
 */
@Data
@ColumnWidth(15)
@ContentRowHeight(15)
@HeadRowHeight(20)
public class TaskDetailExport {


    @ExcelProperty(value = {"对象类型"})
    private String typeName;

    @ExcelProperty(value = {"源模式"})
    private String srcSchemaName;

    @ExcelProperty(value = {"源对象"})
    private String srcObjectName;

    @ExcelProperty(value = {"目标模式"})
    private String destSchemaName;

    @ExcelProperty(value = {"目标对象"})
    private String destObjectName;


    @ExcelProperty(value = {"状态"})
    private String statusName;

    /**
     * Time columns are widened to 20 so the full date-time pattern fits.
     */
    @ExcelProperty(value = {"开始时间"})
    @ColumnWidth(20)
    @DateTimeFormat(value = "yyyy-MM-dd HH:mm:ss")
    private Date startTime;

    @ExcelProperty(value = {"完成时间"})
    @ColumnWidth(20)
    @DateTimeFormat(value = "yyyy-MM-dd HH:mm:ss")
    private Date finishTime;

    /**
     * Duration is already a text value, so it is written as given with no date or number format.
     */
    @ExcelProperty(value = {"执行时长"})
    @ColumnWidth(20)
    private String duration;


}
