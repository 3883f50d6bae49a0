package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.DatabaseAwareUtils;
import com.pelvovex.service.watchDogs.common.util.DateUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.HoTaskLogService;
import com.pelvovex.service.watchDogs.contract.horse.HoTmpTaskLogService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.common.pojo.TotalInfo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobProcessVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobSpeedVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.TaskGeneralVO;
import com.pelvovex.service.watchDogs.data.vo.horse.job.TmpJobExecBatchVo;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskInfoVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.TaskLogSelectVO;
import com.pelvovex.service.watchDogs.data.vo.horse.log.UpdateLogVo;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTaskMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRate;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRateManager;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimator;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecJobOneRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecJobRunnable;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecJobTmpTaskRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.MigrationRateSocketManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 迁移任务日志服务
 **/
@Service
public class HoJobTaskServiceImpl extends GenericServiceImpl<HoJobTask, Long, HoJobTaskMapper> implements HoJobTaskService {

    private final static Logger log = LoggerFactory.getLogger(HoJobTaskServiceImpl.class);

    @Autowired
    private HoJobTaskMapper hoJobTaskMapper;

    @Lazy
    @Autowired
    private HoJobService hoJobService;

    @Autowired
    private HoJobTempService hoJobTempService;

    @Autowired
    private RaFileService raFileService;

    @Autowired
    @Lazy
    private HoJobTmpTaskService hoJobTmpTaskService;

    @Autowired
    private RaDataSourceService raDataSourceService;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private HoTaskLogService hoTaskLogService;

    @Autowired
    private HoMetaDataService hoMetaDataService;

    @Autowired
    @Lazy
    private HoJobTaskService hoJobTaskService;

    @Autowired
    private HoJobTmpMapper hoJobTmpMapper;

    @Autowired
    private MigrationRateManager migrationRateManager;

    @Autowired
    private MigrationRateSocketManager migrationRateSocketManager;

    @Autowired
    private HoTmpTaskLogService hoTmpTaskLogService;

    @Autowired
    private MigrationTimeEstimatorManager migrationTimeEstimatorManager;

    @Override
    public HoJobTaskMapper getGenericMapper() {
        return hoJobTaskMapper;
    }

    public ResultResponse<?> getTask(Integer pageNum, Integer pageSize, String column, String order, String jobName, Integer status) {
        if (StringUtils.isBlank(jobName)) {
            jobName = null;
        }
        if (StringUtils.isBlank(column)) {
            column = null;
        }
        if(StringUtils.isBlank(order)){
            order = null;
        }
        PageResult<TaskLogSelectVO> pageVo = new PageResult<>();
        HoJobTask task = new HoJobTask();
        // 目前只查迁移任务
        task.setJobType(1);
        task.setJobName(jobName);
        if(status != null){
            task.setStatus(status);
        }
        Integer total = hoJobTaskMapper.selectTotal(task);
        int limit = (pageNum - 1) * pageSize;
        limit = Math.max(limit, 0);
        int offset = pageSize;
        Integer jobType = 1;
        List<TaskLogSelectVO> taskLogSelectVOs = hoJobTaskMapper.getTask(limit, offset, column, order, jobType, jobName,status);

        // 获取 JobTaskId 列表
        List<Long> jobTaskIdList = taskLogSelectVOs.stream().map(TaskLogSelectVO::getId).collect(Collectors.toList());

        // 批量查询 HoJobTmpTask 数据
        Map<Long, List<HoJobTmpTask>> jobTaskMap;
        if (jobTaskIdList != null && !jobTaskIdList.isEmpty()) {
            List<HoJobTmpTask> jobTmpTaskList = hoJobTmpTaskService.selectListByTaskIdList(jobTaskIdList);
            jobTaskMap = jobTmpTaskList.stream().collect(Collectors.groupingBy(HoJobTmpTask::getJobTaskId));
        } else {
            jobTaskMap = new HashMap<>();
        }

        // 使用 Java 代码拼接 schemas 字段
        taskLogSelectVOs.forEach(taskLogSelectVO -> {
            List<HoJobTmpTask> jobTmpTaskList = jobTaskMap.get(taskLogSelectVO.getId());
            if (jobTmpTaskList != null && !jobTmpTaskList.isEmpty()) {
                String schemas = jobTmpTaskList.stream()
                        .map(HoJobTmpTask::getJobTmpSchemaName)
                        .filter(Objects::nonNull) // 过滤掉 null 值
                        .distinct() // 去除重复值
                        .collect(Collectors.joining(","));
                taskLogSelectVO.setSchemas(schemas);
            }
            // 处理执行时间
            if (taskLogSelectVO.getExecuteTime() != null) {
                    taskLogSelectVO.setExecuteTimeStr(DateUtils.getGapTimeBySecond(taskLogSelectVO.getExecuteTime()));
            }else if(JobStatusEnum.IN_PROGRESS.getStatus().compareTo(taskLogSelectVO.getStatus()) == 0){
                Date now = new Date();
                taskLogSelectVO.setExecuteTimeStr(DateUtils.getGapTimeBySecond(DateUtil.between(taskLogSelectVO.getStartTime(), now, DateUnit.SECOND)));
            }
        });

        pageVo.setList(taskLogSelectVOs);
        pageVo.setPages((int) Math.ceil((double) total / pageSize));
        pageVo.setPageNum(pageNum);
        pageVo.setTotal(total);
        pageVo.setPageSize(pageSize);
        return ResultResponse.success(pageVo);
    }

    public HoJobTask createJobTask(HoJob hoJob) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setJobId(hoJob.getId());
        hoJobTask.setJobName(hoJob.getJobName());
        hoJobTask.setJobSourceConnId(hoJob.getSourceConnectionId());
        hoJobTask.setJobSourceConnName(raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId()).getConnectionName());
        hoJobTask.setJobTargetConnId(hoJob.getTargetConnectionId());
        hoJobTask.setJobTargetConnName(raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId()).getConnectionName());
        hoJobTask.setStartTime(new Date());
        hoJobTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        hoJobTask.setJobType(hoJob.getJobType());
        hoJobTask.setCreateId(hoJob.getCreateId());
        hoJobTaskMapper.insert(hoJobTask);

        // webSocket 推送进行中
        WebSocketUtils.pushJobTaskSpeed(hoJob.getId(), 0, JobStatusEnum.IN_PROGRESS.getStatus());
        return hoJobTask;
    }

    public HoJobTask createAndUpdateJobTask(HoJob hoJob) {
        HoJobTask hoJobTask = hoJobTaskMapper.queryTask(hoJob.getId());
        if (ObjectUtil.isEmpty(hoJobTask)) {
            HoJobTask task = new HoJobTask();
            task.setJobId(hoJob.getId());
            task.setJobName(hoJob.getJobName());
            task.setJobSourceConnId(hoJob.getSourceConnectionId());
            task.setJobSourceConnName(raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId()).getConnectionName());
            task.setJobTargetConnId(hoJob.getTargetConnectionId());
            task.setJobTargetConnName(raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId()).getConnectionName());
            task.setStartTime(new Date());
            task.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
            task.setJobType(hoJob.getJobType());
            task.setCreateId(hoJob.getCreateId());
            hoJobTaskMapper.insert(task);
            hoJobTask = task;
        } else {
            hoJobTask.setJobSourceConnName(raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId()).getConnectionName());
            hoJobTask.setJobTargetConnName(raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId()).getConnectionName());
            hoJobTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
            hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        }
        // webSocket 推送进行中
        WebSocketUtils.pushJobTaskSpeed(hoJob.getId(), 0, JobStatusEnum.IN_PROGRESS.getStatus());
        return hoJobTask;
    }

    public boolean running(Long jobId) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setJobId(jobId);
        hoJobTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        List<HoJobTask> hoJobTaskList = hoJobTaskMapper.select(hoJobTask);
        return hoJobTaskList != null && !hoJobTaskList.isEmpty();
    }

    public boolean runningOther(Long jobId) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        List<HoJobTask> hoJobTaskList = hoJobTaskMapper.select(hoJobTask);
        return hoJobTaskList != null && !hoJobTaskList.isEmpty();
    }

    @Override
    public void fail(Long id) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setFinishTime(new Date());
        hoJobTask.setId(id);
        hoJobTask.setStatus(JobStatusEnum.FAIL.getStatus());
        hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        hoJobTask = hoJobTaskMapper.selectByPrimaryKey(id);
        WebSocketUtils.pushJobListStatus(4);

        // 推送任务状态
        WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(), 100, JobStatusEnum.FAIL.getStatus());
    }

    @Override
    public void finish(Long id) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setFinishTime(new Date());
        hoJobTask.setId(id);
        List<Integer> statusList = hoJobTmpTaskService.getAllStatus(id);
        Optional<Integer> failOp = statusList.stream().filter(status -> Objects.equals(status, JobStatusEnum.FAIL.getStatus())).findFirst();
        if (failOp.isPresent()) {
            hoJobTask.setStatus(JobStatusEnum.FAIL.getStatus());
        } else {
            Optional<Integer> warningOp = statusList.stream().filter(status -> Objects.equals(status, JobStatusEnum.WARNING.getStatus())).findFirst();
            if (warningOp.isPresent()) {
                hoJobTask.setStatus(JobStatusEnum.WARNING.getStatus());
            } else {
                // 有时任务为空或者没有object也会进来
                long successCount = statusList.stream().filter(status -> Objects.equals(status, JobStatusEnum.SUCCESS.getStatus())).count();
                if (statusList.isEmpty() || statusList.size() == successCount) {
                    hoJobTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
                }
            }
        }
        hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        hoJobTask = hoJobTaskMapper.selectByPrimaryKey(id);
        WebSocketUtils.pushJobListStatus(4);
        //推送任务进度
        WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(),100, hoJobTask.getStatus());
    }

    @Override
    public void finishCheck(Long id, List<HoJobTmp> hoJobTmpList) {
        HoJobTask hoJobTask = new HoJobTask();
        hoJobTask.setFinishTime(new Date());
        hoJobTask.setId(id);
        int checkStatus = 0;
        List<HoJobTmpTask> hoJobTmpTaskList = hoJobTmpTaskService.getAllJobTempStatus(id, hoJobTmpList);
        Optional<HoJobTmpTask> failOp = hoJobTmpTaskList.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.FAIL.getStatus())).findFirst();
        if (failOp.isPresent()) {
            hoJobTask.setStatus(JobStatusEnum.FAIL.getStatus());
            checkStatus = JobStatusEnum.FAIL.getStatus();
        } else {
            Optional<HoJobTmpTask> warningOp = hoJobTmpTaskList.stream().filter(v -> Objects.equals(v.getStatus(), JobStatusEnum.WARNING.getStatus())).findFirst();
            if (warningOp.isPresent()) {
                hoJobTask.setStatus(JobStatusEnum.WARNING.getStatus());
                checkStatus = JobStatusEnum.WARNING.getStatus();
            } else {
                long count = hoJobTmpTaskList.parallelStream().filter(hoJobTmpTask -> hoJobTmpTask.getStatus() == 1|| hoJobTmpTask.getStatus() == 0).count();
                if (CollUtil.isEmpty(hoJobTmpTaskList) || hoJobTmpTaskList.size() == count) {
                    hoJobTask.setStatus(JobStatusEnum.SUCCESS.getStatus());
                }
                long checkCount = hoJobTmpTaskList.parallelStream().filter(hoJobTmpTask -> hoJobTmpTask.getCheckStatus() == 1 || hoJobTmpTask.getCheckStatus() == 0).count();
                if (CollUtil.isEmpty(hoJobTmpTaskList) || hoJobTmpTaskList.size() == checkCount) {
                    checkStatus = JobStatusEnum.SUCCESS.getStatus();
                }
            }
        }
        hoJobTaskMapper.updateByPrimaryKeySelective(hoJobTask);
        hoJobTask = hoJobTaskMapper.selectByPrimaryKey(id);
        WebSocketUtils.pushJobListStatus(4);
        //推送任务进度
        WebSocketUtils.pushJobTaskSpeed(hoJobTask.getJobId(),100, checkStatus);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> exec(Long jobId, List<Long> jobTmpIds) {
        if (running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }
        if (runningOther(jobId)) {
            return ResultResponse.failed("其他任务正在运行中");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        // 如果没有id 则全部执行
        boolean execAll = CollectionUtil.isEmpty(jobTmpIds);
        List<HoJobTmp> hoJobTmpList = null;
        if(execAll){
            hoJobTmpList = hoJobTempService.listTagObject(jobId);
        }else{
            hoJobTmpList = hoJobTempService.newGetJobTmpTag(hoJob.getId(),jobTmpIds);
        }
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return null;
        }

        HoJobTask hoJobTask = null;
        if(execAll){
            hoJobTask = createJobTask(hoJob);
        }else {
            hoJobTask = createAndUpdateJobTask(hoJob);
        }
        hoJobTmpList.forEach(v -> v.setStatus(JobStatusEnum.WAITING.getStatus()));
        hoJobTempService.batchUpdate(hoJob.getId(),hoJobTmpList);

        // 在没开始前推送一次进度
        sendProgress(jobId);

        // 加载外键数组
        List<HoJobTmp> execList = hoJobTmpList.stream().filter(i -> BaseEnum.JobTmpType.TABLE.getCode().equals(i.getType())).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(execList)) {
            List<String> schemaNameList = execList.stream().map(HoJobTmp::getDestSchemaName).distinct().collect(Collectors.toList());
            List<String> tableNameList = execList.stream().map(HoJobTmp::getDestObjectName).distinct().collect(Collectors.toList());
            List<Long> tmpIds = execList.stream().map(HoJobTmp::getId).distinct().collect(Collectors.toList());
            Map<String, TotalInfo> infoMap = getConstraintAndIndexInfo(hoJob, execList);
            Long constraintTotal = 0L;
            Long indexTotal = 0L;
            Connection connDes = null;
            DataSource desdataSource = null;
            HoMetaDataSourceServiceImpl hoMetaDataSourceService = null;
            try {

                RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
                DataSource dataSource = DbPoolManager.getDbPool(destDataSource);
                connDes = dataSource.getConnection();
                desdataSource = hoMetaDataService.getDataSource(hoJob.getTargetConnectionId());
                hoMetaDataSourceService = new HoMetaDataSourceServiceImpl(desdataSource);
                List<HoJobTmp> constraintInfo = hoMetaDataSourceService.getConstraintBySchemaList(schemaNameList, tableNameList);
                Map<String, List<HoJobTmp>> listMap = new HashMap<>();
                if (CollectionUtil.isNotEmpty(constraintInfo)) {
                    listMap = constraintInfo.stream().filter(i -> BaseEnum.JobTmpType.FOREIGN_KEY.getCode().equals(i.getType())).collect(Collectors.groupingBy(i -> hoMetaDataService.getHashCode(i.getSrcSchemaName().toLowerCase(), i.getSrcObjectName().toLowerCase())));
                }
                //处理增量调整定义删除外建约束
                for (HoJobTmp tmp : execList) {
                    TotalInfo info = infoMap.get(tmp.getSrcSchemaName() + tmp.getSrcObjectName());
                    if (ObjectUtil.isNotEmpty(info)) {
                        constraintTotal += info.getConstraintTotal();
                        indexTotal += info.getIndexTotal();
                    }
                    // 删除外键约束
                    if (tmp.getMigrateExistOfDel()) {
                        List<HoJobTmp> deleteList = listMap.get(hoMetaDataService.getHashCode(tmp.getDestSchemaName().toLowerCase(), tmp.getDestObjectName().toLowerCase()));
                        if (CollectionUtil.isNotEmpty(deleteList)) {
                            StringBuilder sb = new StringBuilder();
                            String dataBaseType = dataSource.toString().split("___")[0];
                            String dropConstraintKeyword = ProductTypeEnum.MYSQL.getType().equals(dataBaseType) ? "DROP FOREIGN KEY " : "DROP CONSTRAINT ";
                            String quote = ProductTypeEnum.MYSQL.getType().equals(dataBaseType) ? "`" : "\"";
                            for (int i = 0; i < deleteList.size(); i++) {
                                sb.setLength(0);
                                sb.append("ALTER TABLE ");
                                sb.append(String.format("%s%s%s.%s%s%s ", quote, deleteList.get(i).getSrcSchemaName(), quote, quote, deleteList.get(i).getSrcObjectName(), quote));
                                sb.append(dropConstraintKeyword);
                                sb.append(deleteList.get(i).getSrcObjectNameSub());
                                try {
                                    hoJobTaskService.ddlExecutor(connDes, sb.toString(), deleteList.get(i).getSrcSchemaName(), deleteList.get(i).getSrcObjectName());
                                    log.info("执行删除外键sql成功。\nsql: {}", sb.toString());
                                } catch (Exception e) {
                                    log.error("执行删除外键sql失败", e);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                log.error("获取目标库连接失败",e);
            }finally {
                try {
                    if (connDes != null) {
                        connDes.close();
                    }
                } catch (SQLException e) {
                    log.error("关闭数据库连接失败", e);
                }
            }
            hoJobTask.setConstraintTotal(constraintTotal);
            hoJobTask.setIndexTotal(indexTotal);
            hoJobTask.setTmpIds(tmpIds.toString());
            hoJobTaskMapper.updateByPrimaryKey(hoJobTask);
        }

        hoTmpTaskLogService.batchSaveOrUpdate(hoJobTmpList, hoJobTask.getId());

        hoJobTmpTaskService.createAll(hoJobTask, hoJobTmpList, execAll);
        final HoJobTask execTask = hoJobTask;
        final List<HoJobTmp> execTmpList = hoJobTmpList;
        Runnable startJob = () -> ThreadHOPool.submit(new ExecJobRunnable(hoJob, execTask, execTmpList, execAll));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    startJob.run();
                }
            });
        } else {
            startJob.run();
        }
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    private void sendProgress(Long jobId) {
        JobSpeedVo jobSpeedVo = (JobSpeedVo) speed(jobId).get("data");
        WebSocketUtils.pushJobTaskSpeed(jobSpeedVo);
    }

    private List<HoJobTmp> topologicalSort(Map<String, HoJobTmp> graph) {
        // 计算每个表的入度
        Map<HoJobTmp, Integer> inDegree = new HashMap<>();
        for (HoJobTmp table : graph.values()) {
            inDegree.put(table, 0);
        }
        for (HoJobTmp table : graph.values()) {
            for (HoJobTmp dependency : table.getDependencies()) {
                inDegree.put(dependency, inDegree.get(dependency) + 1);
            }
        }

        // 找到入度为0的节点
        Queue<HoJobTmp> queue = new LinkedList<>();
        for (Map.Entry<HoJobTmp, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.offer(entry.getKey());
            }
        }

        // 拓扑排序
        List<HoJobTmp> sortedTables = new ArrayList<>();
        while (!queue.isEmpty()) {
            HoJobTmp table = queue.poll();
            table.setIsLoop(false);
            sortedTables.add(table);
            for (HoJobTmp dependency : table.getDependencies()) {
                inDegree.put(dependency, inDegree.get(dependency) - 1);
                if (inDegree.get(dependency) == 0) {
                    queue.offer(dependency);
                }
            }
        }

        // 检查是否存在循环依赖
        if (sortedTables.size() != graph.size()) {
            for (Map.Entry<HoJobTmp, Integer> entry : inDegree.entrySet()) {
                if (entry.getValue() > 0) {
                    HoJobTmp key = entry.getKey();
                    key.setIsLoop(true);
                    sortedTables.add(key);
                }
            }
        }

        return sortedTables;
    }

    private static Map<String, HoJobTmp> buildGraph(List<HoJobTmp> hoJobTmpList, Map<String, List<HoJobTmp>> foreignKeys) {
        Map<String, HoJobTmp> graph = new HashMap<>();
        Map<Long, HoJobTmp> collect = hoJobTmpList.stream().collect(Collectors.toMap(HoJobTmp::getId, Function.identity()));

        // 初始化图中的每个表
        for (HoJobTmp table : hoJobTmpList) {
            graph.put(table.getDestSchemaName() + table.getDestObjectName(), table);
        }
        // 添加外键依赖
        for (Map.Entry<String, List<HoJobTmp>> entry : foreignKeys.entrySet()) {
            String tableName = entry.getKey();
            List<HoJobTmp> dependentTables = entry.getValue();
            HoJobTmp table = graph.get(tableName);
            List<Long> list = dependentTables.stream().map(HoJobTmp::getForeignId).distinct().collect(Collectors.toList());
            for (Long aLong : list) {
                HoJobTmp hoJobTmp = collect.get(aLong);
                if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                    table.getDependencies().add(collect.get(aLong));
                }
            }
        }

        return graph;
    }


    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> tmpTaskExec(Long jobId, Long jobTmpTaskId, Boolean isResume) {
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(jobTmpTaskId);
        if (Objects.equals(JobStatusEnum.IN_PROGRESS.getStatus(), hoJobTmpTask.getStatus()) || running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }

        // 断点续传只允许失败的任务
        if(Boolean.TRUE.equals(isResume) && !Objects.equals(JobStatusEnum.FAIL.getStatus(), hoJobTmpTask.getStatus())){
            return ResultResponse.failed("该任务已执行完成");
        }
        ThreadHOPool.init();

        if(!Boolean.TRUE.equals(isResume)){
            hoJobTmpTask.setWriteCount(0L);
        }

        hoJobTmpTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        hoJobTmpTask.setInfo("");
        hoJobTmpTaskService.updateByPrimaryKeySelective(hoJobTmpTask);

        HoJobTmp hoJobTmp = hoJobTempService.selectById(jobId,hoJobTmpTask.getJobTmpId());
        hoJobTmp.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        hoJobTempService.updateSelective(jobId,hoJobTmp);
        WebSocketUtils.pushJobTmpStatus(jobId,hoJobTmp.getId(),JobStatusEnum.IN_PROGRESS.getStatus());

        HoJobTask hoJobTask = selectByPrimaryKey(hoJobTmpTask.getJobTaskId());
        hoJobTask.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
        updateByPrimaryKeySelective(hoJobTask);

        JobSpeedVo jobSpeedVo = (JobSpeedVo) speed(jobId).get("data");
        WebSocketUtils.pushJobTaskSpeed(jobId, jobSpeedVo.getSpeed(), JobStatusEnum.IN_PROGRESS.getStatus());
        //异步执行
        ThreadMainPool.submit(new ExecJobTmpTaskRunnable(hoJobTask, hoJobTmp, hoJobTmpTask,isResume));
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    public ResultResponse<?> tmpRate(Long jobTmpTaskId) {
        MigrationRate migrationRate = migrationRateManager.getMigrationRate(jobTmpTaskId);
        if(migrationRate != null){
            migrationRate.startPushRateData();
        }
        return ResultResponse.success("message","执行结束！");
    }

    public ResultResponse<?> interrupt(Long jobId, Long jobTmpId, Long jobTmpTaskId) {

        if(!ExecDataMigrationRunnable.dataMigrationMap.containsKey(jobId + "-" + jobTmpId)){
            return ResultResponse.failed("任务已进行完成！！！");
        }
        ExecDataMigrationRunnable value = ExecDataMigrationRunnable.dataMigrationMap.get(jobId + "-" + jobTmpId);
        value.interrupt();
        hoJobTmpTaskService.fail(jobTmpTaskId);
        return ResultResponse.success("message", "中止成功");
    }

    @Override
    public ResultResponse<?> taskInterrupt(Long jobId) {
        ThreadHOPool.shutdown();
        List<HoJobTmp> hoJobTmpList = hoJobTempService.listTagObject(jobId);
        if (CollectionUtil.isNotEmpty(hoJobTmpList)) {
            for (HoJobTmp hoJobTmp : hoJobTmpList) {
                if (hoJobTmp.getStatus().equals(JobStatusEnum.SUCCESS.getStatus()) || hoJobTmp.getStatus().equals(JobStatusEnum.FAIL.getStatus()) || hoJobTmp.getStatus().equals(JobStatusEnum.WARNING.getStatus())) {
                    continue;
                }
                hoJobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
                hoJobTempService.updateSelective(jobId, hoJobTmp);

                if (!ExecDataMigrationRunnable.dataMigrationMap.containsKey(jobId + "-" + hoJobTmp.getId())) {
                    continue;
                }
                HoJobTask jobTask = new HoJobTask();
                jobTask.setJobId(jobId);
                List<HoJobTask> jobTaskList = hoJobTaskMapper.select(jobTask);
                if (CollectionUtil.isEmpty(jobTaskList)) {
                    continue;
                }
                Optional<HoJobTask> latestObject = jobTaskList.stream().max((o1, o2) -> o1.getStartTime().compareTo(o2.getStartTime()));
                latestObject.ifPresent(obj -> jobTask.setId(obj.getId()));

                HoJobTmpTask jobTmpTask = new HoJobTmpTask();
                jobTmpTask.setJobTaskId(jobTask.getId());
                jobTmpTask.setJobTmpId(hoJobTmp.getId());
                jobTmpTask.setJobTmpType(11);
                jobTmpTask.setSort(14);
                List<HoJobTmpTask> jobTmpTaskList = hoJobTmpTaskService.select(jobTmpTask);
                if (CollectionUtil.isEmpty(jobTmpTaskList)) {
                    continue;
                }
                jobTmpTask = jobTmpTaskList.get(0);
                interrupt(jobId, hoJobTmp.getId(), jobTmpTask.getId());
            }
        }
        HoJobTask hoJobTask = hoJobTaskMapper.queryTask(jobId);
        hoJobTaskService.finish(hoJobTask.getId());
        hoTmpTaskLogService.interrupt(hoJobTask.getId());
        hoJobTmpTaskService.interrupt(hoJobTask.getId());
        hoJobTaskMapper.updateFinishTimeNull(hoJobTask.getId());
        return ResultResponse.success("已中止");
    }

    public ResultResponse<?> tmpIds(Long jobId, List<Long> jobTmpIds) {
        if (running(jobId)) {
            return ResultResponse.failed("正在运行中");
        }
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);

        List<HoJobTmp> hoJobTmpList = hoJobTempService.newGetJobTmpTag(hoJob.getId(), jobTmpIds);
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return null;
        }

        HoJobTask hoJobTask = createAndUpdateJobTask(hoJob);
        for (HoJobTmp hoJobTmp : hoJobTmpList) {
            hoJobTmp.setStatus(JobStatusEnum.IN_PROGRESS.getStatus());
            hoJobTempService.updateSelective(hoJob.getId(), hoJobTmp);
        }
        // 加载外键数组
        List<HoJobTmp> execList = hoJobTmpList.stream().filter(i -> BaseEnum.JobTmpType.TABLE.getCode().equals(i.getType())).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(execList)) {
            List<String> schemaNameList = execList.stream().map(HoJobTmp::getSrcSchemaName).distinct().collect(Collectors.toList());
            List<String> tableNameList = execList.stream().map(HoJobTmp::getSrcObjectName).distinct().collect(Collectors.toList());
            List<Long> tmpIds = new ArrayList<>();
            boolean isChange = false;
            if (StringUtils.isNotBlank(hoJobTask.getTmpIds())) {
                tmpIds = JSONObject.parseArray(hoJobTask.getTmpIds(), Long.class);
            }
            for (Long id : jobTmpIds) {
                if (!tmpIds.contains(id)) {
                    tmpIds.add(id);
                    isChange = true;
                }
            }
            if (isChange) {
                List<HoJobTmp> tmpList = hoJobTempService.queryInfoByIds(hoJob.getId(), tmpIds);
                Map<String, TotalInfo> infoMap = getConstraintAndIndexInfo(hoJob, tmpList);
                Long constraintTotal = 0L;
                Long indexTotal = 0L;
                for (HoJobTmp tmp : tmpList) {
                    TotalInfo info = infoMap.get(tmp.getSrcSchemaName() + tmp.getSrcObjectName());
                    if (ObjectUtil.isNotEmpty(info)) {
                        constraintTotal += info.getConstraintTotal();
                        indexTotal += info.getIndexTotal();
                    }
                }
                hoJobTask.setConstraintTotal(constraintTotal);
                hoJobTask.setIndexTotal(indexTotal);
                hoJobTask.setTmpIds(tmpIds.toString());
                hoJobTaskMapper.updateByPrimaryKey(hoJobTask);
            }
        }
        ThreadMainPool.submit(new ExecJobOneRunnable(hoJob, hoJobTask, hoJobTmpList));
        return ResultResponse.success("message", "开始执行，请等待执行结束！");
    }

    private Map<String, TotalInfo> getConstraintAndIndexInfo(HoJob hoJob, List<HoJobTmp> tmpList) {
        List<String> schemaNameList = tmpList.stream().map(HoJobTmp::getSrcSchemaName).distinct().collect(Collectors.toList());
        List<String> tableNameList = tmpList.stream().map(HoJobTmp::getSrcObjectName).distinct().collect(Collectors.toList());
        Map<String, TotalInfo> resultMap = Collections.emptyMap();
        try {
            DataSource sourceDataSource = DbPoolManager.getDbPool(hoJob.getSourceConnectionId());
            HoMetaDataSourceService metaDataSourceService = new HoMetaDataSourceServiceImpl(sourceDataSource);
            List<TotalInfo> list = metaDataSourceService.getConstraintAndIndexTotalList(schemaNameList, tableNameList);
            resultMap = Optional.ofNullable(list)
                    .filter(l -> !l.isEmpty())
                    .map(l -> l.stream().collect(Collectors.toMap(info -> info.getTableSchema() + info.getTableName(), Function.identity())))
                    .orElseGet(Collections::emptyMap);
        } catch (Exception e) {
            log.error("获取约束、索引统计信息失败统计", e);
        }
        return resultMap;
    }

    @Override
    public ResultResponse<?> speed(Long jobId) {
        JobSpeedVo jobSpeedVo = new JobSpeedVo();
        jobSpeedVo.setStatus(0);
        HoJobTask jobTask = new HoJobTask();
        jobTask.setJobId(jobId);
        List<HoJobTask> jobTaskList = hoJobTaskMapper.select(jobTask);
        if(jobTaskList != null){
            Optional<HoJobTask> latestObject = jobTaskList.stream()
                    .max((o1, o2) -> o1.getStartTime().compareTo(o2.getStartTime()));
            latestObject.ifPresent(obj -> jobSpeedVo.setStatus(obj.getStatus()));
        }
        List<HoJobTmp> tag = hoJobTempService.jobTmpTagList(jobId);
        if(CollectionUtil.isEmpty(tag)){
            return ResultResponse.success();
        }
        double count = tag.size();
        double countFinished = tag.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.SUCCESS.getStatus()) || Objects.equals(jobTmp.getStatus(), JobStatusEnum.FAIL.getStatus()) || Objects.equals(jobTmp.getStatus(), JobStatusEnum.WARNING.getStatus())).count();
        Integer speed = (int)((countFinished / count) * 100.0);
        jobSpeedVo.setSpeed(speed);
        if(Objects.equals(jobSpeedVo.getStatus(),JobStatusEnum.SUCCESS.getStatus()) || Objects.equals(jobSpeedVo.getStatus(),JobStatusEnum.FAIL.getStatus()) || Objects.equals(jobSpeedVo.getStatus(),JobStatusEnum.WARNING.getStatus())){
            jobSpeedVo.setSpeed(100);
        }
        jobSpeedVo.setSuccessCount(tag.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.SUCCESS.getStatus())).count());
        jobSpeedVo.setFailCount(tag.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.FAIL.getStatus())).count());
        jobSpeedVo.setWarningCount(tag.stream().filter(jobTmp -> Objects.equals(jobTmp.getStatus(), JobStatusEnum.WARNING.getStatus())).count());
        jobSpeedVo.setTotal((long) count);
        jobSpeedVo.setJobId(jobId);
        return ResultResponse.success(jobSpeedVo);
    }

    @Override
    public ResultResponse<?> checkspeed(Long jobId) {
        JobSpeedVo jobSpeedVo = new JobSpeedVo();
        jobSpeedVo.setStatus(0);
        HoJobTask jobTask = new HoJobTask();
        jobTask.setJobId(jobId);
        List<HoJobTask> jobTaskList = hoJobTaskMapper.select(jobTask);
        if(jobTaskList != null){
            Optional<HoJobTask> latestObject = jobTaskList.stream()
                .max((o1, o2) -> o1.getStartTime().compareTo(o2.getStartTime()));
            latestObject.ifPresent(obj -> jobSpeedVo.setStatus(obj.getStatus()));
        }
        List<HoJobTmp> tag = hoJobTempService.jobTmpTagList(jobId);
        if(CollectionUtil.isEmpty(tag)){
            return ResultResponse.success();
        }
        double count = tag.size();
        double countFinished = tag.stream().filter(jobTmp -> jobTmp.getCheckStatus() == 1 || jobTmp.getCheckStatus() == 2).count();
        Integer speed = (int)((countFinished / count) * 100.0);
        jobSpeedVo.setSpeed(speed);
        if(jobSpeedVo.getStatus() == 1 || jobSpeedVo.getStatus() == 2){
            jobSpeedVo.setSpeed(100);
        }
        return ResultResponse.success(jobSpeedVo);
    }


    @Override
    public Boolean ddlExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException {
        Statement statement = null;
        try {
            log.info("schemaName = {}, ObjectName = {}", schemaName, objectName);


            if (StringUtils.isEmpty(ddl)) {
                return true;
            }
            statement = conn.createStatement();
            statement.execute(ddl);
            return true;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    @Override
    public Long countExecutor(Connection conn, String ddl, String schemaName, String objectName) throws SQLException {
        Statement statement = null;
        ResultSet res = null;
        try {
            log.info("schemaName = {}, ObjectName = {}", schemaName, objectName);
            statement = conn.createStatement();
            statement.execute(ddl);

            res = statement.getResultSet();
            if (res.next()) {
                return res.getLong(1);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return Constant.Number.INT_0.longValue();
    }

    public ResultResponse<?> taskInfo(Long taskId, String selectType, String selectName, String column, String order) {
        List<TaskInfoVO> taskInfoVOS = hoJobTaskMapper.taskInfo(taskId, selectType, selectName ,column ,order);
        for (TaskInfoVO taskInfoVO : taskInfoVOS) {
            if(taskInfoVO.getStartTime() != null && taskInfoVO.getFinishTime() != null){
                taskInfoVO.setDuration(DateUtils.getGapTime(Long.parseLong(taskInfoVO.getDuration())));
            }
        }
        return ResultResponse.success(taskInfoVOS);
    }

    public ResultResponse<?> getTaskInfoTotal(Long taskId, String selectType, String selectName) {
    	return ResultResponse.success(hoJobTaskMapper.getTaskInfoTotal(taskId, selectType, selectName));
    }

    public ResultResponse<?> getLogInfo(Long jobTmpTaskId) {
        return ResultResponse.success(hoTaskLogService.getLogInfo(jobTmpTaskId));
    }

    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> updateLogInfo(UpdateLogVo qo) {
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(qo.getJobTmpTaskId());
        if(ObjectUtil.isEmpty(hoJobTmpTask)){
            return ResultResponse.success();
        }
        hoJobTmpTask.setSql(qo.getSql());
        hoJobTmpTaskService.updateByPrimaryKey(hoJobTmpTask);
        HoJobTmp hoJobTmp = hoJobTempService.selectById(qo.getJobId(), qo.getJobTmpId());
        hoJobTmp.setBackDdl(qo.getSql());
        hoJobTempService.updateSelective(qo.getJobId(), hoJobTmp);
        return ResultResponse.success("更新成功");
    }

    public ResultResponse<?> downloadLogInfo(Long jobTmpTaskId, HttpServletRequest request, HttpServletResponse response) {
        HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectByPrimaryKey(jobTmpTaskId);
        if(ObjectUtil.isEmpty(hoJobTmpTask.getFileId())){
            return ResultResponse.failed("文件不存在");
        }
        // 文件存储地址 + 文件名称
        Long fileId = hoJobTmpTask.getFileId();
        RaFile raFile = raFileService.selectByPrimaryKey(fileId);
        String filePath = raFile.getFilePath() + "/" + raFile.getFileName();
        File file = new File(filePath);
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ServletOutputStream outputStream = response.getOutputStream()) {
            response.setContentType("text/plain");
            String fileName = "log.txt";
            String encodedFileName = URLEncoder.encode(raFile.getFileName(), "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            byte[] bytes = new byte[1024];
            int len;
            while ((len = fileInputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            outputStream.flush();
            fileInputStream.close();
            outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public ResultResponse<?> taskAll(Long taskId) {
        HoJobTask task = hoJobTaskMapper.selectByPrimaryKey(taskId);
        if (ObjectUtil.isEmpty(task)) {
            return null;
        }
        log.info("开始组装数据");
        List<HoJobTmpTask> resultList = hoJobTmpTaskService.taskResultByTaskId(taskId);
        List<TaskGeneralVO> list = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(resultList)) {
            log.info("组装表统计信息");
            List<HoJobTmpTask> tableList = filterByTypes(resultList, Collections.singletonList(BaseEnum.JobTmpType.TABLE.getCode()));
            TaskGeneralVO tableVo = createTaskGeneralVO(tableList, BaseEnum.JobTmpType.TABLE.getName());
            List<Long> tmpIds = JSONObject.parseArray(task.getTmpIds(), Long.class);
            tableVo.setSourceTotal(tmpIds == null ? 0 : tmpIds.size());
            list.add(tableVo);

            if (task.getConstraintTotal() != null && task.getConstraintTotal() != 0L) {
                log.info("组装约束统计信息");
                List<HoJobTmpTask> constraintList = filterByTypes(resultList, Arrays.asList(BaseEnum.JobTmpType.PRIMARY.getCode(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode(), BaseEnum.JobTmpType.UNIQUE.getCode(),BaseEnum.JobTmpType.FOREIGN_KEY.getCode()));
                TaskGeneralVO constraintVo = createTaskGeneralVO(constraintList, "约束");
                constraintVo.setSourceTotal(task.getConstraintTotal().intValue());
                list.add(constraintVo);
            }

            if (task.getIndexTotal() != null && task.getIndexTotal() != 0L) {
                log.info("组装索引统计信息");
                List<HoJobTmpTask> indexList = filterByTypes(resultList, Arrays.asList(BaseEnum.JobTmpType.PRIMARY.getCode(), BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode(), BaseEnum.JobTmpType.UNIQUE.getCode(), BaseEnum.JobTmpType.INDEXES.getCode()));
                TaskGeneralVO indexVo = createTaskGeneralVO(indexList, "索引");
                indexVo.setSourceTotal(task.getIndexTotal().intValue());
                list.add(indexVo);
            }

        }
        return ResultResponse.success(list);
    }

    public ResultResponse<?> page(Long jobTmpTaskId, Long logId, Long size) {
        return ResultResponse.success(hoTaskLogService.page(jobTmpTaskId, logId, size));
    }

    public ResultResponse<?> execBatch(Long jobId,String column, String order, String keyWord) {
        String type = "";
        String name = "";
        if(StringUtils.isNotEmpty(keyWord) && !keyWord.equals("undefined")) {
            String[] parts = keyWord.split(",");
            if(parts.length > 1) {
                type = parts[0];
                name = parts[1];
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
                    default:
                        break;
                }
            }
        }
        List<HoJobTmp> jobTaskList = hoJobTmpMapper.getJobTaskList(jobId, column, order, type, name);
        if (CollectionUtil.isEmpty(jobTaskList)) {
            return ResultResponse.failed("未找到可执行的数据库对象");
        }
        List<Long> jobTaskIdList = jobTaskList.stream().map(HoJobTmp::getId).collect(Collectors.toList());
        return hoJobTaskService.exec(jobId, jobTaskIdList);
    }

    public ResultResponse<?> execBatch(TmpJobExecBatchVo param) {
        if (Objects.isNull(param) || Objects.isNull(param.getJobId())) {
            throw new ServiceException("参数错误");
        }
        if (CollectionUtils.isEmpty(param.getJobTmpIdList())) {
            throw new ServiceException("勾选为空");
        }
        return hoJobTaskService.exec(param.getJobId(), param.getJobTmpIdList());
    }

    public JobProcessVo getMigrationTableProcess(Long jobId) {
        MigrationTimeEstimator estimator = migrationTimeEstimatorManager.getEstimator(jobId);
        JobProcessVo result;
        if (Objects.nonNull(estimator)) {
            result = getNewMigrationTableProcess(jobId, estimator);
        } else {
            result = getOldMigrationTableProcess(jobId);
        }
        return result;
    }

    @Override
    public void updateFinishTimeNull(Long jobTaskId) {
        if(Objects.isNull(jobTaskId)){
            return;
        }
        hoJobTaskMapper.updateFinishTimeNull(jobTaskId);
    }

    private JobProcessVo getNewMigrationTableProcess(Long jobId, MigrationTimeEstimator estimator) {
        JobProcessVo result = new JobProcessVo();
        result.setJobId(String.valueOf(jobId));
        result.setRemainTimeStr(MigrationTimeEstimator.formatTime(estimator.getRemainingTime()));
        result.setTableDataProgress(estimator.getTableDataProgress());
        result.setTableDataRate(estimator.getNewestTableRate());
        result.setEstimateTableRowCounts(estimator.getEstimateRowCounts() + "行");
        result.setFinishMigrateTableRowCounts(estimator.getFinishMigrateTableRowCounts() + "行");
        result.setExecuteTime(estimator.getExecuteTimeStr());
        return result;
    }

    private JobProcessVo getOldMigrationTableProcess(Long jobId) {
        JobProcessVo result = new JobProcessVo();
        result.setJobId(String.valueOf(jobId));
        List<HoJobTmp> hoJobTmpList = hoJobTempService.listTagObject(jobId);
        if (CollectionUtils.isEmpty(hoJobTmpList)) {
            return result;
        }
        long estimateTotal = hoJobTmpList.stream().
                filter(item -> Objects.equals(BaseEnum.JobTmpType.TABLE.getCode(), item.getType())).
                filter(item -> Objects.nonNull(item.getTableRows())).
                mapToLong(HoJobTmp::getTableRows).
                sum();
        HoJobTask jobTask = hoJobTaskMapper.queryTask(jobId);
        if (Objects.isNull(jobTask)) {
            return result;
        }
        long totalWriteCount = hoJobTmpTaskService.getTotalWriteCount(jobTask.getId());
        result.setEstimateTableRowCounts(estimateTotal + "行");
        result.setFinishMigrateTableRowCounts(totalWriteCount + "行");
        if (totalWriteCount >= estimateTotal) {
            result.setTableDataProgress("100%");
        } else {
            result.setTableDataProgress(String.format("%.1f", (((double) totalWriteCount) / estimateTotal * 100)) + "%");
        }
        return result;
    }

    private List<HoJobTmpTask> filterByTypes(List<HoJobTmpTask> list, List<Integer> types) {
        return list.stream().filter(i -> types.contains(i.getJobTmpType())).collect(Collectors.toList());
    }

    private TaskGeneralVO createTaskGeneralVO(List<HoJobTmpTask> list, String type) {
        TaskGeneralVO vo = new TaskGeneralVO();
        vo.setName(type);
        vo.setSourceTotal(list.size());
        vo.setTargetTotal(list.size());
        Map<Integer, Long> statusMap = groupByStatus(list);
        for (Integer element : Arrays.asList(0, 1, 2, 3)) {
            statusMap.putIfAbsent(element, 0L);
        }
        vo.getTotalDetails().putAll(statusMap);
        return vo;
    }

    private Map<Integer, Long> groupByStatus(List<HoJobTmpTask> list) {
        return list.stream()
                .map(job -> {
                    Integer status = job.getStatus();
                    HoJobTmpTask copy = new HoJobTmpTask();
                    BeanUtils.copyProperties(job, copy);
                    copy.setStatus(status != null ? status : 0);
                    return copy;
                })
                .collect(Collectors.groupingBy(HoJobTmpTask::getStatus, Collectors.counting()));
    }

    public List<?> checkResumeSupport(Long jobId, Long jobTmpId) {
        HoJob hoJob = hoJobService.selectByPrimaryKey(jobId);
        if (Objects.isNull(hoJob)) {
            return Collections.emptyList();
        }
        /* 存在表过滤，则不调用 */
        HoJobTmp hoJobTmp = hoJobTempService.selectById(jobId, jobTmpId);
        if (Objects.nonNull(hoJobTmp) && StrUtil.isNotBlank(hoJobTmp.getMigrateTableWhere())) {
            return Collections.emptyList();
        }
        try {
            RaDataSource source = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
            DataSource sourceDataSource = DbPoolManager.getDbPool(source.getDriverPath(),source.getDriver(), source.getUrl(), source.getUserName(), source.getUserPassword(),source.getDatabaseType(),source.getVersion());
            ProductTypeEnum productTypeEnum = DatabaseAwareUtils.getProductTypeByDataSource(sourceDataSource);

            // 仅以下源库类型支持断点续传
            if (!Lists.newArrayList(
                    ProductTypeEnum.MYSQL,
                    ProductTypeEnum.MYSQL8,
                    ProductTypeEnum.ORACLE,
                    ProductTypeEnum.ORACLE11,
                    ProductTypeEnum.POSTGRESQL,
                    ProductTypeEnum.POSTGRESQL15,
                    ProductTypeEnum.SQLSERVER,
                    ProductTypeEnum.SQLSERVER12,
                    ProductTypeEnum.KINGBASE,
                    ProductTypeEnum.KINGBASE_MYSQL,
                    ProductTypeEnum.XUGUDB11
            ).contains(productTypeEnum)) {
                return Collections.emptyList();
            }

            ProductFactoryProvider sourceFactoryProvider = ProductProviderFactory.newProvider(productTypeEnum, sourceDataSource);
            TableDataQueryProvider queryProvider = sourceFactoryProvider.createTableDataQueryProvider();
            return queryProvider.queryPrimaryKeyInfo(jobId, jobTmpId);
        } catch (Exception e) {
            log.error("检查是否支持断点续传发生异常", e);
            return Collections.emptyList();
        }
    }

}
