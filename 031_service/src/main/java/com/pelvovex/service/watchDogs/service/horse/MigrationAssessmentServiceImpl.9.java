/*
 * Builds migration assessment records from source schema metadata, writes table assessment rows
 * into a given table in batches, reports per-module progress over WebSocket, and cancels running
 * assessments. bigTable and partitionTable walk every schema in schemaMap, fetch rows from
 * MigrationAssessmentMetaDataService, attach the matching DDL and append MigrationTmp objects to a
 * caller-supplied list. Both feed an AssessmentProgressManager built by
 * getAssessmentProgressManager. Cancellation state is shared through assessmentTaskContexts, keyed
 * by assessment ID, and through AssessmentTaskExecutor. The per-schema loops poll that context, so
 * a cancel request stops work at the next schema boundary.
 */
package com.pelvovex.service.watchDogs.service.horse;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.websocket.PushParam;
import com.pelvovex.service.watchDogs.common.entity.websocket.WebSocketMsgType;
import com.pelvovex.service.watchDogs.common.executor.AssessmentTaskExecutor;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.AssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.DynamicProgressCalculator;
import com.pelvovex.service.watchDogs.service.horse.websocket.GlobalAssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketServer;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.sql.DataSource;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring gives this service one shared instance for all assessments, so per-assessment state lives
 * only in the context map and in the locals passed between the private methods.
 */
@Service
public class MigrationAssessmentServiceImpl
        extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);


    // 存储正在运行的任务上下文（使用assessmentId作为键）
    private final Map<Long, AssessmentTaskContext> assessmentTaskContexts = new ConcurrentHashMap<>();

    @Autowired
    private RaDriverLoadService raDriverLoadService;

    @Autowired
    private DataSourceConfig dataSourceConfig;

    @Autowired
    private AssessmentTaskExecutor assessmentTaskExecutor;

    @Autowired
    private GlobalAssessmentProgressManager globalProgressManager;

    /**
     * 任务上下文，用于跟踪和管理并行子任务
     */
    private static class AssessmentTaskContext {
        /**
         * Every future registered through addFuture, so that cancel can reach all sibling subtasks
         * at once.
         */
        private final List<CompletableFuture<?>> futures = new ArrayList<>();
        /**
         * Starts at the expected number of subtasks and counts down once per completed future,
         * whatever the outcome.
         */
        private CountDownLatch completionLatch;
        /**
         * Volatile so a cancel on one thread is seen by subtasks polling isCancelled on other
         * threads without extra locking.
         */
        private volatile boolean cancelled = false;

        public AssessmentTaskContext(int totalTasks) {
            // totalTasks must equal the number of futures later passed to addFuture. With fewer,
            // waitForCompletion never returns; with more, it returns before all of them finish.
            this.completionLatch = new CountDownLatch(totalTasks);
        }

        public void cancel() {
            this.cancelled = true;
            // For a CompletableFuture the interrupt flag has no effect. cancel completes each
            // pending future with a CancellationException, and finished futures are left
            // unchanged.
            futures.forEach(future -> future.cancel(true));
        }

        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            // whenComplete fires on normal, exceptional and cancelled completion alike, so
            // cancelled subtasks still release the latch. If the future is already done, the
            // callback runs at once on the calling thread.
            future.whenComplete((result, exception) -> {
                completionLatch.countDown();
            });
        }

        public void waitForCompletion() throws InterruptedException {
            // Blocks until every registered future has completed in some way, including by
            // cancellation.
            completionLatch.await();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }


    /**
     * 取消指定的futures
     */
    private void cancelFutures(CompletableFuture<?>... futures) {
        for (CompletableFuture<?> future : futures) {
            // Null entries and futures that are already done are skipped, so the same varargs list
            // can be passed again after some tasks have finished.
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
        }
    }

    /**
     * 处理表组件批量数据
     */
    private void handleTableComponentsBatch(
            List<HashMap<String, String>> keyMaps,
            MigrationEnum KeyType,
            HashMap<String, Long> tableMap,
            int totalSize,
            AtomicInteger processedSize,
            DynamicProgressCalculator progressCalculator,
            AssessmentProgressManager progressManager,
            List<MigrationTmp> migrationTmpList,
            String schemaName,
            Long schemaId) {

        // Turns each key row into a MigrationTmp child of its table. The row fields are read from
        // the map keys table, name, ddl and invalid, and every row in the batch gets the same
        // KeyType.
        for (HashMap<String, String> keyMap : keyMaps) {
            String tableName = keyMap.get("table");
            String keyName = keyMap.get("name");
            String keyType = KeyType.name();
            String keyDdl = keyMap.get("ddl");
            String invalid = keyMap.get("invalid");

            // 创建迁移对象，父ID为所属表的ID
            MigrationTmp mt = new MigrationTmp();
            mt.setType(keyType);
            mt.setAssessmentType(MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType());
            mt.setSrcSchemaName(schemaName);
            mt.setSrcObjectName(tableName);
            mt.setSourceDdl(keyDdl);
            // The parent ID comes from the table-name-to-ID map. A row whose table is not in
            // tableMap gets a null parent ID.
            mt.setParentId(tableMap.get(tableName));
            mt.setSchemaId(schemaId);
            mt.setValidStatus(invalid);

            // 更新进度
            int currentProcessed = processedSize.incrementAndGet();
            if (currentProcessed % 50 == 0) {  // 每50条更新一次进度
                progressManager.updateProgressIfNeeded(progressManager, progressCalculator,
                        AssessmentModuleEnum.TABLE.name(), currentProcessed, totalSize,
                        schemaName + "." + tableName, 50);
            }

            // Rows go to the caller's list rather than straight to the database, so the caller
            // decides when they are persisted.
            migrationTmpList.add(mt);
        }
    }

    /**
     * 批量插入表数据
     */
    private void batchInsertTableData(String tempTableName, List<MigrationAssessmentObjectInfo> tableList) {
        try {
            String XUGUDB_TYPE = "XUGUDB";
            String DRIVER_VERSION = "xugu-12.1";
            ProductTypeEnum supportDbType = ProductTypeEnum.valueOf(XUGUDB_TYPE);
            // Resolves the local driver jar for the XUGUDB product type and the fixed driver
            // version string. The pool below loads the JDBC driver from that file's absolute path.
            File driverVersionFile = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), DRIVER_VERSION);
            String driverPath = driverVersionFile.getAbsolutePath();
            // The connection settings come from DataSourceConfig, so rows are written to the
            // service's own configured database rather than to the assessed source.
            DataSource baseDataSource = DbPoolManager.getDbPool(driverPath,
                    dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(),
                    dataSourceConfig.getUsername(), dataSourceConfig.getPassword(),
                    ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
            // setTableAssessmentInfo fills the 13 placeholders, so the column order here and its
            // parameter indices must stay in step. tempTableName is spliced into the SQL text, not
            // bound as a parameter.
            String querySql = "INSERT INTO " + tempTableName + " ( TYPE, ASSESSMENT_TYPE,PARENT_ID,SCHEMA_ID,SRC_SCHEMA_NAME,SRC_OBJECT_NAME,TABLE_ROW,TABLE_SIZE,SOURCE_DDL,SRC_FIELD,VALID_STATUS,BIG_COLUMN_STATUS,BIG_COLUMN_STR) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
            try (Connection conn = baseDataSource.getConnection()) {
                // Auto-commit is off so all batches land in one transaction and a failure can roll
                // back every row inserted by this call.
                conn.setAutoCommit(false);
                try (PreparedStatement statement = conn.prepareStatement(querySql)) {
                    for (int i = 0; i < tableList.size(); i++) {
                        MigrationAssessmentObjectInfo tmp = tableList.get(i);
                        String schemaName = tmp.getSchemaName();
                        setTableAssessmentInfo(statement, tmp, schemaName);
                        statement.addBatch();
                        // Flushes every 800 rows to bound the batch held by the driver. For 2000
                        // rows, executeBatch runs after rows 800 and 1600, and the final call
                        // below sends the remaining 400.
                        if ((i + 1) % 800 == 0) {
                            statement.executeBatch();
                        }
                    }
                    statement.executeBatch();
                    // A single commit after the last flush, so other sessions see either all rows
                    // or none.
                    conn.commit();
                } catch (SQLException e) {
                    // Only a SQLException from preparing, filling or executing the statement
                    // triggers a rollback. It is then rethrown so the outer handler wraps it.
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Every failure, including a missing driver file or a pool error, surfaces to the
            // caller as one unchecked RuntimeException with the original cause attached.
            throw new RuntimeException("批量插入table信息时失败", e);
        }
    }

    /**
     * 查询大表信息并生成迁移评估数据
     *
     * @param progressManager 评估进度管理器，用于更新评估状态
     * @param progressCalculator 动态进度计算器，用于计算整体进度
     * @param metaDataService 迁移评估元数据服务，用于获取基础数据
     * @param migrationTmpList 存储迁移数据的列表
     * @param schemaMap Schema映射关系，Key为Schema ID，Value为Schema名称
     * @param allDdlMap 所有表的DDL信息
     * @param taskContext 评估任务上下文，用于取消检查
     * @throws CancellationException 当任务被取消时抛出
     */
    private void bigTable(AssessmentProgressManager progressManager,
                         DynamicProgressCalculator progressCalculator,
                         MigrationAssessmentMetaDataService metaDataService,
                         List<MigrationTmp> migrationTmpList,
                         Map<Long, String> schemaMap,
                         List<HashMap<String, String>> allDdlMap,
                         AssessmentTaskContext taskContext) {

        // The module total comes from the progress calculator, not from the sizes of the fetched
        // lists, so the progress ratio is only as accurate as the calculator's estimate.
        int totalSize = progressCalculator.getModuleTotalItems(AssessmentModuleEnum.BIG_TABLE.name());
        progressManager.updateProgress(AssessmentModuleEnum.BIG_TABLE.name(), "loading", 0, "");
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(),
                "获取" + AssessmentModuleEnum.BIG_TABLE.name() + "开始");

        // One counter for all schemas of this module. The DDL list is then regrouped into schema,
        // table name, DDL. Rows missing any of the three keys are dropped, and on duplicates the
        // first row wins: rows (S,T,A) then (S,T,B) give S mapped to {T: A}.
        AtomicInteger processedSize = new AtomicInteger();

        // 按 schema 分组 DDL 并转换为 Map 结构
        Map<String, Map<String, String>> schemaGroupedDdlMap = allDdlMap.stream()
                .filter(map -> map.get("tableName") != null && map.get("ddl") != null && map.get("schemaName") != null)
                .collect(Collectors.groupingBy(
                        map -> map.get("schemaName"),
                        Collectors.toMap(
                                map -> map.get("tableName"),
                                map -> map.get("ddl"),
                                (existing, replacement) -> existing, // 处理重复键
                                HashMap::new
                        )
                ));

        // 遍历 schemaMap，查找对应的大表信息
        for (Map.Entry<Long, String> entry : schemaMap.entrySet()) {
            // Cancellation is checked once per schema, before its metadata query, so a cancel
            // takes effect only between schemas.
            try {
                checkCancelled(taskContext);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting to an unchecked
                // CancellationException, so code further up can still see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
            Long schemaId = entry.getKey();
            String schemaName = entry.getValue();
            // One metadata query per schema. Each row supplies the keys name, row and size.
            List<HashMap<String, String>> bigTableInfoList = metaDataService.getBigTableInfo(schemaName);
            int totalBigTables = bigTableInfoList.size();

            // 获取当前 schema 的 DDL 信息
            Map<String, String> schemaAllDdl = schemaGroupedDdlMap.getOrDefault(schemaName, new HashMap<>());

            // 处理每个大表
            for (int i = 0; i < totalBigTables; i++) {
                // The current schema ID serves as both parent and schema ID, so big-table records
                // hang directly under their schema.
                HashMap<String, String> map = bigTableInfoList.get(i);
                String tableName = map.get("name");
                String tableRow = map.get("row");
                String tableSize = map.get("size");

                // 创建 MigrationTmp 对象
                MigrationTmp mt = new MigrationTmp();
                mt.setAssessmentType(MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType());
                mt.setType(MigrationEnum.BIG_TABLE.name());
                mt.setParentId(schemaId);
                mt.setSchemaId(schemaId);
                mt.setSrcSchemaName(schemaName);
                mt.setSrcObjectName(tableName);
                // The row and size strings must be numeric here. Unlike partitionTable, there is
                // no blank-to-zero default, so a blank value makes parsing throw.
                mt.setTableRow(Long.valueOf(tableRow));
                mt.setTableSize(new BigDecimal(tableSize));
                // The result is an empty string only when the schema has no DDL at all. If the
                // schema has DDL but not for this table, the map lookup yields null.
                mt.setSourceDdl(schemaAllDdl.isEmpty() ? "" : schemaAllDdl.get(tableName));
                migrationTmpList.add(mt);

                // 更新进度
                int currentProcessed = processedSize.incrementAndGet();
                // Progress is offered for every table, and the final argument of 20 is passed to
                // updateProgressIfNeeded.
                progressManager.updateProgressIfNeeded(progressManager, progressCalculator,
                        AssessmentModuleEnum.BIG_TABLE.name(), currentProcessed, totalSize, tableName,20);
            }
        }

        // 发送结束通知
        progressManager.pushEndModule(progressManager, progressCalculator, AssessmentModuleEnum.BIG_TABLE.name());
    }


    /**
     * 查询分区表信息并生成迁移评估数据
     *
     * @param progressManager 评估进度管理器，用于更新评估状态
     * @param metaDataService 迁移评估元数据服务，用于获取基础数据
     * @param progressCalculator 动态进度计算器，用于计算整体进度
     * @param migrationTmpList 存储迁移数据的列表
     * @param schemaMap Schema映射关系，Key为Schema ID，Value为Schema名称
     * @param allDdlMap 所有表的DDL信息
     * @param taskContext 评估任务上下文，用于取消检查
     */
    private void partitionTable(AssessmentProgressManager progressManager,
                                MigrationAssessmentMetaDataService metaDataService,
                                DynamicProgressCalculator progressCalculator,
                                List<MigrationTmp> migrationTmpList,
                                Map<Long, String> schemaMap,
                                List<HashMap<String, String>> allDdlMap,
                                AssessmentTaskContext taskContext) {
        // The same flow as bigTable, but for partition metadata. The module total again comes from
        // the calculator rather than from the fetched rows.
        int totalSize = progressCalculator.getModuleTotalItems(AssessmentModuleEnum.PARTITION.name());
        progressManager.updateProgress(AssessmentModuleEnum.PARTITION.name(), "loading", 0, "");
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(),
                "获取" + AssessmentModuleEnum.PARTITION.name() + "开始");

        // The counter spans all schemas of this module. The DDL grouping that follows is the same
        // as in bigTable: rows missing a key are dropped, and the first DDL seen for a schema and
        // table pair is kept.
        AtomicInteger processedSize = new AtomicInteger();

        // 按 SCHEMA_NAME 分组并转换为 Map，实现 TABLE_NAME -> Source_DDL
        Map<String, Map<String, String>> schemaGroupedDdlMap = allDdlMap.stream()
                .filter(map -> map.get("tableName") != null && map.get("ddl") != null && map.get("schemaName") != null)
                .collect(Collectors.groupingBy(
                        map -> map.get("schemaName"),
                        Collectors.toMap(
                                map -> map.get("tableName"),
                                map -> map.get("ddl"),
                                (existing, replacement) -> existing, // 处理重复键
                                HashMap::new
                        )
                ));

        // 遍历 schemaMap，查找对应的分区表信息
        for (Map.Entry<Long, String> entry : schemaMap.entrySet()) {
            // Checked before each schema's query. An InterruptedException becomes a
            // CancellationException after the interrupt flag is restored.
            try {
                checkCancelled(taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
            Long schemaId = entry.getKey();
            String schemaName = entry.getValue();
            // Each partition row supplies name, row, size, partition_num, subpartition,
            // partition_method and partition_expression.
            List<HashMap<String, String>> partitionInfoList = metaDataService.getPartitionInfo(schemaName);
            int totalPartitions = partitionInfoList.size();

            // 获取当前 schema 的 DDL 信息，若不存在则返回空 Map
            Map<String, String> schemaAllDdl = schemaGroupedDdlMap.getOrDefault(schemaName, new HashMap<>());

            // 处理每个分区表
            for (int i = 0; i < totalPartitions; i++) {
                HashMap<String, String> map = partitionInfoList.get(i);
                String tableName = map.get("name");
                String tableRow = map.get("row");
                String tableSize = map.get("size");
                String partitionNum = map.get("partition_num");
                String subpartition = map.get("subpartition");
                String partitionMethod = map.get("partition_method");
                String partitionExpression = map.get("partition_expression");

                // 创建 MigrationTmp 对象
                MigrationTmp mt = new MigrationTmp();
                mt.setAssessmentType(MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType());
                mt.setType(MigrationEnum.PARTITION_TABLE.name());
                mt.setParentId(schemaId);
                mt.setSchemaId(schemaId);
                mt.setSrcSchemaName(schemaName);
                mt.setSrcObjectName(tableName);
                // Blank or missing numeric fields default to zero. For example, a row with an
                // empty size and partition_num "4" yields size 0 and partition count 4. A
                // non-blank, non-numeric value still throws.
                mt.setTableRow(StringUtils.isBlank(tableRow)?0L:Long.valueOf(tableRow));
                mt.setTableSize(StringUtils.isBlank(tableSize)? BigDecimal.ZERO:new BigDecimal(tableSize));
                mt.setPartitionNum(StringUtils.isBlank(partitionNum)?0L:Long.valueOf(partitionNum));
                mt.setSubpartition(StringUtils.isBlank(subpartition)?0:Integer.valueOf(subpartition));
                // The partition method and expression strings are stored unparsed, exactly as the
                // metadata query returned them.
                mt.setPartitionType(partitionMethod);
                mt.setPartitionColumn(partitionExpression);
                // As in bigTable, the result is empty only when the schema has no DDL at all, and
                // null when only this table's DDL is absent.
                mt.setSourceDdl(schemaAllDdl.isEmpty() ? "" : schemaAllDdl.get(tableName));

                migrationTmpList.add(mt);

                // 更新进度
                int currentProcessed = processedSize.incrementAndGet();
                // Offers an update for every partitioned table and passes 5 as the final argument.
                progressManager.updateProgressIfNeeded(progressManager, progressCalculator,
                        AssessmentModuleEnum.PARTITION.name(), currentProcessed, totalSize, tableName,5);
            }
        }

        // 通知模块处理完成
        progressManager.pushEndModule(progressManager, progressCalculator, AssessmentModuleEnum.PARTITION.name());
    }

    /**
     * 创建进度管理器并初始化各评估模块
     *
     * @param assessmentId 评估任务ID
     * @param userId 用户ID
     * @return 进度管理器
     */
    private AssessmentProgressManager getAssessmentProgressManager(Long assessmentId, String userId) {
        // Each assessment gets its own manager tied to the user and the assessment ID, backed by
        // the shared global manager.
        AssessmentProgressManager progressManager = new AssessmentProgressManager(userId, assessmentId,
                globalProgressManager);

        // 初始化模块进度信息
        progressManager.initModule(AssessmentModuleEnum.SCHEMA_INFO.name(),
                AssessmentModuleEnum.SCHEMA_INFO.getDescription());
        // Registers every module under its enum name, and later updateProgress and pushEndModule
        // calls address modules by those same names.
        progressManager.initModule(AssessmentModuleEnum.TABLE.name(), AssessmentModuleEnum.TABLE.getDescription());
        progressManager.initModule(AssessmentModuleEnum.VIEW.name(), AssessmentModuleEnum.VIEW.getDescription());
        progressManager.initModule(AssessmentModuleEnum.FUNCTION.name(), AssessmentModuleEnum.FUNCTION.getDescription());
        progressManager.initModule(AssessmentModuleEnum.PROCEDURE.name(), AssessmentModuleEnum.PROCEDURE.getDescription());
        progressManager.initModule(AssessmentModuleEnum.TRIGGER.name(), AssessmentModuleEnum.TRIGGER.getDescription());
        progressManager.initModule(AssessmentModuleEnum.EVENT.name(), AssessmentModuleEnum.EVENT.getDescription());
        progressManager.initModule(AssessmentModuleEnum.BIG_TABLE.name(), AssessmentModuleEnum.BIG_TABLE.getDescription());
        progressManager.initModule(AssessmentModuleEnum.PARTITION.name(), AssessmentModuleEnum.PARTITION.getDescription());
        progressManager.initModule(AssessmentModuleEnum.USER.name(), AssessmentModuleEnum.USER.getDescription());
        progressManager.initModule(AssessmentModuleEnum.ROLE.name(), AssessmentModuleEnum.ROLE.getDescription());
        progressManager.initModule(AssessmentModuleEnum.TABLE_SPACE.name(), AssessmentModuleEnum.TABLE_SPACE.getDescription());
        progressManager.initModule(AssessmentModuleEnum.SEQUENCE.name(), AssessmentModuleEnum.SEQUENCE.getDescription());
        // The manager is returned with every module registered but none started; the module
        // methods mark themselves loading when they begin.
        return progressManager;
    }

    /**
     * 推送任务取消的信息
     */
    private void sendAssessmentCancelled(String userId, Long assessmentId) {
        try {
            // The payload is built with an anonymous HashMap subclass, and the status value 5 is
            // sent exactly as written.
            PushParam<Object> pushParam = PushParam.builder().type(WebSocketMsgType.ASSESSMENT_CANCELLED.getType()).data(new HashMap<String, Object>() {{
                put("assessmentId", assessmentId);
                put("timestamp", System.currentTimeMillis());
                put("status", 5);
            }}).build();
            // Delivery depends on the user's entry in the static session map. If the user has no
            // open session, nothing is sent and nothing is queued.
            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            // Failures are only logged, so a broken socket never stops the cancellation path that
            // called this.
            log.error("发送评估取消通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }

    /**
     * 推送任务错误的信息
     */
    private void sendAssessmentError(String userId, Long assessmentId, String errorMessage) {
        try {
            // Same shape as the cancel notice, plus the error text, and the status value 4 is sent
            // as written.
            PushParam<Object> pushParam = PushParam.builder().type(WebSocketMsgType.ASSESSMENT_ERROR.getType()).data(new HashMap<String, Object>() {{
                put("assessmentId", assessmentId);
                put("error", errorMessage);
                put("timestamp", System.currentTimeMillis());
                put("status", 4);
            }}).build();
            // No open session for the user means the error notice is silently dropped.
            WebSocketServer webSocket = WebSocketServer.webSocketMap.get(userId);
            if (webSocket != null) {
                webSocket.sendMessage(pushParam);
            }
        } catch (Exception e) {
            // Logged and swallowed so reporting an error cannot throw a second exception from the
            // error path.
            log.error("发送评估错误通知失败, userId: {}, assessmentId: {}", userId, assessmentId, e);
        }
    }


    /**
     * 取消评估任务
     */
    public ResultResponse<?> cancelAssessment(Long assessmentId) {
        // A null ID is rejected before any lookup, since the map and executor are keyed by
        // assessment ID.
        if (assessmentId == null) {
            return ResultResponse.failed("任务ID不能为空");
        }

        // 1. 取消所有并行子任务
        AssessmentTaskContext taskContext = assessmentTaskContexts.get(assessmentId);
        // Subtasks are cancelled before the main task, so sibling futures stop even if the
        // executor call below fails or finds nothing.
        if (taskContext != null) {
            taskContext.cancel();
            log.info("已取消评估任务 {} 的所有并行子任务", assessmentId);
        }

        // 2. 取消主线程
        Future<?> future = assessmentTaskExecutor.getRunningTask(assessmentId);
        // The running future is read before cancelTask, so a reference is still at hand if the
        // executor drops it while cancelling.
        boolean cancelled = assessmentTaskExecutor.cancelTask(assessmentId);

        if (cancelled) {
            // A future that has already finished is left alone. An exception from cancel is logged
            // and still counts as cancelled.
            if (future != null && !future.isDone()) {
                // 尝试取消Future
                try {
                    future.cancel(true);
                } catch (Exception e) {
                    log.error("任务取消失败", e);
                }
            }
            // Both registries are cleared so the same assessment ID can be started again.
            assessmentTaskExecutor.removeRunningTask(assessmentId);
            assessmentTaskContexts.remove(assessmentId);
            return ResultResponse.success("任务已取消");
        }

        // 3. 即使取消失败也清理状态
        assessmentTaskExecutor.removeRunningTask(assessmentId);
        assessmentTaskContexts.remove(assessmentId);
        return ResultResponse.failed("任务取消失败或任务已完成");
    }

}
