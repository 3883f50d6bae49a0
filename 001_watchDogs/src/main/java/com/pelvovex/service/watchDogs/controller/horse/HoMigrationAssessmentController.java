/*
 * Exposes the migration assessment HTTP endpoints under /horse/assessment by forwarding each
 * request's bound parameters to the single injected MigrationAssessmentService. Listing,
 * validation, paging and response shaping all happen in that service, and most methods return its
 * ResultResponse unchanged. The endpoints cover creating, copying, renaming and deleting
 * assessments, linking schemas, starting, restarting and cancelling report generation, polling
 * progress, and paged per-category detail queries. The Excel export and the PDF report write
 * straight to the servlet response, while the HTML preview returns a string. The preview and the
 * PDF are both built from the same DatabaseReport object.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import cn.hutool.core.date.DateUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoAssessmentSchenmaInfoDTO;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseReport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 迁移评估接口
 */
@RestController
@RequestMapping("/horse/assessment")
@Api(tags = "迁移评估", description = "迁移评估")
public class HoMigrationAssessmentController {

    @Resource
    private MigrationAssessmentService migrationAssessmentService;
    /**
     * 分页查询迁移评估信息。
     *
     * @param pageNum     当前页码
     * @param pageSize     每页显示的记录数
     * @param column       排序字段
     * @param order        排序方向
     * @param assessmentName 迁移评估名称，可选
     * @param userId       用户ID
     * @return ResultResponse 分页后的迁移评估列表的结果响应
     */
    @ApiOperation("迁移评估列表")
    @GetMapping("/list")
    public ResultResponse<?> getList(
            @RequestParam(value = "pageNum") Integer pageNum, // 当前页码
            @RequestParam(value = "pageSize") Integer pageSize, // 页面大小
            @RequestParam(value = "column") String column, // 排序字段
            @RequestParam(value = "order") String order, // 排序方向
            @RequestParam(value = "taskName", required = false) String assessmentName, // 迁移评估名称，可选
            Long userId // 用户ID
    ){
        // 调用迁移评估服务的分页查询方法，并返回结果响应
        return migrationAssessmentService.getList(pageNum,pageSize,column,order,assessmentName,userId);
    };

    /**
     *新增迁移评估
     * @param migrationAssessment
     * @return
     */
    @ApiOperation("新增迁移评估")
    @PostMapping("/addAssessment")
    public ResultResponse<?> addAssessment(@RequestBody MigrationAssessment migrationAssessment) {
        // The whole MigrationAssessment is bound from the JSON request body; which of its fields
        // are read or required is decided by the service.
        return migrationAssessmentService.addAssessment(migrationAssessment);
    };

    /**
     *获取迁移评估详情
     * @param id
     * @return
     */
    @ApiOperation("获取迁移评估详情")
    @GetMapping("/getAssessmentInfo")
    public ResultResponse<?> getAssessmentInfo(@RequestParam(value = "id") Long id) {
        // id is a required query parameter, so Spring rejects a request without it before the
        // service is called.
        return migrationAssessmentService.getAssessmentInfo(id);
    };

    /**
     *查询数据库对象数量统计详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @param objectName
     * @return
     */
    @ApiOperation("查询数据库对象数量统计详情")
    @GetMapping("/getAssessmentObjectInfo")
    public ResultResponse<?> getAssessmentObjectInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId") Long schemaId,
            @RequestParam(value = "objectType") String objectType,
            @RequestParam(value = "objectName") String objectName) {
        // All six parameters are required here, including objectName; they are passed on in the
        // same order the request declares them.
        return migrationAssessmentService.getAssessmentObjectInfo(pageNum,pageSize,assessmentId,schemaId,objectType,objectName);
    };

    /**
     *查询大字段表详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @return
     */
    @ApiOperation("查询大字段表详情")
    @GetMapping("/getAssessmentBigColumnTableInfo")
    public ResultResponse<?> getAssessmentBigColumnTableInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId") Long schemaId) {
        // Both assessmentId and schemaId are required, so this query is always scoped to one
        // schema of one assessment.
        return migrationAssessmentService.getAssessmentBigColumnTableInfo(pageNum,pageSize,assessmentId,schemaId);
    };

    /**
     *查询大数据量表详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @return
     */
    @ApiOperation("查询大数据量表详情")
    @GetMapping("/getAssessmentBigTableInfo")
    public ResultResponse<?> getAssessmentBigTableInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId") Long schemaId) {
        // Same required parameter set and order as the big-column query above, forwarded to the
        // big-table query instead.
        return migrationAssessmentService.getAssessmentBigTableInfo(pageNum,pageSize,assessmentId,schemaId);
    };

    /**
     *查询分区表详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @return
     */
    @ApiOperation("查询分区表详情")
    @GetMapping("/getAssessmentPartitionInfo")
    public ResultResponse<?> getAssessmentPartitionInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId") Long schemaId) {
        // schemaId is required, as in the two table queries above.
        return migrationAssessmentService.getAssessmentPartitionInfo(pageNum,pageSize,assessmentId,schemaId);
    };

    /**
     *查询不兼容对象详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @return
     */
    @ApiOperation("查询不兼容对象详情")
    @GetMapping("/getAssessmentNotCompatibleObjectInfo")
    public ResultResponse<?> getAssessmentNotCompatibleObjectInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId",required = false) Long schemaId) {
        // Unlike the table queries above, schemaId is optional here, so the service receives null
        // when the client omits it.
        return migrationAssessmentService.getAssessmentNotCompatibleObjectInfo(pageNum,pageSize,assessmentId,schemaId);
    };

    /**
     *查询表空间
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @return
     */
    @ApiOperation("查询表空间")
    @GetMapping("/getAssessmentTableSpaceInfo")
    public ResultResponse<?> getAssessmentTableSpaceInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId",required = false) Long schemaId) {
        // schemaId may be null here as well; pageNum, pageSize and assessmentId remain required.
        return migrationAssessmentService.getAssessmentTableSpaceInfo(pageNum,pageSize,assessmentId,schemaId);
    };

    /**
     *查询表空间详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @param tableSpaceName
     * @return
     */
    @ApiOperation("查询表空间详情")
    @GetMapping("/getAssessmentTableSpaceInfoDetail")
    public ResultResponse<?> getAssessmentTableSpaceInfoDetail(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "tableSpaceName") String tableSpaceName,
            @RequestParam(value = "schemaId",required = false) Long schemaId) {
        // The service takes tableSpaceName before assessmentId, unlike the order the request
        // declares them; keep this argument order if either signature changes.
        return migrationAssessmentService.getAssessmentTableSpaceInfoDetail(pageNum,pageSize,tableSpaceName,assessmentId,schemaId);
    };

    /**
     *查询用户或者角色详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param objectType
     * @return
     */
    @ApiOperation("查询用户或者角色详情")
    @GetMapping("/getAssessmentUserRoleInfo")
    public ResultResponse<?> getAssessmentUserRoleInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "objectType") String objectType) {
        // This query is scoped by objectType rather than schemaId; all four parameters are
        // required.
        return migrationAssessmentService.getAssessmentUserRoleInfo(pageNum,pageSize,assessmentId, objectType);
    };

    /**
     *查询无效对象详情
     * @param pageNum
     * @param pageSize
     * @param assessmentId
     * @param schemaId
     * @param type
     * @return
     */
    @ApiOperation("查询无效对象详情")
    @GetMapping("/getAssessmentInvalidObjectInfo")
    public ResultResponse<?> getAssessmentInvalidObjectInfo(
            @RequestParam(value = "pageNum") Integer pageNum,
            @RequestParam(value = "pageSize") Integer pageSize,
            @RequestParam(value = "assessmentId") Long assessmentId,
            @RequestParam(value = "schemaId",required = false) Long schemaId,
            @RequestParam(value = "type",required = false) String type) {
        // Both schemaId and type are optional, so either may reach the service as null.
        return migrationAssessmentService.getAssessmentInvalidObjectInfo(pageNum,pageSize,assessmentId, schemaId,type);
    };

    /**
     * 生成评估报告
     *
     * @param assessmentId 评估任务ID
     * @return 任务生成结果
     */
    @PostMapping("/loadAssessment")
    @ApiOperation("生成评估")
    public ResultResponse<?> loadAssessment(@RequestParam(value = "assessmentId") Long assessmentId,Long userId) {
        // userId has no annotation; Spring binds a plain Long from a request parameter of the same
        // name and passes null when it is absent.
        return migrationAssessmentService.loadAssessment(assessmentId,userId);
    }

    /**
     * 重新生成评估报告
     *
     * @param assessmentId 评估任务ID
     * @return 任务生成结果
     */
    @PostMapping("/reloadAssessment")
    @ApiOperation("重新生成评估")
    public ResultResponse<?> reloadAssessment(@RequestParam(value = "assessmentId") Long assessmentId,Long userId) {
        // Same binding as loadAssessment: assessmentId is required, and userId is optional and may
        // be null.
        return migrationAssessmentService.reloadAssessment(assessmentId,userId);
    }

    /**
     * 取消评估任务
     *
     * @param assessmentId 评估任务ID
     * @return 操作结果
     */
    @ApiOperation("取消评估")
    @PostMapping("/cancelAssessment")
    public ResultResponse<?> cancelAssessment(@RequestParam(value = "assessmentId") Long assessmentId) {
        // Only the assessment id is needed; the result of the cancel operation comes straight from
        // the service.
        return migrationAssessmentService.cancelAssessment(assessmentId);
    }

    /**
     * 获取评估任务进度信息。
     *
     * @param assessmentId 评估任务ID
     * @return 进度信息
     */
    @ApiOperation("获取评估任务进度信息")
    @PostMapping("/getAssessmentProgress")
    public ResultResponse<?> getAssessmentProgress(@RequestParam(value = "assessmentId") Long assessmentId){
        // A read operation mapped to POST rather than GET, unlike the other query endpoints in
        // this controller.
        return migrationAssessmentService.getAssessmentProgress(assessmentId);
    }

    /**
     * 添加迁移评估的schema列表。
     *
     * @param schemaInfo 迁移评估与schema的关联信息。
     * @return 返回操作结果。
     */
    @ApiOperation("添加schema关联")
    @PostMapping("/addSchemaList")
    public ResultResponse<?> addSchemaList(@RequestBody MoAssessmentSchenmaInfoDTO schemaInfo) {
        // The schema association DTO is bound from the JSON body and passed through without
        // checks.
        return migrationAssessmentService.addSchemaList(schemaInfo);
    }

    /**
     * 复制迁移评估
     *
     * @param id 迁移评估的ID
     * @return ResultResponse<?> 表示复制操作的结果
     */
    @ApiOperation("复制")
    @PostMapping("/copyAssessment")
    public ResultResponse<?> copyAssessment(@RequestParam(value = "id") Long id) {
        // 调用 migrationAssessmentService 的 copyAssessment 方法进行复制操作
        return migrationAssessmentService.copyAssessment(id);
    }

    /**
     * Rename takes a full MigrationAssessment body; the service decides which of its fields
     * identify the record and which carry the new name.
     */
    @ApiOperation("重命名")
    @PostMapping("/updAssessmentName")
    public ResultResponse<?> updAssessmentName(@RequestBody MigrationAssessment migrationAssessment) {
        // The service's ResultResponse is returned as is.
        return migrationAssessmentService.updAssessmentName(migrationAssessment);
    }

    /**
     * Deletion is mapped to GET; ids binds from repeated ids parameters or one comma-separated
     * value, for example ids=1,2,3 becomes a list of three Longs.
     */
    @ApiOperation("删除迁移评估")
    @GetMapping("/del")
    public ResultResponse<?> delAssessment(@RequestParam("ids") List<Long> ids) {
        return migrationAssessmentService.delAssessment(ids);
    }

    /**
     * id here is the assessment id passed as the service's lookup key.
     */
    @ApiOperation("获取源schema列表")
    @GetMapping("/getSourceSchema")
    public ResultResponse<?> getSourceSchema(@RequestParam(value = "id") Long id) {
        return migrationAssessmentService.getSourceSchema(id);
    }

    /**
     * Keyed by assessmentId; the difficulty result comes from the service unchanged.
     */
    @ApiOperation("获取迁移难度")
    @GetMapping("/getDifficultyMigration")
    public ResultResponse<?> getDifficultyMigration(@RequestParam(value = "assessmentId") Long assessmentId) {
        return migrationAssessmentService.getDifficultyMigration(assessmentId);
    }

    /**
     * Keyed by assessmentId like the difficulty query; the strategy result is returned unchanged.
     */
    @ApiOperation("获取迁移策略")
    @GetMapping("/getMigrationStrategy")
    public ResultResponse<?> getMigrationStrategy(@RequestParam(value = "assessmentId") Long assessmentId) {
        return migrationAssessmentService.getMigrationStrategy(assessmentId);
    }

    /**
     * The Excel file is produced by the service; the HttpServletResponse is injected by Spring so
     * the service can write to it.
     */
    @ApiOperation("导出")
    @GetMapping("/exportExcel")
    public ResultResponse<?> exportExcel(
            @RequestParam("assessmentId") Long assessmentId,
            HttpServletResponse response) {
        // The service receives the response and writes the file to it, so any content type and
        // headers must be set there.
        migrationAssessmentService.exportExcel(assessmentId,response);
        // Returning null means Spring writes no body of its own after the file the service has
        // already written.
        return null;
    }

    @ApiOperation("画像导出html")
    @GetMapping("/preview")
    public String previewReport(@RequestParam("assessmentId") Long assessmentId) {
        // 构建报告数据
        DatabaseReport report = migrationAssessmentService.buildReportFromTemplate(assessmentId);
        // Uses the same report-building step as the PDF endpoint, so the preview and the PDF show
        // the same data.
        return migrationAssessmentService.generateHtml(report);
    }

    /**
     * Returns void and writes the PDF bytes straight into the response stream.
     */
    @ApiOperation("画像导出pdf")
    @GetMapping("/generate")
    public void generateReport(
            @RequestParam("assessmentId") Long assessmentId,
            HttpServletResponse response) {
        // Any checked or unchecked failure below is caught and rethrown as a RuntimeException, so
        // the method needs no throws clause.
        try {
            // The report is built before any header is set, because its task name goes into the
            // filename; if building fails, no PDF headers are sent.
            DatabaseReport report = migrationAssessmentService.buildReportFromTemplate(assessmentId);
            // 设置响应头
            response.setContentType("application/pdf");
            // The filename is derived from a fixed Chinese prefix, the task name and a 12-digit
            // yyyyMMddHHmm timestamp, followed by .pdf.
            response.setCharacterEncoding("UTF-8");

            // 设置文件名
            String filename = "源数据库画像报告_" + report.getTaskName() + "_" +
                    DateUtil.format(new Date(), "yyyyMMddHHmm") + ".pdf";

            // 对文件名进行编码，确保中文正确显示
            String encodedFilename = URLEncoder.encode(filename, "UTF-8")
                    .replaceAll("\\+", "%20");

            // URLEncoder turns spaces into "+", which is replaced with "%20" for filename*, so "a
            // b.pdf" becomes "a%20b.pdf"; setHeader here is replaced by the call below.
            response.setHeader("Content-Disposition",
                    "attachment; filename*=UTF-8''" + encodedFilename);

            // 同时提供GBK文件名和UTF-8编码文件名，覆盖上面的响应头
            String isoFilename = new String(filename.getBytes("GBK"), StandardCharsets.ISO_8859_1);
            // setHeader replaces the earlier value; the final header carries a plain filename made
            // of GBK bytes read as ISO-8859-1 and a UTF-8 filename*, which clients that understand
            // it prefer.
            response.setHeader("Content-Disposition",
                    "attachment; filename=\"" + isoFilename + "\"; filename*=UTF-8''" + encodedFilename);

            // 使用响应流生成PDF
            migrationAssessmentService.generateReport(report, response.getOutputStream());
            // Flushes after the service has finished writing so the buffered PDF bytes are sent.
            response.getOutputStream().flush();
        } catch (Exception e) {
            // The original exception is kept as the cause; if part of the PDF was already written,
            // the client may receive a truncated file.
            throw new RuntimeException("报告生成失败", e);
        }
    }
}
