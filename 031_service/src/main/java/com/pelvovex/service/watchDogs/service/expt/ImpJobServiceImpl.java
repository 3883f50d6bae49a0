/*
 * Manages import jobs whose source is a directory of files named schema.object and whose target
 * must be a XUGUDB connection. create records the job with type 0, builds a table keyed by the job
 * id and fills it with schema rows and object rows linked by parent id. getTree, getSchemaList,
 * update and the setting methods read and edit that table, mainly the per-row tag that marks
 * objects selected for import. exec sets type 3 and hands the job to ImpJobRunnable on
 * ThreadMainPool. speed, finish and fail then report progress and set the final type (1 when every
 * tagged row has status 1, otherwise 2), pushing it over WebSocket.
 */
package com.pelvovex.service.watchDogs.service.expt;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.expt.ImpJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.ImpJob;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.data.model.ImpSaveSettings;
import com.pelvovex.service.watchDogs.data.model.ImpSchemaListVo;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpSpeedVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpChange;
import com.pelvovex.service.watchDogs.data.vo.expt.ImpDisPosition;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpJobQuestMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.ImpJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.expt.exec.ImpJobRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImpJobServiceImpl extends GenericServiceImpl<ImpJob, Long, ImpJobMapper> implements ImpJobService {
    private final static Logger log = LoggerFactory.getLogger(ImpJobServiceImpl.class);

    @Autowired
    private ImpJobMapper impJobMapper;

    @Autowired
    private ExpJobQuestMapper expJobQuestMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    /**
     * Used here for its path check; its static treeList is also used to nest tree nodes.
     */
    @Autowired
    private ExpJobServiceImpl expJobQuestService;

    @Autowired
    private HoMetaDataService hoMetaDataService;

    @Autowired
    private RaDriverLoadService raDriverLoadService;

    private final DataSourceConfig dataSourceConfig;

    public ImpJobServiceImpl(DataSourceConfig dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
    }

    @Override
    public ImpJobMapper getGenericMapper() {
        return impJobMapper;
    }

    /**
     * With an id, only the job record is updated and reloaded. Without one, the name must be
     * non-empty and unused by the same creator, and the directory is listed before anything is
     * written. The job row is then inserted, its table created, and one object row added per file.
     * For example, file HR.EMP.dmp yields schema HR, object EMP and goal path <dir>/HR.EMP, while
     * a file named readme is skipped. New object rows default to 5 threads, commit count 1 and
     * task number 10000.
     */
    public ResultResponse<?> create(ExpJobQuestVO expJobQuestVO) {
        // 校验路径是否存在
        Boolean pathExists = expJobQuestService.checkPath(expJobQuestVO.getFile());
        if (!pathExists) {
            return ResultResponse.failed("指定的路径不存在");
        }
        Path directory = Paths.get(expJobQuestVO.getFile());

        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(expJobQuestVO.getSourceConnectionId());
        // The target connection must have database type XUGUDB; any other type rejects the request
        // before anything is written.
        if (!raDataSource.getDatabaseType().equals("XUGUDB")) {
            return ResultResponse.failed("导入数据库仅可选择虚谷");
        }
        // An existing job skips the name-uniqueness check and the directory scan; only its record
        // changes.
        if (expJobQuestVO.getId() != null) {
            expJobQuestVO.setTaskname(expJobQuestVO.getJobName());
            expJobQuestVO.setGoalPath(raDataSource.getConnectionName());
            ExpJobQuest expJobQuest = new ExpJobQuest();
            BeanUtils.copyProperties(expJobQuestVO, expJobQuest);
            expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);
            return ResultResponse.success(expJobQuestMapper.selectByPrimaryKey(expJobQuestVO.getId()));
        }
        //判断任务名
        expJobQuestVO.setTaskname(expJobQuestVO.getJobName());

        if (expJobQuestVO.getTaskname() == null || expJobQuestVO.getTaskname().isEmpty()) {
            return ResultResponse.failed("名称不能为空");
        }
        ExpJobQuest expJobQuest = new ExpJobQuest();
        expJobQuest.setTaskname(expJobQuestVO.getTaskname());
        expJobQuest.setCreateId(UserThreadLocal.get());
        // Duplicate names are looked up per creator, taken from the current thread's user.
        List<ExpJobQuest> expJobQuestList = expJobQuestMapper.select(expJobQuest);
        if (expJobQuestList == null || expJobQuestList.isEmpty()) {
            ArrayList<String> filenames = new ArrayList<>();
            // Lists only the directory's direct entries; try-with-resources closes the stream, and
            // a read error aborts before the job row is inserted.
            try (Stream<Path> stream = Files.list(directory)) {
                stream.forEach(path -> filenames.add(path.getFileName().toString()));
            } catch (IOException e) {
                log.error("读取目录失败", e);
                return ResultResponse.failed("读取目录失败");
            }
            BeanUtils.copyProperties(expJobQuestVO, expJobQuest);
            expJobQuest.setCreationTime(new Date(System.currentTimeMillis()));
            expJobQuest.setSourcePath(expJobQuestVO.getFile());
            expJobQuest.setGoalPath(raDataSource.getConnectionName());
            expJobQuest.setType(0);
            int insert = expJobQuestMapper.insertSelective(expJobQuest);
            log.info("{},{}", insert, expJobQuest);
            // Without an id the per-job table cannot be named, so creation stops here.
            if (Objects.isNull(expJobQuest.getId())) {
                return ResultResponse.failed();
            }
            // The table is created and then given its primary key, before any rows are inserted
            // into it.
            impJobMapper.creatJobTable(expJobQuest.getId());
            impJobMapper.alterPK(expJobQuest.getId());
            for (String filename : filenames) {
                // Names without a dot have no schema/object split and get no row.
                if (filename.split("\\.").length < 2) {
                    continue;
                }
                ImpJobTmp impJobTmp = new ImpJobTmp();
                BeanUtils.copyProperties(expJobQuestVO, impJobTmp);
                impJobTmp.setThread(5);
                impJobTmp.setCommitCount(1);
                impJobTmp.setTaskNum(10000);
                impJobTmp.setId(expJobQuest.getId());
                String schema = filename.split("\\.")[0];
                impJobTmp.setSrcSchemaName(schema);
                impJobTmp.setSrcObjectName(filename.split("\\.")[1]);
                impJobTmp.setImpSchemaName(filename.split("\\.")[0]);
                impJobTmp.setImpObjectName(filename.split("\\.")[1]);
                impJobTmp.setGoalPath(expJobQuestVO.getFile()+"/" +impJobTmp.getSrcSchemaName() + "." + impJobTmp.getSrcObjectName());
                // Files sharing a schema prefix share one parent row; the row is selected again
                // after insertion to obtain its id for the child.
                ImpJobTmp existingSchemaRow = impJobMapper.selectBySchema(expJobQuest.getId(), schema);
                if (existingSchemaRow == null){
                    impJobMapper.insertData(expJobQuest.getId(),schema);
                }
                ImpJobTmp schemaRow = impJobMapper.selectBySchema(expJobQuest.getId(),schema);
                impJobMapper.inserParentId(expJobQuest.getId(),schemaRow.getId(),impJobTmp);
            }
            return ResultResponse.success(expJobQuest);
        }
        // Reached when the name is already taken; a match with a different id is reported as a
        // duplicate.
        if (!Objects.equals(expJobQuestList.get(0).getId(), expJobQuestVO.getId())) {
            return ResultResponse.failed("该名称任务已经存在");
        }
        return ResultResponse.success();
    }

    /**
     * Rows without a parent become schema nodes, and then every row becomes a node named by its
     * object name, tagged with its selection flag. String.valueOf on a null parent id yields the
     * text "null". A schema row therefore gets a second node with parentId "null" and, when its
     * object name is null, a null name; the cleanup loop removes exactly those.
     */
    public ResultResponse<?> getTree(Long id) {
        List<ImpJobTmp> impList = impJobMapper.selectAll(id);
        if (CollectionUtil.isEmpty(impList)) {
            return ResultResponse.success();
        }
        List<TreeNode> treeNodeList = new ArrayList<>();
        impList.stream().filter(i -> Objects.equals(i.getParentId(), null))
                .forEach(jobTmp -> {
                    TreeNode tableNode = TreeNode.builder()
                            .id(String.valueOf(jobTmp.getId()))
                            .name(jobTmp.getSrcSchemaName())
                            .parentId(String.valueOf(jobTmp.getParentId()))
                            .build();
                    treeNodeList.add(tableNode);
                });
        impList.forEach(jobTmp -> {
            TreeNode treeNode1 = TreeNode.builder()
                    .id(String.valueOf(jobTmp.getId()))
                    .name(jobTmp.getSrcObjectName())
                    .parentId(String.valueOf(jobTmp.getParentId()))
                    .tag(jobTmp.getTag())
                    .build();
            treeNodeList.add(treeNode1);
        });
        // The arranged nodes are copied into an ArrayList owned here so the iterator below can
        // remove entries.
        List<? extends TreeNode> treeNodes = ExpJobServiceImpl.treeList(treeNodeList);
        List<TreeNode> mutableTreeNodes = new ArrayList<>();
        for (TreeNode node : treeNodes) {
            mutableTreeNodes.add(node);
        }
        Iterator<TreeNode> iterator = mutableTreeNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            // 移除 parentId 为 "null" 且名称为 null 的节点
            if (treeNode.getParentId().equals( "null") && treeNode.getName() == null) {
                iterator.remove();
            }
        }
        return ResultResponse.success(mutableTreeNodes);
    }

    /**
     * Applies the requested selection as a difference against currently tagged rows. For example,
     * tagged {1,2,3} and request {2,3,4} reset the tag on 1 and set it on 4. When nothing is
     * tagged yet, every requested id is set. A missing job returns success with no body.
     */
    public ResultResponse<?> update(ExpUpdateVO expUpdateVO) {
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(expUpdateVO.getId());
        if (ObjectUtil.isEmpty(expJobQuest)) {
            return ResultResponse.success();
        }
        List<ImpJobTmp> impList = impJobMapper.selectImpTag(expUpdateVO.getId());
        if (CollectionUtil.isNotEmpty(impList)) {
            //    不再选中的对象
          List<ImpJobTmp> collect =   impList.stream().filter(i -> !expUpdateVO.getExptId().contains(i.getId())).collect(Collectors.toList());
            List<Long> list = collect.stream().map(ImpJobTmp::getId).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(list)) {
                // Id lists are split into chunks of 1000 so each mapper call gets at most 1000
                // ids.
                List<List<Long>> idList = Lists.partition(list, 1000);
                for (List<Long> ids : idList) {
                    impJobMapper.resetTag(expJobQuest.getId(), ids);
                }
            }
            //新选中的对象
            List<Long> longs = expUpdateVO.getExptId().stream().filter(i -> !impList.stream().map(ImpJobTmp::getId).collect(Collectors.toList()).contains(i)).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(longs)) {
                List<List<Long>> idList = Lists.partition(longs, 1000);
                for (List<Long> ids : idList) {
                    impJobMapper.setTag(expJobQuest.getId(),ids);
                }
            }
        } else {
            List<List<Long>> idList = Lists.partition(expUpdateVO.getExptId(), 1000);
            for (List<Long> ids : idList) {
                impJobMapper.setTag(expJobQuest.getId(),ids);
            }
        }
        return ResultResponse.success(expJobQuest);

    }

    /**
     * Collects every schema that is itself tagged or has a tagged child, deduplicated by schema id
     * in a HashMap, so the result order follows that map. For each schema it counts all its child
     * rows and its tagged ones. For example, a schema with children 11, 12 and 13, where 12 and 13
     * are tagged, gives objectCount 3 and tagCount 2.
     */
    public ResultResponse<?> getSchemaList(Long id) {
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(id);
        if (ObjectUtil.isEmpty(expJobQuest)) {
            return ResultResponse.failed("没有找到该任务");
        }
        ArrayList<ImpSchemaListVo> schemaListVOList = new ArrayList<>();
        List<ImpJobTmp> allList = impJobMapper.selectAll(id);
        List<ImpJobTmp> tagList = allList.stream().filter(i -> i.getTag().equals(true)).collect(Collectors.toList());
        HashMap<Long, ImpJobTmp> schemaMap = new HashMap<>();
        tagList.forEach(jobTmp -> {
            if (jobTmp.getParentId() != null) {
                // A tagged child whose parent id matches no row contributes no schema.
                List<ImpJobTmp> tmpList = allList.stream().filter(jobTmp1 -> Objects.equals(jobTmp1.getId(), jobTmp.getParentId())).collect(Collectors.toList());
                if (!tmpList.isEmpty()) {
                    schemaMap.put(jobTmp.getParentId(), tmpList.get(0));
                }
            } else {
                schemaMap.put(jobTmp.getId(), jobTmp);
            }
        });
        List<ImpJobTmp> schemaList = new ArrayList<>(schemaMap.values());
        schemaList.forEach(schema -> {
            long objectCount = allList.stream().filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId())).count();
            long tagCount = tagList.stream().filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId())).count();
            ImpSchemaListVo schemaListVO = new ImpSchemaListVo();
            BeanUtils.copyProperties(schema, schemaListVO);
            schemaListVO.setObjectCount(objectCount);
            schemaListVO.setTagCount(tagCount);
            schemaListVOList.add(schemaListVO);
        });
        return ResultResponse.success(schemaListVOList);

    }

    /**
     * Passes sort column, order, job id and import id to the mapper in one map and pages the
     * result.
     */
    public ResultResponse<?> getImpTmpList(Integer pageNum, Integer pageSize, String column, String order, Long id,Long impId) {
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("id", id);
        queryMap.put("impId",impId);
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, impJobMapper.getJobTmpList(queryMap)));
    }

    /**
     * Identification 0 updates by object id and needs objId. Any other value updates by impId and
     * needs that field. A missing id fails without writing.
     */
    public ResultResponse<?> disposition(ImpDisPosition impDisPosition) {
        if (Objects.equals(impDisPosition.getIdentification(),0)){
            if (ObjectUtil.isEmpty(impDisPosition.getObjId())){
                return ResultResponse.failed("获取信息失败");
            }
            impJobMapper.updataByObjId(impDisPosition);
        }else {
            if (ObjectUtil.isEmpty(impDisPosition.getImpId())){
                return ResultResponse.failed("获取信息失败");
            }
            impJobMapper.updataByExpId(impDisPosition);
        }
        return ResultResponse.success();
    }

    /**
     * Each non-blank name triggers its own update, so one call may rename the schema, the object,
     * both or neither.
     */
    public  ResultResponse<?> modifySettings(ImpChange impChange) {
        if (StringUtils.isNotBlank(impChange.getImpSchemaName())){
            impJobMapper.updateName(impChange);
        }
        if (StringUtils.isNotBlank(impChange.getImpObjectName())){
            impJobMapper.updateByObjId(impChange);
        }
        return ResultResponse.success();
    }

    /**
     * The keyword is read as "type,name". For example, "TABLE,EMP" filters type TABLE and name
     * EMP, while "EMP" or a blank keyword leaves both filters empty. Parts after the second comma
     * are ignored.
     */
    public ResultResponse<?> getImpList(Long id, Integer pageNum, Integer pageSize, String column, String order, String keyWord) {
        String type = "";
        String name = "";
        if (StringUtils.isNotBlank(keyWord)&&keyWord.split(",").length>1){
            type = keyWord.split(",")[0];
            name = keyWord.split(",")[1];
        }
         return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, impJobMapper.getImpList(id, column, order, type, name)));
    }

    /**
     * Synchronized so that the running check and the switch to type 3 are not interleaved between
     * concurrent calls on this instance. Type 3 is stored before the task is submitted, so a
     * repeated call is rejected while the job runs. objId is passed on to the task unchanged.
     */
    public synchronized ResultResponse<?> exec(Long sourceConnectionId, Long id, Long objId) {
        if (this.running(id)) {
            return ResultResponse.failed("正在运行中");
        }
        ExpJobQuest expJobQuest = new ExpJobQuest();
        expJobQuest.setId(id);
        expJobQuest.setType(3);
        expJobQuest.setExecutionStartTime(new Date());
        expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);

        ImpJobRunnable task = new ImpJobRunnable(id,objId);
        ThreadMainPool.submit(task);
        return ResultResponse.success("message", "开始执行！");
    }

    public ResultResponse<?> getDetails(Long id, Long objId) {
        return ResultResponse.success(impJobMapper.getDetails(id, objId));
    }

    public ResultResponse<?> saveSettings(ImpSaveSettings impSaveSettings) {
        impJobMapper.saveData(impSaveSettings);
        return ResultResponse.success();
    }

    /**
     * Types 1 and 2 report 100 and type 0 reports 0. Otherwise progress is the share of tagged
     * rows with status 1 or 2. For example, 3 of 8 gives (int) 37.5 = 37. No tagged rows leaves 0.
     */
    @Override
    public ResultResponse<?> speed(Long id) {
        ExpSpeedVO expSpeedVO = new ExpSpeedVO();
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(id);
        expSpeedVO.setStatus(expJobQuest.getType());
        expSpeedVO.setSpeed(0);
        if (expJobQuest.getType() == 1 || expJobQuest.getType() == 2) {
            expSpeedVO.setSpeed(100);
        } else if (expJobQuest.getType() == 0) {
            expSpeedVO.setSpeed(0);
        } else {
            List<ImpJobTmp> impJobTmps = expJobQuestMapper.findImpTag(id);
            if (CollectionUtil.isNotEmpty(impJobTmps)) {
                double count = impJobTmps.size();
                double countFinished = impJobTmps.stream().filter(jobTmp -> jobTmp.getStatus() == 1 || jobTmp.getStatus() == 2).count();
                Integer speed = (int)((countFinished/ count )* 100);
                expSpeedVO.setSpeed(speed);
            }
        }
        return ResultResponse.success(expSpeedVO);
    }

    @Override
    public List<ImpJobTmp> selectTage(Long id) {
        return impJobMapper.selectTage(id);
    }

    @Override
    public ImpJobTmp selectOneById(Long id, Long objId) {
        return   impJobMapper.selectOneById(id,objId);
    }

    /**
     * Type 3 is the value exec stores when a run starts.
     */
    public boolean running(Long jobId) {
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(jobId);
        return 3 == expJobQuest.getType();
    }

    /**
     * Marks the job failed with type 2 and an end time, then pushes progress 100 with status 2.
     */
    @Override
    public void fail(Long id) {
        ExpJobQuest expJobQuest = new ExpJobQuest();
        expJobQuest.setExecutionEndTime(new Date());
        expJobQuest.setId(id);
        expJobQuest.setType(2);
        expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);
        WebSocketUtils.pushExpJobTaskSpeed(id, 100, 2);
    }

    /**
     * Checks either every tagged row or only the tagged row for objId. Type 1 is set when all
     * statuses are 1 or none were found; otherwise type 2 is set. For example, statuses [1, 1, 2]
     * give type 2. The final type is pushed with progress 100.
     */
    @Override
    public void finish(Long id,Long objId) {
        ExpJobQuest expJobQuest = new ExpJobQuest();
        expJobQuest.setExecutionEndTime(new Date());
        expJobQuest.setId(id);
        List<ImpJobTmp> impJobTmpList = new ArrayList<>();
        if (objId == null) {
            impJobTmpList = impJobMapper.selectTage(id);
        }else {
            impJobTmpList = impJobMapper.selectTagOne(id,objId);
        }
        List<Integer> statusList = impJobTmpList.stream().map(ImpJobTmp::getStatus).collect(Collectors.toList());
        long successCount = statusList.stream().filter(status -> status == 1).count();
        if (!statusList.isEmpty() && statusList.size() != successCount) {
            expJobQuest.setType(2);
        } else {
            expJobQuest.setType(1);
        }
        expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);
        WebSocketUtils.pushExpJobTaskSpeed(id, 100, expJobQuest.getType());
    }

}
