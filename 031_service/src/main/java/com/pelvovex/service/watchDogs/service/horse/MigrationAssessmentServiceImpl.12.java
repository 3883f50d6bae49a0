/*
 * Service for migration assessment that does three jobs. It exports assessment results to an Excel
 * workbook through EasyExcel, as one overview sheet plus one sheet per schema, up to ten. It
 * gathers source-database object metadata into MigrationTmp rows while pushing progress updates
 * and checking for cancellation. It batch-inserts schema info and those rows into a named temp
 * table over a pooled JDBC connection to the XUGUDB database described by DataSourceConfig. The
 * collector methods only append to a caller-supplied list, so batchInsertTmpData must run after
 * them to persist the rows. AssessmentTaskContext carries the cancellation flag and completion
 * latch that the collector loops check through checkCancelled.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.pelvovex.service.watchDogs.common.entity.ExcelVerticalData;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.ExcelUtil;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.SdFocusObject;
import com.pelvovex.service.watchDogs.data.model.SdInfo;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObject;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObjectInfo;
import com.pelvovex.service.watchDogs.data.model.SdoCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.SdoDbObjectSatistics;
import com.pelvovex.service.watchDogs.data.model.SdoInfo;
import com.pelvovex.service.watchDogs.data.model.SdoTableDataSatistics;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationAssessmentInfoVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.SourceDbInfoVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.SourceDbOverviewVo;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.AssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.DynamicProgressCalculator;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sql.DataSource;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean whose base GenericServiceImpl is typed to MigrationAssessment with Long keys
 * and MigrationAssessmentMapper.
 */
@Service
public class MigrationAssessmentServiceImpl
        extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {
    /**
     * Resolves the JDBC driver jar on disk that both batch-insert methods pass to DbPoolManager.
     */
    @Autowired
    private RaDriverLoadService raDriverLoadService;
    /**
     * Supplies driver class, URL, user and password for the pooled data source used by the batch
     * inserts.
     */
    @Autowired
    private DataSourceConfig dataSourceConfig;

    /**
     * Tracks a fixed number of asynchronous tasks. The latch is sized to totalTasks and counts
     * down once per registered future, so waitForCompletion returns only after exactly that many
     * added futures have finished. If fewer are added, it keeps blocking.
     */
    private static class AssessmentTaskContext {
        private final List<CompletableFuture<?>> futures = new ArrayList<>();
        private CountDownLatch completionLatch;
        /**
         * Volatile so a cancel issued on one thread is seen by worker threads polling isCancelled.
         */
        private volatile boolean cancelled = false;

        public AssessmentTaskContext(int totalTasks) {
            this.completionLatch = new CountDownLatch(totalTasks);
        }

        public void cancel() {
            cancelled = true;
            // CompletableFuture.cancel completes each future with a CancellationException whether
            // or not it is running. That completion also fires the whenComplete hook below, so
            // cancelled tasks still release the latch.
            futures.forEach(future -> future.cancel(true));
        }

        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            // whenComplete runs on normal, exceptional or cancelled completion, and at once if the
            // future is already done. Every added future therefore counts the latch down exactly
            // once.
            future.whenComplete((result, exception) -> completionLatch.countDown());
        }

        public void waitForCompletion() throws InterruptedException {
            completionLatch.await();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Maps a main-issue text to a risk category. "无此对象" gives "对象不兼容", "需要进行语法转换" gives "语法错误",
     * and anything else, null included, gives "其他", because equals is called on the literal.
     */
    private String getRiskType(String mainIssue) {
        if ("无此对象".equals(mainIssue)) {
            return "对象不兼容";
        } else if ("需要进行语法转换".equals(mainIssue)) {
            return "语法错误";
        } else {
            return "其他";
        }
    }

    /**
     * Ranks the categories from getRiskType: "对象不兼容" is 1, "语法错误" is 2, and every other value,
     * null included, is 3.
     */
    private int getRiskTypePriority(String riskType) {
        if ("对象不兼容".equals(riskType)) {
            return 1;
        } else if ("语法错误".equals(riskType)) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Writes sheet 0 as four stacked tables: base info with no gap, then compatibility analysis
     * and data statistics as headerless two-column blocks each offset by two blank rows, then the
     * object statistics list with a header row. The overview and its SdoInfo are dereferenced
     * directly, so info.getSourceDbOverview() must not be null.
     */
    private void writeOverviewPage(ExcelWriter writer, MigrationAssessmentInfoVo info) {
        SourceDbOverviewVo view = info.getSourceDbOverview();
        SdoInfo baseInfo = view.getSdoInfo();
        SdoCompatibilityAnalysis analysis = view.getSdoCompatibilityAnalysis();
        SdoTableDataSatistics dataStatistics = view.getSdoTableDataSatistics();
        List<SdoDbObjectSatistics> objectStatistics = view.getSdoDbObjectSatistics();
        WriteSheet overviewSheet = EasyExcelFactory.writerSheet(0, "源库概览").build();
        // writerSheet-0-table0 垂直表格数据
        writeVerticalTable(writer, overviewSheet, 0, 0, baseInfo);
        // writerSheet-0-table1 垂直表格数据
        writeVerticalTable(writer, overviewSheet, 1, 2, analysis);
        // writerSheet-0-table2 垂直表格数据
        writeVerticalTable(writer, overviewSheet, 2, 2, dataStatistics);
        // writerSheet-0-table3 加头表格数据
        writeTable(writer, overviewSheet, 3, 2, SdoDbObjectSatistics.class, objectStatistics);
    }

    /**
     * Writes at most ten schema sheets. For example, 13 schemas give sheets 1 to 10 for the first
     * ten, plus an empty sheet 11 named "..." that marks the cut. The last three are never
     * written. Exactly ten produce no marker sheet.
     */
    private void writeDetailPage(ExcelWriter writer, MigrationAssessmentInfoVo info) {
        List<SourceDbInfoVo> list = info.getSourceDbInfoList();
        if (CollectionUtils.isEmpty(list)) return;
        boolean isBeyond = list.size() > 10;
        int sheetNum = isBeyond ? 10 : list.size();
        // 遍历源库schema信息，每一个schema写为一个sheet页
        for (int i = 0; i < sheetNum; i++) {
            SourceDbInfoVo sourceInfo = list.get(i);
            // The index is offset by one because sheet 0 holds the overview. The schema name
            // becomes the sheet title.
            WriteSheet sheet = EasyExcelFactory.writerSheet(i + 1, sourceInfo.getSchemaName()).build();
            // ---------源库信息-----------
            // tableNo=0，relativeRowIndex=0
            writeTable(writer, sheet, 0, 0, SdInfo.class, Collections.singletonList(sourceInfo.getSdInfo()));
            // ---------重点关注信息-----------
            // tableNo=1，relativeRowIndex=0
            writeTable(writer, sheet, 1, 0, SdFocusObject.class, Collections.singletonList(sourceInfo.getSdFocusObject()));
            // ---------兼容性分析-----------
            // tableNo=2，relativeRowIndex=2
            SdSourceDbObjectInfo sdSourceDbObjectInfo = sourceInfo.getSdSourceDbObjectInfo();
            writeTable(writer, sheet, 2, 2, SdSourceDbObjectInfo.class, Collections.singletonList(sdSourceDbObjectInfo));
            // The nested object list is written as table 3 only when the info exists and its list
            // is non-empty. Table 2, the compatibility header, is written in every case.
            if (Objects.nonNull(sdSourceDbObjectInfo) && !CollectionUtils.isEmpty(sdSourceDbObjectInfo.getSdSourceDbObjectList())) {
                // 兼容性分析 DB对象-----嵌入表中-----------
                // tableNo=3，relativeRowIndex=0
                writeTable(writer, sheet, 3, 0, SdSourceDbObject.class, sdSourceDbObjectInfo.getSdSourceDbObjectList());
            }
        }
        if (isBeyond) {
            WriteSheet sheet = EasyExcelFactory.writerSheet(sheetNum + 1, "...").build();
            // Writing an empty list still creates the sheet, so the workbook shows that schemas
            // were omitted.
            writer.write(Collections.emptyList(), sheet);
        }
    }

    /**
     * The header row comes from clazz's field mapping. relativeHeadRowIndex leaves that many blank
     * rows before the header, and tableNo keeps tables on the same sheet apart. The sheet
     * parameter is used for any sheet, not only the overview.
     */
    private <T> void writeTable(ExcelWriter writer, WriteSheet overviewSheet, Integer tableNo, Integer space, Class<?> clazz, List<T> dataList) {
        WriteTable table = EasyExcelFactory.writerTable(tableNo)
                .head(clazz)
                .relativeHeadRowIndex(space)
                .registerWriteHandler(ExcelUtil.getDefaultTableStyle())
                .build();
        writer.write(dataList, overviewSheet, table);
    }

    /**
     * Turns a single object into ExcelVerticalData rows through ExcelUtil. needHead(false)
     * suppresses the header row, while head(ExcelVerticalData.class) still fixes the column
     * layout.
     */
    private <T> void writeVerticalTable(ExcelWriter writer, WriteSheet overviewSheet, Integer tableNo, Integer space, T data) {
        List<ExcelVerticalData> verticalDataList = ExcelUtil.convertToVerticalData(data);
        WriteTable table = EasyExcelFactory.writerTable(tableNo)
                .head(ExcelVerticalData.class)
                .needHead(false)
                .relativeHeadRowIndex(space)
                .registerWriteHandler(ExcelUtil.getDefaultTableStyle())
                .build();
        writer.write(verticalDataList, overviewSheet, table);
    }


    /**
     * 处理数据库schema级别的对象
     */
    private void processDatabaseSchemaObjects(
            Map<Long, String> schemaMap,
            AssessmentModuleEnum objectType,
            List<MigrationTmp> migrationTmpList,
            AssessmentProgressManager progressManager,
            DynamicProgressCalculator progressCalculator,
            MigrationAssessmentMetaDataService metaDataService,
            AssessmentTaskContext taskContext) {

        // totalSize is the module total from the calculator, while processedSize runs across every
        // schema in schemaMap. With totalSize 12, for example, updates are sent at counts 5, 10
        // and 12.
        int totalSize = progressCalculator.getModuleTotalItems(objectType.name());
        AtomicInteger processedSize = new AtomicInteger(0);

        // 初始化进度
        progressManager.updateProgress(objectType.name(), "loading", 0, "");
        // Marks the module as loading at 0 and broadcasts overall progress before any metadata is
        // fetched.
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取" + objectType.name() + "开始");
        for (Map.Entry<Long, String> entry : schemaMap.entrySet()) {
            Long schemaId = entry.getKey();
            String schemaName = entry.getValue();
            // Defaults to an empty list, so a type not matched below adds no rows but still pushes
            // the module end.
            List<HashMap<String, String>> objects = Collections.emptyList();
            if (objectType.equals(AssessmentModuleEnum.PROCEDURE)) {
                objects = metaDataService.getProcedures(schemaName);
            } else if (objectType.equals(AssessmentModuleEnum.FUNCTION)) {
                objects = metaDataService.getFunctions(schemaName);
            } else if (objectType.equals(AssessmentModuleEnum.VIEW)) {
                objects = metaDataService.getViews(schemaName);
            } else if (objectType.equals(AssessmentModuleEnum.TRIGGER)) {
                objects = metaDataService.getTriggers(schemaName);
            } else if (objectType.equals(AssessmentModuleEnum.EVENT)) {
                objects = metaDataService.getEvents(schemaName);
            } else if (objectType.equals(AssessmentModuleEnum.SEQUENCE)) {
                objects = metaDataService.getSequences(schemaName);
            }
            int totalObjects = objects.size();
            for (int i = 0; i < totalObjects; i++) {
                // 定期检查取消信号
                try {
                    // Runs before each object. An InterruptedException restores the thread's
                    // interrupt flag and is rethrown as an unchecked CancellationException, which
                    // aborts the whole loop.
                    checkCancelled(taskContext);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("任务被取消");
                }
                // Each map is read by the keys "name", "ddl" and "invalid". A missing key leaves
                // that field null.
                HashMap<String, String> map = objects.get(i);
                String objectName = map.get("name");
                String objectDdl = map.get("ddl");
                String invalid = map.get("invalid");
                MigrationTmp mt = new MigrationTmp();
                mt.setType(objectType.name());
                mt.setAssessmentType(MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType());
                mt.setSrcSchemaName(schemaName);
                mt.setSrcObjectName(objectName);
                mt.setSourceDdl(objectDdl);
                // Schema-level objects hang directly off their schema, so the parent id and schema
                // id are both the schema's map key.
                mt.setParentId(schemaId);
                mt.setSchemaId(schemaId);
                mt.setValidStatus(invalid);
                migrationTmpList.add(mt);
                int currentProcessed = processedSize.incrementAndGet();
                // Throttles updates to every fifth object plus the final one, counted against the
                // module total rather than the per-schema size.
                if (currentProcessed % 5 == 0 || currentProcessed == totalSize) {
                    progressManager.updateProgressIfNeeded(progressManager, progressCalculator, objectType.name(), currentProcessed, totalSize, objectName, 5);
                }
            }
        }
        // Runs after all schemas even when none yielded objects, so the module is always closed
        // out.
        progressManager.pushEndModule(progressManager, progressCalculator, objectType.name());
    }

    /**
     * 处理用户和角色对象
     */
    private void processUserRoleObjects(AssessmentModuleEnum objectType, List<MigrationTmp> migrationTmpList, AssessmentProgressManager progressManager, DynamicProgressCalculator progressCalculator, MigrationAssessmentMetaDataService metaDataService, AssessmentTaskContext taskContext) {

        // Follows the same progress pattern, but users and roles are fetched once rather than per
        // schema.
        int totalSize = progressCalculator.getModuleTotalItems(objectType.name());
        AtomicInteger processedSize = new AtomicInteger(0);

        // 初始化进度
        progressManager.updateProgress(objectType.name(), "loading", 0, "");
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取" + objectType.name() + "开始");

        // Any type other than USER or ROLE yields no rows, though the module end is still pushed.
        List<HashMap<String, String>> objects = Collections.emptyList();

        // 获取对象列表
        if (objectType.equals(AssessmentModuleEnum.USER)) {
            objects = metaDataService.getUsers();
        } else if (objectType.equals(AssessmentModuleEnum.ROLE)) {
            objects = metaDataService.getRoles();
        }

        // 处理用户和角色对象
        int totalObjects = objects.size();
        for (int i = 0; i < totalObjects; i++) {
            // 定期检查取消信号
            try {
                checkCancelled(taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
            HashMap<String, String> map = objects.get(i);
            String objectName = map.get("name");
            String objectDdl = map.get("ddl");
            String invalid = map.get("invalid");
            MigrationTmp mt = new MigrationTmp();
            mt.setType(objectType.name());
            // These rows carry no schema name, schema id or parent id, only the type, name, DDL
            // and validity.
            mt.setAssessmentType(MigrationTypeEnum.USER_ROLE_TYPE.getType());
            mt.setSrcObjectName(objectName);
            mt.setSourceDdl(objectDdl);
            mt.setValidStatus(invalid);
            migrationTmpList.add(mt);

            // 每处理5个对象发送一次进度更新
            int currentProcessed = processedSize.incrementAndGet();
            if (currentProcessed % 5 == 0 || currentProcessed == totalSize) {
                progressManager.updateProgressIfNeeded(progressManager, progressCalculator, objectType.name(), currentProcessed, totalSize, objectName, 5);
            }
        }
        progressManager.pushEndModule(progressManager, progressCalculator, objectType.name());
    }

    /**
     * 批量插入schema信息
     */
    private void insertSchemaData(String tempTableName, List<MigrationAssessmentInfo> infoList, List<String> schemaList,
                                  AssessmentProgressManager progressManager, DynamicProgressCalculator progressCalculator) {
        // The enum name is passed with every row to setSchemaAssessmentInfo.
        String schemaName = MigrationEnum.SCHEMA.name();
        String assessmentModuleName = AssessmentModuleEnum.SCHEMA_INFO.name();
        String XUGUDB_TYPE = "XUGUDB";
        String DRIVER_VERSION = "xugu-12.1";
        try {
            // valueOf throws IllegalArgumentException if no such constant exists. That is caught
            // below and wrapped.
            ProductTypeEnum supportDbType = ProductTypeEnum.valueOf(XUGUDB_TYPE);
            File driverVersionFile = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), DRIVER_VERSION);
            String driverPath = driverVersionFile.getAbsolutePath();
            DataSource baseDataSource =
                    DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(),
                            dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
            // The table name is concatenated into the SQL, so it must be a valid identifier. The
            // six placeholders match the six listed columns.
            String querySql =
                    "INSERT INTO " + tempTableName + " ( TYPE, SRC_SCHEMA_NAME,CHARACTER_SET,SORTING_RULES,OCCUPIES_SPACE,SCHEMA_TAG) VALUES (?,?,?,?,?,?);";
            try (Connection conn = baseDataSource.getConnection()) {
                // Auto-commit is off, so the batches flushed every 800 rows stay uncommitted until
                // the single commit after the loop.
                conn.setAutoCommit(false);
                try (PreparedStatement statement = conn.prepareStatement(querySql)) {
                    for (int i = 0; i < infoList.size(); i++) {
                        MigrationAssessmentInfo tmp = infoList.get(i);
                        // Mutates each input element: the tag is true only when its schema name
                        // appears in schemaList.
                        tmp.setSchemaTag(schemaList.contains(tmp.getSchemaName()));
                        setSchemaAssessmentInfo(statement, tmp, schemaName);
                        statement.addBatch();
                        // 每800条执行一次批处理
                        if ((i + 1) % 800 == 0) {
                            statement.executeBatch();
                        }
                        // Reports on every row with a step of 10 under the SCHEMA_INFO module.
                        progressManager.updateProgressIfNeeded(progressManager, progressCalculator, assessmentModuleName, i + 1,
                                infoList.size(), tmp.getSchemaName(), 10);
                    }
                    // 执行剩余的批处理
                    statement.executeBatch();
                    conn.commit();
                } catch (SQLException e) {
                    // Only SQLException from preparing, binding or executing triggers this
                    // explicit rollback before it is rethrown.
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Every failure, including driver lookup, pool creation and SQL errors, surfaces as a
            // RuntimeException with the cause attached.
            throw new RuntimeException("批量插入schema信息时失败", e);
        }
    }

    /**
     * True for primary key, unique key, foreign key, index and comment types, compared by enum
     * name. A null or unmatched value gives false.
     */
    private boolean isTableSubObject(String objectType) {
        return MigrationEnum.PRIMARY_KEY.name().equals(objectType) || MigrationEnum.UNIQUE_KEY.name().equals(objectType) ||
                MigrationEnum.FOREIGN_KEY.name().equals(objectType) || MigrationEnum.INDEX.name().equals(objectType) ||
                MigrationEnum.COMMENT_TYPE.name().equals(objectType);
    }

    /**
     * 批量插入临时表数据
     */
    private void batchInsertTmpData(String tempTableName, List<MigrationTmp> migrationTmpList) {
        // Uses the same driver, pool and transaction pattern as insertSchemaData, but without
        // progress reporting or row mutation.
        String XUGUDB_TYPE = "XUGUDB";
        String DRIVER_VERSION = "xugu-12.1";
        try {
            ProductTypeEnum supportDbType = ProductTypeEnum.valueOf(XUGUDB_TYPE);
            File driverVersionFile = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), DRIVER_VERSION);
            String driverPath = driverVersionFile.getAbsolutePath();
            DataSource baseDataSource =
                    DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(),
                            dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
            // The column list and the VALUES clause both hold 26 entries. SUBPARTITION is
            // backquoted in the column list.
            String querySql =
                    "INSERT INTO " + tempTableName + " ( TYPE, ASSESSMENT_TYPE,PARENT_ID,SCHEMA_ID, SRC_SCHEMA_NAME, SRC_OBJECT_NAME, TABLE_ROW, TABLE_SIZE, SOURCE_DDL, " +
                            "PARTITION_NUM,`SUBPARTITION`, PARTITION_TYPE, PARTITION_COLUMN, " +
                            "CHARACTER_SET, SORTING_RULES, OCCUPIES_SPACE,SRC_OBJECT_NAME_SUB," +
                            "TABLE_SPACE_OCCUPIES_SPACE, TABLE_SPACE_DATA_FILE, TABLE_SPACE_FILE_SIZE, " +
                            "TABLE_SPACE_AUTO_EXTEND, TABLE_SPACE_EXTEND_SIZE, TABLE_SPACE_EXTEND_MAX, " +
                            "TABLE_SPACE_USED_SPACE, TABLE_SPACE_ONLINE_STATUS, VALID_STATUS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            try (Connection conn = baseDataSource.getConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement statement = conn.prepareStatement(querySql)) {
                    for (int i = 0; i < migrationTmpList.size(); i++) {
                        MigrationTmp tmp = migrationTmpList.get(i);
                        // Binds all 26 parameters for one row.
                        setPreparedStatement(statement, tmp);
                        statement.addBatch();
                        // 每800条执行一次批处理
                        if ((i + 1) % 800 == 0) {
                            statement.executeBatch();
                        }
                    }
                    // 执行剩余的批处理
                    statement.executeBatch();
                    conn.commit();
                } catch (SQLException e) {
                    // Rolls back on SQLException only, then rethrows so the wrapper below reports
                    // the failure.
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Wraps driver, pool and SQL failures alike, so callers receive one unchecked
            // exception with the cause kept.
            throw new RuntimeException("批量插入临时表失败", e);
        }
    }
}
