/*
 * Manages the step rows (HoJobTmpTask) of one job run. It builds and persists them in a fixed step
 * order per migrated object, moves each step through waiting, in-progress, success, warning or
 * failure, and pushes every change over WebSocket. Status changes roll upward: checkStatus and
 * checkAllStatus derive the owning HoJobTmp status from its sibling and child steps, then the
 * HoJobTask status from all objects, then a parent object's status. execTable validates one table
 * between source and target databases with row counts, an optional XUGUDB-to-XUGUDB structure
 * comparison, numeric statistics, and sampled or full row checks whose verdict is read back from
 * the step's task logs. Batch writes go through the injected self-reference so their transaction
 * settings apply.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.CaseInsensitiveMap;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.common.util.ObjectValidator;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.HoTaskLogService;
import com.pelvovex.service.watchDogs.contract.horse.HoTmpTaskLogService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.HoTaskLog;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CheckVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecCheckRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecRandCheckRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.mybatis.spring.MyBatisExceptionTranslator;
import org.mybatis.spring.SqlSessionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 作业任务集合便面服务实现类
 */
@Service
public class HoJobTmpTaskServiceImpl extends GenericServiceImpl<HoJobTmpTask, Long, HoJobTmpTaskMapper> implements HoJobTmpTaskService {
    private static final Logger log = LoggerFactory.getLogger(HoJobTmpTaskServiceImpl.class);
    @Autowired
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;
    @Autowired
    private HoTaskLogService hoTaskLogService;
    @Autowired
    private HoJobTempService hoJobTempService;
    @Autowired
    @Lazy
    private HoJobTaskService hoJobTaskService;
    @Autowired
    private HoJobService hoJobService;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Autowired
    private HoJobTempCustomMapper hoJobTempCustomMapper;
    @Autowired
    private RaDataSourceService raDataSourceService;
    @Autowired
    private RaFileService raFileService;
    @Autowired
    private HoTmpTaskLogService hoTmpTaskLogService;
    @Autowired
    private SqlSessionFactory sqlSessionFactory;
    @Autowired
    private HoJobTmpTaskService hoJobTmpTaskService;

    /**
     * Supplies the mapper that the inherited generic select, insert and selectByPrimaryKey calls
     * in this class work against.
     */
    @Override
    public HoJobTmpTaskMapper getGenericMapper() {
        return hoJobTmpTaskMapper;
    }

    /**
     * Chooses between a fresh row and reuse. With execAll true, a new WAITING step is always
     * inserted. With false, an existing row matching run, object, object type and step sort is
     * reset to WAITING and reused, so a manual rerun keeps the same step id.
     */
    public HoJobTmpTask create(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum, boolean execAll) {
        if (execAll) {
            return this.create(hoJobTask, hoJobTmp, sql, taskName, jobTmpTaskEnum);
        } else {
            HoJobTmpTask jobTmpTask = this.createAndUpdate(hoJobTask, hoJobTmp, sql, taskName, jobTmpTaskEnum);
            LogHoUtil.debug("-------手动执行任务-------", jobTmpTask.getId());
            return jobTmpTask;
        }
    }

    @Override
    public HoJobTmpTask create(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum) {
        // The insert goes through the service bean fetched from the Spring context rather than the
        // raw mapper. The WebSocket push below then reads the id from the inserted object.
        HoJobTmpTaskService hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setJobTaskId(hoJobTask.getId());
        hoJobTmpTask.setJobTmpId(hoJobTmp.getId());
        hoJobTmpTask.setJobTmpSchemaName(hoJobTmp.getSrcSchemaName());
        hoJobTmpTask.setJobTmpObjectName(hoJobTmp.getSrcObjectName());
        hoJobTmpTask.setJobTmpType(hoJobTmp.getType());
        // The step kind's name template is passed through String.format with taskName, so a
        // placeholder in the template receives the object or schema name.
        hoJobTmpTask.setJobTmpTaskName(String.format(jobTmpTaskEnum.getJobTmpTaskName(), taskName));
        hoJobTmpTask.setSql(sql);
        hoJobTmpTask.setSort(jobTmpTaskEnum.getSort());
        hoJobTmpTask.setStatus(JobStatusEnum.WAITING.getStatus());
        hoJobTmpTaskService.insert(hoJobTmpTask);
        // Reports the new step with the literal status 3, while the stored row carries the WAITING
        // enum value.
        WebSocketUtils.pushJobTmpTaskStatus(hoJobTask.getJobId(), hoJobTmp.getId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), jobTmpTaskEnum.getSort(), 3);
        return hoJobTmpTask;
    }

    /**
     * Lookup-or-insert keyed on job task id, object id, object type and step sort. Both paths
     * reset status and check status to WAITING, so no earlier result survives a rerun of the same
     * step kind.
     */
    @Override
    public HoJobTmpTask createAndUpdate(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setJobTaskId(hoJobTask.getId());
        hoJobTmpTask.setJobTmpId(hoJobTmp.getId());
        hoJobTmpTask.setJobTmpType(hoJobTmp.getType());
        hoJobTmpTask.setSort(jobTmpTaskEnum.getSort());
        // The probe carries only the four key fields. An empty result is treated as "no existing
        // row" and leads to the insert branch.
        hoJobTmpTask = hoJobTmpTaskMapper.selectOne(hoJobTmpTask);
        if (ObjectUtil.isEmpty(hoJobTmpTask)) {
            hoJobTmpTask = new HoJobTmpTask();
            hoJobTmpTask.setJobTaskId(hoJobTask.getId());
            hoJobTmpTask.setJobTmpId(hoJobTmp.getId());
            hoJobTmpTask.setJobTmpSchemaName(hoJobTmp.getSrcSchemaName());
            hoJobTmpTask.setJobTmpObjectName(hoJobTmp.getSrcObjectName());
            hoJobTmpTask.setJobTmpType(hoJobTmp.getType());
            hoJobTmpTask.setJobTmpTaskName(String.format(jobTmpTaskEnum.getJobTmpTaskName(), taskName));
            hoJobTmpTask.setSql(sql);
            hoJobTmpTask.setSort(jobTmpTaskEnum.getSort());
            hoJobTmpTask.setStatus(JobStatusEnum.WAITING.getStatus());
            hoJobTmpTask.setCheckStatus(JobStatusEnum.WAITING.getStatus());
            hoJobTmpTaskMapper.insert(hoJobTmpTask);
        } else {
            // An existing row keeps its id and sort. Only descriptive fields, SQL and both
            // statuses are refreshed before the selective update.
            hoJobTmpTask.setJobTmpSchemaName(hoJobTmp.getSrcSchemaName());
            hoJobTmpTask.setJobTmpObjectName(hoJobTmp.getSrcObjectName());
            hoJobTmpTask.setJobTmpType(hoJobTmp.getType());
            hoJobTmpTask.setJobTmpTaskName(String.format(jobTmpTaskEnum.getJobTmpTaskName(), taskName));
            hoJobTmpTask.setSql(sql);
            hoJobTmpTask.setStatus(JobStatusEnum.WAITING.getStatus());
            hoJobTmpTask.setCheckStatus(JobStatusEnum.WAITING.getStatus());
            hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        }
        // Unlike create, this pushes on the check channel with 3 for both the status and the check
        // status.
        WebSocketUtils.pushJobTmpCheckTaskStatus(hoJobTask.getJobId(), hoJobTmp.getId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), jobTmpTaskEnum.getSort(), 3, 3);
        return hoJobTmpTask;
    }

    /**
     * Builds every step row for every object in memory, then writes them in two batches: rows
     * without an id are inserted and rows that already have one are updated. An empty or null
     * object list returns before any query is made.
     */
    @Override
    public void createAll(HoJobTask hoJobTask, List<HoJobTmp> hoJobTmpList, boolean execAll) {
        if (CollUtil.isEmpty(hoJobTmpList)) {
            return;
        }
        List<HoJobTmpTask> buildList = new ArrayList<>();
        //  获取所有任务集数据
        Map<String, HoJobTmpTask> oldJobTmpTaskMap = this.select(new HoJobTmpTask().setJobTaskId(hoJobTask.getId())).stream().
                collect(Collectors.toMap(v -> v.getJobTaskId() + "_" + v.getJobTmpId() + "_" + v.getJobTmpType() + "_" + v.getSort(), Function.identity()));
        // Steps for each object are appended in a fixed order. First come source connection,
        // target connection and metadata. Tables then get optional drop, structure, data,
        // constraint and index steps. Sequences, views, procedures and FLIP_FLOP objects get a
        // single DDL step.
        hoJobTmpList.forEach(jobTmp -> {
            //  执行源库、目标库连接数据
            buildList.add(this.build(hoJobTask, jobTmp, null, jobTmp.getSrcSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN, execAll, oldJobTmpTaskMap));
            buildList.add(this.build(hoJobTask, jobTmp, null, jobTmp.getDestSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN, execAll, oldJobTmpTaskMap));
            //  执行元数据信息采集数据
            buildList.add(this.build(hoJobTask, jobTmp, null, jobTmp.getSrcObjectName(), BaseEnum.JobTmpTaskEnum.METADATA_INFO, execAll, oldJobTmpTaskMap));
            // A non-empty BackDdl takes precedence over DestDdl, both for the table structure step
            // and for the single DDL step of other objects.
            String ddl = StrUtil.isEmpty(jobTmp.getBackDdl()) ? jobTmp.getDestDdl() : jobTmp.getBackDdl();
            //  执行DDL语句
            if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.TABLE.getCode())) {
                // 如果目标表存在删除，则执行DROP语句
                if (jobTmp.getMigrateExistOfDel()) {
                    // Builds a double-quoted schema-qualified DROP with CASCADE CONSTRAINTS. It is
                    // stored as the step SQL only when MigrateExistOfDel is set.
                    String existOfDelDDL = "DROP TABLE IF EXISTS " + "\"" + jobTmp.getDestSchemaName() + "\".\"" + jobTmp.getDestObjectName() + "\" CASCADE CONSTRAINTS;";
                    buildList.add(this.build(hoJobTask, jobTmp, existOfDelDDL, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_EXIST_OF_DELETE, execAll, oldJobTmpTaskMap));
                }
                //  执行表结构DDL
                if (jobTmp.getMigrateTableStruct()) {
                    buildList.add(this.build(hoJobTask, jobTmp, ddl, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_STRUCT, execAll, oldJobTmpTaskMap));
                }
                //  执行表数据
                if (jobTmp.getMigrateTableData()) {
                    // For the data step, the SQL slot carries the migration WHERE condition
                    // instead of a statement.
                    buildList.add(this.build(hoJobTask, jobTmp, jobTmp.getMigrateTableWhere(), jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_DATA, execAll, oldJobTmpTaskMap));
                }
                //  查询索引信息
                List<HoJobTmp> indexAndConstraint = hoJobTempService.selectIndex(hoJobTask.getJobId(), jobTmp.getId());
                //  执行约束数据
                if (jobTmp.getMigrateTableConstraint()) {
                    // Primary keys become constraint steps only when MigrateTablePrimary is false.
                    // Unique, check and foreign-key constraints are always included while
                    // constraint migration is on.
                    List<HoJobTmp> constraintList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new)
                            .stream().filter(v -> (Objects.equals(v.getType(), BaseEnum.JobTmpType.PRIMARY.getCode()) && !jobTmp.getMigrateTablePrimary())
                            || Objects.equals(v.getType(), BaseEnum.JobTmpType.UNIQUE.getCode())
                            || Objects.equals(v.getType(), BaseEnum.JobTmpType.CHECK.getCode())
                            || Objects.equals(v.getType(), BaseEnum.JobTmpType.FOREIGN_KEY.getCode()))
                            .collect(Collectors.toList());
                    constraintList.forEach(constraintJobTmp -> {
                        String constraintDdl = StrUtil.isEmpty(constraintJobTmp.getBackDdl()) ? constraintJobTmp.getDestDdl() : constraintJobTmp.getBackDdl();
                        // Each constraint gets its own step, labelled with its DestObjectNameSub,
                        // with the step kind looked up from the constraint's type code.
                        buildList.add(this.build(hoJobTask, constraintJobTmp, constraintDdl, constraintJobTmp.getDestObjectNameSub(),
                                BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(constraintJobTmp.getType()), execAll, oldJobTmpTaskMap));
                    });
                }
                //  执行索引数据
                if (jobTmp.getMigrateTableIndex()) {
                    // Plain and unique indexes are sorted by type code in descending order, so
                    // whichever of the two has the higher code gets its steps built first.
                    List<HoJobTmp> indexList = Optional.ofNullable(indexAndConstraint).orElseGet(ArrayList::new)
                            .stream().filter(v -> Arrays.asList(BaseEnum.JobTmpType.INDEXES.getCode(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()).contains(v.getType()))
                            .sorted(Comparator.comparingInt(HoJobTmp::getType).reversed())
                            .collect(Collectors.toList());
                    indexList.forEach(indexJobTmp -> {
                        String indexDdl = StrUtil.isEmpty(indexJobTmp.getBackDdl()) ? indexJobTmp.getDestDdl() : indexJobTmp.getBackDdl();
                        buildList.add(this.build(hoJobTask, indexJobTmp, indexDdl, indexJobTmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(indexJobTmp.getType()), execAll, oldJobTmpTaskMap));
                    });
                }
            } else if (Arrays.asList(BaseEnum.JobTmpType.SEQUENCE.getCode(), BaseEnum.JobTmpType.VIEW.getCode(),
                    BaseEnum.JobTmpType.PROCEDURE.getCode(), BaseEnum.JobTmpType.FLIP_FLOP.getCode()).contains(jobTmp.getType())) {
                //  执行其他DDL数据
                buildList.add(this.build(hoJobTask, jobTmp, ddl, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(jobTmp.getType()), execAll, oldJobTmpTaskMap));
            }
        });
        // A null id marks a row that has not been persisted. This is always the case with execAll
        // true, and only for keys missing from oldJobTmpTaskMap otherwise.
        List<HoJobTmpTask> insertList = buildList.stream().filter(v -> Objects.isNull(v.getId())).collect(Collectors.toList());
        List<HoJobTmpTask> updateList = buildList.stream().filter(v -> Objects.nonNull(v.getId())).collect(Collectors.toList());
        //  批量插入
        if (CollUtil.isNotEmpty(insertList)) {
            // Both batch calls go through the proxied self-reference. As a result, batchUpdate
            // runs in its own new transaction separate from the inserts.
            hoJobTmpTaskService.batchInsertCustom(insertList);
        }
        if (CollUtil.isNotEmpty(updateList)) {
            hoJobTmpTaskService.batchUpdate(updateList);
        }
    }

    /**
     * Dispatches on execAll. True always builds a new unsaved row; false reuses the row from
     * oldJobTmpTaskMap whose key matches, or creates one when none does.
     */
    private HoJobTmpTask build(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum, boolean execAll, Map<String, HoJobTmpTask> oldJobTmpTaskMap) {
        if (execAll) {
            return this.build(hoJobTask, hoJobTmp, sql, taskName, jobTmpTaskEnum);
        } else {
            return this.buildAndUpdate(hoJobTask, hoJobTmp, sql, taskName, jobTmpTaskEnum, oldJobTmpTaskMap);
        }
    }

    /**
     * Produces an unsaved WAITING row with a zero write count and persists nothing. The WebSocket
     * push therefore carries a null step id until createAll inserts the row.
     */
    private HoJobTmpTask build(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask().setJobTaskId(hoJobTask.getId()).setJobTmpId(hoJobTmp.getId())
                .setJobTmpSchemaName(hoJobTmp.getSrcSchemaName()).setJobTmpObjectName(hoJobTmp.getSrcObjectName())
                .setJobTmpType(hoJobTmp.getType()).setJobTmpTaskName(String.format(jobTmpTaskEnum.getJobTmpTaskName(), taskName))
                .setSql(sql).setSort(jobTmpTaskEnum.getSort()).setStatus(JobStatusEnum.WAITING.getStatus())
                .setWriteCount(0L)
        ;
        WebSocketUtils.pushJobTmpTaskStatus(hoJobTask.getJobId(), hoJobTmp.getId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), jobTmpTaskEnum.getSort(), JobStatusEnum.WAITING.getStatus());
        return hoJobTmpTask;
    }

    private HoJobTmpTask buildAndUpdate(HoJobTask hoJobTask, HoJobTmp hoJobTmp, String sql, String taskName, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum, Map<String, HoJobTmpTask> oldJobTmpTaskMap) {
        // The lookup key must be built exactly as in createAll: job task id, object id, object
        // type and sort concatenated as strings.
        HoJobTmpTask hoJobTmpTask = oldJobTmpTaskMap.get(hoJobTask.getId() + "_" + hoJobTmp.getId() + "_" + hoJobTmp.getType() + "_" + jobTmpTaskEnum.getSort());
        if (Objects.isNull(hoJobTmpTask)) {
            // A missing row gets only its key fields here. The shared setters below fill in the
            // rest, so new and reused rows end up identical apart from the id.
            hoJobTmpTask = new HoJobTmpTask().setJobTaskId(hoJobTask.getId()).setJobTmpId(hoJobTmp.getId())
                    .setSort(jobTmpTaskEnum.getSort());
        }
        // Resets status, check status and write count, so a reused row starts the run as if it
        // were new.
        hoJobTmpTask.setJobTmpSchemaName(hoJobTmp.getSrcSchemaName()).setJobTmpObjectName(hoJobTmp.getSrcObjectName())
                .setJobTmpType(hoJobTmp.getType()).setJobTmpTaskName(String.format(jobTmpTaskEnum.getJobTmpTaskName(), taskName))
                .setSql(sql).setStatus(JobStatusEnum.WAITING.getStatus()).setCheckStatus(JobStatusEnum.WAITING.getStatus())
                .setWriteCount(0L)
        ;
        WebSocketUtils.pushJobTmpTaskStatus(hoJobTask.getJobId(), hoJobTmp.getId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), jobTmpTaskEnum.getSort(), JobStatusEnum.WAITING.getStatus());
        return hoJobTmpTask;
    }

    @Override
    public HoJobTmpTask selectOne(HoJobTask hoJobTask, HoJobTmp hoJobTmp, BaseEnum.JobTmpTaskEnum jobTmpTaskEnum) {
        // Finds the single step for this run, object, object type and step kind, using the same
        // four fields createAndUpdate matches on.
        return hoJobTmpTaskMapper.selectOne(new HoJobTmpTask().setJobTaskId(hoJobTask.getId()).setJobTmpId(hoJobTmp.getId())
                .setJobTmpType(hoJobTmp.getType()).setSort(jobTmpTaskEnum.getSort()));
    }

    @Override
    public List<Integer> getAllStatus(Long jobTaskId) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setJobTaskId(jobTaskId);
        List<HoJobTmpTask> hoJobTmpTaskList = hoJobTmpTaskMapper.select(hoJobTmpTask);
        if (hoJobTmpTaskList == null || hoJobTmpTaskList.isEmpty()) {
            return Collections.emptyList();
        }
        return hoJobTmpTaskList.stream().map(HoJobTmpTask::getStatus).collect(Collectors.toList());
    }

    @Override
    public List<HoJobTmpTask> getAllJobTempStatus(Long jobTaskId, List<HoJobTmp> hoJobTmpList) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setJobTaskId(jobTaskId);
        // Only the job task id is set on the probe; narrowing to the given objects is left to the
        // custom mapper query.
        return hoJobTmpTaskMapper.selectByJobTmpIdAndJobTaskId(hoJobTmpTask, hoJobTmpList);
    }

    @Override
    public void start(Long id, String sql) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        hoJobTmpTask.setStartTime(new Date());
        if (StringUtils.isNotBlank(sql)) {
            hoJobTmpTask.setSql(sql);
        } else {
            hoJobTmpTask.setSql("");
        }
        hoJobTmpTask.setInfo("");
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        // The row is reloaded because the partial update object holds only the id and the changed
        // fields. The push needs JobTmpId, name and sort, plus the job id reached through the job
        // task.
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), id, hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.IN_PROGRESS.getStatus());
    }

    @Override
    public void runing(Long id) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        hoJobTmpTask.setCheckStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpCheckTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.IN_PROGRESS.getStatus(), JobStatusEnum.IN_PROGRESS.getStatus());
    }

    @Override
    public void success(Long id) {
        this.success(id, "任务执行成功");
    }

    @Override
    public void success(Long id, String info) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
        hoJobTmpTask.setInfo(info);
        hoJobTmpTask.setFinishTime(new Date());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), id, hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.SUCCESS.getStatus());
    }

    @Override
    public void checkSuccess(Long id) {
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
        hoJobTmpTask.setFinishTime(new Date());
        hoJobTmpTask.setCheckStatus(JobStatusEnum.SUCCESS.getStatus());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpCheckTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.SUCCESS.getStatus(), JobStatusEnum.SUCCESS.getStatus());
    }

    @Override
    public Boolean execTable(HoJobTmp hoJobTmp, HoJob hoJob, HoJobTask hoJobTask, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService) {
        Connection connSrc = null;
        Connection connDest = null;
        //  获取源库和目标库连接数据
        RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
        RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        //  组装count语句
        String countSql = new StringBuffer("select count(*) from ").append("`").append(hoJobTmp.getDestSchemaName())
                .append("`").append(".`").append(hoJobTmp.getDestObjectName())
                .append("`").toString();
        Boolean tableDef = false;
        //  判断源库和目标库的DB是否相同
        try {
            connSrc = DbPoolManager.getConn(srcDataSource);
            connDest = DbPoolManager.getConn(destDataSource);
            // chenckTableDef closes both connections in its finally block, so each check branch
            // below obtains fresh connections before querying.
            tableDef = chenckTableDef(connSrc, connDest);
            //  删除已有的校验文件
            HoJobTmpTask hoJobTmpTaskRes = hoJobTmpTaskMapper.selectJobTmpTask(hoJobTask.getId(), hoJobTmp.getId());
            if (ObjectUtil.isNotEmpty(hoJobTmpTaskRes) && ObjectUtil.isNotEmpty(hoJobTmpTaskRes.getFileId())) {
                RaFile raFile = raFileService.selectByPrimaryKey(hoJobTmpTaskRes.getFileId());
                String filename = raFile.getFileName();
                String tmpDir = System.getProperty("user.dir") + File.separator + "tmp";
                String filePath = tmpDir + File.separator + filename;
                //  删除文件
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                //  重置fileId
                hoJobTmpTaskMapper.updateFiledToNull(hoJobTask.getId(), hoJobTmp.getId());
                raFileService.deleteByPrimaryKey(hoJobTmpTaskRes.getFileId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hoJob.getJobType().equals(Constant.Number.INT_2) && hoJobTmp.getCheckType() != null) {
            //  执行数据校验
            String taskName = hoJobTmp.getSrcObjectName() + "--->" + hoJobTmp.getDestObjectName();
            if (hoJobTmp.getCheckType().equals(Constant.Number.INT_1)) {
                //  执行表级别一致性校验(仅校验表与条数)
                HoJobTmpTask hoJobTmpTask = createAndUpdate(hoJobTask, hoJobTmp, null,
                        taskName, BaseEnum.JobTmpTaskEnum.SELECT_TABLE_EXIST);
                LogHoUtil.debug("-------对象手动执行条数校验-------", hoJobTmpTask.getId());
                try {
                    // The caller's source metadata service is replaced by one built on the source
                    // pool. Both connections opened here are closed in the finally block.
                    DataSource dataSource = DbPoolManager.getDbPool(srcDataSource);
                    connSrc = dataSource.getConnection();
                    DataSource dedataSource = DbPoolManager.getDbPool(destDataSource);
                    connDest = dedataSource.getConnection();
                    srcmetaDataService = new HoMetaDataSourceServiceImpl(dataSource);
                    Long srcCount = srcmetaDataService.countExecutor(connSrc, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
                    Long desCount = hoJobTaskService.countExecutor(connDest, countSql, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                    // Long.equals compares values, so two counts of 1000 match regardless of
                    // boxing.
                    if (srcCount.equals(desCount)) {
                        LogHoUtil.info("----条数一致->源表: " + hoJobTmp.getSrcObjectName() + " 总条数: " + srcCount + " (条)" +
                                " 目标表:" + hoJobTmp.getDestObjectName() + " 总条数: " + desCount + " (条)----", hoJobTmpTask.getId());
                        // updateById records the comparison outcome code: 1 when counts match, 2
                        // when they differ. success() then marks the step itself finished
                        // whichever outcome was recorded.
                        hoJobTmpTaskMapper.updateById(hoJobTmpTask, 1, new Date());
                    } else {
                        LogHoUtil.info("----条数不一致->源表: " + hoJobTmp.getSrcObjectName() + " 总条数: " + srcCount + " (条)" +
                                " 目标表:" + hoJobTmp.getDestObjectName() + " 总条数: " + desCount + " (条)----", hoJobTmpTask.getId());
                        hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                    }
                    success(hoJobTmpTask.getId());
                    return true;
                } catch (Exception e) {
                    // Any exception, including a failed count query, records outcome 2 and marks
                    // the step failed.
                    LogHoUtil.error("----条数校验失败----" + e, hoJobTmpTask.getId());
                    hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                    fail(hoJobTmpTask.getId());
                    return false;
                } finally {
                    try {
                        if (connSrc != null) {
                            connSrc.close();
                        }
                        if (connDest != null) {
                            connDest.close();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else if (hoJobTmp.getCheckType().equals(Constant.Number.INT_4)) {
                //  创建快速校验任务
                HoJobTmpTask hoJobTmpTask = createAndUpdate(hoJobTask, hoJobTmp, null,
                        taskName, BaseEnum.JobTmpTaskEnum.CHECK_FAST_EXIST);
                try {
                    DataSource dataSource = DbPoolManager.getDbPool(srcDataSource);
                    srcmetaDataService = new HoMetaDataSourceServiceImpl(dataSource);
                    DataSource desdataSource = DbPoolManager.getDbPool(destDataSource);
                    destmetaDataService = new HoMetaDataSourceServiceImpl(desdataSource);
                    // Fresh connections are required here because chenckTableDef already closed
                    // the ones opened before it.
                    connSrc = DbPoolManager.getConn(srcDataSource);
                    connDest = DbPoolManager.getConn(destDataSource);
                    //  执行表元数据信息校验
                    if (tableDef) {
                        LogHoUtil.info("-----开始进行表结构校验------", hoJobTmpTask.getId());
                        if (!tableDataCheck(hoJobTmp, hoJobTmpTask, srcmetaDataService, destmetaDataService)) {
                            checkFail(hoJobTmpTask.getId());
                            return false;
                        }
                    }
                    //  执行条数比对
                    Long srcCount = srcmetaDataService.countExecutor(connSrc, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
                    Long desCount = hoJobTaskService.countExecutor(connDest, countSql, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                    LogHoUtil.info("-----开始条数对比------", hoJobTmpTask.getId());
                    // A count mismatch records outcome 2 but still returns true, meaning the check
                    // itself ran. The statistics and sampling stages are skipped.
                    if (!srcCount.equals(desCount)) {
                        LogHoUtil.info("------条数不一致--->源表: " + hoJobTmp.getSrcObjectName() + " 总条数: " + srcCount + " (条)" +
                                " 目标表:" + hoJobTmp.getDestObjectName() + " 总条数: " + desCount + " (条)----", hoJobTmpTask.getId());
                        LogHoUtil.error("------校验结束------", hoJobTmpTask.getId());
                        hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                        success(hoJobTmpTask.getId());
                        return true;
                    }
                    LogHoUtil.info("------条数一致--->源表: " + hoJobTmp.getSrcObjectName() + " 总条数: " + srcCount + " (条)" +
                            " 目标表:" + hoJobTmp.getDestObjectName() + " 总条数: " + desCount + " (条)----", hoJobTmpTask.getId());
                    LogHoUtil.info("------条数对比结束------", hoJobTmpTask.getId());
                    //  如果条数为零,直接返回校验结果
                    if (srcCount == 0) {
                        hoJobTmpTaskMapper.updateById(hoJobTmpTask, 1, new Date());
                        success(hoJobTmpTask.getId());
                        return true;
                    }
                    //  执行基本类型字段的平均值,最大值,最小值对比
                    LogHoUtil.debug("------开始基本类型的平均值,最大值,最小值对比------", hoJobTmpTask.getId());
                    // Both maps are keyed by column. compareValue queries the source with the
                    // source map's value and the target with the target map's value for the same
                    // key.
                    Map<String, String> srcBasicsCoulmn = srcmetaDataService.selectBasicsCoulmn(connSrc, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
                    Map<String, String> srcTarBasicsCoulmn = destmetaDataService.selectBasicsCoulmn(connDest, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                    // When either table has no basic-type columns, the statistics stage is skipped
                    // and sampling still runs.
                    if (srcBasicsCoulmn.size() != 0 && srcTarBasicsCoulmn.size() != 0) {
                        //  求字段交集
                        Map<String, String> mapIntersection = getMapIntersection(srcBasicsCoulmn, srcTarBasicsCoulmn, hoJobTmp, hoJobTmpTask);
                        if (mapIntersection.size() == 0) {
                            LogHoUtil.info("----源表:----" + hoJobTmp.getSrcObjectName() + "----目标表:----" + hoJobTmp.getDestObjectName()
                                    + "---" + "没有可计算的基本类型列", hoJobTmpTask.getId());
                        } else {
                            // Returns the keys whose max, average or min differ. Any difference
                            // records outcome 2 and returns true before sampling begins.
                            Set<String> res = compareValue(mapIntersection, srcTarBasicsCoulmn, connSrc, connDest, hoJobTmp, srcmetaDataService, destmetaDataService, hoJobTmpTask);
                            if (res.size() > 0) {
                                LogHoUtil.info("----源表:----" + hoJobTmp.getSrcObjectName() + "----目标表:----" + hoJobTmp.getDestObjectName() +
                                        "---" + "字段:" + res.toString() + "平均值,最大值,最小值比较不一致", hoJobTmpTask.getId());
                                hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
                                success(hoJobTmpTask.getId());
                                return true;
                            }
                            LogHoUtil.info("----源表:----" + hoJobTmp.getSrcObjectName() + "----目标表:----" + hoJobTmp.getDestObjectName() +
                                    "---" + "的平均值,最大值,最小值比较一致", hoJobTmpTask.getId());
                        }
                    } else {
                        LogHoUtil.info("----源表:----" + hoJobTmp.getSrcObjectName() + "----目标表:----" + hoJobTmp.getDestObjectName() +
                                "---" + "没有基本类型的字段", hoJobTmpTask.getId());
                    }
                    LogHoUtil.info("基本类型的平均值,最大值,最小值对比结束", hoJobTmpTask.getId());
                    //  抽样校验
                    LogHoUtil.debug("-------开始抽样校验-------", hoJobTmpTask.getId());
                    // Sampling settings come from the JSON in CheckDescribe. The runnable executes
                    // synchronously on this thread through run(), and receives the source row
                    // count.
                    CheckVO checkVO = JSONObject.parseObject(hoJobTmp.getCheckDescribe(), CheckVO.class);
                    ExecRandCheckRunnable checkRandRunnable = new ExecRandCheckRunnable(hoJob, checkVO, hoJobTmp, hoJobTmpTask, srcCount);
                    checkRandRunnable.run();
                    // The sampling verdict is read back from the step's task logs: it passes
                    // unless an ERROR log follows the newest DEBUG log.
                    if (checkStatusByLog(hoJobTmpTask.getId())) {
                        checkSuccess(hoJobTmpTask.getId());
                        LogHoUtil.info("抽样校验结束", hoJobTmpTask.getId());
                        return true;
                    }
                    fail(hoJobTmpTask.getId());
                    return false;
                } catch (Exception e) {
                    LogHoUtil.error("----快速校验失败----" + e, hoJobTmpTask.getId());
                    checkFail(hoJobTmpTask.getId());
                    return false;
                } finally {
                    try {
                        if (connSrc != null) {
                            connSrc.close();
                        }
                        if (connDest != null) {
                            connDest.close();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Check type INT_5 selects the full-comparison step kind. Every other value falls
                // through to the primary-key comparison kind.
                BaseEnum.JobTmpTaskEnum checkTaskEnum = null;
                if (hoJobTmp.getCheckType().equals(Constant.Number.INT_5)) {
                    checkTaskEnum = BaseEnum.JobTmpTaskEnum.CHECK_FULL_EXIST;
                } else {
                    checkTaskEnum = BaseEnum.JobTmpTaskEnum.CHECK_PRIMARY_EXIST;
                }
                // This branch stores the count query as the step's SQL; the count-only and fast
                // branches store none.
                HoJobTmpTask hoJobTmpTask = createAndUpdate(hoJobTask, hoJobTmp, countSql,
                        taskName, checkTaskEnum);
                LogHoUtil.debug("-------对象手动执行数据校验-------", hoJobTmpTask.getId());
                LogHoUtil.info("----校验数据差异是否大于" + hoJob.getCheckSize() + "----", hoJobTmpTask.getId());
                try {
                    DataSource dataSource = DbPoolManager.getDbPool(srcDataSource);
                    srcmetaDataService = new HoMetaDataSourceServiceImpl(dataSource);
                    DataSource desdataSource = DbPoolManager.getDbPool(destDataSource);
                    destmetaDataService = new HoMetaDataSourceServiceImpl(desdataSource);
                    connSrc = DbPoolManager.getConn(srcDataSource);
                    connDest = DbPoolManager.getConn(destDataSource);
                    //  执行表元数据信息校验
                    if (tableDef) {
                        LogHoUtil.info("-----开始进行表结构校验------", hoJobTmpTask.getId());
                        if (!tableDataCheck(hoJobTmp, hoJobTmpTask, srcmetaDataService, destmetaDataService)) {
                            // A structure mismatch here marks the check failed and returns false.
                            checkFail(hoJobTmpTask.getId());
                            return false;
                        }
                    }
                    Long srcCount = srcmetaDataService.countExecutor(connSrc, hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
                    Long desCount = hoJobTaskService.countExecutor(connDest, countSql, hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
                    if (!srcCount.equals(desCount)) {
                        LogHoUtil.info("----条数不一致->源表: " + hoJobTmp.getSrcObjectName() + " 总条数: " + srcCount + " (条)" +
                                " 目标表:" + hoJobTmp.getDestObjectName() + " 总条数: " + desCount + " (条)----", hoJobTmpTask.getId());
                    } else {
                        LogHoUtil.info("----数据条数信息->源表: " + hoJobTmp.getSrcObjectName() + " 总条数: " + srcCount + " (条)" +
                                " 目标表:" + hoJobTmp.getDestObjectName() + " 总条数: " + desCount + " (条)----", hoJobTmpTask.getId());
                    }
                    // The allowed gap works in both directions. Example: source 1000, target 990
                    // and check size 5 give |990 - 1000| = 10 > 5, so the step fails; with a check
                    // size of 10 it would continue.
                    if (Math.abs(desCount - srcCount) > hoJob.getCheckSize()) {
                        LogHoUtil.error("----" + hoJobTmpTask.getJobTmpTaskName() + " : 数据差异过大,程序终止----", hoJobTmpTask.getId());
                        checkFail(hoJobTmpTask.getId());
                        return false;
                    }
                } catch (Exception e) {
                    LogHoUtil.error("----数据校验失败----" + e, hoJobTmpTask.getId());
                    checkFail(hoJobTmpTask.getId());
                    return false;
                } finally {
                    try {
                        if (connSrc != null) {
                            connSrc.close();
                        }
                        if (connDest != null) {
                            connDest.close();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                LogHoUtil.info("----差异校验通过----", hoJobTmpTask.getId());
                CheckVO checkVO = JSONObject.parseObject(hoJobTmp.getCheckDescribe(), CheckVO.class);
                // The parsed configuration must pass ObjectValidator before any row comparison. An
                // incomplete configuration fails the step.
                if (!ObjectValidator.isValid(checkVO)) {
                    LogHoUtil.error("----" + hoJobTmpTask.getJobTmpTaskName() + " :配置信息不完整,请重新配置----", hoJobTmpTask.getId());
                    checkFail(hoJobTmpTask.getId());
                    return false;
                }
                // Source and target key lists must have the same length, since keys are paired by
                // position. For example, two source keys against one target key fail here.
                if (checkVO.getSrcMajorKey().size() != checkVO.getTargetMajorKey().size()) {
                    LogHoUtil.error("----" + hoJobTmpTask.getJobTmpTaskName() + " :配置信息不正确,请重新配置----", hoJobTmpTask.getId());
                    checkFail(hoJobTmpTask.getId());
                    return false;
                }
                LogHoUtil.info("----配置信息校验通过----", hoJobTmpTask.getId());
                // Runs the full or primary-key row comparison synchronously. As with sampling, its
                // verdict is taken from the task logs through checkStatusByLog.
                ExecCheckRunnable checkRunnable = new ExecCheckRunnable(hoJob, checkVO, hoJobTmp, hoJobTmpTask);
                checkRunnable.run();
                if (!checkStatusByLog(hoJobTmpTask.getId())) {
                    checkFail(hoJobTmpTask.getId());
                    return false;
                }
                checkSuccess(hoJobTmpTask.getId());
            }
        }
        return true;
    }

    /**
     * Reads each connection's database product name from its metadata. Returns true only when the
     * source value equals the XUGUDB enum name ignoring case and both values are equal ignoring
     * case. Both connections are always closed before it returns, and any failure during the
     * comparison becomes a ServiceException.
     */
    public Boolean chenckTableDef(Connection connSrc, Connection connDest) {
        //  通过连接信息获取productName
        String srcProductName = "";
        String desProductName = "";
        try {
            srcProductName = connSrc.getMetaData().getDatabaseProductName();
            desProductName = connDest.getMetaData().getDatabaseProductName();
            return srcProductName.equalsIgnoreCase(ProductTypeEnum.XUGUDB.getName()) &&
                    srcProductName.equalsIgnoreCase(desProductName);
        } catch (Exception e) {
            throw new ServiceException("----结构化校验---- 获取产品信息失败");
        } finally {
            try {
                connSrc.close();
                connDest.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * description:  校验表结构是否一致   源库与目标库均为XUGUDB情况下
     *
     * @param hoJobTmp             任务数据详情
     * @param hoJobTmpTask         子任务数据详情
     * @param srcmetaDataService   源库元数据信息服务
     * @param destmetaDataService  目标库元数据信息服务
     * @return Boolean
     */
    private Boolean tableDataCheck(HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService) {
        //  校验表元数据信息
        if (!metadataCheck(hoJobTmp, hoJobTmpTask, srcmetaDataService, destmetaDataService)) {
            // Stops at the first failing stage, in the order metadata, constraints, indexes. Each
            // stage writes its own reason to the step log before returning false.
            return false;
        }
        //  校验约束信息
        if (!constraintCheck(hoJobTmp, hoJobTmpTask, srcmetaDataService, destmetaDataService)) {
            return false;
        }
        //  校验索引信息
        if (!indexCheck(hoJobTmp, hoJobTmpTask, srcmetaDataService, destmetaDataService)) {
            return false;
        }
        return true;
    }

    /**
     * description:  表元数据校验
     *
     * @param hoJobTmp             任务数据详情
     * @param hoJobTmpTask         子任务数据详情
     * @param srcmetaDataService   源库元数据信息服务
     * @param destmetaDataService  目标库元数据信息服务
     * @return Boolean
     */
    private boolean metadataCheck(HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService) {
        LogHoUtil.info("----元数据信息校验中----", hoJobTmpTask.getId());
        // When SrcField holds a stored JSON column list, it is used in place of querying the live
        // source schema. The target columns are always queried.
        List<ColumnMetaDataPojo> srccolunmInfo = ObjectUtil.equals(hoJobTmp.getSrcField(), null) ? srcmetaDataService.getColunmInfo(hoJobTmp.getSrcSchemaName(), hoJobTmp
                .getSrcObjectName()) : JSONObject.parseArray(hoJobTmp.getSrcField(), ColumnMetaDataPojo.class);
        List<ColumnMetaDataPojo> descolunmInfo = destmetaDataService.getColunmInfo(hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
        //  判断元数据信息是否存在
        if (CollectionUtil.isEmpty(srccolunmInfo) && CollectionUtil.isEmpty(descolunmInfo)) {
            return true;
        } else if (CollectionUtil.isEmpty(srccolunmInfo) && CollectionUtil.isNotEmpty(descolunmInfo)) {
            LogHoUtil.info("----源表元数据信息不存在----" + " 源库:" + hoJobTmp.getSrcSchemaName() + " 源表: " + hoJobTmp.getSrcObjectName(), hoJobTmpTask.getId());
            return false;
        } else if (CollectionUtil.isNotEmpty(srccolunmInfo) && CollectionUtil.isEmpty(descolunmInfo)) {
            LogHoUtil.info("----目标表元数据信息不存在----" + " 目标库:" + hoJobTmp.getDestSchemaName() + " 目标表: " + hoJobTmp.getDestObjectName(), hoJobTmpTask.getId());
            return false;
        } else {
            //  判断元数据信息是否一致
            if (CollectionUtil.isNotEmpty(srccolunmInfo) && srccolunmInfo.size() != descolunmInfo.size()) {
                LogHoUtil.info("----元数据信息列num不一致---- 源: " + srccolunmInfo.size() + " 目标:" + descolunmInfo.size(), hoJobTmpTask.getId());
                return false;
            }
        }
        // Each direction reports its own differences. With the target list first, srcpojos
        // collects target columns absent from the source plus source entries whose type or default
        // differ; despojos does the reverse.
        List<ColumnMetaDataPojo> srcpojos = exceptionCheck(descolunmInfo, srccolunmInfo);
        List<ColumnMetaDataPojo> despojos = exceptionCheck(srccolunmInfo, descolunmInfo);
        //  忽略大小写，字段名是否一致
        if (!CollectionUtil.isNotEmpty(srcpojos) && !CollectionUtil.isNotEmpty(despojos)) {
            LogHoUtil.info("----元数据信息校验通过----", hoJobTmpTask.getId());
            return true;
        } else {
            //  遍历srcpojos和despojos中的类型不同的元素
            List<String> srclist = Optional.ofNullable(srcpojos)
                    .map(pojos -> pojos.stream().map(i -> "字段: " + i.getColumnName() + " 类型: " + i.getDataType() + " 默认值: " + i.getColumnDefault()).collect(Collectors.toList()))
                    .orElse(Collections.emptyList());

            List<String> deslist = Optional.ofNullable(despojos)
                    .map(pojos -> pojos.stream().map(i -> "字段: " + i.getColumnName() + " 类型: " + i.getDataType() + " 默认值: " + i.getColumnDefault()).collect(Collectors.toList()))
                    .orElse(Collections.emptyList());
            LogHoUtil.info("----元数据信息不一致---- 源异常信息: " + srclist.toString() + "目标异常信息: " + deslist.toString(), hoJobTmpTask.getId());
            return false;
        }
    }

    /**
     * description:  判断元数据字段是否存在异常
     *
     * @param list1 源表元数据集合
     * @param list2 目标表元数据集合
     * @return List<ColumnMetaDataPojo>
     */
    private List<ColumnMetaDataPojo> exceptionCheck(List<ColumnMetaDataPojo> list1, List<ColumnMetaDataPojo> list2) {
        //  判断以list1为源表，list2为目标表的源表字段是否集合目标表的元数据信息
        List<ColumnMetaDataPojo> noexist = new ArrayList<>();
        // Case-insensitive TreeMaps make "Id" and "ID" the same column. When a list repeats a name
        // ignoring case, the first entry is kept.
        TreeMap<String, ColumnMetaDataPojo> collect1 = list1.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getColumnName, Function.identity(), (existing, replacement) -> existing, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
        TreeMap<String, ColumnMetaDataPojo> collect2 = list2.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getColumnName, Function.identity(), (existing, replacement) -> existing, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
        // Example: list1 has ID of type INT with no default, and list2 has id of type INTEGER with
        // default 0. The names match ignoring case, but both the type and the default differ, so
        // list2's entry is added twice.
        for (String s : collect1.keySet()) {
            ColumnMetaDataPojo pojo2 = collect2.get(s);
            if (ObjectUtil.isEmpty(pojo2)) {
                //  字段缺失时记录对侧字段信息
                noexist.add(collect1.get(s));
                continue;
            }
            ColumnMetaDataPojo pojo1 = collect1.get(s);
            //  比较字段类型
            if (!pojo2.getDataType().equalsIgnoreCase(pojo1.getDataType())) {
                noexist.add(pojo2);
            }
            //  比较字段默认值
            String columnDefault1 = pojo1.getColumnDefault();
            String columnDefault2 = pojo2.getColumnDefault();
            if (columnDefault1 == null) {
                if (columnDefault2 != null) {
                    noexist.add(pojo2);
                }
            } else {
                if (!columnDefault1.equalsIgnoreCase(columnDefault2)) {
                    noexist.add(pojo2);
                }
            }
        }
        return noexist;
    }

    /**
     * description:  校验约束信息
     *
     * @param hoJobTmp             任务数据详情
     * @param hoJobTmpTask         子任务数据详情
     * @param srcmetaDataService   源库元数据信息服务
     * @param destmetaDataService  目标库元数据信息服务
     * @return boolean
     */
    private boolean constraintCheck(HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService) {
        LogHoUtil.info("----约束信息校验中----", hoJobTmpTask.getId());
        // Each side's constraints arrive as HoJobTmp rows carrying a type code. Their SrcField
        // holds the constraint's column entries as JSON, which convertToMap parses.
        List<HoJobTmp> srcConstraintInfo = srcmetaDataService.getConstraintInfo(hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName());
        List<HoJobTmp> desConstraintInfo = destmetaDataService.getConstraintInfo(hoJobTmp.getDestSchemaName(), hoJobTmp.getDestObjectName());
        //  判断集合是否存在，若存在，判断数量是否相同，若不存在，直接判定为不存在
        if (CollectionUtil.isEmpty(srcConstraintInfo) && CollectionUtil.isEmpty(desConstraintInfo)) {
            LogHoUtil.info("----约束信息校验通过: ", hoJobTmpTask.getId());
            return true;
        } else if (CollectionUtil.isEmpty(srcConstraintInfo) && CollectionUtil.isNotEmpty(desConstraintInfo)) {
            LogHoUtil.info("----目标存在约束,源约束信息缺失---- 源库:" + hoJobTmp.getSrcSchemaName() + " 源表: " + hoJobTmp
                    .getSrcObjectName(), hoJobTmpTask.getId());
            return false;
        } else if (CollectionUtil.isNotEmpty(srcConstraintInfo) && CollectionUtil.isEmpty(desConstraintInfo)) {
            LogHoUtil.info("----源存在约束,目标约束信息缺失---- 目标库:" + hoJobTmp.getDestSchemaName() + " 目标表: " + hoJobTmp
                    .getDestObjectName(), hoJobTmpTask.getId());
            return false;
        }
        Map<Integer, List<HoJobTmp>> srcConstraintcollect = srcConstraintInfo.stream().collect(Collectors.groupingBy(HoJobTmp::getType));
        Map<Integer, List<HoJobTmp>> desConstraintcollect = desConstraintInfo.stream().collect(Collectors.groupingBy(HoJobTmp::getType));
        //  判断约束类型是否一致
        List<String> srcnoexist = checkType(desConstraintcollect, srcConstraintcollect);
        List<String> desnoexist = checkType(srcConstraintcollect, desConstraintcollect);
        if (!CollectionUtil.isNotEmpty(desnoexist) && !CollectionUtil.isNotEmpty(srcnoexist)) {
            //  判断每个类型的约束信息是否完全一致
            for (Integer i : srcConstraintcollect.keySet()) {
                List<HoJobTmp> srclist = srcConstraintcollect.get(i);
                List<HoJobTmp> deslist = desConstraintcollect.get(i);
                //  判断两个集合的大小是否相同
                if (srclist.size() != deslist.size()) {
                    LogHoUtil.info("----约束条数不一致---- 类型为: " + BaseEnum.JobTmpType.getNickNameByCode(i) + " 源总条数" + srclist.size() +
                            " 目标总条数" + deslist.size(), hoJobTmpTask.getId());
                    return false;
                }
                //  CHECK类型不处理
                if (BaseEnum.JobTmpType.CHECK.getCode().equals(i)) {
                    continue;
                }
                // convertToMap merges all constraints of one type into a single entry keyed by
                // their concatenated column names. The comparison below therefore checks that the
                // full ordered column sequence matches.
                Map<String, List<ConstraintPojo>> srcMap = convertToMap(srclist, ConstraintPojo.class);
                Map<String, List<ConstraintPojo>> desMap = convertToMap(deslist, ConstraintPojo.class);
                //  判断约束字段和约束记录是否存在
                if (!exceptionConstraint(srcMap, desMap, true, i, hoJobTmpTask)
                        || !exceptionConstraint(desMap, srcMap, false, i, hoJobTmpTask)) {
                    return false;
                }
            }
            LogHoUtil.info("----约束信息校验通过: ", hoJobTmpTask.getId());
            return true;
        }
        LogHoUtil.info("----约束类型不一致---- 源不存在的约束集合: " + srcnoexist.toString() + " 目标不存在的约束集合:" + desnoexist.toString(), hoJobTmpTask.getId());
        return false;
    }

    /**
     * 将HoJobTmp列表按照srcField字段中的JSON字符串转换成Map
     *
     * @param list
     * @param clazz
     * @param <T>
     * @return
     */
    private <T> Map<String, List<T>> convertToMap(List<HoJobTmp> list, Class<T> clazz) {
        // Flattens the SrcField JSON of every row into one list of clazz objects, skipping rows
        // whose SrcField is null. Returns a map with exactly one entry: the concatenated
        // getColumnName values mapped to that list. Example: entries for ID then NAME give the key
        // "IDNAME", which matches ignoring case.
        return list.stream()
                .map(HoJobTmp::getSrcField)
                .filter(Objects::nonNull)
                .flatMap(json -> JSONObject.parseArray(json, clazz).stream())
                .collect(Collectors.collectingAndThen(
                        Collectors.toList(),
                        pojos -> {
                            String key = pojos.stream()
                                    .map(pojo -> {
                                        try {
                                            // Reflection lets one routine serve both
                                            // ConstraintPojo and ColumnIndexPojo. A class without
                                            // getColumnName raises a RuntimeException that ends
                                            // the stream.
                                            return clazz.getMethod("getColumnName")
                                                    .invoke(pojo).toString();
                                        } catch (Exception e) {
                                            throw new RuntimeException("Failed to get column name", e);
                                        }
                                    })
                                    .collect(Collectors.joining());

                            Map<String, List<T>> map = new CaseInsensitiveMap();
                            map.put(key, pojos);
                            return map;
                        }));
    }

    /**
     * description:  判断约束字段和记录是否存在
     *
     * @param map1            主要判断的约束集合
     * @param map2            源和目标相互判断
     * @param isSrcToDest     判断的是否为源和目标
     * @param ConstraintType  约束类型
     * @param hoJobTmpTask    子任务信息
     * @return boolean
     */
    private boolean exceptionConstraint(Map<String, List<ConstraintPojo>> map1, Map<String, List<ConstraintPojo>> map2, Boolean isSrcToDest, Integer ConstraintType, HoJobTmpTask hoJobTmpTask) {
        // source and target only label the log text, which lets the same routine serve both
        // comparison directions.
        String source = isSrcToDest ? "源" : "目标";
        String target = isSrcToDest ? "目标" : "源";
        // Fails on the first key missing from map2. For foreign keys it also requires the
        // referenced schema and table to match ignoring case.
        for (String s : map1.keySet()) {
            List<String> ex = map1.get(s).stream().map(ConstraintPojo::getColumnName).collect(Collectors.toList());
            if (!map2.containsKey(s)) {
                LogHoUtil.info("----约束类型不一致---- " + target + "缺失: 类型为" + BaseEnum.JobTmpType.getNickNameByCode(ConstraintType) + " 约束字段为" + ex.toString() + "的约束", hoJobTmpTask.getId());
                return false;
            }
            List<ConstraintPojo> list1 = map1.get(s);
            List<ConstraintPojo> list2 = map2.get(s);
            //  判断外键是否引用同一个表和模式
            if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(list1.get(0).getConstraintType())) {
                if (!list1.get(0).getReferencedTableSchema().equalsIgnoreCase(list2.get(0).getReferencedTableSchema())) {
                    LogHoUtil.info("----约束类型不一致---- 类型为" + BaseEnum.JobTmpType.getNickNameByCode(ConstraintType) + source + "约束名:" +
                            list1.get(0).getConstraintName() + "引用的模式为:" + list1.get(0).getReferencedTableSchema()
                            + target + " 约束名：" + list2.get(0).getConstraintName() + "引用的模式为: " +
                            list2.get(0).getReferencedTableSchema(), hoJobTmpTask.getId());
                    return false;
                }
                if (!list1.get(0).getReferencedTableName().equalsIgnoreCase(list2.get(0).getReferencedTableName())) {
                    LogHoUtil.info("----约束类型不一致---- 类型为" + BaseEnum.JobTmpType.getNickNameByCode(ConstraintType) + source + "约束名:" +
                            list1.get(0).getConstraintName() + "引用的表名为:" + list1.get(0).getReferencedTableName()
                            + target + " 约束名：" + list2.get(0).getConstraintName() + "引用的表名为: " +
                            list2.get(0).getReferencedTableName(), hoJobTmpTask.getId());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the nicknames of type codes present in map1 but missing from map2. An empty result
     * means map2 covers every type in map1.
     */
    private List<String> checkType(Map<Integer, List<HoJobTmp>> map1, Map<Integer, List<HoJobTmp>> map2) {
        List<String> srcnoexist = new ArrayList<>();
        for (Integer i : map1.keySet()) {
            if (!map2.containsKey(i)) {
                srcnoexist.add(BaseEnum.JobTmpType.getNickNameByCode(i));
            }
        }
        return srcnoexist;
    }

    /**
     * description:  校验索引信息
     *
     * @param hoJobTmp             任务数据详情
     * @param hoJobTmpTask         子任务数据详情
     * @param srcmetaDataService   源库元数据信息服务
     * @param destmetaDataService  目标库元数据信息服务
     * @return boolean
     */
    private boolean indexCheck(HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService) {
        LogHoUtil.info("----索引信息校验中----", hoJobTmpTask.getId());
        // Each side's indexes for the single table are assembled into HoJobTmp rows carrying type
        // codes, with their column entries as JSON in SrcField.
        List<HoJobTmp> srcIndex = srcmetaDataService.assembleIndex(hoJobTmp.getSrcSchemaName(), Arrays.asList(hoJobTmp.getSrcObjectName()));
        List<HoJobTmp> desIndex = destmetaDataService.assembleIndex(hoJobTmp.getDestSchemaName(), Arrays.asList(hoJobTmp.getDestObjectName()));
        //  判断集合是否存在，若存在，判断数量是否相同，若不存在，直接判定为不存在
        if (CollectionUtil.isEmpty(srcIndex) && CollectionUtil.isEmpty(desIndex)) {
            LogHoUtil.info("----索引信息校验通过: ", hoJobTmpTask.getId());
            return true;
        } else if (CollectionUtil.isEmpty(srcIndex) && CollectionUtil.isNotEmpty(desIndex)) {
            LogHoUtil.info("----源表索引信息不存在---- 源库:" + hoJobTmp.getSrcSchemaName() + " 源表: " + hoJobTmp
                    .getSrcObjectName(), hoJobTmpTask.getId());
            return false;
        } else if (CollectionUtil.isNotEmpty(srcIndex) && CollectionUtil.isEmpty(desIndex)) {
            LogHoUtil.info("----目标表索引信息不存在---- 目标库:" + hoJobTmp.getDestSchemaName() + " 目标表: " + hoJobTmp
                    .getDestObjectName(), hoJobTmpTask.getId());
            return false;
        } else if (CollectionUtil.isNotEmpty(srcIndex) && srcIndex.size() != desIndex.size()) {
            LogHoUtil.info("----索引信息条数不一致---- 源: " + srcIndex.size() + " 目标:" + desIndex.size(), hoJobTmpTask.getId());
            return false;
        }
        Map<Integer, List<HoJobTmp>> collect = srcIndex.stream().collect(Collectors.groupingBy(HoJobTmp::getType));
        Map<Integer, List<HoJobTmp>> descollect = desIndex.stream().collect(Collectors.groupingBy(HoJobTmp::getType));
        List<String> srcnoexist = checkType(descollect, collect);
        List<String> desnoexist = checkType(collect, descollect);
        if (!CollectionUtil.isNotEmpty(desnoexist) && !CollectionUtil.isNotEmpty(srcnoexist)) {
            for (Integer i : collect.keySet()) {
                List<HoJobTmp> srclist = collect.get(i);
                List<HoJobTmp> deslist = descollect.get(i);
                if (srclist.size() != deslist.size()) {
                    LogHoUtil.info("----索引类型不一致----  类型为: " + BaseEnum.JobTmpType.getNickNameByCode(i)
                            + " 源: " + srclist.size() + " 目标:" + deslist.size(), hoJobTmpTask.getId());
                    return false;
                }
                // As with constraints, each type collapses to one entry keyed by its concatenated
                // column names. A different column set or order therefore shows up as a key
                // missing on one side.
                Map<String, List<ColumnIndexPojo>> srcindexMap = convertToMap(srclist, ColumnIndexPojo.class);
                Map<String, List<ColumnIndexPojo>> desindexMap = convertToMap(deslist, ColumnIndexPojo.class);
                //  相互判断是否存在
                for (String s : srcindexMap.keySet()) {
                    if (!desindexMap.containsKey(s)) {
                        // The log names the index from the first column entry under the unmatched
                        // key.
                        List<String> field = srcindexMap.get(s).stream().map(ColumnIndexPojo::getColumnName).collect(Collectors.toList());
                        LogHoUtil.info("----索引类型不一致----" + "目标缺失: 类型为" + BaseEnum.JobTmpType.getNickNameByCode(i)
                                + " 索引名为: " + srcindexMap.get(s).get(0).getIndexName() + "字段为:" + field.toString() + " 的索引", hoJobTmpTask.getId());
                        return false;
                    }
                }
                for (String s : desindexMap.keySet()) {
                    if (!srcindexMap.containsKey(s)) {
                        List<String> field = desindexMap.get(s).stream().map(ColumnIndexPojo::getColumnName).collect(Collectors.toList());
                        LogHoUtil.info("----索引类型不一致----" + "源缺失: 类型为" + BaseEnum.JobTmpType.getNickNameByCode(i)
                                + " 索引名为: " + desindexMap.get(s).get(0).getIndexName() + "字段为:" + field.toString() + " 的索引", hoJobTmpTask.getId());
                        return false;
                    }
                }
            }
            LogHoUtil.info("----索引信息校验通过: ", hoJobTmpTask.getId());
            return true;
        }
        LogHoUtil.info("----索引类型不一致---- 源不存在的索引集合: " + srcnoexist.toString() + " 目标不存在的索引集合:" + desnoexist.toString(), hoJobTmpTask.getId());
        return false;
    }

    /**
     * 失败状态变更
     *
     * @param id 主键id
     */
    @Override
    public void fail(Long id) {
        // Default-message overload; delegates to fail(id, info).
        this.fail(id, "任务执行失败");
    }

    /**
     * 失败状态变更
     *
     * @param id   主键id
     * @param info 异常信息
     */
    @Override
    public void fail(Long id, String info) {
        // Marks the step FAIL with the message and a finish time, then reloads the row for the
        // WebSocket push, the same pattern the other status setters follow.
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTmpTask.setInfo(info);
        hoJobTmpTask.setFinishTime(new Date());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), id, hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.FAIL.getStatus());
    }

    @Override
    public void warn(Long id) {
        this.warn(id, "任务执行警告");
    }

    @Override
    public void warn(Long id, String info) {
        // Mirrors fail but with WARNING. When statuses roll up, WARNING ranks below FAIL and above
        // SUCCESS.
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.WARNING.getStatus());
        hoJobTmpTask.setInfo(info);
        hoJobTmpTask.setFinishTime(new Date());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), id, hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.WARNING.getStatus());
    }

    @Override
    public void checkFail(Long id) {
        // Sets status and check status to FAIL with a finish time and pushes on the check
        // channel. The existing info text is kept.
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTmpTask.setCheckStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTmpTask.setFinishTime(new Date());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpCheckTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), hoJobTmpTask.getId(), hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.FAIL.getStatus(), JobStatusEnum.FAIL.getStatus());
    }

    @Override
    public Boolean checkStatusByLog(Long id) {
        HoTaskLog hoTaskLog = new HoTaskLog();
        hoTaskLog.setJobTmpTaskId(id);
        List<HoTaskLog> hoTaskLogList = hoTaskLogService.select(hoTaskLog);
        if (hoTaskLogList == null || hoTaskLogList.isEmpty()) {
            return true;
        }
        //筛选出DEBUG类型的日志
        List<HoTaskLog> debugLogList = hoTaskLogList.stream()
                .filter(sysTaskLog1 -> ("DEBUG").equals(sysTaskLog1.getLevel()))
                .collect(Collectors.toList());
        if (!debugLogList.isEmpty()) {
            //获取最新的一条debug日志
            HoTaskLog lastDebugLog = debugLogList.get(0);
            for (HoTaskLog taskLog : debugLogList) {
                if (lastDebugLog.getCreateTime().before(taskLog.getCreateTime())) {
                    lastDebugLog = taskLog;
                }
            }
            //获取最新的debug日志之后的日志
            HoTaskLog finalLastDebugLog = lastDebugLog;
            // Strict after() excludes logs sharing the newest DEBUG log's createTime. With no
            // DEBUG log at all, every log is checked.
            hoTaskLogList = hoTaskLogList.stream()
                    .filter(sysTaskLog1 -> sysTaskLog1.getCreateTime().after(finalLastDebugLog.getCreateTime()))
                    .collect(Collectors.toList());
        }
        //只要存在一条debug之后的error日志，即为校验失败
        return hoTaskLogList.stream().noneMatch(sysTaskLog1 -> ("ERROR".equals(sysTaskLog1.getLevel())));
    }

    /**
     * @param taskId   作业任务id
     * @param jobTmpId 作业模板id
     * @param id       作业任务集合id
     * @description 根据日志状态判断是否执行成功
     */
    @Override
    public Boolean statusByLog(Long taskId, Long jobTmpId, Long id) {
        // Returns true when no step of the same run and object with a sort equal to or lower than
        // this step's has status 2. Throws IndexOutOfBoundsException when id is not among those
        // steps.
        HoJobTmpTask jobTmpTask = new HoJobTmpTask();
        jobTmpTask.setJobTaskId(taskId);
        jobTmpTask.setJobTmpId(jobTmpId);
        List<HoJobTmpTask> hoJobTmpTaskList = hoJobTmpTaskMapper.select(jobTmpTask);
        List<HoJobTmpTask> hoJobTmpTaskList1 = hoJobTmpTaskList.stream().filter(v -> Objects.equals(v.getId(), id)).collect(Collectors.toList());
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskList1.get(0);
        //将sort与当前校验完成的任务排序相同或者低的集合提取出来
        List<HoJobTmpTask> hoJobTmpTaskList2 = hoJobTmpTaskList.stream().filter(v -> hoJobTmpTask.getSort() >= v.getSort()).collect(Collectors.toList());
        //判断是否存在失败状态
        return hoJobTmpTaskList2.stream().noneMatch(res -> res.getStatus() == 2);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void checkStatus(Long id) {
        HoJobTmpTask checkHoJobTmpTask = null;
        List<HoJobTmpTask> checkHoJobTmpTaskList = null;
        HoJobTmp checkHoJobTmp = null;
        List<HoJobTmp> checkHoJobTmpList = null;
        HoJobTask checkHoJobTask = null;
        checkHoJobTmpTask = this.selectByPrimaryKey(id);
        checkHoJobTask = hoJobTaskService.selectByPrimaryKey(checkHoJobTmpTask.getJobTaskId());
        HoJob hoJob = hoJobService.selectByPrimaryKey(checkHoJobTask.getJobId());
        // The object row is loaded within the job; its id then scopes the sibling-step lookup.
        checkHoJobTmp = hoJobTempService.selectById(hoJob.getId(), checkHoJobTmpTask.getJobTmpId());
        HoJobTmpTask tmp = new HoJobTmpTask();
        tmp.setJobTaskId(checkHoJobTask.getId());
        tmp.setJobTmpId(checkHoJobTmp.getId());
        checkHoJobTmpTaskList = this.select(tmp);
        // Mutates checkHoJobTmp in memory. The next line persists it before the objects are listed
        // for the job task roll-up, so that roll-up sees the new status.
        this.updateJobTmpStatus(checkHoJobTmp, checkHoJobTmpTask, checkHoJobTmpTaskList, hoJob.getId());
        hoJobTempService.updateSelective(hoJob.getId(), checkHoJobTmp);
        // Type codes below 100 update their task log row here. Codes above 100 with a parent
        // trigger the parent roll-up further down. A code of exactly 100 takes neither path.
        if (checkHoJobTmp.getType() < 100) {
            hoTmpTaskLogService.updateStatus(checkHoJobTmpTask.getJobTaskId(), checkHoJobTmp.getId(), checkHoJobTmp.getStatus());
        }
        WebSocketUtils.pushJobTmpStatus(hoJob.getId(), checkHoJobTmp.getId(), checkHoJobTmp.getStatus());
        checkHoJobTmpList = hoJobTempService.jobTmpTagList(hoJob.getId());
        this.updateJobTaskStatus(checkHoJobTask, checkHoJobTmp, checkHoJobTmpList);
        hoJobTaskService.updateByPrimaryKey(checkHoJobTask);
        if (Objects.nonNull(checkHoJobTmp.getParentId()) && checkHoJobTmp.getType() > 100) {
            this.updateParentJobTmpStatus(checkHoJobTmp.getParentId(), checkHoJobTask.getId(), checkHoJobTask.getJobId());
        }
        // speed() returns a map whose "data" entry is cast to JobSpeedVo. Its speed and status are
        // pushed for the whole job.
        JobSpeedVo jobSpeedVo = (JobSpeedVo) hoJobTaskService.speed(hoJob.getId()).get("data");
        WebSocketUtils.pushJobTaskSpeed(hoJob.getId(), jobSpeedVo.getSpeed(), jobSpeedVo.getStatus());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void checkAllStatus(Long id) {
        HoJobTmpTask checkHoJobTmpTask = null;
        List<HoJobTmpTask> checkHoJobTmpTaskList = null;
        HoJobTmp checkHoJobTmp = null;
        List<HoJobTmp> checkHoJobTmpList = null;
        HoJobTask checkHoJobTask = null;
        checkHoJobTmpTask = this.selectByPrimaryKey(id);
        checkHoJobTask = hoJobTaskService.selectByPrimaryKey(checkHoJobTmpTask.getJobTaskId());
        HoJob hoJob = hoJobService.selectByPrimaryKey(checkHoJobTask.getJobId());
        checkHoJobTmp = hoJobTempService.selectById(hoJob.getId(), checkHoJobTmpTask.getJobTmpId());
        HoJobTmpTask tmp = new HoJobTmpTask();
        tmp.setJobTaskId(checkHoJobTask.getId());
        tmp.setJobTmpId(checkHoJobTmp.getId());
        checkHoJobTmpTaskList = this.select(tmp);
        this.updateJobTmpStatus(checkHoJobTmp, checkHoJobTmpTask, checkHoJobTmpTaskList, hoJob.getId());
        this.updateJobTmpCheckStatus(checkHoJobTmp, checkHoJobTmpTask, checkHoJobTmpTaskList);
        hoJobTempService.updateCheckSelective(hoJob.getId(), checkHoJobTmp);
        WebSocketUtils.pushJobTmpCheckStatus(hoJob.getId(), checkHoJobTmp.getId(), checkHoJobTmp.getStatus(), checkHoJobTmpTask.getCheckStatus());
        checkHoJobTmpList = hoJobTempService.jobTmpTagList(hoJob.getId());
        if (checkHoJobTmp.getStatus() == 1) {
            checkHoJobTask.setStatus(1);
        } else if (checkHoJobTmp.getStatus() == 2) {
            checkHoJobTask.setStatus(2);
        } else {
            checkHoJobTask.setStatus(3);
        }
        hoJobTaskService.updateByPrimaryKey(checkHoJobTask);
        JobSpeedVo jobSpeedVo = (JobSpeedVo) hoJobTaskService.checkspeed(hoJob.getId()).get("data");
        // The pushed status is the step's check status, not the job task's.
        WebSocketUtils.pushJobTaskSpeed(hoJob.getId(), jobSpeedVo.getSpeed(), checkHoJobTmpTask.getCheckStatus());
    }

    /**
     * 成功状态变更并记录校验文件
     *
     * @param id   主键id
     * @param fileId 校验文件id
     */
    @Override
    public void updateInfo(Long id, Long fileId) {
        // Records the check result file id with status 1 and a finish time. The push sends a null
        // step id.
        HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
        hoJobTmpTask.setId(id);
        hoJobTmpTask.setFileId(fileId);
        hoJobTmpTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
        hoJobTmpTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
        hoJobTmpTask.setFinishTime(new Date());
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(hoJobTmpTask);
        hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), null, hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), JobStatusEnum.SUCCESS.getStatus());
    }

    /**
     * @param jobTaskId
     * @description 查询日志结果
     */
    @Override
    public List<HoJobTmpTask> taskResultByTaskId(Long jobTaskId){
        return hoJobTmpTaskMapper.taskResultByTaskId(jobTaskId);
    }

    /**
     * For each column key in map, queries source and target statistics, logs them, and adds the
     * key when any position differs. Positions 0, 1 and 2 are logged as max, average and min.
     * Values are compared numerically, so 5.0 and 5.00 count as equal, and two nulls (an empty or
     * all-null column) count as equal.
     */
    public Set<String> compareValue(Map<String, String> map, Map<String, String> tarMap, Connection connSrc, Connection connDest, HoJobTmp hoJobTmp, HoMetaDataSourceService srcmetaDataService, HoMetaDataSourceService destmetaDataService,HoJobTmpTask hoJobTmpTask){
        Set<String> res = new HashSet<>();
        Set<String> keySetM = map.keySet();
        keySetM.forEach(srcBasicsCoulmn -> {
            List<BigDecimal> srcValue = srcmetaDataService.selectCompareValue(map.get(srcBasicsCoulmn),connSrc,hoJobTmp.getSrcSchemaName(),hoJobTmp.getSrcObjectName());
            StringBuilder srcBuilder = new StringBuilder();
            srcBuilder.append("\n源表字段: "+map.get(srcBasicsCoulmn));
            srcBuilder.append("\n最大值:\t"+srcValue.get(0)+"\n");
            srcBuilder.append("平均值:\t"+srcValue.get(1)+"\n");
            srcBuilder.append("最小值:\t"+srcValue.get(2)+"\n");
            List<BigDecimal> tarValue = destmetaDataService.selectCompareValue(tarMap.get(srcBasicsCoulmn),connDest,hoJobTmp.getDestSchemaName(),hoJobTmp.getDestObjectName());
            srcBuilder.append("目标表字段: "+tarMap.get(srcBasicsCoulmn));
            srcBuilder.append("\n最大值:\t"+tarValue.get(0)+"\n");
            srcBuilder.append("平均值:\t"+tarValue.get(1)+"\n");
            srcBuilder.append("最小值:\t "+tarValue.get(2)+"\n");
            LogHoUtil.info(srcBuilder.toString(),hoJobTmpTask.getId());
            for (int t = 0; t < srcValue.size();t++ ){
                BigDecimal s = srcValue.get(t), d = tarValue.get(t);
                if (s == null ? d != null : d == null || s.compareTo(d) != 0){
                    res.add(srcBasicsCoulmn);
                }
            }
        });
        return res;
    }

    /**
     * Loads the data source record by id and returns the pooled DataSource that DbPoolManager
     * keeps for it.
     */
    public DataSource getDataSource(Long id) throws SQLException, InterruptedException {
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(id);
        return DbPoolManager.getDbPool(raDataSource);
    }
    
    /**
     * Keeps the keys found in both maps, with map1's value. Example: {A: x, B: y} and {B: z, C: w}
     * give {B: y}.
     */
    public static Map<String, String> getMapIntersection(Map<String, String> map1, Map<String, String> map2, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask) {
        Map<String, String> result = new HashMap<>();

        // 获取两个Map的键集合
        Set<String> keySet1 = map1.keySet();
        Set<String> keySet2 = map2.keySet();

        // 遍历第一个Map的键集合，如果第二个Map的键集合中也包含该键，则将其添加到结果Map中
        for (String key : keySet1) {
            if (keySet2.contains(key)) {
                result.put(key, map1.get(key));
            }
        }
        return result;
    }

    /**
     * description: 更新子任务进度数据
     *
     * @param jobTmp      任务详情数据
     * @param jobTmpTask  子任务详情数据
     * @param jobTmpTasks 任务集合详情数据
     * @param jobId       作业id
     */
    private void updateJobTmpStatus(HoJobTmp jobTmp, HoJobTmpTask jobTmpTask, List<HoJobTmpTask> jobTmpTasks, Long jobId) {
        //  任务处理中
        if (Objects.equals(jobTmpTask.getStatus(), JobStatusEnum.IN_PROGRESS.getStatus())) {
            // The step that just changed decides the object status directly when it is IN_PROGRESS
            // or FAIL. Otherwise every step is scanned, with FAIL outranking WARNING and WARNING
            // outranking all-SUCCESS.
            jobTmp.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        } else if (Objects.equals(jobTmpTask.getStatus(), JobStatusEnum.FAIL.getStatus())) {
            //  任务失败
            jobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
        } else {
            //  任务成功，判断任务状态
            List<HoJobTmpTask> allJobTmpTasks = new ArrayList<>(jobTmpTasks);
            //  获取所有子任务集合ids
            List<Long> childIds = hoJobTempCustomMapper.selectChildIds(jobId, jobTmp.getId());
            // Steps of child objects in the same run join the scan, so a failed or warned child
            // marks its parent object the same way.
            if (CollUtil.isNotEmpty(childIds)) {
                //  获取所有子任务集合数据
                List<HoJobTmpTask> childJobTmpTasks = hoJobTmpTaskMapper.selectList(jobTmpTask.getJobTaskId(), childIds);
                if (CollUtil.isNotEmpty(childJobTmpTasks)) {
                    allJobTmpTasks.addAll(childJobTmpTasks);
                }
            }
            //  判断是否存在状态为FAIL情况
            Optional<HoJobTmpTask> failOp = allJobTmpTasks.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.FAIL.getStatus())).findFirst();
            if (failOp.isPresent()) {
                //  任务状态为FAIL
                jobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
            } else {
                //  判断是否存在状态为WARNING情况
                Optional<HoJobTmpTask> warningOp = allJobTmpTasks.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.WARNING.getStatus())).findFirst();
                if (warningOp.isPresent()) {
                    //  任务状态为WARNING
                    jobTmp.setStatus(JobStatusEnum.WARNING.getStatus());
                } else {
                    //  判断是否全部都为SUCCESS
                    long successCount = allJobTmpTasks.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.SUCCESS.getStatus())).count();
                    // If any step is outside FAIL, WARNING and SUCCESS, the object status is left
                    // unchanged. Example: SUCCESS, SUCCESS and WAITING give a count of 2 against 3
                    // steps, so nothing is set.
                    if (successCount == allJobTmpTasks.size()) {
                        //  任务状态为SUCCESS
                        jobTmp.setStatus(JobStatusEnum.SUCCESS.getStatus());
                    }
                }
            }
        }
    }

    /**
     * Returns the run's steps restricted to the given object ids.
     */
    public List<HoJobTmpTask> selectList(Long jobTaskId, List<Long> jobTmpIds) {
        return hoJobTmpTaskMapper.selectList(jobTaskId, jobTmpIds);
    }

    @Override
    public List<HoJobTmpTask> selectJobTmpTaskLogList(Long jobTaskId, Long jobTmpId) {
        return hoJobTmpTaskMapper.selectJobTmpTaskLogList(jobTaskId, jobTmpId);
    }

    @Override
    public List<HoJobTmpTask> selectListByTaskIdList(List<Long> jobTaskIdList) {
        return hoJobTmpTaskMapper.selectListByTaskIdList(jobTaskIdList);
    }

    /**
     * description: 更新父级模型状态信息
     *
     * @param parentId  任务ID
     * @param jobTaskId 任务执行ID
     * @param jobId     作业ID
     */
    @Override
    public void updateParentJobTmpStatus(Long parentId, Long jobTaskId, Long jobId) {
        //  取出父级模型和所有子模型
        List<Long> jobTmpIds = Lists.newArrayList(parentId);
        // The parent's own steps are included along with those of all its children.
        List<Long> childIds = hoJobTempCustomMapper.selectChildIds(jobId, parentId);
        if (CollUtil.isNotEmpty(childIds)) {
            jobTmpIds.addAll(childIds);
        }
        //  根据ID获取所有任务集合数据
        Integer upStatus = null;
        List<HoJobTmpTask> jobTmpTasks = hoJobTmpTaskMapper.selectList(jobTaskId, jobTmpIds);
        // Priority order: no steps means SUCCESS, then any IN_PROGRESS, any FAIL, any WARNING, and
        // finally all SUCCESS. Here IN_PROGRESS on any step outranks FAIL. A mix such as SUCCESS
        // with WAITING leaves upStatus null, and nothing is written.
        if (CollUtil.isEmpty(jobTmpTasks)) {
            //  所有任务集合均为空则为成功
            upStatus = JobStatusEnum.SUCCESS.getStatus();
        } else if (jobTmpTasks.stream().anyMatch(v -> Objects.equals(v.getStatus(), JobStatusEnum.IN_PROGRESS.getStatus()))) {
            //  任务集合中存在IN_PROGRESS情况
            upStatus = JobStatusEnum.IN_PROGRESS.getStatus();
        } else if (jobTmpTasks.stream().anyMatch(v -> Objects.equals(v.getStatus(), JobStatusEnum.FAIL.getStatus()))) {
            //  任务集合中存在FAIL情况
            upStatus = JobStatusEnum.FAIL.getStatus();
        } else if (jobTmpTasks.stream().anyMatch(v -> Objects.equals(v.getStatus(), JobStatusEnum.WARNING.getStatus()))) {
            //  任务集合中存在WARNING情况
            upStatus = JobStatusEnum.WARNING.getStatus();
        } else if (jobTmpTasks.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.SUCCESS.getStatus()))
                .count() == jobTmpTasks.size()) {
            //  任务集合中全部为SUCCESS
            upStatus = JobStatusEnum.SUCCESS.getStatus();
        }
        //  更新父级任务状态
        if (Objects.nonNull(upStatus)) {
            // Writes only the status on the parent object and mirrors it in the task log for this
            // run.
            HoJobTmp upJobTmp = new HoJobTmp();
            upJobTmp.setId(parentId);
            upJobTmp.setStatus(upStatus);
            hoJobTempCustomMapper.updateSelective(jobId, upJobTmp);
            //  更新任务日志表信息
            hoTmpTaskLogService.updateStatus(jobTaskId, upJobTmp.getId(), upJobTmp.getStatus());
        }
    }

    /**
     * description: 更新子任务校验进度数据
     *
     * @param jobTmp      任务详情数据
     * @param jobTmpTask  子任务详情数据
     * @param jobTmpTasks 任务集合详情数据
     */
    private void updateJobTmpCheckStatus(HoJobTmp jobTmp, HoJobTmpTask jobTmpTask, List<HoJobTmpTask> jobTmpTasks) {
        //  任务处理中
        if (Objects.equals(jobTmpTask.getCheckStatus(), JobStatusEnum.IN_PROGRESS.getStatus())) {
            // Makes the same decision as updateJobTmpStatus, but on check status and only over the
            // object's own steps, without child objects.
            jobTmp.setCheckStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        } else if (Objects.equals(jobTmpTask.getCheckStatus(), JobStatusEnum.FAIL.getStatus())) {
            //  任务失败
            jobTmp.setCheckStatus(JobStatusEnum.FAIL.getStatus());
        } else {
            //  任务成功，判断任务状态
            //  判断是否存在状态为FAIL情况
            Optional<HoJobTmpTask> failOp = jobTmpTasks.stream().filter(v -> Objects.equals(v.getCheckStatus(), JobStatusEnum.FAIL.getStatus())).findFirst();
            if (failOp.isPresent()) {
                //  任务状态为FAIL
                jobTmp.setCheckStatus(JobStatusEnum.FAIL.getStatus());
            } else {
                //  判断是否存在状态为WARNING情况
                Optional<HoJobTmpTask> warningOp = jobTmpTasks.stream().filter(v -> Objects.equals(v.getCheckStatus(), JobStatusEnum.WARNING.getStatus())).findFirst();
                if (warningOp.isPresent()) {
                    //  任务状态为WARNING
                    jobTmp.setCheckStatus(JobStatusEnum.WARNING.getStatus());
                } else {
                    //  判断是否全部都为SUCCESS
                    long successCount = jobTmpTasks.stream().filter(v -> Objects.equals(v.getCheckStatus(), JobStatusEnum.SUCCESS.getStatus())).count();
                    if (successCount == jobTmpTasks.size()) {
                        //  任务状态为SUCCESS
                        jobTmp.setCheckStatus(JobStatusEnum.SUCCESS.getStatus());
                    }
                }
            }
        }
    }

    /**
     * description: 更新作业执行进度数据
     *
     * @param jobTask     任务执行详情数据
     * @param jobTmp      任务详情数据(上次所做修改的任务信息)
     * @param jobTmpList  任务集合详情数据
     */
    private void updateJobTaskStatus(HoJobTask jobTask, HoJobTmp jobTmp, List<HoJobTmp> jobTmpList) {
        //  任务处理中
        if (Objects.equals(jobTmp.getStatus(), JobStatusEnum.IN_PROGRESS.getStatus())) {
            // An in-progress object sets the job task in progress without a finish time. Every
            // terminal outcome below also stamps the finish time.
            jobTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        } else if (Objects.equals(jobTmp.getStatus(), JobStatusEnum.FAIL.getStatus())) {
            //  任务失败
            jobTask.setStatus(JobStatusEnum.FAIL.getStatus());
            jobTask.setFinishTime(new Date());
        } else {
            //  任务成功，判断任务状态
            //  判断是否存在状态为FAIL情况
            Optional<HoJobTmp> failOp = jobTmpList.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.FAIL.getStatus())).findFirst();
            if (failOp.isPresent()) {
                //  任务状态为FAIL
                jobTask.setStatus(JobStatusEnum.FAIL.getStatus());
                jobTask.setFinishTime(new Date());
            } else {
                //  判断是否存在状态为WARNING情况
                Optional<HoJobTmp> warningOp = jobTmpList.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.WARNING.getStatus())).findFirst();
                if (warningOp.isPresent()) {
                    //  任务状态为WARNING
                    jobTask.setStatus(JobStatusEnum.WARNING.getStatus());
                    jobTask.setFinishTime(new Date());
                } else {
                    //  判断是否全部都为SUCCESS
                    long successCount = jobTmpList.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.SUCCESS.getStatus())).count();
                    // Example: three objects SUCCESS and one WAITING give 3 against 4, so the job
                    // task status and finish time stay as they were.
                    if (successCount == jobTmpList.size()) {
                        //  任务状态为SUCCESS
                        jobTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
                        jobTask.setFinishTime(new Date());
                    }
                }
            }
        }
    }

    //  批量插入(自定义)
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertCustom(List<HoJobTmpTask> list) {
        // Inserts in chunks of at most 100 rows per mapper call. Example: 250 rows go in as rows
        // 0–99, 100–199 and 200–249.
        if (CollUtil.isEmpty(list)) {
            return;
        }
        if (list.size() <= 100) {
            hoJobTmpTaskMapper.batchInsert(list);
            return;
        }
        for (int i = 0; i < list.size(); i += 100) {
            //  获取子集
            List<HoJobTmpTask> subList = list.subList(i, Math.min(list.size(), i + 100));
            hoJobTmpTaskMapper.batchInsert(subList);
        }
    }

    /**
     * description:  批量更新
     *
     * @param list ;
     **/
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public void batchUpdate(List<HoJobTmpTask> list){
        // Runs in its own transaction (REQUIRES_NEW) on a BATCH-executor session obtained through
        // SqlSessionUtils, which binds it to that transaction. Updates are queued and sent to the
        // database only on flush.
        SqlSession sqlSession = SqlSessionUtils.getSqlSession(sqlSessionFactory,
                ExecutorType.BATCH, new MyBatisExceptionTranslator(sqlSessionFactory
                        .getConfiguration().getEnvironment().getDataSource(), true));
        try{
            HoJobTmpTaskMapper mapper = sqlSession.getMapper(HoJobTmpTaskMapper.class);
            int i = 0;
            for (HoJobTmpTask jobTmpTask : list) {
                //根据主键更新
                mapper.updateByPrimaryKeySelective(jobTmpTask);
                //每99条刷新一次批量语句
                i++;
                // Flushes after every 99 queued updates. Example: 200 rows flush at 99 and 198,
                // and the final flush sends the remaining 2.
                if (i % 99 == 0){
                    sqlSession.flushStatements();
                }
            }
            //刷新剩余的语句
            sqlSession.flushStatements();
        }finally {
            // The session is released through SqlSessionUtils rather than closed directly, because
            // it may be bound to the surrounding transaction.
            SqlSessionUtils.closeSqlSession(sqlSession,sqlSessionFactory);
        }
    }

    @Override
    public void finish(HoJobTmpTask updated) {
        // Applies the caller's partial update, then reloads the full row for the push. The pushed
        // status is the one the caller set on the update object.
        Long id = updated.getId();
        hoJobTmpTaskMapper.updateByPrimaryKeySelective(updated);
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskMapper.selectByPrimaryKey(id);
        HoJobTask jobTask = hoJobTaskService.selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        WebSocketUtils.pushJobTmpTaskStatus(jobTask.getJobId(), hoJobTmpTask.getJobTmpId(), id, hoJobTmpTask.getJobTmpTaskName(), hoJobTmpTask.getSort(), updated.getStatus());
    }

    @Override
    public long getTotalWriteCount(Long jobTaskId) {
        Long result = hoJobTmpTaskMapper.getTotalWriteCount(jobTaskId);
        // A null total from the mapper, such as for a run with no steps, is reported as 0.
        return Objects.isNull(result) ? 0 : result;
    }

    @Override
    public List<HoJobTmpTask> getTotalWriteInfo(Long jobTaskId) {
        return hoJobTmpTaskMapper.getTotalWriteInfo(jobTaskId);
    }

    @Override
    public void interrupt(Long jobTaskId) {
        // 正在运行的置为失败
        hoJobTmpTaskMapper.updateStatus(jobTaskId, JobStatusEnum.IN_PROGRESS.getStatus(), JobStatusEnum.FAIL.getStatus());
        // 等待的置为失败
        hoJobTmpTaskMapper.updateStatus(jobTaskId, JobStatusEnum.WAITING.getStatus(), JobStatusEnum.FAIL.getStatus());
    }

    @Override
    public List<String> getType(Long jobTaskId, String keyWord) {
        // Delegates to the mapper, passing the keyword through as given.
        return hoJobTmpTaskMapper.getType(jobTaskId,keyWord);
    }

    public void updateDDL(Long jobTaskId,Long jobTmpId,String sql){
        // The DDL update is skipped silently unless both ids are present.
        if (Objects.isNull(jobTmpId) || Objects.isNull(jobTaskId)){
            return ;
        }
        hoJobTmpTaskMapper.updateDDL(jobTaskId,jobTmpId,sql);
    }
}
