/*
 * Gathers migration-assessment data from a source database and stores compatibility results in a
 * temp table. tmpObject drives the work: it resolves the schemas, sets per-module totals, fetches
 * all table DDL once, then runs twelve tasks in parallel on the assessment executor. Those tasks
 * cover tables, six schema-object modules, users, roles, big tables, partition tables and
 * tablespaces, and all of them append to one shared migrationTmpList and report progress.
 * AssessmentTaskContext carries the cancel flag, futures and latch that these tasks poll through
 * checkCancelled. batchInsertCompatibleTmpData writes compatibility rows in one transaction, and
 * the set* helpers bind statement parameters by fixed position.
 */
package com.pelvovex.service.watchDogs.service.horse;
import com.pelvovex.service.watchDogs.common.executor.AssessmentTaskExecutor;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.sql.DataSource;

import org.apache.commons.collections4.MapUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);
    /**
     * Locates the driver jar on disk that batchInsertCompatibleTmpData hands to the connection
     * pool.
     */
    @Autowired
    private RaDriverLoadService raDriverLoadService;

    /**
     * Supplies the driver class, URL and credentials for the target XUGUDB connection.
     */
    @Autowired
    private DataSourceConfig dataSourceConfig;

    /**
     * Provides the thread pool that runs every parallel task in tmpObject.
     */
    @Autowired
    private AssessmentTaskExecutor assessmentTaskExecutor;

    // 创建任务上下文
    private static class AssessmentTaskContext {
        /**
         * Filled by addFuture so that cancel() can reach every running task.
         */
        private final List<CompletableFuture<?>> futures = new ArrayList<>();
        /**
         * Not final because tmpObject swaps in a latch sized to the number of tasks it actually
         * builds.
         */
        private CountDownLatch completionLatch;
        /**
         * Volatile so that pool threads polling isCancelled see a cancel() made from another
         * thread.
         */
        private volatile boolean cancelled = false;

        /**
         * The initial count is provisional, because tmpObject replaces the latch once it knows its
         * task count.
         */
        public AssessmentTaskContext(int totalTasks) {
            this.completionLatch = new CountDownLatch(totalTasks);
        }

        /**
         * Sets the flag before cancelling the futures, so tasks that are already running stop at
         * their next checkCancelled. Each cancelled future then completes with a
         * CancellationException.
         */
        public void cancel() {
            cancelled = true;
            futures.forEach(future -> future.cancel(true));
        }

        /**
         * Counts the latch down however the future ends: normally, exceptionally or by
         * cancellation.
         */
        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            future.whenComplete((result, exception) -> {
                completionLatch.countDown();
            });
        }

        /**
         * Blocks until the latch reaches zero.
         */
        public void waitForCompletion() throws InterruptedException {
            completionLatch.await();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Opens a pooled DataSource for the fixed XUGUDB driver version and the configured connection.
     * It then inserts all rows in a single transaction, so any failure leaves none of them
     * committed. Every failure is wrapped in a RuntimeException. The table name is concatenated
     * into the SQL, so the caller must pass a valid identifier.
     */
    private void batchInsertCompatibleTmpData(String tempTableCompatibleName, List<MigrationCompatibleTemp> compatibleTempList) {
        String XUGUDB_TYPE = "XUGUDB";
        String DRIVER_VERSION = "xugu-12.1";
        try {
            ProductTypeEnum supportDbType = ProductTypeEnum.valueOf(XUGUDB_TYPE);
            // Resolves the driver jar for the XUGUDB type and the fixed version string. The path
            // of that jar is what the pool loads the driver from.
            File driverVersionFile = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), DRIVER_VERSION);
            String driverPath = driverVersionFile.getAbsolutePath();

            DataSource baseDataSource = DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(),
                    dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
            // The column order here must match the parameter positions 1 to 5 in
            // setPreparedCompatibleStatement.
            String querySql = "INSERT INTO " + tempTableCompatibleName + " ( TEMP_ID, COMPATIBLE_INFO,COMPATIBLE_TYPE,CONVERSION,CONVERSION_VALUE) VALUES (?,?,?,?,?);";

            try (
                    Connection conn = baseDataSource.getConnection();
            ) {
                // Autocommit is turned off so the periodic executeBatch calls do not commit
                // partial data before the single commit below.
                conn.setAutoCommit(false);
                try (
                        PreparedStatement statement = conn.prepareStatement(querySql)
                ) {
                    for (int i = 0; i < compatibleTempList.size(); i++) {
                        MigrationCompatibleTemp tmp = compatibleTempList.get(i);
                        setPreparedCompatibleStatement(statement, tmp);
                        statement.addBatch();
                        // Flushes every 800 rows to bound the size of the batch. For example, 2000
                        // rows flush after rows 800 and 1600, and the executeBatch after the loop
                        // sends the last 400.
                        if ((i + 1) % 800 == 0) {
                            statement.executeBatch();
                        }
                    }
                    // 执行剩余的批处理
                    statement.executeBatch();
                    // 提交事务
                    conn.commit();
                } catch (SQLException e) {
                    // Undoes any batches already executed, then rethrows so the outer catch wraps
                    // the exception.
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("批量插入不兼容临时表失败", e);
        }
    }

    /**
     * Binds the five INSERT columns in order. The nullable helpers let missing info, type or
     * conversion values go in as SQL NULL.
     */
    private void setPreparedCompatibleStatement(PreparedStatement statement, MigrationCompatibleTemp tmp) throws SQLException {
        statement.setLong(1, tmp.getTempId());
        setNullableString(statement, 2, tmp.getCompatibleInfo());
        setNullableInt(statement, 3, tmp.getCompatibleType());
        setNullableInt(statement, 4, tmp.getConversion());
        setNullableString(statement, 5, tmp.getConversionValue());
    }

    /**
     * Binds six leading parameters: type, schema name, character set, sorting rules, occupied
     * space and schema tag. copySchemaAssessmentInfo uses the same layout, so either can fill the
     * same statement.
     */
    private void setSchemaAssessmentInfo(PreparedStatement statement, MigrationAssessmentInfo tmp, String type) throws SQLException {
        setNullableString(statement, 1, type);
        setNullableString(statement, 2, tmp.getSchemaName());
        setNullableString(statement, 3, tmp.getCharacterSet());
        setNullableString(statement, 4, tmp.getSortingRules());
        setNullableLong(statement, 5, tmp.getOccupiesSpace());
        setNullableBoolean(statement, 6, tmp.getSchemaTag());
    }

    /**
     * Mirrors setSchemaAssessmentInfo position for position, but reads from a MigrationTmp and
     * takes the schema name from getSrcSchemaName.
     */
    private void copySchemaAssessmentInfo(PreparedStatement statement, MigrationTmp tmp, String type) throws SQLException {
        setNullableString(statement, 1, type);
        setNullableString(statement, 2, tmp.getSrcSchemaName());
        setNullableString(statement, 3, tmp.getCharacterSet());
        setNullableString(statement, 4, tmp.getSortingRules());
        setNullableLong(statement, 5, tmp.getOccupiesSpace());
        setNullableBoolean(statement, 6, tmp.getSchemaTag());
    }

    /**
     * Binds thirteen parameters for one table row. The type is always TABLE and the assessment
     * type is always MIGRATION_OBJECT_TYPE, and the schema name comes from the caller rather than
     * from tmp.
     */
    private void setTableAssessmentInfo(PreparedStatement statement, MigrationAssessmentObjectInfo tmp, String schemaName) throws SQLException {
        setNullableString(statement, 1, MigrationEnum.TABLE.name());
        setNullableInt(statement, 2, MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType());
        setNullableLong(statement, 3, tmp.getParentId());
        setNullableLong(statement, 4, tmp.getSchemaId());
        setNullableString(statement, 5, schemaName);
        setNullableString(statement, 6, tmp.getObjectName());
        setNullableLong(statement, 7, tmp.getTableRow());
        setNullableLong(statement, 8, tmp.getTableSize());
        setNullableString(statement, 9, tmp.getObjectDdl());
        setNullableString(statement, 10, tmp.getSrcField());
        setNullableString(statement, 11, tmp.getValidStatus());
        setNullableInt(statement, 12, tmp.getBigColumnStatus());
        setNullableString(statement, 13, tmp.getBigColumnStr());
    }

    /**
     * Runs the whole object assessment for the given schemas and fills migrationTmpList from up to
     * twelve concurrent tasks. It returns only after all of them finish, or throws when cancelled,
     * interrupted, failed or after 60 minutes.
     */
    private void tmpObject(Long assessmentId, List<String> schemaList, String tempTableName,
                           DynamicProgressCalculator progressCalculator, AssessmentProgressManager progressManager,
                           MigrationAssessmentMetaDataService metaDataService, List<MigrationTmp> migrationTmpList,
                           String databaseName, AssessmentTaskContext taskContext) throws InterruptedException {
        // 检查是否已被取消
        checkCancelled(taskContext);
        // Maps schema id to schema name, and every later task iterates this map.
        Map<Long, String> schemaMap = schemaInfo(progressCalculator, assessmentId, schemaList, tempTableName, progressManager, metaDataService, databaseName);
        checkCancelled(taskContext);

        // 初始化各模块的总数
        initTotal(progressManager, progressCalculator, metaDataService, schemaMap);
        // 获取当前进度封装信息 返回进度
        progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "获取所有表DDL开始");
        // 批量获取所有schema的表信息
        List<HashMap<String, String>> result = metaDataService.getAllTableDdlBySchemasParallel(schemaList);
        // Each Runnable restores the interrupt flag and converts InterruptedException into
        // CancellationException, because Runnable cannot throw checked exceptions.
        List<Runnable> interruptibleTasks = new ArrayList<>();

        // 1. 异步执行表信息转换
        interruptibleTasks.add(() -> {
            try {
                checkCancelled(taskContext);
                tableInfo(tempTableName, progressManager, metaDataService, progressCalculator, migrationTmpList, schemaMap, result, taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
        });

        // 2. 数据库模式中的对象处理任务
        List<AssessmentModuleEnum> modules = Arrays.asList(
                AssessmentModuleEnum.PROCEDURE,
                AssessmentModuleEnum.FUNCTION,
                AssessmentModuleEnum.VIEW,
                AssessmentModuleEnum.TRIGGER,
                AssessmentModuleEnum.EVENT,
                AssessmentModuleEnum.SEQUENCE
        );

        // One task per module, six in all. Each lambda captures its own module value from the
        // loop.
        for (AssessmentModuleEnum module : modules) {
            interruptibleTasks.add(() -> {
                try {
                    checkCancelled(taskContext);
                    processDatabaseSchemaObjects(schemaMap, module, migrationTmpList,
                            progressManager, progressCalculator, metaDataService, taskContext);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("任务被取消");
                }
            });
        }

        // 3. 用户和角色处理
        List<AssessmentModuleEnum> userRoleModules = Arrays.asList(
                AssessmentModuleEnum.USER,
                AssessmentModuleEnum.ROLE
        );

        // USER and ROLE each get a separate task, which brings the total to twelve: one table
        // task, six module tasks, two, and three more.
        for (AssessmentModuleEnum module : userRoleModules) {
            interruptibleTasks.add(() -> {
                try {
                    checkCancelled(taskContext);
                    processUserRoleObjects(module, migrationTmpList, progressManager, progressCalculator, metaDataService, taskContext);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("任务被取消");
                }
            });
        }

        // 4. 大表处理
        interruptibleTasks.add(() -> {
            try {
                checkCancelled(taskContext);
                bigTable(progressManager, progressCalculator, metaDataService, migrationTmpList, schemaMap, result, taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
        });

        // 5. 分区表处理
        interruptibleTasks.add(() -> {
            try {
                checkCancelled(taskContext);
                partitionTable(progressManager, metaDataService, progressCalculator, migrationTmpList, schemaMap, result, taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
        });

        // 6. 表空间处理
        interruptibleTasks.add(() -> {
            try {
                checkCancelled(taskContext);
                tableSpace(progressManager, progressCalculator, metaDataService, migrationTmpList, schemaMap, taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
        });

        // 重新设置完成计数器以匹配实际任务数
        taskContext.completionLatch = new CountDownLatch(interruptibleTasks.size());

        // 使用自定义线程池异步执行，支持中断
        List<CompletableFuture<?>> futures = interruptibleTasks.stream()
                .map(task -> {
                    // A CancellationException is logged and swallowed, so that future completes
                    // normally. Any other exception is rethrown wrapped, so allOf fails with
                    // ExecutionException below.
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            log.info("任务被取消: {}", Thread.currentThread().getName());
                        } catch (Exception e) {
                            Thread.currentThread().interrupt(); // 确保中断状态被保持
                            throw new RuntimeException(e);
                        } finally {
                            taskContext.completionLatch.countDown();
                        }
                    }, assessmentTaskExecutor.getExecutorService());
                    // 添加异常处理
                    future.exceptionally(throwable -> {
                        if (throwable instanceof CancellationException) {
                            log.info("任务被取消");
                        }
                        return null;
                    });
                    taskContext.addFuture(future);
                    return future;
                })
                .collect(Collectors.toList());

        // 可中断的等待
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        try {
            // Bounds the wait at 60 minutes. A timeout throws here without calling cancel() on the
            // context.
            allFutures.get(60, TimeUnit.MINUTES); // 超时时间
        } catch (TimeoutException e) {
            log.warn("并行任务执行超时", e);
            throw new RuntimeException("并行任务执行超时");
        } catch (ExecutionException e) {
            // A future cancelled through taskContext.cancel() surfaces as a CancellationException
            // cause and is reported as a user cancellation. Cancellations caught inside runAsync
            // never reach this branch, because those futures complete normally.
            if (e.getCause() instanceof CancellationException) {
                throw new CancellationException("任务被用户取消");
            }
            log.error("并行任务执行失败", e.getCause());
            throw new RuntimeException("并行任务执行失败：" + e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared when it threw, then rethrows to the
            // caller.
            Thread.currentThread().interrupt();
            throw e;
        }

        // 检查取消状态
        checkCancelled(taskContext);
    }

    /**
     * A null context checks only the thread's interrupt status. isInterrupted does not clear the
     * flag, so later checks still see it.
     */
    private void checkCancelled(AssessmentTaskContext taskContext) throws InterruptedException {
        if (taskContext != null && taskContext.isCancelled()) {
            throw new InterruptedException("任务已被取消");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("线程被中断");
        }
    }

    /**
     * Records one MigrationTmp per tablespace row of each schema in the shared list, then marks
     * the TABLE_SPACE module finished.
     */
    private void tableSpace(AssessmentProgressManager progressManager,
                            DynamicProgressCalculator progressCalculator,
                            MigrationAssessmentMetaDataService metaDataService,
                            List<MigrationTmp> migrationTmpList, Map<Long, String> schemaMap,
                            AssessmentTaskContext taskContext) {
        // 获取表空间信息的预估总数
        int totalSize = progressCalculator.getModuleTotalItems(AssessmentModuleEnum.TABLE_SPACE.name());
        // Counts rows across all schemas. For example, three schemas with two tablespaces each
        // bring it to 6, compared against totalSize.
        AtomicInteger processedSize = new AtomicInteger();

        for (Map.Entry<Long, String> entry : schemaMap.entrySet()) {
            try {
                // Cancellation is polled once per schema, so a schema whose rows have been fetched
                // is processed to the end.
                checkCancelled(taskContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("任务被取消");
            }
            Long schemaId = entry.getKey();
            String schemaName = entry.getValue();

            List<HashMap<String, String>> tableSpaceList = metaDataService.getTaleSpace(schemaName);
            for (HashMap<String, String> item : tableSpaceList) {
                String objectName = item.get("name");
                MigrationTmp tmp = new MigrationTmp();
                tmp.setAssessmentType(MigrationTypeEnum.MIGRATION_TABLE_SPACE_TYPE.getType());
                tmp.setType(AssessmentModuleEnum.TABLE_SPACE.name());
                // Tablespaces hang directly under the schema, so the parent id and schema id are
                // both the schema id.
                tmp.setParentId(schemaId);
                tmp.setSchemaId(schemaId);
                tmp.setSrcSchemaName(schemaName);
                tmp.setSrcObjectName(objectName);
                // MapUtils.getLong returns null when the key is missing or the value cannot be
                // converted, so absent metrics stay null.
                tmp.setTableSpaceOccupiesSpace(MapUtils.getLong(item, "occupiedSpace"));
                tmp.setTableSpaceDataFile(MapUtils.getString(item, "dataFile"));
                tmp.setTableSpaceFileSize(MapUtils.getLong(item, "fileSize"));
                tmp.setTableSpaceAutoExtend(MapUtils.getString(item, "autoExtend"));
                tmp.setTableSpaceExtendSize(MapUtils.getLong(item, "extentSize"));
                tmp.setTableSpaceExtendMax(MapUtils.getLong(item, "extendMax"));
                tmp.setTableSpaceUsedSpace(MapUtils.getLong(item, "usedSpace"));
                tmp.setTableSpaceOnlineStatus(MapUtils.getString(item, "onlineStatus"));
                migrationTmpList.add(tmp);

                int currentProcessed = processedSize.incrementAndGet();
                progressManager.updateProgressIfNeeded(progressManager, progressCalculator,
                        AssessmentModuleEnum.TABLE_SPACE.name(), currentProcessed,
                        totalSize, objectName, 5);
            }
        }
        // 推送结束状态
        progressManager.pushEndModule(progressManager, progressCalculator, AssessmentModuleEnum.TABLE_SPACE.name());
    }
}
