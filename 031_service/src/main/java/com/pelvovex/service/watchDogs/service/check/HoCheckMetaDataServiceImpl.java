/*
 * Builds and maintains per-job check records that pair source database objects with their target
 * counterparts. updateJobTmp reads the tables, views, procedures, sequences and triggers of a
 * job's source connection. It inserts one schema row per schema through HoCheckTempService, then
 * batch-inserts one child row per object into the job's own HO_JOB_TMP_<jobId> table in the
 * service's database. getTableInfo and getCheckTableInfo load one stored record and call
 * checkTable, which compares source and target columns and constraints, picks default key columns
 * with getConList, and writes the resolved fields and key description back. ruleConv rewrites a
 * record's stored target column JSON, either from field type mapping rules or by copying the
 * source column types.
 */
package com.pelvovex.service.watchDogs.service.check;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.check.HoCheckMetaDataService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.FieldDetailRule;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpKey;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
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

@Service
public class HoCheckMetaDataServiceImpl implements HoCheckMetaDataService {

    private static final Logger log = LoggerFactory.getLogger(HoCheckMetaDataServiceImpl.class);
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Autowired
    private RaDriverLoadService raDriverLoadService;
    @Autowired
    private HoCheckService hoCheckService;
    @Resource
    private HoCheckTempService hoCheckTempService;
    /**
     * Connection settings for the service's own database, where the per-job tmp tables are
     * written; only updateJobTmp reads them.
     */
    private final DataSourceConfig dataSourceConfig;

    @Autowired
    public HoCheckMetaDataServiceImpl(DataSourceConfig dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
    }

    // Method to get DataSource based on connection ID
    public DataSource getDataSource(Long id) throws SQLException, InterruptedException {
        // Returns the pool DbPoolManager keeps for this connection id; the pool's lifetime is not
        // managed here.
        return DbPoolManager.getDbPool(id);

    }

    /**
     * Fills the job's tmp table from live source metadata: schema rows go in one at a time, and
     * object rows are collected first and then inserted in batches. Nothing is deleted first, so
     * calling it twice for the same job adds the object rows again.
     */
    @Override
    public void updateJobTmp(HoJob hoJob) throws SQLException, InterruptedException {
        // A null job or a job without a source connection id falls through to the ServiceException
        // at the end.
        if (!ObjectUtils.isEmpty(hoJob) && !Objects.equals(hoJob.getSourceConnectionId(), null)) {
            RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(hoJob.getSourceConnectionId());
            // The pool is looked up by the id of the data source record found for the job's source
            // connection id.
            DataSource dataSource = getDataSource(raDataSource.getId());
            // One table per job, e.g. job id 42 writes into HO_JOB_TMP_42.
            String tableName = "HO_JOB_TMP" + "_" + hoJob.getId().toString();
            Map<String, File> driverVersionWithPath =
                    raDriverLoadService.getDriverVersionWithPath(ProductTypeEnum.XUGUDB.getType());
            // The driver file is looked up by this fixed key among the XUGUDB driver versions; its
            // absolute path is needed to open the base pool below.
            File driverVersionFile = driverVersionWithPath.get("xugu-12.1");
            String driverPath = driverVersionFile.getAbsolutePath();
            // This pool points at the service database from dataSourceConfig, not at the source;
            // every batched object row is written through it.
            DataSource baseDataSource = DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(), dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            // 获取表信息
            Map<String, List<TableCommentPojo>> information = metaDataService.getInformation();
            // 获取存储过程
            HashMap<String, List<ProcessCommentPojo>> processHashMap = metaDataService.getProcesses();
            // 获取触发器
            HashMap<String, List<TriggerCommentPojo>> triggerHashMap = metaDataService.getTriggers();
            // 获取序列
            HashMap<String, List<SequenceCommentPojo>> sequenceHashMap = metaDataService.getSequences();
            // With no table metadata the method stops here, so no schema rows or procedure,
            // sequence or trigger rows are written even if those maps have entries.
            if (MapUtil.isEmpty(information)) {
                return;
            }
            // 提取所有 Schema 名称
            HashSet<String> set = new HashSet<>(information.keySet());
            // The schema set is the union of the keys of all four maps, so a schema that has only
            // procedures, sequences or triggers still gets a schema row.
            if (MapUtil.isNotEmpty(processHashMap)) {
                set.addAll(processHashMap.keySet());
            }
            if (MapUtil.isNotEmpty(sequenceHashMap)) {
                set.addAll(sequenceHashMap.keySet());
            }
            if (MapUtil.isNotEmpty(triggerHashMap)) {
                set.addAll(triggerHashMap.keySet());
            }

            // 存储所有的数据后存入数据库
            List<HoJobTmp> data = new ArrayList<>();
            for (String key : set) {
                // The schema row keeps the source name and stores an upper-cased target name, e.g.
                // "sales" becomes "SALES".
                JobTmpVo schema = new JobTmpVo();
                schema.setSrcSchemaName(key);
                schema.setDestSchemaName(key.toUpperCase());
                schema.setType(BaseEnum.JobTmpType.SCHEMA.getCode());
                schema.setJobId(hoJob.getId());
                // The schema row is inserted right away, outside the batch, and its id is read
                // below as the parent id of every object row in this schema.
                hoCheckTempService.insertSelective(schema);
                if (CollectionUtil.isNotEmpty(information.get(key))) {
                    // Entries with a null table type are dropped first; the true partition holds
                    // types equal to the TABLE nickname, the false partition holds everything
                    // else.
                    Map<Boolean, List<TableCommentPojo>> table =
                            information.get(key).stream().filter(item -> item.getTableType() != null)
                                    .collect(Collectors.partitioningBy(item -> item.getTableType()
                                            .equals(BaseEnum.JobTmpType.TABLE.getNickName())));
                    //筛选出 表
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
                                    bo.setDestSchemaName(pojo.getTableSchema().toUpperCase());
                                    bo.setDestObjectName(pojo.getTableName().toUpperCase());
                                    bo.setDestComment(pojo.getTableComment());
                                    bo.setTag(false);
                                    bo.setTableRows(pojo.getTableRows());
                                    bo.setTableCapacity(pojo.getTableCapacity());
                                    bo.setType(BaseEnum.JobTmpType.TABLE.getCode());
                                    bo.setStatus(0);
                                    bo.setCheckStatus(0);
                                    data.add(bo);
                                }
                            }
                        } else {
                            // The non-table partition is split again; only the VIEW nickname is
                            // kept, and any other table type produces no row.
                            List<TableCommentPojo> tableResidue = tableEntry.getValue();
                            if (CollectionUtil.isEmpty(tableResidue)) {
                                continue;
                            }
                            //再分离出 视图
                            Map<Boolean, List<TableCommentPojo>> view = tableResidue.stream()
                                    .collect(Collectors.partitioningBy(item -> item.getTableType()
                                            .equals(BaseEnum.JobTmpType.VIEW.getNickName())));
                            //筛选出 视图
                            for (Map.Entry<Boolean, List<TableCommentPojo>> viewEntry : view.entrySet()) {
                                if (viewEntry.getKey()) {
                                    List<TableCommentPojo> viewList = viewEntry.getValue();
                                    if (CollectionUtil.isNotEmpty(viewList)) {
                                        for (TableCommentPojo pojo : viewList) {
                                            HoJobTmp bo = new HoJobTmp();
                                            bo.setParentId(schema.getId());
                                            bo.setSrcSchemaName(pojo.getTableSchema());
                                            bo.setSrcObjectName(pojo.getTableName());
                                            bo.setSrcComment(pojo.getTableComment());
                                            bo.setDestSchemaName(pojo.getTableSchema().toUpperCase());
                                            // Unlike tables, a view keeps its source object name
                                            // as the target name; only its schema name is
                                            // upper-cased.
                                            bo.setDestObjectName(pojo.getTableName());
                                            bo.setDestComment(pojo.getTableComment());
                                            bo.setTag(false);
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

                //存储过程
                if (MapUtil.isNotEmpty(processHashMap)) {
                    // Procedures are matched to the current schema by map key; the target schema
                    // is upper-cased but the procedure name is not.
                    List<ProcessCommentPojo> list = processHashMap.get(key);
                    if(CollectionUtil.isNotEmpty(list)){
                        for (ProcessCommentPojo pojo : list) {
                            HoJobTmp bo = new HoJobTmp();
                            bo.setParentId(schema.getId());
                            bo.setSrcSchemaName(key);
                            bo.setSrcObjectName(pojo.getProcessName());
                            bo.setSrcComment(pojo.getProcessComment());
                            bo.setDestSchemaName(key.toUpperCase());
                            bo.setDestObjectName(pojo.getProcessName());
                            bo.setDestComment(pojo.getProcessComment());
                            bo.setTag(false);
                            bo.setType(BaseEnum.JobTmpType.PROCEDURE.getCode());
                            bo.setStatus(0);
                            bo.setCheckStatus(0);
                            data.add(bo);
                        }
                    }
                }
                //存储序列
                if (MapUtil.isNotEmpty(sequenceHashMap)) {
                    List<SequenceCommentPojo> sequenceList = sequenceHashMap.get(key);
                    if(CollectionUtil.isNotEmpty(sequenceList)){
                        for (SequenceCommentPojo pojo : sequenceList) {
                            HoJobTmp bo = new HoJobTmp();
                            bo.setParentId(schema.getId());
                            bo.setSrcSchemaName(key);
                            bo.setSrcObjectName(pojo.getSequenceName());
                            bo.setSrcComment(pojo.getSequenceComment());
                            // Sequences and triggers keep the schema key unchanged as the target
                            // schema name, with no upper-casing.
                            bo.setDestSchemaName(key);
                            bo.setDestObjectName(pojo.getSequenceName());
                            bo.setDestComment(pojo.getSequenceComment());
                            bo.setTag(false);
                            bo.setType(BaseEnum.JobTmpType.SEQUENCE.getCode());
                            bo.setStatus(0);
                            bo.setCheckStatus(0);
                            data.add(bo);
                        }
                    }
                }
                //存储触发器
                if (MapUtil.isNotEmpty(triggerHashMap)) {
                    List<TriggerCommentPojo> triggerList = triggerHashMap.get(key);
                    if(CollectionUtil.isNotEmpty(triggerList)){
                        for (TriggerCommentPojo pojo : triggerList) {
                            HoJobTmp bo = new HoJobTmp();
                            bo.setParentId(schema.getId());
                            bo.setSrcSchemaName(key);
                            bo.setSrcObjectName(pojo.getTriggerName());
                            bo.setSrcComment(pojo.getTriggerComment());
                            bo.setDestSchemaName(key);
                            bo.setDestObjectName(pojo.getTriggerName());
                            bo.setDestComment(pojo.getTriggerComment());
                            bo.setTag(false);
                            bo.setType(BaseEnum.JobTmpType.FLIP_FLOP.getCode());
                            bo.setStatus(0);
                            bo.setCheckStatus(0);
                            data.add(bo);
                        }
                    }
                }


            }

            // The column order here fixes parameter indexes 1 to 13 set in the loop below; a
            // column added here needs a matching setter at the same position.
            String insertSql = "INSERT INTO " + tableName + " (TYPE," +
                    "PARENT_ID, SRC_SCHEMA_NAME, SRC_OBJECT_NAME, SRC_COMMENT,DEST_SCHEMA_NAME," +
                    "DEST_OBJECT_NAME,DEST_COMMENT,TAG,STATUS,TABLE_ROWS,TABLE_CAPACITY,CHECKSTATUS)" +
                    " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?);";
            // The connection and statement are closed by try-with-resources once all batches have
            // run.
            try (Connection conn = baseDataSource.getConnection();
                 PreparedStatement statement = conn.prepareStatement(insertSql)) {
                //将data保存得对象存入数据库中
                for (int i = 0; i < data.size(); i++) {
                    statement.setInt(1, data.get(i).getType());
                    // getParentId is unboxed, so every object row depends on the schema row's id
                    // being set after the insert above.
                    statement.setLong(2, data.get(i).getParentId());
                    statement.setString(3, data.get(i).getSrcSchemaName());
                    statement.setString(4, data.get(i).getSrcObjectName());
                    statement.setString(5, data.get(i).getSrcComment());
                    statement.setString(6, data.get(i).getDestSchemaName());
                    statement.setString(7, data.get(i).getDestObjectName());
                    statement.setString(8, data.get(i).getDestComment());
                    statement.setBoolean(9, data.get(i).getTag());
                    statement.setInt(10, data.get(i).getStatus());
                    // Procedure, sequence and trigger rows never set rows or capacity, so they are
                    // written as 0.
                    statement.setLong(11, data.get(i).getTableRows() == null ? 0L : data.get(i).getTableRows());
                    statement.setLong(12,
                            data.get(i).getTableCapacity() == null ? 0L : data.get(i).getTableCapacity());
                    statement.setInt(13, data.get(i).getCheckStatus());
                    statement.addBatch();
                    // Batches are sent every 800 rows; for example 1700 rows go out as 800 at
                    // i=799, 800 at i=1599, and the remaining 100 at the final call.
                    if ((i + 1) % 800 == 0) {
                        statement.executeBatch();
                    }
                }
                // Flushes the rows left after the last full batch; with an exact multiple of 800
                // this sends an empty batch.
                statement.executeBatch();
            } catch (SQLException sqlException) {
                // SQL failures become unchecked exceptions; schema rows already inserted through
                // insertSelective are not removed here.
                throw new RuntimeException(sqlException);
            }

        } else {
            // The message reads that loading the job's original information failed.
            throw new ServiceException("获取job原始信息失败");
        }

    }

    /**
     * Loads the job and one of its tmp records, opens metadata services on the source and target
     * pools, and returns the HoJobTmpKey built by checkTable. Any exception rolls back the
     * transaction started here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    //    获取 源与目标表 字段列表
    public ResultResponse<?> getTableInfo(Long id, Long tmpId, int type) throws SQLException, InterruptedException {
        Object obj = new Object();
        HoJob hoJob = hoCheckService.selectByPrimaryKey(id);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        // The tmp record is looked up by job id and tmp id together, since each job has its own
        // tmp table.
        HoJobTmp hoJobTmp = hoCheckTempService.selectById(id, tmpId);
        if (ObjectUtils.isEmpty(hoJobTmp)) {
            return ResultResponse.failed("任务tmp信息获取失败");
        }
        DataSource dataSource = null;
        // The source and target pools come from the job's source and target connection ids
        // respectively.
        dataSource = getDataSource(hoJob.getSourceConnectionId());
        HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
        DataSource desdataSource = null;
        desdataSource = getDataSource(hoJob.getTargetConnectionId());
        HoMetaDataSourceService desMetaDataService =
                new HoMetaDataSourceServiceImpl(desdataSource);
        log.info("开始执行:" + tmpId);
        obj = checkTable(metaDataService, desMetaDataService, hoJobTmp, hoJob);
        return ResultResponse.success(obj);
    }

    /**
     * Resolves source and target columns and key columns for one tmp record, saves the updated
     * record through updateSelective, and returns the key view. It throws when the target table
     * has no columns.
     */
    public Object checkTable(HoMetaDataSourceService metaDataService,
                                       HoMetaDataSourceService desMetaDataService,
                                       HoJobTmp hoJobTmp, HoJob hoJob) {
        List<ColumnMetaDataPojo> columnMetaDataPojo;
        // When source columns were saved earlier, the stored JSON is used instead of querying the
        // source again, so later edits to that JSON are kept.
        if (ObjectUtil.equals(hoJobTmp.getSrcField(), null)) {
            columnMetaDataPojo = metaDataService.getColunmInfo(hoJobTmp.getSrcSchemaName(),
                    hoJobTmp.getSrcObjectName());
        } else {
            columnMetaDataPojo = JSONObject.parseArray(hoJobTmp.getSrcField(),
                    ColumnMetaDataPojo.class);
        }
        // 获取原表的约束信息(主键)
        List<ConstraintPojo> srcConstraintInfo =
                metaDataService.getALLConstraintInfo(hoJobTmp.getSrcSchemaName(),
                        hoJobTmp.getSrcObjectName());
        // 获取目标表的约束信息
        List<ConstraintPojo> destConstraintInfos =
                desMetaDataService.getALLConstraintInfo(hoJobTmp.getDestSchemaName(),
                        hoJobTmp.getDestObjectName());
        // 目标数据字段信息
        List<ColumnMetaDataPojo> list = desMetaDataService.getTargetcolumnName(hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
        // A target object with no columns is treated as missing; the message reads "table does not
        // exist".
        if(list.size() == 0){
            throw new RuntimeException("表不存在");
        }

        // Default key columns on each side come from constraints, or from the first column when
        // there are none.
        List<String> srcConList = getConList(srcConstraintInfo, columnMetaDataPojo);
        List<String> destConList = getConList(destConstraintInfos, list);

        // Source columns are saved only the first time; target columns are refreshed on every
        // call.
        if (StringUtils.isEmpty(hoJobTmp.getSrcField())) {
            hoJobTmp.setSrcField(JSONObject.toJSONString(columnMetaDataPojo));
        }

        if (CollectionUtil.isNotEmpty(list)) {
            hoJobTmp.setDestField(JSONObject.toJSONString(list));
        }
        // Copies matching properties from the record into the key view, which then gets default
        // source and target key lists.
        HoJobTmpKey data = new HoJobTmpKey();
        BeanUtils.copyProperties(hoJobTmp, data);
        data.setDefaultColumnName(srcConList);
        data.setDefaultTargetColumnName(destConList);
        // 解析 目标表的默认主键属性
        if ((hoJobTmp.getCheckType() == 3 || hoJobTmp.getCheckType() == 4)
                && ObjectUtil.isNotEmpty(hoJobTmp.getCheckDescribe())) {
            JSONArray targetMajorKey = JSONObject.parseObject(hoJobTmp.getCheckDescribe())
                    .getJSONArray("targetMajorKey");
            data.setDefaultTargetColumnName(targetMajorKey.toJavaList(String.class));
        }
        // Every check type other than Constant.Number.INT_1 gets its description rebuilt; for that
        // type the saved description is left as it is.
        if (!data.getCheckType().equals(Constant.Number.INT_1)) {
            JSONObject checkDescribe = new JSONObject();
            // Only check type 2 with a saved description reuses the user's chosen keys; all other
            // cases fall to the defaults in the else branch.
            if (ObjectUtil.isNotEmpty(hoJobTmp.getCheckDescribe())
                    && data.getCheckType() == 2) {
                JSONObject jsonObject = JSONObject.parseObject(data.getCheckDescribe());
                JSONArray srcMajorKeyArray = jsonObject.getJSONArray("srcMajorKey");
                JSONArray targetMajorKeyArray = jsonObject.getJSONArray("targetMajorKey");
                if (ObjectUtil.isNotEmpty(jsonObject.get("keyType"))) {
                    // keyType is cast directly to Integer.
                    Integer keyType = (Integer) jsonObject.get("keyType");
                    // Key type 1 means a single key column, so only the first element of each
                    // array is used, e.g. ["ID","CODE"] gives ID.
                    if (keyType.equals(Integer.valueOf(1))) {
                        data.setSrcMajorKey(srcMajorKeyArray.getString(0));
                        data.setTargetMajorKey(targetMajorKeyArray.getString(0));
                    }
                    data.setKeyType(keyType);
                    checkDescribe.put("keyType", keyType);
                    // All saved key names are appended to the lists the key view already holds,
                    // and those lists become the new srcMajorKey and targetMajorKey.
                    for (int i = 0; i < srcMajorKeyArray.size(); i++) {
                        data.getSrcolumnName().add(srcMajorKeyArray.getString(i));
                    }
                    for (int i = 0; i < targetMajorKeyArray.size(); i++) {
                        data.getTarcolumnName().add(targetMajorKeyArray.getString(i));
                    }
                    checkDescribe.put("srcMajorKey", data.getSrcolumnName());
                    checkDescribe.put("targetMajorKey", data.getTarcolumnName());
                } else {
                    // Without a key type the saved source and target keys are kept as they are.
                    checkDescribe.put("srcMajorKey", srcMajorKeyArray);
                    checkDescribe.put("targetMajorKey", targetMajorKeyArray);
                }
            } else {
                // For types 3 and 4 the target list here already holds the saved targetMajorKey,
                // so only the source side falls back to constraints.
                checkDescribe.put("srcMajorKey", data.getDefaultColumnName());
                checkDescribe.put("targetMajorKey", data.getDefaultTargetColumnName());
            }
            hoJobTmp.setCheckDescribe(checkDescribe.toJSONString());
        }
        // Saves the updated field JSON and check description into the job's tmp table.
        hoCheckTempService.updateSelective(hoJob.getId(), hoJobTmp);
        return data;
    }

    // 取约束中第一组的字段, 无约束时取第一个字段
    private List<String> getConList(List<ConstraintPojo> srcConstraintInfo,
                                    List<ColumnMetaDataPojo> columnMetaDataPojo) {
        // Returns the sorted column names of one non-CHECK constraint. If there are no such
        // constraints, it returns a single-element list holding the first column's name.
        Map<String, List<ConstraintPojo>> map = new HashMap<>();
        if (CollectionUtil.isNotEmpty(srcConstraintInfo)) {
            // CHECK constraints cannot serve as keys, so they are removed before grouping by
            // constraint type such as primary or unique.
            map = srcConstraintInfo.stream()
                    .filter(constraint -> !BaseEnum.JobTmpType.CHECK.getNickName()
                            .equals(constraint.getConstraintType()))
                    .sorted(Comparator.comparing(ConstraintPojo::getConstraintType))
                    .collect(Collectors.groupingBy(ConstraintPojo::getConstraintType));
        }

        // With no usable constraint, the first listed column is the default key, e.g. columns [ID,
        // NAME] give [ID].
        if (MapUtil.isEmpty(map)) {
            List<String> collect = columnMetaDataPojo.stream().map(ColumnMetaDataPojo::getColumnName)
                    .collect(Collectors.toList());
            return Collections.singletonList(collect.get(0));
        }
        // Returns from inside the loops, so only the first type group and the first constraint
        // name in the grouped maps' iteration order are used.
        for (Map.Entry<String, List<ConstraintPojo>> entry : map.entrySet()) {
            Map<String, List<ConstraintPojo>> collect = entry.getValue().stream()
                    .sorted(Comparator.comparing(ConstraintPojo::getConstraintName))
                    .collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
            for (Map.Entry<String, List<ConstraintPojo>> pojoEntry : collect.entrySet()) {
                // Columns of the chosen constraint are sorted by name, e.g. a constraint over B
                // and A returns [A, B].
                return pojoEntry.getValue().stream()
                        .sorted(Comparator.comparing(ConstraintPojo::getColumnName))
                        .map(ConstraintPojo::getColumnName).collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }

    //    获取 源与目标表 字段列表
    public ResultResponse<?> getCheckTableInfo(Long id, Long tmpId, int type) throws SQLException, InterruptedException {
        // Same lookups as getTableInfo, without a transaction, but it dispatches on the tmp
        // record's type. Only TABLE records are checked; any other type throws.
        Object obj = new Object();
        HoJob hoJob = hoCheckService.selectByPrimaryKey(id);
        if (ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        HoJobTmp hoJobTmp = hoCheckTempService.selectById(id, tmpId);
        if (ObjectUtils.isEmpty(hoJobTmp)) {
            return ResultResponse.failed("任务tmp信息获取失败");
        }

        DataSource dataSource = null;
        dataSource = getDataSource(hoJob.getSourceConnectionId());
        HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
        DataSource desdataSource = null;
        desdataSource = getDataSource(hoJob.getTargetConnectionId());
        HoMetaDataSourceService desMetaDataService =
                new HoMetaDataSourceServiceImpl(desdataSource);
        // The default message reads that the configured type does not exist.
        switch (BaseEnum.JobTmpType.toType(hoJobTmp.getType())) {
            case TABLE:
                obj = checkTable(metaDataService, desMetaDataService, hoJobTmp, hoJob);
                break;
            default:
                throw new RuntimeException("配置类型不存在");
        }
        return ResultResponse.success(obj);
    }

    /**
     * Rewrites the tmp record's destField JSON in memory without saving it. If the first FieldRule
     * has detail rules, target columns are retyped by source data type; otherwise each target
     * column copies its same-named source column.
     */
    public void ruleConv(HoJobTmp hoJobTmp, List<FieldRule> fieldRule) {
        List<ColumnMetaDataPojo> srccolumnMetaDataPojo =
                JSONObject.parseArray(hoJobTmp.getSrcField(), ColumnMetaDataPojo.class);
        List<ColumnMetaDataPojo> destcolumnMetaDataPojo =
                JSONObject.parseArray(hoJobTmp.getDestField(), ColumnMetaDataPojo.class);
        // If either side has no stored columns, destField is left unchanged.
        if (CollectionUtil.isEmpty(srccolumnMetaDataPojo)) {
            return;
        }
        if (CollectionUtil.isEmpty(destcolumnMetaDataPojo)) {
            return;
        }
        // Target columns are keyed by base column name; two columns with the same base name make
        // Collectors.toMap throw IllegalStateException.
        Map<String, ColumnMetaDataPojo> destmap = destcolumnMetaDataPojo.stream()
                .collect(Collectors.toMap(ColumnMetaDataPojo::getBaseColumnName, Function.identity()));

        // Only the first FieldRule is consulted; its detail rules are keyed by source field type,
        // and duplicate source types also make toMap throw.
        if (CollectionUtil.isNotEmpty(fieldRule)
                && CollectionUtil.isNotEmpty(fieldRule.get(0).getFieldDetailRules())) {
            Map<String, FieldDetailRule> map = fieldRule.get(0).getFieldDetailRules().stream()
                    .collect(Collectors
                            .toMap(FieldDetailRule::getSourceFieldType, Function.identity()));

            // A target column changes only when a rule exists for its source column's data type
            // and the names match. Precision, length and scale are overwritten only when the rule
            // sets them.
            srccolumnMetaDataPojo.forEach(srcColumn -> {
                FieldDetailRule rule = map.get(srcColumn.getDataType());
                ColumnMetaDataPojo pojo = destmap.get(srcColumn.getBaseColumnName());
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
            // The hash map loses column order, so target columns are re-sorted by ordinal position
            // parsed as an integer, e.g. "10" sorts after "2".
            List<ColumnMetaDataPojo> resultList = new ArrayList<>(destmap.values()).stream()
                    .sorted(Comparator.comparingInt(column ->
                            Integer.parseInt(column.getOrdinalPosition()))).collect(Collectors.toList());
            hoJobTmp.setDestField(JSONObject.toJSONString(resultList));
        }
        // This condition is the exact negation of the one above, so exactly one of the two
        // branches runs.
        if (CollectionUtil.isEmpty(fieldRule)
                || CollectionUtil.isEmpty(fieldRule.get(0).getFieldDetailRules())) {
            Map<String, ColumnMetaDataPojo> srcmap = srccolumnMetaDataPojo.stream()
                    .collect(Collectors.toMap(ColumnMetaDataPojo::getBaseColumnName, Function.identity()));
            // Type, precision, length and scale are copied as a set, so null source values also
            // replace target values; target columns without a source match stay as they were.
            destcolumnMetaDataPojo.forEach(destColumn -> {
                ColumnMetaDataPojo pojo = srcmap.get(destColumn.getBaseColumnName());
                if (!ObjectUtils.isEmpty(pojo)) {
                    destColumn.setDataType(pojo.getDataType());
                    destColumn.setNumericPrecision(pojo.getNumericPrecision());
                    destColumn.setCharacterMaximumLength(pojo.getCharacterMaximumLength());
                    destColumn.setNumericScale(pojo.getNumericScale());
                }
            });
            // Here the target list keeps its stored order, since no map was used to rebuild it.
            hoJobTmp.setDestField(JSONObject.toJSONString(destcolumnMetaDataPojo));
        }

    }

}
