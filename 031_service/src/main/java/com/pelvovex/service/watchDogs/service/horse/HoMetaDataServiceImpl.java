/*
 * Builds and maintains the per-job list of objects to migrate, and the target DDL for each one.
 * updateJobTmp reads schema, table, view, procedure, sequence and trigger metadata from the job's
 * source database. It writes a schema node row per schema, then batch-inserts child rows for the
 * objects into the job's own HO_JOB_TMP_<jobId> table. Later calls load one HoJobTmp by job id and
 * tmp id and rebuild its target DDL from cached JSON or live metadata. indexAll adds constraint
 * and index child rows under table rows, which index then rewrites with target column names. Each
 * request builds a fresh HoMetaDataSourceServiceImpl over a pooled DataSource and closes the JDBC
 * Connection it obtained from getConn in a finally block.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.HashUtils;
import com.pelvovex.service.watchDogs.common.util.RegexIgnoreCase;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.HoTableExpArgService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TablePartitionPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.FieldDetailRule;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpKey;
import com.pelvovex.service.watchDogs.data.model.HoTableExpArg;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.CreateDDLVO;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.custom.RaFieldCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * @Description 元数据信息获取服务
 */
@Service
public class HoMetaDataServiceImpl implements HoMetaDataService {

    /**
     * IS_AS_WORD is used by getDDLProcess to detect a standalone IS or AS keyword, ignoring case.
     * The word boundaries stop matches inside longer words, so "p(alias int)" does not match,
     * while "p(x int) IS" does.
     */
    private final static Logger log = LoggerFactory.getLogger(HoMetaDataServiceImpl.class);
    private final static Pattern IS_AS_WORD = Pattern.compile("\\b(?:is|as)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Holds the driver class, URL, user name and password of the application's own database.
     * updateJobTmp opens its write pool with these values, while the source metadata comes from
     * the job's source connection.
     */
    private final DataSourceConfig dataSourceConfig;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Autowired
    private RaFieldCustomMapper fieldCustomMapper;
    @Autowired
    private RaDriverLoadService raDriverLoadService;
    @Autowired
    private HoJobMapper hoJobMapper;
    @Autowired
    private HoJobService hoJobService;
    @Autowired
    private HoJobTmpMapper hoJobTmpMapper;
    @Autowired
    private HoJobTempCustomMapper hoJobTempCustomMapper;
    @Resource
    private HoJobTempService hoJobTempService;
    @Resource
    private RaDataSourceService raDataSourceService;
    @Autowired
    private HoJobTaskService hoJobTaskService;
    @Resource
    private RaFieldService raFieldService;
    @Resource
    private HoTableExpArgService tableExpArgService;


    /**
     * Only dataSourceConfig is injected through the constructor, so it can be final. Every other
     * collaborator is field-injected after construction.
     */
    @Autowired
    public HoMetaDataServiceImpl(DataSourceConfig dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
    }


    /**
     * 获取数据源连接池
     *
     * @param id
     * @return
     * @throws SQLException
     * @throws InterruptedException
     */
    @Override
    public DataSource getDataSource(Long id) throws SQLException, InterruptedException {
        // Re-reads the RaDataSource row on each call and asks DbPoolManager for the matching pool,
        // so callers always get the pool for the current stored connection settings.
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(id);
        return DbPoolManager.getDbPool(raDataSource);
    }

    /**
     * 创建临时表是简历信息
     *
     * @param hoJob
     * @throws SQLException
     * @throws InterruptedException
     */
    @Override
    public void updateJobTmp(HoJob hoJob) throws SQLException, InterruptedException {

        // start is the reference time for every "总耗时" (total time) log below, and each stage keeps
        // its own timestamp for its stage time.
        Long start = System.currentTimeMillis();
        log.info("开始组装临时表数据 {}", start);
        // Precondition: the job must exist and have a source connection id, or the method fails
        // before opening any pool.
        if (ObjectUtils.isEmpty(hoJob) || Objects.equals(hoJob.getSourceConnectionId(), null)) {
            throw new ServiceException("获取job原始信息失败");
        }
        // The RaDataSource row is kept because its database version string decides below whether
        // sequences are read.
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(hoJob.getSourceConnectionId());
        DataSource dataSource = getDataSource(raDataSource.getId());
        // Rows go into a table named after the job, e.g. job id 42 gives HO_JOB_TMP_42. The INSERT
        // below assumes that table already exists.
        String tableName = "HO_JOB_TMP_" + hoJob.getId().toString();
        // 创建临时数据源信息
        ProductTypeEnum supportDbType = ProductTypeEnum.valueOf("XUGUDB");
        //获取 xugu-12.1 驱动
        File driverVersionFile = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), "xugu-12.1");
        // The driver file for the "xugu-12.1" version is located, and its absolute path is handed
        // to DbPoolManager together with the dataSourceConfig credentials. baseDataSource is
        // therefore the write target for the rows built here, separate from dataSource, which only
        // reads the source database.
        String driverPath = driverVersionFile.getAbsolutePath();
        DataSource baseDataSource = DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(), dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
        // metaDataService reads only the source database. Every map it returns is keyed by schema
        // name.
        HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
        log.info("1.建立链接完成---------。 临时表总耗时{},链接耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - start);

        Long queryTable = System.currentTimeMillis();
        log.info("2.开始查询表信息和视图信息-------- {}", queryTable);
        // information maps schema name to both tables and views. They are separated later by their
        // tableType value.
        Map<String, List<TableCommentPojo>> information = metaDataService.getInformation();

        log.info("查询表和视图信息完成---------。 临时表总耗时{},查询耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - queryTable);
        Long queryProcesses = System.currentTimeMillis();
        log.info("3.开始查询存储过程---------{}", queryProcesses);
        HashMap<String, List<ProcessCommentPojo>> processHashMap = metaDataService.getProcesses();

        log.info("存储过程查询完成---------。 临时表总耗时{},查询耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - queryProcesses);
        Long queryTriggers = System.currentTimeMillis();
        log.info("4.开始查询触发器---------{}", queryTriggers);
        HashMap<String, List<TriggerCommentPojo>> triggerHashMap = metaDataService.getTriggers();
        log.info("触发器查询完成---------。 临时表总耗时{},查询耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - queryTriggers);
        Long querySequences = System.currentTimeMillis();
        log.info("5.开始查询序列---------{}", querySequences);
        HashMap<String, List<SequenceCommentPojo>> sequenceHashMap = null;
        // Sequences are not queried when the source's version string contains the checked text.
        // sequenceHashMap then stays null, and the MapUtil.isNotEmpty checks below treat null as
        // empty.
        if (!raDataSource.getDatabaseVersion().contains("SQL Server 2008")) {
            sequenceHashMap = metaDataService.getSequences();
        }
        log.info("序列查询完成---------。 临时表总耗时{},查询耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - querySequences);
        Long querySchema = System.currentTimeMillis();
        log.info("6.开始查询所有模式---------{}", querySchema);
        List<String> schemaNames = metaDataService.getSchemaNames();
        log.info("模式查询完成---------。 临时表总耗时{},查询耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - querySchema);
        Long dataProcessStart = System.currentTimeMillis();

        log.info("7.开始数据处理---------{}", dataProcessStart);
        // 获取到schema信息
        if (MapUtil.isEmpty(information)) {
            throw new ServiceException("未找到数据,无需迁移");
        }
        // The HashSet unions schema names from every source, so each schema gets exactly one node.
        // Example: tables in {A,B}, schema list {B,C}, triggers in {D} gives nodes for A, B, C and
        // D.
        Set<String> set = new HashSet<>(information.keySet());
        set.addAll(schemaNames);
        // 添加 视图 存储过程 序列 触发器 各个节点的 模式名称
        if (MapUtil.isNotEmpty(processHashMap)) {
            set.addAll(processHashMap.keySet());
        }
        if (MapUtil.isNotEmpty(sequenceHashMap)) {
            set.addAll(sequenceHashMap.keySet());
        }
        if (MapUtil.isNotEmpty(triggerHashMap)) {
            set.addAll(triggerHashMap.keySet());
        }
        // 创建schema节点信息 存入数据库
        Map<String, HoJobTmp> schemaInfo = createSchemaInfo(set, hoJob);
        List<HoJobTmp> data = new ArrayList<>();


        // For each schema, child rows are collected in memory. A schema with no node in schemaInfo
        // is skipped entirely, so no child is ever written without a parent id.
        for (String key : set) {
            HoJobTmp schema = schemaInfo.get(key);
            if (Objects.isNull(schema)) {
                continue;
            }
            if (CollectionUtil.isNotEmpty(information.get(key))) {
                // Rows with a null tableType are dropped. The rest are split into table rows
                // (TABLE's nick name or "BASE TABLE") and the remainder. partitioningBy always
                // yields both the true and the false key, so the loop below visits both buckets
                // even when one is empty.
                Map<Boolean, List<TableCommentPojo>> table = information.get(key).stream()
                        .filter(i -> i.getTableType() != null)
                        .collect(Collectors.partitioningBy(i -> i.getTableType().equals(BaseEnum.JobTmpType.TABLE.getNickName())
                                || i.getTableType().equals("BASE TABLE")));
                for (Map.Entry<Boolean, List<TableCommentPojo>> tableEntry : table.entrySet()) {
                    if (tableEntry.getKey()) {
                        List<TableCommentPojo> tablelist = tableEntry.getValue();
                        if (CollectionUtil.isNotEmpty(tablelist)) {
                            for (TableCommentPojo pojo : tablelist) {
                                HoJobTmp bo = new HoJobTmp();
                                bo.setParentId(schema.getId());
                                bo.setSrcSchemaName(pojo.getTableSchema());
                                bo.setSrcObjectName(pojo.getTableName());
                                bo.setSrcComment(pojo.getTableComment());
                                // Table rows get both schema and object name upper-cased for the
                                // target, e.g. sales.orders becomes SALES.ORDERS. Comment, row
                                // count and capacity are copied as they are.
                                bo.setDestSchemaName(pojo.getTableSchema().toUpperCase());
                                bo.setDestObjectName(pojo.getTableName().toUpperCase());
                                bo.setDestComment(pojo.getTableComment());
                                bo.setTag(Boolean.FALSE);
                                bo.setTableRows(pojo.getTableRows());
                                bo.setTableCapacity(pojo.getTableCapacity());
                                bo.setType(BaseEnum.JobTmpType.TABLE.getCode());
                                bo.setStatus(0);
                                bo.setCheckStatus(0);
                                data.add(bo);
                            }
                        }
                    } else {
                        List<TableCommentPojo> tableResidue = tableEntry.getValue();
                        if (CollectionUtil.isEmpty(tableResidue)) {
                            continue;
                        }
                        // The non-table remainder is split again on VIEW's nick name. Only the
                        // true bucket is used, so any type that is neither table nor view produces
                        // no row.
                        Map<Boolean, List<TableCommentPojo>> view = tableResidue.stream()
                                .collect(Collectors.partitioningBy(i -> i.getTableType().equals(BaseEnum.JobTmpType.VIEW.getNickName())));
                        for (Map.Entry<Boolean, List<TableCommentPojo>> viewEntry : view.entrySet()) {
                            if (viewEntry.getKey()) {
                                List<TableCommentPojo> viewList = viewEntry.getValue();
                                if (CollectionUtil.isNotEmpty(viewList)) {
                                    for (TableCommentPojo pojo : viewList) {
                                        HoJobTmp bo = new HoJobTmp();
                                        bo.setParentId(schema.getId());
                                        bo.setSrcSchemaName(pojo.getTableSchema());
                                        bo.setSrcObjectName((pojo.getTableName()));
                                        bo.setSrcComment(pojo.getTableComment());
                                        bo.setDestSchemaName(pojo.getTableSchema().toUpperCase());
                                        // For views only the schema is upper-cased; the
                                        // destination object name keeps the source spelling.
                                        bo.setDestObjectName(pojo.getTableName());
                                        bo.setDestComment(pojo.getTableComment());
                                        bo.setTag(Boolean.FALSE);
                                        bo.setTableRows(pojo.getTableRows());
                                        bo.setTableCapacity(pojo.getTableCapacity());
                                        bo.setType(BaseEnum.JobTmpType.VIEW.getCode());
                                        bo.setStatus(0);
                                        bo.setCheckStatus(0);
                                        data.add(bo);
                                    }
                                }
                            }

                        }
                    }


                }

            }
            // Procedure, sequence and trigger rows take their schema name from the map key rather
            // than from the pojo, and have no row count or capacity.
            if (MapUtil.isNotEmpty(processHashMap)) {
                List<ProcessCommentPojo> list = processHashMap.get(key);
                if (CollectionUtil.isNotEmpty(list)) {
                    for (ProcessCommentPojo pojo : list) {
                        HoJobTmp bo = new HoJobTmp();
                        bo.setParentId(schema.getId());
                        bo.setSrcSchemaName(key);
                        bo.setSrcObjectName(pojo.getProcessName());
                        bo.setSrcComment(pojo.getProcessComment());
                        bo.setDestSchemaName((key.toUpperCase()));
                        bo.setDestObjectName(pojo.getProcessName());
                        bo.setDestComment(pojo.getProcessComment());
                        bo.setTag(Boolean.FALSE);
                        bo.setType(BaseEnum.JobTmpType.PROCEDURE.getCode());
                        bo.setStatus(0);
                        bo.setCheckStatus(0);
                        data.add(bo);
                    }
                }

            }
            if (MapUtil.isNotEmpty(sequenceHashMap)) {
                List<SequenceCommentPojo> sequenceList = sequenceHashMap.get(key);
                if (CollectionUtil.isNotEmpty(sequenceList)) {
                    for (SequenceCommentPojo pojo : sequenceList) {
                        HoJobTmp bo = new HoJobTmp();
                        bo.setParentId(schema.getId());
                        bo.setSrcSchemaName(key);
                        bo.setSrcObjectName(pojo.getSequenceName());
                        bo.setSrcComment(pojo.getSequenceComment());
                        bo.setDestSchemaName((key.toUpperCase()));
                        bo.setDestObjectName(pojo.getSequenceName());
                        bo.setDestComment(pojo.getSequenceComment());
                        bo.setTag(Boolean.FALSE);
                        bo.setType(BaseEnum.JobTmpType.SEQUENCE.getCode());
                        bo.setStatus(0);
                        bo.setCheckStatus(0);
                        data.add(bo);
                    }
                }
            }
            if (MapUtil.isNotEmpty(triggerHashMap)) {
                List<TriggerCommentPojo> triggerList = triggerHashMap.get(key);
                if (CollectionUtil.isNotEmpty(triggerList)) {
                    for (TriggerCommentPojo pojo : triggerList) {
                        HoJobTmp bo = new HoJobTmp();
                        bo.setParentId(schema.getId());
                        bo.setSrcSchemaName(key);
                        bo.setSrcObjectName(pojo.getTriggerName());
                        bo.setSrcComment(pojo.getTriggerComment());
                        bo.setDestSchemaName((key.toUpperCase()));
                        bo.setDestObjectName(pojo.getTriggerName());
                        bo.setDestComment(pojo.getTriggerComment());
                        bo.setTag(Boolean.FALSE);
                        // Triggers are stored under the FLIP_FLOP type code, which is the code
                        // getTableInfo routes to flipFlop.
                        bo.setType(BaseEnum.JobTmpType.FLIP_FLOP.getCode());
                        bo.setStatus(0);
                        bo.setCheckStatus(0);
                        data.add(bo);
                    }
                }
            }
        }
        // The 22 placeholders follow the column list in order. Columns 11 to 19 receive the same
        // fixed values for every row, including 10000 for the stream lower limit, so new rows
        // start with these migrate settings.
        String querySql = "INSERT INTO " + tableName + " ( TYPE, PARENT_ID, SRC_SCHEMA_NAME, SRC_OBJECT_NAME, SRC_COMMENT, DEST_SCHEMA_NAME, DEST_OBJECT_NAME, DEST_COMMENT,TAG, STATUS, MIGRATE_EXIST_OF_DEL, MIGRATE_TABLE_NAME_UPPER, MIGRATE_COLUMN_NAME_UPPER, MIGRATE_TABLE_STRUCT, MIGRATE_TABLE_DATA, MIGRATE_TABLE_STREAM_LOWER_LIMIT, MIGRATE_TABLE_STREAM, MIGRATE_TABLE_INDEX, MIGRATE_SEQUENCE, CHECKSTATUS, TABLE_ROWS, TABLE_CAPACITY) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        try (Connection conn = baseDataSource.getConnection();
             PreparedStatement statement = conn.prepareStatement(querySql)) {
            // Batches are flushed every 800 rows and once more after the loop. For 1700 rows the
            // flushes happen at i = 799 and i = 1599, and the final executeBatch sends the last
            // 100.
            for (int i = 0; i < data.size(); i++) {
                statement.setInt(1, data.get(i).getType());
                // setLong unboxes parentId, which every row has because each was built with
                // schema.getId().
                statement.setLong(2, data.get(i).getParentId());
                statement.setString(3, data.get(i).getSrcSchemaName());
                statement.setString(4, data.get(i).getSrcObjectName());
                statement.setString(5, data.get(i).getSrcComment());
                statement.setString(6, data.get(i).getDestSchemaName());
                statement.setString(7, data.get(i).getDestObjectName());
                statement.setString(8, data.get(i).getDestComment());
                statement.setBoolean(9, data.get(i).getTag());
                statement.setInt(10, data.get(i).getStatus());
                statement.setBoolean(11, true);
                statement.setBoolean(12, true);
                statement.setBoolean(13, true);
                statement.setBoolean(14, true);
                statement.setBoolean(15, true);
                statement.setLong(16, 10000L);
                statement.setBoolean(17, false);
                statement.setBoolean(18, true);
                statement.setBoolean(19, true);
                statement.setInt(20, data.get(i).getCheckStatus());
                // Row count and capacity go through setObject because they are boxed values that
                // only table and view rows ever set.
                statement.setObject(21, data.get(i).getTableRows());
                statement.setObject(22, data.get(i).getTableCapacity());

                statement.addBatch();
                if ((i + 1) % 800 == 0) {
                    statement.executeBatch();
                }
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        log.info("数据处理完成---------。 临时表总耗时{},数据处理耗时{}", System.currentTimeMillis() - start, System.currentTimeMillis() - dataProcessStart);
    }

    /**
     * 创建schema节点信息
     *
     * @param schemaSet
     * @param hoJob
     * @return
     */
    private Map<String, HoJobTmp> createSchemaInfo(Set<String> schemaSet, HoJob hoJob) {


        // Builds one SCHEMA-type JobTmpVo per name, with the destination name upper-cased and tag
        // false, all linked to the job id.
        List<JobTmpVo> data = new ArrayList<>();
        for (String key : schemaSet) {
            JobTmpVo schema = new JobTmpVo();
            schema.setSrcSchemaName(key);
            schema.setDestSchemaName(key.toUpperCase());
            schema.setType(BaseEnum.JobTmpType.SCHEMA.getCode());
            schema.setJobId(hoJob.getId());
            schema.setTag(false);
            data.add(schema);
        }
        // Inserts go in chunks of 500, e.g. 1200 schemas gives three calls with 500, 500 and 200
        // rows.
        List<List<JobTmpVo>> partition = Lists.partition(data, 500);

        for (List<JobTmpVo> jobTmpVos : partition) {
            hoJobTmpMapper.batchInsertAll(hoJob.getId(), jobTmpVos);

        }
        // The rows are re-read after insert to obtain their generated ids. On duplicate schema
        // names the first row wins, so the map always has one node per name.
        List<HoJobTmp> schemaList = hoJobTmpMapper.selectAll(hoJob.getId());
        return schemaList.stream().collect(Collectors.toMap(HoJobTmp::getSrcSchemaName, v -> v, (k1, k2) -> k1));
    }

    /**
     * 获取数据源链接
     *
     * @param id
     * @return
     */
    public Connection getConn(Long id) {
        RaDataSource sysDataSource = raDataSourceMapper.selectByPrimaryKey(id);
        // Every one of URL, driver, user name, password and database type must be non-empty.
        // Otherwise "数据源信息错误" (data source info error) is thrown before any pool is touched. The
        // caller owns the returned connection and must close it.
        if (!(StringUtils.isEmpty(sysDataSource.getUrl()) || StringUtils.isEmpty(sysDataSource.getDriver()) || StringUtils.isEmpty(sysDataSource.getUserName()) || StringUtils.isEmpty(sysDataSource.getUserPassword()) || StringUtils.isEmpty(sysDataSource.getDatabaseType()))) {
            try {
                return DbPoolManager.getConn(sysDataSource);
            } catch (Exception e) {
                // Only the message of the pool failure is logged. The caller sees a generic
                // ServiceException meaning the connection could not be obtained.
                log.error("{}", e.getMessage());
                throw new ServiceException("获取数据库链接失败");
            }
        } else {
            throw new ServiceException("数据源信息错误");

        }

    }

    /**
     * 查询表/视图ETL和DDl
     *
     * @param id
     * @param tmpId
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> getTableInfo(Long id, Long tmpId, int type) {
        // obj is replaced by whichever branch handles the row type, and is then wrapped in the
        // success response.
        Object obj = new Object();
        HoJob hoJob = hoJobService.selectByPrimaryKey(id);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        // The tmp row is looked up by both job id and tmp id, because rows live in per-job tables.
        HoJobTmp hoJobTmp = hoJobTempService.selectById(id, tmpId);
        if (ObjectUtils.isEmpty(hoJobTmp)) {
            return ResultResponse.failed("任务tmp信息获取失败");
        }
        Connection conn = null;
        DataSource dataSource = null;
        DataSource desdataSource = null;
        try {
            // conn and dataSource both point at the source database. The target pool desdataSource
            // is used only by the checkTable branch.
            conn = getConn(hoJob.getSourceConnectionId());
            dataSource = getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            desdataSource = getDataSource(hoJob.getTargetConnectionId());
            HoMetaDataSourceService desMetaDataService = new HoMetaDataSourceServiceImpl(desdataSource);
            // toType maps the stored integer type code to the enum the switch dispatches on.
            BaseEnum.JobTmpType tmpType = BaseEnum.JobTmpType.toType(hoJobTmp.getType());
            switch (tmpType) {
                case TABLE:
                    // For TABLE rows, a job whose type equals Constant.Number.INT_2 gets check-key
                    // information from checkTable, returned as a HoJobTmpKey. Every other job gets
                    // generated DDL from table.
                    if (hoJob.getJobType().equals(Constant.Number.INT_2)) {
                        obj = checkTable(metaDataService, desMetaDataService, hoJobTmp, hoJob);
                        break;
                    }
                    obj = table(type, hoJobTmp, conn, metaDataService, hoJob);
                    break;
                case VIEW:
                    obj = view(hoJobTmp, id, conn, metaDataService, hoJob);
                    break;
                case SEQUENCE:
                    obj = sequence(hoJobTmp, id, conn, metaDataService, hoJob);
                    break;
                case PACKAGE:
                    obj = storagePackage();
                    break;
                case PROCEDURE:
                    obj = process(hoJobTmp, id, conn, metaDataService, hoJob);
                    break;
                case FLIP_FLOP:
                    obj = flipFlop(hoJobTmp, id, conn, metaDataService, hoJob);
                    break;
                default:
                    throw new RuntimeException("配置类型不存在");
            }

        } catch (RuntimeException e) {
            throw new RuntimeException(e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {

            // Only the connection from getConn is closed here. The pooled DataSource objects stay
            // open for reuse.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return ResultResponse.success(obj);
    }

    /**
     * 校验表信息
     */
    public Object checkTable(HoMetaDataSourceService metaDataService, HoMetaDataSourceService desMetaDataService, HoJobTmp hoJobTmp, HoJob hoJob) {
        // Source columns come from the cached srcField JSON when present, otherwise from a live
        // query. The destination columns below follow the same rule with destField.
        List<ColumnMetaDataPojo> columnMetaDataPojo = ObjectUtil.equals(hoJobTmp.getSrcField(), null) ? metaDataService.getColunmInfo(hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) : JSONObject.parseArray(hoJobTmp.getSrcField(), ColumnMetaDataPojo.class);
        List<ConstraintPojo> srcConstraintInfo = metaDataService.getALLConstraintInfo(hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
        List<ConstraintPojo> destConstraintInfos = desMetaDataService.getALLConstraintInfo(hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
        // Key columns are matched on constraint-type text: the source list on "PRIMARY KEY" and
        // the target list on "P". This follows the form each side's constraint query returns.
        List<String> defaultColumnName = srcConstraintInfo.stream().filter(src -> src.getConstraintType().equals("PRIMARY KEY")).map(ConstraintPojo::getBaseColumnName).collect(Collectors.toList());
        List<String> defaultTargetColumnName = destConstraintInfos.stream().filter(dest -> dest.getConstraintType().equals("P")).map(ConstraintPojo::getBaseColumnName).collect(Collectors.toList());
        List<ColumnMetaDataPojo> list = ObjectUtil.equals(hoJobTmp.getDestField(), null) ? desMetaDataService.getTargetcolumnName(hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName()) : JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        // Column lists read live are cached back into the row, so later calls reuse them and skip
        // the metadata query.
        if (StringUtils.isEmpty(hoJobTmp.getSrcField())) {
            hoJobTmp.setSrcField(JSONObject.toJSONString(columnMetaDataPojo));
        }
        if (StringUtils.isEmpty(hoJobTmp.getDestField())) {
            hoJobTmp.setDestField(JSONObject.toJSONString(list));
        }
        HoJobTmpKey data = new HoJobTmpKey();
        BeanUtils.copyProperties(hoJobTmp, data);
        // Key columns are chosen in order. Primary keys are used when both sides have them;
        // otherwise unique columns when both sides have them; otherwise every column. Example: the
        // source has primary key id and the target has none, neither has a unique constraint, so
        // every source base column name is paired with every target column name.
        if (defaultTargetColumnName.size() == 0 || defaultColumnName.size() == 0) {
            List<String> srcUniqueColumnName = srcConstraintInfo.stream().filter(src -> src.getConstraintType().equals("UNIQUE")).map(ConstraintPojo::getColumnName).collect(Collectors.toList());
            List<String> tarUniqueColumnName = destConstraintInfos.stream().filter(dest -> dest.getConstraintType().equals("U")).map(ConstraintPojo::getColumnName).collect(Collectors.toList());
            if (srcUniqueColumnName.size() == 0 || tarUniqueColumnName.size() == 0) {
                List<String> srcColumn = columnMetaDataPojo.stream().map(ColumnMetaDataPojo::getBaseColumnName).collect(Collectors.toList());
                List<String> tarColumn = list.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
                // A target with no columns at all is treated as a missing table and aborts the
                // request.
                if (tarColumn.size() == 0) {
                    throw new RuntimeException("表不存在");
                }
                data.setDefaultColumnName(srcColumn);
                data.setDefaultTargetColumnName(tarColumn);
            } else {
                data.setDefaultColumnName(srcUniqueColumnName);
                data.setDefaultTargetColumnName(tarUniqueColumnName);
            }
        } else {
            data.setDefaultColumnName(defaultColumnName);
            data.setDefaultTargetColumnName(defaultTargetColumnName);
        }
        // Check type 3 with a stored description overrides the default target key with its stored
        // targetMajorKey array.
        if (hoJobTmp.getCheckType() == 3 && ObjectUtil.isNotEmpty(hoJobTmp.getCheckDescribe())) {
            JSONArray targetMajorKey = JSONObject.parseObject(hoJobTmp.getCheckDescribe()).getJSONArray("targetMajorKey");
            data.setDefaultTargetColumnName(targetMajorKey.toJavaList(String.class));
        }
        // For every check type except INT_1, checkDescribe is rebuilt. From a stored description,
        // the first src and target key become the major keys. When keyType is present, every
        // listed key is appended to the column lists and saved. Otherwise single-element lists are
        // saved. With no stored description, the default key columns chosen above are saved.
        if (!data.getCheckType().equals(Constant.Number.INT_1)) {
            JSONObject checkDescribe = new JSONObject();
            if (ObjectUtil.isNotEmpty(hoJobTmp.getCheckDescribe())) {
                JSONObject jsonObject = JSONObject.parseObject(data.getCheckDescribe());
                JSONArray srcMajorKey = jsonObject.getJSONArray("srcMajorKey");
                data.setSrcMajorKey(srcMajorKey.getString(0));
                JSONArray targetMajorKey = jsonObject.getJSONArray("targetMajorKey");
                data.setTargetMajorKey(targetMajorKey.getString(0));
                if (ObjectUtil.isNotEmpty(jsonObject.get("keyType"))) {
                    // fastjson parses a small JSON integer as Integer, which is what this cast
                    // expects.
                    Integer keyType = (Integer) jsonObject.get("keyType");
                    data.setKeyType(keyType);
                    checkDescribe.put("keyType", keyType);
                    for (int i = 0; i < srcMajorKey.size(); i++) {
                        data.getSrcolumnName().add(srcMajorKey.getString(i));
                    }
                    for (int i = 0; i < targetMajorKey.size(); i++) {
                        data.getTarcolumnName().add(targetMajorKey.getString(i));
                    }
                    checkDescribe.put("srcMajorKey", data.getSrcolumnName());
                    checkDescribe.put("targetMajorKey", data.getTarcolumnName());
                } else {
                    checkDescribe.put("srcMajorKey", Collections.singletonList(data.getSrcMajorKey()));
                    checkDescribe.put("targetMajorKey", Collections.singletonList(data.getTargetMajorKey()));
                }
            } else {
                checkDescribe.put("srcMajorKey", data.getDefaultColumnName());
                checkDescribe.put("targetMajorKey", data.getDefaultTargetColumnName());
            }
            hoJobTmp.setCheckDescribe(checkDescribe.toJSONString());
        }
        // The cached fields and checkDescribe are saved on hoJobTmp, but the caller receives the
        // HoJobTmpKey copy made before checkDescribe was rebuilt.
        hoJobTempService.updateSelective(hoJob.getId(), hoJobTmp);
        return data;
    }

    /**
     * 表数据处理
     */
    public Object table(int type, HoJobTmp hoJobTmp, Connection conn, HoMetaDataSourceService metaDataService, HoJob hoJob) {
        // A type 2 request for a row that already has destField skips DDL generation. It only
        // refreshes index and constraint children when either flag is set, then returns the row as
        // loaded.
        if (type == 2 && !StringUtils.isEmpty(hoJobTmp.getDestField())) {
            if (hoJobTmp.getMigrateTableIndex() || hoJobTmp.getMigrateTableConstraint()) {
                index(hoJobTmp, hoJob, conn, metaDataService);
            }
            return hoJobTmp;
        }
        // dataTreating applies the name-case settings, and the field rules on first use. It leaves
        // the destination column list in destField, which is parsed on the next line.
        dataTreating(hoJobTmp, metaDataService, hoJob);
        List<ColumnMetaDataPojo> list = JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        // The job's sequence rows are passed to the DDL builder together with the columns.
        List<HoJobTmp> seqs = hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Arrays.asList(BaseEnum.JobTmpType.SEQUENCE.getCode()));
        String tarDdl = metaDataService.getDDLByMetaData(hoJob.getId(), hoJob.getSourceConnectionId(), list, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName(), seqs);
        // Extension arguments are appended before the partition clause. Both steps strip a
        // trailing semicolon before appending, so "CREATE TABLE t(..);" becomes "CREATE TABLE
        // t(..) ARGS ;" and the partition text is then added after "ARGS ".
        tarDdl = ddlTableExpArgs(tarDdl, hoJobTmp, hoJob.getId());
        tarDdl = ddlPartition(tarDdl, hoJobTmp, hoJob.getId(), conn, metaDataService);
        hoJobTmp.setDestDdl(tarDdl);
        hoJobTmp.setDestField(JSONObject.toJSONString(list));
        // Child index and constraint DDL is regenerated after destField is final, because index
        // maps base column names to the destination names stored there.
        if (hoJobTmp.getMigrateTableIndex() || hoJobTmp.getMigrateTableConstraint()) {
            index(hoJobTmp, hoJob, conn, metaDataService);
        }
        hoJobTempService.updateSelective(hoJob.getId(), hoJobTmp);
        // backDdl is cleared on the returned object only, after the update call has already run.
        hoJobTmp.setBackDdl(null);
        return hoJobTmp;
    }

    private void dataTreating(HoJobTmp hoJobTmp, HoMetaDataSourceService metaDataService, HoJob hoJob) {
        // When destField is null, columns come from a live source query. Otherwise the stored
        // destination list is reused.
        List<ColumnMetaDataPojo> columnMetaDataPojo = ObjectUtil.equals(hoJobTmp.getDestField(), null) ? metaDataService.getColunmInfo(hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) : JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        // 如果原始字段信息为空。审核字段规则
        if (StringUtils.isEmpty(hoJobTmp.getDestField())){
            hoJobTmp.setSrcField(JSONObject.toJSONString(columnMetaDataPojo));
            // 字段规则
            List<FieldRule> fieldRules = raFieldService.getFiledDetailRule(hoJob.getId(), hoJob.getSourceConnectionId());
            metaDataService.ruleConv(columnMetaDataPojo, fieldRules);
        }
        // With the upper flag, the current destination name is upper-cased. Without it, the name
        // is reset to the source name, so switching the flag off restores the original spelling.
        if (hoJobTmp.getMigrateTableNameUpper()) {
            hoJobTmp.setDestObjectName(hoJobTmp.getDestObjectName().toUpperCase());
        } else {
            hoJobTmp.setDestObjectName(hoJobTmp.getSrcObjectName());
        }
        // Column names follow the same rule. Upper-casing uses the current name, and turning it
        // off restores baseColumnName.
        if (hoJobTmp.getMigrateColumnNameUpper()) {
            columnMetaDataPojo.forEach(i -> {
                i.setColumnName(i.getColumnName().toUpperCase());
            });
        } else {
            columnMetaDataPojo.forEach(i -> {
                i.setColumnName(i.getBaseColumnName());
            });
        }
        // destField is written only when it was empty, so a stored destination list is never
        // overwritten here.
        if (StringUtils.isEmpty(hoJobTmp.getDestField())) {
            hoJobTmp.setDestField(JSONObject.toJSONString(columnMetaDataPojo));
        }
    }

    /**
     * 查看/维护视图
     *
     * @param hoJobTmp
     * @param jobId
     * @param conn
     * @param metaDataService
     * @return
     */
    public HoJobTmp view(HoJobTmp hoJobTmp, Long jobId, Connection conn, HoMetaDataSourceService metaDataService, HoJob hoJob) {
        // Before regenerating, the first existing DDL is kept in backDdl, so the original stays
        // available after edits.
        if (StringUtils.isNotEmpty(hoJobTmp.getDestDdl()) && StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
        // A view's definition comes from the live source when destField is null. Otherwise it
        // comes from the cached ViewPojo list.
        List<ViewPojo> viewName = ObjectUtil.equals(hoJobTmp.getDestField(), null) ? metaDataService.getDDLByViewName(conn, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) : JSONObject.parseArray(hoJobTmp.getDestField(), ViewPojo.class);
        // The source database type, not the target, selects the view syntax in getDDLView.
        String ddl = getDDLView(viewName, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName(), srcDataSource.getDatabaseType());
        hoJobTmp.setDestDdl(ddl);
        hoJobTempService.updateSelective(jobId, hoJobTmp);
        // If no backup existed before, the freshly generated DDL becomes the backup.
        if (StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        return hoJobTmp;
    }

    /**
     * 序列ETL和DDL
     *
     * @param hoJobTmp
     * @param jobId
     * @param conn
     * @param metaDataService
     * @return
     */
    public HoJobTmp sequence(HoJobTmp hoJobTmp, Long jobId, Connection conn, HoMetaDataSourceService metaDataService, HoJob hoJob) {
        // A cached SequencePojo in destField takes priority over a live lookup.
        SequencePojo sequencePojo = ObjectUtil.equals(hoJobTmp.getDestField(), null) ? metaDataService.getDDLBySequenceName(conn, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) : JSONObject.parseObject(hoJobTmp.getDestField(), SequencePojo.class);
        // Destination schema and name overwrite the source ones before getDDl, so the generated
        // statement targets the renamed object.
        sequencePojo.setTableSchema(hoJobTmp.getDestSchemaName());
        sequencePojo.setSequenceName(hoJobTmp.getDestObjectName());
        String ddl = sequencePojo.getDDl();
        hoJobTmp.setDestDdl(ddl);
        hoJobTempService.updateSelective(jobId, hoJobTmp);
        if (StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        return hoJobTmp;
    }

    /**
     * 包
     *
     * @return
     */
    public HoJobTmp storagePackage() {
        return null;
    }

    /**
     * 存储过程
     *
     * @param hoJobTmp
     * @param jobId
     * @param conn
     * @param metaDataService
     * @return
     */
    public HoJobTmp process(HoJobTmp hoJobTmp, Long jobId, Connection conn, HoMetaDataSourceService metaDataService, HoJob hoJob) {
        // As with views, any existing DDL is copied to backDdl before it is replaced.
        if (StringUtils.isNotEmpty(hoJobTmp.getDestDdl()) && StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        // The procedure definition comes from cached destField JSON when present, otherwise from
        // the source by schema and name.
        ProcessPojo processPojo = ObjectUtil.equals(hoJobTmp.getDestField(), null) ? metaDataService.getDDLByProcessName(conn, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) : JSONObject.parseObject(hoJobTmp.getDestField(), ProcessPojo.class);
        RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
        // The source database type decides how getDDLProcess assembles the statement.
        String ddl = getDDLProcess(processPojo, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName(), srcDataSource.getDatabaseType());
        hoJobTmp.setDestDdl(ddl);
        hoJobTempService.updateSelective(jobId, hoJobTmp);
        if (StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        return hoJobTmp;
    }

    /**
     * 触发器
     *
     * @param hoJobTmp
     * @param jobId
     * @param conn
     * @param metaDataService
     * @return
     */
    public HoJobTmp flipFlop(HoJobTmp hoJobTmp, Long jobId, Connection conn, HoMetaDataSourceService metaDataService, HoJob hoJob) {
        // Existing trigger DDL is kept in backDdl before regeneration.
        if (StringUtils.isNotEmpty(hoJobTmp.getDestDdl()) && StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        // The trigger metadata comes from cached destField JSON when present, otherwise from a
        // live source query.
        TriggerPojo triggerPojo = ObjectUtil.equals(hoJobTmp.getDestField(), null) ? metaDataService.getDDLByTriggerName(conn, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) : JSONObject.parseObject(hoJobTmp.getDestField(), TriggerPojo.class);
        RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
        String ddl = getDDLTrigger(triggerPojo, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName(), srcDataSource.getDatabaseType());
        hoJobTmp.setDestDdl(ddl);
        hoJobTempService.updateSelective(jobId, hoJobTmp);
        if (StringUtils.isEmpty(hoJobTmp.getBackDdl())) {
            hoJobTmp.setBackDdl(hoJobTmp.getDestDdl());
        }
        return hoJobTmp;
    }

    /**
     * 触发器SQL拼接
     *
     * @param triggerPojo
     * @param destSchemaName
     * @param destObjectName
     * @param dbname
     * @return
     */
    public String getDDLTrigger(TriggerPojo triggerPojo, String destSchemaName, String destObjectName, String dbname) {
        StringBuilder ddl = new StringBuilder();
        // For the database types listed here, the stored triggerSql is appended whole after a
        // CREATE TRIGGER header. For any other type the statement is built part by part, from
        // timing, event, target table, optional referencing, WHEN, comment and declarations, then
        // the body.
        if (!(ProductTypeEnum.POSTGRESQL.getType().equals(dbname) || ProductTypeEnum.XUGUDB.getType().equals(dbname) || ProductTypeEnum.DB2.getType().equals(dbname) || ProductTypeEnum.DM.getType().equals(dbname) || ProductTypeEnum.KINGBASE.getType().equals(dbname) || ProductTypeEnum.GAUSS.getType().equals(dbname) || ProductTypeEnum.OPENGAUSS.getType().equals(dbname) || ProductTypeEnum.SQLSERVER.getType().equals(dbname) || ProductTypeEnum.ORACLE.getType().equals(dbname))) {
            ddl.append("CREATE ");
            // Schema and trigger name are double-quoted, e.g. CREATE TRIGGER "S"."TRG1" on the
            // first line.
            ddl.append("TRIGGER \"").append(destSchemaName).append("\".\"").append(destObjectName).append("\" \n");
            ddl.append("  ").append(triggerPojo.getActionTiming()).append("\n");
            ddl.append("  ").append(triggerPojo.getEventType()).append(" ON \"").append(triggerPojo.getTableSchema()).append("\".\"").append(triggerPojo.getTableName()).append("\" \n");
            // Optional parts are added only when non-null and non-empty, so missing clauses leave
            // no blank keyword.
            if (triggerPojo.getReferencingNames() != null && !triggerPojo.getReferencingNames().isEmpty()) {
                ddl.append("  ").append(triggerPojo.getReferencingNames()).append("\n");
            }
            ddl.append("  ").append(triggerPojo.getTriggerType()).append("\n");
            if (triggerPojo.getWhenAction() != null && !triggerPojo.getWhenAction().isEmpty()) {
                ddl.append(" When  (").append(triggerPojo.getWhenAction()).append(") \n");
            }
            if (triggerPojo.getComment() != null && !triggerPojo.getComment().isEmpty()) {
                ddl.append("  COMMENT '").append(triggerPojo.getComment()).append("'\n");
            }
            if (triggerPojo.getVariableDeclarations() != null && !triggerPojo.getVariableDeclarations().isEmpty()) {
                ddl.append("  ").append(triggerPojo.getVariableDeclarations()).append("\n");
            }
            ddl.append("  ").append(triggerPojo.getTriggerBody()).append("\n");
            return ddl.toString();

        } else {

            // These types keep the source text after the header, so triggerSql must not repeat the
            // CREATE TRIGGER name.
            ddl.append("CREATE ");
            ddl.append("TRIGGER \"").append(destSchemaName).append("\".\"").append(destObjectName).append("\" \n");
            ddl.append("  ").append(triggerPojo.getTriggerSql()).append("\n");
            return ddl.toString();
        }
    }

    /**
     * 表重新生成ddl
     *
     * @param colunmSaveVO
     * @return
     */
    public ResultResponse<?> createDDL(CreateDDLVO createDDLVO) {
        // Rebuilds a table DDL from the column list the caller edited and returns it without
        // saving it. Rows of any non-TABLE type return an empty string.
        HoJob hoJob = hoJobService.selectByPrimaryKey(createDDLVO.getTaskId());
        HoJobTmp hoJobTmp = hoJobTempService.selectById(createDDLVO.getTaskId(), createDDLVO.getTmpId());
        if (ObjectUtils.isEmpty(hoJobTmp)) {
            return ResultResponse.failed("任务tmp信息获取失败");
        }
        // The connection is taken before the try block, so a getConn failure propagates as
        // ServiceException instead of a failed response.
        Connection conn = getConn(hoJob.getSourceConnectionId());
        //源列和字段信息处理。判断是否跟随名称大写处理
        String res = "";
        try {
            DataSource dataSource = getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            if (Objects.equals(hoJobTmp.getType(), BaseEnum.JobTmpType.TABLE.getCode())) {
                // With the column-upper flag, every edited name is upper-cased. Otherwise each
                // column follows the tag of the stored source column with the same
                // ordinalPosition: tag true upper-cases it and tag false lower-cases it. For
                // example, position "3" tagged true turns "Id" into "ID".
                if (hoJobTmp.getMigrateColumnNameUpper()) {
                    if (CollectionUtil.isNotEmpty(createDDLVO.getColumnMetaDataList())) {
                        createDDLVO.getColumnMetaDataList().forEach(i -> {
                            // Each edited column is printed to standard output before its name is
                            // changed.
                            System.out.println(i.toString());
                            i.setColumnName(i.getColumnName().toUpperCase());
                        });
                    }
                } else {
                    List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(hoJobTmp.getSrcField(), ColumnMetaDataPojo.class);
                    if (CollectionUtil.isNotEmpty(pojos) && CollectionUtil.isNotEmpty(createDDLVO.getColumnMetaDataList())) {
                        // Collectors.toMap without a merge function throws IllegalStateException
                        // on duplicate ordinal positions. The catch below turns that into a failed
                        // response.
                        Map<String, ColumnMetaDataPojo> collect = pojos.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getOrdinalPosition, Function.identity()));
                        createDDLVO.getColumnMetaDataList().forEach(i -> {
                            ColumnMetaDataPojo pojo = collect.get(i.getOrdinalPosition());
                            if (ObjectUtil.isNotEmpty(pojo)) {
                                if (pojo.getTag()) {
                                    i.setColumnName(i.getColumnName().toUpperCase());
                                } else {
                                    i.setColumnName(i.getColumnName().toLowerCase());
                                }
                            }
                        });
                    }
                }
                List<HoJobTmp> seqs = hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Arrays.asList(BaseEnum.JobTmpType.SEQUENCE.getCode()));
                // The table name is upper-cased at build time when the table-upper flag is set,
                // matching what dataTreating would store.
                res = metaDataService.getDDLByMetaData(hoJob.getId(), hoJob.getSourceConnectionId(), createDDLVO.getColumnMetaDataList(), hoJobTmp.getDestSchemaName(), hoJobTmp.getMigrateTableNameUpper() ? hoJobTmp.getDestObjectName().toUpperCase() : hoJobTmp.getDestObjectName(), seqs);
                res = ddlTableExpArgs(res, hoJobTmp, hoJob.getId());
                res = ddlPartition(res, hoJobTmp, hoJob.getId(), conn, metaDataService);
            }
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return ResultResponse.success(res);
    }


    /**
     * 重新生成索引
     *
     * @param hoJobTmp
     * @param hoJob
     * @param conn
     * @param metaDataService
     */
    public void index(HoJobTmp hoJobTmp, HoJob hoJob, Connection conn, HoMetaDataSourceService metaDataService) {
        // 拼接DDL
        List<HoJobTmp> tmps = hoJobTempService.selectIndex(hoJob.getId(), hoJobTmp.getId());
        // A table with no index or constraint children needs no work.
        if (CollectionUtil.isEmpty(tmps)) {
            return;
        }
        List<ColumnMetaDataPojo> list = JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        if (CollectionUtil.isNotEmpty(list)) {
            // Destination columns are keyed by their original source name, with the first kept on
            // duplicates, so each child can swap in the current destination name.
            Map<String, ColumnMetaDataPojo> collect = list.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getBaseColumnName, Function.identity(), (existing, replacement) -> existing));
            tmps.forEach(i -> {
                String ddl = "";
                // Index and unique-index children get their column names remapped and their DDL
                // regenerated from the index list.
                if (Arrays.asList(BaseEnum.JobTmpType.INDEXES.getCode(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()).contains(i.getType())) {
                    List<ColumnIndexPojo> index = JSONObject.parseArray(i.getDestField(), ColumnIndexPojo.class);
                    index.forEach(j -> {
                        ColumnMetaDataPojo pojo = collect.get(j.getBaseColumnName());
                        if (ObjectUtil.isNotEmpty(pojo)) {
                            j.setColumnName(pojo.getColumnName());
                        }
                    });
                    i.setDestField(JSONObject.toJSONString(index));
                    ddl = metaDataService.getDDLByIndex(conn, index, i.getDestSchemaName(), i.getDestObjectName());
                } else {
                    // Other children are constraints. When the first entry is a foreign key, the
                    // referenced table row is loaded by foreignId and passed through dataTreating,
                    // so its destination names reflect its own case settings.
                    List<ConstraintPojo> constraintPojo = JSONObject.parseArray(i.getDestField(), ConstraintPojo.class);
                    HoJobTmp foreign = new HoJobTmp();
                    if (CollectionUtil.isNotEmpty(constraintPojo) && BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(constraintPojo.get(0).getConstraintType())) {
                        foreign = hoJobTempService.selectById(hoJob.getId(), i.getForeignId());
                        if (ObjectUtil.isNotEmpty(foreign)) {
                            dataTreating(foreign, metaDataService, hoJob);
                        }
                    }
                    for (ConstraintPojo j : constraintPojo) {
                        ColumnMetaDataPojo pojo = collect.get(j.getBaseColumnName());
                        if (ObjectUtil.isNotEmpty(pojo)) {
                            // For foreign keys, the referenced schema, table and column take their
                            // destination names from the referenced table row.
                            if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(j.getConstraintType()) && ObjectUtil.isNotEmpty(foreign)) {
                                j.setReferencedTableName(foreign.getDestObjectName());
                                j.setReferencedTableSchema(foreign.getDestSchemaName());
                                List<ColumnMetaDataPojo> columnMetaDataPojo = JSONObject.parseArray(foreign.getDestField(), ColumnMetaDataPojo.class);
                                if (CollectionUtil.isNotEmpty(columnMetaDataPojo)) {
                                    Map<String, ColumnMetaDataPojo> bas = columnMetaDataPojo.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getBaseColumnName, Function.identity()));
                                    ColumnMetaDataPojo vo = bas.get(j.getBaseReferencedColumnName());
                                    if (ObjectUtil.isNotEmpty(vo)) {
                                        j.setReferencedColumnName(vo.getColumnName());

                                    }
                                }

                            }
                            if (BaseEnum.JobTmpType.CHECK.getNickName().equals(j.getConstraintType()) && ObjectUtil.isNotEmpty(j.getBaseCheckWhere())) {
                                // Check expressions are rewritten whole-word only. Example: with
                                // base name amt and destination AMT, "amt > 0 and amt_x < 5"
                                // becomes "AMT > 0 and amt_x < 5". Pattern.quote and
                                // Matcher.quoteReplacement keep regex characters and $ in names
                                // literal.
                                j.setCheckWhere(j.getBaseCheckWhere().replaceAll("(?<!\\w)" + Pattern.quote(pojo.getBaseColumnName()) + "(?!\\w)", Matcher.quoteReplacement(pojo.getColumnName())));
                            }
                            // Only constraint entries whose column is found in the destination
                            // list get renamed and typed. Others keep their stored names.
                            j.setColumnName(pojo.getColumnName());
                            j.setDataType(pojo.getDestDataType());
                        }
                    }
                    i.setDestField(JSONObject.toJSONString(constraintPojo));
                    ddl = metaDataService.getDDLByConstraintInfo(conn, constraintPojo, i.getDestSchemaName(), i.getDestObjectName());

                }
                // Each child's regenerated DDL and remapped destField are saved separately.
                i.setDestDdl(ddl);
                hoJobTempService.updateSelective(hoJob.getId(), i);
            });
        }
    }


    public String ddlTableExpArgs(String tableDDl, HoJobTmp hoJobTmp, Long jobId) {
        // The row stores its selected extension keys as a JSON string array. An empty value or
        // empty array leaves the DDL unchanged.
        String tableStructExpArgs = hoJobTmp.getMigrateTableStructExpArgs();
        if (StringUtils.isEmpty(tableStructExpArgs)) {
            return tableDDl;
        }
        List<String> argKeyList = JSONObject.parseArray(tableStructExpArgs, String.class);
        if (CollectionUtil.isEmpty(argKeyList)) {
            return tableDDl;
        }

        // With no extension arguments defined at all, the row's selection is cleared so stale keys
        // are not kept.
        List<HoTableExpArg> tableExpArgList = tableExpArgService.list();
        if (CollectionUtil.isEmpty(tableExpArgList)) {
            HoJobTmp tmp = new HoJobTmp();
            tmp.setId(hoJobTmp.getId());
            tmp.setMigrateTableStructExpArgs("");
            hoJobTempService.updateSelective(jobId, tmp);
            return tableDDl;
        }
        // 删除最后一位分号
        if (tableDDl.endsWith(";")) {
            tableDDl = tableDDl.substring(0, tableDDl.length() - 1);
        }

        // Arguments are looked up by key. Collectors.toMap throws if two arguments share a key.
        Map<String, String> tableExpArgMap = tableExpArgList.stream().collect(Collectors.toMap(HoTableExpArg::getArgKey, HoTableExpArg::getArgValue));
        List<String> newArgKeyList = new ArrayList<>();
        StringBuilder tableDDlBuilder = new StringBuilder(tableDDl);
        // Values are appended in the row's selection order, and keys with no value are dropped
        // from the saved selection. Example: keys ["a","b"] where only a maps to "X" turns "CREATE
        // TABLE t(c int);" into "CREATE TABLE t(c int) X ;" and saves ["a"].
        for (String argKey : argKeyList) {
            String argValue = tableExpArgMap.get(argKey);
            if (StringUtils.isNotEmpty(argValue)) {
                newArgKeyList.add(argKey);
                tableDDlBuilder.append(" ").append(argValue);
            }
        }

        // The terminator is appended even when no selected key had a value.
        tableDDlBuilder.append(" ").append(";");
        HoJobTmp tmp = new HoJobTmp();
        tmp.setId(hoJobTmp.getId());
        tmp.setMigrateTableStructExpArgs(JSONObject.toJSONString(newArgKeyList));
        hoJobTempService.updateSelective(jobId, tmp);
        return tableDDlBuilder.toString();
    }

    public String ddlPartition(String tableDDL, HoJobTmp hoJobTmp, Long jobId, Connection conn, HoMetaDataSourceService metaDataService) {
        // Stored partition rows are used first. Only when none exist are they assembled from the
        // source and saved as children of this table row.
        List<HoJobTmp> partitionList = hoJobTempService.selectPartitionAndSub(jobId, hoJobTmp.getId());

        if (CollectionUtil.isEmpty(partitionList)) {
            partitionList = metaDataService.assemblePartition(conn, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
            if (CollectionUtil.isNotEmpty(partitionList)) {
                partitionList.forEach(i -> {
                    JobTmpVo vo = new JobTmpVo();
                    BeanUtils.copyProperties(i, vo);
                    vo.setJobId(jobId);
                    vo.setParentId(hoJobTmp.getId());
                    hoJobTempService.insertSelective(vo);
                });
            }
        }
        if (CollectionUtil.isEmpty(partitionList)) {
            return tableDDL;
        }
        List<TablePartitionPojo> tablePartitionPojoList = new ArrayList<>();
        List<TablePartitionPojo> subTablePartitionPojoList = new ArrayList<>();
        // Each partition row's srcField holds a TablePartitionPojo, and its subPartition flag puts
        // it in the sub-partition list or the top-level list.
        partitionList.forEach(partition -> {
            TablePartitionPojo tablePartitionPojo = JSON.parseObject(partition.getSrcField(), TablePartitionPojo.class);
            if (tablePartitionPojo.getSubPartition()) {
                subTablePartitionPojoList.add(tablePartitionPojo);
            } else {
                tablePartitionPojoList.add(tablePartitionPojo);
            }
        });
        String partitionDDL = TablePartitionPojo.getDDL(tablePartitionPojoList, subTablePartitionPojoList);
        // The partition clause is appended only when non-empty, after removing a trailing
        // semicolon from the table DDL.
        if (StringUtils.isNotEmpty(partitionDDL)) {
            // 删除最后一位分号
            if (tableDDL.endsWith(";")) {
                tableDDL = tableDDL.substring(0, tableDDL.length() - 1);
            }
            tableDDL = tableDDL + partitionDDL;
        }
        return tableDDL;
    }


    /**
     * 初始化表
     *
     * @param jobId
     * @param tmpId
     * @return
     */
    public ResultResponse<?> initialize(Long jobId, Long tmpId) {
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        HoJobTmp hoJobTmp = hoJobTempService.selectById(jobId, tmpId);
        if (ObjectUtils.isEmpty(hoJobTmp)) {
            return ResultResponse.failed("任务tmp信息获取失败");
        }
        // Field rules are applied only to rows that already have destField. The converted row is
        // returned without being saved.
        if (StringUtils.isNotEmpty(hoJobTmp.getDestField())) {
            // 字段规则
            List<FieldRule> fieldRules = raFieldService.getFiledDetailRule(hoJob.getId(), hoJob.getSourceConnectionId());
            ruleConv(hoJobTmp, fieldRules);
        }


        return ResultResponse.success(hoJobTmp);
    }

    @Override
    public void indexAll(List<HoJobTmp> alltableList, HoJob job, HoMetaDataSourceService metaDataService) {
        Long start = System.currentTimeMillis();
        log.info("---------开始更新约束索引信息---------");
        List<HoJobTmp> dbConstraintIndexList = hoJobTempService.findAllIndex(job.getId());
        // collect holds the ids of stored constraint and index rows whose migrateFor is set.
        List<Long> collect = dbConstraintIndexList.stream().filter(i -> !Objects.equals(i.getMigrateFor(), null)).map(HoJobTmp::getId).collect(Collectors.toList());
        // Every table row is grouped by its schema-and-name hash, so foreign-key children can find
        // their referenced table below.
        Map<String, List<HoJobTmp>> allTableMap = alltableList.stream().collect(Collectors.groupingBy(i -> getHashCode(i.getSrcSchemaName(), i.getSrcObjectName())));
        // Only child rows (those with a parent) that are tagged and have the index or constraint
        // flag set are processed.
        List<HoJobTmp> tableList = alltableList.stream().filter(i -> !Objects.equals(i.getParentId(), null) && i.getTag() && (i.getMigrateTableIndex() || i.getMigrateTableConstraint())).collect(Collectors.toList());
        //已存在直接跳过，没有才去查询
        if (dbConstraintIndexList.size() > 0) {
            tableList.forEach(i -> {
                collect.forEach(j -> {
                    if (Objects.equals(j, i.getId())) {
                        tableList.remove(i);
                    }
                });
            });
        }
        if (CollectionUtil.isEmpty(tableList)) {
            log.info("---------没有需要更新的表---------。 总耗时{}", System.currentTimeMillis() - start);
            return;
        }

        // Stored constraint and index rows are narrowed to those whose parent is one of the tables
        // being processed.
        if (CollectionUtil.isEmpty(dbConstraintIndexList)) {
            dbConstraintIndexList = new ArrayList<>();
        } else {
            List<Long> tableIdList = tableList.stream().map(HoJobTmp::getId).collect(Collectors.toList());
            dbConstraintIndexList = dbConstraintIndexList.stream().filter(index -> tableIdList.contains(index.getParentId())).collect(Collectors.toList());
        }

        Long constraintQueryStart = System.currentTimeMillis();
        log.info("---------开始查询约束信息---------");
        // Distinct schema names and table names are sent to the metadata queries. The results are
        // matched back to tables by hash afterwards.
        List<String> schemaNameList = tableList.stream().map(HoJobTmp::getSrcSchemaName).distinct().collect(Collectors.toList());
        List<String> tableNameList = tableList.stream().map(HoJobTmp::getSrcObjectName).distinct().collect(Collectors.toList());
        List<HoJobTmp> constraintLists = new CopyOnWriteArrayList<>();
        List<HoJobTmp> indexLists = new CopyOnWriteArrayList<>();
        // At most 5 chunks are queried at once, with table names split into groups of 20. For
        // example, 95 names give 5 chunks. Results are added to CopyOnWriteArrayList because
        // several tasks append concurrently.
        Semaphore semaphore = new Semaphore(5); // 限制最大并发线程数为5
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        List<List<String>> lists = Lists.partition(tableNameList, 20);
        try {
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (List<String> list : lists) {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        // If interrupted while waiting for a permit, the task restores the
                        // interrupt flag, logs it and ends without querying its chunk.
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                        // 恢复中断状态并记录日志
                        Thread.currentThread().interrupt();
                        log.warn("获取信号量时被中断", e);
                        return;
                    }
                    try {
                        List<HoJobTmp> constraintList = metaDataService.getConstraintBySchemaList(schemaNameList, list);
                        log.info("---------查询约束信息完成---------。 总耗时{}", System.currentTimeMillis() - constraintQueryStart);
                        Long indexQueryStart = System.currentTimeMillis();
                        log.info("---------开始查询索引信息---------");
                        List<HoJobTmp> indexList = metaDataService.assembleIndexBySchemaList(schemaNameList, list);
                        log.info("---------查询索引信息完成---------。 总耗时{}", System.currentTimeMillis() - indexQueryStart);
                        log.info("---------查询信息完成---------。 总耗时{}", System.currentTimeMillis() - start);
                        constraintLists.addAll(constraintList);
                        indexLists.addAll(indexList);
                    } catch (
                            Exception e) {
                        // A query failure fails its future. join then rethrows it as
                        // CompletionException, and the finally block still shuts the pool down.
                        throw new RuntimeException(e);
                    } finally {
                        semaphore.release();
                    }
                }, executorService);
                futures.add(future);
            }
            // Blocks until every chunk has finished, so both result lists are complete before
            // grouping.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } finally {
            // The pool is created for this call only. It is shut down and given 60 seconds to
            // finish before shutdownNow.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        Map<String, List<HoJobTmp>> constraintmap = new HashMap<>();
        Map<String, List<HoJobTmp>> indexmap = new HashMap<>();
        long processStart = System.currentTimeMillis();
        log.info("---------开始处理数据并更新---------。");
        if (CollectionUtil.isNotEmpty(constraintLists)) {
            constraintmap = constraintLists.stream().collect(Collectors.groupingBy(i -> getHashCode(i.getSrcSchemaName(), i.getSrcObjectName())));
        }
        if (CollectionUtil.isNotEmpty(indexLists)) {
            indexmap = indexLists.stream().collect(Collectors.groupingBy(i -> getHashCode(i.getSrcSchemaName(), i.getSrcObjectName())));
        }
        // Stored children are grouped by table hash. A table that already has stored children is
        // skipped below, so its rows are not inserted twice.
        Map<String, List<HoJobTmp>> allConstraintIndexmap = Optional.of(dbConstraintIndexList).orElseGet(Collections::emptyList).stream().collect(Collectors.groupingBy(i -> getHashCode(i.getSrcSchemaName(), i.getSrcObjectName())));
        for (HoJobTmp hoJobTmp : tableList) {
            String hashCode = getHashCode(hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
            List<HoJobTmp> list = allConstraintIndexmap.get(hashCode);
            if (CollectionUtil.isNotEmpty(list)) {
                continue;
            }
            List<HoJobTmp> info = new ArrayList<>();
            // getOrDefault gives an empty list for tables with no constraints or indexes. Such
            // tables produce no insert.
            info.addAll(constraintmap.getOrDefault(hashCode, new ArrayList<>()));
            info.addAll(indexmap.getOrDefault(hashCode, new ArrayList<>()));
            List<JobTmpVo> vo = new ArrayList<>();
            if (CollectionUtil.isNotEmpty(info)) {
                info.forEach(i -> {
                    JobTmpVo bo = new JobTmpVo();
                    BeanUtils.copyProperties(i, bo);
                    // A foreign-key child gets foreignId from the first table row matching the
                    // referenced schema and table of its first constraint entry. It stays unset if
                    // that table is not in the job.
                    if (i.getType().equals(BaseEnum.JobTmpType.FOREIGN_KEY.getCode())) {
                        List<ConstraintPojo> array = JSONObject.parseArray(bo.getDestField(), ConstraintPojo.class);
                        if (CollectionUtil.isNotEmpty(array)) {
                            List<HoJobTmp> foreign = allTableMap.get(getHashCode(array.get(0).getReferencedTableSchema(), array.get(0).getReferencedTableName()));
                            if (CollectionUtil.isNotEmpty(foreign)) {
                                bo.setForeignId(foreign.get(0).getId());
                            }
                        }
                    }
                    // Each child inherits the job id, the parent table id and the table's
                    // destination names, and is marked migrateFor true.
                    bo.setJobId(job.getId());
                    bo.setParentId(hoJobTmp.getId());
                    bo.setDestSchemaName(hoJobTmp.getDestSchemaName());
                    bo.setDestObjectName(hoJobTmp.getDestObjectName());
                    bo.setMigrateFor(true);
                    vo.add(bo);
                });
            }
            if (CollectionUtil.isNotEmpty(vo)) {
                // Inserts go in chunks of 1000 rows per call.
                List<List<JobTmpVo>> idList = Lists.partition(vo, 1000);
                for (List<JobTmpVo> res : idList) {
                    hoJobTempService.batchInsertAll(job.getId(), res);
                }
            }
        }
        log.info("---------数据处理完成---------。 总耗时{}", System.currentTimeMillis() - processStart);
        log.info("---------更新约束索引信息完成---------。 总耗时{}", System.currentTimeMillis() - start);
    }

    /**
     * 利用Map的key
     *
     * @param schemaName
     * @param tableName
     * @return
     */
    @Override
    public String getHashCode(String schemaName, String tableName) {
        try {
            // Each part is hashed separately and the digests are concatenated, so pairs such as
            // ("ab","c") and ("a","bc") give different keys, which a plain joined string would
            // not.
            return HashUtils.digestBySHA256(schemaName) + HashUtils.digestBySHA256(tableName);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void ruleConv(HoJobTmp hoJobTmp, List<FieldRule> fieldRule) {
        // Both the source and the destination column lists must be non-empty, or the row is left
        // untouched.
        List<ColumnMetaDataPojo> srccolumnMetaDataPojo = JSONObject.parseArray(hoJobTmp.getSrcField(), ColumnMetaDataPojo.class);
        List<ColumnMetaDataPojo> destcolumnMetaDataPojo = JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        if (CollectionUtil.isEmpty(srccolumnMetaDataPojo)) {
            return;
        }
        if (CollectionUtil.isEmpty(destcolumnMetaDataPojo)) {
            return;
        }
        // Destination columns are keyed by source column name. Collectors.toMap throws on
        // duplicate names.
        Map<String, ColumnMetaDataPojo> destmap = destcolumnMetaDataPojo.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getBaseColumnName, Function.identity()));
        // Only the first FieldRule's detail rules are used, keyed by source field type. Each
        // source column whose type has a rule sets that rule's target type on the matching
        // destination column. Precision, length and scale are set only when the rule has them.
        if (CollectionUtil.isNotEmpty(fieldRule) && CollectionUtil.isNotEmpty(fieldRule.get(0).getFieldDetailRules())) {
            Map<String, FieldDetailRule> map = fieldRule.get(0).getFieldDetailRules().stream().collect(Collectors.toMap(FieldDetailRule::getSourceFieldType, Function.identity()));
            srccolumnMetaDataPojo.forEach(i -> {
                FieldDetailRule rule = map.get(i.getDataType());
                ColumnMetaDataPojo pojo = destmap.get(i.getBaseColumnName());
                if (ObjectUtil.isNotEmpty(rule) && pojo != null) {
                    pojo.setDataType(rule.getTargetFieldType());
                    if (ObjectUtil.isNotEmpty(rule.getTargetFieldAccuracy())) {
                        pojo.setNumericPrecision(String.valueOf(rule.getTargetFieldAccuracy()));
                    }
                    if (ObjectUtil.isNotEmpty(rule.getTargetFieldLength())) {
                        pojo.setCharacterMaximumLength(String.valueOf(rule.getTargetFieldLength()));
                    }
                    if (ObjectUtil.isNotEmpty(rule.getTargetFieldScale())) {
                        pojo.setNumericScale(String.valueOf(rule.getTargetFieldScale()));
                    }
                }
            });
            // Columns are re-sorted by numeric ordinalPosition, so "10" follows "9". A non-numeric
            // position throws NumberFormatException.
            List<ColumnMetaDataPojo> resultList = new ArrayList<>(destmap.values()).stream().sorted(Comparator.comparingInt(o -> Integer.parseInt(o.getOrdinalPosition()))).collect(Collectors.toList());
            hoJobTmp.setDestField(JSONObject.toJSONString(resultList));
        }
        // Without any detail rules, destination columns are reset to the source type, precision,
        // length and scale, undoing earlier conversions.
        if (CollectionUtil.isEmpty(fieldRule) || CollectionUtil.isEmpty(fieldRule.get(0).getFieldDetailRules())) {
            Map<String, ColumnMetaDataPojo> srcmap = srccolumnMetaDataPojo.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getBaseColumnName, Function.identity()));
            destcolumnMetaDataPojo.forEach(i -> {
                ColumnMetaDataPojo pojo = srcmap.get(i.getBaseColumnName());
                if (!ObjectUtils.isEmpty(pojo)) {
                    i.setDataType(pojo.getDataType());
                    i.setNumericPrecision(pojo.getNumericPrecision());
                    i.setCharacterMaximumLength(pojo.getCharacterMaximumLength());
                    i.setNumericScale(pojo.getNumericScale());
                }
            });
            hoJobTmp.setDestField(JSONObject.toJSONString(destcolumnMetaDataPojo));

        }
    }

    /**
     * 视图SQL拼接
     *
     * @param pojo
     * @param tableSchema
     * @param tableName
     * @param dbName
     * @return
     */
    public String getDDLView(List<ViewPojo> pojo, String tableSchema, String tableName, String dbName) {
        // An empty or null definition list yields null as the DDL.
        if (CollectionUtil.isEmpty(pojo)) {
            return null;
        }
        String ddl = "";
        // Each pass replaces ddl, so with several ViewPojo entries the last one decides the
        // result.
        for (ViewPojo viewPojo : pojo) {

            // For the ORACLE type, a column list is added when known, e.g. CREATE OR REPLACE VIEW
            // "S"."V" (A,B) AS followed by the definition. Other types go straight to AS.
            if (ProductTypeEnum.ORACLE.getType().equals(dbName)) {
                ddl = String.format("CREATE OR REPLACE VIEW  %s.%s ", "\"" + tableSchema + "\"", "\"" + tableName + "\"");
                if (CollectionUtil.isNotEmpty(viewPojo.getViewColumn())) {
                    ddl += viewPojo.getViewColumn().stream().collect(Collectors.joining(",", "(", ")"));
                }
                ddl += " AS\n " + viewPojo.getViewDefinition();
            } else {
                ddl = String.format("CREATE OR REPLACE VIEW  %s.%s AS\n %s", "\"" + tableSchema + "\"", "\"" + tableName + "\"", viewPojo.getViewDefinition());
            }


        }
        return ddl;
    }

    /**
     * 获取存储过程的具体ddl
     *
     * @param processPojo
     * @param destSchemaName
     * @param destObjectName
     * @param dbname
     * @return
     */
    public String getDDLProcess(ProcessPojo processPojo, String destSchemaName, String destObjectName, String dbname) {

        String ddl = "";
        // For the ORACLE type, the stored definition supplies the name. A leading PROCEDURE
        // keyword is removed, and AS is inserted after the first ")" when no IS/AS word exists.
        // Example: "PROCEDURE P1(a NUMBER) BEGIN NULL; END;" becomes "CREATE OR REPLACE FORCE
        // PROCEDURE S.P1(a NUMBER) AS  BEGIN NULL; END;". A null pojo gives "".
        if (ProductTypeEnum.ORACLE.getType().equals(dbname)) {
            if (processPojo != null) {
                String definition = processPojo.getProcessDefinition();
                if (StringUtils.isNotEmpty(definition) && (RegexIgnoreCase.startsWithIgnoreCase(definition, "PROCEDURE ") || RegexIgnoreCase.startsWithIgnoreCase(definition, "procedure "))) {
                    definition = RegexIgnoreCase.replaceFirstIgnoreCase(definition, "PROCEDURE |procedure |Procedure ", "");
                    // 仅当IS/AS不存在时添加
                    boolean hasIsOrAs = IS_AS_WORD.matcher(definition).find();
                    if (!hasIsOrAs) {
                        definition = definition.replaceFirst("\\)", ") AS ");
                    }
                }

                StringBuilder stringBuilder = new StringBuilder("CREATE OR REPLACE FORCE PROCEDURE ");
                stringBuilder.append(destSchemaName).append(".").append(definition);
                return stringBuilder.toString();
            } else {
                return ddl;
            }
        } else {
            if (processPojo != null) {
                // For XUGUDB, the definition is appended directly after schema.name, so it must
                // start with the parameter list or body.
                if ("XUGUDB".equalsIgnoreCase(dbname)) {
                    String definition = processPojo.getProcessDefinition();
                    StringBuilder stringBuilder = new StringBuilder("CREATE OR REPLACE FORCE PROCEDURE ");
                    stringBuilder.append(destSchemaName).append(".").append(destObjectName).append(definition);
                    return stringBuilder.toString();
                }
                StringBuilder stringBuilder = new StringBuilder("CREATE OR REPLACE FORCE PROCEDURE ");
                stringBuilder.append(destSchemaName).append(".").append(destObjectName)
                        .append("(");
                if (CollectionUtil.isNotEmpty(processPojo.getInParamList())) {
                    processPojo.getInParamList().forEach(param -> {
                        // Any parameter type containing "int" is reduced to int, e.g. bigint or
                        // integer becomes int.
                        if (param.getType().contains("int")) {
                            param.setType("int");
                        }
                        stringBuilder.append(param.getName())
                                .append(" ").append(param.getType()).append(",");
                    });
                }
                if (CollectionUtil.isNotEmpty(processPojo.getOutParamList())) {
                    processPojo.getOutParamList().forEach((param) -> {
                        stringBuilder.append(param.getName())
                                .append(" ").append("OUT").append(" ")
                                .append(param.getType()).append(",");
                    });
                }
                if (CollectionUtil.isNotEmpty(processPojo.getInOutParamList())) {
                    processPojo.getInOutParamList().forEach((param) -> {
                        stringBuilder.append(param.getName())
                                .append(" ").append("IN OUT")
                                .append(" ").append(param.getType()).append(",");
                    });
                }
                // Parameters are written as IN, OUT, then IN OUT, each followed by a comma. The
                // last comma is removed, so no parameters yields "()".
                if (stringBuilder.toString().endsWith(",")) {
                    stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                }
                stringBuilder.append(")").append(" AS\n ")
                        .append(processPojo.getProcessDefinition());
                ddl = stringBuilder.toString();
            }
            return ddl;
        }
    }


    public ResultResponse<?> fliedBind(Long id, Long jobId) {
        // An empty id first runs updateToNull for the job, then fliedBind is called with the same
        // id.
        if (ObjectUtil.isEmpty(id)) {
            hoJobMapper.updateToNull(jobId);
        }
        hoJobMapper.fliedBind(id, jobId);
        return ResultResponse.success();
    }

    public ResultResponse<?> getSrcDDL(Long jobId, Long tmpId) {
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        // The row is read by job id and tmp id. Its source schema, name and type select the DDL
        // that is read from the source.
        HoJobTmp hoJobTmp = hoJobTempService.selectById(jobId, tmpId);
        if (ObjectUtils.isEmpty(hoJobTmp)) {
            return ResultResponse.failed("信息获取失败");
        }
        // getConn runs before the try block, so its ServiceException reaches the caller instead of
        // a failed response.
        Connection conn = getConn(hoJob.getSourceConnectionId());
        String res = "";
        try {
            DataSource dataSource = getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            res = metaDataService.selectSrcDDL(conn, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName(), hoJobTmp.getType());
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return ResultResponse.success(res);
    }

    public ResultResponse<?> getSqlExecute(String sql, String srcSchemaName, String srcObjectName, Integer type, Long jobId) {
        // 限制 支持类型 select
        if (StringUtils.isEmpty(sql)) {
            return ResultResponse.failed("请输入查询条件");
        }
        // With type 1, sql is only a WHERE condition that is wrapped below. Any other type needs a
        // full statement beginning with lowercase select or uppercase SELECT.
        if (!Objects.equals(type, 1) && (!sql.startsWith("select") && !sql.startsWith("SELECT"))) {
            return ResultResponse.failed("仅支持查询语句");
        }
        // The text is rejected if limit or offset appears anywhere in it, ignoring case, because a
        // row cap is appended below.
        if (StringUtils.containsIgnoreCase(sql, "limit") || StringUtils.containsIgnoreCase(sql, "offset")) {
            return ResultResponse.failed("不支持分页");

        }
        if (StringUtils.containsIgnoreCase(sql, "union all")) {
            return ResultResponse.failed("不支持union all语法");

        }
        // Only one statement is allowed. Text after the first semicolon must be blank, so "select
        // 1;  " passes and "select 1; select 2" is rejected.
        int firstSemicolonIndex = sql.indexOf(';');
        if (firstSemicolonIndex != -1) {
            String afterSemicolon = sql.substring(firstSemicolonIndex + 1);
            // 如果分号后面有除空格外的其他内容，则不允许执行
            if (!afterSemicolon.trim().isEmpty()) {
                return ResultResponse.failed("不支持多语句执行");
            }
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        Connection conn = getConn(hoJob.getSourceConnectionId());


        try {
            DataSource dataSource = getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(hoJob.getSourceConnectionId());
            // The identifier quote is a backtick for MYSQL and a double quote otherwise. Doubling
            // it inside names keeps them quoted, e.g. a"b becomes "a""b".
            String quote = raDataSource.getDatabaseType().equalsIgnoreCase("MYSQL") ? "`" : "\"";
            srcSchemaName = srcSchemaName.replace(quote, quote + quote);
            srcObjectName = srcObjectName.replace(quote, quote + quote);
            // Type 1 wraps the condition as select * from the source object and caps it at one
            // row. The cap uses TOP for SQLSERVER, ROWNUM for ORACLE and limit for the rest.
            if (type == 1) {
                if (raDataSource.getDatabaseType().equalsIgnoreCase("SQLSERVER")) {
                    sql = "select TOP 1 * from \"" + srcSchemaName + "\".\"" + srcObjectName + "\" where " + sql;

                } else if (raDataSource.getDatabaseType().equalsIgnoreCase("ORACLE")) {
                    sql = "select * from \"" + srcSchemaName + "\".\"" + srcObjectName + "\" where " + sql + " and ROWNUM <=1";

                } else if (raDataSource.getDatabaseType().equalsIgnoreCase("MYSQL")) {
                    sql = "select * from `" + srcSchemaName + "`.`" + srcObjectName + "` where " + sql + " limit 1";

                } else {
                    sql = "select * from \"" + srcSchemaName + "\".\"" + srcObjectName + "\" where " + sql + " limit 1";

                }
            } else {
                if (raDataSource.getDatabaseType().equalsIgnoreCase("SQLSERVER")) {
                    // Other types cap the user's statement at 10 rows. For SQLSERVER the first
                    // select word is replaced with SELECT TOP 10, ignoring case.
                    sql = sql.replaceFirst("(?i)select\\s+", "SELECT TOP 10 ");

                } else if (raDataSource.getDatabaseType().equalsIgnoreCase("ORACLE")) {
                    // For ORACLE, the WHERE check matches only all-lowercase or all-uppercase
                    // "where" to choose between adding a WHERE or an AND clause.
                    if (!sql.contains("where") && !sql.contains("WHERE")) {
                        sql = sql + " where ROWNUM <=10";
                    } else {
                        sql = sql + " and ROWNUM <=10";
                    }
                } else {
                    sql = sql + " limit 10";
                }

            }
            // 只读事务中执行，语句不能改动源库；归还连接池时（PoolConnection.reset）回滚并恢复
            conn.setAutoCommit(false);
            conn.setReadOnly(true);
            List<Map<String, Object>> res = metaDataService.selectValue(conn, sql, type);

            return ResultResponse.success(res);
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public ResultResponse<?> getSqlExecuteRow(String sql, String srcSchemaName, String srcObjectName, Integer type, Long jobId) {
        // 限制 支持类型 select
        if (StringUtils.isEmpty(sql)) {
            // The same input checks as getSqlExecute run before any connection is opened.
            return ResultResponse.failed("请输入查询条件");
        }
        if (!Objects.equals(type, 1) && (!sql.startsWith("select") && !sql.startsWith("SELECT"))) {
            return ResultResponse.failed("仅支持查询语句");
        }
        if (StringUtils.containsIgnoreCase(sql, "limit") || StringUtils.containsIgnoreCase(sql, "offset")) {
            return ResultResponse.failed("不支持分页");

        }
        if (StringUtils.containsIgnoreCase(sql, "union all")) {
            return ResultResponse.failed("不支持union all语法");

        }
        int firstSemicolonIndex = sql.indexOf(';');
        if (firstSemicolonIndex != -1) {
            String afterSemicolon = sql.substring(firstSemicolonIndex + 1);
            // 如果分号后面有除空格外的其他内容，则不允许执行
            if (!afterSemicolon.trim().isEmpty()) {
                return ResultResponse.failed("不支持多语句执行");
            }
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        Connection conn = getConn(hoJob.getSourceConnectionId());


        try {
            DataSource dataSource = getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(hoJob.getSourceConnectionId());
            String quote = raDataSource.getDatabaseType().equalsIgnoreCase("MYSQL") ? "`" : "\"";
            srcSchemaName = srcSchemaName.replace(quote, quote + quote);
            srcObjectName = srcObjectName.replace(quote, quote + quote);
            // The count wraps the query as a subquery, e.g. select count(*) from (select * from
            // "S"."T" where x > 1) a. Type 1 builds the inner select from the condition, and other
            // types count the user's statement.
            if (type == 1) {
                if (raDataSource.getDatabaseType().equalsIgnoreCase("MYSQL")) {
                    sql = "select count(*) from (select * from `" + srcSchemaName + "`.`" + srcObjectName + "` where " + sql + ") a";
                } else {
                    sql = "select count(*) from (select * from \"" + srcSchemaName + "\".\"" + srcObjectName + "\" where " + sql + ") a";
                }

            } else {
                sql = "select count(*) from (" + sql + ") a";
            }
            // 只读事务中执行，语句不能改动源库；归还连接池时（PoolConnection.reset）回滚并恢复
            conn.setAutoCommit(false);
            conn.setReadOnly(true);
            Integer res = metaDataService.getSqlExecuteRow(conn, sql);

            return ResultResponse.success(res);
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public ResultResponse<?> updateTAableWhere(String sql, Long jobId, Long tmpId, Integer sqlType) {
        // A selective update with only id, where-clause text and sqlType set changes only those
        // columns on the tmp row.
        HoJobTmp hoJobTmp = new HoJobTmp();
        hoJobTmp.setId(tmpId);
        hoJobTmp.setMigrateTableWhere(sql);
        hoJobTmp.setSqlType(sqlType);
        hoJobTempService.updateSelective(jobId, hoJobTmp);

        return ResultResponse.success();
    }

    public ResultResponse<?> streamStatus() {
        // Returns the AppConstant.STREAM_IF value inside a success response.
        return ResultResponse.success(AppConstant.STREAM_IF);
    }
}
