/*
 * Manages data-check jobs and the per-job table of source objects that a job compares. create
 * tests both data source connections, inserts the job row, then builds that job's object table and
 * fills it, in that order. update and globalUpdate later change which objects are tagged or how
 * they are checked. The list, schema, tree and step views read the job row, its object rows and
 * its task rows, and derive display statuses from them. delete removes job rows at once and drops
 * each job's object table in the background.
 */
package com.pelvovex.service.watchDogs.service.check;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.TreeHelper;
import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.async.AsyncService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckMetaDataService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTaskService;
import com.pelvovex.service.watchDogs.contract.check.HoCheckTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.BatchSizeJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CreateJobVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.UpdateJobVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.JobTmpTaskVo;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.SchemaListVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobCustomMapper;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * 校验任务服务类
 * **/
@Service
public class HoCheckServiceImpl extends GenericServiceImpl<HoJob, Long, HoJobMapper> implements HoCheckService {
    private static final Logger log = LoggerFactory.getLogger(HoCheckServiceImpl.class);

    @Autowired
    private HoJobMapper hoJobMapper;

    /**
     * The bean's own service interface, injected here; globalUpdate and tree look up the job
     * through it rather than through this.
     */
    @Autowired
    private HoCheckService hoCheckService;

    @Autowired
    private HoJobCustomMapper hoJobCustomMapper;

    @Autowired
    private HoCheckTempService hoCheckTempService;

    @Autowired
    private AsyncService asyncService;

    @Autowired
    private HoCheckMetaDataService hoCheckMetaDataService;

    @Resource
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private HoJobTmpMapper hoJobTmpMapper;

    @Autowired
    private HoCheckTaskService hoCheckTaskService;

    @Autowired
    private HoJobTmpTaskService hoJobTmpTaskService;

    @Resource
    private HoJobTempCustomMapper hoJobTempCustomMapper;

    @Autowired
    private RaDataSourceService raDataSourceService;


    /**
     * 继承
     */
    @Override
    public HoJobMapper getGenericMapper() {
        // Hands HoJobMapper to GenericServiceImpl, so the inherited selectByPrimaryKey and other
        // generic methods run against the job table.
        return hoJobMapper;
    }
    /**
     * 通过父子id做改变tag或者单主键改变
     * **/
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> globalUpdate(JobTmpVo qo) {
        //参数校验
        Assert.notNull(qo.getParentId(), "参数有误");
        // Both ids are required; Assert.notNull throws IllegalArgumentException with the given
        // message before anything is written.
        Assert.notNull(qo.getJobId(), "参数有误");
        JSONObject jsonObject = new JSONObject();
        // checkType 1 clears the check description through the custom mapper; every other value
        // goes to the switch below.
        if(qo.getCheckType() == Constant.Number.INT_1 ) {
            hoJobTempCustomMapper.updateCheckDesToNull(qo);
        } else {
            // 2 is refused with a failed response before any write. 3, 4 and 5 drop the
            // description, then apply the rest of qo to the object rows. Any other value changes
            // nothing but still reaches the job lookup.
            switch (qo.getCheckType()) {
                case 2:
                    //指定主键
                    return ResultResponse.failed("指定主键不能应用");
                case 3:
                case 4:
                case 5:
                    //对临时表修改
                    qo.setCheckDescribe(null);
                    hoJobTmpMapper.globalCheckUpdate(qo);
                    break;
                default:
                    break;
            }
        }
        // The job is looked up only after the object rows have changed. If it is missing, the
        // RuntimeException makes the transaction roll those changes back, because rollbackFor
        // covers all exceptions.
        HoJob hoJob = hoCheckService.selectByPrimaryKey(qo.getJobId());
        if (ObjectUtils.isEmpty(hoJob)) {
            throw new RuntimeException("应用失败-job信息有误");
        }
        return ResultResponse.success("message", "应用成功");
    }


    @Override
    public ResultResponse<?> getCheckList(Integer pageNum, Integer pageSize, String column, String order, String status
        ,String dataType, String taskName, Integer jobType) {
        // The filters go to the mapper query as map keys; null values are put into the map as they
        // are.
        HashMap<String,Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("status", status);
        queryMap.put("dataType", dataType);
        queryMap.put("taskName", taskName);
        queryMap.put("jobType", jobType);
        List<JobInfoVO> list = hoJobCustomMapper.getCheckList(queryMap);
        // Takes the requested page out of the full result, so the statuses below are worked out
        // only for rows on that page.
        PageResult<JobInfoVO> pageResult = PageResult.getPageInfo(pageNum, pageSize, list);
        if (CollectionUtil.isEmpty(pageResult.getList())) {
            return ResultResponse.success();
        }
        // Display status per job: "10" when the source or target name is empty, "1" when no object
        // is tagged, "2" when the job has no task, and otherwise it comes from the task with the
        // highest id. Example: with tasks 5 (status 3) and 8 (status 1), task 8 is used and the
        // status is "4".
        for (JobInfoVO jobInfoVO : pageResult.getList()) {
            if (StringUtils.isEmpty(jobInfoVO.getSourceName()) || StringUtils.isEmpty(jobInfoVO.getTarName())) {
                jobInfoVO.setStatus("10");
                continue;
            }
            List<HoJobTmp> hoJobTmpList = hoCheckTempService.jobTmpTagList(jobInfoVO.getId());
            //没有选择对象列表
            if (CollectionUtil.isEmpty(hoJobTmpList)) {
                jobInfoVO.setStatus("1");
            } else {
                HoJobTask hoJobTask = new HoJobTask();
                hoJobTask.setJobId(jobInfoVO.getId());
                //查询任务列表
                List<HoJobTask> jobTaskList = hoCheckTaskService.select(hoJobTask);
                if (CollectionUtil.isEmpty(jobTaskList)) {
                    //没有任务
                    jobInfoVO.setStatus("2");
                    continue;
                }
                // The task with the highest id is taken as the latest run; status 3 on that task
                // gives "3", and any other status gives "4".
                Optional<HoJobTask> maxIdTask = jobTaskList.stream().max(Comparator.comparing(BaseModel::getId));
                maxIdTask.ifPresent(task -> {
                    if (task.getStatus() == 3) {
                        jobInfoVO.setStatus("3");
                    }else {
                        jobInfoVO.setStatus("4");
                    }
                });
            }
        }
        return ResultResponse.success(PageResult.getPageInfo(pageNum.intValue(), pageSize.intValue(), list));
    }

    @Override
    public ResultResponse<?> get(Long jobId) {
        return ResultResponse.success(hoJobMapper.selectByPrimaryKey(jobId));
    }

    @Override
    public ResultResponse<?> delete(List<Long> ids) {
        // Rows are deleted synchronously. The per-job tables are then dropped on ThreadMainPool
        // after the response is returned, so a failure while dropping is never reported to the
        // caller.
        hoJobMapper.deleteByIds(ids);
        CompletableFuture.runAsync(() -> dropCheckTables(ids), ThreadMainPool.getPool());
        return ResultResponse.success();
    }
    private void dropCheckTables(List<Long> ids) {
        // Drops one check table per job id, in list order; an empty list does nothing.
        ids.forEach(i -> hoJobTmpMapper.dropCheckTable(i));
    }
    /**
     * 获取校验SCHEMA 列表
     * */
    @Override
    public ResultResponse<?> getCheckSchemaList(Long jobId) {
        //查询job
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        if (ObjectUtil.isEmpty(hoJob)) {
            return ResultResponse.failed("没有找到该任务");
        }
        List<SchemaListVO> schemaListVOList = new ArrayList<>();
        // allList holds every object row of the job; tagList keeps only the rows whose tag is
        // true.
        List<HoJobTmp> allList = hoJobTmpMapper.selectCheckAll(jobId);
        //所有被选择的列表
        List<HoJobTmp> tagList = allList.stream().filter(i -> i.getTag().equals(true)).collect(Collectors.toList());
        // Keyed by schema id, so several tagged objects under one schema give one entry. Example:
        // tagged tables 11 and 12 under schema 1 both map to key 1. A tagged row whose parent is
        // not in allList adds nothing. A tagged row without a parent is itself a schema and is
        // stored under its own id.
        Map<Long, HoJobTmp> schemaMap = new HashMap<>();
        // 存储parent_id到其第一个对象的映射
        tagList.forEach(jobTmp -> {
            if (jobTmp.getParentId() != null) {
                // 在allList中查找id等于parentId的对象
                List<HoJobTmp> tmpList = allList.stream().filter(jobTmp1 -> Objects.equals(jobTmp1.getId(), jobTmp.getParentId())).collect(Collectors.toList());
                if (!tmpList.isEmpty()) {
                    schemaMap.put(jobTmp.getParentId(), tmpList.get(0));
                }
            } else {
                // 如果parent_id为null，则使用其自身作为键值对的值
                schemaMap.put(jobTmp.getId(), jobTmp);
            }
        });
        // Result order follows the HashMap's values, so it is not tied to the id or to the query
        // order.
        List<HoJobTmp> schemaList = new ArrayList<>(schemaMap.values());
        schemaList.forEach(schema -> {
            // objectCount counts all children of the schema and tagCount only the tagged ones.
            // Example: 5 child rows with 2 tagged give 5 and 2.
            long objectCount = allList.stream().filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId())).count();
            long tagCount = tagList.stream().filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId())).count();
            SchemaListVO schemaListVO = new SchemaListVO();
            BeanUtils.copyProperties(schema,schemaListVO);
            schemaListVO.setObjectCount(objectCount);
            schemaListVO.setTagCount(tagCount);
            schemaListVOList.add(schemaListVO);
        });
        return ResultResponse.success(schemaListVOList);
    }
    /**
     * 创建校验任务
     * **/
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> create(CreateJobVo createJobVo) throws SQLException, InterruptedException {
        //判断源目标连接是否正常
        if (!checkDataSource(createJobVo.getSourceConnectionId())) {
            throw new ServiceException("无法连接到源数据库,请检查源数据库链接信息");
        }
        if (!checkDataSource(createJobVo.getTargetConnectionId())) {
            throw new ServiceException("无法连接到目标数据库,请检查目标数据库链接信息");
        }
        //参数校验
        if (createJobVo.getJobName() == null || createJobVo.getJobName().isEmpty()){
            throw new ServiceException("名称不能为空");
        }
        if (createJobVo.getSourceConnectionId() == null){
            throw new ServiceException("源数据库不能为空");
        }
        if (createJobVo.getTargetConnectionId() == null){
            throw new ServiceException("目标数据库不能为空");
        }
        HoJob hoJob = new HoJob();
        // An id means a rename. The job is looked up by name, creator and jobType 2. If no match
        // exists, the name, creator and jobType 2 are written to that id. If the match is this
        // same job, hoJob is returned without any write. If the match is another job, the call
        // fails as a duplicate.
        if (createJobVo.getId() != null) {
            hoJob.setJobName(createJobVo.getJobName());
            hoJob.setCreateId(createJobVo.getCreateId());
            hoJob.setJobType(2);
            HoJob job = hoJobMapper.selectOne(hoJob);
            if (ObjectUtil.isEmpty(job)) {
                hoJob.setId(createJobVo.getId());
                hoJobMapper.updateByPrimaryKeySelective(hoJob);
                return ResultResponse.success("message", "修改成功");
            }else if (!job.getId().equals(createJobVo.getId())){
                return ResultResponse.failed("该名称任务已经存在");
            }
            return ResultResponse.success(hoJob);
        }
        hoJob = new HoJob();
        BeanUtils.copyProperties(createJobVo,hoJob);
        // Defaults when the request leaves the size unset: check size 10000, batch size 5000,
        // stream batch size 5000.
        if (createJobVo.getCheckSize() == null) {
            hoJob.setCheckSize(10000L);
        }
        if (createJobVo.getBatchSize() == null) {
            hoJob.setBatchSize(5000L);
        }
        if (createJobVo.getStreamBatchSize() == null) {
            hoJob.setStreamBatchSize(5000L);
        }
        hoJob.setJobType(createJobVo.getJobType());
        // The duplicate check uses the current user from UserThreadLocal and jobType 2. The new
        // job itself takes its jobType from the request.
        HoJob check = new HoJob();
        check.setJobName(createJobVo.getJobName());
        check.setCreateId(UserThreadLocal.get());
        check.setJobType(2);
        HoJob job = hoJobMapper.selectOne(check);
        if (ObjectUtil.isNotEmpty(job)){
            throw new ServiceException("任务名称重复");
        }
        // These counts always override whatever copyProperties brought in from the request.
        hoJob.setParallelCount(4);
        hoJob.setWriteCount(5);
        hoJob.setReadCount(5);
        int insert = hoJobMapper.insertSelective(hoJob);
        log.info("{},{}",insert,hoJob);
        // The id is filled in by the insert; if it stays null, the call returns failed and no
        // table is built.
        if (Objects.isNull(hoJob.getId())) {
            return ResultResponse.failed();
        }
        //初始化临时表
        hoCheckTempService.createTable(hoJob.getId());
        log.info("-----------开始插入临时表---------");
        hoCheckMetaDataService.updateJobTmp(hoJob);
        log.info("-----------插入临时表成功---------");
        return ResultResponse.success(hoJob);

    }
    public Boolean checkDataSource(Long dataSourceId) {
        // A missing data source row counts as unreachable.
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
        // The stored connection fields are passed to preTest; the source counts as reachable only
        // when the response carries a non-empty data entry.
        ResultResponse<?> response = raDataSourceService.preTest(connectionReqVo);
        return ObjectUtil.isNotEmpty(response.get("data"));
    }


    /** 获取任务下对象列表
     * @param type 搜索类型
     * */
    @Override
    public ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String column, String order, Long jobId, Long tmpId, Integer type) {
        // The type value is passed through unchanged as the search type read by the mapper query.
        HashMap<String,Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("jobId", jobId);
        queryMap.put("tmpId", tmpId);
        queryMap.put("type", type);
        return ResultResponse.success(PageResult.getPageInfo(pageNum.intValue(), pageSize.intValue(), hoJobTmpMapper.getJobCheckTmpList(queryMap)));

    }
    /**
     * 保存select条件，批量更新临时表tag
     * **/
    @Override
    public ResultResponse<?> update(UpdateJobVO updateJobVO) {
        //查询job
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(updateJobVO.getJobId());
        if (ObjectUtil.isEmpty(hoJob)) {
            throw new RuntimeException("任务不存在");
        }
        //用于对比数据库已经tag为1的数据
        List<HoJobTmp> dbTagList = hoJobTmpMapper.jobCheckTmpTagList(updateJobVO.getJobId());
        //原数据库已经选择的过滤重置工作表中tag
        if (CollectionUtil.isNotEmpty(dbTagList)) {
            // Ids that are tagged in the database but missing from the request are reset, in
            // chunks of 1000 ids per call. Example: database {1,2,3} and request {2,3,4} reset
            // [1].
            List<HoJobTmp> collect = dbTagList.stream().filter(i -> !updateJobVO.getJboTmpIds().contains(i.getId())).collect(Collectors.toList());
            List<Long> list = collect.stream().map(HoJobTmp::getId).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(list)) {
                // 创建分批
                List<List<Long>> idList = Lists.partition(list, 1000);
                for (List<Long> ids : idList) {
                    hoCheckTempService.resetTag(hoJob.getId(), ids);
                }
            }
            // Ids in the request that are not yet tagged are set; ids present on both sides are
            // left alone. In the example above, this sets [4].
            List<Long> longs = updateJobVO.getJboTmpIds().stream().filter(i -> !dbTagList.stream().map(HoJobTmp::getId).collect(Collectors.toList()).contains(i)).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(longs)) {
                List<List<Long>> idList = Lists.partition(longs, 1000);
                for (List<Long> ids : idList) {
                    hoCheckTempService.setTag(hoJob.getId(), ids);
                }
            }
        } else {
            // 创建分批
            List<List<Long>> idList = Lists.partition(updateJobVO.getJboTmpIds(), 1000);
            for (List<Long> ids : idList) {
                hoCheckTempService.setTag(hoJob.getId(), ids);
            }
        }
        return ResultResponse.success(hoJob);
    }

    @Override
    public ResultResponse<?> batchSizeJob(BatchSizeJobVo batchSizeJobVo) {
        // Refuses a null or zero check size; any other value is accepted.
        if (batchSizeJobVo.getCheckSize() == null || batchSizeJobVo.getCheckSize() == 0) {
            return ResultResponse.failed("提交行数不能为0");
        }
        // Only the id and checkSize are set, so the selective update changes only the check size.
        HoJob hoJob = new HoJob();
        hoJob.setId(batchSizeJobVo.getId());
        hoJob.setCheckSize(batchSizeJobVo.getCheckSize());
        hoJobMapper.updateByPrimaryKeySelective(hoJob);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> getJobTaskList(Long jobId, Integer pageNum, Integer pageSize, String column, String order, String keyWord) {
        String type = "";
        String name = "";
        // keyWord is read as "field,value". With fewer than two parts, or the literal "undefined",
        // type and name stay empty. Parts after the second are ignored.
        if(StringUtils.isNotBlank(keyWord) && !keyWord.equals("undefined")){
            String[] parts  = keyWord.split(",");
            if(parts.length > 1) {
                type = parts[0];
                name = parts[1];
                // Maps the field key to the column name passed to the mapper. Example: "status,2"
                // gives type "STATUS" and name "2". An unlisted key is passed through as it is.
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
        List<HoJobTmp> jobTaskList =hoJobTmpMapper.getJobCheckTaskList(jobId,column,order,type,name);
        return ResultResponse.success(PageResult.getPageInfo(pageNum.intValue(), pageSize.intValue(), jobTaskList));
    }

    @Override
    public ResultResponse<?> getTmpTaskList(Long jobTmpId, Long jobId) {
        //查询job_tmp
        HoJobTmp jobTmp = hoCheckTempService.selectById(jobId, jobTmpId);
        HoJobTask jobTask = new HoJobTask();
        jobTask.setJobId(jobId);
        //获取任务
        List<HoJobTask> jobTaskList = hoCheckTaskService.select(jobTask);
        List<HoJobTmpTask> jobTmpTaskList = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(jobTaskList)) {
            // Only the steps from the latest task, the one with the highest id, are loaded for
            // this object; with no tasks, every step becomes a placeholder.
            Optional<HoJobTask> maxIdTask = jobTaskList.stream().max(Comparator.comparing(BaseModel::getId));
            //查询指令任务
            maxIdTask.ifPresent(task -> {
                HoJobTmpTask hoJobTmpTask = new HoJobTmpTask();
                hoJobTmpTask.setJobTmpId(jobTmpId);
                hoJobTmpTask.setJobTaskId(task.getId());
                jobTmpTaskList.addAll(hoJobTmpTaskService.select(hoJobTmpTask));
            });
        }
        Map<Integer, List<HoJobTmpTask>> dbTaskMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(jobTmpTaskList)) {
            // Stored steps are grouped by sort, so each step kind below finds its own entries.
            dbTaskMap = jobTmpTaskList.stream().collect(Collectors.groupingBy(HoJobTmpTask::getSort));
        }
        List<JobTmpTaskVo> result = new ArrayList<>();
        //源schema
        result.add(createJobTmpTask(jobId,jobTmp,jobTmp.getSrcSchemaName(),BaseEnum.JobTmpTaskEnum.SCHEMA_SRC_CONN,dbTaskMap));
        //目的schema
        result.add(createJobTmpTask(jobId,jobTmp,jobTmp.getDestSchemaName(),BaseEnum.JobTmpTaskEnum.SCHEMA_DEST_CONN,dbTaskMap));
        //元数据信息
        result.add(createJobTmpTask(jobId, jobTmp,jobTmp.getSrcObjectName(),BaseEnum.JobTmpTaskEnum.METADATA_INFO,dbTaskMap));
        //数据内容校验
        if (jobTmp.getCheckType() != null) {
            if (jobTmp.getCheckType().equals(Constant.Number.INT_1)) {
                result.add(createJobTmpTask(jobId, jobTmp,jobTmp.getDestSchemaName(),BaseEnum.JobTmpTaskEnum.SELECT_TABLE_EXIST,dbTaskMap));
            } else {
                result.add(createJobTmpTask(jobId, jobTmp,jobTmp.getDestObjectName(),BaseEnum.JobTmpTaskEnum.CHECK_PRIMARY_EXIST,dbTaskMap));
            }
        }
        // Steps are sorted by sort, so their display order does not depend on the order in which
        // they were added.
        result.sort(Comparator.comparingInt(HoJobTmpTask::getSort));
        return ResultResponse.success(result);
    }
    private JobTmpTaskVo createJobTmpTask(Long jobId,HoJobTmp hoJobTmp ,String taskName, BaseEnum.JobTmpTaskEnum taskEnum, Map<Integer, List<HoJobTmpTask>> dbTaskMap) {
        // For index and unique index objects, the stored entries are narrowed to those whose name
        // contains taskName, so only entries naming this object remain.
        List<HoJobTmpTask> tmpTaskList = dbTaskMap.get(taskEnum.getSort());
        if (CollectionUtil.isNotEmpty(tmpTaskList) && Arrays.asList(BaseEnum.JobTmpType.INDEXES.getCode(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()).contains(hoJobTmp.getType())) {
            tmpTaskList = tmpTaskList.stream().filter(tmpTask -> tmpTask.getJobTmpTaskName().contains(taskName)).collect(Collectors.toList());
        }
        JobTmpTaskVo vo;
        // With no stored entry, a placeholder is returned with status 0 and checkStatus 0, named
        // by the enum from taskName.
        if (CollectionUtil.isEmpty(tmpTaskList)) {
            vo = new JobTmpTaskVo();
            vo.setJobId(jobId);
            vo.setJobTmpId(hoJobTmp.getId());
            vo.setJobTmpSchemaName(hoJobTmp.getDestSchemaName());
            vo.setJobTmpObjectName(hoJobTmp.getDestObjectName());
            vo.setJobTmpTaskName(BaseEnum.JobTmpTaskEnum.getName(taskEnum,taskName));
            vo.setSort(taskEnum.getSort());
            vo.setStatus(0);
            vo.setCheckStatus(0);
            return vo;
        }else {
            // Otherwise the first stored entry is cloned into the view object, and the remaining
            // entries are ignored.
            vo = com.pelvovex.service.watchDogs.common.util.ObjectUtils.clone(tmpTaskList.get(0),JobTmpTaskVo.class);
            return vo;
        }
    }

    @Override
    public ResultResponse<?> tree(Long jobId,String column,String order) {
        HoJob job = hoCheckService.selectByPrimaryKey(jobId);
        if (ObjectUtil.isEmpty(job)) {
            throw new ServiceException("任务不存在");
        }
        // An empty object list returns success with no tree at all.
        List<JobTmpVo> hoJobTmpList = hoJobTmpMapper.selectCheckTableTrows(jobId,column,order);
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return ResultResponse.success();
        }
        List<TreeNode> treeNodeList = new ArrayList<>();
        // Children are grouped by parent id; rows without a parent are the schema roots.
        Map<Long, List<HoJobTmp>> map = hoJobTmpList.stream().filter(j -> !Objects.equals(j.getParentId(), null)).collect(Collectors.groupingBy(HoJobTmp::getParentId));
        // Each schema gets one group node per distinct child type. The id is "schemaId-typeCode"
        // and the parent is the schema id. Example: schema 7 with children of type t gives node
        // "7-t" under "7". A type code with no enum entry aborts the whole call.
        hoJobTmpList.stream()
                .filter(i -> Objects.equals(i.getParentId(), null))
                .forEach(jobTmp -> {
                    List<HoJobTmp> list = map.get(jobTmp.getId());
                    if (CollectionUtil.isNotEmpty(list)) {
                        List<Integer> typeList = list.stream().map(HoJobTmp::getType).distinct().collect(Collectors.toList());
                        for (Integer i : typeList) {
                            BaseEnum.JobTmpType code = BaseEnum.JobTmpTaskEnum.getEnumByCode(i);
                            if (ObjectUtil.isEmpty(code)) {
                                throw new RuntimeException("数据类型不匹配,请联系管理员");
                            }
                            assert code != null;
                            TreeNode tableNode = TreeNode.builder()
                                    .id(jobTmp.getId() +"-"+ code.getCode())
                                    .name(code.getName())
                                    .sort(code.getCode())
                                    .parentId(String.valueOf(jobTmp.getId()))
                                    .tableCapacity(0L)
                                    .tableRows(0L)
                                    .build();
                            treeNodeList.add(tableNode);
                        }
                    }
                });
        //生成树结构
        hoJobTmpList.forEach(jobTmp -> {
            //类型为对象需要增加对象信息
            if (Arrays.asList(BaseEnum.JobTmpType.TABLE.getCode(),
                    BaseEnum.JobTmpType.SCHEMA.getCode(),
                    BaseEnum.JobTmpType.PROCEDURE.getCode(),
                    BaseEnum.JobTmpType.SEQUENCE.getCode(),
                    BaseEnum.JobTmpType.VIEW.getCode()
            ).contains(jobTmp.getType())) {
                //容量单位换算
                jobTmp.setTableCapacityName(TreeHelper.unitName(jobTmp.getTableCapacity()));
                String name = jobTmp.getSrcObjectName();
                // A table shows its row count and capacity in its name only when the job's visible
                // and jobType are both 2.
                if (jobTmp.getType().equals(BaseEnum.JobTmpType.TABLE.getCode())) {
                    //通过后增加行展示
                    if (Constant.Number.INT_2.equals(job.getVisible()) && Constant.Number.INT_2.equals(job.getJobType())) {
                        name = jobTmp.getSrcObjectName() + "  (条数:" + jobTmp.getTableRows().toString() + ",  容量:" + jobTmp.getTableCapacityName() + ")";
                    }else {
                        name = jobTmp.getSrcObjectName();
                    }
                }
                // An object's parent is its schema's group node for that type, which matches the
                // group ids built above.
                String parentId = jobTmp.getParentId()+"-"+jobTmp.getType();
                // A schema row becomes a root: it has no parent, is named by its schema name and
                // has rows and capacity zeroed.
                if (Objects.equals(jobTmp.getType(), BaseEnum.JobTmpType.SCHEMA.getCode())) {
                    name = jobTmp.getSrcSchemaName();
                    parentId = null;
                    jobTmp.setTableRows(0L);
                    jobTmp.setTableCapacity(0L);
                }
                TreeNode treeNode = TreeNode.builder()
                        .id(String.valueOf(jobTmp.getId()))
                        .name(name)
                        .parentId(parentId)
                        .tag(jobTmp.getTag())
                        .tableRows(jobTmp.getTableRows())
                        .tableCapacity(jobTmp.getTableCapacity())
                        .tableCapacityName(jobTmp.getTableCapacityName())
                        .build();
                treeNodeList.add(treeNode);
            }
        });
        // TreeHelper links the nodes by parentId and applies column, order and the job's visible
        // flag.
        return ResultResponse.success(TreeHelper.treeList(treeNodeList,column,order,job.getVisible()));
    }


    @Override
    public ResultResponse<?> getType(Long jobId, String keyWord) {
        if (StringUtils.isNotEmpty(keyWord)) {
            // Both status keywords get the same fixed list "1", "2", "3", "0" without a query. Any
            // other keyword asks the mapper for that field's values in the job.
            if ("STATUS".equals(keyWord) || "CHECKSTATUS".equals(keyWord)) {
                List<String> statusList = new ArrayList<>();
                statusList.add("1");
                statusList.add("2");
                statusList.add("3");
                statusList.add("0");
                return ResultResponse.success(statusList);
            }
            return ResultResponse.success(hoJobTmpMapper.getCheckType(jobId, keyWord));
        }
        // An empty keyword returns failed.
        return ResultResponse.failed();
    }

    @Override
    public ResultResponse<?> updateRows(CreateJobVo createJobVo) throws SQLException, InterruptedException {
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(createJobVo.getId());
        if (ObjectUtil.isEmpty(hoJob)) {
            throw new ServiceException("任务不存在");
        }
        //查询行数是否采集
        HoJobTmp hoJobTmp = hoCheckTempService.selectRows(hoJob.getId());
        // Row collection starts only when visible is 0 and selectRows finds nothing. visible is
        // saved as 1 before the async call, so a repeated call sees 1 and does not start another
        // collection.
        if (Constant.Number.INT_0.equals(hoJob.getVisible()) && ObjectUtil.isEmpty(hoJobTmp)) {
            hoJob.setVisible(1);
            hoJobMapper.updateByPrimaryKeySelective(hoJob);
            asyncService.AsyncUpdateRows(hoJob);
        }
        // The returned job already carries visible 1 whenever a collection was started.
        return ResultResponse.success(hoJob);
    }
}
