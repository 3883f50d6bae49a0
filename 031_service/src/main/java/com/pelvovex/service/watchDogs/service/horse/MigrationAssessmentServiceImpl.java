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
import org.springframework.transaction.interceptor.TransactionAspectSupport;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import javax.sql.DataSource;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.data.model.SdFocusObject;
import com.pelvovex.service.watchDogs.data.model.SdInfo;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObject;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObjectInfo;
import com.pelvovex.service.watchDogs.data.model.SdoCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.SdoDbObjectSatistics;
import com.pelvovex.service.watchDogs.data.model.SdoInfo;
import com.pelvovex.service.watchDogs.data.model.SdoTableDataSatistics;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationAssessmentInfoVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.SourceDbInfoVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.SourceDbOverviewVo;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;

import com.pelvovex.service.watchDogs.common.type.AssessmentModuleEnum;
import com.pelvovex.service.watchDogs.common.type.MemorySizeEnum;
import com.pelvovex.service.watchDogs.data.model.PreparationResult;
import com.pelvovex.service.watchDogs.data.model.SdoUserRoleStatistic;
import com.pelvovex.service.watchDogs.data.model.ValidationResult;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationTableSpaceVO;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import com.pelvovex.service.watchDogs.contract.horse.MigrationCompatibleService;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.service.horse.websocket.AssessmentProgressManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.DynamicProgressCalculator;
import java.util.Date;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.MapUtils;
import com.pelvovex.service.watchDogs.common.type.CompatibleEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.entity.websocket.PushParam;
import com.pelvovex.service.watchDogs.common.entity.websocket.WebSocketMsgType;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketServer;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.html2pdf.resolver.font.DefaultFontProvider;
import com.itextpdf.io.font.FontProgram;
import com.itextpdf.io.font.FontProgramFactory;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseReport;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import freemarker.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import com.pelvovex.service.watchDogs.data.model.assess.RiskWarning;
import com.pelvovex.service.watchDogs.data.model.assess.TechnicalCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationStrategyVo;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.pelvovex.service.watchDogs.common.entity.ExcelVerticalData;
import com.pelvovex.service.watchDogs.common.util.ExcelUtil;
import org.springframework.util.CollectionUtils;

import com.pelvovex.service.watchDogs.common.entity.websocket.AssessmentProgressStorage;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoAssessmentSchenmaInfoDTO;
import com.pelvovex.service.watchDogs.data.model.assess.ReportDescription;
import com.pelvovex.service.watchDogs.data.model.assess.TermDefinition;
import java.text.SimpleDateFormat;
import com.pelvovex.service.watchDogs.data.model.assess.BigDataTableStats;
import com.pelvovex.service.watchDogs.data.model.assess.BigFieldTable;
import com.pelvovex.service.watchDogs.data.model.assess.CompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.assess.CompatibilityDetail;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseInfo;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseOverview;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseProfile;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseStats;
import com.pelvovex.service.watchDogs.data.model.assess.IncompatibleObject;
import com.pelvovex.service.watchDogs.data.model.assess.InitParam;
import com.pelvovex.service.watchDogs.data.model.assess.ObjectStat;
import com.pelvovex.service.watchDogs.data.model.assess.PartitionTable;
import com.pelvovex.service.watchDogs.data.model.assess.SpecialTableStats;
import com.pelvovex.service.watchDogs.data.model.assess.TableStats;
import com.pelvovex.service.watchDogs.data.model.assess.ReportSummary;
import com.pelvovex.service.watchDogs.data.model.assess.TableSpaceStats;
import com.pelvovex.service.watchDogs.data.model.assess.UserRoleStats;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResultResponse.failed("复制评估对象失败：数据库访问异常");
        } catch (Exception e) {
            log.error("复制评估对象过程中发生未知异常", e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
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









    /**
     * Writes every MigrationTmp row into tempTableName with one prepared statement, tagging each
     * row with the SCHEMA enum name, and commits once at the end, so a failure inside the loop
     * leaves none of the rows written.
     */
    private void batchInsertCopySchema(String tempTableName, List<MigrationTmp> migrationTmpList){
        String schema = MigrationEnum.SCHEMA.name();
        String XUGUDB_TYPE = "XUGUDB";
        String DRIVER_VERSION = "xugu-12.1";
        try {
            // valueOf needs an enum constant spelled exactly XUGUDB; otherwise it throws
            // IllegalArgumentException, which the outer catch wraps like any other failure.
            ProductTypeEnum supportDbType = ProductTypeEnum.valueOf(XUGUDB_TYPE);
            File usedDriver = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), DRIVER_VERSION);
            String driverPath = usedDriver.getAbsolutePath();
            // The pool is keyed by the driver file path and the configured URL and credentials,
            // and the connection taken from it is closed by try-with-resources.
            DataSource baseDataSource = DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(), dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());

            String insertTempTableSql = "INSERT INTO " + tempTableName + " ( TYPE, SRC_SCHEMA_NAME,CHARACTER_SET,SORTING_RULES,OCCUPIES_SPACE,SCHEMA_TAG) VALUES (?,?,?,?,?,?);";
            try (Connection conn = baseDataSource.getConnection()) {
                // Auto-commit is turned off so the batches sent every 800 rows stay uncommitted
                // until the single commit below.
                conn.setAutoCommit(false);
                try (PreparedStatement preparedStatement = conn.prepareStatement(insertTempTableSql)) {
                    for (int i = 0; i < migrationTmpList.size(); i++) {
                        MigrationTmp migrationTmp = migrationTmpList.get(i);
                        copySchemaAssessmentInfo(preparedStatement, migrationTmp, schema);
                        preparedStatement.addBatch();
                        // 每 800 条执行一次批处理
                        if ((i + 1) % 800 == 0) {
                            preparedStatement.executeBatch();
                        }
                    }
                    // 提交剩余数据
                    preparedStatement.executeBatch();
                    // For example, 1700 rows send batches of 800 at i = 799 and i = 1599, then
                    // this call sends the last 100 before the commit.
                    conn.commit();
                } catch (SQLException e) {
                    // The rollback undoes the batches already sent, and rethrowing lets the outer
                    // catch wrap the error in a RuntimeException.
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("批量插入schema信息时失败", e);
        }
    }
    

    /**
     * Rolls back on any Exception or a refused load, so either also undoes the temp-table
     * deletes and the progress reset, as far as those mapper calls share this transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> reloadAssessment(Long id, Long userId) {
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("评估未找到");
        }
        if (migrationAssessment.getRaDataSourceId() == null) {
            return ResultResponse.failed("请先连接源数据库");
        }
        if (migrationAssessment.getSchemas() == null || migrationAssessment.getSchemas().isEmpty()) {
            return ResultResponse.failed("请先选择评估范围");
        }
        //  删除逻辑
        String replace = "MIGRATION_TEMP_" + migrationAssessment.getId();
        // The names are built from the id, so a positive id such as 42 gives MIGRATION_TEMP_42 and
        // passes. A negative id fails the check because of its minus sign, and so does a null id,
        // which appears as lowercase "null".
        if (!replace.matches("^[A-Z0-9_]+$")) {
            return ResultResponse.failed("临时表名非法");
        }
        String replaceIncompatible = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();
        if (!replaceIncompatible.matches("^[A-Z0-9_]+$")) {
            return ResultResponse.failed("不兼容临时表名非法");
        }
        if (Objects.equals(migrationAssessment.getAssessmentStatus(), MigrationStatusEnum.ASSESSMENT_ING.getType())) {
            return ResultResponse.failed("评估任务正在执行中");
        }
        // Both names passed the pattern check above before they reach removeTmpData.
        migrationAssessmentCustomMapper.removeTmpData(replace);
        migrationAssessmentCustomMapper.removeTmpData(replaceIncompatible);
        migrationAssessment.setCurrentProgress(MigrationProgressEnum.SELECT_SCHEMA.getType());
        migrationAssessment.setBeginTime(null);
        migrationAssessment.setEndTime(null);
        migrationAssessmentCustomMapper.updateById(migrationAssessment);
        // Runs only after the reset is saved, so loading starts from the SELECT_SCHEMA stage with
        // no begin or end time. A refused load rolls the reset back and is returned.
        ResultResponse<?> load = this.loadAssessment(id, userId);
        if (!load.isSucceeded()) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return load;
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> getSourceSchema(Long id) {
        // 1. 获取迁移评估任务
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("评估未找到");
        }
        // A missing data source row returns a failure response before any metadata connection is
        // attempted.
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (raDataSource == null) {
            return ResultResponse.failed("数据源不存在");
        }
        MigrationAssessmentMetaDataService metaDataService = null;
        try {
            metaDataService = getMetaDataService(migrationAssessment.getRaDataSourceId());
            return ResultResponse.success(metaDataService.getSourceSchema());
        } catch (SQLException | InterruptedException e) {
            // The checked SQL and interrupt exceptions become unchecked, so the caller gets an
            // exception rather than a failed ResultResponse.
            throw new RuntimeException(e);
        }
    }





    /**
     * Returns a failed response when the assessment or its data source is missing. When the temp
     * table is empty it returns success with only the basic fields filled. Otherwise the result
     * carries per-schema detail plus an aggregated overview.
     */
    public ResultResponse<?> getAssessmentInfo(Long id) {
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("迁移评估不存在");
        }
        // The data source is looked up through the id stored on the assessment, so a dangling
        // reference is reported as a failure rather than producing a partial report.
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (raDataSource == null) {
            return ResultResponse.failed("数据源不存在");
        }
        MigrationAssessmentInfoVo migrationAssessmentInfoVo = new MigrationAssessmentInfoVo();
        migrationAssessmentInfoVo.setId(migrationAssessment.getId());
        migrationAssessmentInfoVo.setAssessmentName(migrationAssessment.getAssessmentName());
        migrationAssessmentInfoVo.setAssessmentStatus(migrationAssessment.getAssessmentStatus());
        migrationAssessmentInfoVo.setCurrentProgress(migrationAssessment.getCurrentProgress());
        migrationAssessmentInfoVo.setRaDataSourceId(migrationAssessment.getRaDataSourceId());
        migrationAssessmentInfoVo.setRaDataSource(raDataSource);
        // The schemas column holds a comma-separated list, for example "A,B" becomes [A, B]. Parts
        // are not trimmed. A null or empty column yields an empty list, so split is never called
        // on an empty string.
        String schemasStr = migrationAssessment.getSchemas();
        if (schemasStr != null && !schemasStr.isEmpty()) {
            migrationAssessmentInfoVo.setSchemaName(Arrays.asList(schemasStr.split(",")));
        } else {
            migrationAssessmentInfoVo.setSchemaName(Collections.emptyList());
        }
        // Temp table names are built from the assessment id, for example id 7 gives
        // MIGRATION_TEMP_7 and MIGRATION_COMPATIBLE_TEMP_7. Both custom mapper queries take these
        // names, so the tables must exist under exactly these names.
        String tempTableName = "MIGRATION_TEMP_" + migrationAssessment.getId();
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectAssessmentInfoTempList(tempTableName);
        // Early return: sourceDbInfoList and sourceDbOverview stay unset on the view when no temp
        // rows exist.
        if (CollectionUtil.isEmpty(migrationTmpList)) {
            return ResultResponse.success(migrationAssessmentInfoVo);
        }
        // 返回的数据
        List<SourceDbInfoVo> sourceDbInfoList = new ArrayList<>();
        // These two references are reassigned to fresh objects on every schema iteration, so no
        // state carries over between schemas.
        SourceDbInfoVo sourceDbInfoVo;
        SdInfo sdInfo;
        // 总计空间大小
        Long totalSpace = 0L;
        // 不兼容对象
        long incompatibleObjectNum = 0;
        // 总计对象数量
        long totalObjectNum = 0;
        // 大数据量表数量
        long largeQuantityTableNum = 0;
        // 分区表数量
        long partitionTableNum = 0;
        // 普通表数量
        long normalTableNum = 0;
        // 表汇总行数
        long totalTableRows = 0;
        // 表汇总大小
        long totalTableSize = 0;
        // Receives one statistics entry per schema, in the same order as schemaList.
        List<SdoDbObjectSatistics> sdoDbObjectSatisticsList = new ArrayList<>();
        // 将所有schema_id相同的数据转为map集合
        Map<Long, List<MigrationTmp>> groupedByParentId = migrationTmpList.stream()
                .filter(migrationTmp -> migrationTmp.getSchemaId() != null)
                .collect(Collectors.groupingBy(MigrationTmp::getSchemaId));
        // Schema header rows are those whose type is SCHEMA and whose schemaTag is true.
        // getSchemaTag is unboxed here, so each SCHEMA row must carry a non-null tag.
        List<MigrationTmp> schemaList = migrationTmpList.stream().filter(migrationTmp -> MigrationEnum.SCHEMA.name().equals(migrationTmp.getType()) && migrationTmp.getSchemaTag()).collect(Collectors.toList());
        // 查询兼容性对象信息
        List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectCompatibleInfoTempList(tempTableName, compatibleTempTableName, null);
        // 将相容性以schemaId分组
        Map<Long, List<MigrationCompatibleTempVo>> groupedBySchemaId = tempVoList.stream()
                .collect(Collectors.groupingBy(MigrationCompatibleTempVo::getSchemaId));
        // Each iteration fills one SourceDbInfoVo and one SdoDbObjectSatistics, and adds to the
        // outer totals.
        for (MigrationTmp info : schemaList) {
            // 当前库对象数量
            Long schemaObjectNum = 0L;
            sourceDbInfoVo = new SourceDbInfoVo();
            sourceDbInfoVo.setSchemaName(info.getSrcSchemaName());
            sourceDbInfoVo.setSchemaId(info.getId());
            sdInfo = new SdInfo();
            // A null space is written back as 0 on the row itself, because the MB conversions at
            // 123 and 271 and the sum at 124 all read it and new BigDecimal(Long) cannot take
            // null.
            if (info.getOccupiesSpace() == null) {
                info.setOccupiesSpace(0L);
            }
            sdInfo.setCharset(info.getCharacterSet());
            sdInfo.setCollation(info.getSortingRules());
            // Converted to MB with two decimals, half-up. For example 5242880 / 1048576 gives
            // 5.00, and 1500000 gives 1.43.
            sdInfo.setTotalSpace(new BigDecimal(info.getOccupiesSpace()).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
            totalSpace += info.getOccupiesSpace();
            sourceDbInfoVo.setSdInfo(sdInfo);
            SdFocusObject sdFocusObject = new SdFocusObject();
            SdSourceDbObjectInfo sdSourceDbObjectInfo = new SdSourceDbObjectInfo();
            List<SdSourceDbObject> sdSourceDbObjectList = new ArrayList<>();
            // Child rows of this schema that belong to the object-type assessment category. These
            // drive the object counts and the normal-table totals.
            List<MigrationTmp> tmpList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpList)) {
                // 用于存储结果的Map
                Map<String, Long> typeCountMap = tmpList.stream()
                        // 过滤条件
                        .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                        // 按照type字段进行分组并计数
                        .collect(Collectors.groupingBy(
                                MigrationTmp::getType, // 按照type字段分组
                                Collectors.counting() // 计算每个type的数量
                        ));
                // 将结果转换为SdSourceDbObject对象
                for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                    SdSourceDbObject sdSourceDbObject = new SdSourceDbObject();
                    sdSourceDbObject.setObjectType(entry.getKey());
                    sdSourceDbObject.setObjectNum(entry.getValue().intValue());
                    sdSourceDbObjectList.add(sdSourceDbObject);
                }
                // The list is set only when object rows exist. Otherwise sdSourceDbObjectInfo
                // keeps a null list and no description text.
                sdSourceDbObjectInfo.setSdSourceDbObjectList(sdSourceDbObjectList);

                // 存储除"COMMENT_TYPE"类型外的所有"objectNum"的总和
                long objectCount = sdSourceDbObjectList.stream()
                        // 过滤条件
                        .filter(sdSourceDbObject -> !"COMMENT_TYPE".equals(sdSourceDbObject.getObjectType()))
                        // 取出objectNum字段
                        .mapToInt(SdSourceDbObject::getObjectNum)
                        // 将所有值相加
                        .sum();
                // 批注数量
                long commentCount = tmpList.size() - objectCount;
                // The type count uses sdSourceDbObjectList.size(), so COMMENT_TYPE counts as one
                // type here even though its rows are excluded from objectCount.
                sdSourceDbObjectInfo.setSdSourceDbObjectComment("该数据库下共包含 " + sdSourceDbObjectList.size() + " 种对象类型， " + objectCount + " 个数据库对象，" + "注释 " + commentCount + " 个。");
                // Every object-type row, comments included, adds one to the grand total and the
                // schema total. Only TABLE rows add rows and raw size to the table totals and
                // count as normal tables.
                for (MigrationTmp obj : tmpList) {
                    totalObjectNum += 1;
                    schemaObjectNum++;
                    if ("TABLE".equals(obj.getType())) {
                        normalTableNum += 1;
                        totalTableRows += obj.getTableRow();
                        totalTableSize += obj.getTableSize().longValue();
                    }
                }
            }
            // Always set, so callers get a non-null object-info holder even for a schema without
            // object rows.
            sourceDbInfoVo.setSdSourceDbObjectInfo(sdSourceDbObjectInfo);
            // 大字段情况
            List<MigrationTmp> tmpBigColumnList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> migrationTmp.getBigColumnStatus() == 1)
                    .collect(Collectors.toList());
            // 含多个大字段列的表数量
            int bigColumnSum = 0;
            // bigColumnStr lists the large columns separated by commas. "C1,C2" splits into 2
            // parts and counts as a multi-column table, while "C1" does not.
            for (MigrationTmp migrationTmp : tmpBigColumnList) {
                // 使用Arrays.asList和split方法将分割后的子字符串转换为List
                List<String> parts = Arrays.asList(migrationTmp.getBigColumnStr().split(","));
                if (parts.size() > 1) {
                    bigColumnSum++;
                }
            }
            sdFocusObject.setSdBigColumnTableComment("该数据库下共计含有 " + tmpBigColumnList.size() + " 张大字段表，其中 " + bigColumnSum + " 个表对象含多个大字段列。");
            // 大数据量情况
            List<MigrationTmp> tmpBigList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpBigList)) {
                largeQuantityTableNum += tmpBigList.size();
                totalTableRows += tmpBigList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                totalTableSize += tmpBigList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }
            sdFocusObject.setSdLargeQuantityTableComment("该数据库下共计含有大数据量表(未分区) " + tmpBigList.size() + " 张。");
            // 分区表情况
            List<MigrationTmp> tmpPartitionList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType()))
                    .collect(Collectors.toList());
            // Partition tables add to the partition count and to the shared row and size totals.
            // The text at 218 is written even when the list is empty, with a count of 0.
            if (CollectionUtil.isNotEmpty(tmpPartitionList)) {
                partitionTableNum += tmpPartitionList.size();
                totalTableRows += tmpPartitionList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                totalTableSize += tmpPartitionList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }
            // Partition sizes are converted to MB in place after the byte sums above. For example
            // 3145728 becomes 3.00.
            tmpPartitionList.forEach(
                    tmp -> {
                        if (tmp.getTableSize() != null) {
                            BigDecimal tableSizeInMB = tmp.getTableSize().divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP);
                            tmp.setTableSize(tableSizeInMB);
                        }
                    }
            );
            sdFocusObject.setSdPartitionTableComment("该数据库下共计含有分区表对象 " + tmpPartitionList.size() + " 张。");
            // 兼容性问题描述
            List<MigrationCompatibleTempVo> compatibleTempList = groupedBySchemaId.getOrDefault(info.getId(), new ArrayList<>());
            // 筛选出需要转换的对象
            long conversionCount = compatibleTempList.stream().filter(mct -> mct.getConversion().equals(1)).count();
            long compatibleCount = compatibleTempList.size() - conversionCount;
            StringBuilder sb = new StringBuilder();
            sb.append("该数据库下共计包含语法不兼容的对象 ")
                    .append(compatibleCount)
                    .append(" 个，需要转换的对象 ")
                    .append(conversionCount)
                    .append(" 个。");
            // With rows present, the sentence is rebuilt and then extended with a per-type
            // breakdown of the distinct incompatible objects.
            if (CollectionUtil.isNotEmpty(compatibleTempList)) {
                sb.setLength(0);
                sb.append("该数据库下共计包含语法不兼容的对象 ")
                        .append(compatibleCount)
                        .append(" 个，需要转换的对象 ")
                        .append(conversionCount)
                        .append(" 个。");
                // 去重
                List<MigrationCompatibleTempVo> uniqueByNameList = compatibleTempList.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toMap(MigrationCompatibleTempVo::getSrcObjectName, Function.identity(), (existing, replacement) -> existing),
                                map -> new ArrayList<>(map.values())
                        ));
                // Distinct objects are counted per type. The sum of those counts is added to the
                // global incompatibleObjectNum used for the compatibility rate.
                Map<String, Long> incompatibleObjectTypeCountMap = uniqueByNameList.stream()
                        .collect(Collectors.groupingBy(MigrationCompatibleTempVo::getType, Collectors.counting()));
                incompatibleObjectNum += incompatibleObjectTypeCountMap.values().stream().mapToLong(Long::longValue).sum();
                // index decides the separator: the first type is prefixed with the opening word,
                // later ones with a comma. A different measure word is used when the description
                // equals the table word.
                int index = 0;
                for (Map.Entry<String, Long> entry : incompatibleObjectTypeCountMap.entrySet()) {
                    String objectType = entry.getKey();
                    Long count = entry.getValue();
                    String description = getObjectTypeDescription(objectType);
                    String unitStr = "表".equals(description) ? " 张" : " 个";
                    if (index == 0) {
                        sb.append("其中").append(description).append(" ").append(count).append(unitStr);
                    } else {
                        sb.append("，").append(description).append(" ").append(count).append(unitStr);
                    }
                    index++;
                }
            }
            sdFocusObject.setSdIncompatibleObjectComment(String.valueOf(sb));
            // The invalid-object text is produced from this schema row together with the complete
            // temp list, not just this schema's group.
            sdFocusObject.setSdInvalidObjectComment(getInvalidObjectComment(info, migrationTmpList));
            sourceDbInfoVo.setSdFocusObject(sdFocusObject);
            sourceDbInfoList.add(sourceDbInfoVo);
            // 初始化sdoDbObjectSatistics对象
            SdoDbObjectSatistics sdoDbObjectSatistics = new SdoDbObjectSatistics();
            sdoDbObjectSatistics.setId(info.getId());
            // 设置属性值
            sdoDbObjectSatistics.setCharset(info.getCharacterSet());
            sdoDbObjectSatistics.setCollation(info.getSortingRules());
            sdoDbObjectSatistics.setDbName(info.getSrcSchemaName());
            sdoDbObjectSatistics.setSpace(new BigDecimal(info.getOccupiesSpace()).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
            sdoDbObjectSatistics.setStatus(migrationAssessment.getAssessmentStatus());
            sdoDbObjectSatistics.setObjectNum(schemaObjectNum);
            // 添加对象到列表中
            sdoDbObjectSatisticsList.add(sdoDbObjectSatistics);
        }
        // From here the totals gathered in the loop are turned into the overview, so nothing below
        // runs per schema.
        migrationAssessmentInfoVo.setSourceDbInfoList(sourceDbInfoList);
        SourceDbOverviewVo sourceDbOverviewVo = new SourceDbOverviewVo();
        // 汇总数据库信息
        SdoInfo sdoInfo = new SdoInfo();
        sdoInfo.setClientCharset(migrationAssessment.getCharacterSetClient());
        sdoInfo.setCaseSensitive(migrationAssessment.getCaseSensitive());
        // Total space is the raw sum from 124, converted once to MB, for example 10485760 gives
        // 10.00.
        sdoInfo.setTotalSpace(new BigDecimal(totalSpace).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
        sourceDbOverviewVo.setSdoInfo(sdoInfo);
        // 汇总相容性分析
        SdoCompatibilityAnalysis sdoCompatibilityAnalysis = new SdoCompatibilityAnalysis();
        // 相容性数量
        long compatibleObjectNum = totalObjectNum - incompatibleObjectNum;
        // 定义BigDecimal变量来存储兼容率，初始值为0
        BigDecimal compatibleRate = BigDecimal.ZERO;
        // 判断总对象数量是否不为零
        if (totalObjectNum != 0) {
            // 计算兼容率
            compatibleRate = BigDecimal.valueOf((double) compatibleObjectNum / totalObjectNum)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }
        sdoCompatibilityAnalysis.setCompatibleRate(compatibleRate);
        sdoCompatibilityAnalysis.setCompatibleObjectNum(compatibleObjectNum);
        sdoCompatibilityAnalysis.setIncompatibleObjectNum(incompatibleObjectNum);
        sdoCompatibilityAnalysis.setTotalObjectNum(totalObjectNum);
        sourceDbOverviewVo.setSdoCompatibilityAnalysis(sdoCompatibilityAnalysis);
        // 汇总表数据对象
        SdoTableDataSatistics sdoTableDataSatistics = new SdoTableDataSatistics();
        // The total table count is the sum of the three categories counted in the loop:
        // large-quantity, partition and normal TABLE rows.
        long totalTableNum = largeQuantityTableNum + partitionTableNum + normalTableNum;
        sdoTableDataSatistics.setTotalTableNum(totalTableNum);
        sdoTableDataSatistics.setLargeQuantityTableNum(largeQuantityTableNum);
        sdoTableDataSatistics.setPartitionTableNum(partitionTableNum);
        sdoTableDataSatistics.setNormalTableNum(normalTableNum);
        sdoTableDataSatistics.setTotalTableRows(totalTableRows);
        // The accumulated size sum is divided by 1048576 with two decimals, half-up, like the
        // other MB values.
        sdoTableDataSatistics.setTotalTableSize(new BigDecimal(totalTableSize).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
        sourceDbOverviewVo.setSdoTableDataSatistics(sdoTableDataSatistics);
        sourceDbOverviewVo.setSdoDbObjectSatistics(sdoDbObjectSatisticsList);
        // 汇总不兼容对象信息
        long conversionCount = tempVoList.stream().filter(mct -> mct.getConversion().equals(1)).count();
        long compatibleCount = tempVoList.size() - conversionCount;
        StringBuilder sb = new StringBuilder();
        sb.append("该数据库下共计包含语法不兼容的对象 ")
                .append(compatibleCount)
                .append(" 个，需要转换的对象 ")
                .append(conversionCount)
                .append(" 个。");
        if (CollectionUtil.isNotEmpty(tempVoList)) {
            sb.setLength(0);
            sb.append("该数据库下共计包含语法不兼容的对象 ")
                    .append(compatibleCount)
                    .append(" 个，需要转换的对象 ")
                    .append(conversionCount)
                    .append(" 个。");
            // 去重
            List<MigrationCompatibleTempVo> uniqueByNameList = tempVoList.stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toMap(m -> m.getSrcSchemaName() + "." + m.getSrcObjectName(), Function.identity(), (existing, replacement) -> existing),
                            map -> new ArrayList<>(map.values())
                    ));
            Map<String, Long> incompatibleObjectTypeCountMap = uniqueByNameList.stream().
                    collect(Collectors.groupingBy(MigrationCompatibleTempVo::getType, Collectors.counting()));
            int index = 0;
            for (Map.Entry<String, Long> entry : incompatibleObjectTypeCountMap.entrySet()) {
                String objectType = entry.getKey();
                Long count = entry.getValue();
                String description = getObjectTypeDescription(objectType);
                String unitStr = "表".equals(description) ? " 张" : " 个";
                if (index == 0) {
                    sb.append("其中").append(description).append(" ").append(count).append(unitStr);
                } else {
                    sb.append("，").append(description).append(" ").append(count).append(unitStr);
                }
                index++;
            }
        }
        sourceDbOverviewVo.setSdoNotCompatibleDescription(sb.toString());
        // User and role statistics are derived from the complete temp row list, independent of the
        // schema loop.
        sourceDbOverviewVo.setSdoUserRoleStatistics(getUserRoleStatistic(migrationTmpList));
        migrationAssessmentInfoVo.setSourceDbOverview(sourceDbOverviewVo);
        return ResultResponse.success(migrationAssessmentInfoVo);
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





    /**
     * Assessments are read through migrationAssessmentMapper, while status updates and all
     * temp-table DDL and data work go through this custom mapper.
     */

    /**
     * Keyed by assessment id; cleanupProgress is called at the end of every run, successful or
     * failed.
     */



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
            // Any Throwable, including errors and interruptions, runs the same cleanup as the
            // success path and is then rethrown; the stored status becomes ASSESSMENT_ERROR with
            // progress back at SELECT_SCHEMA.
            globalProgressManager.cleanupProgress(assessmentId);
            MigrationAssessment finishMa = new MigrationAssessment();
            finishMa.setId(assessmentId);
            finishMa.setAssessmentStatus(MigrationStatusEnum.ASSESSMENT_ERROR.getType());
            finishMa.setCurrentProgress(MigrationProgressEnum.SELECT_SCHEMA.getType());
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



    /**
     * Locates the driver jar on disk that batchInsertCompatibleTmpData hands to the connection
     * pool.
     */

    /**
     * Supplies the driver class, URL and credentials for the target XUGUDB connection.
     */

    /**
     * Provides the thread pool that runs every parallel task in tmpObject.
     */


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
                throw new InterruptedException("任务被用户取消");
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








    /**
     * Injected as the concrete HoMetaDataServiceImpl because its data source, connection and
     * DDL-rendering methods are used directly.
     */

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




    /**
     * Used to read back the temp-table rows of type TABLE once the batch insert has run, so the
     * generated IDs can be copied onto the built objects.
     */

    /**
     * Supplies the ExecutorService that runs every metadata query. The table pass does not create
     * a pool of its own.
     */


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
        // query skips the rest of the table and component work and is rethrown.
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
            throw new RuntimeException("并行查询超时", e);
        } catch (InterruptedException | ExecutionException e) {
            // An ExecutionException wraps whichever query failed first, including the constraint
            // query. The method logs it and rethrows it, so pushEndModule is not reached.
            log.error("并行查询异常", e);
            throw new RuntimeException("并行查询异常", e);
        }
        // 推送表模块结束
        progressManager.pushEndModule(progressManager, progressCalculator, AssessmentModuleEnum.TABLE.name());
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






    /**
     * Runs the queries against the per-assessment temp tables, whose names are built from the
     * assessment id at runtime.
     */

    /**
     * Shared FreeMarker configuration that resolves "database-report.ftl" for both the PDF and the
     * HTML output.
     */

    public void exportExcel(Long assessmentId, HttpServletResponse response) {

        // The payload is read from the "data" key of the response; a missing payload ends the
        // export before any header or byte reaches the client.
        ResultResponse<?> rs = getAssessmentInfo(assessmentId);
        Object data = rs.get("data");
        if (Objects.isNull(data)) {
            throw new ServiceException("迁移评估不存在");
        }
        MigrationAssessmentInfoVo vo = (MigrationAssessmentInfoVo) data;
        ExcelWriter excelWriter = null;
        // try-with-resources closes the servlet stream after the workbook is finished; headers are
        // set before anything is written, so they still reach the client.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // The millisecond timestamp gives each download a distinct name, and URL-encoding
            // keeps the Content-disposition header ASCII.
            String fileName = "excel-" + System.currentTimeMillis() + ".xlsx";
            String fileNameEncode = URLEncoder.encode(fileName, "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileNameEncode);

            excelWriter = EasyExcelFactory.write(outputStream).build();
            writeOverviewPage(excelWriter, vo); // 页面1 整体概述
            writeDetailPage(excelWriter, vo); // 页面2 详细报告

            // finish() flushes the workbook into the stream and must run before the try block
            // closes it, or the client gets a truncated file.
            excelWriter.finish();
        } catch (Exception e) {
            log.error("导出失败", e);
            // Every failure, including a template or write error, is logged and rethrown unchecked
            // with the original message in braces.
            throw new RuntimeException("导出失败: {" + e.getMessage() + "}");
        }
    }

    /**
     * 生成数据库评估报告PDF
     */
    public void generateReport(DatabaseReport report, ServletOutputStream outputStream) {
        // Renders to an HTML string first and then converts it, so the PDF always matches the
        // preview from generateHtml for the same report.
        try {
            // 创建模型数据
            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("report", report);

            // 使用FreeMarker生成HTML
            Template template = freeMarkerConfig.getTemplate("database-report.ftl");
            StringWriter stringWriter = new StringWriter();
            template.process(dataModel, stringWriter);
            String htmlContent = stringWriter.toString();

            // 配置PDF转换属性
            ConverterProperties converterProperties = new ConverterProperties();

            // 创建字体提供者并添加自定义字体
            DefaultFontProvider fontProvider = createFontProvider();
            // Without the custom font provider, the PDF may lack glyphs for the Chinese labels in
            // the template.
            converterProperties.setFontProvider(fontProvider);
            converterProperties.setBaseUri("");

            // 转换为PDF并写入输出流
            HtmlConverter.convertToPdf(htmlContent, outputStream, converterProperties);

        } catch (Exception e) {
            throw new RuntimeException("PDF生成失败", e);
        }
    }

    /**
     * 创建字体提供者，加载自定义字体
     */
    private DefaultFontProvider createFontProvider() {
        // The flags register the standard PDF fonts and the fonts shipped with the library but not
        // the host's system fonts.
        DefaultFontProvider fontProvider = new DefaultFontProvider(true, true, false);
        try {
            // 加载自定义字体文件（从classpath）
            InputStream fontStream = getClass().getClassLoader()
                    .getResourceAsStream("templates/font/AlibabaPuHuiTi-3-65-Medium.ttf");

            // A missing resource is not an error: the provider is returned with only the fonts
            // registered above.
            if (fontStream != null) {
                // 将InputStream转换为byte数组
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[1024];
                // Reads the whole font into memory in 1024-byte chunks, because the font factory
                // here is given a byte array rather than a stream.
                while ((nRead = fontStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                byte[] fontBytes = buffer.toByteArray();

                fontStream.close();
                buffer.close();

                // 使用FontProgramFactory创建字体程序并添加到字体提供者
                FontProgram fontProgram = FontProgramFactory.createFont(fontBytes);
                // Identity-H encoding maps glyphs by index, which lets the converter embed CJK
                // characters that a single-byte encoding cannot hold.
                fontProvider.addFont(fontProgram, "Identity-H");
                System.out.println("自定义字体加载成功");
            } else {
                System.err.println("自定义字体文件未找到，使用系统字体");
            }
        } catch (Exception e) {
            // Font failures are swallowed and reported on stderr, so PDF generation continues with
            // the fonts already registered.
            System.err.println("加载自定义字体失败，使用系统字体: " + e.getMessage());
        }
        return fontProvider;
    }

    /**
     * 生成HTML预览
     */
    public String generateHtml(DatabaseReport report) {
        // Same data model and template as generateReport, returning the markup instead of
        // converting it.
        try {
            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("report", report);

            Template template = freeMarkerConfig.getTemplate("database-report.ftl");
            StringWriter stringWriter = new StringWriter();
            template.process(dataModel, stringWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException("HTML预览生成失败", e);
        }
    }

    /**
     * 根据迁移评估ID构建报表数据
     */
    public DatabaseReport buildReportFromTemplate(Long assessmentId) {
        // Reads the assessment row directly rather than through getAssessmentInfo, so only the
        // stored fields below are available.
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        if (migrationAssessment == null) {
            throw new ServiceException("迁移评估不存在");
        }

        DatabaseReport report = new DatabaseReport();

        // 获取源数据库类型
        report.setSourceDbType(migrationAssessment.getSourceDbType().equals("XUGUDB") ? "XUGUDBV11" : migrationAssessment.getSourceDbType());

        // 获取迁移难度
        DifficultyMigrationVo difficultyMigrationVo = (DifficultyMigrationVo) this.getDifficultyMigration(assessmentId).get("data");
        report.setMigrationDifficultyLevel(difficultyMigrationVo.getDifficultyLevel());

        report.setTaskName(migrationAssessment.getAssessmentName());

        // 设置报告生成时间（使用迁移评估的结束时间）
        if (migrationAssessment.getEndTime() != null) {
            // The end time is shifted into the server's default zone before formatting, so the
            // printed time depends on where the service runs.
            LocalDateTime endTime = migrationAssessment.getEndTime()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH:mm:ss");
            String exportTime = endTime.format(formatter);
            report.setExportTime(exportTime);
        } else {
            report.setExportTime("未完成");
        }

        // 构建报告各部分
        report.setDescription(buildDescription(migrationAssessment));

        RaDataSource source = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (source == null) {
            throw new ServiceException("源数据源不存在");
        }

        // Temp table names come from the id: assessment 42 reads MIGRATION_TEMP_42 and
        // MIGRATION_COMPATIBLE_TEMP_42.
        String tempTableName = "MIGRATION_TEMP_" + migrationAssessment.getId();
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectTempList(tempTableName);
        // An empty temp table aborts the build, so a report is never produced for an assessment
        // without detail rows.
        if (CollectionUtil.isEmpty(migrationTmpList)) {
            throw new ServiceException("迁移评估数据不存在");
        }
        report.setOverview(buildOverview(migrationAssessment, source, migrationTmpList, tempTableName, compatibleTempTableName));
        report.setProfiles(buildProfile(migrationTmpList, tempTableName, compatibleTempTableName));

        // 在设置完 description、overview 和 profiles 后，生成总结
        report.setSummary(buildSummary(report));

        return report;
    }

    public ResultResponse<?> getAssessmentBigColumnTableInfo(Integer pageNum, Integer pageSize, Long assessmentId, Long schemaId) {
        // Uses the same naming rule as buildReportFromTemplate, with the id taken straight from
        // the caller.
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectBigColumnInfo(tempTableName, schemaId);
        migrationTmpList.forEach(migrationTmp -> {
            if (migrationTmp.getTableSize() != null) {
                BigDecimal currentSize = migrationTmp.getTableSize();
                BigDecimal divisor = new BigDecimal(1024 * 1024);
                // Divides by 1,048,576 to two places with HALF_UP: 1,500,000 becomes 1.43 and
                // 3,670,016 becomes 3.50.
                BigDecimal newSize = currentSize.divide(divisor, 2, RoundingMode.HALF_UP);
                migrationTmp.setTableSize(newSize);
            }
            // Splits the comma-separated column string into a fixed-size list, so "A,B" becomes
            // [A, B].
            migrationTmp.setBigColumnList(Arrays.asList(migrationTmp.getBigColumnStr().split(",")));

        });
        // Paging is done in memory over the full, already-converted list, so every matching row is
        // loaded regardless of page size.
        PageResult<MigrationTmp> data = PageResult.getPageInfo(pageNum, pageSize, migrationTmpList);
        // An empty page returns a success response with no data instead of an empty page object.
        if(CollectionUtil.isEmpty(data.getList())) {
            return ResultResponse.success();
        }
        return ResultResponse.success(data);
    }




    /**
     * Used here only for the primary-key lookup whose end time becomes the report time.
     */


    /**
     * Runs the queries against the per-assessment temp tables, whose names are passed in on each
     * call rather than fixed in the mapper.
     */

    /**
     * Returns a failed response for a null id or an unknown assessment before any temp table is
     * queried; on success the payload is the filled MigrationStrategyVo.
     */
    @Override
    public ResultResponse<?> getMigrationStrategy(Long assessmentId) {
        if (assessmentId == null) {
            // The message means the parameter must not be empty.
            return ResultResponse.failed("参数不能为空");
        }
        MigrationStrategyVo migrationStrategyVo = new MigrationStrategyVo();
        // For id 42 the queries read MIGRATION_TEMP_42 and MIGRATION_COMPATIBLE_TEMP_42; if these
        // tables do not exist, the query throws and the catch below turns it into the generic
        // failure.
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + assessmentId;
        MigrationAssessment assessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        if (assessment == null) {
            // The message means the migration assessment does not exist.
            return ResultResponse.failed("迁移评估不存在");
        }
        migrationStrategyVo.setReportTime(assessment.getEndTime());
        try {
            List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectAssessmentInfoTempList(tempTableName);
            // Null query results become empty lists so every stream below yields zero counts
            // instead of throwing.
            if (migrationTmpList == null) {
                migrationTmpList = Collections.emptyList(); // 处理为空的情况
            }
            // This query takes both table names, so it reads from both temp tables at once.
            List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectStrategyCompatibleInfoTempList(tempTableName, compatibleTempTableName);
            if (tempVoList == null) {
                tempVoList = Collections.emptyList(); // 处理为空的情况
            }


            HashMap<String, String> objectOverview = new HashMap<>();
            // SCHEMA rows and rows of other assessment types are left out, so for 3 schemas and 50
            // other object rows the total is 50.
            long objectTotal = migrationTmpList.stream().filter(tmp -> !"SCHEMA".equals(tmp.getType())
                    && Objects.equals(tmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType())
            ).count();
            objectOverview.put("objectTotal", objectTotal + " 个");
            // partitioningBy always fills both the true and false keys, so the get calls below
            // never return null even when one side is empty.
            Map<Boolean, List<MigrationCompatibleTempVo>> partitioned = tempVoList.stream()
                    .collect(Collectors.partitioningBy(vo -> MigrationEnum.TABLE.name().equals(vo.getType())));
            List<MigrationCompatibleTempVo> uniqueByNameList = new ArrayList<>();
            // TABLE rows are deduplicated by schema.object; when one key has rows with conversions
            // 1 and 0 the 0 row wins, and when neither is 0 the first row met is kept. The result
            // comes from HashMap values, so its order is not the query order.
            List<MigrationCompatibleTempVo> uniqueTables = partitioned.get(true).stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toMap(
                                    item -> item.getSrcSchemaName() + "." + item.getSrcObjectName(),
                                    Function.identity(),
                                    (existing, replacement) -> {
                                        // 优先保留不兼容（conversion=0）的项
                                        if (replacement.getConversion() == 0) return replacement;
                                        if (existing.getConversion() == 0) return existing;
                                        // 两者都不是 conversion=0 时保留首个
                                        return existing;
                                    }
                            ),
                            map -> new ArrayList<>(map.values())
                    ));
            // Non-TABLE rows are passed through without deduplication, so repeated rows of other
            // types each count once.
            List<MigrationCompatibleTempVo> otherTypes = partitioned.get(false);
            uniqueByNameList.addAll(uniqueTables);
            uniqueByNameList.addAll(otherTypes);
            // 按对象类型分组统计不兼容（conversion=0）和需转换（conversion=1）的对象
            Map<String, List<MigrationCompatibleTempVo>> incompatibleObjectTypeCountMap = uniqueByNameList.stream()
                    .filter(tempVo -> Integer.valueOf(0).equals(tempVo.getConversion()))
                    .collect(Collectors.groupingBy(
                            MigrationCompatibleTempVo::getType,
                            Collectors.toList()
                    ));

            // Same grouping for conversion 1; rows whose conversion is null or any other value
            // land in neither map and are therefore counted as compatible below.
            Map<String, List<MigrationCompatibleTempVo>> incompatibleConversionObjectTypeCountMap = uniqueByNameList.stream()
                    .filter(tempVo -> Integer.valueOf(1).equals(tempVo.getConversion()))
                    .collect(Collectors.groupingBy(
                            MigrationCompatibleTempVo::getType,
                            Collectors.toList()
                    ));
            // 1. 不兼容对象总数 - 处理null情况
            long notCompatibleTotal = 0;
            long conversionnotCompatibleTotal = 0;
            // Sums list sizes across types, e.g. {TABLE:[a,b], VIEW:[c]} gives 3 incompatible
            // entries.
            notCompatibleTotal = incompatibleObjectTypeCountMap.values() // ← 直接遍历2D结构
                    .stream()
                    .filter(java.util.Objects::nonNull) // 过滤空内部列表
                    .mapToLong(List::size) // 累加实际数据量
                    .sum();

            conversionnotCompatibleTotal = incompatibleConversionObjectTypeCountMap.values() // ← 直接遍历2D结构
                    .stream()
                    .filter(java.util.Objects::nonNull) // 过滤空内部列表
                    .mapToLong(List::size) // 累加实际数据量
                    .sum();
            // Both incompatible and needs-conversion entries count as not compatible, e.g. 5 plus
            // 3 gives 8.
            long notTotal = notCompatibleTotal + conversionnotCompatibleTotal;
            objectOverview.put("notCompatibleTotal", notTotal + " 个");

            // 2. 兼容对象计数 = 总对象数 - 不兼容对象数
            long compatibleTotal = objectTotal - notTotal;
            // With 50 objects and 8 not compatible, 42 are reported as compatible.
            objectOverview.put("compatibleSize", compatibleTotal + " 个");

            // 3. 兼容转换率 = 兼容对象数 / 总对象数 * 100%，并保留两位小数
            BigDecimal conversionRate = BigDecimal.ZERO;
            // The rate is computed only when the compatible count is nonzero, otherwise it stays
            // zero; e.g. 42 × 100 / 50 = 84.00, rounded half up to two decimals.
            if (compatibleTotal != 0) {
                conversionRate = new BigDecimal(compatibleTotal)
                        .multiply(BigDecimal.valueOf(100))
                        .divide(new BigDecimal(objectTotal), 2, RoundingMode.HALF_UP);
            }
            // BigDecimal.toString gives "84.00 %" for a computed rate but "0 %" for the untouched
            // zero.
            objectOverview.put("conversionRate", conversionRate + " %");
            migrationStrategyVo.setObjectOverview(objectOverview);


            // 初始化迁移范围统计
            long[] tableTotalArr = {0L};
            // One-element arrays serve as counters because the forEach lambda can only capture
            // effectively final locals.
            long[] tableRowTotalArr = {0L};
            long[] tableSizeTotalArr = {0L};
            long[] maxTableRowCountArr = {0L}; // 记录最大表行数
            migrationTmpList.forEach(tmp -> {
                if (MigrationEnum.TABLE.name().equals(tmp.getType())) {
                    tableTotalArr[0]++;
                    // Every TABLE row adds its row count to the total and may raise the largest
                    // single-table row count, which later drives the memory suggestion.
                    long rows = tmp.getTableRow();
                    tableRowTotalArr[0] += rows;
                    maxTableRowCountArr[0] = Math.max(maxTableRowCountArr[0], rows); // 更新最大表行数
                    // A null table size is skipped, so it adds nothing to the size total.
                    if (tmp.getTableSize() != null) {
                        tableSizeTotalArr[0] += tmp.getTableSize().longValue();
                    }
                }
            });

            HashMap<String, String> migrationScope = new HashMap<>();
            migrationScope.put("tableTotal", tableTotalArr[0] + " 张");
            long tableRowTotal = tableRowTotalArr[0];
            BigDecimal rowTotal = new BigDecimal(tableRowTotal);
            // Totals from 10000 up are shown in units of ten thousand rounded half up to a whole
            // number, e.g. 125000 gives 13 and 9999 is shown as is.
            if (tableRowTotal >= 10000) {
                String formattedValue = rowTotal.divide(BigDecimal.valueOf(10000)
                        , 0
                        , RoundingMode.HALF_UP)
                        .toString();
                migrationScope.put("tableRowTotal", "约" + formattedValue + "万行");
            } else {
                migrationScope.put("tableRowTotal", rowTotal + "行");
            }
            // The size total is treated as bytes and shown in MB with two decimals, e.g. 3145728
            // becomes 3.00 MB.
            migrationScope.put("tableSizeTotal", new BigDecimal(tableSizeTotalArr[0]).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP) + " MB");
            migrationStrategyVo.setMigrationScope(migrationScope);

            // Collects one entry per object type, except a TABLE type with both incompatible and
            // conversion rows, which gets two entries that are merged later.
            List<TechnicalCompatibilityAnalysis> technicalCompatibilityAnalysisList = new ArrayList<>();

            // 获取所有对象分类及其数量
            Map<String, Long> typeCountMap = migrationTmpList.stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                    .collect(Collectors.groupingBy(
                            MigrationTmp::getType, // 按对象分类分组
                            Collectors.counting()     // 统计每组的数量
                    ));

            // Types come from the object rows, where SCHEMA is not excluded, and each total is the
            // raw row count per type; a type present only among the compatibility rows produces no
            // entry.
            for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                long total = entry.getValue();

                // 该类型没有不兼容或需转换的对象，视为完全兼容
                if (!incompatibleObjectTypeCountMap.containsKey(entry.getKey()) && !incompatibleConversionObjectTypeCountMap.containsKey(entry.getKey())) {
                    // Status 0 marks a fully compatible type, with every text field set to the
                    // word for none and zero adjustments.
                    TechnicalCompatibilityAnalysis detail = new TechnicalCompatibilityAnalysis();
                    detail.setObjectClassification(entry.getKey());
                    detail.setTotalNumber(total);
                    detail.setIncompatibleCount(0L);
                    detail.setCompatibilityStatus(0);
                    detail.setMainIssue("无");
                    detail.setErrorReason("无");
                    detail.setAdjustmentNumber(0L);
                    detail.setAnalysisAndSuggestions("无");
                    technicalCompatibilityAnalysisList.add(detail);
                    continue;
                }

                // 2. 获取指定对象类型的数量 - 处理null值
                List<MigrationCompatibleTempVo> incompatibleCount = incompatibleObjectTypeCountMap
                        .getOrDefault(entry.getKey(), new ArrayList<>());
                // Defaulting to empty lists lets the size and isEmpty checks below work for a type
                // found in only one of the two maps.
                List<MigrationCompatibleTempVo> conversionCount = incompatibleConversionObjectTypeCountMap.getOrDefault(entry.getKey(), new ArrayList<>());


                // Only a TABLE type with both kinds of rows takes this branch and emits two
                // entries, one with status 2 and one with status 1; every other case builds a
                // single entry in the else branch.
                if (MigrationEnum.TABLE.name().equals(entry.getKey()) && !incompatibleCount.isEmpty() && !conversionCount.isEmpty()) {

                    if (!incompatibleCount.isEmpty()) {
                        // 创建第一个 TechnicalCompatibilityAnalysis 对象（无此对象部分）
                        TechnicalCompatibilityAnalysis incompatibleDetail = new TechnicalCompatibilityAnalysis();
                        // Status 2 pairs with the main issue meaning no such object, and the
                        // adjustment number equals the incompatible count.
                        incompatibleDetail.setObjectClassification(entry.getKey());
                        incompatibleDetail.setTotalNumber(total);
                        incompatibleDetail.setIncompatibleCount(incompatibleCount.size());
                        incompatibleDetail.setCompatibilityStatus(2);
                        incompatibleDetail.setMainIssue("无此对象");
                        incompatibleDetail.setAdjustmentNumber(incompatibleCount.size());
                        // Compatible info strings pass through extractIncompatibleType, null
                        // strings and null results are dropped, and the remaining values are
                        // counted per result.
                        Map<String, Long> incompatibleTypeCountMap = incompatibleCount.stream()
                                .filter(Objects::nonNull)
                                .filter(item -> item.getConversion().equals(0))
                                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                .filter(Objects::nonNull) // 过滤空值错误码
                                .map(this::extractIncompatibleType)
                                .filter(Objects::nonNull) // 过滤非法类型
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                        // Picks the value with the highest count; when counts tie, the winner is
                        // whichever entry the HashMap yields first.
                        String mostFrequentType = incompatibleTypeCountMap.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        // The reason reads as object X does not support the picked type.
                        incompatibleDetail.setErrorReason("对象:" + entry.getKey() + ",不支持 " + mostFrequentType + " 类型");
                        incompatibleDetail.setAnalysisAndSuggestions("请手动调整，采用用其它对象");
                        technicalCompatibilityAnalysisList.add(incompatibleDetail);
                    }

                    // Status 1 pairs with the main issue meaning syntax conversion is needed, with
                    // adjustment equal to the conversion count.
                    if (!conversionCount.isEmpty()) {
                        // 创建第二个 TechnicalCompatibilityAnalysis 对象（需要进行语法转换部分）
                        TechnicalCompatibilityAnalysis conversionDetail = new TechnicalCompatibilityAnalysis();
                        conversionDetail.setObjectClassification(entry.getKey());
                        conversionDetail.setTotalNumber(total);
                        conversionDetail.setIncompatibleCount(conversionCount.size());
                        conversionDetail.setCompatibilityStatus(1);
                        conversionDetail.setMainIssue("需要进行语法转换");
                        conversionDetail.setAdjustmentNumber(conversionCount.size());
                        Map<String, Long> conversionTypeCountMap = conversionCount.stream()
                                .filter(Objects::nonNull)
                                .filter(item -> item.getConversion().equals(1))
                                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                .filter(Objects::nonNull) // 过滤空值错误码
                                .map(this::extractIncompatibleType)
                                .filter(Objects::nonNull) // 过滤非法类型
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                        // Same most-frequent selection, this time over the conversion rows.
                        String mostFrequentType = conversionTypeCountMap.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        // The reason reads as object X, the picked type needs syntax conversion.
                        conversionDetail.setErrorReason("对象:" + entry.getKey() + "," + mostFrequentType + "类型需要进行语法转换");
                        conversionDetail.setAnalysisAndSuggestions("字段类型需转换");
                        technicalCompatibilityAnalysisList.add(conversionDetail);
                    }


                } else {
                    // Compatible is total minus the incompatible list size when that list has
                    // entries, else minus the conversion list size; e.g. VIEW total 10 with 2
                    // incompatible and 3 conversion rows gives 8.
                    long compatible = 0;
                    if (incompatibleCount.isEmpty()) {
                        compatible = total - conversionCount.size();
                    } else {
                        compatible = total - incompatibleCount.size();
                    }
                    // 创建 TechnicalCompatibilityAnalysis 对象
                    TechnicalCompatibilityAnalysis detail = new TechnicalCompatibilityAnalysis();
                    detail.setObjectClassification(entry.getKey());
                    detail.setTotalNumber(total);
                    // Only the incompatible list size is stored as the count here, even though the
                    // adjustment number below adds both lists.
                    detail.setIncompatibleCount(incompatibleCount.size());

                    // 判断兼容状态
                    if (total == compatible) {
                        detail.setCompatibilityStatus(0);
                        detail.setMainIssue("无");
                        detail.setErrorReason("无");
                        detail.setAdjustmentNumber(0l);
                        detail.setAnalysisAndSuggestions("无");
                    } else if (incompatibleCount.size() > conversionCount.size()) {
                        detail.setCompatibilityStatus(2);
                        detail.setMainIssue("无此对象");
                        detail.setAdjustmentNumber(incompatibleCount.size() + conversionCount.size());
                        Map<String, Long> incompatibleTypeCountMap = incompatibleCount.stream()
                                .filter(Objects::nonNull)
                                .filter(item -> item.getConversion().equals(0))
                                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                .filter(Objects::nonNull) // 过滤空值错误码
                                .map(this::extractIncompatibleType)
                                .filter(Objects::nonNull) // 过滤非法类型
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                        String mostFrequentType = incompatibleTypeCountMap.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        detail.setErrorReason("对象:" + entry.getKey() + ",不支持 " + mostFrequentType + " 类型");
                        detail.setAnalysisAndSuggestions("请手动调整，采用用其它对象");
                    } else {
                        detail.setCompatibilityStatus(1);
                        detail.setAdjustmentNumber(incompatibleCount.size() + conversionCount.size());
                        // A TABLE reaching this point has only one kind of row, and its reason
                        // names a column type the same way as above, whereas other types get a
                        // reason built from analyzeErrorLogs.
                        if (MigrationEnum.TABLE.name().equals(entry.getKey())) {
                            Map<String, Long> conversionTypeCountMap = conversionCount.stream()
                                    .filter(Objects::nonNull)
                                    .filter(item -> item.getConversion().equals(1))
                                    .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                    .filter(Objects::nonNull) // 过滤空值错误码
                                    .map(this::extractIncompatibleType)
                                    .filter(Objects::nonNull) // 过滤非法类型
                                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                            String mostFrequentType = conversionTypeCountMap.entrySet().stream()
                                    .max(Map.Entry.comparingByValue())
                                    .map(Map.Entry::getKey)
                                    .orElse(null);

                            detail.setErrorReason("对象:" + entry.getKey() + "," + mostFrequentType + "类型需要进行语法转换");
                            detail.setMainIssue("需要进行语法转换");
                            detail.setAnalysisAndSuggestions("字段类型需转换");
                        } else {
                            // 4. 提取所有兼容性信息
                            List<String> errorLogs = conversionCount.stream()
                                    .filter(Objects::nonNull)
                                    .filter(item -> item.getConversion().equals(1))
                                    .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                    .collect(Collectors.toList());
                            // 5. 调用分析方法
                            Map<String, Object> result = analyzeErrorLogs(errorLogs);

                            // 6. 输出结果
                            String mostFrequentErrorCode = (String) result.get("mostFrequentErrorCode");
                            // The value under mostFrequentErrorCode is cast to String, so the map
                            // must hold a String or null under that key.
                            detail.setErrorReason("对象:" + entry.getKey() + "," + mostFrequentErrorCode);

                            detail.setMainIssue("需要进行语法转换");
                            detail.setAnalysisAndSuggestions("请确定SQL命令是否正确");
                        }

                    }

                    // Exactly one entry is added per type in this branch.
                    technicalCompatibilityAnalysisList.add(detail);
                }
            }

            // 按 objectClassification 分组
            List<TechnicalCompatibilityAnalysis> mergedDetails = technicalCompatibilityAnalysisList.stream()
                    .collect(Collectors.groupingBy(
                            TechnicalCompatibilityAnalysis::getObjectClassification,
                            Collectors.reducing(
                                    new TechnicalCompatibilityAnalysis(),
                                    (detail1, detail2) -> {
                                        // 如果是第一个元素，直接返回
                                        if (detail1.getObjectClassification() == null) {
                                            // The identity object has no classification, so the
                                            // first entry of each group passes through unchanged
                                            // and a type with a single entry comes out as is.
                                            return detail2;
                                        }
                                        // A fresh object is built so neither input is changed; the
                                        // total comes from the first entry while the adjustment
                                        // and incompatible counts add up, e.g. TABLE entries with
                                        // 3 and 5 give 8 for each.
                                        TechnicalCompatibilityAnalysis merged = new TechnicalCompatibilityAnalysis();
                                        merged.setObjectClassification(detail1.getObjectClassification());
                                        merged.setTotalNumber(detail1.getTotalNumber());
                                        merged.setAdjustmentNumber(detail1.getAdjustmentNumber() + detail2.getAdjustmentNumber());
                                        merged.setIncompatibleCount(detail1.getIncompatibleCount() + detail2.getIncompatibleCount());
                                        // For TABLE the text fields and status come from the
                                        // no-such-object entry when either input has one,
                                        // otherwise from the first input.
                                        if (MigrationEnum.TABLE.name().equals(detail1.getObjectClassification())) {
                                            // 检查是否有 "无此对象"，如果有则优先保留，否则保留第一个对象的信息
                                            if (!"无此对象".equals(detail1.getMainIssue()) && !"无此对象".equals(detail2.getMainIssue())) {
                                                merged.setMainIssue(detail1.getMainIssue());
                                                merged.setErrorReason(detail1.getErrorReason());
                                                merged.setAnalysisAndSuggestions(detail1.getAnalysisAndSuggestions());
                                                merged.setCompatibilityStatus(detail1.getCompatibilityStatus());
                                            } else {
                                                // 优先保留 "无此对象" 的信息
                                                TechnicalCompatibilityAnalysis incompatibleDetail1 = "无此对象".equals(detail1.getMainIssue()) ? detail1 : detail2;
                                                TechnicalCompatibilityAnalysis otherDetail = "无此对象".equals(detail1.getMainIssue()) ? detail2 : detail1;

                                                merged.setMainIssue(incompatibleDetail1.getMainIssue());
                                                merged.setErrorReason(incompatibleDetail1.getErrorReason());
                                                merged.setAnalysisAndSuggestions(incompatibleDetail1.getAnalysisAndSuggestions());
                                                merged.setCompatibilityStatus(incompatibleDetail1.getCompatibilityStatus());
                                                merged.setAdjustmentNumber(incompatibleDetail1.getAdjustmentNumber() + otherDetail.getAdjustmentNumber());
                                            }
                                        } else {
                                            // Only TABLE can reach the combiner with two real
                                            // entries, since the loop adds one entry per other
                                            // type, so this path just copies the first entry's
                                            // text.
                                            merged.setMainIssue(detail1.getMainIssue());
                                            merged.setErrorReason(detail1.getErrorReason());
                                            merged.setAnalysisAndSuggestions(detail1.getAnalysisAndSuggestions());
                                            merged.setCompatibilityStatus(detail1.getCompatibilityStatus());
                                        }


                                        return merged;
                                    }
                            )
                    ))
                    .values() // 获取合并后的 Map 的所有值
                    .stream()
                    .filter(detail -> detail.getObjectClassification() != null) // 过滤掉初始的空对象
                    .collect(Collectors.toList());

            // 将合并后的结果设置到 migrationStrategyVo 中
            migrationStrategyVo.setTechnicalCompatibilityAnalysisList(mergedDetails);

            // Step 1: 过滤掉 compatibilityStatus 为 0 的记录
            List<TechnicalCompatibilityAnalysis> filteredList = technicalCompatibilityAnalysisList.stream()
                    .filter(item -> item.getCompatibilityStatus() != 0)
                    .collect(Collectors.toList());

            // Step 2: 按 objectClassification 进行分组
            List<TechnicalCompatibilityAnalysis> tableTypeList = new ArrayList<>();
            // Ranking reads the unmerged list with status 0 removed, so a TABLE type with both
            // kinds of rows contributes its status 2 and status 1 entries separately.
            List<TechnicalCompatibilityAnalysis> otherTypeList = new ArrayList<>();
            // 按是否为 TABLE 分类
            for (TechnicalCompatibilityAnalysis analysis : filteredList) {
                if (MigrationEnum.TABLE.name().equals(analysis.getObjectClassification())) {
                    tableTypeList.add(analysis);
                } else {
                    otherTypeList.add(analysis);
                }
            }

            // Step 3: 对于 objectClassification 为 "TABLE" 的记录，特殊处理
            List<TechnicalCompatibilityAnalysis> tableTopRisks = new ArrayList<>();
            // 3.1：选出 mainIssue 为 "无此对象" 的前三个，按 incompatibleCount 排序
            List<TechnicalCompatibilityAnalysis> tableIncompatible = tableTypeList.stream()
                    .filter(item -> "无此对象".equals(item.getMainIssue()))
                    .sorted((a, b) -> Long.compare(b.getIncompatibleCount(), a.getIncompatibleCount()))
                    .limit(3)
                    .collect(Collectors.toList());

            // 3.2：选出 mainIssue 为 "需要进行语法转换" 的前两个，按 adjustmentNumber 排序
            List<TechnicalCompatibilityAnalysis> tableSyntaxError = tableTypeList.stream()
                    .filter(item -> "需要进行语法转换".equals(item.getMainIssue()))
                    .sorted((a, b) -> Long.compare(b.getAdjustmentNumber(), a.getAdjustmentNumber()))
                    .limit(2)
                    .collect(Collectors.toList());

            // The unmerged list holds at most one TABLE entry per main issue, so at most two table
            // risks come first: the no-such-object one, then the syntax one.
            tableTopRisks.addAll(tableIncompatible);
            tableTopRisks.addAll(tableSyntaxError);

            // Step 4: 对于 objectClassification 不为 "TABLE" 的记录，按风险等级排序
            List<TechnicalCompatibilityAnalysis> otherTopRisks = otherTypeList.stream()
                    .sorted((a, b) -> {
                        // 获取 Top5RiskType
                        String riskTypeA = getRiskType(a.getMainIssue());
                        // Sorting is by the priority number from getRiskTypePriority, lowest
                        // first, for the risk type that getRiskType derives from each main issue.
                        String riskTypeB = getRiskType(b.getMainIssue());

                        // 按模块优先级排序
                        int typePriorityA = getRiskTypePriority(riskTypeA);
                        int typePriorityB = getRiskTypePriority(riskTypeB);

                        if (typePriorityA != typePriorityB) {
                            return Integer.compare(typePriorityA, typePriorityB);
                        }

                        // 若优先级相同，按细分规则排序
                        // 对象不兼容按 incompatibleCount 降序
                        if ("对象不兼容".equals(riskTypeA)) {
                            // Among equal priorities, object-incompatible risks sort by
                            // incompatible count and syntax-error risks by adjustment number, both
                            // descending; any other type keeps its stream order.
                            return Long.compare(b.getIncompatibleCount(), a.getIncompatibleCount());
                        } else if ("语法错误".equals(riskTypeA)) {
                            // 语法错误按 adjustmentNumber 降序
                            return Long.compare(b.getAdjustmentNumber(), a.getAdjustmentNumber());
                        }
                        // 默认不排序
                        return 0;
                    })
                    .limit(5 - tableTopRisks.size()) // 补充到总共 5 条
                    .collect(Collectors.toList());

            // Step 5: 合并两部分结果
            List<TechnicalCompatibilityAnalysis> allTopRisks = new ArrayList<>();
            // Other types fill the slots left after the table risks, e.g. two table risks leave
            // three.
            allTopRisks.addAll(tableTopRisks);
            allTopRisks.addAll(otherTopRisks);

            // 限制总数为 5
            if (allTopRisks.size() > 5) {
                // Cuts the list to five entries as a safeguard; subList returns a view backed by
                // the combined list.
                allTopRisks = allTopRisks.subList(0, 5);
            }

            List<RiskWarning> riskWarningList = new ArrayList<>();
            for (TechnicalCompatibilityAnalysis analysis : allTopRisks) {
                RiskWarning riskWarning = new RiskWarning();
                // The risk type is derived again from the main issue so that the label and the
                // impact level match the sort order used above.
                String riskType = getRiskType(analysis.getMainIssue());
                riskWarning.setTop5RiskType(riskType);
                // Impact is high for object incompatibility, medium for syntax errors and low for
                // any other risk type.
                if ("对象不兼容".equals(riskType)) {
                    riskWarning.setImpactLevel("高");
                } else if ("语法错误".equals(riskType)) {
                    riskWarning.setImpactLevel("中");
                } else {
                    riskWarning.setImpactLevel("低");
                }
                riskWarning.setErrorReason(analysis.getErrorReason());
                riskWarning.setAnalysisAndSuggestions(analysis.getAnalysisAndSuggestions());
                riskWarningList.add(riskWarning);
            }
            migrationStrategyVo.setRiskWarningList(riskWarningList);

            // 磁盘建议：总表大小（tableSizeTotalArr[0]）换算成 MB → 乘以倍率 1.5（如 1.5 倍）
            // 假设 tableSizeTotalArr[0] 是字节数，除以 (1024*1024) 转 MB，再乘以 1.5 得到建议磁盘空间

            migrationStrategyVo.setDiskSuggestions(new BigDecimal(tableSizeTotalArr[0]).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(1.5)));

            // 内存建议：最大表行数（maxTableRowCountArr[0]）按单行 40 Byte → 乘除换算成 GB
            // 公式：最大表行数 × 40 Byte（每行字节数） ÷ 1024³ Byte/GB → 保留2位小数
            if (maxTableRowCountArr[0] > 0) {
                // E.g. 10,000,000 rows × 40 = 400,000,000 bytes, divided by 1073741824 gives 0.37
                // after rounding half up; the int product 1024³ still fits in an int.
                BigDecimal memorySuggestion = BigDecimal.valueOf(maxTableRowCountArr[0])
                        .multiply(BigDecimal.valueOf(40)) // 单行字节数
                        .divide(BigDecimal.valueOf(1024 * 1024 * 1024), 2, RoundingMode.HALF_UP); // 字节转GB，保留2位小数
                migrationStrategyVo.setMemorySuggestions(memorySuggestion);
            } else {
                // Zero is also the result when every table row count is zero.
                migrationStrategyVo.setMemorySuggestions(BigDecimal.ZERO); // 无表数据时设为0
            }


            return ResultResponse.success(migrationStrategyVo);
        } catch (Exception e) {
            // The id and the stack trace go to the log, while the caller only receives the generic
            // message asking to retry later.
            log.error("获取迁移策略失败，assessmentId={}", assessmentId, e);
            return ResultResponse.failed("系统异常，请稍后重试");
        }
    }


    /**
     * Resolves the JDBC driver jar on disk that both batch-insert methods pass to DbPoolManager.
     */
    /**
     * Supplies driver class, URL, user and password for the pooled data source used by the batch
     * inserts.
     */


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


    /**
     * Used for primary-key lookups of the assessment row, which every public method does before
     * anything else.
     */
    /**
     * Holds live progress keyed by assessment ID. It is consulted before the database, so an entry
     * here overrides the stored status.
     */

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


    /**
     * Runs the queries that take temporary table names as arguments, so the report can read the
     * per-assessment temp tables.
     */

    /**
     * Assembles four sections: init params, per-schema database stats, table stats and
     * compatibility analysis. Counters are accumulated across all flagged schemas in one pass.
     * source and migrationAssessment are dereferenced directly, so both must be non-null.
     */
    private DatabaseOverview buildOverview(MigrationAssessment migrationAssessment, RaDataSource source, List<MigrationTmp> migrationTmpList, String tempTableName, String compatibleTempTableName) {
        DatabaseOverview overview = new DatabaseOverview();

        // 1. 设置初始化参数
        List<InitParam> initParams = Arrays.asList(
                new InitParam("连接信息", source.getAddress() + ":" + source.getPort() + "@" + source.getUserName()),
                new InitParam(source.getDatabaseType() + "版本", source.getDatabaseVersion()),
                new InitParam("客户端字符集", migrationAssessment.getCharacterSetClient()),
                new InitParam("是否大小写敏感", migrationAssessment.getCaseSensitive())
        );
        // Connection text is address:port@user, for example host:5138@admin; values are taken
        // as-is from the data source and assessment.
        overview.setInitParams(initParams);

        // 2. 设置数据库统计信息
        DatabaseStats databaseStats = new DatabaseStats();

        // 给对象分组
        Map<Long, List<MigrationTmp>> groupedByParentId = migrationTmpList.stream()
                .filter(migrationTmp -> migrationTmp.getSchemaId() != null)
                .collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        // Schema rows are the parents; their id is matched against the schemaId of other rows in
        // groupedByParentId, which drops any row with a null schemaId.
        List<MigrationTmp> schemaList = migrationTmpList.stream()
                .filter(migrationTmp -> MigrationEnum.SCHEMA.name().equals(migrationTmp.getType()) && migrationTmp.getSchemaTag())
                .collect(Collectors.toList());

        // 创建数据库信息列表
        List<DatabaseInfo> databases = new ArrayList<>();
        // Gets one entry per schema and object type; entries for the same type across schemas are
        // summed into mergedDetails later.
        List<CompatibilityDetail> details = new ArrayList<>();
        // 计算统计值
        int totalSchemaObjectNum = 0, normalTableNum = 0;
        // Row, size and special-table counters are long because they sum over every schema; only
        // the object counts are int.
        long totalTableRows = 0L, totalTableSize = 0L, largeQuantityTableNum = 0, bigColumnTableNum = 0, partitionTableNum = 0, incompatibleObjectNum = 0,
                totalSchemaObjectSize = 0L;

        // 统计兼容性信息
        List<MigrationTmp> incompatibleList = migrationAssessmentCustomMapper.selectCompatibleInfoBySchema(tempTableName, compatibleTempTableName);

        // 检查是否有不兼容对象
        int checkedIncompatibleObject = migrationAssessmentCustomMapper.checkIncompatibleObject(compatibleTempTableName);

        // Incompatible rows are keyed by source schema name, not id, so the lookup below uses
        // info.getSrcSchemaName(); one object may appear in several rows.
        Map<String, List<MigrationTmp>> srcSchemaObjectNum = incompatibleList
                .stream().collect(Collectors.groupingBy(MigrationTmp::getSrcSchemaName));

        // Each pass adds this schema's share to every running total and appends one DatabaseInfo
        // row.
        for (MigrationTmp info : schemaList) {
            // 处理这个schema下的对象
            int schemaObjectNum = 0;
            // Only object-assessment rows count as schema objects; big-table, partition and
            // table-space rows are handled separately below.
            List<MigrationTmp> tmpList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType())).collect(Collectors.toList());
            // A schema with no object rows adds no compatibility details or object counts, but its
            // size and special-table counts below are still added.
            if (CollectionUtil.isNotEmpty(tmpList)) {
                // Counts rows per type, e.g. three TABLE rows and one VIEW row give {TABLE=3,
                // VIEW=1}; the filter repeats the one used for tmpList.
                Map<String, Long> typeCountMap = tmpList.stream()
                        .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                        .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));

                // 1. 先获取当前 schema 的原始数据列表
                List<MigrationTmp> objectNumOrDefault = srcSchemaObjectNum
                        .getOrDefault(info.getSrcSchemaName(), Collections.emptyList());

                // 2. 按 SrcObjectName 去重，保留第一个元素
                List<MigrationTmp> uniqueByNameList = objectNumOrDefault.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toMap(
                                        MigrationTmp::getSrcObjectName,  // 以名称为 Key
                                        Function.identity(),             // Value 为元素本身
                                        (existing, replacement) -> existing // 若 Key 重复，保留已存在的元素（即第一个）
                                ),
                                map -> new ArrayList<>(map.values())      // 收集 Map 的值为新的 List
                        ));

                // 3. 对去重后的列表按 type 统计数量
                Map<String, Long> incompatibleObjectTypeCountMap = uniqueByNameList.stream()
                        .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));
                // Adds the number of distinct incompatible object names in this schema. Rows T1,
                // T1 and V1 reduce to T1 and V1, adding 2. Names are deduplicated regardless of
                // type, so a name shared by two types counts once, under the type of the first
                // row.
                incompatibleObjectNum = incompatibleObjectNum + incompatibleObjectTypeCountMap.values().stream().mapToLong(Long::longValue).sum();
                // Builds one detail per type that exists in this schema. A type that appears only
                // among the incompatible rows gets no detail here.
                for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                    // 为每个兼容项创建CompatibilityDetail
                    long total = entry.getValue();
                    if (incompatibleObjectTypeCountMap.containsKey(entry.getKey())){
                        long incompatibleCount = incompatibleObjectTypeCountMap.get(entry.getKey());
                        // Example: 10 tables with 3 incompatible names give a compatible count of
                        // 7.
                        long compatibleCount = total - incompatibleCount;
                        details.add(createCompatibilityDetail(entry.getKey(), total, compatibleCount, incompatibleCount));
                    }else {
                        // A type with no incompatible rows is counted as fully compatible.
                        details.add(createCompatibilityDetail(entry.getKey(), total, total, 0L));
                    }
                }

                // Rows other than SCHEMA raise both the per-schema and the global object counts;
                // TABLE rows also add their row count and size.
                for (MigrationTmp obj : tmpList) {
                    if (!"SCHEMA".equals(obj.getType())) {
                        schemaObjectNum++;
                        totalSchemaObjectNum++;
                    }
                    if ("TABLE".equals(obj.getType())) {
                        normalTableNum++;
                        // getTableRow and getTableSize are unboxed or converted directly, so TABLE
                        // rows must carry both values.
                        totalTableRows += obj.getTableRow();
                        totalTableSize += obj.getTableSize().longValue();
                    }
                }
            }
            // 更新总计
            long occ = info.getOccupiesSpace() == null ? 0L : info.getOccupiesSpace().longValue();
            // The schema's own occupiesSpace, with null taken as 0, is the size shown per schema
            // and summed into the total.
            totalSchemaObjectSize += occ;

            // 计算大字段个数
            List<MigrationTmp> tmpBigColumnList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> migrationTmp.getBigColumnStatus() == 1).collect(Collectors.toList());
            // Counts children of any assessment type whose bigColumnStatus is 1, so one table may
            // be counted here and also as a big or partition table.
            if (CollectionUtil.isNotEmpty(tmpBigColumnList)) {
                bigColumnTableNum = bigColumnTableNum + tmpBigColumnList.size();
            }

            // 计算大数据量
            List<MigrationTmp> tmpBigList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType())).collect(Collectors.toList());
            // Big-table rows add to the big-table count and also to the overall row and size
            // totals.
            if (CollectionUtil.isNotEmpty(tmpBigList)) {
                largeQuantityTableNum = largeQuantityTableNum + tmpBigList.size();
                totalTableRows += tmpBigList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                totalTableSize += tmpBigList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }

            // 计算分区表
            List<MigrationTmp> tmpPartitionList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpPartitionList)) {
                partitionTableNum = partitionTableNum + tmpPartitionList.size();
                totalTableRows += tmpPartitionList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                // Sums the byte sizes before the conversion below.
                totalTableSize += tmpPartitionList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }
            tmpPartitionList.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    // Overwrites the partition row's size with megabytes in place; for example,
                    // 5,242,880 becomes 5.00.
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
            });
            // Shows the schema size as a megabyte string; for example, occ=3,145,728 gives
            // "3.00Mb".
            databases.add(createDatabaseInfo(info.getSrcSchemaName(), schemaObjectNum, new BigDecimal(occ)
                    .divide(new BigDecimal(1024 * 1024),2, RoundingMode.HALF_UP)+"Mb", info.getCharacterSet(), info.getSortingRules()));
        }

        // Merges details by object type. The reduction starts from an empty CompatibilityDetail;
        // the first real detail replaces it, and later ones are summed into a new object. For
        // example, TABLE (10,7,3) plus TABLE (4,4,0) gives (14,11,3). The result order follows the
        // map's iteration order, not the order of input.
        List<CompatibilityDetail> mergedDetails = details.stream()
                .collect(Collectors.groupingBy(
                        CompatibilityDetail::getObjectType, // 按兼容项分组
                        Collectors.reducing(
                                new CompatibilityDetail(), // 初始值（空对象）
                                (detail1, detail2) -> {
                                    // An identity whose objectType is null means nothing has been
                                    // merged yet, so the other side is taken unchanged.
                                    if (detail1.getObjectType() == null) {
                                        return detail2;
                                    }
                                    // A new object is built instead of mutating detail1, so the
                                    // shared identity instance is never altered.
                                    CompatibilityDetail merged = new CompatibilityDetail();
                                    merged.setObjectType(detail1.getObjectType());
                                    merged.setObjectCount(detail1.getObjectCount() + detail2.getObjectCount());
                                    merged.setCompatibleCount(detail1.getCompatibleCount() + detail2.getCompatibleCount());
                                    merged.setIncompatibleCount(detail1.getIncompatibleCount() + detail2.getIncompatibleCount());
                                    return merged;
                                }
                        )
                ))
                .values() // 提取所有聚合结果
                .stream()
                .filter(detail -> detail.getObjectType() != null) // 过滤掉空对象
                .collect(Collectors.toList());

        databaseStats.setDatabases(databases);
        // The total row reuses the DatabaseInfo shape, with empty character set and sorting rules.
        databaseStats.setTotal(createDatabaseInfo("总计", totalSchemaObjectNum, new BigDecimal(totalSchemaObjectSize)
                .divide(new BigDecimal(1024 * 1024),2, RoundingMode.HALF_UP)+"Mb", "", ""));
        // User and role stats come from the full row list, not from the per-schema grouping.
        databaseStats.setUserRoleStats(buildUserRoleStats(migrationTmpList));
        overview.setDatabaseStats(databaseStats);

        // 3. 设置表统计信息
        TableStats tableStats = new TableStats();
        // tableCount covers only TABLE rows of the object type, while totalRows and totalSize also
        // include big-table and partition rows.
        tableStats.setTableCount(normalTableNum);
        // Concatenation turns the long into a plain decimal string.
        tableStats.setTotalRows(totalTableRows + "");
        tableStats
                .setTotalSize(
                        new BigDecimal(totalTableSize).divide(new BigDecimal(1024 * 1024),2, RoundingMode.HALF_UP) + "Mb");

        SpecialTableStats specialTables = new SpecialTableStats();
        // Special-table counts are passed as strings; a big-column count can overlap with the
        // other two.
        specialTables.setBigDataTableCount(String.valueOf(largeQuantityTableNum));
        specialTables.setPartitionTableCount(String.valueOf(partitionTableNum));
        specialTables.setBigColumnTableCount(String.valueOf(bigColumnTableNum));
        tableStats.setSpecialTables(specialTables);

        overview.setTableStats(tableStats);

        // 4. 设置兼容性分析
        CompatibilityAnalysis compatibility = new CompatibilityAnalysis();
        compatibility.setTotalObjects(totalSchemaObjectNum);
        // Example: 50 objects with 5 distinct incompatible names give 45 compatible.
        long compatibleObjectNum = totalSchemaObjectNum - incompatibleObjectNum;
        compatibility.setCompatibleObjects((int) compatibleObjectNum);
        compatibility.setIncompatibleObjects((int) incompatibleObjectNum);

        // With no objects the rate is 100. Otherwise the double ratio is scaled by 100 and
        // truncated to two places: 45/50 gives 90.00, and 2/3 gives 66.66, not 66.67, because the
        // rounding mode is DOWN.
        BigDecimal compatibleRate = totalSchemaObjectNum == 0
                ? BigDecimal.valueOf(100)
                : (BigDecimal.valueOf((double) compatibleObjectNum / totalSchemaObjectNum))
                .multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.DOWN);

        compatibility.setCompatibilityRate(compatibleRate + "%");
        // Passes the mapper's integer result through unchanged as the incompatible-table flag.
        compatibility.setHasIncompatibleTable(checkedIncompatibleObject);
        // Uses the type-merged details, so each object type appears once across all schemas.
        compatibility.setDetails(mergedDetails);
        overview.setCompatibility(compatibility);

        return overview;
    }

    /**
     * Builds one DatabaseProfile per flagged schema, in schemaList order. Four lookup lists are
     * fetched once before the loop and grouped by schemaId, so each schema needs only map lookups.
     */
    private List<DatabaseProfile> buildProfile(List<MigrationTmp> migrationTmpList, String tempTableName, String compatibleTempTableName) {
        List<DatabaseProfile> profiles = new ArrayList<>();

        // 给对象分组
        Map<Long, List<MigrationTmp>> groupedByParentId = migrationTmpList.stream()
                .filter(migrationTmp -> migrationTmp.getSchemaId() != null)
                .collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        List<MigrationTmp> schemaList = migrationTmpList.stream()
                .filter(migrationTmp -> MigrationEnum.SCHEMA.name().equals(migrationTmp.getType()) && migrationTmp.getSchemaTag())
                .collect(Collectors.toList());
        // Compatibility rows for both temp tables are grouped by schemaId, unlike buildOverview,
        // which groups by schema name.
        List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectCompatibleTempList(tempTableName, compatibleTempTableName, null);
        Map<Long, List<MigrationCompatibleTempVo>> compatibleGroupedBySchemaId = tempVoList.stream().collect(Collectors.groupingBy(MigrationCompatibleTempVo::getSchemaId));

        // Partition and big-table rows are read from the temp table through the mapper, not taken
        // from migrationTmpList.
        List<MigrationTmp> partitionMigrationTmps = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, null, null, null, MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType());
        Map<Long, List<MigrationTmp>> partitionGroupedBySchemaId = partitionMigrationTmps.stream().collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        List<MigrationTmp> bigMigrationTmps = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, null, null, null, MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType());
        Map<Long, List<MigrationTmp>> bigGroupedBySchemaId = bigMigrationTmps.stream().collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        // Big-column rows carry a comma-joined bigColumnStr that is split per table below.
        List<MigrationTmp> migrationBigColumnTmpList = migrationAssessmentCustomMapper.selectBigColumnInfo(tempTableName, null);
        Map<Long, List<MigrationTmp>> bigColumnGroupedBySchemaId = migrationBigColumnTmpList.stream().collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        for (MigrationTmp info : schemaList) {
            DatabaseProfile profile = new DatabaseProfile();
            profile.setDatabaseName(info.getSrcSchemaName());

            // 1. 数据库数据对象统计
            List<MigrationTmp> tmpList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType())).collect(Collectors.toList());
            List<ObjectStat> objectStats = new ArrayList<>();
            // Object stats count object-assessment rows per type, so a schema without such rows
            // gets an empty list.
            if (CollectionUtil.isNotEmpty(tmpList)) {
                Map<String, Long> typeCountMap = tmpList.stream()
                        .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                        .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));
                for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                    objectStats.add(createObjectStat(entry.getKey(), entry.getValue()));
                }
            }
            profile.setObjectStats(objectStats);

            // 2. 大字段表统计
            List<BigFieldTable> bigFieldTables = new ArrayList<>();
            List<MigrationTmp> bySchemaIdOrDefault = bigColumnGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());
            // Converts sizes to megabytes in place and splits bigColumnStr on commas, e.g.
            // "CLOB,BLOB" becomes [CLOB, BLOB]; bigColumnStr must be non-null.
            bySchemaIdOrDefault.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
                tmp.setBigColumnList(Arrays.asList(tmp.getBigColumnStr().split(",")));
                });

            for (MigrationTmp bigMigrationTmp : bySchemaIdOrDefault) {
                BigFieldTable bigFieldTable = new BigFieldTable();
                bigFieldTable.setTableName(bigMigrationTmp.getSrcObjectName());
                // Row count and size become strings without units; the size is the already
                // converted megabyte value, and a null size becomes the text "null".
                bigFieldTable.setRowCount(String.valueOf(bigMigrationTmp.getTableRow()));
                bigFieldTable.setSpaceUsed(String.valueOf(bigMigrationTmp.getTableSize()));
                bigFieldTable.setBigFieldTypes(bigMigrationTmp.getBigColumnList());
                bigFieldTables.add(bigFieldTable);
            }
            profile.setBigFieldTables(bigFieldTables);

            // 3. 大数据量表统计
            List<BigDataTableStats> bigDataStatsList = new ArrayList<>();

            List<MigrationTmp> bigGroupedBySchemaIdOrDefault = bigGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());

            // Converts big-table sizes to megabytes in place before copying them; a null size
            // stays null.
            bigGroupedBySchemaIdOrDefault.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
            });
            for (MigrationTmp bigMigrationTmp : bigGroupedBySchemaIdOrDefault) {
                BigDataTableStats bigDataStats = new BigDataTableStats();
                bigDataStats.setTableName(bigMigrationTmp.getSrcObjectName());
                // Unlike the big-field section, row count and size are stored as values rather
                // than strings.
                bigDataStats.setRowCount(bigMigrationTmp.getTableRow());
                bigDataStats.setSpaceUsed(bigMigrationTmp.getTableSize());
                bigDataStatsList.add(bigDataStats);
            }
            profile.setBigDataTableStats(bigDataStatsList);

            // 4. 分区表统计
            List<PartitionTable> partitionTables = new ArrayList<>();

            List<MigrationTmp> partitionGroupedBySchemaIdOrDefault = partitionGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());

            // Partition sizes are converted the same way, in place, before formatting.
            partitionGroupedBySchemaIdOrDefault.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
            });

            for (MigrationTmp partitionMigrationTmp : partitionGroupedBySchemaIdOrDefault) {
                PartitionTable partitionTable = new PartitionTable();
                partitionTable.setTableName(partitionMigrationTmp.getSrcObjectName());
                // Row count gets a rows suffix and size gets "Mb", e.g. "1200行" and "5.00Mb".
                partitionTable.setRowCount(partitionMigrationTmp.getTableRow() + "行");
                partitionTable.setSpaceUsed(partitionMigrationTmp.getTableSize()+"Mb");
                partitionTable.setPartitionType(partitionMigrationTmp.getPartitionType());
                // Only the value 1 means a subpartition is present; getSubpartition and
                // getPartitionNum are unboxed, so both must be non-null.
                partitionTable.setHasSubPartition(partitionMigrationTmp.getSubpartition().intValue() == 1);
                partitionTable.setPartitionCount(partitionMigrationTmp.getPartitionNum().intValue());
                partitionTables.add(partitionTable);
            }
            profile.setPartitionTables(partitionTables);

            // 5. 不兼容对象统计
            List<IncompatibleObject> incompatibleObjects = new ArrayList<>();
            // Each compatibility row becomes its own IncompatibleObject with no deduplication, so
            // an object with several issues appears several times.
            List<MigrationCompatibleTempVo> compatibleTempVoList = compatibleGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());

            for (MigrationCompatibleTempVo migrationCompatibleTempVo : compatibleTempVoList) {
                IncompatibleObject incompatibleObject = new IncompatibleObject();
                incompatibleObject.setObjectType(migrationCompatibleTempVo.getType());
                incompatibleObject.setObjectName(migrationCompatibleTempVo.getSrcObjectName());
                incompatibleObject.setIncompatibilityDetails(migrationCompatibleTempVo.getCompatibleInfo());
                incompatibleObjects.add(incompatibleObject);
            }
            profile.setIncompatibleObjects(incompatibleObjects);

            // 6. 无效对象统计
            processInvalidObjectStat(profile, tmpList);

            // 7. 表空间统计
            List<MigrationTmp> tableSpaceList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_TABLE_SPACE_TYPE.getType())).collect(Collectors.toList());
            // Table-space rows are filtered from this schema's children by assessment type and
            // passed on together with the profile.
            processTableSpaceStat(profile, tableSpaceList);
            profiles.add(profile);
        }

        // Empty when no schema row is flagged.
        return profiles;
    }



  /**
   * Shadowed inside analyzeErrorLogs, whose loop variable is also named log.
   */

  // =============================================================================
  // 核心实现方法（非接口方法，供内部使用）
  // =============================================================================

  private void processInvalidObjectStat(
      DatabaseProfile profile, List<MigrationTmp> tmpList) {
    // An empty or null list leaves the profile's invalid-object list untouched rather than setting
    // an empty one.
    if (CollectionUtils.isEmpty(tmpList)) {
      return;
    }
    // Only rows whose valid status is exactly "INVALID" are counted, grouped by type; for example,
    // two invalid VIEW rows and one invalid TABLE row give VIEW=2 and TABLE=1. The grouping map is
    // a HashMap, so the order of the resulting stats is not fixed.
    Map<String, Long> statistic =
        tmpList.stream()
            .filter(item -> Objects.equals(item.getValidStatus(), "INVALID"))
            .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));

    // If no row is invalid, the profile is also left untouched.
    if (statistic.isEmpty()) {
      return;
    }
    List<ObjectStat> result = new ArrayList<>();
    for (Map.Entry<String, Long> entry : statistic.entrySet()) {
      ObjectStat objectStat = new ObjectStat();
      objectStat.setObjectType(entry.getKey());
      objectStat.setCount(entry.getValue());
      result.add(objectStat);
    }
    profile.setInValidObjects(result);
  }

  /**
   * Produces one TableSpaceStats per row in input order, with the occupied size run through
   * MemorySizeEnum.convert with unit B; an empty or null list leaves the profile unchanged.
   */
  private void processTableSpaceStat(DatabaseProfile profile, List<MigrationTmp> tableSpaceList) {
    if (CollectionUtils.isEmpty(tableSpaceList)) {
      return;
    }
    List<TableSpaceStats> result = new ArrayList<>();
    for (MigrationTmp migrationTmp : tableSpaceList) {
      TableSpaceStats stat = new TableSpaceStats();
      stat.setTableSpaceName(migrationTmp.getSrcObjectName());
      stat.setOccupiedSize(
          MemorySizeEnum.convert(migrationTmp.getTableSpaceOccupiesSpace(), MemorySizeEnum.B));
      stat.setDataFile(migrationTmp.getTableSpaceDataFile());
      result.add(stat);
    }
    profile.setTableSpaceStats(result);
  }

  /**
   * Every link in the overview chain (database stats, total, compatibility) must be non-null or
   * this throws. An object count of 120 becomes "120 个", and 5 incompatible objects become
   * "5个不兼容的数据库对象需要改写".
   */
  private ReportSummary buildSummary(DatabaseReport report) {
    ReportSummary summary = new ReportSummary();
    summary.setObjectScale(
        report.getOverview().getDatabaseStats().getTotal().getObjectCount() + " 个");
    summary.setSpaceUsed(report.getOverview().getDatabaseStats().getTotal().getSpaceUsed());
    summary.setCompatibilityRate(report.getOverview().getCompatibility().getCompatibilityRate());
    summary.setRewriteWorkload(
        report.getOverview().getCompatibility().getIncompatibleObjects() + "个不兼容的数据库对象需要改写");
    return summary;
  }

  // 辅助方法：创建数据库信息对象
  private DatabaseInfo createDatabaseInfo(
      String name, Integer count, String space, String charset, String collation) {
    DatabaseInfo db = new DatabaseInfo();
    db.setName(name);
    db.setObjectCount(count);
    db.setSpaceUsed(space);
    db.setCharset(charset);
    db.setCollation(collation);
    return db;
  }

  /**
   * 用户角色计数
   */
  private UserRoleStats buildUserRoleStats(List<MigrationTmp> migrationTmpList) {
    // Returns null, not zero counts, when the list is empty or no row has the user-role assessment
    // type, so callers must handle a missing result.
    if (CollectionUtils.isEmpty(migrationTmpList)) {
      return null;
    }
    Map<String, Long> statistic =
        migrationTmpList.stream()
            .filter(
                item ->
                    Objects.equals(item.getAssessmentType(), MigrationTypeEnum.USER_ROLE_TYPE.getType()))
            .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));
    if (CollectionUtils.isEmpty(statistic)) {
      return null;
    }
    UserRoleStats stats = new UserRoleStats();
    // Rows are grouped by their type string and matched against the enum constant names, so a type
    // spelled differently from USER or ROLE is ignored; for types USER, USER, ROLE this gives
    // userCount 2 and roleCount 1.
    stats.setUserCount(statistic.getOrDefault(AssessmentModuleEnum.USER.name(), 0L));
    stats.setRoleCount(statistic.getOrDefault(AssessmentModuleEnum.ROLE.name(), 0L));
    return stats;
  }

  private CompatibilityDetail createCompatibilityDetail(
      String type, long total, long compatible, long incompatible) {
    CompatibilityDetail detail = new CompatibilityDetail();
    detail.setObjectType(type);
    detail.setObjectCount(total);
    detail.setCompatibleCount(compatible);
    detail.setIncompatibleCount(incompatible);
    return detail;
  }

  /**
   * The status code depends on counts: total equal to compatible gives 0, more incompatible
   * records than conversion records gives 2, otherwise 1. For example, total 10, compatible 7,
   * three incompatible and one conversion record gives status 2 with an adjustment number of 3.
   */
  private TechnicalCompatibilityAnalysis createTechnicalCompatibilityDetail(
      String type,
      long total,
      long compatible,
      List<MigrationCompatibleTempVo> incompatible,
      List<MigrationCompatibleTempVo> conversionCount) {
    TechnicalCompatibilityAnalysis detail = new TechnicalCompatibilityAnalysis();
    detail.setObjectClassification(type);
    detail.setTotalNumber(total);
    detail.setIncompatibleCount(incompatible.size());
    // This test uses only total and compatible; the incompatible list size is still recorded above
    // even when this branch is taken.
    if (total == compatible) {
      // 兼容
      detail.setCompatibilityStatus(0);
      detail.setMainIssue("无");
      detail.setErrorReason("无");
      detail.setAdjustmentNumber(0L);
      detail.setAnalysisAndSuggestions("无");
    } else {
      // 不兼容
      if (incompatible.size() > conversionCount.size()) {
        // 没有迁移方案
        detail.setCompatibilityStatus(2);
        detail.setMainIssue("无此对象");
        detail.setAdjustmentNumber(incompatible.size());

        // 统计出现次数最多的不兼容类型
        Map<String, Long> typeCountMap =
            incompatible.stream()
                .filter(Objects::nonNull)
                .filter(item -> item.getConversion().equals(0))
                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                .filter(Objects::nonNull)
                .map(this::extractIncompatibleType)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        String mostFrequentType =
            typeCountMap.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
        detail.setErrorReason("不支持 " + mostFrequentType + " 类型");
        detail.setAnalysisAndSuggestions("请手动调整，采用用其它对象");
      } else {
        // 有迁移方案
        detail.setCompatibilityStatus(1);
        detail.setAdjustmentNumber(conversionCount.size());
        // Only TABLE gets an error reason derived from the conversion records with conversion 1;
        // other types leave the error reason unset.
        if ("TABLE".equals(type)) {
          Map<String, Long> typeCountMap =
              conversionCount.stream()
                  .filter(Objects::nonNull)
                  .filter(item -> item.getConversion().equals(1))
                  .map(MigrationCompatibleTempVo::getCompatibleInfo)
                  .filter(Objects::nonNull)
                  .map(this::extractIncompatibleType)
                  .filter(Objects::nonNull)
                  .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

          String mostFrequentType =
              typeCountMap.entrySet().stream()
                  .max(Map.Entry.comparingByValue())
                  .map(Map.Entry::getKey)
                  .orElse(null);
          detail.setErrorReason(mostFrequentType + "类型需要进行语法转换");
          detail.setMainIssue("需要进行语法转换");
          detail.setAnalysisAndSuggestions("字段类型需转换");
        } else {
          detail.setMainIssue("需要进行语法转换");
          detail.setAnalysisAndSuggestions("请确定SQL命令是否正确");
        }
      }
    }
    return detail;
  }

  /**
   * Returns the word captured after "类型:" when it is followed by whitespace and the fixed suffix,
   * for example VARCHAR2. Without the UNICODE_CHARACTER_CLASS flag, \w matches only ASCII letters,
   * digits and underscore, so a non-ASCII type name yields null.
   */
  private String extractIncompatibleType(String compatibleInfo) {
    Pattern pattern =
        Pattern.compile("类型:(\\w+)\\s+在xugu数据库中不兼容");
    Matcher matcher = pattern.matcher(compatibleInfo);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return null;
  }

  /**
   * 分析错误日志，找出出现次数最多的错误码和对应的日志
   *
   * @param errorLogs 错误日志列表
   * @return 包含错误码统计和日志分组的Map
   */
  public Map<String, Object> analyzeErrorLogs(List<String> errorLogs) {
    Map<String, Object> result = new HashMap<>();

    // The empty-input result has the same keys as a normal result except "maxCount", which is
    // added only on the non-empty path.
    if (errorLogs == null || errorLogs.isEmpty()) {
      result.put("errorCodeCount", new HashMap<String, Integer>());
      result.put("mostFrequentErrorCode", null);
      result.put("logsWithMostFrequentCode", new ArrayList<String>());
      return result;
    }

    // 存储错误码及其出现次数
    Map<String, Integer> errorCodeCount = new HashMap<>();
    // 存储每个错误码对应的日志列表
    Map<String, List<String>> errorLogsByCode = new HashMap<>();

    // 遍历所有错误日志
    for (String log : errorLogs) {
      // Lines with no extractable code are skipped entirely, so they appear in neither the counts
      // nor the grouped logs.
      String errorCode = extractFirstErrorCode(log);
      if (errorCode != null) {
        // 统计错误码出现次数
        errorCodeCount.put(errorCode, errorCodeCount.getOrDefault(errorCode, 0) + 1);

        // 将日志按错误码分组
        errorLogsByCode.computeIfAbsent(errorCode, k -> new ArrayList<>()).add(log);
      }
    }

    // 找出出现次数最多的错误码
    String mostFrequentErrorCode = null;
    int maxCount = 0;
    // The strict greater-than keeps the first maximum met in HashMap iteration order, so on a tie
    // the winner is not fixed; codes A, B, A give A with maxCount 2.
    for (Map.Entry<String, Integer> entry : errorCodeCount.entrySet()) {
      if (entry.getValue() > maxCount) {
        maxCount = entry.getValue();
        mostFrequentErrorCode = entry.getKey();
      }
    }
    // Keeps the raw code, because the variable above may be replaced by descriptive text while the
    // log grouping is still keyed by the raw code.
    String mostFrequentCode = mostFrequentErrorCode;

    // 将常见错误码替换成说明文字
    if (mostFrequentErrorCode != null) {
      // Only these two codes are turned into message text; any other code is returned as the code
      // itself.
      switch (mostFrequentErrorCode) {
        case "E19132":
          mostFrequentErrorCode =
              "期待符号: %s；遇到不可识别的符号，导致分析过程无法继续；意外符号: '%s'；操作SQL语法不正确，关键字不正确或不满足SQL标准";
          break;
        case "E19262":
          mostFrequentErrorCode =
              "意外符号: '%s'";
          break;
        default:
          break;
      }
    }
    // 准备返回结果
    result.put("errorCodeCount", errorCodeCount);
    result.put("mostFrequentErrorCode", mostFrequentErrorCode);
    result.put("maxCount", maxCount);

    if (mostFrequentCode != null) {
      result.put("logsWithMostFrequentCode", errorLogsByCode.get(mostFrequentCode));
    } else {
      result.put("logsWithMostFrequentCode", new ArrayList<String>());
    }

    return result;
  }

  private ObjectStat createObjectStat(String type, long count) {
    ObjectStat stat = new ObjectStat();
    stat.setObjectType(type);
    stat.setCount(count);
    return stat;
  }

}
