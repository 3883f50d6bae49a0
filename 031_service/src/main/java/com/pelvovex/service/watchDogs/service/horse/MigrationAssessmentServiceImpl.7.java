/*
 * Helpers for a migration assessment run. They find the source schemas and fill in their
 * temp-table ids, count each kind of source object so that progress has totals, and collect
 * incompatibilities. Incompatibilities come from a column type check and from running the DDL of
 * each procedure, view and trigger through migrationAssessmentMapper.checkDdl, where any exception
 * counts as incompatible. Every step reports through the same AssessmentProgressManager and
 * DynamicProgressCalculator, and the module totals set in initTotal feed every later
 * calculateOverallProgress call. The id-to-name map from schemaInfo is the form initTotal takes as
 * input.
 */
package com.pelvovex.service.watchDogs.service.horse;
import com.pelvovex.service.watchDogs.common.executor.AssessmentTaskExecutor;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.CompatibleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationCompatibleService;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationCompatibleConstantsMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.horse.websocket.AssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.DynamicProgressCalculator;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.sql.DataSource;
import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that adds these assessment steps on top of the generic CRUD service for
 * MigrationAssessment records with Long keys.
 */
@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    @Autowired
    private AssessmentTaskExecutor assessmentTaskExecutor;

    @Autowired
    private MigrationCompatibleConstantsMapper migrationCompatibleConstantsMapper;

    /**
     * Injected as the concrete HoMetaDataServiceImpl because its data source, connection and
     * DDL-rendering methods are used directly.
     */
    @Autowired
    private HoMetaDataServiceImpl hoMetaDataService;

    /**
     * Adds incompatibility records to compatibleTempList in place and fills sourceDdl on the
     * matching migrationTmpList entries. Callers therefore see results through the lists they
     * passed in, not through a return value.
     */
    private void incompatibleObjects(AssessmentProgressManager progressManager,
                                     DynamicProgressCalculator progressCalculator,
                                     MigrationCompatibleService migrationCompatibleService,
                                     List<MigrationCompatibleTemp> compatibleTempList,
                                     List<MigrationTmp> migrationTmpList,
                                     MigrationAssessment migrationAssessment) throws InterruptedException, SQLException {
        // Reports the overall percentage unchanged before work starts. calculateOverallProgress is
        // derived from the calculator's state, not from this method.
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在处理不兼容数据");

        // 获取兼容性常量
        List<MigrationCompatibleConstants> mccList = migrationCompatibleConstantsMapper.select(new MigrationCompatibleConstants());

        // 第一步：检查字段类型兼容性（常规处理）
        compatibleTempList.addAll(migrationCompatibleService.checkColumnTypeCompatibility(migrationTmpList, mccList));

        // 检查中断状态
        checkInterrupted();

        // 第二步：对存储过程、视图、触发器的 DDL 进行 SQL 执行校验
        Set<String> validTypes = Stream.of(MigrationEnum.PROCEDURE, MigrationEnum.VIEW, MigrationEnum.TRIGGER)
                .map(Enum::name)
                .collect(Collectors.toSet());
        // One DataSource-backed metadata reader and one connection serve every object in the loop
        // below, so object lookups do not open a connection each. The connection closes when the
        // try block ends.
        DataSource dataSource = hoMetaDataService.getDataSource(migrationAssessment.getRaDataSourceId());
        HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
        RaDataSource srcDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        try (Connection conn = hoMetaDataService.getConn(migrationAssessment.getRaDataSourceId())) {
            //取出需要校验的条件迁移数据
            migrationTmpList.stream().filter(migrationTmp -> validTypes.contains(migrationTmp.getType())).forEach(migrationTmp -> {
                // The lambda cannot throw checked exceptions, so they are caught here. An
                // exception for one object is logged and the loop moves on to the next object.
                try {
                    // 每次循环检查中断状态
                    checkInterrupted();

                    String ddl = fetchDdlByType(metaDataService, conn, migrationTmp, srcDataSource.getDatabaseType());
                    // The fetched DDL is kept on the entry even when it later passes the check, so
                    // callers can use it afterwards.
                    migrationTmp.setSourceDdl(ddl);
                    try {
                        // Single quotes are doubled before the DDL is handed to checkDdl. For
                        // example, a body containing it's becomes it''s.
                        String escapedDdl = migrationTmp.getSourceDdl().replace("'", "''");
                        migrationAssessmentMapper.checkDdl(escapedDdl);
                    } catch (Exception e) {
                        MigrationCompatibleTemp result = new MigrationCompatibleTemp();
                        result.setTempId(migrationTmp.getId());

                        // Procedures, views and triggers all get the PROCEDURE compatible type.
                        // Only the text in compatibleInfo tells them apart.
                        result.setCompatibleType(CompatibleEnum.PROCEDURE.getType());
                        // The message uses the cause's message when there is one, since the direct
                        // exception usually wraps it. With no cause it falls back to 未知原因. For
                        // schema S1 and object V1 the message reads schema:S1, then the type
                        // description, then :V1 不兼容: and the reason.
                        result.setCompatibleInfo(String.format("schema:%s %s:%s 不兼容:%s",
                                migrationTmp.getSrcSchemaName(),
                                getObjectTypeDescription(migrationTmp.getType()),
                                migrationTmp.getSrcObjectName(),
                                Optional.ofNullable(e.getCause())
                                        .map(Throwable::getMessage)
                                        .orElse("未知原因")));
                        // A conversion value of 1 is set on every DDL failure. The column type
                        // results come from checkColumnTypeCompatibility with whatever values that
                        // method sets.
                        result.setConversion(1);
                        compatibleTempList.add(result);
                    }
                } catch (SQLException | RuntimeException | InterruptedException e) {
                    log.error("处理不兼容数据异常", e);
                }
            });
        }

        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "处理不兼容数据完成");
    }

    /**
     * Reads the object's metadata over the given connection, then has hoMetaDataService render it
     * as DDL text for the source database type.
     */
    private String fetchDdlByType(HoMetaDataSourceService metaDataService,
                                   Connection conn,
                                   MigrationTmp migrationTmp,
                                   String databaseType) throws SQLException {
        // valueOf throws IllegalArgumentException for a type name that is not a MigrationEnum
        // constant. The caller only passes the three names it filtered on.
        switch (MigrationEnum.valueOf(migrationTmp.getType())) {
            case PROCEDURE:
                ProcessPojo processPojo = metaDataService.getDDLByProcessName(conn,
                        migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName());
                return hoMetaDataService.getDDLProcess(processPojo,
                        migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), databaseType);

            case VIEW:
                // A view's metadata comes back as a list, and the whole list is passed on for
                // rendering.
                List<ViewPojo> viewName = metaDataService.getDDLByViewName(conn,
                        migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName());
                return hoMetaDataService.getDDLView(viewName,
                        migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), databaseType);

            case TRIGGER:
                TriggerPojo triggerPojo = metaDataService.getDDLByTriggerName(conn,
                        migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName());
                return hoMetaDataService.getDDLTrigger(triggerPojo,
                        migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), databaseType);

            default:
                // Constants other than the three handled types give an empty DDL string instead of
                // an error.
                return "";
        }
    }

    /**
     * 检查线程中断状态，若已中断则抛出 InterruptedException
     * 用于在长时间循环/查询中定期检查中断信号
     */
    private void checkInterrupted() throws InterruptedException {
        // isInterrupted does not clear the flag, and interrupt re-asserts it, so code higher up
        // the stack still sees the interruption.
        if (Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException("任务已被中断");
        }
    }

    /**
     * Starts twelve count queries at once on the shared assessment executor. It waits for all of
     * them and stores each count as a module total in progressCalculator, so later progress
     * percentages have a denominator.
     */
    private void initTotal(AssessmentProgressManager progressManager,
                           DynamicProgressCalculator progressCalculator,
                           MigrationAssessmentMetaDataService metaDataService,
                           Map<Long, String> schemaMap) {
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取处理数据总量开始");
        ExecutorService sharedExecutor = assessmentTaskExecutor.getExecutorService();
        // Copies the schema names only; the ids in schemaMap are not used here. Two ids that map
        // to the same name put that name in the list twice.
        List<String> schemaList = new ArrayList<>(schemaMap.values());
        // Each message is sent just before its query is submitted, not when the query finishes.
        // All twelve messages therefore go out almost at once, before any count is known.
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取表数据总量");
        CompletableFuture<Integer> tableTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getTableTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取存储过程数据总量");
        CompletableFuture<Integer> proceduresTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getProceduresTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取函数数据总量");
        CompletableFuture<Integer> functionsTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getFunctionsTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取视图数据总量");
        CompletableFuture<Integer> viewsTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getViewsTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获触发器数据总量");
        CompletableFuture<Integer> triggersTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getTriggersTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取事件数据总量");
        CompletableFuture<Integer> eventsTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getEventsTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取大表数据总量");
        CompletableFuture<Integer> bigTableInfoTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getBigTableInfoTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取分区表数据总量");
        CompletableFuture<Integer> partitionInfoTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getPartitionInfoTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取用户数据总量");
        CompletableFuture<Integer> userTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getUserTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取角色数据总量");
        CompletableFuture<Integer> roleTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getRoleTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取表空间数据总量");
        CompletableFuture<Integer> tableSpaceTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getTableSpaceTypeCount(schemaList), sharedExecutor);
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取表序列数据总量");
        CompletableFuture<Integer> sequenceTypeCount = CompletableFuture.supplyAsync(() ->
                metaDataService.getSequenceTypeCount(schemaList), sharedExecutor);

        try {
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                    tableTypeCount, proceduresTypeCount, functionsTypeCount, viewsTypeCount,
                    triggersTypeCount, eventsTypeCount, bigTableInfoTypeCount,
                    partitionInfoTypeCount, userTypeCount, roleTypeCount, tableSpaceTypeCount, sequenceTypeCount
            );
            // One 30-minute limit covers all twelve queries together. Past it, a TimeoutException
            // is thrown even if some queries are done.
            allFutures.get(30, TimeUnit.MINUTES);

            // Every future has completed by this point, so these get calls return at once. Each
            // count is stored under the name of its AssessmentModuleEnum constant.
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.TABLE.name(), tableTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.PROCEDURE.name(), proceduresTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.FUNCTION.name(), functionsTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.VIEW.name(), viewsTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.TRIGGER.name(), triggersTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.EVENT.name(), eventsTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.BIG_TABLE.name(), bigTableInfoTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.PARTITION.name(), partitionInfoTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.USER.name(), userTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.ROLE.name(), roleTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.TABLE_SPACE.name(), tableSpaceTypeCount.get());
            progressCalculator.setModuleTotalItems(AssessmentModuleEnum.SEQUENCE.name(), sequenceTypeCount.get());
        } catch (TimeoutException e) {
            log.error("并行查询超时", e);
            // Pending queries are cancelled through cancelFutures before the timeout is reported,
            // so the caller gets a RuntimeException instead of a checked exception.
            cancelFutures(tableTypeCount, proceduresTypeCount, functionsTypeCount, viewsTypeCount,
                    triggersTypeCount, eventsTypeCount, bigTableInfoTypeCount,
                    partitionInfoTypeCount, userTypeCount, roleTypeCount, tableSpaceTypeCount, sequenceTypeCount);
            throw new RuntimeException("表信息查询超时，请重试", e);
        } catch (InterruptedException | ExecutionException e) {
            // A failed query surfaces here as an ExecutionException, and it is wrapped in the same
            // way. No totals are set if any query fails, because the setters run only after every
            // get succeeds.
            throw new RuntimeException("并行查询失败", e);
        }

        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取处理数据总量完成");
    }

    /**
     * Loads schema information for the assessment once and writes it into the temp table. It then
     * copies the ids of the inserted temp rows back onto the loaded objects and returns an
     * id-to-name map of the rows marked as schemas.
     */
    private Map<Long, String> schemaInfo(DynamicProgressCalculator progressCalculator,
                                         Long assessmentId,
                                         List<String> schemaList,
                                         String tempTableName,
                                         AssessmentProgressManager progressManager,
                                         MigrationAssessmentMetaDataService metaDataService,
                                         String databaseName) {
        // The SCHEMA_INFO module goes to loading at 0 here and to completed at 100 after the
        // insert. The insert in between reports its own progress.
        progressManager.updateProgress(AssessmentModuleEnum.SCHEMA_INFO.name(), "loading", 0, "正在获取SCHEMA信息");
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在获取SCHEMA信息");

        // 获取 SCHEMA 相关信息（一次性查询）
        List<MigrationAssessmentInfo> migrationAssessmentInfoList =
                metaDataService.getSchemaInfo(assessmentId, schemaList, databaseName);

        // 批量插入SCHEMA数据，同时更新进度
        insertSchemaData(tempTableName, migrationAssessmentInfoList, schemaList, progressManager, progressCalculator);

        progressManager.updateProgress(AssessmentModuleEnum.SCHEMA_INFO.name(), "completed", 100, "获取SCHEMA信息完成");
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "SCHEMA处理完成");

        // 回填 schema 的 id
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectTempListByType(tempTableName, MigrationEnum.SCHEMA.name());
        if (migrationTmpList == null) {
            migrationTmpList = Collections.emptyList();
        }
        // 构建映射：schemaName -> MigrationTmp
        Map<String, MigrationTmp> tmpMap = migrationTmpList.stream()
                .filter(mi -> Boolean.TRUE.equals(mi.getSchemaTag()) && mi.getType().equals(MigrationEnum.SCHEMA.name()))
                .collect(Collectors.toMap(MigrationTmp::getSrcSchemaName, m -> m));
        // Matching is by schema name. An info object with no matching temp row keeps whatever id
        // getSchemaInfo gave it.
        for (MigrationAssessmentInfo info : migrationAssessmentInfoList) {
            MigrationTmp tmp = tmpMap.get(info.getSchemaName());
            if (tmp != null) {
                info.setId(tmp.getId());
            }
        }

        // 构建schemaMap
        return migrationAssessmentInfoList.stream()
                .filter(mi -> Boolean.TRUE.equals(mi.getSchemaTag()))
                .collect(Collectors.toMap(BaseModel::getId, MigrationAssessmentInfo::getSchemaName));
    }

}
