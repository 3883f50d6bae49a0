/*
 * Reads one source table and feeds its rows, in batches, into a shared MemChannel whose handlers
 * later write them to the target table. beforeProcess settles fetch sizes, product types and
 * target names; doProcess then loads the row count and column metadata, builds the
 * source-to-target column mapping and picks a read path. doFullCoverSynchronize reads the whole
 * table, or a custom query, through one ResultSet. doFullCoverSynchronizeConcurrent splits the
 * table into primary-key pages that doSyncTask reads on the given executor, with doAddChannel
 * queuing each batch and checkWriteFlag skipping pages already written on resume. The counters,
 * the migrateTableStream flag and tableNameMapString are shared between the reading code and the
 * queued write handlers.
 */
package com.pelvovex.service.watchDogs.service.horse.core.handler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.constant.Constants;
import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.entity.database.SourceDataSourceProperties;
import com.pelvovex.service.watchDogs.common.entity.database.TargetDataSourceProperties;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.DatabaseAwareUtils;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.manage.TableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ReadLineParam;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.WriterBatchDbData;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRateManager;
import com.pelvovex.service.watchDogs.service.horse.core.entity.BatchDbData;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PropertiesConfiguration;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskParam;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.BatchElement;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.MemChannel;
import com.pelvovex.service.watchDogs.service.horse.core.service.DefaultMetadataService;
import com.pelvovex.service.watchDogs.service.horse.core.service.MetadataService;
import com.pelvovex.service.watchDogs.service.horse.core.task.TaskProcessor;
import com.pelvovex.service.watchDogs.service.horse.websocket.MigrationRateSocketManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.StringUtils;

/**
 * reader task processor
 */
@Slf4j
public class ReaderTaskThread extends TaskProcessor<ReaderTaskResult> {

    /**
     * reader task thread can write 48M bytes data to memory-queue
     */
    private final long MAX_CACHE_BYTES_SIZE = 48 * 1024 * 1024L;

    /**
     * Job configuration. The source and target property blocks below come from it, as do the job
     * ids, the where query, the stream settings and the column mapping.
     */
    private final PropertiesConfiguration properties;
    private final SourceDataSourceProperties sourceProperties;
    private final TargetDataSourceProperties targetProperties;
    /**
     * Starts at Constants.MINIMUM_FETCH_SIZE and beforeProcess only ever raises it, so a
     * configured value below the minimum is ignored. It is the rows-per-batch size unless
     * streaming stays on, and in the concurrent path it is also the page size.
     */
    private int fetchSize = Constants.MINIMUM_FETCH_SIZE;
    /**
     * Rows per batch once streaming is in effect. Like fetchSize, it never drops below the
     * minimum.
     */
    private int streamBatchSize = Constants.MINIMUM_FETCH_SIZE;
    /**
     * Supplies the schema and table names for the mapping string and the error log. The queries
     * themselves use sourceSchemaName and sourceTableName.
     */
    private TableDescription tableDescription;
    /**
     * Queue shared with the writer side. Every batch read here is added to it together with the
     * handler that writes it.
     */
    private MemChannel memChannel;
    /**
     * source datasource
     */
    private final DataSource sourceDataSource;
    /**
     * source metadata service
     */
    private MetadataService sourceMetaDataService;
    /**
     * source product type
     */
    private ProductTypeEnum sourceProductType;
    /**
     * source schema name
     */
    private String sourceSchemaName;
    /**
     * source table name
     */
    private String sourceTableName;
    /**
     * source table remarks
     */
    private String sourceTableRemarks;
    /**
     * source table data count
     */
    private int count;
    /**
     * source columns metadata
     */
    private List<ColumnDescription> sourceColumnDescriptions;

    /**
     * target datasource
     */
    private final DataSource targetDataSource;
    /**
     * Detected from targetDataSource in beforeProcess and used to build the target write and
     * manage providers.
     */
    private ProductTypeEnum targetProductType;
    private Set<String> targetExistTables;
    /**
     * target schema name
     */
    private String targetSchemaName;
    /**
     * target table name
     */
    private String targetTableName;
    /**
     * target columns metadata
     */
    private List<ColumnDescription> targetColumnDescriptions;

    /**
     * Text of the form srcSchema.srcTable --> tgtSchema.tgtTable, built in beforeProcess and
     * attached to every queued batch and every result.
     */
    private String tableNameMapString;
    /**
     * Custom source query. When it is non-blank, it replaces the table column lookup and forces
     * the single-thread path.
     */
    private String migrateTableWhere;
    /**
     * Whether to read and write through the stream API. It may be switched off before reading
     * starts. The queued handlers read this field when they run, so they see its final value.
     */
    private Boolean migrateTableStream;
    /**
     * Row count below which streaming is turned off even when it was requested.
     */
    private long migrateTableStreamLowerLimit;
    /**
     * JSON array of ColumnMetaDataPojo entries, each mapping a baseColumnName to a target
     * columnName.
     */
    private String destField;
    /**
     * read bytes and records counters
     */
    AtomicLong totalBytes = new AtomicLong(0);
    /**
     * Rows read so far across all reading threads. It becomes recordCount and, in the
     * single-thread path, the end row of each batch.
     */
    AtomicLong totalCount = new AtomicLong(0);
    /**
     * Rows in the current single-thread batch, reset after each flush. totalCount minus this value
     * plus one gives the batch's first row.
     */
    AtomicLong cacheCount = new AtomicLong(0);

    /**
     * Counted down once in afterProcess when this reader finishes.
     */
    private CountDownLatch robotCountDownLatch;

    /**
     * 速率管理器，统一管理所有任务的速率统计
     */
    private final MigrationRateManager migrationRateManager;
    /**
     * Consulted only to see whether any session subscribes to this task; read rates are recorded
     * only when one does.
     */
    private final MigrationRateSocketManager migrationRateSocketManager;

    /**
     * Executor that runs the paged read tasks of the concurrent path.
     */
    private ThreadPoolExecutor threadExecutor;
    /**
     * When true, the concurrent path keeps the existing target data and skips pages recorded in
     * the task's writeFlag. A null value counts as false.
     */
    private Boolean isResume;

    /**
     * Used to clear writeFlag on a fresh run and to mark the task failed.
     */
    private HoJobTmpTaskService hoJobTmpTaskService;



    /**
     * Copies everything it needs out of the task parameter and looks up MigrationRateManager,
     * MigrationRateSocketManager and HoJobTmpTaskService from the Spring context, so construction
     * requires a running context. The source schema and table come from the source properties, not
     * from tableDescription.
     */
    public ReaderTaskThread(ReaderTaskParam taskParam){
        this.sourceDataSource = taskParam.getSourceDataSource();
        this.targetDataSource = taskParam.getTargetDataSource();
        this.tableDescription = taskParam.getTableDescription();
        this.memChannel =taskParam.getMemChannel();
        this.properties =taskParam.getConfiguration();
        this.sourceProperties = this.properties.getSource();
        this.targetProperties = this.properties.getTarget();
        this.sourceSchemaName =this.sourceProperties.getSourceSchema();
        this.sourceTableName =this.sourceProperties.getSourceTables();
        this.targetExistTables = taskParam.getTargetExistTables();
        this.robotCountDownLatch = taskParam.getCountDownLatch();
        this.jobTmpTaskId =this.properties.getJobTmpTaskId();
        this.migrateTableWhere =this.properties.getMigrateTableWhere();
        this.migrateTableStream =this.properties.getMigrateTableStream();
        this.migrateTableStreamLowerLimit =this.properties.getMigrateTableStreamLowerLimit();
        this.destField =this.properties.getDestField();
        this.migrationRateManager =SpringUtil.getBean(MigrationRateManager.class);
        this.migrationRateSocketManager =SpringUtil.getBean(MigrationRateSocketManager.class);
        this.threadExecutor =taskParam.getThreadExecutor();
        this.isResume =taskParam.getIsResume();
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
    }

    /**
     * Runs before doProcess. The fetch and stream batch sizes are taken from the source properties
     * only when they are at least the current minimum. Product types are detected from the live
     * datasources so that the matching providers can be built later.
     */
    @Override
    protected void beforeProcess() {
        if(sourceProperties.getFetchSize() >= fetchSize){
            fetchSize = sourceProperties.getFetchSize();
        }
        if(sourceProperties.getStreamBatchSize() >= streamBatchSize){
            streamBatchSize = sourceProperties.getStreamBatchSize();
        }
        sourceProductType = DatabaseAwareUtils.getProductTypeByDataSource(sourceDataSource);
        targetProductType = DatabaseAwareUtils.getProductTypeByDataSource(targetDataSource);
        targetSchemaName = properties.getTarget().getTargetSchema();

        targetTableName =properties.getTarget().getTargetTables();
        this.tableNameMapString = String.format("%s.%s --> %s.%s",
                tableDescription.getSchemaName(), tableDescription.getTableName(),
                targetSchemaName, targetTableName
        );
    }

    /**
     * Loads the row count, reads the column metadata, derives the target column names, logs the
     * mapping, then runs one of the two read paths and returns that path's result, timed by a stop
     * watch. The checkInterrupt calls between steps let a cancelled task stop before the next
     * expensive query.
     */
    @Override
    protected ReaderTaskResult doProcess() {
        // create source metadata service
        this.sourceMetaDataService = new DefaultMetadataService(sourceDataSource, sourceProductType);
        // count decides the stream threshold and, in the concurrent path, the number of pages. It
        // is the plain table count even when a where query is set.
        this.count = this.sourceMetaDataService.getCount(sourceSchemaName,sourceTableName);
        LogHoUtil.info("总条数: ".concat(String.valueOf(count)),this.jobTmpTaskId);
        checkInterrupt();
        // A null or whitespace-only where query means the whole table's columns are used.
        // Otherwise the columns come from the query's own result metadata.
        if(migrateTableWhere==null||"".equals(migrateTableWhere.trim())) {
            // 查询列信息
            sourceColumnDescriptions = sourceMetaDataService.queryTableColumnMeta(sourceSchemaName, sourceTableName);
        }else{
            sourceColumnDescriptions = sourceMetaDataService.querySqlColumnMeta(this.migrateTableWhere);
        }
        LogHoUtil.info("sourceColumnDescriptions --finish",this.jobTmpTaskId);
        checkInterrupt();

        // Each destField entry maps one source column (baseColumnName) to one target column
        // (columnName).
        List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(this.destField, ColumnMetaDataPojo.class);
        // target columns info
        targetColumnDescriptions = sourceColumnDescriptions.stream()
                .map(column -> {
                    // Copies each description so the source descriptions keep their own names. A
                    // source column with no matching entry gets the column name of a fresh
                    // ColumnMetaDataPojo. Example: source columns ID and NAME with destField
                    // [{baseColumnName:ID, columnName:USER_ID}] give target USER_ID for ID, and
                    // the empty pojo's name for NAME.
                    ColumnDescription description = column.copy();
                    String baseName = description.getFieldName();
                    String newName = pojos.stream().filter(t -> baseName.equals(t.getBaseColumnName())).findFirst().orElse(new ColumnMetaDataPojo()).getColumnName();
                    description.setFieldName(newName);
                    return description;
                })
                .collect(Collectors.toList());

        // The lists are index-aligned: position i of targetColumnDescriptions came from position i
        // of sourceColumnDescriptions. A target name with no length is shown as deleted with its
        // 1-based position, for example NAME --> <!Field(2) is Deleted>.
        List<String> columnMapperPairs = new ArrayList<>();
        for (int i = 0; i < sourceColumnDescriptions.size(); i++) {
            String sourceColumnName = sourceColumnDescriptions.get(i).getFieldName();
            String targetColumnName = targetColumnDescriptions.get(i).getFieldName();
            if(StringUtils.hasLength(targetColumnName)) {
                columnMapperPairs.add(String.format("%s --> %s", sourceColumnName, targetColumnName));
            } else {
                // match the diff column
                columnMapperPairs.add(String.format("%s --> %s", sourceColumnName, String.format("<!Field(%s) is Deleted>", i + 1)));
            }
        }

        // print the table and column mapper
        log.info("Mapping relation : \ntable mapper : {}  \ncolumn mapper :\n\t{} ", tableNameMapString, String.join("\n\t", columnMapperPairs));
        LogHoUtil.info("Mapping relation : \ntable mapper : "+tableNameMapString+"  \ncolumn mapper :\n\t "+String.join("\n\t", columnMapperPairs),this.jobTmpTaskId);
        checkInterrupt();

        // Reading uses providers for the source product and writing uses providers for the target
        // product. The writer is also captured by the queued write handlers.
        ProductFactoryProvider sourceFactoryProvider = ProductProviderFactory.newProvider(sourceProductType, sourceDataSource);
        ProductFactoryProvider targetFactoryProvider = ProductProviderFactory.newProvider(targetProductType, targetDataSource);
        TableDataQueryProvider sourceQuerier = sourceFactoryProvider.createTableDataQueryProvider();
        RecordTransformProvider transformProvider = sourceFactoryProvider.createRecordTransformProvider();
        TableDataWriteProvider targetWriter = targetFactoryProvider.createTableDataWriteProvider(false);
        TableManageProvider targetTableManager = targetFactoryProvider.createTableManageProvider();
        ProductTypeEnum productType = sourceFactoryProvider.getProductType();
        StopWatch stopWatch = new StopWatch("读数据耗时");
        stopWatch.start();
        // Each entry is a JSON array of ConstraintPojo for this job. An empty list means there is
        // no primary key to page by.
        List<String> primaryKeyList = sourceQuerier.queryPrimaryKeyInfo(properties.getJobId(),properties.getJobTmpId());
        // 需要忽略的数据源
        ArrayList<ProductTypeEnum> notSupportedProductTypes = Lists.newArrayList(ProductTypeEnum.XUGUDB, ProductTypeEnum.DM, ProductTypeEnum.DB2, ProductTypeEnum.GAUSS, ProductTypeEnum.OPENGAUSS, ProductTypeEnum.GP5, ProductTypeEnum.GP6);
        ReaderTaskResult readerTaskResult;

        // Single-thread reading is used when the source product is in the list above, when no
        // primary key info exists, or when a custom where query is set. Otherwise the concurrent
        // path runs, paging through queryTableDataPKPage with the key info.
        if (notSupportedProductTypes.contains(productType) || CollUtil.isEmpty(primaryKeyList) || StrUtil.isNotBlank(properties.getMigrateTableWhere()) ) {
            LogHoUtil.migrateDebug("开始单线程读取", jobTmpTaskId);
            readerTaskResult = doFullCoverSynchronize(targetWriter, targetTableManager, sourceQuerier, transformProvider);
        } else {
            // Only decides the log label. Any constraint flagged extra makes the log report
            // auto-increment key paging.
            Optional<ConstraintPojo> extraOp = primaryKeyList.stream().map(v -> JSON.parseArray(v, ConstraintPojo.class)).flatMap(Collection::stream).filter(ConstraintPojo::getExtra).findFirst();
            LogHoUtil.migrateDebug("开始多线程读取, 分页语法：" + (extraOp.isPresent() ? "自增主键" : "主键"), jobTmpTaskId);
            readerTaskResult = doFullCoverSynchronizeConcurrent(targetWriter, targetTableManager, sourceQuerier, transformProvider);
        }
        stopWatch.stop();
        LogHoUtil.migrateDebug(stopWatch.prettyPrint(TimeUnit.MILLISECONDS), jobTmpTaskId);
        return readerTaskResult;
    }

    /**
     * Reads the whole source table, or the where query, through one ResultSet and cuts it into
     * batches on the MemChannel. The target table is truncated first, so its rows are replaced,
     * not merged. Batches carry row ranges counted from 1 in read order. The result reports the
     * metadata count as totalCount and the rows actually read as recordCount.
     */
    private ReaderTaskResult doFullCoverSynchronize(
            TableDataWriteProvider tableWriter,
            TableManageProvider tableManager,
            TableDataQueryProvider sourceQuerier,
            RecordTransformProvider transformer) {
        // Starts as the fetch size and becomes streamBatchSize if streaming stays on.
        int BATCH_SIZE = fetchSize;
        // 准备Writer
        List<String> sourceFields = new ArrayList<>();
        List<String> targetFields = new ArrayList<>();
        // Only columns with a non-empty target name are read and written, keeping the source and
        // target lists in the same order. A deleted column is left out of both.
        for(int i=0; i<this.targetColumnDescriptions.size(); i++){
            ColumnDescription scd = this.sourceColumnDescriptions.get(i);
            ColumnDescription tcd = this.targetColumnDescriptions.get(i);
            if(!StringUtils.isEmpty(tcd.getFieldName())) {
                sourceFields.add(scd.getFieldName());
                targetFields.add(tcd.getFieldName());
            }
        }
        // Passed to prepareWrite and then handed to every readLine call through ReadLineParam.
        Map<Integer,String> columnMap = new HashMap<>();
        // The writer is prepared for exactly the target columns kept above. This happens before
        // any batch that its write methods will handle is queued.
        tableWriter.prepareWrite(targetSchemaName, targetTableName, targetFields,columnMap);

        // 清除目标表的数据
        tableManager.truncateTableData(targetSchemaName, targetTableName);

        // 批量set FetchSize

        sourceQuerier.setQueryFetchSize(BATCH_SIZE);

        // Streaming is dropped when the table has fewer rows than the lower limit or when the
        // querier reports no stream support. Example: a limit of 100000 and a count of 5000 give
        // normal migration. The flag must be settled before setMigrateTableStream and before any
        // handler is queued.
        if(migrateTableStream){
            //判断表数据量是否满足条件
            if(this.count<migrateTableStreamLowerLimit){
                migrateTableStream=false;
                LogHoUtil.info("总条数小于"+migrateTableStreamLowerLimit+"条，启用正常迁移", jobTmpTaskId);
            }else{
                boolean streamAvailable = sourceQuerier.getStreamAvailable();
                if(!streamAvailable){
                    migrateTableStream = false;
                    LogHoUtil.info("流式迁移未实现，启用正常迁移", jobTmpTaskId);
                }
            }
        }
        sourceQuerier.setMigrateTableStream(migrateTableStream);
        // The fetch size already passed to the querier stays as it is; only the batch cut size
        // switches to streamBatchSize.
        if(migrateTableStream)
            BATCH_SIZE=streamBatchSize;
        // Holds the rows of the current batch, while cacheBytes tracks their size against
        // MAX_CACHE_BYTES_SIZE.
        BatchDbData cache = new BatchDbData();
        long cacheBytes = 0;

        // Both the wrapper and the ResultSet are closed when reading ends or fails. Batches
        // already queued keep their own copied lists.
        try (ResultSetWrapper resultSetWrapper = sourceQuerier.queryTableData(sourceSchemaName, sourceTableName, sourceFields,this.migrateTableWhere);
            ResultSet rs = resultSetWrapper.getResultSet()) {
            LogHoUtil.info("ResultSetGet --finish",this.jobTmpTaskId);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Sized columnCount+1 so that JDBC's 1-based column index can be used directly; slot 0
            // stays unused.
            int[] types = new int[columnCount + 1];
            String[]typeNames=new String[columnCount + 1];
            for (int i = 1; i <= columnCount; i++) {
                types[i] = metaData.getColumnType(i);
                typeNames[i]=metaData.getColumnTypeName(i);
            }
            // 0 means there is no LONGVARCHAR column. For an Oracle source, it ends up as the
            // index of the last LONGVARCHAR column, which readLine receives.
            int longIndex=0;
            if (ProductTypeEnum.getProductTypeName(sourceProductType.getType())
                    .equals(ProductTypeEnum.ORACLE)) {
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    if (metaData.getColumnType(i) == Types.LONGVARCHAR) {
                        longIndex=i;
                    }
                }
            }
            // One ReadLineParam is reused for every row. readLine reads the current row into it,
            // and getOneData, getOneStreamData and getBytes then describe that row.
            ReadLineParam readLineParam = ReadLineParam.builder()
                    .rs(rs)
                    .metaData(metaData)
                    .columnCount(metaData.getColumnCount())
                    .sourceFields(sourceFields)
                    .productName(sourceProductType.getType())
                    .transformer(transformer)
                    .bytes(0L)
                    .sourceSchemaName(sourceSchemaName)
                    .sourceTableName(sourceTableName)
                    .map(columnMap)
                    .longIndex(longIndex)
                    .types(types)
                    .typeNames(typeNames)
                    .build();
            LogHoUtil.migrateDebug("metaData --finish",this.jobTmpTaskId);
            LogHoUtil.migrateDebug("rs开始读取",this.jobTmpTaskId);
            // For each row: check for cancellation, read and cache the row, and update the
            // counters. Only when some session subscribes to this task are the read time and bytes
            // reported to the rate manager.
            while (rs.next()) {
                long startTime=System.currentTimeMillis();
                checkInterrupt();
                try {
                    // Any failure on a row is logged and rethrown, which ends the read; the outer
                    // catch then logs it again.
                    sourceQuerier.readLine(readLineParam);
                    cache.add(readLineParam.getOneData());
                    cache.add(readLineParam.getOneStreamData());
                } catch (Exception e) {
                    LogHoUtil.error(e.toString(), jobTmpTaskId);
                    throw new RuntimeException(e);
                }
                cacheBytes += readLineParam.getBytes();

                totalCount.incrementAndGet();
                cacheCount.incrementAndGet();
                long endTime=System.currentTimeMillis();
                if (migrationRateManager != null && migrationRateSocketManager!=null && !migrationRateSocketManager.getSubscribedSessions(this.jobTmpTaskId).isEmpty()) {
                    migrationRateManager.addBytesRead(this.jobTmpTaskId,startTime,endTime,readLineParam.getBytes());
                }
                // A batch is cut when either the row limit or 48 MiB (50,331,648 bytes) is
                // reached, whichever comes first. Example: with BATCH_SIZE 1000, reading the
                // 2000th row gives totalCount 2000 and cacheCount 1000, so the batch covers rows
                // 1001 to 2000.
                if (cache.size() >= BATCH_SIZE || cacheBytes >= MAX_CACHE_BYTES_SIZE) {
                    int beginRowNum = totalCount.intValue() - cacheCount.intValue() + 1;
                    int endRowNum = totalCount.intValue() ;
                    // 一批数据添加到queue
                    LogHoUtil.migrateDebug("一批数据整理完毕，准备加入队列。", jobTmpTaskId);
                    // The lists are copied with Lists.newArrayList so that the queued batch keeps
                    // its rows after cache.clear() below.
                    WriterBatchDbData writerBatchDbData = WriterBatchDbData.builder()
                            .productType(sourceProductType.getType())
                            .beginRowNum(beginRowNum)
                            .endRowNum(endRowNum)
                            .fetchSize(BATCH_SIZE)
                            .cacheBytes(cacheBytes)
                            .jobTmpTaskId(jobTmpTaskId)
                            .targetFields(Lists.newArrayList(targetFields))
                            .dataList(Lists.newArrayList(cache.getDatas()))
                            .dataStreamList(Lists.newArrayList(cache.getDataStreams()))
                            .jobId(properties.getJobId())
                            .jobTmpId(properties.getJobTmpId())
                            .isReadConcurrent(false)
                            .build();
                    LogHoUtil.migrateDebug("准备加入memChannel队列。", jobTmpTaskId);
                    // The handler runs later, on the channel's consumer side. It captures
                    // beginRowNum, endRowNum and tableWriter, and reads migrateTableStream at that
                    // time to choose between writeStream and write. A write error is logged with
                    // the row range and rethrown.
                    memChannel.add(BatchElement.builder()
                            .tableNameMapString(tableNameMapString)
                            .byteSize(cacheBytes)
                            .handler(
                                    element -> {
                                        long ret = 0L;
                                        try{
                                            if (migrateTableStream){
                                                ret = tableWriter.writeStream(element);
                                            } else {
                                                ret = tableWriter.write(element);
                                            }
                                            String logStr = "第".concat(String.valueOf(beginRowNum)).concat("到第").concat(String.valueOf(endRowNum)).concat("条数据迁移成功。");
                                            LogHoUtil.info(logStr, jobTmpTaskId);
                                        } catch (Exception e) {
                                            String logStr = "第".concat(String.valueOf(beginRowNum)).concat("到第").concat(String.valueOf(endRowNum)).concat("条数据迁移失败:").concat(String.valueOf(e.getMessage()));
                                            LogHoUtil.error(logStr, jobTmpTaskId);
                                            throw new RuntimeException(e);
                                        }
                                        return ret;
                                    }
                            )
                            .arg1(writerBatchDbData)
                            .build());
                    LogHoUtil.migrateDebug("加入memChannel队列成功。", jobTmpTaskId);

                    // 清空缓存
                    cache.clear();
                    // add total bytes
                    totalBytes.addAndGet(cacheBytes);
                    // reset cacheBytes
                    cacheBytes = 0L;
                    // Resetting cacheCount makes the next batch start at totalCount + 1.
                    cacheCount.set(0);
                }
            }
            // write the remaining data
            if (cache.size() > 0) {
                // Rows left after the loop form a last, shorter batch. With 2500 rows and
                // BATCH_SIZE 1000, it covers rows 2001 to 2500. An empty table queues nothing.
                int beginRowNum = totalCount.intValue() - cacheCount.intValue() + 1;
                int endRowNum = totalCount.intValue() ;
                WriterBatchDbData writerBatchDbData = WriterBatchDbData.builder()
                        .productType(sourceProductType.getType())
                        .beginRowNum(beginRowNum)
                        .endRowNum(endRowNum)
                        .fetchSize(BATCH_SIZE)
                        .cacheBytes(cacheBytes)
                        .jobTmpTaskId(jobTmpTaskId)
                        .targetFields(Lists.newArrayList(targetFields))
                        .dataList(Lists.newArrayList(cache.getDatas()))
                        .dataStreamList(Lists.newArrayList(cache.getDataStreams()))
                        .jobId(properties.getJobId())
                        .jobTmpId(properties.getJobTmpId())
                        .build();
                memChannel.add(BatchElement.builder()
                        .tableNameMapString(tableNameMapString)
                        .handler(
                                element -> {
                                    long ret = 0L;
                                    try{
                                        if (migrateTableStream){
                                            ret = tableWriter.writeStream(element);
                                        } else {
                                            ret = tableWriter.write(element);
                                        }
                                        String logStr = "第".concat(String.valueOf(beginRowNum)).concat("到第").concat(String.valueOf(endRowNum)).concat("条数据迁移成功。");
                                        LogHoUtil.info(logStr, jobTmpTaskId);
                                    } catch (Exception e) {
                                        String logStr = "第".concat(String.valueOf(beginRowNum)).concat("到第").concat(String.valueOf(endRowNum)).concat("条数据迁移失败:").concat(String.valueOf(e.getMessage()));
                                        LogHoUtil.error(logStr, jobTmpTaskId);
                                        throw new RuntimeException(e);
                                    }
                                    return ret;
                                }
                        )
                        .arg1(writerBatchDbData)
                        .build());

                cache.clear();

                // add total bytes
                totalBytes.addAndGet(cacheBytes);
            }

            log.info("[FullCoverSync] handle read table [{}] total record count: {}, total bytes = {}",
                    tableNameMapString, totalCount.get(), DataSizeUtil.format(totalBytes.get())
            );
        } catch (Exception e) {
            LogHoUtil.error(e.toString(), jobTmpTaskId);
            log.warn("[FullCoverSync] handle read table [{}] error: {}", sourceTableName,
                    e.getMessage());
            // Runtime exceptions are rethrown unchanged, and checked ones such as SQLException are
            // wrapped.
            throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
        }

        // totalCount is the metadata count and recordCount the rows actually read. failureCount is
        // 0 because any failure ends in an exception instead.
        return ReaderTaskResult.builder()
                .tableNameMapString(tableNameMapString)
                .totalCount(count)
                .failureCount(0L)
                .totalBytes(totalBytes.get())
                .recordCount(totalCount.get())
                .build();
    }

    /**
     * Called when processing throws. It returns a result with failureCount 1 that carries the
     * error plus whatever rows and bytes were counted before it.
     */
    @Override
    protected ReaderTaskResult exceptProcess(Throwable t) {
        log.error("Error migration for table: {}.{}, error message: {}", tableDescription.getSchemaName(), tableDescription.getTableName(), t);
        return ReaderTaskResult.builder()
                .tableNameMapString(tableNameMapString)
                .failureCount(1L)
                .recordCount(totalCount.get())
                .totalBytes(totalBytes.get())
                .throwable(t)
                .build();
    }

    /**
     * Counts the shared latch down once for this reader, so whatever waits on robotCountDownLatch
     * can tell when this table's reading has ended.
     */
    @Override
    protected void afterProcess() {
        robotCountDownLatch.countDown();
    }

    /**
     * Splits the table into pages of batchSize rows by offset, each read through
     * queryTableDataPKPage by doSyncTask on threadExecutor. Page 1 runs and finishes before the
     * others are submitted; the rest run in parallel, and this method waits for all of them. On a
     * fresh run the target is truncated and writeFlag cleared. On resume, pages that
     * checkWriteFlag reports are skipped.
     */
    private ReaderTaskResult doFullCoverSynchronizeConcurrent(
            TableDataWriteProvider tableWriter,
            TableManageProvider tableManager,
            TableDataQueryProvider sourceQuerier,
            RecordTransformProvider transformer) {
        int batchSize = fetchSize;
        Map<Integer,String> columnMap = new HashMap<>();
        // Here every target name is kept, empty ones included, and the list stays aligned with
        // sourceColumnDescriptions position by position.
        List<String> targetFields = targetColumnDescriptions.stream().map(ColumnDescription::getFieldName).collect(Collectors.toList());
        tableWriter.prepareWrite(targetSchemaName, targetTableName, targetFields,columnMap);
        // Only a fresh run (isResume null or false) empties the target table and resets the stored
        // writeFlag to an empty string, so the record read below then skips nothing.
        if(Objects.isNull(isResume) || Boolean.FALSE.equals(isResume)) {
            tableManager.truncateTableData(targetSchemaName, targetTableName);
            HoJobTmpTask jobTmpTask = new HoJobTmpTask();
            jobTmpTask.setId(jobTmpTaskId);
            jobTmpTask.setWriteFlag("");
            hoJobTmpTaskService.updateByPrimaryKeySelective(jobTmpTask);
        }
        sourceQuerier.setQueryFetchSize(batchSize);
        if(migrateTableStream){
            //判断表数据量是否满足条件
            if(this.count<migrateTableStreamLowerLimit){
                migrateTableStream=false;
                LogHoUtil.info("总条数小于"+migrateTableStreamLowerLimit+"条，启用正常迁移", jobTmpTaskId);
            }else{
                boolean streamAvailable = sourceQuerier.getStreamAvailable();
                if(!streamAvailable){
                    migrateTableStream = false;
                    LogHoUtil.info("流式迁移未实现，启用正常迁移", jobTmpTaskId);
                }
            }
        }
        // As in the single-thread path, the querier's fetch size stays at fetchSize while the page
        // and batch size becomes streamBatchSize.
        if(migrateTableStream) batchSize = streamBatchSize;
        sourceQuerier.setMigrateTableStream(migrateTableStream);
        HoJobTmpTaskMapper jobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);

        // Read after the possible reset above, so on resume its writeFlag lists the pages already
        // written.
        HoJobTmpTask jobTmpTask = jobTmpTaskMapper.selectByPrimaryKey(jobTmpTaskId);
        checkInterrupt();
        //many task submit to thread executor and future
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Number of pages, rounded up. Example: count 10500 and batchSize 1000 give loop 11, so i
        // runs from 0 to 10, with offsets 0 to 10000 and writeIndex 1 to 11. A count of 0 still
        // yields one page at offset 0.
        int loop = new BigDecimal(count).divide(new BigDecimal(batchSize), 0, RoundingMode.CEILING).intValue();
        int maxLoopSize = Math.max(loop - 1, 0);
        LogHoUtil.migrateDebug("共分批"+maxLoopSize+"次", jobTmpTaskId);
        for (int i = 0; i <= maxLoopSize; i++) {
            long offset = (long) i * batchSize;
            long limit = batchSize;
            // Copied into effectively final locals so the lambdas can capture them. writeIndex is
            // the 1-based page number stored with each batch.
            int finalBatchSize = batchSize;
            int writeIndex = i + 1;
            // On resume, a page is skipped before any query when checkWriteFlag says its index was
            // already written.
            if(Boolean.TRUE.equals(isResume) && checkWriteFlag(writeIndex,jobTmpTask.getWriteFlag()) ){
                LogHoUtil.migrateDebug("offset " + offset + " 已写入，跳过", jobTmpTaskId);
                continue;
            }
            checkInterrupt();
            // Page 1 runs on the executor and is joined at once, so it is read and queued before
            // any other page starts. Its failure surfaces from join() and leaves this method
            // directly. Its future is not added to futures.
            if( writeIndex == 1 ){
                CompletableFuture<Void> firstTask = CompletableFuture.runAsync(() -> doSyncTask(offset, limit, tableWriter, sourceQuerier, transformer, columnMap,finalBatchSize, writeIndex, 1), threadExecutor);
                firstTask.join();
                continue;
            }
            // The remaining pages run concurrently and share tableWriter, sourceQuerier,
            // transformer and columnMap.
            futures.add(CompletableFuture.runAsync(() -> doSyncTask(offset, limit, tableWriter, sourceQuerier, transformer, columnMap,finalBatchSize, writeIndex, 1), threadExecutor));
        }
        LogHoUtil.migrateDebug("异步任务提交完毕，等待执行完成", jobTmpTaskId);
        // 等待所有异步任务执行完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // 检查futures中是否有异常
        CompletableFuture<Void> errorFuture = futures
                .stream()
                .filter(CompletableFuture::isCompletedExceptionally)
                .findFirst()
                .orElse(null);
        if (Objects.nonNull(errorFuture)) {
            try {
                errorFuture.get();
            } catch (Exception e) {
                //发生异常，更改任务状态
                hoJobTmpTaskService.fail(jobTmpTaskId, e.getMessage());
                // 检查状态是否被更改
                hoJobTmpTaskService.checkStatus(jobTmpTaskId);
                throw new RuntimeException(e);
            }
        }
        // recordCount counts the rows read by all pages, excluding skipped pages.
        return ReaderTaskResult.builder()
                .tableNameMapString(tableNameMapString)
                .totalCount(count)
                .failureCount(0L)
                .totalBytes(totalBytes.get())
                .recordCount(totalCount.get())
                .build();
    }

    /**
     * Reads one page (offset, limit) and cuts it into batches for the channel. Row numbers
     * continue from the offset, so batches report table-wide positions. Example: offset 2000 and
     * batchSize 1000 give a batch for rows 2001 to 3000. Every batch carries this page's
     * writeIndex and firstInex.
     */
    private void doSyncTask(
            long offset,
            long limit,
            TableDataWriteProvider tableWriter,
            TableDataQueryProvider sourceQuerier,
            RecordTransformProvider transformer,
            Map<Integer,String> columnMap,
            int batchSize,
            int writeIndex,
            int firstInex) {
        List<String> sourceFields = sourceColumnDescriptions.stream().map(ColumnDescription::getFieldName).collect(Collectors.toList());
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("offset " + offset + " 查询耗时");
        // Primary key info is queried again for each page and passed to the paged query along with
        // offset and limit. The stop watch first times this query, then the row reading.
        try (ResultSetWrapper resultSetWrapper = sourceQuerier.queryTableDataPKPage(sourceSchemaName, sourceTableName, sourceFields,
                sourceQuerier.queryPrimaryKeyInfo(properties.getJobId(),properties.getJobTmpId()), offset, limit);
             ResultSet rs = resultSetWrapper.getResultSet()) {
            stopWatch.stop();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            // The same per-column type tables as in the single-thread path, built for each page
            // from that page's own ResultSet.
            int[] types = new int[columnCount + 1];
            String[]typeNames=new String[columnCount + 1];
            for (int i = 1; i <= columnCount; i++) {
                types[i] = metaData.getColumnType(i);
                typeNames[i]=metaData.getColumnTypeName(i);
            }
            int longIndex=0;
            if (ProductTypeEnum.getProductTypeName(sourceProductType.getType())
                    .equals(ProductTypeEnum.ORACLE)) {
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    if (metaData.getColumnType(i) == Types.LONGVARCHAR) {
                        longIndex=i;
                    }
                }
            }
            ReadLineParam readLineParam = ReadLineParam.builder()
                    .rs(rs)
                    .metaData(metaData)
                    .columnCount(metaData.getColumnCount())
                    .sourceFields(sourceFields)
                    .productName(sourceProductType.getType())
                    .transformer(transformer)
                    .bytes(0L)
                    .sourceSchemaName(sourceSchemaName)
                    .sourceTableName(sourceTableName)
                    .map(columnMap)
                    .longIndex(longIndex)
                    .types(types)
                    .typeNames(typeNames)
                    .build();
            // These counters are local to the page. Only totalCount is shared with other pages,
            // and it is updated atomically.
            long cacheBytes = 0;
            int curCacheCount = 0;
            int curTotalCount = Integer.parseInt(String.valueOf(offset));
            BatchDbData cache = new BatchDbData();
            stopWatch.start("offset " + offset + " 读取耗时");
            while (rs.next()) {
                try {
                    sourceQuerier.readLine(readLineParam);
                    cache.add(readLineParam.getOneData());
                    cache.add(readLineParam.getOneStreamData());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                cacheBytes += readLineParam.getBytes();
                curCacheCount ++;
                curTotalCount ++;
                totalCount.incrementAndGet();
                // 如果达到批次大小或字节大小限制
                if (cache.size() >= batchSize || cacheBytes >= MAX_CACHE_BYTES_SIZE) {
                    int beginRowNum = curTotalCount - curCacheCount + 1;
                    doAddChannel(beginRowNum, curTotalCount, batchSize, cacheBytes, cache, tableWriter,writeIndex,firstInex);
                    // 清空缓存并更新计数器
                    cache.clear();
                    cacheBytes = 0L;
                    curCacheCount = 0;
                }
            }
            stopWatch.stop();
            LogHoUtil.migrateDebug(stopWatch.prettyPrint(TimeUnit.MILLISECONDS), jobTmpTaskId);
            // 写入剩余数据
            if (cache.size() > 0) {
                int beginRowNum = curTotalCount - curCacheCount + 1;
                doAddChannel(beginRowNum, curTotalCount, batchSize, cacheBytes, cache, tableWriter,writeIndex,firstInex);
            }
        }catch (Exception e) {
            // Restores the interrupt flag if the cause was an interrupt, then rethrows the error
            // wrapped so that the page's future completes exceptionally.
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
            }
            log.error("数据迁移任务发生异常", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one batch from the cache and queues it with a write handler. The lists are copied so
     * the caller may clear the cache right afterwards. The batch is marked as read concurrently
     * and tagged with writeIndex and firstIndex. Its bytes are added to totalBytes when it is
     * queued, not when it is written.
     */
    private void doAddChannel(int beginRowNum, int endRowNum, int batchSize, long cacheBytes, BatchDbData cache, TableDataWriteProvider tableWriter, int writeIndex, int firstIndex) {
        List<String> targetFields = targetColumnDescriptions.stream().map(ColumnDescription::getFieldName).collect(Collectors.toList());
        WriterBatchDbData writerBatchDbData = WriterBatchDbData.builder()
                .productType(sourceProductType.getType())
                .beginRowNum(beginRowNum)
                .endRowNum(endRowNum)
                .fetchSize(batchSize)
                .cacheBytes(cacheBytes)
                .jobTmpTaskId(jobTmpTaskId)
                .targetFields(Lists.newArrayList(targetFields))
                .dataList(Lists.newArrayList(cache.getDatas()))
                .dataStreamList(Lists.newArrayList(cache.getDataStreams()))
                .writeIndex(writeIndex)
                .jobId(properties.getJobId())
                .jobTmpId(properties.getJobTmpId())
                // 设置读取线程标志
                .isReadConcurrent(true)
                .firstIndex(firstIndex)
                .build();
        totalBytes.addAndGet(cacheBytes);
        LogHoUtil.migrateDebug("准备加入memChannel队列。", jobTmpTaskId);
        // The handler behaves as in the single-thread path. When it runs, it chooses writeStream
        // or write from migrateTableStream, logs the row range on success or failure, and rethrows
        // errors.
        memChannel.add(BatchElement.builder()
                .tableNameMapString(tableNameMapString)
                .byteSize(cacheBytes)
                .handler(
                        element -> {
                            long ret = 0L;
                            try{
                                if (migrateTableStream){
                                    ret = tableWriter.writeStream(element);
                                } else {
                                    ret = tableWriter.write(element);
                                }
                                String logStr = "第".concat(String.valueOf(beginRowNum)).concat("到第").concat(String.valueOf(endRowNum)).concat("条数据迁移成功。");
                                LogHoUtil.info(logStr, jobTmpTaskId);
                            } catch (Exception e) {
                                String logStr = "第".concat(String.valueOf(beginRowNum)).concat("到第").concat(String.valueOf(endRowNum)).concat("条数据迁移失败:").concat(String.valueOf(e.getMessage()));
                                LogHoUtil.error(logStr, jobTmpTaskId);
                                throw new RuntimeException(e);
                            }
                            return ret;
                        }
                )
                .arg1(writerBatchDbData)
                .build());
    }

    // 处理断点续传
    private boolean checkWriteFlag(int writeIndex,String writeFlag){
        // A blank flag means nothing has been written yet, so no page is skipped.
        if(StrUtil.isBlank(writeFlag)){
            return false;
        }
        // writeFlag is a comma-separated list of page indexes. A page counts as written when its
        // index is at most the first entry or appears anywhere in the list. Example: 3,5,7 marks
        // pages 1, 2, 3, 5 and 7 as written, while pages 4 and 6 are read again.
        List<Integer> writeFlagList = Arrays.stream(writeFlag.split(",")).map(Integer::valueOf).collect(Collectors.toList());
        return writeIndex <= writeFlagList.get(0) || writeFlagList.contains(writeIndex);
    }


}
