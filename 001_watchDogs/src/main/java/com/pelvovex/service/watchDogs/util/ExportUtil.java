/*
 * Writes a list of rows to an HTTP response as an Excel download, using the given class for the
 * column layout, and turns any failure into an unchecked exception.
 */
package com.pelvovex.service.watchDogs.util;

import com.alibaba.excel.EasyExcelFactory;

import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询数据导出
 */
public class ExportUtil {

    /**
     * The private constructor stops instances from being created; the class only holds a static
     * method.
     */
    private ExportUtil() {
    }

    private static final Logger logger = LoggerFactory.getLogger(ExportUtil.class);

    /**
     * 导出excel
     *
     * @param response  HttpServletResponse
     * @param fileName  文件名
     * @param dataList  导出数据集合
     * @param sheetName sheet的名称
     * @param clazz     导出实体类
     * @param <T>       导出数据泛型
     */
    public static <T> void exportExcel(HttpServletResponse response, String fileName, List<T> dataList, String sheetName, Class<?> clazz) {
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // A blank name becomes excel-<current millis>.xlsx, otherwise .xlsx is appended, so
            // report gives report.xlsx; a blank sheet name likewise falls back to default.
            fileName = StringUtils.isBlank(fileName) ? "excel-" + System.currentTimeMillis() + ".xlsx" : fileName + ".xlsx";
            sheetName = StringUtils.isBlank(sheetName) ? "default" : sheetName;
            // The name is URL-encoded as UTF-8 so that non-ASCII characters can go in the header;
            // URLEncoder turns spaces into +.
            response.setHeader("Content-disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            long start = System.currentTimeMillis();
            logger.info("开始导出文件：{}", fileName);
            // 导出
            EasyExcelFactory.write(outputStream, clazz).sheet(sheetName).doWrite(dataList);
            long end = System.currentTimeMillis();
            logger.info("结束导出文件：{}, 耗时：{}", fileName, end - start);
        } catch (Exception e) {
            // Any failure, IO errors included, reaches the caller as a RuntimeException after
            // try-with-resources has closed the stream.
            throw new RuntimeException(e);
        }
    }

}
