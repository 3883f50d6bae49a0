/*
 * Serves paged reads over the per-assessment temporary tables and launches migration assessments
 * as background tasks. Every query method derives its table name from the assessment id, loads
 * rows through the custom mapper filtered by a type code, and may rescale sizes or convert them to
 * view objects. It then pages the full list in memory with PageResult and returns a bare success
 * when the page is empty. loadAssessment checks resources, validates, prepares and sets the status
 * before queuing a task that runs under a per-data-source semaphore. Failures and interruptions
 * clear both temp tables, reset progress to schema selection and notify the user when one is
 * known.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.executor.AssessmentTaskExecutor;
import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MemorySizeEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationProgressEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationStatusEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.PreparationResult;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.SdoUserRoleStatistic;
import com.pelvovex.service.watchDogs.data.model.SemaphoreWrapper;
import com.pelvovex.service.watchDogs.data.model.ValidationResult;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationTableSpaceVO;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton, so the two maps below are shared by every request thread and every
 * assessment worker thread.
 */
@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    /**
     * Holds one semaphore per data source id, created lazily in submitAssessmentTask.
     * computeIfAbsent keeps the first wrapper, so its permit count is the connection limit read
     * when that data source was first used; later limits do not resize it.
     */
    private final Map<Long, SemaphoreWrapper> dataSourceSemaphores = new ConcurrentHashMap<>();

    /**
     * Holds the task context of each running assessment, keyed by assessment id; a new submission
     * for the same id replaces the earlier entry.
     */
    private final Map<Long, AssessmentTaskContext> assessmentTaskContexts = new ConcurrentHashMap<>();

    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    @Autowired
    private AssessmentTaskExecutor assessmentTaskExecutor;
    
    /**
     * Groups the sub-task futures of one assessment with a latch counted down once per finished
     * future and a cancel flag that workers can poll.
     */
    private static class AssessmentTaskContext {
        private final List<CompletableFuture<?>> futures = new ArrayList<>();
        /**
         * The count is fixed at construction and must equal the number of futures added, or
         * waitForCompletion either returns early or never returns.
         */
        private CountDownLatch completionLatch;
        /**
         * Volatile so a worker thread polling isCancelled sees a flag set by another thread
         * without locking.
         */
        private volatile boolean cancelled = false;
        
        public AssessmentTaskContext(int totalTasks) {
            this.completionLatch = new CountDownLatch(totalTasks);
        }
        
        /**
         * Sets the flag before cancelling, so a worker that sees its future cancelled also finds
         * isCancelled true.
         */
        public void cancel() {
            cancelled = true;
            // Cancelling a CompletableFuture completes it with a CancellationException, which also
            // fires the whenComplete callback and counts the latch down.
            futures.forEach(future -> future.cancel(true));
        }
        
        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            // whenComplete runs on success, failure or cancellation, so each added future counts
            // down exactly once; if the future is already done the callback runs at once on the
            // adding thread.
            future.whenComplete((result, exception) -> {
                completionLatch.countDown();
            });
        }
        
        /**
         * Blocks until the latch reaches zero; with a count of 0, as submitAssessmentTask creates
         * it, this returns immediately.
         */
        public void waitForCompletion() throws InterruptedException {
            completionLatch.await();
        }
        
        public boolean isCancelled() {
            return cancelled;
        }
    }
    
    /**
     * Counts every row in the whole list whose source schema matches and whose validStatus is
     * INVALID, including schemaInfo itself. Objects.equals makes two null schema names match.
     * Example: schema A holds three rows, two INVALID, so the text reports 2.
     */
    private String getInvalidObjectComment(MigrationTmp schemaInfo, List<MigrationTmp> all) {
        long count = all.stream().filter(item ->
                Objects.equals(item.getSrcSchemaName(),schemaInfo.getSrcSchemaName()) && Objects.equals(item.getValidStatus(),"INVALID")).count();
        return "该模式下共包含无效对象" + count + "个。";
    }

    private List<SdoUserRoleStatistic> getUserRoleStatistic(List<MigrationTmp> migrationTmpList) {
        long roleCount = migrationTmpList.stream().filter(item ->
                Objects.equals(item.getType(), AssessmentModuleEnum.ROLE.name())).count();
        long userCount = migrationTmpList.stream().filter(item ->
                Objects.equals(item.getType(), AssessmentModuleEnum.USER.name())).count();
        // An empty list is returned only when both counts are zero. Otherwise both entries are
        // always returned, USER first and then ROLE, even if one count is 0.
        if (roleCount == 0 && userCount == 0) {
            return Collections.emptyList();
        }
        List<SdoUserRoleStatistic> result = new ArrayList<>(2);

        SdoUserRoleStatistic userRoleStatistic = new SdoUserRoleStatistic();
        userRoleStatistic.setType("USER");
        userRoleStatistic.setCount((int) userCount);

        SdoUserRoleStatistic roleStatistic = new SdoUserRoleStatistic();
        roleStatistic.setType("ROLE");
        roleStatistic.setCount((int) roleCount);

        result.add(userRoleStatistic);
        result.add(roleStatistic);
        return result;
    }

    /**
     * Maps a database object type to its Chinese label and returns unknown types unchanged; a
     * switch on a null String throws NullPointerException.
     */
    private String getObjectTypeDescription(String objectType) {
        switch (objectType) {
            case "PROCEDURE":
                return "存储过程";
            case "FUNCTION":
                return "函数";
            case "TRIGGER":
                return "触发器";
            case "VIEW":
                return "视图";
            case "TABLE":
                return "表";
            case "INDEX":
                return "索引";
            default:
                return objectType;
        }
    }

    @Override
    public ResultResponse<?> getAssessmentObjectInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId, String objectType, String objectName) {
        // Each assessment has its own temp table, e.g. id 42 reads MIGRATION_TEMP_42.
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, schemaId, objectType, objectName, MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType());
        for (MigrationTmp migrationTmp : migrationTmpList) {
            if (migrationTmp.getType().equals(MigrationEnum.TABLE.name())) {
                // Only TABLE rows are rescaled, from bytes to MiB (1048576 = 1024 × 1024), at two
                // decimals with HALF_UP; e.g. 1572864 bytes becomes 1.50.
                migrationTmp.setTableSize(migrationTmp.getTableSize().divide(new BigDecimal(1048576), 2, RoundingMode.HALF_UP));
            }
        }
        // Paging is done in memory, so the mapper returns every matching row and PageResult slices
        // out the requested page.
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        // An empty page, whether there are no rows or PageResult gives none for this page, returns
        // success with no payload rather than an empty page object.
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(pageResult);
    }

    @Override
    public ResultResponse<?> getAssessmentBigTableInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        // Object type and name are passed as null, so only the schema filter and the big-table
        // type code narrow the rows.
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, schemaId, null, null, MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType());
        migrationTmpList.forEach( tmp -> {
            // Rows without a size keep null instead of failing the divide; other sizes become MiB
            // as in getAssessmentObjectInfo.
            if (tmp.getTableSize() != null) {
                tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1048576), 2, RoundingMode.HALF_UP));
            }
        });
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(pageResult);
    }

    @Override
    public ResultResponse<?> getAssessmentPartitionInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        // Same flow as the big-table query, but selecting rows of the partition type code.
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, schemaId, null, null, MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType());
        migrationTmpList.forEach( tmp -> {
            if (tmp.getTableSize() != null) {
                tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1048576), 2, RoundingMode.HALF_UP));
            }
        });
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(pageResult);
    }

    @Override
    public ResultResponse<?> getAssessmentNotCompatibleObjectInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        // Incompatibility details live in a second per-assessment table, e.g.
        // MIGRATION_COMPATIBLE_TEMP_42, which the mapper reads together with the main temp table.
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + assessmentId;
        List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectCompatibleTempList(tempTableName, compatibleTempTableName, schemaId);
        PageResult<MigrationCompatibleTempVo> pageResult = PageResult.getPageInfo(pageNum, pageSize, tempVoList);
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(pageResult);
    }

    @Override
    public ResultResponse<?> getAssessmentTableSpaceInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, schemaId, null, null, MigrationTypeEnum.MIGRATION_TABLE_SPACE_TYPE.getType());
        // The stateful filter keeps only the first row per source object name (the tablespace
        // name); names TS1, TS1, TS2 give TS1, TS2. This relies on the stream being sequential.
        Set<Object> seen = new HashSet<>();
        List<MigrationTmp> distinctList = migrationTmpList.stream()
                .filter(migrationTmp -> seen.add(migrationTmp.getSrcObjectName()))
                .collect(Collectors.toList());
        // Paging runs on the deduplicated list, so total and pages count distinct tablespaces.
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, distinctList);
        List<MigrationTmp> list = pageResult.getList();
        if (CollectionUtil.isEmpty(list)) {
            return ResultResponse.success();
        }

        // Rebuilds the page around converted view objects and copies the paging fields, since the
        // element type changes.
        PageResult<MigrationTableSpaceVO> result = new PageResult<>();
        result.setList(convertTableSpace(list));
        result.setPageNum(pageResult.getPageNum());
        result.setPageSize(pageResult.getPageSize());
        result.setTotal(pageResult.getTotal());
        result.setPages(pageResult.getPages());
        return ResultResponse.success(result);
    }

    @Override
    public ResultResponse<?> getAssessmentTableSpaceInfoDetail(Integer pageNum, Integer pageSize, String tableSpaceName, Long assessmentId, Long schemaId) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        // Filters by tablespace name and does not deduplicate, so every row of that tablespace
        // becomes its own view object.
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectObjInfoListWithName(tempTableName, schemaId, null, tableSpaceName, MigrationTypeEnum.MIGRATION_TABLE_SPACE_TYPE.getType());
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        List<MigrationTmp> list = pageResult.getList();
        if (CollectionUtil.isEmpty(list)) {
            return ResultResponse.success();
        }
        PageResult<MigrationTableSpaceVO> result = new PageResult<>();
        result.setList(convertTableSpace(list));
        result.setPageNum(pageResult.getPageNum());
        result.setPageSize(pageResult.getPageSize());
        result.setTotal(pageResult.getTotal());
        result.setPages(pageResult.getPages());
        return ResultResponse.success(result);
    }

    @Override
    public ResultResponse<?> getAssessmentUserRoleInfo(Integer pageNum, Integer pageSize, Long assessmentId, String objectType) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        // No schema filter: users and roles are listed across the whole assessment, optionally
        // narrowed by objectType.
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, null, objectType, null, MigrationTypeEnum.USER_ROLE_TYPE.getType());
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(pageResult);
    }

    @Override
    public ResultResponse<?> getAssessmentInvalidObjectInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId, String type) {
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        // Uses a dedicated mapper query for invalid objects, narrowed by schema and object type.
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectInvalidObjInfoList(tempTableName, schemaId, type);
        PageResult<MigrationTmp> pageResult = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        List<MigrationTmp> list = pageResult.getList();
        if (CollectionUtil.isEmpty(list)) {
            return ResultResponse.success();
        }
        return ResultResponse.success(pageResult);
    }

    /**
     * Byte-valued tablespace fields go through MemorySizeEnum.convert with B as the source unit.
     * Auto-extend, data file and online status are copied unchanged.
     */
    private List<MigrationTableSpaceVO> convertTableSpace(List<MigrationTmp> migrationTmpList) {
        if (CollectionUtil.isEmpty(migrationTmpList)) {
            return Collections.emptyList();
        }
        List<MigrationTableSpaceVO> result = new ArrayList<>(migrationTmpList.size());
        for (MigrationTmp tmp : migrationTmpList) {
            MigrationTableSpaceVO vo = new MigrationTableSpaceVO();
            vo.setTableSpaceName(tmp.getSrcObjectName());
            vo.setOccupiesSpace(MemorySizeEnum.convert(tmp.getTableSpaceOccupiesSpace(), MemorySizeEnum.B));
            vo.setDataFile(tmp.getTableSpaceDataFile());
            vo.setFileSize(MemorySizeEnum.convert(tmp.getTableSpaceFileSize(), MemorySizeEnum.B));
            vo.setAutoExtend(tmp.getTableSpaceAutoExtend());
            vo.setExtentSize(MemorySizeEnum.convert(tmp.getTableSpaceExtendSize(), MemorySizeEnum.B));
            vo.setExtendMax(MemorySizeEnum.convert(tmp.getTableSpaceExtendMax(), MemorySizeEnum.B));
            vo.setUsedSpace(MemorySizeEnum.convert(tmp.getTableSpaceUsedSpace(), MemorySizeEnum.B));
            vo.setOnlineStatus(tmp.getTableSpaceOnlineStatus());
            result.add(vo);
        }
        return result;
    }


    /**
     * Each step returns a failure message and stops the chain. The resource check comes first, so
     * nothing is written when the service is overloaded. Success means only that the task was
     * queued; the assessment itself finishes later on an executor thread.
     */
    @Override
    public ResultResponse<?> loadAssessment(Long assessmentId, Long userId) {
        if (!checkSystemResources()) {
            return ResultResponse.failed("系统资源不足，请稍后重试");
        }

        // A null userId skips linking here, and later cancel or error notifications are skipped as
        // well.
        if (userId != null) {
            try {
                setAssessmentUser(assessmentId, String.valueOf(userId));
            } catch (Exception e) {
                log.error("设置用户关联失败", e);
                return ResultResponse.failed("设置用户关联失败");
            }
        }

        ValidationResult validation = validateAssessmentParameters(assessmentId);
        if (!validation.isValid()) {
            return ResultResponse.failed(validation.getErrorMessage());
        }

        PreparationResult preparation = prepareAssessmentEnvironment(assessmentId);
        if (!preparation.isSuccess()) {
            return ResultResponse.failed(preparation.getErrorMessage());
        }

        // The status moves to ASSESSMENT_ING with progress ASSESSMENT before the task is queued,
        // so the record shows the run as started once this returns.
        if (!updateAssessmentStatus(assessmentId, MigrationStatusEnum.ASSESSMENT_ING.getType(),
                MigrationProgressEnum.ASSESSMENT.getType())) {
            return ResultResponse.failed("评估状态更新失败，请重试");
        }

        return submitAssessmentTask(assessmentId, userId, preparation.getTempTableName(),
                preparation.getTempTableCompatibleName(), preparation.getSchemaList());
    }

    private ResultResponse<?> submitAssessmentTask(Long assessmentId, Long userId, String tempTableName,
                                                   String tempTableCompatibleName, List<String> schemaList) {
        // Reloads the assessment and its data source so the background task captures the data
        // source's database name and id.
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        // Created with a zero count, so its latch never blocks; it is registered under the
        // assessment id for later lookup.
        AssessmentTaskContext taskContext = new AssessmentTaskContext(0);
        assessmentTaskContexts.put(assessmentId, taskContext);

        // Computed on every call but used only when no semaphore exists yet for this data source.
        int maxConnections = getMaxConnectionsForDataSource(raDataSource);
        SemaphoreWrapper semaphoreWrapper = dataSourceSemaphores.computeIfAbsent(
                migrationAssessment.getRaDataSourceId(),
                k -> new SemaphoreWrapper(maxConnections));

        Future<?> future = assessmentTaskExecutor.submit(() -> {
            // Renames the pooled thread so logs show which assessment it is running; the name
            // stays on the thread after the task ends.
            Thread.currentThread().setName("assessment-task-" + assessmentId);

            try {
                // Blocks until a permit is free, which caps how many assessments run at once
                // against one data source.
                semaphoreWrapper.acquire();
                executeAssessmentTask(assessmentId, migrationAssessment, schemaList,
                        tempTableName, tempTableCompatibleName,
                        raDataSource.getDatabaseName(), taskContext);
            } catch ( Exception e) {
                log.error("评估任务执行失败", e);
                // An interruption is treated as a cancellation; any other exception is recorded as
                // an assessment error carrying the exception message.
                if (isInterruptedException(e)) {
                    handleAssessmentInterruption(assessmentId, userId,
                            tempTableName, tempTableCompatibleName);
                    return;
                }
                handleAssessmentError(assessmentId, userId, e.getMessage(),
                        tempTableName, tempTableCompatibleName);
            } finally {
                // Runs after the work or its failure handling, returning the permit and dropping
                // the task from the executor's running list.
                semaphoreWrapper.release();
                assessmentTaskExecutor.removeRunningTask(assessmentId);
            }
        });

        // Registers the future under the assessment id with the executor; the worker's finally
        // block removes it again.
        assessmentTaskExecutor.addRunningTask(assessmentId, future);

        return ResultResponse.success("评估任务已提交，正在执行");
    }

    /**
     * Order: clear both temp tables, notify the user, then set ASSESSMENT_CANCEL and roll progress
     * back to SELECT_SCHEMA so schemas can be chosen again.
     */
    private void handleAssessmentInterruption(Long assessmentId, Long userId,
                                              String tempTableName, String tempTableCompatibleName) {
        log.error("评估任务被中断, assessmentId: {}", assessmentId);
        cleanupTempTables(tempTableName, tempTableCompatibleName);

        if (userId != null) {
            sendAssessmentCancelled(String.valueOf(userId), assessmentId);
        }
        updateAssessmentStatus(assessmentId, MigrationStatusEnum.ASSESSMENT_CANCEL.getType(),
                MigrationProgressEnum.SELECT_SCHEMA.getType());
    }

    /**
     * Unlike the interruption path, the status (ASSESSMENT_ERROR, progress SELECT_SCHEMA) is
     * written before the user is notified.
     */
    private void handleAssessmentError(Long assessmentId, Long userId, String errorMessage,
                                       String tempTableName, String tempTableCompatibleName) {
        cleanupTempTables(tempTableName, tempTableCompatibleName);
        updateAssessmentStatus(assessmentId, MigrationStatusEnum.ASSESSMENT_ERROR.getType(),
                MigrationProgressEnum.SELECT_SCHEMA.getType());

        if (userId != null) {
            sendAssessmentError(String.valueOf(userId), assessmentId, errorMessage);
        }
    }

    /**
     * Both removals share one try, so if the first throws the second is skipped. The exception is
     * logged and swallowed so callers still go on to update the status.
     */
    private void cleanupTempTables(String tempTableName, String tempTableCompatibleName) {
        try {
            migrationAssessmentCustomMapper.removeTmpData(tempTableName);
            migrationAssessmentCustomMapper.removeTmpData(tempTableCompatibleName);
        } catch (Exception e) {
            log.error("清理临时表数据失败", e);
        }
    }

    private boolean checkSystemResources() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free memory, measured against the maximum heap rather than the
        // currently allocated total.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        double memoryUsage = (double) usedMemory / maxMemory;

        // Example: 850 MB used of a 1000 MB maximum gives 0.85 and rejects the request; 700 MB
        // gives 0.70 and passes.
        if (memoryUsage > 0.8) { // 内存使用超过80%
            log.warn("系统内存使用率过高: {}%", String.format("%.2f", memoryUsage * 100));
            return false;
        }

        // Even with enough memory, a load is refused while the assessment executor reports itself
        // unhealthy.
        if (!assessmentTaskExecutor.isHealthy()) {
            log.warn("评估任务线程池压力过大");
            return false;
        }
        return true;
    }
}
