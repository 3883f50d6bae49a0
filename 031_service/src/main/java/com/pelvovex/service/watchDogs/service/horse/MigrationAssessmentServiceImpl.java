/*
 * Manages migration assessment records. It lists them page by page with their source and target
 * data sources filled in, creates them after reading database settings from the source, deletes
 * and renames them, and copies them. Each assessment with id N has two per-assessment tables,
 * MIGRATION_TEMP_N and MIGRATION_COMPATIBLE_TEMP_N. Copying creates the pair for the new id and
 * fills it with SCHEMA rows from the source's table, and deleting drops the pair. In-memory
 * concurrent maps keyed by assessment id or data source id hold per-process state, and a scheduled
 * job prunes the per-data-source semaphores.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.executor.AssessmentTaskExecutor;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationProgressEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationStatusEnum;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.SemaphoreWrapper;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationAssessmentVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.RaDataSourceVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationCompatibleConstantsMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.horse.websocket.GlobalAssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import freemarker.template.Configuration;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    private final static int MAX_DETAIL_PAGE_SIZE = 10;

    /**
     * Links an assessment id to the user id string registered through setAssessmentUser. It is
     * held only in this instance's memory, so it starts empty after a restart.
     */
    private final Map<Long, String> assessmentUserMap = new ConcurrentHashMap<>();


    /**
     * One SemaphoreWrapper per data source id; cleanupIdleSemaphores removes entries whose wrapper
     * reports idle.
     */
    private final Map<Long, SemaphoreWrapper> dataSourceSemaphores = new ConcurrentHashMap<>();

    /**
     * Per-assessment buffers keyed by assessment id. Copy-on-write lists let readers iterate a
     * stable snapshot while other threads append.
     */
    private final Map<Long, CopyOnWriteArrayList<MigrationAssessmentObjectInfo>> objectInfoListMap = new ConcurrentHashMap<>();

    private final Map<Long, CopyOnWriteArrayList<MigrationTmp>> migrationTmpListMap = new ConcurrentHashMap<>();

    private final Map<Long, AssessmentTaskContext> assessmentTaskContexts = new ConcurrentHashMap<>();


    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;
    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    @Autowired
    private RaDriverLoadService raDriverLoadService;

    @Autowired
    private DataSourceConfig dataSourceConfig;

    @Autowired
    private AssessmentTaskExecutor assessmentTaskExecutor;

    @Autowired
    private GlobalAssessmentProgressManager globalProgressManager;

    @Autowired
    private MigrationCompatibleConstantsMapper migrationCompatibleConstantsMapper;

    @Autowired
    private Configuration freeMarkerConfig;

    @Autowired
    private HoMetaDataServiceImpl hoMetaDataService;

    /**
     * Returns the text that starts at the first "[E", without the bracket, up to the next space
     * after it, or up to "]" if no space follows. For example, "run [E123 failed]" gives "E123"
     * and "[E45]" gives "E45". Returns null for null or empty input, when "[E" is absent, or when
     * neither end marker follows.
     */
    private static String extractFirstErrorCode(String log) {
        if (log == null || log.isEmpty()) {
            return null;
        }

        int startIdx = log.indexOf("[E");
        if (startIdx == -1) {
            return null;
        }

        int endIdx = log.indexOf(" ", startIdx);
        if (endIdx == -1) {
            endIdx = log.indexOf("]", startIdx);
        }

        if (endIdx > startIdx) {
            return log.substring(startIdx + 1, endIdx);
        }

        return null;
    }

    /**
     * Runs every 600,000 ms, that is every ten minutes. Removing through the entry-set iterator is
     * allowed on a ConcurrentHashMap and does not block threads adding semaphores at the same
     * time.
     */
    @Scheduled(fixedRate = 600_000)
    public void cleanupIdleSemaphores() {
        Iterator<Map.Entry<Long, SemaphoreWrapper>> iterator = dataSourceSemaphores.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, SemaphoreWrapper> entry = iterator.next();
            if (entry.getValue().isIdle()) {
                log.info("清理空闲信号量，数据源ID: {}", entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * These three methods give direct access to assessmentUserMap; put replaces any user already
     * stored for the same assessment id.
     */
    public void setAssessmentUser(Long assessmentId, String userId) {
        assessmentUserMap.put(assessmentId, userId);
    }

    public String getAssessmentUser(Long assessmentId) {
        return assessmentUserMap.get(assessmentId);
    }

    public void removeAssessmentUser(Long assessmentId) {
        assessmentUserMap.remove(assessmentId);
    }

    @Override
    public MigrationAssessmentMapper getGenericMapper() {
        return migrationAssessmentMapper;
    }

    /**
     * Tracks the futures of one assessment run. The latch is sized to totalTasks and counts down
     * once per added future, so waitForCompletion returns only after exactly that many added
     * futures have finished. Adding fewer futures leaves it waiting.
     */
    private static class AssessmentTaskContext {
        private final List<CompletableFuture<?>> futures = new ArrayList<>();
        private CountDownLatch completionLatch;
        private volatile boolean cancelled = false;

        public AssessmentTaskContext(int totalTasks) {
            this.completionLatch = new CountDownLatch(totalTasks);
        }

        /**
         * The flag is set first so that tasks polling isCancelled see it. CompletableFuture.cancel
         * does not interrupt a running thread; it completes the future with a
         * CancellationException, which still fires the countdown.
         */
        public void cancel() {
            this.cancelled = true;
            futures.forEach(future -> future.cancel(true));
        }

        public void addFuture(CompletableFuture<?> future) {
            futures.add(future);
            // whenComplete fires on normal, exceptional and cancelled completion alike, so every
            // added future counts down the latch exactly once.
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
     * Builds the page first, then resolves every data source the page refers to with a single
     * query rather than one query per row. Any exception is logged and turned into a failed
     * response.
     */
    public ResultResponse<?> getList(Integer pageNum, Integer pageSize, String column, String order, String
            assessmentName, Long userId) {
        try {
            PageResult<MigrationAssessmentVo> pageResult = PageResult.getPageInfo(pageNum, pageSize,
                    migrationAssessmentCustomMapper.getList(assessmentName, userId));
            // An empty page returns a success with no payload, not an empty page object.
            if (CollectionUtil.isEmpty(pageResult.getList())) {
                return ResultResponse.success();
            }

            List<MigrationAssessmentVo> list = pageResult.getList();
            // Source and target ids are merged, nulls are dropped and duplicates removed. For
            // example, rows with source 1 and target 2, and with source 2 and target 3, give [1,
            // 2, 3] for one selectByIds call.
            List<Long> dataSourceIds = list.stream()
                    .flatMap(assessment -> Stream.of(assessment.getRaDataSourceId(), assessment.getTargetRaDataSourceId()))
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());

            Map<Long, RaDataSource> dataSourceMap = new HashMap<>();
            if (!CollectionUtil.isEmpty(dataSourceIds)) {
                List<RaDataSource> dataSources = raDataSourceMapper.selectByIds(dataSourceIds);
                dataSourceMap = dataSources.stream()
                        .collect(Collectors.toMap(BaseModel::getId, Function.identity()));
            }

            // Ids with no matching data source row are skipped, so such an assessment keeps a null
            // data source field instead of failing the whole page.
            for (MigrationAssessmentVo migrationAssessment : list) {
                Long dataSourceId = migrationAssessment.getRaDataSourceId();
                if (dataSourceId != null) {
                    RaDataSource raDataSource = dataSourceMap.get(dataSourceId);
                    if (raDataSource != null) {
                        RaDataSourceVo raDataSourceVo = new RaDataSourceVo();
                        BeanUtils.copyProperties(raDataSource, raDataSourceVo);
                        migrationAssessment.setRaDataSource(raDataSourceVo);
                    }
                }

                Long targetRaDataSourceId = migrationAssessment.getTargetRaDataSourceId();
                if (targetRaDataSourceId != null) {
                    RaDataSource raDataSource = dataSourceMap.get(targetRaDataSourceId);
                    if (raDataSource != null) {
                        RaDataSourceVo raDataSourceVo = new RaDataSourceVo();
                        BeanUtils.copyProperties(raDataSource, raDataSourceVo);
                        migrationAssessment.setTargetDataSource(raDataSourceVo);
                    }
                }
            }

            return ResultResponse.success(pageResult);
        } catch (Exception e) {
            log.error("获取列表数据失败", e);
            return ResultResponse.failed("获取数据失败");
        }
    }


    /**
     * Only a null name is rejected here; an empty name passes on to the uniqueness check. Passing
     * null as the second argument to selectCountByName checks the name against every existing
     * assessment.
     */
    public ResultResponse<?> addAssessment(MigrationAssessment migrationAssessment) {
        if (migrationAssessment.getAssessmentName() == null) {
            return ResultResponse.failed("评估名称不能为空");
        }
        int dbNameCount = migrationAssessmentCustomMapper.selectCountByName(migrationAssessment.getAssessmentName(), null);
        if (dbNameCount > 0) {
            return ResultResponse.failed("评估名称已存在");
        }
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (raDataSource == null) {
            return ResultResponse.failed("源数据源不存在");
        }
        try {
            // Reads case sensitivity and client character set from the source database so later
            // steps can use them. SQL and interrupt errors are rethrown unchecked, so they escape
            // this method instead of becoming a failed response.
            MigrationAssessmentMetaDataService metaDataService = getMetaDataService(migrationAssessment.getRaDataSourceId());
            MigrationAssessment dbInfo = metaDataService.getDbInfo(raDataSource.getDatabaseName());
            migrationAssessment.setCaseSensitive(dbInfo.getCaseSensitive());
            migrationAssessment.setCharacterSetClient(dbInfo.getCharacterSetClient());
        } catch (SQLException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Every new assessment starts at the SELECT_SCHEMA step with status
        // ASSESSMENT_NOT_COMPLETE.
        migrationAssessment.setCurrentProgress(MigrationProgressEnum.SELECT_SCHEMA.getType());

        migrationAssessment.setAssessmentStatus(MigrationStatusEnum.ASSESSMENT_NOT_COMPLETE.getType());

        int insert = migrationAssessmentMapper.insert(migrationAssessment);
        if (insert == 0) {
            return ResultResponse.failed("添加失败");
        }
        // The id returned is read back from the entity after insert, so it depends on the mapper
        // filling in the generated key.
        return ResultResponse.success(migrationAssessment.getId());
    }

    /**
     * Deletes the assessment rows first, then drops each id's pair of tables.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> delAssessment(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return ResultResponse.failed("ids不能为空");
        }
        // All ids are checked before anything is deleted, so a single null or non-positive id
        // rejects the whole batch.
        for (Long id : ids) {
            if (id == null || id <= 0) {
                return ResultResponse.failed("存在非法ID：" + id);
            }
        }
        try {
            int deletedCount = migrationAssessmentMapper.deleteByIds(ids);
            // A count of zero means none of the ids existed. A partial match still counts as
            // success and goes on to drop tables for every id given.
            if (deletedCount == 0) {
                return ResultResponse.failed("未删除成功");
            }

            for (Long id : ids) {
                if (id == null) {
                    continue;
                }
                String tempTableName = "MIGRATION_TEMP_" + id;
                String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + id;
                // A failure while dropping one id's tables is logged and swallowed, so it neither
                // stops the loop nor changes the success result.
                try {
                    migrationAssessmentCustomMapper.removeTmpTable(tempTableName);
                    migrationAssessmentCustomMapper.removeCompatibleTmpTable(compatibleTempTableName);
                } catch (Exception e) {
                    log.error("删除临时表失败，表名: {} 或 {}", tempTableName, compatibleTempTableName, e);
                }
            }
            return ResultResponse.success();
        } catch (Exception e) {
            log.error("删除评估数据失败", e);
            return ResultResponse.failed("删除失败");
        }
    }

    /**
     * Requires a non-empty name that differs from every other assessment's name. Passing its own
     * id to selectCountByName keeps the assessment from clashing with itself.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> updAssessmentName(MigrationAssessment migrationAssessment) {
        if (migrationAssessment.getAssessmentName() == null || migrationAssessment.getAssessmentName().isEmpty()) {
            return ResultResponse.failed("请输入迁移评估名称");
        }
        int dbNameCount = migrationAssessmentCustomMapper.selectCountByName(migrationAssessment.getAssessmentName(), migrationAssessment.getId());
        if (dbNameCount > 0) {
            return ResultResponse.failed("评估名称已存在");
        }
        // A fresh entity is built holding only the id and the new name, so no other fields from
        // the request are passed to updateById.
        MigrationAssessment ma = new MigrationAssessment();
        ma.setId(migrationAssessment.getId());
        ma.setAssessmentName(migrationAssessment.getAssessmentName());
        int i = migrationAssessmentCustomMapper.updateById(ma);
        if (i == 0) {
            return ResultResponse.failed("修改失败");
        }
        return ResultResponse.success();
    }


    /**
     * The copy is named "Copy_" plus the source name and must be unique and at most 30 characters.
     * For example, a 26-character source name gives 31 characters and is rejected. Schema rows are
     * copied only when the source has schemas set. Any failure, including a refusal from
     * processSchemaCopy, is logged and returned as a failed response.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> copyAssessment(Long id) {
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("评估对象查询为空");
        }

        int dbNameCount = migrationAssessmentCustomMapper.selectCountByName("Copy_" + migrationAssessment.getAssessmentName(), null);
        if (dbNameCount > 0) {
            return ResultResponse.failed("评估名称已存在");
        }
        if (("Copy_" + migrationAssessment.getAssessmentName()).length() > 30) {
            return ResultResponse.failed("复制名称长度不能超过30个字符");
        }

        try {
            MigrationAssessment copiedAssessment = buildCopiedAssessment(migrationAssessment);

            int copy = migrationAssessmentMapper.insert(copiedAssessment);
            if (copy == 0) {
                return ResultResponse.failed("复制评估对象失败");
            }

            Long copyId = copiedAssessment.getId();
            // The new id names the copy's tables, so without it the schema copy cannot proceed.
            if (copyId == null) {
                log.error("复制评估对象失败：主键ID未生成");
                return ResultResponse.failed("复制评估对象失败：主键ID未生成");
            }

            if (migrationAssessment.getSchemas() != null && !migrationAssessment.getSchemas().isEmpty()) {
                processSchemaCopy(migrationAssessment, copyId);
            }

            return ResultResponse.success(copyId);

        } catch (DataAccessException e) {
            log.error("数据库访问异常，复制评估对象失败", e);
            return ResultResponse.failed("复制评估对象失败：数据库访问异常");
        } catch (Exception e) {
            log.error("复制评估对象过程中发生未知异常", e);
            return ResultResponse.failed("复制评估对象失败");
        }
    }


    /**
     * Status is always reset to not complete. Progress stays at LINK_DB only when the source is at
     * LINK_DB; any other step is reset to SELECT_SCHEMA, so a copy never starts past schema
     * selection.
     */
    private MigrationAssessment buildCopiedAssessment(MigrationAssessment source) {
        MigrationAssessment copy = new MigrationAssessment();
        copy.setAssessmentName("Copy_" + source.getAssessmentName());
        copy.setSourceDbType(source.getSourceDbType());
        copy.setRaDataSourceId(source.getRaDataSourceId());
        copy.setCharacterSetClient(source.getCharacterSetClient());
        copy.setCaseSensitive(source.getCaseSensitive());
        copy.setAssessmentStatus(MigrationStatusEnum.ASSESSMENT_NOT_COMPLETE.getType());
        copy.setTargetRaDataSourceId(source.getTargetRaDataSourceId());
        if (source.getCurrentProgress().equals(MigrationProgressEnum.LINK_DB.getType())) {
            copy.setCurrentProgress(MigrationProgressEnum.LINK_DB.getType());
        } else {
            copy.setCurrentProgress(MigrationProgressEnum.SELECT_SCHEMA.getType());
        }
        copy.setSchemas(source.getSchemas());
        copy.setTargetRaDataSourceId(source.getTargetRaDataSourceId());
        return copy;
    }

    /**
     * Refuses to copy while the source assessment has status ASSESSMENT_ING. It then creates the
     * copy's two tables, each with its primary key, and fills the first with the source's
     * SCHEMA-type rows.
     */
    @Transactional(rollbackFor = Exception.class)
    public void processSchemaCopy(MigrationAssessment source, Long copyId) {
        if (Objects.equals(source.getAssessmentStatus(), MigrationStatusEnum.ASSESSMENT_ING.getType())) {
            throw new IllegalStateException("评估正在进行中，无法复制");
        }
        String copyTempTableName = "MIGRATION_TEMP_" + copyId;
        String copyTempTableCompatibleName = "MIGRATION_COMPATIBLE_TEMP_" + copyId;
        boolean tablesCreated = false;
        try {
            migrationAssessmentCustomMapper.createTable(copyTempTableName);
            migrationAssessmentCustomMapper.alterPk(copyTempTableName);
            migrationAssessmentCustomMapper.createCompatibleTable(copyTempTableCompatibleName);
            migrationAssessmentCustomMapper.alterCompatiblePk(copyTempTableCompatibleName);
            // Set only after all four table statements succeed, so the cleanup below drops the
            // pair only when the later read or insert failed.
            tablesCreated = true;
            String tempTableName = "MIGRATION_TEMP_" + source.getId();
            // Only rows of type SCHEMA are read from the source's table; the copy's compatible
            // table is left empty.
            List<MigrationTmp> schemaList = migrationAssessmentCustomMapper.selectTempListByType(tempTableName, MigrationEnum.SCHEMA.name());
            batchInsertCopySchema(copyTempTableName, schemaList);
        } catch (Exception e) {
            // drop the half-created copy tables before rethrowing
            if (tablesCreated) {
                try {
                    migrationAssessmentCustomMapper.removeTmpTable(copyTempTableName);
                    migrationAssessmentCustomMapper.removeCompatibleTmpTable(copyTempTableCompatibleName);
                } catch (Exception cleanupException) {
                    log.warn("清理临时表失败", cleanupException);
                }
            }
            // Every failure is rethrown wrapped in a RuntimeException, which copyAssessment
            // catches and reports as a failed copy.
            throw new RuntimeException("复制schema数据失败", e);
        }
    }

}
