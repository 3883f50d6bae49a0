/*
 * Builds migration-assessment records for every table in a set of schemas and sends progress
 * updates while it works. Eight catalog queries (row counts, sizes, columns, primary keys, unique
 * keys, foreign keys, indexes, comments) start together on one shared executor and are awaited
 * with a 30-minute limit. The column results are regrouped per schema to feed a constraint query.
 * Table objects are then built in parallel from the DDL rows, inserted into a temp table, and
 * their generated IDs are read back by "schema.table". After that, six component tasks per schema
 * run in parallel using those IDs. AssessmentTaskContext pairs a list of futures with a countdown
 * latch so a run can be cancelled or awaited.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.common.executor.AssessmentTaskExecutor;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.service.horse.websocket.AssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.DynamicProgressCalculator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that assembles table-level assessment data. The table pass reads the shared
 * executor and the custom mapper, and it relies on schema names and "schema.table" strings as join
 * keys between query results.
 */
@Service
public class MigrationAssessmentServiceImpl
        extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    /**
     * Used to read back the temp-table rows of type TABLE once the batch insert has run, so the
     * generated IDs can be copied onto the built objects.
     */
    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    /**
     * Supplies the ExecutorService that runs every metadata query. The table pass does not create
     * a pool of its own.
     */
    @Autowired
    private AssessmentTaskExecutor assessmentTaskExecutor;

    // 任务上下文类，用于跟踪和管理异步任务
    private static class AssessmentTaskContext {
        /**
         * Every future registered through addFuture, kept so that cancel() can reach all of them.
         */
        private final List<CompletableFuture<?>> futures = new ArrayList<>();
        /**
         * Counts down once for each registered future that finishes. Its start count is fixed in
         * the constructor.
         */
        private CountDownLatch completionLatch;
        /**
         * Volatile so that a cancel() on one thread is seen by worker threads that read
         * isCancelled() without a lock.
         */
        private volatile boolean cancelled = false;

        /**
         * totalTasks must equal the number of futures that will be passed to addFuture. For
         * example, a context built with 3 that only gets 2 futures leaves the latch at 1, and
         * waitForCompletion never returns.
         */
        public AssessmentTaskContext(int totalTasks) {
            this.completionLatch = new CountDownLatch(totalTasks);
        }

        /**
         * Sets the flag before cancelling the futures, so a worker that checks isCancelled() stops
         * even if its future is not cancelled yet. For a CompletableFuture, cancel(true) does not
         * interrupt a running task. It only completes the future exceptionally, which still fires
         * the whenComplete callback and counts the latch down.
         */
        public void cancel() {
            this.cancelled = true;
            futures.forEach(future -> future.cancel(true));
        }

        /**
         * whenComplete runs on normal, exceptional and cancelled completion alike, so each future
         * lowers the latch exactly once. If the future has already finished, the callback runs at
         * once on the calling thread.
         */
        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            future.whenComplete((result, exception) -> completionLatch.countDown());
        }

        /**
         * Blocks until every registered future has completed in some way. It has no timeout, so it
         * depends on the count matching the number of futures.
         */
        public void waitForCompletion() throws InterruptedException {
            completionLatch.await();
        }

        /**
         * Reads the volatile flag set by cancel(). Workers poll it instead of relying on
         * interruption.
         */
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * 获取表信息 - 按schema进行批量查询
     */
    private void tableInfo(String tempTableName,
                                    AssessmentProgressManager progressManager,
                                    MigrationAssessmentMetaDataService metaDataService,
                                    DynamicProgressCalculator progressCalculator,
                                    List<MigrationTmp> migrationTmpList,
                                    Map<Long, String> schemaMap,
                                    List<HashMap<String, String>> allDdlMap,
                                    AssessmentTaskContext taskContext) {

        // Expected number of TABLE items. It is the denominator for progress both for the tables
        // built here and for the component handlers that get the same counter later.
        int totalSize = progressCalculator.getModuleTotalItems(AssessmentModuleEnum.TABLE.name());
        // Atomic because parallel schema threads increment it concurrently. It is also passed to
        // every component task, so counting continues from the table total instead of starting at
        // zero.
        AtomicInteger processedSize = new AtomicInteger();

        // 将所有schemaName提取到一个List中
        List<String> schemaList = new ArrayList<>(schemaMap.values());

        // 使用共享执行器
        ExecutorService sharedExecutor = assessmentTaskExecutor.getExecutorService();
        // 开始table解析
        progressManager.updateProgress(AssessmentModuleEnum.TABLE.name(), "loading", 0, "");
        // Each start message is sent just after the previous query is submitted and before the
        // next one, so the eight messages go out in quick succession. None of them waits for a
        // query to finish.
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表行数开始");
        // 使用CompletableFuture并行执行多个独立查询
        CompletableFuture<Map<String, Long>> rowFuture = CompletableFuture.supplyAsync(() -> {
            // Timing is taken inside the supplier, so it measures the query on the pool thread,
            // not the time spent waiting for a free thread.
            long startTime = System.currentTimeMillis();
            try {
                // The result is keyed by "schema.table", which is how tableRowMap is looked up
                // when the objects are built.
                Map<String, Long> result = metaDataService.getTableRowsBatchBySchemas(schemaList);
                log.info("获取所有表行数完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表行数异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                // A Supplier cannot throw checked exceptions, so this rethrow passes on an
                // unchecked exception. The future then completes exceptionally, and the get on
                // allOf reports it as an ExecutionException.
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表大小进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表大小开始");
        // Runs at the same time as the row-count query. Its map is also keyed by "schema.table",
        // and a missing table gets a size of 0.
        CompletableFuture<Map<String, Long>> sizeFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                // Sizes for every table in schemaList, gathered in one batch call instead of one
                // call per table.
                Map<String, Long> result = metaDataService.getTableSizesBatchBySchemas(schemaList);
                log.info("获取所有表大小完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表大小异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表信息进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表信息开始");
        // The value is a column string per "schema.table". The same string is stored as srcField
        // and passed to checkBigColumn.
        CompletableFuture<Map<String, String>> columnFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                Map<String, String> result = metaDataService.getColumnInfosBatchBySchemas(schemaList);
                log.info("获取所有表信息完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表信息异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表主键进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表主键开始");
        // Unlike the row and size maps, this map and the five key/index/comment/constraint maps
        // are keyed by schema name alone. Each value is a list of rows for that schema.
        CompletableFuture<Map<String, List<HashMap<String, String>>>> primaryKeyFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                Map<String, List<HashMap<String, String>>> result = metaDataService.getPrimaryKeysBySchemas(schemaList);
                log.info("获取所有表主键完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表主键异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表唯一键进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表唯一键开始");
        // Unique keys per schema. Each list is later handed to handleTableComponentsBatch as
        // UNIQUE_KEY.
        CompletableFuture<Map<String, List<HashMap<String, String>>>> uniqueKeyFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                Map<String, List<HashMap<String, String>>> result = metaDataService.getUniqueKeysBySchemas(schemaList);
                log.info("获取所有表唯一键完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表唯一键异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表外键进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表外键开始");
        // Foreign keys per schema. Each list is later handed to handleTableComponentsBatch as
        // FOREIGN_KEY.
        CompletableFuture<Map<String, List<HashMap<String, String>>>> foreignKeyFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                Map<String, List<HashMap<String, String>>> result = metaDataService.getForeignKeysBySchemas(schemaList);
                log.info("获取所有表外键完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表外键异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表索引进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表索引开始");
        // Indexes per schema. Each list is later handed to handleTableComponentsBatch as INDEX.
        CompletableFuture<Map<String, List<HashMap<String, String>>>> indexFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                Map<String, List<HashMap<String, String>>> result = metaDataService.getIndexesBySchemas(schemaList);
                log.info("获取所有表索引完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表索引异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);

        // 推送获取所有表注释进度信息
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表注释开始");
        // Comments per schema. Each list is later handed to handleTableComponentsBatch as
        // COMMENT_TYPE.
        CompletableFuture<Map<String, List<HashMap<String, String>>>> commentFuture = CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                Map<String, List<HashMap<String, String>>> result = metaDataService.getCommentsBySchemas(schemaList);
                log.info("获取所有表注释完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                return result;
            } catch (Exception e) {
                log.error("获取所有表注释异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                throw e;
            }
        }, sharedExecutor);
        // All waiting and assembly happen inside this try. A timeout, an interruption or a failed
        // query skips the rest of the table and component work but still reaches pushEndModule.
        try {
            // allOf completes only after all eight futures have finished. If any of them failed,
            // it completes exceptionally, and the timed get then throws ExecutionException.
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                    rowFuture, sizeFuture, columnFuture, primaryKeyFuture,
                    uniqueKeyFuture, foreignKeyFuture, indexFuture, commentFuture
            );
            // 等待所有查询完成后获取结果
            allFutures.get(30, TimeUnit.MINUTES);

            // After the timed wait has returned, each get here returns at once without blocking.
            Map<String, Long> tableRowMap = rowFuture.get();
            Map<String, Long> tableSizeMap = sizeFuture.get();
            Map<String, String> tableColumnMap = columnFuture.get();
            Map<String, List<HashMap<String, String>>> primaryKeyMap = primaryKeyFuture.get();
            Map<String, List<HashMap<String, String>>> uniqueKeyMap = uniqueKeyFuture.get();
            Map<String, List<HashMap<String, String>>> foreignKeyMap = foreignKeyFuture.get();
            Map<String, List<HashMap<String, String>>> indexMap = indexFuture.get();
            Map<String, List<HashMap<String, String>>> commentMap = commentFuture.get();

            // 获取所有约束信息
            progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表约束开始");
            // 将列信息按schema分组，构建为Map<schema, Map<tableName, 列信息>>的结构
            Map<String, Map<String, String>> schemaTableColumnMap = tableColumnMap.entrySet().stream()
                    .collect(Collectors.groupingBy(
                            entry -> {
                                // The outer key is the text before the last dot. For example,
                                // "HR.EMP" gives "HR" and "A.B.C" gives "A.B". A key without a
                                // dot, or with a dot only at index 0, is kept whole.
                                String columnKey = entry.getKey();
                                int dotIndex = columnKey.lastIndexOf(".");
                                return dotIndex > 0 ? columnKey.substring(0, dotIndex) : columnKey;
                            },
                            Collectors.toMap(
                                    entry -> {
                                        // The inner key is the text after the last dot, so
                                        // "HR.EMP" gives "EMP". A key ending in a dot, such as
                                        // "HR.", or without a usable dot is kept whole. When two
                                        // entries collide, the merge keeps the first.
                                        String columnKey = entry.getKey();
                                        int dotIndex = columnKey.lastIndexOf(".");
                                        return (dotIndex > 0 && dotIndex < columnKey.length() - 1)
                                                ? columnKey.substring(dotIndex + 1) : columnKey;
                                    },
                                    Map.Entry::getValue,
                                    (existing, replacement) -> existing, // 处理重复值
                                    HashMap::new // 显式指定使用HashMap
                            )
                    ));
            // 获取所有约束信息
            CompletableFuture<Map<String, List<HashMap<String, String>>>> constraintFuture = CompletableFuture.supplyAsync(() -> {
                // This query can only start now because it needs the column map grouped by schema.
                // That forces it to run after the first eight queries.
                long startTime = System.currentTimeMillis();
                try {
                    // The schema-grouped column map is passed in together with the schema list.
                    Map<String, List<HashMap<String, String>>> result = metaDataService.getConstraintBySchemas(schemaList, schemaTableColumnMap);
                    log.info("获取所有表约束完成，耗时: {}ms", System.currentTimeMillis() - startTime);
                    return result;
                } catch (Exception e) {
                    log.error("获取所有表约束异常，耗时: {}ms", System.currentTimeMillis() - startTime, e);
                    throw e;
                }
            }, sharedExecutor);

            // This get has no timeout, unlike the wait on the first eight queries. If the query
            // fails, its exception reaches the ExecutionException handler below.
            Map<String, List<HashMap<String, String>>> constraintMap = constraintFuture.get();
            // 按schema分组表DDL，重复表名保留第一个
            Map<String, Map<String, String>> schemaGroupedDdlMap = allDdlMap.stream()
                    .filter(map -> map.get("tableName") != null && map.get("ddl") != null && map.get("schemaName") != null)
                    .collect(Collectors.groupingBy(
                            map -> map.get("schemaName"), // 按schemaName分组
                            Collectors.toMap(
                                    map -> map.get("tableName"), // 键为tableName
                                    map -> map.get("ddl"), // 值为ddl
                                    (existing, replacement) -> existing, // 处理重复值
                                    HashMap::new // 显式指定使用HashMap
                            )
                    ));
            // 提取状态数据
            Map<String, Map<String, String>> schemaGroupedValidStatusMap = allDdlMap.stream()
                    .filter(map -> map.get("tableName") != null && map.get("invalid") != null && map.get("schemaName") != null)
                    .collect(Collectors.groupingBy(
                            map -> map.get("schemaName"), // 按schemaName分组
                            Collectors.toMap(
                                    map -> map.get("tableName"), // 键为tableName
                                    map -> map.get("invalid"), // 值为invalid
                                    (existing, replacement) -> existing, // 处理重复值
                                    HashMap::new // 显式指定使用HashMap
                            )
                    ));

            // 线程安全的 ConcurrentHashMap
            Map<String, MigrationAssessmentObjectInfo> tableInfoMap = new ConcurrentHashMap<>();

            // 线程安全的 Collections.synchronizedList
            List<MigrationAssessmentObjectInfo> allTableList = Collections.synchronizedList(new ArrayList<>());

            // 按schema并行构建表信息
            schemaMap.entrySet().parallelStream().forEach(schemaEntry -> {

                // 取消检查
                try {
                    // Checked once per schema before any of its tables are built. An
                    // InterruptedException becomes a CancellationException, which none of the
                    // catch clauses below handle. It therefore leaves the method and pushEndModule
                    // is not reached.
                    checkCancelled(taskContext);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that was cleared when the InterruptedException
                    // was caught.
                    Thread.currentThread().interrupt();
                    throw new CancellationException("任务被取消");
                }

                // The schema ID becomes both parentId and schemaId of each table object built for
                // this schema.
                Long schemaIdValue = schemaEntry.getKey();
                String schemaNameValue = schemaEntry.getValue();
                // A schema with no valid DDL rows gets an empty map, so no tables are built for
                // it.
                Map<String, String> tableGroupMap = schemaGroupedDdlMap.getOrDefault(schemaNameValue, Collections.emptyMap());
                // Tables with no "invalid" value get a null validStatus in the builder below.
                Map<String, String> validStatusMap = schemaGroupedValidStatusMap.getOrDefault(schemaNameValue, Collections.emptyMap());

                // One object is built for each distinct table name that has a DDL in this schema.
                tableGroupMap.forEach((tableName, tableDdl) -> {
                    // Stays empty when the column query returned nothing, which sets
                    // bigColumnStatus to 0.
                    String columnStr = "";
                    if (!tableColumnMap.isEmpty()) {
                        // A table missing from the column map passes "" to checkBigColumn.
                        columnStr = metaDataService.checkBigColumn(tableColumnMap.getOrDefault(schemaNameValue + "." + tableName, ""));
                    }
                    // Row count and size default to 0 when the table is missing from those maps.
                    // bigColumnStatus is 1 only when checkBigColumn returned a non-empty string.
                    MigrationAssessmentObjectInfo objectInfo = MigrationAssessmentObjectInfo.builder()
                            .objectName(tableName)
                            .parentId(schemaIdValue)
                            .schemaId(schemaIdValue)
                            .objectType(MigrationEnum.TABLE.name())
                            .objectDdl(tableDdl)
                            .srcField(tableColumnMap.getOrDefault(schemaNameValue + "." + tableName, ""))
                            .tableRow(tableRowMap.getOrDefault(schemaNameValue + "." + tableName, 0L))
                            .tableSize(tableSizeMap.getOrDefault(schemaNameValue + "." + tableName, 0L))
                            .schemaName(schemaNameValue)
                            .validStatus(validStatusMap.getOrDefault(tableName, null))
                            .bigColumnStatus(StringUtils.isEmpty(columnStr) ? 0 : 1)
                            .bigColumnStr(columnStr)
                            .build();
                    // A synchronized list, because every schema thread of the parallel stream
                    // appends to it.
                    allTableList.add(objectInfo);
                    // The same object goes into the map under "schema.table", the key used when
                    // the generated IDs are read back.
                    tableInfoMap.put(schemaNameValue + "." + tableName, objectInfo);
                    // Updates are throttled by the global count across all schemas, not per
                    // schema. For example, 120 tables trigger updates at 50 and 100, and nothing
                    // is sent for the last 20.
                    int currentProcessed = processedSize.incrementAndGet();
                    if (currentProcessed % 50 == 0) {
                        progressManager.updateProgressIfNeeded(progressManager, progressCalculator, AssessmentModuleEnum.TABLE.name(), currentProcessed, totalSize, schemaNameValue + "." + tableName, 50);
                    }
                });
            });

            // 批量插入表数据并回填ID
            if (!allTableList.isEmpty()) {
                // Nothing is inserted or read back when no tables were built. In that case every
                // table object would have no ID, but none exist.
                batchInsertTableData(tempTableName, allTableList);
                // Reads back every TABLE row of the temp table, including any that were there
                // before this insert.
                List<MigrationTmp> allMigrationTmpList = migrationAssessmentCustomMapper.selectTempListByType(tempTableName, MigrationEnum.TABLE.name());
                // A null result skips the ID step, which leaves every object's ID unset.
                if (allMigrationTmpList != null) {
                    // Maps "schema.table" to the generated ID. If two rows share a key, the first
                    // one wins.
                    Map<String, Long> tableIdMap = allMigrationTmpList.stream()
                            .filter(mi -> mi.getType().equals(MigrationEnum.TABLE.name()))
                            .collect(Collectors.toMap(
                                    m -> m.getSrcSchemaName() + "." + m.getSrcObjectName(),
                                    MigrationTmp::getId,
                                    (a, b) -> a,
                                    HashMap::new
                            ));
                    // 为 Table 对象设置 ID
                    for (Map.Entry<String, MigrationAssessmentObjectInfo> entry : tableInfoMap.entrySet()) {
                        // Objects with no matching row keep no ID.
                        String key = entry.getKey();
                        MigrationAssessmentObjectInfo info = entry.getValue();
                        Long id = tableIdMap.get(key);
                        if (id != null) {
                            // The list and the map hold the same objects, so setting the ID here
                            // also updates the entries in allTableList that are read next.
                            info.setId(id);
                        }
                    }
                }
            }

            // The tasks are collected first and run in one parallel pass afterwards, so the
            // per-schema lookup maps are fully built before any handler starts.
            List<Runnable> componentTasks = new ArrayList<>();
            // A loop on the calling thread. It runs only after the parallel build and the ID step,
            // so it reads the final IDs.
            for (Map.Entry<Long, String> next : schemaMap.entrySet()) {
                Long schemaId = next.getKey();
                String schemaName = next.getValue();
                // Maps each table name in this schema to its generated ID. Component rows look up
                // their parent table in this map.
                HashMap<String, Long> tableMap = allTableList.stream()
                        .filter(t -> schemaName.equals(t.getSchemaName()))
                        .collect(Collectors.toMap(
                                MigrationAssessmentObjectInfo::getObjectName,
                                BaseModel::getId,
                                (a, b) -> a,
                                HashMap::new
                        ));
                // Six tasks are added per schema. For example, 3 schemas give 18 tasks. Each
                // lambda captures this schema's tableMap, name and ID, together with the shared
                // counter, progress objects and migrationTmpList.
                componentTasks.add(() -> handleTableComponentsBatch(primaryKeyMap.getOrDefault(schemaName, Collections.emptyList()), MigrationEnum.PRIMARY_KEY, tableMap, totalSize, processedSize, progressCalculator, progressManager, migrationTmpList, schemaName, schemaId));
                componentTasks.add(() -> handleTableComponentsBatch(uniqueKeyMap.getOrDefault(schemaName, Collections.emptyList()), MigrationEnum.UNIQUE_KEY, tableMap, totalSize, processedSize, progressCalculator, progressManager, migrationTmpList, schemaName, schemaId));
                componentTasks.add(() -> handleTableComponentsBatch(foreignKeyMap.getOrDefault(schemaName, Collections.emptyList()), MigrationEnum.FOREIGN_KEY, tableMap, totalSize, processedSize, progressCalculator, progressManager, migrationTmpList, schemaName, schemaId));
                componentTasks.add(() -> handleTableComponentsBatch(indexMap.getOrDefault(schemaName, Collections.emptyList()), MigrationEnum.INDEX, tableMap, totalSize, processedSize, progressCalculator, progressManager, migrationTmpList, schemaName, schemaId));
                componentTasks.add(() -> handleTableComponentsBatch(commentMap.getOrDefault(schemaName, Collections.emptyList()), MigrationEnum.COMMENT_TYPE, tableMap, totalSize, processedSize, progressCalculator, progressManager, migrationTmpList, schemaName, schemaId));
                componentTasks.add(() -> handleTableComponentsBatch(constraintMap.getOrDefault(schemaName, Collections.emptyList()), MigrationEnum.CONSTRAINT, tableMap, totalSize, processedSize, progressCalculator, progressManager, migrationTmpList, schemaName, schemaId));
            }
            // 并行处理所有表组件
            componentTasks.parallelStream().forEach(Runnable::run);
        } catch (TimeoutException e) {
            // Only the eight first-stage futures are cancelled on a timeout. The constraint query
            // and the build steps have not started by then.
            log.error("并行查询超时", e);
            cancelFutures(rowFuture, sizeFuture, columnFuture, primaryKeyFuture, uniqueKeyFuture, foreignKeyFuture, indexFuture, commentFuture);
        } catch (InterruptedException | ExecutionException e) {
            // An ExecutionException wraps whichever query failed first, including the constraint
            // query. The method logs it and goes on to pushEndModule without building tables or
            // components.
            log.error("并行查询异常", e);
        }
        // 推送表模块结束
        progressManager.pushEndModule(progressManager, progressCalculator, AssessmentModuleEnum.TABLE.name());
    }
}
