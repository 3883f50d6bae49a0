/*
 * Manages migration jobs. Creating a job checks the source and target connections, stores the job
 * row, then builds a per-job staging table of schema objects (HoJobTmp rows) and, for one source
 * database type only, a per-job permission staging table. Later calls read and edit that staging
 * data: they tag the objects to migrate, rebuild destination names and DDL, and group rows into a
 * schema tree or into per-object step views merged with the run records of the job's highest-id
 * task. Batch and parallel settings are refused while the job's task from queryTask is in
 * progress. Deleting a job interrupts its running task, removes its rows and drops its staging
 * tables on a background pool; copying clones the job row, the staging table and the permission
 * data.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.type.PermissionTypeEnum;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.async.AsyncService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.PermissionTmpService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.PermissionTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.vo.horse.job.BatchSizeJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CreateJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ParallelCountJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryJobTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.UpdateJobVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.JobTmpTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.SchemaListVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobCustomMapper;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.custom.PermissionTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * A Spring service built on the generic MyBatis service. Most public methods wrap their result in
 * ResultResponse. When a guard fails, a method either returns a failed response or throws
 * ServiceException; which one depends on the method.
 */
@Service
public class HoJobServiceImpl extends GenericServiceImpl<HoJob, Long, HoJobMapper> implements HoJobService {

    private static final Logger log = LoggerFactory.getLogger(HoJobServiceImpl.class);

    /**
     * The job table's mapper. getGenericMapper also hands it to the generic base class.
     */
    @Autowired
    private HoJobMapper hoJobMapper;

    /**
     * Custom query mapper, used here for the filtered job list.
     */
    @Autowired
    private HoJobCustomMapper hoJobCustomMapper;
    @Autowired
    private HoJobTempService hoJobTempService;
    @Autowired
    private HoMetaDataService hoMetaDataService;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Autowired
    private HoJobTmpMapper hoJobTmpMapper;
    @Autowired
    private HoJobTaskService hoJobTaskService;
    @Autowired
    private HoJobTmpTaskService hoJobTmpTaskService;
    /**
     * Runs DDL and row updates on a job's staging table; copy uses it to set up the new table, and
     * table() to save each changed row.
     */
    @Resource
    private HoJobTempCustomMapper hoJobTempCustomMapper;

    /**
     * The bean's own service interface. create, tree and selectByPrimaryKey are called through it
     * rather than on this, so each call passes through the Spring proxy; a direct self-call would
     * skip proxy-applied behaviour such as the transaction on create.
     */
    @Autowired
    private HoJobService hoJobService;

    @Autowired
    private RaDataSourceService raDataSourceService;

    @Autowired
    private HoJobTaskMapper hoJobTaskMapper;


    @Autowired
    @Lazy
    private AsyncService asyncService;


    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;



    @Autowired
    private PermissionTmpService permissionTmpService;

    @Autowired
    private PermissionTmpMapper permissionTmpMapper;

    /**
     * Supplies the mapper that the inherited generic methods run against.
     */
    @Override
    public HoJobMapper getGenericMapper() {
        return hoJobMapper;
    }

    /**
     * 新增任务
     *
     * @param createJobVo
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> create(CreateJobVo createJobVo) throws SQLException, InterruptedException {
        // Both connections are tested before the name is checked, so a bad connection is reported
        // even when the name is also blank. A null id creates a new job (createJobLogic); any
        // other id updates that job's row (updateJobLogic). Both paths run in one transaction that
        // rolls back on any Exception, including the declared SQLException and
        // InterruptedException.
        log.info("---------方法开始执行---------");
        long start = System.currentTimeMillis();
        //验证数据库连接
        if (!this.checkDataSource(createJobVo.getSourceConnectionId())) {
            throw new ServiceException("无法连接到源数据库,请检查源数据库链接信息");
        }
        if (!this.checkDataSource(createJobVo.getTargetConnectionId())) {
            throw new ServiceException("无法连接到目标数据库,请检查目标数据库链接信息");
        }
        if (StringUtils.isBlank(createJobVo.getJobName())) {
            throw new ServiceException("名称不能为空");
        }
        if (createJobVo.getId() == null) {
            log.info("---------执行新增---------");
            //新增
            HoJob hoJob = this.createJobLogic(createJobVo);
            log.info("---------新增任务---------。 总耗时{}", (System.currentTimeMillis() - start));
            return ResultResponse.success(hoJob);
        }
        log.info("---------执行更新---------");
        HoJob hoJob = this.updateJobLogic(createJobVo);
        log.info("---------更新任务---------。 总耗时{}", (System.currentTimeMillis() - start));
        return ResultResponse.success(hoJob);
    }

    /**
     * Builds the job row from the request and inserts it. Then it creates and fills the job's
     * staging table, and last builds the permission staging data. Every later step keys its tables
     * by the generated job id, so the insert must come first.
     */
    private HoJob createJobLogic(CreateJobVo createJobVo) throws SQLException, InterruptedException {
        log.info("---------开始创建任务、创建临时表---------");
        long start = System.currentTimeMillis();
        HoJob hoJob = new HoJob();
        BeanUtils.copyProperties(createJobVo, hoJob);
        // Sizes left unset fall back to defaults: check 10000, batch 5000, stream batch 50000. For
        // example, a request with batchSize null and streamBatchSize 20000 stores 5000 and 20000.
        hoJob.setCheckSize(Optional.ofNullable(createJobVo.getCheckSize()).orElse(10000L));
        hoJob.setBatchSize(Optional.ofNullable(createJobVo.getBatchSize()).orElse(5000L));
        hoJob.setStreamBatchSize(Optional.ofNullable(createJobVo.getStreamBatchSize()).orElse(50000L));
        // Parallel, write and read counts are set to 4, 5 and 5 here, overriding whatever
        // copyProperties brought from the request; batchSizeJob or parallelCount can change them
        // later.
        hoJob.setParallelCount(4);
        hoJob.setWriteCount(5);
        hoJob.setReadCount(5);
        // 判空
        HoJob check = new HoJob();
        check.setJobName(createJobVo.getJobName());
        check.setCreateId(UserThreadLocal.get());
        HoJob job = hoJobMapper.selectOne(check);
        if (ObjectUtil.isNotEmpty(job)) {
            throw new ServiceException("任务名称重复");
        }
        // insertSelective writes only non-null fields and is expected to put the generated key
        // back into hoJob. A null id afterwards counts as failure, because every following step
        // keys its tables by that id.
        int insert = hoJobMapper.insertSelective(hoJob);
        log.info("{},{}", insert, hoJob);
        if (Objects.isNull(hoJob.getId())) {
            throw new ServiceException("创建任务失败");
        }
        // The staging table must exist before updateJobTmp fills it with the source's metadata for
        // this job.
        hoJobTempService.createTable(hoJob.getId());
        log.info("-----------开始插入临时表数据---------");
        long add = System.currentTimeMillis();
        hoMetaDataService.updateJobTmp(hoJob);
        log.info("-----------插入临时表成功-----------");
        log.info("---------执行完成---------。 创建任务、创建临时表耗时{},插入临时表数据耗时{}", (add - start), (System.currentTimeMillis() - add));
        // 创建迁移权限Tmp表
        this.createPermissionTmpInfo(hoJob, createJobVo);
        return hoJob;
    }

    /**
     * Runs only when the source connection's database type equals one fixed type name, compared
     * ignoring case. For every other type the job gets no permission staging table.
     */
    private void createPermissionTmpInfo(HoJob hoJob, CreateJobVo createJobVo) throws SQLException, InterruptedException {
        RaDataSource source = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
        if (!"XUGUDB".equalsIgnoreCase(source.getDatabaseType())) {
            return;
        }
        // Gets a pool for the source from DbPoolManager. It then looks up the numeric db id of the
        // database named in the connection and reads that database's users and roles.
        HoMetaDataSourceService metaDataService = this.getMetaDataSourceService(source);
        int dbId = metaDataService.getDbId(source.getDatabaseName());
        List<SysUsers> userRole = metaDataService.getUserAndRole(dbId);
        List<PermissionTmp> permissionTmpList = new ArrayList<>();
        // Each user or role becomes one row. isRole decides whether it is typed as role or user;
        // the row carries its source SQL, starts untagged and takes the NO_STARTED status.
        for (SysUsers sysUsers : userRole) {
            PermissionTmp tmp = new PermissionTmp();
            tmp.setSrcDbId(sysUsers.getDbId());
            tmp.setSrcObjectName(sysUsers.getUserName());
            tmp.setSrcObjectId(sysUsers.getUserId());
            tmp.setType(sysUsers.isRole() ? PermissionTypeEnum.ROLE.getCode() : PermissionTypeEnum.USER.getCode());
            tmp.setSrcSql(sysUsers.getSql());
            tmp.setTag(false);
            tmp.setStatus(JobStatusEnum.NO_STARTED.getStatus());
            permissionTmpList.add(tmp);
        }
        // The table is created before the insert, and the rows go to batchInsert with 500 as its
        // batch argument. insertUserPermissionSql runs last, after the rows exist.
        permissionTmpService.createTable(hoJob.getId());
        permissionTmpService.batchInsert(hoJob.getId(), permissionTmpList, 500);
        permissionTmpService.insertUserPermissionSql(hoJob);
    }

    /**
     * Wraps the DbPool for the given connection in a new metadata reader. Both calls may throw the
     * checked SQLException and InterruptedException, which the callers pass on.
     */
    private HoMetaDataSourceService getMetaDataSourceService(RaDataSource source) throws SQLException, InterruptedException {
        DbPool dbPool = DbPoolManager.getDbPool(source);
        return new HoMetaDataSourceServiceImpl(dbPool);
    }

    /**
     * Looks for a job with the requested name and the creator id given in the request. If none
     * exists, the name is free: the probe is overwritten with the whole request, its id included,
     * and saved by primary key. If one exists, it must be the job being edited; otherwise another
     * job owns the name and the update is refused. updateByPrimaryKeySelective writes only
     * non-null fields, so fields the request leaves null keep their stored values.
     */
    private HoJob updateJobLogic(CreateJobVo createJobVo) {
        // 判空
        HoJob hoJob = new HoJob();
        hoJob.setJobName(createJobVo.getJobName());
        hoJob.setCreateId(createJobVo.getCreateId());
        HoJob existingJob = hoJobMapper.selectOne(hoJob);
        if (ObjectUtil.isEmpty(existingJob)) {
            BeanUtils.copyProperties(createJobVo, hoJob);
            hoJobMapper.updateByPrimaryKeySelective(hoJob);
        } else {
            if (!existingJob.getId().equals(createJobVo.getId())) {
                throw new ServiceException("任务名称重复");
            }
            BeanUtils.copyProperties(createJobVo, existingJob);
            hoJob = existingJob;
            hoJobMapper.updateByPrimaryKeySelective(hoJob);
        }
        return hoJob;
    }

    /**
     * Starts the background row update only when visible equals Constant.Number.INT_0 and
     * selectRows found nothing; in any other case the job comes back unchanged. visible is set to
     * 1 and saved before the asynchronous call, so a repeat request made while the update runs
     * returns at once.
     */
    @Override
    public ResultResponse<?> updateRows(CreateJobVo createJobVo) throws SQLException, InterruptedException {
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(createJobVo.getId());
        if (ObjectUtil.isEmpty(hoJob)) {
            throw new ServiceException("任务不存在");
        }
        HoJobTmp hoJobTmp = hoJobTempService.selectRows(hoJob.getId());
        if (!Constant.Number.INT_0.equals(hoJob.getVisible()) || !ObjectUtil.isEmpty(hoJobTmp)) {
            return ResultResponse.success(hoJob);
        }
        hoJob.setVisible(1);
        hoJobMapper.updateByPrimaryKeySelective(hoJob);
        asyncService.AsyncUpdateRows(hoJob);
        return ResultResponse.success(hoJob);
    }

    /**
     * Builds a metadata reader on the connection's pool and returns its checkPermission result for
     * the given type. Any failure is replaced by one generic ServiceException, and the original
     * cause is not kept.
     */
    @Override
    public ResultResponse<?> checkPermission(Long connectionId, Integer type) {
        try {
            DataSource sourceDataSource = DbPoolManager.getDbPool(connectionId);
            HoMetaDataSourceService metaDataSourceService = new HoMetaDataSourceServiceImpl(sourceDataSource);
            return ResultResponse.success(metaDataSourceService.checkPermission(type));
        } catch (Exception e) {
            throw new ServiceException("权限校验失败");
        }
    }

    /**
     * 创建迁移任务
     *
     * @param createJobVo 迁移任务参数
     * @return 迁移任务信息
     */
    @Override
    public ResultResponse<?> assessmentCreate(CreateJobVo createJobVo) {
        // 查询迁移评估基本信息，用于验证并后续获取数据库连接信息
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(createJobVo.getAssessmentId());
        // Derives a job from a migration assessment. The assessment supplies both connection ids,
        // the name is generated from the two database types, both connections must pass preTest,
        // and then the job is created and the objects in the assessment's schemas are tagged. Each
        // guard returns a failed response instead of throwing; only a failure inside create
        // becomes a ServiceException, which carries the original message.
        if (ObjectUtil.isEmpty(migrationAssessment)) {
            return ResultResponse.failed("评估不存在");
        }
        if (Objects.isNull(migrationAssessment.getRaDataSourceId())) {
            return ResultResponse.failed("源dbId为空");
        }
        if (Objects.isNull(migrationAssessment.getTargetRaDataSourceId())) {
            return ResultResponse.failed("目标dbId为空");
        }
        // The request's own connection ids are overwritten, so create checks the assessment's
        // connections.
        createJobVo.setSourceConnectionId(migrationAssessment.getRaDataSourceId());
        createJobVo.setTargetConnectionId(migrationAssessment.getTargetRaDataSourceId());

        // 查询迁移任务的源目标数据库连接信息
        RaDataSource sourceRaDataSource = raDataSourceService.selectByPrimaryKey(createJobVo.getSourceConnectionId());
        if (Objects.isNull(sourceRaDataSource)) {
            return ResultResponse.failed("数据库连接信息不存在");
        }
        RaDataSource targetRaDataSource = raDataSourceService.selectByPrimaryKey(createJobVo.getTargetConnectionId());
        if (Objects.isNull(targetRaDataSource)) {
            return ResultResponse.failed("数据库连接信息不存在");
        }
        // Any job name sent in the request is replaced by the generated one.
        createJobVo.setJobName(this.generateMigrationName(sourceRaDataSource.getDatabaseType(), targetRaDataSource.getDatabaseType()));

        // 验证源目标数据库连接是否正常
        ResultResponse<?> sourceValidationResult = this.validateConnection(sourceRaDataSource, "源数据库连接失败");
        // A failed preTest response is returned as is, with its message prefixed by the side that
        // failed. Exceptions thrown during the test surface instead as ServiceException from
        // validateConnection.
        if (!sourceValidationResult.isSucceeded()) {
            sourceValidationResult.setMsg("源数据库连接失败 " + sourceValidationResult.getMsg());
            return sourceValidationResult;
        }
        ResultResponse<?> targetValidationResult = this.validateConnection(targetRaDataSource, "目标数据库连接失败");
        if (!targetValidationResult.isSucceeded()) {
            targetValidationResult.setMsg("目标数据库连接失败 " + targetValidationResult.getMsg());
            return targetValidationResult;
        }
        Map<String, Object> respMap = new HashMap<>();
        ResultResponse<?> resultResponse;
        // Goes through the injected service, so the job is created inside create's transaction.
        // The checked exceptions create declares are turned into one ServiceException that keeps
        // their message.
        try {
            // 创建迁移任务
            resultResponse = hoJobService.create(createJobVo);
        } catch (Exception e) {
            throw new ServiceException("任务创建失败:" + e.getMessage());
        }
        // When the data entry is not a HoJob, no tagging happens and the call still succeeds, with
        // an empty map.
        if (resultResponse.get("data") instanceof HoJob) {
            HoJob data = (HoJob) resultResponse.get("data");
            Long jobId = data.getId();

            // The assessment stores its schemas as one comma-separated string. The pieces are used
            // exactly as split, without trimming, to find the staging rows to tag.
            List<String> assessmentSchemaList = Arrays.asList(migrationAssessment.getSchemas().split(","));
            // 查询符合迁移评估条件的tags
            List<Long> dbTagList = hoJobTmpMapper.queryTagIdBySchemaNameList(jobId, assessmentSchemaList);
            if (CollectionUtil.isNotEmpty(dbTagList)) {
                // Ids are tagged in slices of at most 1000 per setTag call; for example, 2500 ids
                // go out as 1000, 1000 and 500.
                List<List<Long>> idList = Lists.partition(dbTagList, 1000);
                idList.forEach(ids -> {
                    hoJobTempService.setTag(jobId, ids);
                });
            }

            respMap.put("jobData", data);
            // The new tree is added only when tree returns a list as data. When the staging table
            // has no schema rows, tree returns an empty success and treeData is left out.
            ResultResponse<?> tree = this.tree(jobId, null, null);
            if (tree.get("data") instanceof List) {
                ArrayList<Object> treeNode = (ArrayList<Object>) tree.get("data");
                respMap.put("treeData", treeNode);
            }
            respMap.put("sourceRaDataSource", sourceRaDataSource);
            respMap.put("targetRaDataSource", targetRaDataSource);
        }
        return ResultResponse.success(respMap);
    }

    /**
     * 生成迁移任务名称
     *
     * @param sourceType 源数据库类型
     * @param targetType 目标数据库类型
     * @return 迁移任务名称
     */
    public String generateMigrationName(String sourceType, String targetType) {
        // The name is the literal prefix, the two types and the local time to the second in
        // yyyyMMdd_HHmmss form, joined by underscores. Two calls in the same second for the same
        // pair of types produce the same name.
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        String dateTimeStr = now.format(formatter);

        return "迁移_" + sourceType + "_" + targetType + "_" + dateTimeStr;
    }

    /**
     * Copies the stored connection's same-named fields into a test request and returns preTest's
     * response unchanged, so a failed test comes back as a failed response for the caller to
     * inspect. A ServiceException from preTest is rethrown with its own message; any other
     * exception is replaced by one carrying errorMsg.
     */
    private ResultResponse<?> validateConnection(RaDataSource raDataSource, String errorMsg) {
        try {
            ConnectionReqVo connectionReqVo = new ConnectionReqVo();
            BeanUtils.copyProperties(raDataSource, connectionReqVo);
            return raDataSourceService.preTest(connectionReqVo);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(errorMsg);
        }
    }


    /**
     * 根据id删除
     *
     * @param ids
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> delete(List<Long> ids) {
        // For each job whose task from queryTask has status 3, that task is first interrupted
        // through hoJobTaskService; jobs without a task are skipped. All job rows are then removed
        // in one deleteByIds call.
        for (Long id : ids) {
            HoJobTask hoJobTask = hoJobTaskMapper.queryTask(id);
            if (ObjectUtil.isNotEmpty(hoJobTask)) {
                if (hoJobTask.getStatus() == 3) {
                    hoJobTaskService.taskInterrupt(id);
                }
            }
        }
        // The job rows are deleted inside the transaction, but the staging tables are dropped on a
        // ThreadMainPool thread outside it. So the drop is not rolled back if the transaction
        // fails, and delete returns without waiting for it.
        hoJobMapper.deleteByIds(ids);
        CompletableFuture.runAsync(() -> this.dropTmpTables(ids), ThreadMainPool.getPool());
        return ResultResponse.success();
    }


    /**
     * 列表
     *
     * @param column 排序
     * @param order
     * @return
     */
    @Override
    public ResultResponse<?> getList(Integer pageNum, Integer pageSize, String column, String order, String status, String dataType, String taskName) {
        // Lists only jobs of jobType 1; the sort column, order and filters reach the custom mapper
        // in one map. Each job on the page is then enriched with schema names and a derived status
        // string.
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("status", status);
        queryMap.put("dataType", dataType);
        queryMap.put("taskName", taskName);
        queryMap.put("jobType", 1);
        // 任务列表
        List<JobInfoVO> list = hoJobCustomMapper.getList(queryMap);
        PageResult<JobInfoVO> pageResult = PageResult.getPageInfo(pageNum, pageSize, list);
        // An empty page yields a success with no data rather than an empty page object.
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        // Status is derived in this order. A missing source or target name gives 10, and so does
        // an exception while reading the staging rows. No staging rows gives 0, and no task yet
        // gives 5. Otherwise the job takes the status of its highest-id task; for example, tasks 7
        // and 9 with statuses 2 and 4 give 4. The early cases use continue, so their schema names
        // stay unset.
        for (JobInfoVO jobInfoVO : pageResult.getList()) {
            Set<String> schemaNames = new HashSet<>();
            if (!StringUtils.isEmpty(jobInfoVO.getSourceName()) && !StringUtils.isEmpty(jobInfoVO.getTarName())) {
                List<HoJobTmp> hoJobTmpList = new ArrayList<>();
                try {
                    hoJobTmpList = hoJobTempService.jobTmpTagList(jobInfoVO.getId());
                } catch (Exception e) {
                    jobInfoVO.setStatus("10");
                    continue;
                }
                if (CollectionUtil.isEmpty(hoJobTmpList)) {
                    jobInfoVO.setStatus("0");
                    continue;
                }
                // Schema names are collected into a set, so a schema with many rows is listed
                // once.
                hoJobTmpList.stream().forEach(jobTmp -> {
                    schemaNames.add(jobTmp.getSrcSchemaName());
                });
                jobInfoVO.setSchemaName(schemaNames);
                HoJobTask hoJobTask = new HoJobTask();
                hoJobTask.setJobId(jobInfoVO.getId());
                List<HoJobTask> jobTaskList = hoJobTaskService.select(hoJobTask);
                if (CollectionUtil.isEmpty(jobTaskList)) {
                    jobInfoVO.setStatus("5");
                    continue;
                }
                Optional<HoJobTask> maxIdTask = jobTaskList.stream().max(Comparator.comparing(HoJobTask::getId));
                maxIdTask.ifPresent(task -> {
                    if (task.getStatus() == 3) {
                        jobInfoVO.setStatus("3");
                    } else {
                        jobInfoVO.setStatus(String.valueOf(task.getStatus()));
                    }
                });
            } else {
                jobInfoVO.setStatus("10");
            }
        }
        return ResultResponse.success(pageResult);
    }

    /**
     * 查询
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> get(Long jobId) {
        // Returns the job row as the mapper finds it; no existence check is made.
        return ResultResponse.success(hoJobMapper.selectByPrimaryKey(jobId));
    }

    /**
     * schema list
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> getSchemaList(Long jobId) {
        // Lists only the schemas that are tagged themselves or have at least one tagged child, in
        // a single pass over the staging rows. Rows with a null parentId are schema rows. Every
        // other row counts toward its parent's objectCount, and tagged ones also toward tagCount.
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        if (ObjectUtil.isEmpty(hoJob)) {
            return ResultResponse.failed("没有找到该任务");
        }
        List<SchemaListVO> schemaListVOList = new ArrayList<>();
        List<HoJobTmp> allList = hoJobTmpMapper.selectAll(jobId);
        if (CollectionUtil.isEmpty(allList)) {
            return ResultResponse.success(new ArrayList<>());
        }
        Map<Long, HoJobTmp> schemaMap = new HashMap<>();

        //schema 下标签为true的对象数量
        Map<Long, Long> tagCountMap = new HashMap<>();
        //schema 下的对象数量
        Map<Long, Long> objectCountMap = new HashMap<>();

        // Indexes every staging row by id, so a tagged child's parent schema is found without
        // another scan. toMap throws IllegalStateException if two rows share an id.
        Map<Long, HoJobTmp> hoJobTmpMap = allList.stream().collect(Collectors.toMap(HoJobTmp::getId, Function.identity()));
        // Example: take schema 1 with children 2 (tagged) and 3 (untagged), plus an untagged
        // schema 4 with no tagged child. This gives tagCountMap {1=1} and objectCountMap {1=2},
        // and schemaMap holds only schema 1.
        allList.forEach(jobTmp -> {
            if (jobTmp.getTag()) {
                if (jobTmp.getParentId() != null) {
                    tagCountMap.merge(jobTmp.getParentId(), 1L, Long::sum);
                    if (!schemaMap.containsKey(jobTmp.getParentId())) {
                        schemaMap.put(jobTmp.getParentId(), hoJobTmpMap.get(jobTmp.getParentId()));
                    }
                } else {
                    schemaMap.put(jobTmp.getId(), jobTmp);
                }
            }
            if (jobTmp.getParentId() != null) {
                objectCountMap.merge(jobTmp.getParentId(), 1L, Long::sum);
            }
        });
        // Counts come from map lookups. A tagged schema without tagged children therefore gets a
        // null tagCount rather than 0, and one without children gets a null objectCount. The
        // output follows HashMap iteration order, so the schemas are not sorted.
        List<HoJobTmp> schemaList = new ArrayList<>(schemaMap.values());
        schemaList.forEach(schema -> {
            SchemaListVO schemaListVO = new SchemaListVO();
            BeanUtils.copyProperties(schema, schemaListVO);
            schemaListVO.setObjectCount(objectCountMap.get(schema.getId()));
            schemaListVO.setTagCount(tagCountMap.get(schema.getId()));
            schemaListVOList.add(schemaListVO);
        });
        return ResultResponse.success(schemaListVOList);
    }

    /**
     * 更新 tag
     *
     * @param updateJobVO
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> update(UpdateJobVO updateJobVO) throws SQLException, InterruptedException {
        // Replaces the job's tag selection with jboTmpIds. Rows tagged in the database but not
        // selected are reset, and selected ids not yet tagged are set; rows already in the wanted
        // state are left alone. Then, except for jobType 2, the tagged table rows go through the
        // index check.
        log.info("----开始更新tag数据----");
        long start = System.currentTimeMillis();
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(updateJobVO.getJobId());
        if (ObjectUtil.isEmpty(hoJob)) {
            throw new RuntimeException("任务不存在");
        }
        List<HoJobTmp> dbTagList = hoJobTmpMapper.queryTagList(updateJobVO.getJobId());
        //如果alltags不为空，失效更新后没选中的值
        if (CollectionUtil.isNotEmpty(dbTagList)) {
            // Example: tagged {1,2,3} and selected {2,3,4} give resetTag for [1] and setTag for
            // [4], each sent in slices of at most 1000 ids.
            List<HoJobTmp> collect = dbTagList.stream().filter(i -> !updateJobVO.getJboTmpIds().contains(i.getId())).collect(Collectors.toList());
            List<Long> list = collect.stream().map(HoJobTmp::getId).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(list)) {
                List<List<Long>> idList = Lists.partition(list, 1000);
                idList.forEach(ids -> {
                    hoJobTempService.resetTag(hoJob.getId(), ids);
                });
            }
            //生效更新后新选中的值
            List<Long> newTagIds = updateJobVO.getJboTmpIds().stream().filter(i -> !dbTagList.stream().map(HoJobTmp::getId).collect(Collectors.toList()).contains(i)).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(newTagIds)) {
                List<List<Long>> idList = Lists.partition(newTagIds, 1000);
                idList.forEach(ids -> {
                    hoJobTempService.setTag(hoJob.getId(), ids);
                });
            }
        } else {
            // With no currently tagged row, every selected id is simply tagged.
            List<List<Long>> idList = Lists.partition(updateJobVO.getJboTmpIds(), 1000);
            idList.forEach(ids -> {
                hoJobTempService.setTag(hoJob.getId(), ids);
            });
        }
        long inTime = System.currentTimeMillis();
        log.info("---------更新更新tag数据结束---------。 总耗时{}", inTime - start);
        //jobType 为 2 时不校验索引
        if (!Objects.isNull(hoJob.getJobType()) && hoJob.getJobType().equals(Constant.Number.INT_2)) {
            return ResultResponse.success(hoJob);
        }
        // The staging table is read again after tagging, so the filter sees the new tags. Only
        // rows of type TABLE with tag true reach checkIndex.
        List<HoJobTmp> list = hoJobTmpMapper.selectAll(updateJobVO.getJobId());
        if (CollectionUtil.isNotEmpty(list)) {
            List<HoJobTmp> collect = list.stream().filter(i -> i.getType().equals(BaseEnum.JobTmpType.TABLE.getCode()) && i.getTag()).collect(Collectors.toList());
            checkIndex(hoJob, collect);
        }
        return ResultResponse.success(hoJob);
    }

    /**
     * check index
     *
     * @param job
     * @param list
     */
    void checkIndex(HoJob job, List<HoJobTmp> list) throws SQLException, InterruptedException {
        // 校验索引
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        // Reached only with at least one table row. A metadata reader on the source connection's
        // pool is handed to indexAll together with the rows and the job.
        DataSource dataSource = DbPoolManager.getDbPool(job.getSourceConnectionId());
        HoMetaDataSourceService metaDataSourceService = new HoMetaDataSourceServiceImpl(dataSource);
        hoMetaDataService.indexAll(list, job, metaDataSourceService);
    }


    /**
     * 获取jobTmp详情
     *
     * @return
     */
    @Override
    public ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String column, String order, Long jobId, Long tmpId, Integer type) {
        // Passes the sort and filter values to the mapper in one map and pages the result. pageNum
        // and pageSize are unboxed with intValue, so null values throw NullPointerException.
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("jobId", jobId);
        queryMap.put("tmpId", tmpId);
        queryMap.put("type", type);
        return ResultResponse.success(PageResult.getPageInfo(pageNum.intValue(), pageSize.intValue(), hoJobTmpMapper.getJobTmpList(queryMap)));
    }


    /**
     * 任务树
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> tree(Long jobId, String column, String order) {
        //验证任务
        HoJob job = hoJobService.selectByPrimaryKey(jobId);
        // Builds a three-level tree: numbered schema nodes, one category node per object type that
        // has members, and the objects themselves with a run status. A missing job throws. No
        // staging rows, or rows without any schema row, give an empty success.
        if (ObjectUtil.isEmpty(job)) {
            throw new ServiceException("任务不存在");
        }
        List<JobTmpVo> hoJobTmpList = hoJobTmpMapper.selectTableTrows(jobId, column, order);
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return ResultResponse.success();
        }
        // The job's run records are read once and shared by every setObjectNode call.
        List<JobTaskVo> jobTaskInfos = hoJobTaskMapper.selectTaskLogInfoByJobId(jobId);
        List<JobTmpVo> schemaList = hoJobTmpList.stream().filter(jobTmpVo -> BaseEnum.JobTmpType.SCHEMA.getCode().equals(jobTmpVo.getType())).collect(Collectors.toList());
        // Non-schema rows are bucketed by parentId, one map per type. groupingBy rejects null
        // keys, so rows of these types must carry a parentId. Types outside these five never
        // appear in the tree.
        Map<Long, List<JobTmpVo>> tableGroup = hoJobTmpList.stream().filter(jobTmpVo -> BaseEnum.JobTmpType.TABLE.getCode().equals(jobTmpVo.getType())).collect(Collectors.groupingBy(HoJobTmp::getParentId));
        Map<Long, List<JobTmpVo>> viewGroup = hoJobTmpList.stream().filter(jobTmpVo -> BaseEnum.JobTmpType.VIEW.getCode().equals(jobTmpVo.getType())).collect(Collectors.groupingBy(HoJobTmp::getParentId));
        Map<Long, List<JobTmpVo>> sequenceGroup = hoJobTmpList.stream().filter(jobTmpVo -> BaseEnum.JobTmpType.SEQUENCE.getCode().equals(jobTmpVo.getType())).collect(Collectors.groupingBy(HoJobTmp::getParentId));
        Map<Long, List<JobTmpVo>> procedureGroup = hoJobTmpList.stream().filter(jobTmpVo -> BaseEnum.JobTmpType.PROCEDURE.getCode().equals(jobTmpVo.getType())).collect(Collectors.groupingBy(HoJobTmp::getParentId));
        Map<Long, List<JobTmpVo>> triggerGroup = hoJobTmpList.stream().filter(jobTmpVo -> BaseEnum.JobTmpType.FLIP_FLOP.getCode().equals(jobTmpVo.getType())).collect(Collectors.groupingBy(HoJobTmp::getParentId));
        if (CollectionUtil.isEmpty(schemaList)) {
            return ResultResponse.success();
        }
        List<TreeNode> treeNodeList = new ArrayList<>();
        // A one-element array serves as the counter because the lambda may only capture
        // effectively final variables. Schemas are named 1., 2. and so on in the order the mapper
        // returned them; for example, the second schema S becomes 2.S.
        int[] index = {1};
        schemaList.forEach(schema -> {
            TreeNode schemaNode = TreeNode.builder().id(String.valueOf(schema.getId())).name(index[0] + "." + schema.getSrcSchemaName())
                    .parentId(String.valueOf(schema.getParentId())).tag(schema.getTag()).tableRows(schema.getTableRows()).tableCapacity(schema.getTableCapacity()).tableCapacityName(schema.getTableCapacityName()).build();
            // Category nodes are added in the fixed order table, view, sequence, procedure,
            // trigger; a type without members adds nothing.
            setObjectNode(schemaNode, tableGroup, BaseEnum.JobTmpType.TABLE, jobTaskInfos);
            setObjectNode(schemaNode, viewGroup, BaseEnum.JobTmpType.VIEW, jobTaskInfos);
            setObjectNode(schemaNode, sequenceGroup, BaseEnum.JobTmpType.SEQUENCE, jobTaskInfos);
            setObjectNode(schemaNode, procedureGroup, BaseEnum.JobTmpType.PROCEDURE, jobTaskInfos);
            setObjectNode(schemaNode, triggerGroup, BaseEnum.JobTmpType.FLIP_FLOP, jobTaskInfos);
            treeNodeList.add(schemaNode);
            index[0]++;
        });
        return ResultResponse.success(treeNodeList);
    }

    /**
     * Finds the schema's members of one type by parsing the schema id back from the node id. The
     * category node gets the id schemaId-typeCode (schema 12 with type code 2 gives 12-2) and
     * copies its tag and size figures from the schema node.
     */
    private void setObjectNode(TreeNode schemaNode, Map<Long, List<JobTmpVo>> groupMap, BaseEnum.JobTmpType jobTmpType, List<JobTaskVo> jobTaskInfos) {
        List<JobTmpVo> objectList = groupMap.get(Long.parseLong(schemaNode.getId()));
        if (CollectionUtil.isEmpty(objectList)) {
            return;
        }
        TreeNode node = TreeNode.builder().id(schemaNode.getId() + "-" + jobTmpType.getCode()).name(jobTmpType.getName())
                .parentId(schemaNode.getId()).tag(schemaNode.getTag()).tableRows(schemaNode.getTableRows()).tableCapacity(schemaNode.getTableCapacity()).tableCapacityName(schemaNode.getTableCapacityName()).build();
        List<TreeNode> objectNodeList = new ArrayList<>();
        objectList.forEach(obj -> {
            TreeNode tmpNode = TreeNode.builder().id(String.valueOf(obj.getId())).name(obj.getSrcObjectName())
                    .parentId(node.getId()).tag(obj.getTag()).tableRows(obj.getTableRows()).tableCapacity(obj.getTableCapacity()).tableCapacityName(obj.getTableCapacityName()).build();
            // Every run record whose jobTmpId matches is visited, and none ends the loop. When
            // several match, the last one in the list sets the status; objects without a record
            // keep the builder's default.
            jobTaskInfos.stream().forEach(jobTaskInfo -> {
                if (obj.getId().equals(jobTaskInfo.getJobTmpId())) {
                    tmpNode.setStatus(jobTaskInfo.getStatus());
                }
            });
            objectNodeList.add(tmpNode);
        });
        node.setChildren(objectNodeList);
        // The children list is created when the first category is added; later categories append
        // to it.
        if (schemaNode.getChildren() == null) {
            List<TreeNode> list = new ArrayList<>();
            list.add(node);
            schemaNode.setChildren(list);
        } else {
            schemaNode.getChildren().add(node);
        }
    }

    /**
     * 任务列表
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> getJobTaskList(Long jobId, Integer pageNum, Integer pageSize, String column, String order, String keyWord) {
        // The keyword is expected as field,value. An empty keyword, the literal undefined, or one
        // without a comma leaves type and name empty. The field is translated by the switch
        // exactly as listed, and fields not listed pass through unchanged. Only the first two
        // comma parts are used, so status,2 becomes type STATUS with name 2, and status,1,2
        // filters on 1.
        String type = "";
        String name = "";
        if (StringUtils.isNotEmpty(keyWord) && !keyWord.equals("undefined")) {
            String[] parts = keyWord.split(",");
            if (parts.length > 1) {
                type = parts[0];
                name = parts[1];
                //条件框搜索，需要处理一下，前端参数，所以需要映射
                switch (type) {
                    case "schemaName":
                        type = "TYPE";
                        break;
                    case "objectName":
                        type = "SRC_SCHEMA_NAME";
                        break;
                    case "status2":
                        type = "SRC_OBJECT_NAME";
                        break;
                    case "status":
                        type = "STATUS";
                        break;
                    case "destSchemaName":
                        type = "DEST_SCHEMA_NAME";
                        break;
                    case "destObjectName":
                        type = "DEST_OBJECT_NAME";
                        break;
                }
            }
        }
        List<HoJobTmp> jobTaskList = hoJobTmpMapper.getJobTaskList(jobId, column, order, type, name);
        return ResultResponse.success(PageResult.getPageInfo(pageNum.intValue(), pageSize.intValue(), jobTaskList));
    }

    /**
     * 任务日志查询
     *
     * @param param
     * @return
     */
    @Override
    public PageResult<?> getJobTaskList(QueryJobTaskVo param) {
        // convertConditions runs before both queries, so the count and the list read the same
        // converted conditions.
        param.convertConditions();

        Long total = hoJobTmpMapper.queryJobTaskCount(param);
        List<HoJobTmp> list = hoJobTmpMapper.getJobTaskListByConditions(param);
        Integer pages = null;
        if (Objects.nonNull(param.getPageSize()) && Objects.nonNull(total)) {
            // The page count is total divided by pageSize, rounded up with integer math; for
            // example, 25 rows at page size 10 give (25 + 9) / 10 = 3. It stays null when either
            // value is null, and pageSize must be non-zero.
            pages = (int) ((total + param.getPageSize() - 1) / param.getPageSize());
        }

        PageResult<HoJobTmp> result = new PageResult<>();
        result.setPages(pages);
        result.setTotal(total);
        result.setList(list);
        result.setPageNum(param.getPageNum());
        result.setPageSize(param.getPageSize());
        return result;
    }

    /**
     * 查询任务作业细节
     *
     * @param jobTmpId
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> getTmpTaskList(Long jobTmpId, Long jobId) {
        // Builds the steps shown for one staging object. Which steps appear depends on the
        // object's type and its migrate flags. Each step is filled from the run records of the
        // job's highest-id task; a step with no record gets status 0.
        HoJobTmp jobTmp = hoJobTempService.selectById(jobId, jobTmpId);
        List<HoJobTmp> indexConstraintList;
        // Only table rows have index and constraint rows, looked up by the table's id.
        if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.TABLE.getCode())) {
            indexConstraintList = hoJobTempService.selectIndex(jobId, jobTmp.getId());
        } else {
            indexConstraintList = new ArrayList<>();
        }
        HoJobTask jobTask = new HoJobTask();
        jobTask.setJobId(jobId);
        List<HoJobTask> jobTaskList = hoJobTaskService.select(jobTask);
        List<HoJobTmpTask> jobTmpTaskList = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(jobTaskList)) {
            // Records are read for the object itself and then for each of its index and constraint
            // rows, all under the highest-id task. The same query object is reused with only
            // jobTmpId changed.
            Optional<HoJobTask> maxIdTask = jobTaskList.stream().max(Comparator.comparing(HoJobTask::getId));
            maxIdTask.ifPresent(task -> {
                HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
                hoJobTmpTask.setJobTmpId(jobTmpId);
                hoJobTmpTask.setJobTaskId(task.getId());
                jobTmpTaskList.addAll(hoJobTmpTaskService.select(hoJobTmpTask));
                if (CollectionUtil.isNotEmpty(indexConstraintList)) {
                    indexConstraintList.forEach(index -> {
                        hoJobTmpTask.setJobTmpId(index.getId());
                        jobTmpTaskList.addAll(hoJobTmpTaskService.select(hoJobTmpTask));
                    });
                }
            });
        }
        Map<Integer, List<HoJobTmpTask>> dbTaskMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(jobTmpTaskList)) {
            // Records are grouped by their sort value, which createJobTmpTask uses to find each
            // step type's records.
            dbTaskMap = jobTmpTaskList.stream().collect(Collectors.groupingBy(HoJobTmpTask::getSort));
        }
        //根据迁移配置生成任务
        List<JobTmpTaskVo> result = new ArrayList<>();
        // Every object type gets the source connection, target connection and metadata steps.
        result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getSrcSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN, dbTaskMap));
        result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestSchemaName(), BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN, dbTaskMap));
        result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getSrcObjectName(), BaseEnum.JobTmpTaskEnum.METADATA_INFO, dbTaskMap));

        // 更新文件类型的不应该有 建表 建表约束 建表索引 建表数据
        boolean hasFileTask = jobTmpTaskList.stream().anyMatch(jobTmpTask -> ObjectUtil.isNotEmpty(jobTmpTask.getFileId()));
        if (hasFileTask) {
            if (jobTmp.getMigrateExistOfDel()) {
                result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_EXIST_OF_DELETE, dbTaskMap));
            }
            result.sort(Comparator.comparingInt(HoJobTmpTask::getSort));
            return ResultResponse.success(result);
        }

        if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.TABLE.getCode())) {
            if (jobTmp.getMigrateExistOfDel()) {
                result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_EXIST_OF_DELETE, dbTaskMap));
            }
            if (jobTmp.getMigrateTableStruct()) {
                result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_STRUCT, dbTaskMap));
            }
            if (jobTmp.getMigrateTableData()) {
                result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TABLE_DATA, dbTaskMap));
            }
            // Primary key steps are listed with the index steps, and only when migrateTablePrimary
            // is explicitly false; null or true adds none.
            if (jobTmp.getMigrateTableIndex()) {
                List<HoJobTmp> primaryList = indexConstraintList.stream()
                        .filter(index -> Objects.equals(BaseEnum.JobTmpType.PRIMARY.getCode(), index.getType())).collect(Collectors.toList());
                Boolean isPrimary = jobTmp.getMigrateTablePrimary();
                if (CollectionUtil.isNotEmpty(primaryList) && isPrimary != null && !isPrimary) {
                    for (HoJobTmp tmp : primaryList) {
                        result.add(createJobTmpTask(jobId, tmp, tmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.TABLE_CONSTRAINT_PRIMARY, dbTaskMap));
                    }
                }
                // Plain and unique index rows are ordered by type code, highest first. Each
                // becomes a TABLE_INDEX or TABLE_UNIQUE_INDEX step named after its sub-name.
                List<HoJobTmp> tmpList = indexConstraintList.stream().filter(index -> Arrays.asList(BaseEnum.JobTmpType.INDEXES.getCode(),
                                BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()).contains(index.getType())).sorted(Comparator.comparingInt(HoJobTmp::getType)
                        .reversed()).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(tmpList)) {
                    for (HoJobTmp tmp : tmpList) {
                        result.add(createJobTmpTask(jobId, tmp, tmp.getDestObjectNameSub(), tmp.getType().equals(BaseEnum.JobTmpType.INDEXES.getCode()) ?
                                BaseEnum.JobTmpTaskEnum.TABLE_INDEX : BaseEnum.JobTmpTaskEnum.TABLE_UNIQUE_INDEX, dbTaskMap));
                    }
                }
            }
            // With constraints enabled, unique, check and foreign-key rows are added in that
            // order. Each becomes one step named after its sub-name.
            if (jobTmp.getMigrateTableConstraint()) {
                List<HoJobTmp> uniqueList = indexConstraintList.stream().filter(index -> Objects.equals(BaseEnum.JobTmpType.UNIQUE.getCode(), index.getType()))
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(uniqueList)) {
                    for (HoJobTmp tmp : uniqueList) {
                        result.add(createJobTmpTask(jobId, tmp, tmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.TABLE_CONSTRAINT_UNIQUE, dbTaskMap));
                    }
                }
                List<HoJobTmp> checkList = indexConstraintList.stream().filter(index -> Objects.equals(BaseEnum.JobTmpType.CHECK.getCode(), index.getType()))
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(checkList)) {
                    for (HoJobTmp tmp : checkList) {
                        result.add(createJobTmpTask(jobId, tmp, tmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.TABLE_CONSTRAINT_CHECK, dbTaskMap));
                    }
                }
                List<HoJobTmp> foreignKeyList = indexConstraintList.stream().filter(index -> Objects.equals(BaseEnum.JobTmpType.FOREIGN_KEY.getCode(), index.getType()))
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(foreignKeyList)) {
                    for (HoJobTmp tmp : foreignKeyList) {
                        result.add(createJobTmpTask(jobId, tmp, tmp.getDestObjectNameSub(), BaseEnum.JobTmpTaskEnum.TABLE_CONSTRAINT_FOREIGN_KEY, dbTaskMap));
                    }
                }
            }
        }

        // View, procedure, sequence and trigger rows each get one creation step named after the
        // destination object. The list is then sorted by step sort value. List.sort is stable, so
        // steps with equal sort values keep the order they were added in.
        if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.VIEW.getCode())) {
            result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.VIEW_CREATE, dbTaskMap));
        }

        if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.PROCEDURE.getCode())) {
            result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.PROCESS_CREATE, dbTaskMap));
        }

        if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.SEQUENCE.getCode())) {
            result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.SEQUENCE_CREATE, dbTaskMap));
        }

        if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.FLIP_FLOP.getCode())) {
            result.add(createJobTmpTask(jobId, jobTmp, jobTmp.getDestObjectName(), BaseEnum.JobTmpTaskEnum.TRIGGER_CREATE, dbTaskMap));
        }
        //根据顺序排序
        result.sort(Comparator.comparingInt(HoJobTmpTask::getSort));
        return ResultResponse.success(result);
    }

    /**
     * Finds this step type's stored records by its sort value. For index and constraint rows,
     * several objects share one step type. Those records are narrowed to the ones whose name, read
     * from Constant.Number.INT_1 past the first full-width colon, equals taskName.
     */
    private JobTmpTaskVo createJobTmpTask(Long jobId, HoJobTmp hoJobTmp, String taskName, BaseEnum.JobTmpTaskEnum taskEnum, Map<Integer, List<HoJobTmpTask>> dbTaskMap) {
        List<HoJobTmpTask> tmpTaskList = dbTaskMap.get(taskEnum.getSort());
        if (CollectionUtil.isNotEmpty(tmpTaskList) && Arrays.asList(BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode(),
                        BaseEnum.JobTmpType.INDEXES.getCode(), BaseEnum.JobTmpType.PRIMARY.getCode(),
                        BaseEnum.JobTmpType.FOREIGN_KEY.getCode(), BaseEnum.JobTmpType.UNIQUE.getCode(),
                        BaseEnum.JobTmpType.CHECK.getCode())
                .contains(hoJobTmp.getType())) {
            tmpTaskList = tmpTaskList.stream().filter(tmpTask -> tmpTask.getJobTmpTaskName()
                    .substring(tmpTask.getJobTmpTaskName().indexOf("：") + Constant.Number.INT_1).equals(taskName)).collect(Collectors.toList());
        }
        JobTmpTaskVo vo = new JobTmpTaskVo();
        // With no matching record, a placeholder is built from the staging row with status 0 and a
        // name from getName(taskEnum, taskName). Otherwise the first matching record is cloned
        // into the view object, and any further matches are ignored.
        if (CollectionUtil.isEmpty(tmpTaskList)) {
            vo.setJobId(jobId);
            vo.setJobTmpId(hoJobTmp.getId());
            vo.setJobTmpSchemaName(hoJobTmp.getDestSchemaName());
            vo.setJobTmpObjectName(hoJobTmp.getDestObjectName());
            vo.setJobTmpTaskName(BaseEnum.JobTmpTaskEnum.getName(taskEnum, taskName));
            vo.setSort(taskEnum.getSort());
            vo.setStatus(0);
        } else {
            vo = ObjectUtils.clone(tmpTaskList.get(0), JobTmpTaskVo.class);
        }
        return vo;
    }

    /**
     * 生效该修改，将该类型的所有数据全部参照该修改
     *
     * @param qo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> globalUpdate(JobTmpVo qo) {
        // Applies one setting to every staging row of a type under one schema. The mapper updates
        // the rows in bulk, then they are read back, and table rows go through table() to
        // recompute names, sync index and constraint tags and regenerate DDL. Assert.notNull
        // throws IllegalArgumentException for a missing parentId, jobId or type, and a type
        // outside the switch throws RuntimeException.
        Assert.notNull(qo.getParentId(), "参数有误");
        Assert.notNull(qo.getJobId(), "参数有误");
        Assert.notNull(qo.getType(), "参数有误");
        //查询任务
        HoJob hoJob = hoJobService.selectByPrimaryKey(qo.getJobId());
        if (org.springframework.util.ObjectUtils.isEmpty(hoJob)) {
            throw new ServiceException("任务原始信息获取失败");
        }
        //先按条件更新
        hoJobTmpMapper.globalUpdate(qo);
        //在按条件查询
        List<HoJobTmp> hoJobTmps = hoJobTmpMapper.queryBySchema(qo.getJobId(), qo.getParentId(), qo.getType());
        // The rows are read back after the bulk update, so the handler sees the new flags; the
        // numeric type is mapped to its enum to pick the handler.
        BaseEnum.JobTmpType tmpType = BaseEnum.JobTmpType.toType(qo.getType());
        switch (tmpType) {
            case TABLE:
                table(hoJobTmps, qo.getJobId());
                break;
            case VIEW:
                this.view(hoJobTmps, qo.getJobId());
                break;
            case SEQUENCE:
                this.sequence();
                break;
            case PACKAGE:
                this.storagePackage();
                break;
            case PROCEDURE:
                this.process();
                break;
            case FLIP_FLOP:
                this.flipFlop();
                break;
            default:
                throw new RuntimeException("类型不存在");
        }
        return ResultResponse.success("message", "应用成功");
    }

    /**
     * 生效该修改，将该类型的所有数据全部参照该修改
     *
     * @param qo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> globalUpdateSchema(JobTmpVo qo) {
        // Same flow as globalUpdate, but across the whole job instead of one schema. The mapper
        // runs its job-wide update, then every row of the type in the job is read back, and table
        // rows are handled by tableSchema. parentId is still required, even though the query that
        // reads rows back takes only jobId and type.
        Assert.notNull(qo.getParentId(), "参数有误");
        Assert.notNull(qo.getJobId(), "参数有误");
        Assert.notNull(qo.getType(), "参数有误");
        //查询任务
        HoJob hoJob = hoJobService.selectByPrimaryKey(qo.getJobId());
        if (org.springframework.util.ObjectUtils.isEmpty(hoJob)) {
            throw new ServiceException("任务原始信息获取失败");
        }
        //先按条件更新
        hoJobTmpMapper.globalUpdateSchema(qo);
        //在按条件查询
        List<HoJobTmp> hoJobTmps = hoJobTmpMapper.querySchemaByJobId(qo.getJobId(), qo.getType());
        BaseEnum.JobTmpType tmpType = BaseEnum.JobTmpType.toType(qo.getType());
        switch (tmpType) {
            case TABLE:
                this.tableSchema(hoJobTmps, qo.getJobId());
                break;
            case VIEW:
                this.view(hoJobTmps, qo.getJobId());
                break;
            case SEQUENCE:
                this.sequence();
                break;
            case PACKAGE:
                this.storagePackage();
                break;
            case PROCEDURE:
                this.process();
                break;
            case FLIP_FLOP:
                this.flipFlop();
                break;
            default:
                throw new RuntimeException("类型不存在");
        }
        return ResultResponse.success("message", "应用成功");
    }

    /**
     * Renames a job once refactorJudge's checks pass. The update row carries only id and name, so
     * the selective update changes nothing else.
     */
    @Override
    public void refactorJob(JobInfoVO jobInfoVO) {
        this.refactorJudge(jobInfoVO);

        HoJob hoJob = new HoJob();
        hoJob.setId(jobInfoVO.getId());
        hoJob.setJobName(jobInfoVO.getJobName());
        hoJobMapper.updateByPrimaryKeySelective(hoJob);
    }

    /**
     * 复制任务
     *
     * @param jobInfoVO
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void copy(JobInfoVO jobInfoVO) {
        // Clones a job under its original name plus a fixed suffix. The job row comes first, then
        // a new staging table is set up and filled from the source's, then the permission staging
        // data is copied. The whole copy is one transaction that rolls back on any Exception.
        if (Objects.isNull(jobInfoVO) || Objects.isNull(jobInfoVO.getId())) {
            throw new ServiceException("参数为空");
        }
        // 原任务id
        Long sourceJobId = jobInfoVO.getId();
        // 获取原始任务信息
        HoJob originalJob = hoJobMapper.selectByPrimaryKey(sourceJobId);
        if (Objects.isNull(originalJob)) {
            throw new ServiceException("原始任务不存在");
        }
        String copyJobName = originalJob.getJobName() + "-复制";
        // Length is counted in Java chars. Names longer than 30 after the suffix are refused
        // rather than cut, so the original name has to be shortened first.
        if (copyJobName.length() > 30) {
            throw new ServiceException("复制后任务默认名称长度超过30,修改原始任务名称");
        }
        // 判空
        HoJob check = new HoJob();
        check.setJobName(copyJobName);
        check.setCreateId(UserThreadLocal.get());
        HoJob job = hoJobMapper.selectOne(check);
        if (ObjectUtil.isNotEmpty(job)) {
            throw new ServiceException("任务名称重复");
        }
        // 复制任务信息
        HoJob copyJob = new HoJob();
        // Every same-named field is copied from the original. The id is then cleared so
        // insertSelective generates a new key, and the creator and updater become the current
        // user.
        BeanUtils.copyProperties(originalJob, copyJob);
        // 设置新的任务名称
        copyJob.setId(null);
        copyJob.setJobName(copyJobName);
        copyJob.setCreateId(UserThreadLocal.get());
        copyJob.setUpdateId(UserThreadLocal.get());
        log.info("------------ 开始创建任务 ------------");
        long startTime = System.currentTimeMillis();
        hoJobMapper.insertSelective(copyJob);
        log.info("--------- 创建任务结束, 耗时{} --------", (System.currentTimeMillis() - startTime));
        // 创建失败
        if (Objects.isNull(copyJob.getId())) {
            throw new ServiceException("任务复制失败");
        }
        log.info("------------ 开始复制临时表及其数据 ------------");
        startTime = System.currentTimeMillis();
        // 创建临时表
        hoJobTempCustomMapper.createTable(copyJob.getId());
        // The copy's key counter is set to one past the value selectCurr reports for the source
        // job (480 gives 481). The index change and the data copy follow, and resetStatus is
        // applied to the copied rows.
        long maxId = hoJobTempService.selectCurr(sourceJobId);
        hoJobTempCustomMapper.alterPKCurr(copyJob.getId(), maxId + 1L);
        hoJobTempCustomMapper.alterIndex(copyJob.getId());
        hoJobTempService.copyJobTmpData(sourceJobId, copyJob.getId());
        hoJobTempService.resetStatus(copyJob.getId());
        log.info("-------  复制临时表及其数据结束, 耗时{} ------------", (System.currentTimeMillis() - startTime));

        // The permission staging data goes last, keyed by the source job id and the new job id.
        permissionTmpService.copy(sourceJobId, copyJob.getId());

    }


    /**
     * Rejects a null input, a null id or a blank name, then any existing job of the current user
     * with that name. The job being renamed counts too, so renaming a job to its current name is
     * refused.
     */
    private void refactorJudge(JobInfoVO jobInfoVO) {
        if (Objects.isNull(jobInfoVO)) {
            throw new ServiceException("参数为空");
        }
        if (Objects.isNull(jobInfoVO.getId())) {
            throw new ServiceException("任务id为空");
        }
        if (StringUtils.isBlank(jobInfoVO.getJobName())) {
            throw new ServiceException("重命名任务名为空");
        }
        // 判空
        HoJob check = new HoJob();
        check.setJobName(jobInfoVO.getJobName());
        check.setCreateId(UserThreadLocal.get());
        HoJob job = hoJobMapper.selectOne(check);
        if (ObjectUtil.isNotEmpty(job)) {
            throw new ServiceException("任务名称重复");
        }
    }

    /**
     * Reprocesses table rows after a bulk setting change. Each row first gets its destination name
     * and is saved: upper-cased if migrateTableNameUpper is set, otherwise reset to the source
     * name. Its index and constraint rows then take the table's index and constraint flags as
     * their tags. Rows that already have destination DDL then get it regenerated.
     */
    public void table(List<HoJobTmp> list, Long jobId) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        list.forEach(t -> {
            if (t.getMigrateTableNameUpper()) {
                t.setDestObjectName(t.getDestObjectName().toUpperCase());
            } else {
                t.setDestObjectName(t.getSrcObjectName());
            }
            hoJobTempCustomMapper.updateSelective(jobId, t);
            this.updateIndex(t.getMigrateTableIndex(), jobId, t.getId());
            this.updateConstraint(t.getMigrateTableConstraint(), jobId, t.getId());
        });
        // 重新生成DDL
        List<HoJobTmp> collect = list.stream().filter(i -> !Objects.equals(i.getDestDdl(), null)).collect(Collectors.toList());
        // If no row has DDL, the method stops here, before the job is looked up or a connection is
        // opened.
        if (CollectionUtil.isEmpty(collect)) {
            return;
        }
        //查询任务
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (org.springframework.util.ObjectUtils.isEmpty(hoJob)) {
            throw new RuntimeException("应用失败-job信息有误");
        }
        // Everything below sits in one try, JSON parsing and DDL generation included. Any failure
        // becomes a RuntimeException with the connection-failure message, only the original
        // message is logged, and the transactional callers roll back.
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            collect.forEach(i -> {
                // Column names come from the stored destination field JSON. With
                // migrateColumnNameUpper they are upper-cased. Otherwise each destination column
                // takes the base name of the source column at the same ordinal position (position
                // 3 takes source position 3's base name), and a column with no source match keeps
                // its name. toMap throws if two source columns share an ordinal position.
                List<ColumnMetaDataPojo> pojo = JSONObject.parseArray(i.getDestField(), ColumnMetaDataPojo.class);
                if (i.getMigrateColumnNameUpper()) {
                    pojo.forEach(j -> j.setColumnName(j.getColumnName().toUpperCase()));
                } else {
                    List<ColumnMetaDataPojo> srcPojo = JSONObject.parseArray(i.getSrcField(), ColumnMetaDataPojo.class);
                    Map<String, ColumnMetaDataPojo> srcMap = srcPojo.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getOrdinalPosition, Function.identity()));
                    pojo.forEach(j -> {
                        ColumnMetaDataPojo src = srcMap.get(j.getOrdinalPosition());
                        if (ObjectUtil.isNotEmpty(src)) {
                            j.setColumnName(src.getBaseColumnName());
                        }
                    });
                }
                // The job's sequence rows are read inside the loop, once per table, and passed
                // with the adjusted columns to getDDLByMetaData. The new DDL is then saved back to
                // the row.
                List<HoJobTmp> seqs = hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Arrays.asList(BaseEnum.JobTmpType.SEQUENCE.getCode()));
                String ddl = metaDataService.getDDLByMetaData(hoJob.getId(), hoJob.getSourceConnectionId(), pojo, i.getDestSchemaName(), i.getDestObjectName(), seqs);
                i.setDestDdl(ddl);
                hoJobTempCustomMapper.updateSelective(jobId, i);
            });
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            throw new RuntimeException("应用失败-无法连接到源数据库");
        }
    }

    /**
     * Same steps as table(), used by globalUpdateSchema for job-wide changes. Every row gets its
     * name and tag updates, rows that have DDL get it regenerated, and any failure in that part is
     * rethrown as one RuntimeException.
     */
    public void tableSchema(List<HoJobTmp> list, Long jobId) {
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        list.forEach(t -> {
            if (t.getMigrateTableNameUpper()) {
                t.setDestObjectName(t.getDestObjectName().toUpperCase());
            } else {
                t.setDestObjectName(t.getSrcObjectName());
            }
            hoJobTempCustomMapper.updateSelective(jobId, t);
            this.updateIndex(t.getMigrateTableIndex(), jobId, t.getId());
            this.updateConstraint(t.getMigrateTableConstraint(), jobId, t.getId());
        });
        // 重新生成DDL
        List<HoJobTmp> collect = list.stream().filter(i -> !Objects.equals(i.getDestDdl(), null)).collect(Collectors.toList());
        if (CollectionUtil.isEmpty(collect)) {
            return;
        }
        //查询任务
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (org.springframework.util.ObjectUtils.isEmpty(hoJob)) {
            throw new RuntimeException("应用失败-job信息有误");
        }
        try {
            DataSource dataSource = hoMetaDataService.getDataSource(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            collect.forEach(i -> {
                List<ColumnMetaDataPojo> pojo = JSONObject.parseArray(i.getDestField(), ColumnMetaDataPojo.class);
                if (i.getMigrateColumnNameUpper()) {
                    pojo.forEach(j -> j.setColumnName(j.getColumnName().toUpperCase()));
                } else {
                    List<ColumnMetaDataPojo> srcPojo = JSONObject.parseArray(i.getSrcField(), ColumnMetaDataPojo.class);
                    Map<String, ColumnMetaDataPojo> srcMap = srcPojo.stream().collect(Collectors.toMap(ColumnMetaDataPojo::getOrdinalPosition, Function.identity()));
                    pojo.forEach(j -> {
                        ColumnMetaDataPojo src = srcMap.get(j.getOrdinalPosition());
                        if (ObjectUtil.isNotEmpty(src)) {
                            j.setColumnName(src.getBaseColumnName());
                        }
                    });
                }
                List<HoJobTmp> seqs = hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Arrays.asList(BaseEnum.JobTmpType.SEQUENCE.getCode()));
                String ddl = metaDataService.getDDLByMetaData(hoJob.getId(), hoJob.getSourceConnectionId(), pojo, i.getDestSchemaName(), i.getDestObjectName(), seqs);
                i.setDestDdl(ddl);
                hoJobTempCustomMapper.updateSelective(jobId, i);
            });
        } catch (Exception e) {
            log.error("{}", e.getMessage());
            throw new RuntimeException("应用失败-无法连接到源数据库");
        }
    }

    public void view(List<HoJobTmp> list, Long jobId) {
    }

    public void sequence() {
    }

    public void storagePackage() {
    }

    public void process() {
    }

    public void flipFlop() {
    }

    /**
     * Sets the tag on every plain and unique index row that selectIndex returns for the table.
     * Each update sends a JobTmpVo holding the row's fields plus the job id and the new tag.
     */
    @Override
    public void updateIndex(Boolean tag, Long jobId, Long jobTmpId) {
        // 同步索引的 tag
        List<HoJobTmp> index = hoJobTempService.selectIndex(jobId, jobTmpId);
        if (CollectionUtil.isNotEmpty(index)) {
            List<HoJobTmp> tmpList = index.stream().filter(i -> Arrays.asList(BaseEnum.JobTmpType.INDEXES.getCode(),
                    BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()).contains(i.getType())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpList)) {
                tmpList.forEach(i -> {
                    JobTmpVo qo = new JobTmpVo();
                    BeanUtils.copyProperties(i, qo);
                    qo.setJobId(jobId);
                    qo.setTag(tag);
                    hoJobTmpMapper.updateById(qo);
                });
            }
        }
    }

    /**
     * Counterpart of updateIndex. It works on the same selectIndex rows, but every type other than
     * plain and unique index gets the tag, so together the two methods reach each returned row
     * exactly once.
     */
    @Override
    public void updateConstraint(Boolean tag, Long jobId, Long jobTmpId) {
        // 同步约束的 tag
        List<HoJobTmp> index = hoJobTempService.selectIndex(jobId, jobTmpId);
        if (CollectionUtil.isNotEmpty(index)) {
            List<HoJobTmp> tmpList = index.stream().filter(i -> !Arrays.asList(BaseEnum.JobTmpType.INDEXES.getCode(),
                    BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()).contains(i.getType())).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpList)) {
                tmpList.forEach(i -> {
                    JobTmpVo qo = new JobTmpVo();
                    BeanUtils.copyProperties(i, qo);
                    qo.setJobId(jobId);
                    qo.setTag(tag);
                    hoJobTmpMapper.updateById(qo);
                });
            }
        }
    }

    /**
     * 提交行数，缓存行数
     *
     * @param batchSizeJobVo
     */
    @Override
    public ResultResponse<?> batchSizeJob(BatchSizeJobVo batchSizeJobVo) {
        // Changes are refused while the job's task from queryTask is in progress; a job without a
        // task can be changed. Batch and stream batch sizes must be non-null and non-zero, and
        // both checks return the same message. The selective update writes only non-null fields,
        // so a null parallel, write or read count keeps its stored value.
        HoJobTask jobTask = hoJobTaskMapper.queryTask(batchSizeJobVo.getId());
        if (Objects.nonNull(jobTask) && Objects.equals(jobTask.getStatus(), JobStatusEnum.IN_PROGRESS.getStatus())) {
            return ResultResponse.failed("任务执行中，不能修改");
        }
        if (batchSizeJobVo.getBatchSize() == null || batchSizeJobVo.getBatchSize() == 0L) {
            return ResultResponse.failed("提交行数不能为0");
        }
        if (batchSizeJobVo.getStreamBatchSize() == null || batchSizeJobVo.getStreamBatchSize() == 0L) {
            return ResultResponse.failed("提交行数不能为0");
        }
        HoJob hoJob = new HoJob();
        hoJob.setId(batchSizeJobVo.getId());
        hoJob.setBatchSize(batchSizeJobVo.getBatchSize());
        hoJob.setStreamBatchSize(batchSizeJobVo.getStreamBatchSize());
        hoJob.setParallelCount(batchSizeJobVo.getParallelCount());
        hoJob.setWriteCount(batchSizeJobVo.getWriteCount());
        hoJob.setReadCount(batchSizeJobVo.getReadCount());
        hoJobMapper.updateByPrimaryKeySelective(hoJob);
        return ResultResponse.success("message", "设置成功");
    }

    /**
     * Same in-progress guard as batchSizeJob. Then every same-named property of the request, id
     * included, is copied and written selectively, so null properties leave stored values alone;
     * no range is checked here.
     */
    @Override
    public ResultResponse<?> parallelCount(ParallelCountJobVo parallelCountJobVo) {
        HoJobTask jobTask = hoJobTaskMapper.queryTask(parallelCountJobVo.getId());
        if (Objects.nonNull(jobTask) && Objects.equals(jobTask.getStatus(), JobStatusEnum.IN_PROGRESS.getStatus())) {
            return ResultResponse.failed("任务执行中，不能修改");
        }
        HoJob hoJob = new HoJob();
        BeanUtils.copyProperties(parallelCountJobVo, hoJob);
        hoJobMapper.updateByPrimaryKeySelective(hoJob);
        return ResultResponse.success("message", "设置成功");
    }

    /**
     * Runs on ThreadMainPool, called from delete. For each id, the staging table is dropped and
     * then the permission staging table. An exception ends the loop for the remaining ids and
     * stays inside the CompletableFuture, which delete does not wait on.
     */
    private void dropTmpTables(List<Long> ids) {

        ids.forEach(i -> {
            hoJobTmpMapper.dropTable(i);
            permissionTmpService.deleteTable(i);
        });

    }

    /**
     * 任务日志筛选
     */
    @Override
    public ResultResponse<?> getType(Long jobId, String keyWord) {
        // Gives the values a filter field can take. STATUS returns the fixed codes 1, 2, 3, 0, 4
        // and 5 in that order. Any other non-empty keyword gets what the mapper finds for the job,
        // and an empty or null keyword gives a failed response.
        if (StringUtils.isNotEmpty(keyWord)) {
            if ("STATUS".equals(keyWord)) {
                List<String> statusList = new ArrayList<>();
                statusList.add("1");
                statusList.add("2");
                statusList.add("3");
                statusList.add("0");
                statusList.add("4");
                statusList.add("5");
                return ResultResponse.success(statusList);
            } else {
                return ResultResponse.success(hoJobTmpMapper.getType(jobId, keyWord));
            }
        }
        return ResultResponse.failed();
    }

    /**
     * select check list
     *
     * @param jobId
     * @return
     */
    @Override
    public ResultResponse<?> getCheckSchemaList(Long jobId) {
        // Same result shape as getSchemaList, but built by scanning. Each tagged row adds its
        // parent schema to schemaMap, or itself when it has no parent, and each schema's counts
        // are then taken over the lists. Counts come out as 0 rather than null, and a tagged row
        // whose parent is not among the rows is skipped. Every row's tag must be non-null, since
        // getTag().equals(true) is called on each.
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        if (ObjectUtil.isEmpty(hoJob)) {
            return ResultResponse.failed("没有找到该任务");
        }
        List<SchemaListVO> schemaListVOList = new ArrayList<>();
        List<HoJobTmp> allList = hoJobTmpMapper.selectAll(jobId);
        List<HoJobTmp> tagList = allList.stream().filter(i -> i.getTag().equals(true)).collect(Collectors.toList());
        Map<Long, HoJobTmp> schemaMap = new HashMap<>();
        tagList.forEach(jobTmp -> {
            if (jobTmp.getParentId() != null) {
                List<HoJobTmp> tmpList = allList.stream().filter(jobTmp1 -> Objects.equals(jobTmp1.getId(), jobTmp.getParentId())).collect(Collectors.toList());
                if (!tmpList.isEmpty()) {
                    schemaMap.put(jobTmp.getParentId(), tmpList.get(0));
                }
            } else {
                schemaMap.put(jobTmp.getId(), jobTmp);
            }
        });
        List<HoJobTmp> schemaList = new ArrayList<>(schemaMap.values());

        schemaList.forEach(schema -> {
            // Each schema scans both lists: objectCount counts all rows under it, tagCount only
            // the tagged ones.
            long objectCount = allList.stream().filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId())).count();
            long tagCount = tagList.stream().filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId())).count();
            SchemaListVO schemaListVO = new SchemaListVO();
            BeanUtils.copyProperties(schema, schemaListVO);
            schemaListVO.setObjectCount(objectCount);
            schemaListVO.setTagCount(tagCount);
            schemaListVOList.add(schemaListVO);
        });
        return ResultResponse.success(schemaListVOList);
    }

    /**
     * 根据jobId查询 目标数据库相关SchemaName
     *
     * @param jobId
     * @return ResultResponse<?>
     */
    @Override
    public ResultResponse<?> getDestSchemaNames(Long jobId) throws SQLException, InterruptedException {
        //查询任务
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        // Reads schema names from the job's target connection, not the source. A missing job gives
        // a failed response, while connection errors propagate as the declared checked exceptions.
        if (org.springframework.util.ObjectUtils.isEmpty(hoJob)) {
            return ResultResponse.failed("任务原始信息获取失败");
        }
        DataSource desdataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
        HoMetaDataSourceService desMetaDataService = new HoMetaDataSourceServiceImpl(desdataSource);
        List<String> schemaNames = desMetaDataService.getSchemaNames();
        return ResultResponse.success(schemaNames);
    }

    /**
     * Returns false when the connection row is missing. Otherwise it sends the stored type,
     * version, driver, URL and credentials to preTest. It returns true only when the response's
     * data entry is non-empty by hutool's ObjectUtil rules, and exceptions from preTest are not
     * caught here.
     */
    public Boolean checkDataSource(Long dataSourceId) {
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(dataSourceId);
        if (Objects.isNull(raDataSource)) {
            return false;
        }
        ConnectionReqVo connectionReqVo = new ConnectionReqVo();
        connectionReqVo.setDatabaseType(raDataSource.getDatabaseType());
        connectionReqVo.setVersion(raDataSource.getVersion());
        connectionReqVo.setDriver(raDataSource.getDriver());
        connectionReqVo.setDriverVersion(raDataSource.getDriverVersion());
        connectionReqVo.setUrl(raDataSource.getUrl());
        connectionReqVo.setUserName(raDataSource.getUserName());
        connectionReqVo.setUserPassword(raDataSource.getUserPassword());
        ResultResponse<?> response = raDataSourceService.preTest(connectionReqVo);
        return ObjectUtil.isNotEmpty(response.get("data"));
    }

}
