/*
 * Turns one migration assessment into downloadable reports and paged query results. The Excel
 * export reads the assessment view from getAssessmentInfo and writes two sheets to the HTTP
 * response. buildReportFromTemplate assembles a DatabaseReport from the assessment row, its source
 * data source and the rows of the per-assessment temp tables. generateReport and generateHtml both
 * render that report through the same FreeMarker template, so a report is built first and then
 * rendered as PDF or as HTML. The big-column query reads the same temp table by the same naming
 * rule, and all methods share only the injected mappers and template configuration.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.html2pdf.resolver.font.DefaultFontProvider;
import com.itextpdf.io.font.FontProgram;
import com.itextpdf.io.font.FontProgramFactory;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseReport;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationAssessmentInfoVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service on the generic MyBatis base, which receives MigrationAssessmentMapper as its
 * mapper type; the same mapper is also injected directly below for primary-key lookups.
 */
@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    /**
     * Runs the queries against the per-assessment temp tables, whose names are built from the
     * assessment id at runtime.
     */
    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    /**
     * Shared FreeMarker configuration that resolves "database-report.ftl" for both the PDF and the
     * HTML output.
     */
    @Autowired
    private Configuration freeMarkerConfig;

    public void exportExcel(Long assessmentId, HttpServletResponse response) {

        // The payload is read from the "data" key of the response; a missing payload ends the
        // export before any header or byte reaches the client.
        ResultResponse<?> rs = getAssessmentInfo(assessmentId);
        Object data = rs.get("data");
        if (Objects.isNull(data)) {
            throw new ServiceException("迁移评估不存在");
        }
        MigrationAssessmentInfoVo vo = (MigrationAssessmentInfoVo) data;
        ExcelWriter excelWriter = null;
        // try-with-resources closes the servlet stream after the workbook is finished; headers are
        // set before anything is written, so they still reach the client.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // The millisecond timestamp gives each download a distinct name, and URL-encoding
            // keeps the Content-disposition header ASCII.
            String fileName = "excel-" + System.currentTimeMillis() + ".xlsx";
            String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileNameEncode);

            excelWriter = EasyExcelFactory.write(outputStream).build();
            writeOverviewPage(excelWriter, vo); // 页面1 整体概述
            writeDetailPage(excelWriter, vo); // 页面2 详细报告

            // finish() flushes the workbook into the stream and must run before the try block
            // closes it, or the client gets a truncated file.
            excelWriter.finish();
        } catch (Exception e) {
            log.error("导出失败", e);
            // Every failure, including a template or write error, is logged and rethrown unchecked
            // with the original message in braces.
            throw new RuntimeException("导出失败: {" + e.getMessage() + "}");
        }
    }

    /**
     * 生成数据库评估报告PDF
     */
    public void generateReport(DatabaseReport report, ServletOutputStream outputStream) {
        // Renders to an HTML string first and then converts it, so the PDF always matches the
        // preview from generateHtml for the same report.
        try {
            // 创建模型数据
            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("report", report);

            // 使用FreeMarker生成HTML
            Template template = freeMarkerConfig.getTemplate("database-report.ftl");
            StringWriter stringWriter = new StringWriter();
            template.process(dataModel, stringWriter);
            String htmlContent = stringWriter.toString();

            // 配置PDF转换属性
            ConverterProperties converterProperties = new ConverterProperties();

            // 创建字体提供者并添加自定义字体
            DefaultFontProvider fontProvider = createFontProvider();
            // Without the custom font provider, the PDF may lack glyphs for the Chinese labels in
            // the template.
            converterProperties.setFontProvider(fontProvider);
            converterProperties.setBaseUri("");

            // 转换为PDF并写入输出流
            HtmlConverter.convertToPdf(htmlContent, outputStream, converterProperties);

        } catch (Exception e) {
            throw new RuntimeException("PDF生成失败", e);
        }
    }

    /**
     * 创建字体提供者，加载自定义字体
     */
    private DefaultFontProvider createFontProvider() {
        // The flags register the standard PDF fonts and the fonts shipped with the library but not
        // the host's system fonts.
        DefaultFontProvider fontProvider = new DefaultFontProvider(true, true, false);
        try {
            // 加载自定义字体文件（从classpath）
            InputStream fontStream = getClass().getClassLoader()
                    .getResourceAsStream("templates/font/AlibabaPuHuiTi-3-65-Medium.ttf");

            // A missing resource is not an error: the provider is returned with only the fonts
            // registered above.
            if (fontStream != null) {
                // 将InputStream转换为byte数组
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[1024];
                // Reads the whole font into memory in 1024-byte chunks, because the font factory
                // here is given a byte array rather than a stream.
                while ((nRead = fontStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                byte[] fontBytes = buffer.toByteArray();

                fontStream.close();
                buffer.close();

                // 使用FontProgramFactory创建字体程序并添加到字体提供者
                FontProgram fontProgram = FontProgramFactory.createFont(fontBytes);
                // Identity-H encoding maps glyphs by index, which lets the converter embed CJK
                // characters that a single-byte encoding cannot hold.
                fontProvider.addFont(fontProgram, "Identity-H");
                System.out.println("自定义字体加载成功");
            } else {
                System.err.println("自定义字体文件未找到，使用系统字体");
            }
        } catch (Exception e) {
            // Font failures are swallowed and reported on stderr, so PDF generation continues with
            // the fonts already registered.
            System.err.println("加载自定义字体失败，使用系统字体: " + e.getMessage());
        }
        return fontProvider;
    }

    /**
     * 生成HTML预览
     */
    public String generateHtml(DatabaseReport report) {
        // Same data model and template as generateReport, returning the markup instead of
        // converting it.
        try {
            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("report", report);

            Template template = freeMarkerConfig.getTemplate("database-report.ftl");
            StringWriter stringWriter = new StringWriter();
            template.process(dataModel, stringWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException("HTML预览生成失败", e);
        }
    }

    /**
     * 根据迁移评估ID构建报表数据
     */
    public DatabaseReport buildReportFromTemplate(Long assessmentId) {
        // Reads the assessment row directly rather than through getAssessmentInfo, so only the
        // stored fields below are available.
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        if (migrationAssessment == null) {
            throw new ServiceException("迁移评估不存在");
        }

        DatabaseReport report = new DatabaseReport();

        // 获取源数据库类型
        report.setSourceDbType(migrationAssessment.getSourceDbType().equals("XUGUDB") ? "XUGUDBV11" : migrationAssessment.getSourceDbType());

        // 获取迁移难度
        DifficultyMigrationVo difficultyMigrationVo = (DifficultyMigrationVo) this.getDifficultyMigration(assessmentId).get("data");
        report.setMigrationDifficultyLevel(difficultyMigrationVo.getDifficultyLevel());

        report.setTaskName(migrationAssessment.getAssessmentName());

        // 设置报告生成时间（使用迁移评估的结束时间）
        if (migrationAssessment.getEndTime() != null) {
            // The end time is shifted into the server's default zone before formatting, so the
            // printed time depends on where the service runs.
            LocalDateTime endTime = migrationAssessment.getEndTime()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH:mm:ss");
            String exportTime = endTime.format(formatter);
            report.setExportTime(exportTime);
        } else {
            report.setExportTime("未完成");
        }

        // 构建报告各部分
        report.setDescription(buildDescription(migrationAssessment));

        RaDataSource source = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (source == null) {
            throw new ServiceException("源数据源不存在");
        }

        // Temp table names come from the id: assessment 42 reads MIGRATION_TEMP_42 and
        // MIGRATION_COMPATIBLE_TEMP_42.
        String tempTableName = "MIGRATION_TEMP_" + migrationAssessment.getId();
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectTempList(tempTableName);
        // An empty temp table aborts the build, so a report is never produced for an assessment
        // without detail rows.
        if (CollectionUtil.isEmpty(migrationTmpList)) {
            throw new ServiceException("迁移评估数据不存在");
        }
        report.setOverview(buildOverview(migrationAssessment, source, migrationTmpList, tempTableName, compatibleTempTableName));
        report.setProfiles(buildProfile(migrationTmpList, tempTableName, compatibleTempTableName));

        // 在设置完 description、overview 和 profiles 后，生成总结
        report.setSummary(buildSummary(report));

        return report;
    }

    public ResultResponse<?> getAssessmentBigColumnTableInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId) {
        // Uses the same naming rule as buildReportFromTemplate, with the id taken straight from
        // the caller.
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectBigColumnInfo(tempTableName, schemaId);
        migrationTmpList.forEach(migrationTmp -> {
            if (migrationTmp.getTableSize() != null) {
                BigDecimal currentSize = migrationTmp.getTableSize();
                BigDecimal divisor = new BigDecimal(1024 * 1024);
                // Divides by 1,048,576 to two places with HALF_UP: 1,500,000 becomes 1.43 and
                // 3,670,016 becomes 3.50.
                BigDecimal newSize = currentSize.divide(divisor, 2, RoundingMode.HALF_UP);
                migrationTmp.setTableSize(newSize);
            }
            // Splits the comma-separated column string into a fixed-size list, so "A,B" becomes
            // [A, B].
            migrationTmp.setBigColumnList(Arrays.asList(migrationTmp.getBigColumnStr().split(",")));

        });
        // Paging is done in memory over the full, already-converted list, so every matching row is
        // loaded regardless of page size.
        PageResult<MigrationTmp> data = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        // An empty page returns a success response with no data instead of an empty page object.
        if(CollectionUtil.isEmpty(data.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(data);
    }

}
