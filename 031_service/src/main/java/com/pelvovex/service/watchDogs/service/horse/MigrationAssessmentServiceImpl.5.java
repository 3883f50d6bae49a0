/*
 * Runs a migration assessment against a source database and records its outcome. Helpers check
 * that an assessment is ready to start: it exists, has a data source and a non-empty schema list,
 * and is not already running. Other helpers create or empty two temp tables named after the
 * assessment id. The assessment run gathers per-object results into thread-safe lists, saves them
 * to the first temp table, then reads them back for a compatibility check whose incompatible items
 * go to the second table, sending progress messages throughout. Whether the run succeeds or fails,
 * the record is marked complete, services are closed and the user binding is removed, and
 * AssessmentTaskContext tracks the concurrent sub-tasks.
 */
package com.pelvovex.service.watchDogs.service.horse;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationProgressEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationStatusEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationCompatibleService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.PreparationResult;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.ValidationResult;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.horse.websocket.AssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.DynamicProgressCalculator;
import com.pelvovex.service.watchDogs.service.horse.websocket.GlobalAssessmentProgressManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    /**
     * Assessments are read through migrationAssessmentMapper, while status updates and all
     * temp-table DDL and data work go through this custom mapper.
     */
    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    /**
     * Keyed by assessment id; cleanupProgress is called at the end of every run, successful or
     * failed.
     */
    @Autowired
    private GlobalAssessmentProgressManager globalProgressManager;


    /**
     * 评估任务上下文，用于管理CompletableFuture任务
     */
    private static class AssessmentTaskContext {
        /**
         * Keeps every future passed to addFuture so that cancel can reach all of them.
         */
        private final List<CompletableFuture<?>> futures;
        /**
         * Counted down once per future, whether it finished normally, failed or was cancelled,
         * because whenComplete fires in all three cases.
         */
        private CountDownLatch completionLatch;
        /**
         * volatile so a cancel issued on one thread is seen by worker threads that call
         * isCancelled.
         */
        private volatile boolean cancelled;

        /**
         * totalTasks must match the number of futures later added: fewer additions leave
         * waitForCompletion blocked forever, and extra countDowns at zero do nothing.
         */
        public AssessmentTaskContext(int totalTasks) {
            this.futures = new ArrayList<>();
            this.completionLatch = new CountDownLatch(totalTasks);
            this.cancelled = false;
        }

        public void cancel() {
            // The flag is set before the futures are cancelled, so a task checking isCancelled
            // already sees it; cancelling a CompletableFuture completes it with
            // CancellationException, which also counts the latch down.
            this.cancelled = true;
            futures.forEach(future -> future.cancel(true));
        }

        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            // The countdown is tied to the future's completion rather than placed inside the task
            // body, so a task that throws still releases the latch.
            future.whenComplete((result, exception) -> {
                completionLatch.countDown();
            });
        }

        public void waitForCompletion() throws InterruptedException {
            // Waits with no timeout and throws InterruptedException if the waiting thread is
            // interrupted.
            completionLatch.await();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * 验证评估参数
     */
    private ValidationResult validateAssessmentParameters(Long assessmentId) {
        // Checks run in this order and the first failure returns its message, so an assessment
        // missing both a data source and schemas reports only the data source.
        if (assessmentId == null) {
            return ValidationResult.invalid("评估ID不能为空");
        }
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        if (migrationAssessment == null) {
            return ValidationResult.invalid("未找到对应评估");
        }
        if (migrationAssessment.getRaDataSourceId() == null) {
            return ValidationResult.invalid("请先关联数据源");
        }
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (raDataSource == null) {
            return ValidationResult.invalid("未找到对应数据源");
        }
        // Only null or an empty string counts as no scope; a value such as "," passes this check.
        if (migrationAssessment.getSchemas() == null || migrationAssessment.getSchemas().isEmpty()) {
            return ValidationResult.invalid("评估范围不能为空");
        }
        // Refuses to start while the stored status equals ASSESSMENT_ING.
        if (migrationAssessment.getAssessmentStatus().equals(MigrationStatusEnum.ASSESSMENT_ING.getType())) {
            return ValidationResult.invalid("评估任务正在执行中");
        }

        return ValidationResult.valid();
    }

    /**
     * 准备评估环境
     */
    private PreparationResult prepareAssessmentEnvironment(Long assessmentId) {
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        String schemasStr = migrationAssessment.getSchemas();
        // Splits on commas and removes duplicates through a HashSet, so "a,b,a" becomes two
        // schemas in no guaranteed order; blanks are not trimmed, so "a, b" yields "a" and " b".
        List<String> schemaList = new ArrayList<>(new HashSet<>(Arrays.asList(schemasStr.split(","))));

        // For id 42 the names are MIGRATION_TEMP_42 and MIGRATION_COMPATIBLE_TEMP_42.
        String tempTableName = "MIGRATION_TEMP_" + migrationAssessment.getId();
        String tempTableCompatibleName = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();

        // The names are built into DDL, so they must match the uppercase, digit and underscore
        // pattern; a negative id adds "-" and fails here.
        if (!validateTableName(tempTableName) || !validateTableName(tempTableCompatibleName)) {
            return PreparationResult.failed("临时表名非法");
        }

        // Names are validated before any table is touched, so a rejected name never reaches the
        // mapper.
        if (!prepareTempTables(tempTableName, tempTableCompatibleName)) {
            return PreparationResult.failed("临时表准备失败");
        }

        return PreparationResult.success(tempTableName, tempTableCompatibleName, schemaList);
    }

    /**
     * 判断异常是否为中断异常
     */
    private boolean isInterruptedException(Exception e) {
        // Walks the whole cause chain and returns true for an InterruptedException or for any
        // throwable whose message contains "interrupt".
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof InterruptedException ||
                    (cause instanceof SQLException && cause.getMessage() != null && cause.getMessage().contains("interrupt")) ||
                    (cause.getMessage() != null && cause.getMessage().contains("interrupt"))) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * 更新评估状态
     */
    private boolean updateAssessmentStatus(Long assessmentId, Integer status, Integer progress) {
        try {
            MigrationAssessment ma = new MigrationAssessment();
            ma.setId(assessmentId);
            ma.setAssessmentStatus(status);
            ma.setCurrentProgress(progress);
            // beginTime is stamped on every call, not only when a run starts.
            ma.setBeginTime(new Date());
            // True only when at least one row is updated; an unknown id gives false, and so does
            // any exception, which is logged.
            int rows = migrationAssessmentCustomMapper.updateById(ma);
            return rows > 0;
        } catch (Exception e) {
            log.error("更新评估状态失败", e);
            return false;
        }
    }

    /**
     * 验证表名合法性
     */
    private boolean validateTableName(String tableName) {
        // 表名只能包含大写字母、数字和下划线
        return tableName.matches("^[A-Z0-9_]+$");
    }

    /**
     * 准备临时表
     */
    private boolean prepareTempTables(String tempTableName, String tempTableCompatibleName) {
        try {
            // Only the main table's existence is checked; both tables are created together in the
            // else branch, so the compatible table is taken to exist whenever the main one does.
            int exists = migrationAssessmentCustomMapper.existsTable(tempTableName);
            if (exists > 0) {
                // Existing tables are reused by removing the previous run's data instead of being
                // dropped and recreated.
                migrationAssessmentCustomMapper.removeTmpData(tempTableName);
                migrationAssessmentCustomMapper.removeTmpData(tempTableCompatibleName);
            } else {
                migrationAssessmentCustomMapper.createTable(tempTableName);
                // Each table gets its primary key right after it is created.
                migrationAssessmentCustomMapper.alterPk(tempTableName);

                migrationAssessmentCustomMapper.createCompatibleTable(tempTableCompatibleName);
                migrationAssessmentCustomMapper.alterCompatiblePk(tempTableCompatibleName);
            }
            return true;
        } catch (Exception e) {
            // Any exception from the steps above is logged and reported as false, which the caller
            // turns into a preparation failure.
            log.error("准备临时表失败", e);
            return false;
        }
    }

    /**
     * 获取数据源支持的最大连接数并预留系统连接
     */
    private int getMaxConnectionsForDataSource(RaDataSource dataSource) {
        try {
            MigrationAssessmentMetaDataService metaDataService = getMetaDataService(dataSource.getId());
            String dbType = dataSource.getDatabaseType();
            // The database's own connection limit, from which a reserve is taken below.
            int maxConnections = metaDataService.getMaxConnectionsForDataSource();

            // 根据数据库类型计算可用连接数和最大评估连接数
            int availableConnections;
            int maxAssessmentConnections;

            // Example: Oracle with 100 connections reserves max(8, min(15, 25)) = 15, leaving 85,
            // capped to 6; MySQL with 10 reserves max(10, min(2, 30)) = 10, leaving 0, raised to 1
            // by the final clamp.
            switch (dbType.toUpperCase()) {
                case "ORACLE":
                    // Oracle预留15%连接给系统，最少8个，最多25个
                    int oracleReserved = Math.max(8, Math.min((int)(maxConnections * 0.15), 25));
                    availableConnections = maxConnections - oracleReserved;
                    // Oracle评估任务最多6个连接
                    maxAssessmentConnections = 6;
                    break;
                case "MYSQL":
                    // MySQL预留20%连接给系统，最少10个，最多30个
                    int mysqlReserved = Math.max(10, Math.min((int)(maxConnections * 0.20), 30));
                    availableConnections = maxConnections - mysqlReserved;
                    // MySQL评估任务最多8个连接
                    maxAssessmentConnections = 8;
                    break;
                case "POSTGRESQL":
                    // PostgreSQL预留10%连接给系统，最少5个，最多20个
                    int postgresReserved = Math.max(5, Math.min((int)(maxConnections * 0.10), 20));
                    availableConnections = maxConnections - postgresReserved;
                    // PostgreSQL评估任务最多6个连接
                    maxAssessmentConnections = 6;
                    break;
                default:
                    // 其他数据库预留15%连接，最少3个，最多15个
                    int defaultReserved = Math.max(3, Math.min((int)(maxConnections * 0.15), 15));
                    availableConnections = maxConnections - defaultReserved;
                    // 其他数据库评估任务最多5个连接
                    maxAssessmentConnections = 5;
                    break;
            }

            // 确保连接数在合理范围内：至少1个，不超过计算出的可用连接数和评估任务最大连接数
            return Math.max(1, Math.min(availableConnections, maxAssessmentConnections));
        } catch (Exception e) {
            // Any failure, including a null databaseType whose toUpperCase throws, falls back to 3
            // connections.
            log.warn("获取数据源最大连接数失败，使用默认连接数: {}", e.getMessage());
            return 3; // 默认连接数
        }
    }

    /**
     * 执行评估任务
     */
    private void executeAssessmentTask(Long assessmentId, MigrationAssessment migrationAssessment,
                                       List<String> schemaList, String tempTableName, String tempTableCompatibleName,
                                       String databaseName, AssessmentTaskContext taskContext) throws InterruptedException, SQLException {
        // 获取评估关联的用户ID
        String userId = getAssessmentUser(assessmentId);
        // Progress messages for this run go through this manager, opened with 0% and a start time.
        AssessmentProgressManager progressManager = getAssessmentProgressManager(assessmentId, userId);
        DynamicProgressCalculator progressCalculator = new DynamicProgressCalculator();
        progressManager.sendProgressUpdate(0, "开始执行评估任务");
        progressManager.sendStrTime();

        // 用于存储评估结果
        List<MigrationTmp> migrationTmpList = new CopyOnWriteArrayList<>();
        // Copy-on-write lists let concurrent tasks add results without extra locking.
        List<MigrationCompatibleTemp> compatibleTempList = new CopyOnWriteArrayList<>();

        // Both services are declared as null outside the try, so the cleanup code can close
        // whichever ones were obtained before a failure.
        MigrationAssessmentMetaDataService metaDataService = null;
        MigrationCompatibleService compatibleService = null;

        boolean taskSuccess = false;
        try {
            // 1. 提交表评估任务
            metaDataService = getMetaDataService(migrationAssessment.getRaDataSourceId());
            // migrationTmpList is read as soon as this call returns, so all table results must
            // already be in it by then.
            tmpObject(assessmentId, schemaList, tempTableName, progressCalculator, progressManager,
                    metaDataService, migrationTmpList, databaseName, taskContext);

            // 2. 获取兼容性服务
            compatibleService = getMigrationCompatibleService(migrationAssessment.getRaDataSourceId());

            // 3. 保存基础评估结果
            if (!migrationTmpList.isEmpty()) {
                progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在临时表保存数据");
                batchInsertTmpData(tempTableName, migrationTmpList);
                // After the save, the TABLE module is marked fully processed so overall progress
                // includes its whole share.
                progressCalculator.updateModuleProcessedItems(AssessmentModuleEnum.TABLE.name(),
                        progressCalculator.getModuleTotalItems(AssessmentModuleEnum.TABLE.name()));
                progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "保存临时表数据完成");
                // The compatibility check works on the rows read back from the temp table, not on
                // the in-memory list.
                List<MigrationTmp> tmpList = migrationAssessmentCustomMapper.selectTempList(tempTableName);
                incompatibleObjects(progressManager, progressCalculator, compatibleService, compatibleTempList, tmpList, migrationAssessment);
                if (!compatibleTempList.isEmpty()) {
                    progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "正在保存不兼容数据");
                    batchInsertCompatibleTmpData(tempTableCompatibleName, compatibleTempList);
                    progressManager.sendProgressUpdate(progressCalculator.calculateOverallProgress(), "保存不兼容数据完成");
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including errors and interruptions, runs the same finalization as the
            // success path and is then rethrown, so the stored status becomes ASSESSMENT_COMPLETE
            // even for a failed run.
            globalProgressManager.cleanupProgress(assessmentId);
            MigrationAssessment finishMa = new MigrationAssessment();
            finishMa.setId(assessmentId);
            finishMa.setAssessmentStatus(MigrationStatusEnum.ASSESSMENT_COMPLETE.getType());
            finishMa.setCurrentProgress(MigrationProgressEnum.ASSESSMENT_FINISH.getType());
            finishMa.setEndTime(new Date());
            migrationAssessmentCustomMapper.updateById(finishMa);

            // 资源清理
            if (metaDataService instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) metaDataService).close();
                } catch (Exception closeEx) {
                    log.warn("关闭 meta service 时发生异常", closeEx);
                }
            }
            if (compatibleService instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) compatibleService).close();
                } catch (Exception closeEx) {
                    log.warn("关闭 compatible service 时发生异常", closeEx);
                }
            }

            // 清理用户绑定
            if (userId != null) {
                removeAssessmentUser(assessmentId);
            }

            if (taskSuccess) {
                // 更新最终进度
                progressManager.sendProgressSuccess(100, "评估任务完成");
                progressManager.sendEndTime();
            }
            // Rethrows the original throwable so the caller still sees the failure after cleanup.
            throw e;
        }
        // 标记任务成功
        taskSuccess = true;

        // Success finalization runs in this order: progress cleanup, database record, closing
        // services, user unbinding, and finally the 100% message.
        globalProgressManager.cleanupProgress(assessmentId);
        MigrationAssessment finishMa = new MigrationAssessment();
        finishMa.setId(assessmentId);
        finishMa.setAssessmentStatus(MigrationStatusEnum.ASSESSMENT_COMPLETE.getType());
        finishMa.setCurrentProgress(MigrationProgressEnum.ASSESSMENT_FINISH.getType());
        finishMa.setEndTime(new Date());
        migrationAssessmentCustomMapper.updateById(finishMa);


        // 资源清理
        if (metaDataService instanceof AutoCloseable) {
            try {
                ((AutoCloseable) metaDataService).close();
            } catch (Exception closeEx) {
                log.warn("关闭 meta service 时发生异常", closeEx);
            }
        }
        if (compatibleService instanceof AutoCloseable) {
            try {
                ((AutoCloseable) compatibleService).close();
            } catch (Exception closeEx) {
                log.warn("关闭 compatible service 时发生异常", closeEx);
            }
        }

        // 清理用户绑定
        if (userId != null) {
            removeAssessmentUser(assessmentId);
        }

        if (taskSuccess) {
            // The success message and end time are sent only after the record has been updated and
            // resources released.
            progressManager.sendProgressSuccess(100, "评估任务完成");
            progressManager.sendEndTime();
        }
    }

    /**
     * 更新临时表的兼容状态
     */
    private void updateTempCompatibleStatus(List<MigrationCompatibleTemp> compatibleTempList, List<MigrationTmp> migrationTmpList) {
        // Null or empty input returns early and leaves migrationTmpList untouched.
        if (compatibleTempList == null || compatibleTempList.isEmpty()) {
            return;
        }

        // 按tempId分组处理
        Map<Long, List<MigrationCompatibleTemp>> groupedByTempId = compatibleTempList.stream().collect(Collectors.groupingBy(MigrationCompatibleTemp::getTempId));

        // 收集各种类型需要更新的tempId
        Set<Long> columnUpdateIds = new HashSet<>();
        Set<Long> defaultValueUpdateIds = new HashSet<>();
        Set<Long> conversionUpdateIds = new HashSet<>();
        Set<Long> statusUpdateIds = new HashSet<>();

        // A return inside this lambda skips only the current group.
        groupedByTempId.forEach((tempId, compatibleTempListForId) -> {
            // 提前检查分组是否有效
            if (compatibleTempListForId == null || compatibleTempListForId.isEmpty()) {
                return;
            }

            // 检查该组中是否有需要转换的项
            boolean needUpdateConversion = compatibleTempListForId.stream().map(MigrationCompatibleTemp::getConversion)
                    .filter(Objects::nonNull).anyMatch(conversion -> Objects.equals(conversion, 1));

            // Only the first entry's compatibleType decides whether the group is a column or a
            // default-value issue.
            MigrationCompatibleTemp firstTemp = compatibleTempListForId.get(0);
            if (firstTemp == null) {
                return;
            }

            Integer compatibleType = firstTemp.getCompatibleType();
            if (compatibleType == null) {
                return;
            }

            // 统一收集所有需要更新的ID，不管conversion状态如何
            if (Objects.equals(compatibleType, 1)) {
                columnUpdateIds.add(tempId);
            } else if (Objects.equals(compatibleType, 2)) {
                defaultValueUpdateIds.add(tempId);
            }

            // 即使conversion为null或者为0，也单独收集，后续根据情况处理
            if (needUpdateConversion) {
                conversionUpdateIds.add(tempId);
            } else {
                statusUpdateIds.add(tempId);
            }
        });

        // 确保在所有数据处理完成后才执行实际的更新操作
        if (!columnUpdateIds.isEmpty() || !defaultValueUpdateIds.isEmpty() ||
                !conversionUpdateIds.isEmpty() || !statusUpdateIds.isEmpty()) {
            // 批量更新所有需要的状态
            migrationTmpList.forEach(migrationTmp -> {
                final Long id = migrationTmp.getId();
                if (id != null) {
                    if (columnUpdateIds.contains(id)) {
                        migrationTmp.setTableFieldCompatibleType(2);
                    }
                    if (defaultValueUpdateIds.contains(id)) {
                        migrationTmp.setTableDefaultCompatibleType(2);
                    }
                    if (conversionUpdateIds.contains(id)) {
                        migrationTmp.setCompatibleType(2);
                    }
                    if (statusUpdateIds.contains(id)) {
                        migrationTmp.setCompatibleType(3);
                    }
                }
            });
        }
    }

}
