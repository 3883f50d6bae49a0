/*
 * Keeps a per-job table of backup objects (database, user, schema and table rows linked through
 * parentId) and turns those rows into selection trees. initData reads object names from the job's
 * connection through a pooled DataSource and inserts them top-down, using each parent row's id,
 * read from its value object after the insert, as the children's parentId. tree reads the rows
 * back and shapes them differently by the job's jobBackup flag and way. treeSelected replaces the
 * set of tagged rows, and tagTable lists the tagged tables with schema-qualified names.
 * createTable must have run for a job before any of the row operations can succeed.
 */
package com.pelvovex.service.watchDogs.service.hippo;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.TreeHelper;
import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.ObjectNamePojo;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.model.HiJobTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpTagTableVO;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.LogicBackupTreeVo;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.TreeSelected;
import com.pelvovex.service.watchDogs.mapper.custom.HiJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobTmpMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HiJobTempServiceImpl implements HiJobTempService {

    private static final Logger log = LoggerFactory.getLogger(HiJobTempServiceImpl.class);

    @Resource
    private HiJobTempCustomMapper hiJobTempCustomMapper;

    @Resource
    private HiJobTmpMapper hiJobTmpMapper;

    @Resource
    private HiJobService hiJobService;

    @Resource
    private RaDataSourceService raDataSourceService;

    @Override
    public void createTable(Long jobId) {
        // The table is created first, then the primary key and the index are added, so this order
        // cannot be changed.
        hiJobTempCustomMapper.createTable(jobId);
        hiJobTempCustomMapper.alterPK(jobId);
        hiJobTempCustomMapper.alterIndex(jobId);
    }

    @Override
    public void truncateTable(Long jobId) {
        // Truncating removes every row for the job but keeps the table, so initData or insertBatch
        // can refill it.
        hiJobTempCustomMapper.truncateTable(jobId);
    }

    @Override
    public void dropTable(Long jobId) {
        hiJobTempCustomMapper.dropTable(jobId);
    }

    @Override
    public void initData(HiJob hiJob) {
        // Returns one flat list that mixes every object type, and throws a ServiceException when
        // the job or its connection details are missing.
        List<ObjectNamePojo> objectList = listObject(hiJob);

        if (CollectionUtil.isEmpty(objectList)) return;
        // Only databases become root rows, so a user, schema or table with no database of the same
        // dbId is never inserted.
        List<ObjectNamePojo> dbList = objectList.stream().filter(db -> db.getJobTmpType().equals(BackupEnum.JobTmpType.DATABASE)).collect(Collectors.toList());
        if (CollectionUtil.isEmpty(dbList)) return;
        for (ObjectNamePojo db : dbList) {
            HiJobTmpVo dbVo = HiJobTmpVo.builder()
                    .jobId(hiJob.getId())
                    .type(BackupEnum.JobTmpType.DATABASE.getCode())
                    .objectName(db.getName())
                    .build();
            // The id on dbVo after this insert becomes the parentId of the users and schemas
            // below, so the rows must be inserted top-down.
            hiJobTmpMapper.insertSelective(dbVo);
            // Users are matched on dbId with Objects.equals, so a database with dbId 3 collects
            // every user whose dbId is 3, and a null dbId matches only a null dbId.
            List<ObjectNamePojo> userList = objectList
                    .stream()
                    .filter(user -> user.getJobTmpType().equals(BackupEnum.JobTmpType.USER)
                            && Objects.equals(user.getDbId(), db.getDbId()))
                    .collect(Collectors.toList());

            if (CollectionUtil.isNotEmpty(userList)) {
                for (ObjectNamePojo user : userList) {
                    HiJobTmpVo userVo = HiJobTmpVo.builder()
                            .jobId(hiJob.getId())
                            .type(BackupEnum.JobTmpType.USER.getCode())
                            .parentId(dbVo.getId())
                            .objectName(user.getName())
                            .build();
                    hiJobTmpMapper.insertSelective(userVo);
                }
            }

            List<ObjectNamePojo> schemaList = objectList
                    .stream()
                    .filter(schema -> schema.getJobTmpType().equals(BackupEnum.JobTmpType.SCHEMA)
                            && Objects.equals(schema.getDbId(), db.getDbId()))
                    .collect(Collectors.toList());

            if (CollectionUtil.isNotEmpty(schemaList)) {
                for (ObjectNamePojo schema : schemaList) {
                    HiJobTmpVo schemaVo = HiJobTmpVo.builder()
                            .jobId(hiJob.getId())
                            .type(BackupEnum.JobTmpType.SCHEMA.getCode())
                            .parentId(dbVo.getId())
                            .objectName(schema.getName())
                            .build();
                    hiJobTmpMapper.insertSelective(schemaVo);

                    // Tables are matched on both dbId and schemaId, because the same schemaId can
                    // appear under more than one database.
                    List<ObjectNamePojo> tableList = objectList
                            .stream()
                            .filter(table -> table.getJobTmpType().equals(BackupEnum.JobTmpType.TABLE)
                                    && Objects.equals(table.getDbId(), db.getDbId())
                                    && Objects.equals(table.getSchemaId(), schema.getSchemaId()))
                            .collect(Collectors.toList());

                    if (CollectionUtil.isNotEmpty(tableList)) {
                        for (ObjectNamePojo table : tableList) {
                            HiJobTmpVo tableVo = HiJobTmpVo.builder()
                                    .jobId(hiJob.getId())
                                    .type(BackupEnum.JobTmpType.TABLE.getCode())
                                    .parentId(schemaVo.getId())
                                    .objectName(table.getName())
                                    .execMode("exp")
                                    .build();
                            hiJobTmpMapper.insertSelective(tableVo);
                        }
                    }
                }

            }
        }

    }

    @Override
    public int insertBatch(Long jobId, List<HiJobTmp> hiJobTmpList) {
        // The mapper takes the list first and the jobId second, which is the reverse of this
        // method's order.
        return hiJobTempCustomMapper.insertBatch(hiJobTmpList, jobId);
    }

    public ResultResponse<?> tree(Long id) {

        HiJob hiJob = hiJobService.selectByPrimaryKey(id);
        // hiJob is dereferenced without a check, so an unknown id fails here before any tree is
        // built.
        List<HiJobTmpVo> objectList = hiJobTempCustomMapper.selectAll(hiJob.getId());


        // When the job has no rows, a success with no data is returned.
        if (CollectionUtil.isEmpty(objectList)) return ResultResponse.success();
        //备份任务相关树
        if (hiJob.getJobBackup()) {

            // For the SERVER way, four separate trees are built from the same rows: databases
            // only, databases with users, databases with schemas, and databases with schemas and
            // tables.
            if (hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())) {

                //数据库目录树
                List<TreeNode> dbTree = new ArrayList<>();
                //用户目录树
                List<TreeNode> userTree = new ArrayList<>();
                //模式树
                List<TreeNode> schemaTree = new ArrayList<>();
                //表树
                List<TreeNode> tableTree = new ArrayList<>();

                // Each row is placed only in the trees it belongs to. A database row goes into all
                // four lists and a schema row into two, so clones are used to give every tree its
                // own node instance and keep children attached in one tree out of another.
                objectList.forEach(jobTmpVo -> {
                    TreeNode node = new TreeNode();
                    node.setId(String.valueOf(jobTmpVo.getId()));
                    node.setParentId(String.valueOf(jobTmpVo.getParentId()));
                    if (jobTmpVo.getType().equals(BackupEnum.JobTmpType.DATABASE.getCode())) {
                        node.setName(jobTmpVo.getObjectName());
                        dbTree.add(ObjectUtils.clone(node, TreeNode.class));
                        userTree.add(ObjectUtils.clone(node, TreeNode.class));
                        schemaTree.add(ObjectUtils.clone(node, TreeNode.class));
                        tableTree.add(node);
                    } else if (jobTmpVo.getType().equals(BackupEnum.JobTmpType.USER.getCode())) {
                        node.setName(jobTmpVo.getObjectName());
                        userTree.add(ObjectUtils.clone(node, TreeNode.class));

                    } else if (jobTmpVo.getType().equals(BackupEnum.JobTmpType.SCHEMA.getCode())) {
                        node.setName(jobTmpVo.getObjectName());
                        schemaTree.add(ObjectUtils.clone(node, TreeNode.class));
                        tableTree.add(node);
                    } else {
                        node.setName(jobTmpVo.getObjectName());
                        tableTree.add(node);
                    }
                });

                // Databases without users are dropped. If two databases are stored and only one
                // has users, userTree keeps just that one.
                List<TreeNode> userNodeList = TreeHelper.commonTreeList(userTree);
                userNodeList = userNodeList.stream().filter(userNode ->
                        CollectionUtil.isNotEmpty(userNode.getChildren())).collect(Collectors.toList());


                List<TreeNode> schemaNodeList = TreeHelper.commonTreeList(schemaTree);
                schemaNodeList = schemaNodeList.stream().filter(schemaNode ->
                        CollectionUtil.isNotEmpty(schemaNode.getChildren())).collect(Collectors.toList());

                // The table tree is pruned in two passes: first the schemas with no tables are
                // removed from each database, then the databases left with no schemas are removed.
                List<TreeNode> tableNodeList = TreeHelper.commonTreeList(tableTree);
                tableNodeList.forEach(db -> {
                    if (CollectionUtil.isNotEmpty(db.getChildren())) {
                        // Iterating over a copy lets schemas be removed from db.getChildren()
                        // without changing the list that is being walked.
                        List<TreeNode> tmpList = new ArrayList<>(db.getChildren());
                        for (TreeNode treeNode : tmpList) {
                            if (CollectionUtil.isEmpty(treeNode.getChildren())) db.getChildren().remove(treeNode);
                        }
                    }
                });

                tableNodeList = tableNodeList.stream().filter(tableNode ->
                        CollectionUtil.isNotEmpty(tableNode.getChildren())).collect(Collectors.toList());


                LogicBackupTreeVo logicBackupTreeVo = LogicBackupTreeVo.builder()
                        .dbTree(TreeHelper.commonTreeList(dbTree))
                        .userTree(userNodeList)
                        .schemaTree(schemaNodeList)
                        .tableTree(tableNodeList)
                        .build();

                return ResultResponse.success(logicBackupTreeVo);
            } else {
                // For other ways, only the database named in the connection is used, matched
                // case-insensitively. If no row matches, get(0) throws IndexOutOfBoundsException.
                RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(hiJob.getConnectionId());
                HiJobTmpVo dbVo = objectList
                        .stream()
                        .filter(db -> db.getType().equals(BackupEnum.JobTmpType.DATABASE.getCode()) && db.getObjectName().equalsIgnoreCase(raDataSource.getDatabaseName()))
                        .collect(Collectors.toList())
                        .get(0);
                // Only schemas directly under that database are kept. Users and other databases
                // are ignored.
                List<HiJobTmpVo> shemaList = objectList.stream().filter(shema -> shema.getType().equals(BackupEnum.JobTmpType.SCHEMA.getCode())
                        && shema.getParentId().equals(dbVo.getId())
                ).collect(Collectors.toList());

                List<Long> shemaIdList = shemaList.stream().map(HiJobTmpVo::getId).collect(Collectors.toList());
                // The tables are limited to those whose parent is one of the kept schemas.
                List<HiJobTmpVo> tableList = objectList.stream().filter(table -> table.getType().equals(BackupEnum.JobTmpType.TABLE.getCode())
                        && shemaIdList.contains(table.getParentId())
                ).collect(Collectors.toList());
                List<TreeNode> localTree = new ArrayList<>();
                // Schemas and tables are merged into one list for a single tree build. The
                // database row itself is not added to this list.
                shemaList.addAll(tableList);
                shemaList.forEach(shema -> {
                    TreeNode tableNode = TreeNode.builder()
                            .id(String.valueOf(shema.getId()))
                            .parentId(String.valueOf(shema.getParentId()))
                            .tag(shema.getTag())
                            .name(shema.getObjectName())
                            .build();
                    localTree.add(tableNode);
                });
                return ResultResponse.success(TreeHelper.commonTreeList(localTree));
            }

        } else {
            // A non-backup job with the SERVER way gets no tree at all.
            if (hiJob.getWay().equals(BackupEnum.Way.SERVER.getCode())) return ResultResponse.success();
            //对象目录树
            List<TreeNode> nodeList = new ArrayList<>();
            // In every other non-backup case, all rows of every type become nodes, each carrying
            // its tag.
            objectList.forEach(vo -> {
                        TreeNode treeNode = new TreeNode();
                        treeNode.setId(String.valueOf(vo.getId()));
                        treeNode.setParentId(String.valueOf(vo.getParentId()));
                        treeNode.setName(vo.getObjectName());
                        treeNode.setTag(vo.getTag());
                        nodeList.add(treeNode);
                    }
            );
            return ResultResponse.success(TreeHelper.commonTreeList(nodeList));
        }

    }

    public ResultResponse<?> treeSelected(TreeSelected treeSelected) {

        HiJobTmpVo jobTmpVo = new HiJobTmpVo();
        jobTmpVo.setJobId(treeSelected.getJobId());
        jobTmpVo.setTag(true);
        // Finds the rows currently tagged for this job.
        List<HiJobTmpVo> dbTagList = hiJobTmpMapper.select(jobTmpVo);

        if (CollectionUtil.isNotEmpty(dbTagList)) {
            // Clearing the old tags first means the new selection replaces the old one instead of
            // adding to it. If rows {5,6} were tagged and idList is {6,7}, only {6,7} are tagged
            // afterwards.
            hiJobTempCustomMapper.resetTag(treeSelected.getJobId(), dbTagList.stream().map(HiJobTmpVo::getId).collect(Collectors.toList()));
        }

        // Runs even when there were no earlier tags, so the first selection is stored the same way
        // as later ones.
        hiJobTempCustomMapper.setTag(treeSelected.getJobId(), treeSelected.getIdList());
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> tagTable(Long jobId) {

        List<HiJobTmpVo> objectList = hiJobTempCustomMapper.selectAll(jobId);

        // getTag() is unboxed, so a row with a null tag fails this filter with an exception rather
        // than being skipped.
        List<HiJobTmpVo> tagTableList = objectList.stream().filter(jobTmpVo -> jobTmpVo.getTag() && BackupEnum.JobTmpType.TABLE.getCode().equals(jobTmpVo.getType())
        ).collect(Collectors.toList());

        // The parent ids of tagged tables are their schema row ids, which are then used to look up
        // the schema names.
        List<Long> tagSchemaIdList = tagTableList.stream().map(HiJobTmpVo::getParentId).collect(Collectors.toList());
        List<HiJobTmpVo> tagSchemaList = objectList.stream().filter(jobTmpVo -> tagSchemaIdList.contains(jobTmpVo.getId())).collect(Collectors.toList());

        List<HiJobTmpTagTableVO> result = new ArrayList<>();
        tagTableList.forEach(tableRow -> {
            HiJobTmpTagTableVO vo = ObjectUtils.clone(tableRow, HiJobTmpTagTableVO.class);
            // The first schema whose id equals the table's parentId supplies the prefix, so schema
            // "HR" and table "EMP" produce "HR.EMP".
            String shemaName = tagSchemaList.stream().filter(schema -> tableRow.getParentId().equals(schema.getId())).collect(Collectors.toList()).get(0).getObjectName();
            vo.setName(shemaName + "." + tableRow.getObjectName());
            result.add(vo);
        });
        return ResultResponse.success(result);
    }

    /**
     * 更新节点
     */
    public ResultResponse<?> update(HiJobTmpVo hiJobTmpVo) {
        // Because the update is selective, fields left null on hiJobTmpVo keep their stored
        // values.
        hiJobTmpMapper.updateByPrimaryKeySelective(hiJobTmpVo);
        return ResultResponse.success("message", "更新成功");
    }


    @Override
    public List<HiJobTmpVo> selectAll(Long jobId) {
        return hiJobTempCustomMapper.selectAll(jobId);
    }


    //获取数据源中的对象列表
    private List<ObjectNamePojo> listObject(HiJob hiJob) {

        // A missing job and a job with no connectionId are rejected the same way, before any
        // lookup happens.
        if (hiJob == null || Objects.equals(hiJob.getConnectionId(), null)) {
            throw new ServiceException("获取原始信息失败");
        }

        RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(hiJob.getConnectionId());
        // All five connection fields are required. Any empty one stops the call before a pool is
        // requested.
        if (StringUtils.isEmpty(raDataSource.getUrl())
                || StringUtils.isEmpty(raDataSource.getDriver())
                || StringUtils.isEmpty(raDataSource.getUserName())
                || StringUtils.isEmpty(raDataSource.getUserPassword())
                || StringUtils.isEmpty(raDataSource.getDatabaseType())) {
            throw new ServiceException("获取源信息失败");
        }
        try {
            // A pool is taken from DbPoolManager for this data source, and a new metadata service
            // wraps it on every call.
            DataSource dataSource = DbPoolManager.getDbPool(raDataSource);
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            return metaDataService.listObjectName();
        } catch (Exception e) {
            // Any failure while reading metadata is rethrown wrapped in a RuntimeException. The
            // ServiceExceptions above are thrown before this try block and are not wrapped.
            throw new RuntimeException(e);
        }
    }


}
