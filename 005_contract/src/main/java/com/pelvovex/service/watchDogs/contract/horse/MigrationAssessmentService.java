/*
 * Declares the assessment workflow over MigrationAssessment records: listing, create, rename,
 * copy, delete, reload and cancel, paged views per object category, progress and difficulty
 * lookups, and export as Excel or as a generated report. Almost every call answers with a
 * ResultResponse wrapper, while the export and report methods write to servlet streams and return
 * nothing. Report output passes through DatabaseReport: buildReportFromTemplate builds one from an
 * assessment id, and generateHtml and generateReport consume it.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoAssessmentSchenmaInfoDTO;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseReport;

import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.GenericService;

public interface MigrationAssessmentService extends GenericService<MigrationAssessment, Long> {


    /**
     * Filters arrive as boxed values and Strings alongside the paging numbers, so any of them may
     * be null.
     */
    ResultResponse<?> getList(Integer pageNum, Integer pageSize, String column, String order, String assessmentName, Long userId);

    ResultResponse<?> addAssessment(MigrationAssessment migrationAssessment);

    ResultResponse<?> delAssessment(List<Long> assessmentIds);

    ResultResponse<?> updAssessmentName(MigrationAssessment migrationAssessment);

    ResultResponse<?> copyAssessment(Long assessmentId);

    /**
     * Takes the assessmentId and the userId of the caller.
     */
    ResultResponse<?> reloadAssessment(Long assessmentId, Long userId);

    ResultResponse<?> getSourceSchema(Long assessmentId);

    ResultResponse<?> getAssessmentInfo(Long assessmentId);

    ResultResponse<?> getAssessmentObjectInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId, String objectType, String objectName);

    ResultResponse<?> getAssessmentBigTableInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId);

    ResultResponse<?> getAssessmentPartitionInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId);

    ResultResponse<?> getAssessmentNotCompatibleObjectInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId);

    ResultResponse<?> getAssessmentTableSpaceInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId);

    ResultResponse<?> getAssessmentTableSpaceInfoDetail(Integer pageNum, Integer pageSize, String tableSpaceName, Long assessmentId, Long schemaId);

    /**
     * User and role info is filtered by a String objectType and, unlike the neighbouring views,
     * takes no schemaId.
     */
    ResultResponse<?> getAssessmentUserRoleInfo(Integer pageNum, Integer pageSize, Long assessmentId, String objectType);

    ResultResponse<?> getAssessmentInvalidObjectInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId, String type);

    ResultResponse<?> loadAssessment(Long assessmentId, Long userId);


    ResultResponse<?> getDifficultyMigration(Long assessmentId);

    ResultResponse<?> addSchemaList(MoAssessmentSchenmaInfoDTO moAssessmentSchenmaInfoDTO);

    ResultResponse<?> getAssessmentProgress(Long assessmentId);

    ResultResponse<?> cancelAssessment(Long assessmentId);

    /**
     * Writes its output into the given response and returns nothing, so failures can only surface
     * as unchecked exceptions.
     */
    void exportExcel(Long assessmentId, HttpServletResponse httpServletResponse);

    void generateReport( DatabaseReport report, ServletOutputStream outputStream);
    // 生成Html页面
    String generateHtml(DatabaseReport databaseReport);
    // 构建报告信息
    DatabaseReport buildReportFromTemplate(Long assessmentId);

    ResultResponse<?> getAssessmentBigColumnTableInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId);

    ResultResponse<?> getMigrationStrategy(Long assessmentId);
}
