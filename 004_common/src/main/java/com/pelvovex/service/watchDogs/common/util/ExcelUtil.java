/*
 * EasyExcel helpers for the report exports: a default table style (bold centred header on grey,
 * thin borders around every cell), turning one bean into name/value rows by its @ExcelProperty
 * fields, and writing a list of ordered maps as one sheet whose header is the union of the map
 * keys in first-seen order. The file type follows the file extension (.xlsx, .xls or .csv).
 */
package com.pelvovex.service.watchDogs.common.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.pelvovex.service.watchDogs.common.entity.ExcelVerticalData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class ExcelUtil {

    /**
     * 默认表格样式：表头加粗居中灰底，内容左对齐，全部细边框
     */
    public static HorizontalCellStyleStrategy getDefaultTableStyle() {
        WriteCellStyle headStyle = new WriteCellStyle();
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headStyle.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
        headStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        WriteFont headFont = new WriteFont();
        headFont.setBold(true);
        headFont.setFontHeightInPoints((short) 11);
        headStyle.setWriteFont(headFont);
        setBorder(headStyle);

        WriteCellStyle contentStyle = new WriteCellStyle();
        contentStyle.setHorizontalAlignment(HorizontalAlignment.LEFT);
        contentStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        contentStyle.setWrapped(true);
        setBorder(contentStyle);
        return new HorizontalCellStyleStrategy(headStyle, contentStyle);
    }

    /**
     * 按@ExcelProperty的index（无index时按字段顺序）把对象转成"字段名称-字段值"行；
     * 字段名称取注解value的最后一级，null值写为空串。data为null时返回空列表
     */
    public static <T> List<ExcelVerticalData> convertToVerticalData(T data) {
        List<ExcelVerticalData> rows = new ArrayList<>();
        if (data == null) {
            return rows;
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = data.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(ExcelProperty.class)) {
                    fields.add(f);
                }
            }
        }
        // List.sort is stable, so fields without an index keep their declared order after the
        // indexed ones.
        fields.sort(Comparator.comparingInt(f -> {
            int index = f.getAnnotation(ExcelProperty.class).index();
            return index >= 0 ? index : Integer.MAX_VALUE;
        }));
        for (Field f : fields) {
            String[] names = f.getAnnotation(ExcelProperty.class).value();
            String name = names.length == 0 || StringUtils.isEmpty(names[names.length - 1]) ? f.getName() : names[names.length - 1];
            f.setAccessible(true);
            Object value;
            try {
                value = f.get(data);
            } catch (IllegalAccessException e) {
                value = null;
            }
            rows.add(new ExcelVerticalData(name, value == null ? "" : String.valueOf(value)));
        }
        return rows;
    }

    /**
     * 将Map列表写入文件的一个sheet，表头为所有key（按首次出现顺序），null值写为空单元格
     */
    public static void writeDataToExcel(List<? extends Map<String, ?>> dataList, File file, String sheetName) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, ?> row : dataList) {
            keys.addAll(row.keySet());
        }
        List<List<String>> head = new ArrayList<>();
        for (String key : keys) {
            List<String> column = new ArrayList<>();
            column.add(key);
            head.add(column);
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Map<String, ?> row : dataList) {
            List<Object> cells = new ArrayList<>();
            for (String key : keys) {
                Object v = row.get(key);
                cells.add(v == null ? null : String.valueOf(v));
            }
            rows.add(cells);
        }
        EasyExcel.write(file)
                .head(head)
                .registerWriteHandler(getDefaultTableStyle())
                .sheet(sheetName)
                .doWrite(rows);
    }

    private static void setBorder(WriteCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }
}
