/*
 * Serves migration-assessment requests. Each request loads the assessment row through the
 * generated mapper, then either reads its per-assessment temp table, rewrites its schema list,
 * reports its progress or builds report text. Difficulty analysis reads the temp table through the
 * custom mapper and hands the rows to a metadata service. That service is created for each call
 * over the pooled DataSource of the assessment's source. Progress prefers live data from the
 * shared progress manager and falls back to the stored status code. No mutable state is kept
 * between calls beyond the injected collaborators. The PreparedStatement helpers bind nullable
 * wrapper values as typed SQL NULLs.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.websocket.AssessmentProgressStorage;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationCompatibleService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoAssessmentSchenmaInfoDTO;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.assess.ReportDescription;
import com.pelvovex.service.watchDogs.data.model.assess.TermDefinition;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.GlobalAssessmentProgressManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.sql.DataSource;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a singleton bean, so every request shares the injected mappers and
 * progress manager. Because of that, per-call objects such as date formatters are created locally.
 */
@Service
public class MigrationAssessmentServiceImpl
        extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {

    /**
     * Used for primary-key lookups of the assessment row, which every public method does before
     * anything else.
     */
    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;
    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;
    /**
     * Holds live progress keyed by assessment ID. It is consulted before the database, so an entry
     * here overrides the stored status.
     */
    @Autowired
    private GlobalAssessmentProgressManager globalProgressManager;

    /**
     * 设置 PreparedStatement 的参数
     */
    private void setPreparedStatement(PreparedStatement statement, MigrationTmp tmp) throws SQLException {
        // 必填字段
        statement.setString(1, tmp.getType());
        // Parameters are positional, from 1 to 26, and must follow the placeholder order of the
        // statement being filled. Adding or removing a field means renumbering every later index.
        // Indexes 1 and 2 are bound directly with no null handling.
        statement.setInt(2, tmp.getAssessmentType());

        // 可选字段，为 null 时写入 SQL NULL
        setNullableLong(statement, 3, tmp.getParentId());
        setNullableLong(statement, 4, tmp.getSchemaId());

        // 字符串字段
        statement.setString(5, tmp.getSrcSchemaName());
        statement.setString(6, tmp.getSrcObjectName());

        // 数值字段
        setNullableLong(statement, 7, tmp.getTableRow());
        // The null check must come before longValue, which would throw on a null. A non-integral
        // size is truncated toward zero by longValue.
        setNullableLong(statement, 8, tmp.getTableSize() != null ? tmp.getTableSize().longValue() : null);

        // 其他字段
        statement.setString(9, tmp.getSourceDdl());
        setNullableLong(statement, 10, tmp.getPartitionNum());
        // Subpartition is the only numeric field bound as INTEGER rather than BIGINT, so its NULL
        // carries a different SQL type.
        setNullableInt(statement, 11, tmp.getSubpartition());

        // 更多字符串字段
        statement.setString(12, tmp.getPartitionType());
        statement.setString(13, tmp.getPartitionColumn());
        statement.setString(14, tmp.getCharacterSet());
        statement.setString(15, tmp.getSortingRules());

        // 表空间相关字段
        setNullableLong(statement, 16, tmp.getOccupiesSpace());
        statement.setString(17, tmp.getSrcObjectNameSub());
        setNullableLong(statement, 18, tmp.getTableSpaceOccupiesSpace());
        statement.setString(19, tmp.getTableSpaceDataFile());
        setNullableLong(statement, 20, tmp.getTableSpaceFileSize());
        statement.setString(21, tmp.getTableSpaceAutoExtend());
        setNullableLong(statement, 22, tmp.getTableSpaceExtendSize());
        setNullableLong(statement, 23, tmp.getTableSpaceExtendMax());
        setNullableLong(statement, 24, tmp.getTableSpaceUsedSpace());

        // 状态字段
        statement.setString(25, tmp.getTableSpaceOnlineStatus());
        // Index 26 is the last position, so the statement needs exactly 26 placeholders for
        // executeUpdate or addBatch to succeed.
        statement.setString(26, tmp.getValidStatus());
    }

    /**
     * 处理可空的 Long 值
     */
    private void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        // Passing a null Long straight to setLong would auto-unbox and throw NullPointerException.
        // setNull with BIGINT tells the driver which SQL type the NULL stands for.
        if (value != null) {
            statement.setLong(index, value);
        } else {
            statement.setNull(index, java.sql.Types.BIGINT);
        }
    }

    /**
     * 处理可空的 Boolean 值
     */
    private void setNullableBoolean(PreparedStatement statement, int index, Boolean value) throws SQLException {
        // Same pattern as the Long helper, with the NULL typed as BOOLEAN.
        if (value != null) {
            statement.setBoolean(index, value);
        } else {
            statement.setNull(index, java.sql.Types.BOOLEAN);
        }
    }

    /**
     * 处理可空的 Integer 值
     */
    private void setNullableInt(PreparedStatement statement, int index, Integer value) throws SQLException {
        // A null Integer would fail when unboxed for setInt, so it is sent as an INTEGER-typed
        // NULL instead.
        if (value != null) {
            statement.setInt(index, value);
        } else {
            statement.setNull(index, java.sql.Types.INTEGER);
        }
    }

    /**
     * 处理可空的 String 值
     */
    private void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        // setNull is used here rather than passing null to setString, so the driver gets an
        // explicit VARCHAR type for the NULL.
        if (value != null) {
            statement.setString(index, value);
        } else {
            statement.setNull(index, java.sql.Types.VARCHAR);
        }
    }

    /**
     * 获取难以迁移的对象
     *
     * @param assessmentId 评估ID
     * @return 结果
     */
    public ResultResponse<?> getDifficultyMigration(Long assessmentId) {
        //查询评估
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        // A missing assessment produces a failed response rather than an exception, and no
        // temp-table query is issued.
        if (migrationAssessment == null) {
            return ResultResponse.failed("未找到对应评估");
        }
        //构建迁移相关信息的临时表名
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        //查询难以迁移的对象
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectDifficultyTempList(tempTableName);

        // The temp table name is derived from the ID. For example, assessment 42 reads
        // MIGRATION_TEMP_42.
        try {
            // The metadata service connects to the assessment's RA data source, and a fresh
            // instance wraps the pool on every call.
            MigrationAssessmentMetaDataService metaDataService = this.getMetaDataService(migrationAssessment.getRaDataSourceId());
            DifficultyMigrationVo difficultyMigrationVo = metaDataService.getDifficultyMigration(migrationTmpList);
            return ResultResponse.success(difficultyMigrationVo);
        } catch (SQLException | InterruptedException e) {
            // Pool or query failures escape as an unchecked exception, unlike the not-found case,
            // which returns a failed response.
            throw new RuntimeException(e);
        }
    }

    /**
     * 更改schema相关信息
     *
     * @param dto 参数
     * @return 结果
     */
    public ResultResponse<?> addSchemaList(MoAssessmentSchenmaInfoDTO dto) {
        // Validation short-circuits in order: a null DTO is rejected, then a null ID, each with
        // its own message.
        if (dto == null) return ResultResponse.failed("参数不能为空");
        Long id = dto.getId();
        if (id == null) return ResultResponse.failed("ID不能为空");
        List<String> schemaList = dto.getSchemaList();
        // A null list becomes an empty list, so the join below always receives a list and a
        // request with no schemas still updates the record.
        if (schemaList == null) schemaList = new ArrayList<>();

        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("未找到对应的评估记录");
        }

        try {
            // The schemas are stored as one comma-joined string. For example, ["HR","SALES"]
            // becomes "HR,SALES".
            migrationAssessment.setSchemas(StringUtils.join(schemaList, ","));
            migrationAssessmentCustomMapper.updateById(migrationAssessment);
            return ResultResponse.success();
        } catch (Exception e) {
            return ResultResponse.failed("更新失败：" + e.getMessage());
        }
    }

    /**
     * 获取评估任务完成进度
     *
     * @param assessmentId 评估ID
     * @return 结果
     */
    public ResultResponse<?> getAssessmentProgress(Long assessmentId) {
        // 首先从WebSocket存储中获取进度信息
        AssessmentProgressStorage progressStorage = globalProgressManager.getAssessmentProgress(assessmentId);
        // A live entry always reports status 2 whatever its percentage. The start time goes under
        // the key "strTime", and "timestamp" is the server time when the response is built.
        if (progressStorage != null) {
            // 返回WebSocket存储的进度信息
            Map<String, Object> progressData = new HashMap<>();
            progressData.put("assessmentId", progressStorage.getAssessmentId());
            progressData.put("progress", progressStorage.getOverallProgress());
            progressData.put("message", progressStorage.getMessage());
            progressData.put("details", progressStorage.getModuleDetailsList());
            progressData.put("timestamp", System.currentTimeMillis());
            progressData.put("status", 2);
            progressData.put("strTime", progressStorage.getStartTime());
            progressData.put("endTime", progressStorage.getEndTime());

            return ResultResponse.success(progressData);
        }

        // 如果WebSocket存储中没有数据，则从数据库中获取基本信息
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        // The database is only queried when the progress manager has no entry for this ID.
        if (migrationAssessment == null) {
            return ResultResponse.failed("未找到对应评估");
        }

        // 根据评估状态返回基本信息
        Map<String, Object> statusData = new HashMap<>();
        statusData.put("assessmentId", assessmentId);
        statusData.put("timestamp", System.currentTimeMillis());

        // Status codes 1 to 5 map to messages and are echoed back as "status". Only 3 reports
        // progress 100. Code 2 reports 0 here because percentages exist only in the live store.
        switch (migrationAssessment.getAssessmentStatus()) {
            case 1: // 未开始
                statusData.put("progress", 0);
                statusData.put("message", "评估任务未开始");
                statusData.put("status", 1);
                break;
            case 2: // 进行中
                statusData.put("progress", 0);
                statusData.put("message", "评估任务正在进行中");
                statusData.put("status", 2);
                break;
            case 3: // 完成
                statusData.put("progress", 100);
                statusData.put("message", "评估任务完成");
                statusData.put("status", 3);
                break;
            case 4: // 失败
                statusData.put("progress", 0);
                statusData.put("message", "评估生成失败");
                statusData.put("status", 4);
                break;
            case 5: // 取消
                statusData.put("progress", 0);
                statusData.put("message", "评估取消");
                statusData.put("status", 5);
                break;
            // An unrecognised code still succeeds, but with status null and progress 0.
            default:
                statusData.put("progress", 0);
                statusData.put("message", "未知状态");
                statusData.put("status", null);
                break;
        }

        return ResultResponse.success(statusData);
    }

    /**
     * 获取元数据服务
     *
     * @param dataSourceId 数据源ID
     * @return 元数据服务
     * @throws SQLException         数据库异常
     * @throws InterruptedException 中断异常
     */
    private MigrationAssessmentMetaDataService getMetaDataService(Long dataSourceId) throws SQLException, InterruptedException {
        // The pool is looked up by data-source ID each time, and a new metadata service wraps it,
        // so no service instance is cached in this class.
        DataSource dataSource = DbPoolManager.getDbPool(dataSourceId);
        return new MigrationAssessmentMetaDataServiceImpl(dataSource);
    }

    /**
     * 获取迁移兼容性服务
     *
     * @param targetDataSourceId 目标数据源ID
     * @return 迁移兼容性服务
     * @throws SQLException         数据库异常
     * @throws InterruptedException 中断异常
     */
    private MigrationCompatibleService getMigrationCompatibleService(Long targetDataSourceId) throws SQLException, InterruptedException {
        // Same construction as the metadata service, but over the target data source.
        DataSource dataSource = DbPoolManager.getDbPool(targetDataSourceId);
        return new MigrationCompatibleServiceImpl(dataSource);
    }

    /**
     * 构建 ReportDescription 对象
     */
    private ReportDescription buildDescription(MigrationAssessment migrationAssessment) {
        // The description is assembled from assessment fields: the name and source type go into
        // the purpose, the creation time into the analysis time, and a fixed term list is added.
        ReportDescription description = new ReportDescription();

        // 设置目的描述
        description.setPurpose("本报告针对迁移任务 **" + migrationAssessment.getAssessmentName() + "** 提供源数据库的全面技术分析，" +
                "重点评估从" + migrationAssessment.getSourceDbType() + "至XuguDB的转换可行性。\n" +
                "通过深入分析源数据库的对象结构复杂度、存储空间分布、语法兼容性状况，以及识别海量数据表等潜在迁移风险点，" +
                "为后续迁移工作的资源规划、时间预估和技术方案制定提供重要决策依据。");

        // 设置分析时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The formatter is local to this call because SimpleDateFormat instances are not
        // thread-safe and this bean is shared. A null creation time would make format throw.
        String formattedTime = sdf.format(migrationAssessment.getCreateTime());
        description.setAnalysisTime("本次技术分析完成于 **" + formattedTime + "。** " +
                "基于当前分析结果，系统将生成最优迁移方案并指导自动化迁移执行，有效提升整体迁移成功率。\n" +
                "特别提示：如源数据库在报告生成后发生结构或数据变更，建议重新执行分析任务以获取最新的评估结果，确保迁移工作的准确性。");

        // 创建术语定义列表
        List<TermDefinition> terms = Arrays.asList(
                new TermDefinition(
                        "兼容对象",
                        "源数据库的DDL或DML语句在目标数据库中能够直接执行，无需任何代码调整，且执行语义与源库保持一致的数据对象"
                ),
                new TermDefinition(
                        "不兼容对象",
                        "源数据库的DDL或DML语句在目标数据库中存在语法解析错误，缺乏对应的语法支持，或语句功能实现存在差异，无法达到与源库相同的运行效果"
                ),
                new TermDefinition(
                        "对象兼容率",
                        "兼容对象数量在总对象数量中所占的比例，计算公式为：兼容对象数 ÷ 对象总数 × 100%"
                ),
                new TermDefinition(
                        "分区表",
                        "采用分区技术将数据分散存储，但不包含大字段列的数据表结构"
                ),
                new TermDefinition(
                        "大数据量表（未分区）",
                        "数据记录超过1000万行，未采用分区技术管理，且不包含大字段列的数据表"
                )
        );

        //如果迁移的源数据库为oracle，那么需要在term中添加新术语说明
        if (Objects.equals(migrationAssessment.getSourceDbType(), ProductTypeEnum.ORACLE.getName())) {
            //避免修改不可变条目，生成新条目
            terms = new ArrayList<>(terms);
            // 源为 Oracle 时添加额外术语
            terms.add(new TermDefinition("用户和角色", "源库连接下拥有权限范围内的自定义用户和角色"));
            // The list from Arrays.asList is fixed-size, and add on it throws
            // UnsupportedOperationException, so the copy just above is needed before appending.
            // For an Oracle source the list grows from five to eight terms.
            terms.add(new TermDefinition("表空间信息", "指定模式下表对象所在的表空间信息"));
            terms.add(new TermDefinition("无效对象", "源库状态为 Invalid 的对象"));
        }

        // For non-Oracle sources the fixed-size five-term list is stored as is, so later code that
        // tries to add to it would fail.
        description.setTerms(terms);

        // Callers receive a fully populated object: purpose, analysis time and terms are always
        // set before it is returned.
        return description;
    }
}
