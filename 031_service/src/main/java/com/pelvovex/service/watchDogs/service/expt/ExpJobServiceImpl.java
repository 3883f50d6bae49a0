/*
 * Manages export jobs: it checks a target path, creates a job row, and fills a per-job table named
 * EXP_JOB_<id> with one row per source schema and one row per source table. Callers then tag
 * objects, configure them, start the job on the shared thread pool and poll its progress. The job
 * row's type holds its state: create writes 0, exec writes 3 and refuses to start while it is 3,
 * and fail and finish write 2 or 1 and push a websocket update. Table rows point at their schema
 * row through PARENT_ID, and getTree and getSchemaList rebuild that hierarchy. Most access goes
 * through the job mapper, but updateExp inserts the per-job rows over plain JDBC into the database
 * set in DataSourceConfig.
 */
package com.pelvovex.service.watchDogs.service.expt;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.entity.TreeNode;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFieldService;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.ExpJobTmp;
import com.pelvovex.service.watchDogs.data.model.ExpLog;
import com.pelvovex.service.watchDogs.data.model.ExpSchemaListVO;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.SaveSettings;
import com.pelvovex.service.watchDogs.data.vo.expt.DispositionVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpJobQuestVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpSpeedVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.expt.ModifySettingsVo;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpJobQuestMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpLogMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.expt.exec.ExpJobRunnable;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * 导出任务
 **/

@Service
public class ExpJobServiceImpl extends GenericServiceImpl<ExpJobQuest, Long, ExpJobQuestMapper> implements ExpJobService {

    private final static Logger log = LoggerFactory.getLogger(ExpJobServiceImpl.class);

    @Autowired
    private ExpJobQuestMapper expJobQuestMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private HoMetaDataService hoMetaDataService;

    @Autowired
    private RaDriverLoadService raDriverLoadService;

    @Autowired
    private ExpLogMapper expLogMapper;

    @Resource
    private RaFieldService raFieldService;

    /**
     * Holds the driver class, URL and credentials of the database that stores the per-job tables.
     * It is set once through the constructor and is read only by updateExp.
     */
    private final DataSourceConfig dataSourceConfig;

    private static String TYPE_EXP = "exp";

    private static String TYPE_PART = "selectexp";

    private static String ARCHIVE = "获取数据库连接";

    private static String WRITE_IN = "写入数据";

    @Autowired
    public ExpJobServiceImpl(DataSourceConfig dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
    }

    /**
     * 返回泛型Mapper的实例
     *
     * @return 返回GenericMapper<ExpJobQuest,Long>子接口的实例
     */
    @Override
    public ExpJobQuestMapper getGenericMapper() {
        // Hands the injected mapper to GenericServiceImpl so its inherited CRUD methods use it. It
        // is the same instance that every method in this class calls directly.
        return expJobQuestMapper;
    }

    /**
     * Picks a path pattern from the os.name property. Windows paths need a drive letter and
     * backslashes, and Linux paths must start with a slash. A path that fails its pattern throws
     * ServiceException instead of returning false. False means the path is well formed but does
     * not exist on disk. On any other system every path returns true unchecked. For example,
     * "exp/out" on Linux throws because it has no leading slash.
     */
    public Boolean checkPath(String path) {
        // 操作系统类型
        String window = "WINDOWS";
        String linux = "LINUX";
        String property = System.getProperty("os.name");
        // Upper-casing lets the contains checks below match the mixed-case name the JVM reports,
        // such as "Linux" becoming "LINUX".
        property = property.toUpperCase();

        if (property.contains(window)) {
            // windows系统
            String regex = "^[a-zA-Z]:\\\\(?:[^\\\\/:*?\"<>|\\r\\n]+\\\\)*[^\\\\/:*?\"<>|\\r\\n]*$";

            if (!path.matches(regex)) {
                throw new ServiceException("路径格式不正确");
            }

            File file = new File(path);

            if (!file.exists()) {
                return false;
            }

            return true;

        } else if (property.contains(linux)) {
            // Unix/Linux系统
            String regex = "^/([^/\\*\\?\\\"\\<\\>\\|]+/)*[^/\\*\\?\\\"\\<\\>\\|]*$";
            if (!path.matches(regex)) {
                throw new ServiceException("路径格式不正确");
            }

            File file = new File(path);

            if (!file.exists()) {
                return false;
            }

            return true;

        } else {
            return true;
        }
    }

    /**
     * Rolls back mapper writes made in this call when any exception escapes, including the
     * RuntimeException that updateExp throws.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> create(ExpJobQuestVO expJobQuestVO) {
        // Runs before any branch, so both the update path and the insert path reject a malformed
        // path by exception and a missing directory by a failed response.
        Boolean pathExists = checkPath(expJobQuestVO.getFile());

        if (!pathExists) {
            return ResultResponse.failed("指定的路径不存在");
        }
        // With an id, the job is treated as an edit. Non-null fields are copied over the row, the
        // goal path is rewritten, and the reloaded row is returned. This branch skips the name and
        // duplicate checks and does not rebuild the per-job table.
        if (expJobQuestVO.getId() != null) {
            expJobQuestVO.setTaskname(expJobQuestVO.getJobName());
            expJobQuestVO.setGoalPath(expJobQuestVO.getFile());
            ExpJobQuest expJobQuest = new ExpJobQuest();
            BeanUtils.copyProperties(expJobQuestVO, expJobQuest);
            expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);
            expJobQuestMapper.updataPath(expJobQuest.getGoalPath(), expJobQuest.getId());
            return ResultResponse.success(expJobQuestMapper.selectByPrimaryKey(expJobQuestVO.getId()));
        }

        expJobQuestVO.setGoalPath(expJobQuestVO.getFile());
        expJobQuestVO.setTaskname(expJobQuestVO.getJobName());

        if (expJobQuestVO.getJobName() != null && !expJobQuestVO.getJobName().isEmpty()) {
            ExpJobQuest expJobQuest = new ExpJobQuest();
            expJobQuest.setTaskname(expJobQuestVO.getTaskname());
            // Duplicate names are checked only among jobs with the same creator, taken from the
            // current thread's user.
            expJobQuest.setCreateId(UserThreadLocal.get());

            List<ExpJobQuest> expJobQuestList = expJobQuestMapper.select(expJobQuest);

            // Only a null-id request reaches this point, so a match whose id is not null is
            // reported as a duplicate name. The plain success return is reached only when the
            // matching row itself has a null id.
            if (!(expJobQuestList == null || expJobQuestList.isEmpty())){
                if (!Objects.equals(expJobQuestList.get(0).getId(), expJobQuestVO.getId())) {
                    return ResultResponse.failed("该名称任务已经存在");
                }
                return ResultResponse.success();
            }


            expJobQuest = new ExpJobQuest();
            BeanUtils.copyProperties(expJobQuestVO, expJobQuest);
            expJobQuest.setCreationTime(new Date(System.currentTimeMillis()));
            RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(expJobQuest.getSourceConnectionId());
            // Shows the source connection's name on the job as its source path.
            expJobQuest.setSourcePath(raDataSource.getConnectionName());
            // Type 0 is the state a new job starts in. speed reports 0 percent for it.
            expJobQuest.setType(0);
            // The lines below call getId, so they rely on this insert writing the generated key
            // back into expJobQuest.
            expJobQuestMapper.insertSelective(expJobQuest);

            // The per-job table has to exist and have its key before updateExp inserts into it.
            // Reordering these calls would make those inserts fail.
            expJobQuestMapper.createTable(expJobQuest.getId());
            expJobQuestMapper.alterPK(expJobQuest.getId());
            updateExp(expJobQuest);

            // Rewrites the goal path after the per-job rows exist, the same way the edit branch
            // does.
            expJobQuestMapper.updataPath(expJobQuest.getGoalPath(), expJobQuest.getId());
            return ResultResponse.success(expJobQuest);
        } else {
            return ResultResponse.failed("名称不能为空");
        }

    }

    /**
     * 更新导出任务
     *
     * @param expJobQuest 对象
     */
    public void updateExp(ExpJobQuest expJobQuest) {
        // Rejects a missing job or a job without a source connection before any lookup is made.
        if (ObjectUtils.isEmpty(expJobQuest) || Objects.equals(expJobQuest.getSourceConnectionId(), null)) {
            throw new ServiceException("获取原始信息失败");
        }
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(expJobQuest.getSourceConnectionId());
        // All five connection settings must be non-empty. Otherwise no pool is opened and the call
        // throws "获取源信息失败".
        if (!StringUtils.isEmpty(raDataSource.getUrl()) && !StringUtils.isEmpty(raDataSource.getDriver()) && !StringUtils.isEmpty(raDataSource.getUserName()) && !StringUtils.isEmpty(raDataSource.getUserPassword()) && !StringUtils.isEmpty(raDataSource.getDatabaseType())) {
            try {
                DataSource dataSource = DbPoolManager.getDbPool(raDataSource);
                HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
                // Each key of this map is a schema name and its value lists that schema's tables.
                // The loop writes one schema row and then that schema's table rows. For example,
                // schema A with 2 tables and schema B with 1 table give 2 schema rows and 3 table
                // rows.
                HashMap<String, List<TableCommentPojo>> tableHashMap = metaDataService.getTables();
                for (String key : tableHashMap.keySet()) {
                    List<ExpJobTmp> sourceJobTempList = new ArrayList<>();


                    String tableName = "EXP_JOB_" + expJobQuest.getId().toString();

                    ProductTypeEnum supportDbType = ProductTypeEnum.XUGUDB;

                    // Resolves the driver file for the per-job database from its enum type and the
                    // fixed version label. Its absolute path goes to the pool below.
                    File driverVersionFile = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), "xugu-12.1");
                    String driverPath = driverVersionFile.getAbsolutePath();

                    // This pool points at the database from DataSourceConfig, not at the source
                    // connection. The per-job table lives there.
                    DataSource baseDataSource = DbPoolManager.getDbPool(
                            driverPath,
                            dataSourceConfig.getDriverClassName(),
                            dataSourceConfig.getUrl(),
                            dataSourceConfig.getUsername(),
                            dataSourceConfig.getPassword(),
                            ProductTypeEnum.XUGUDB.getType(),
                            ProductTypeEnum.XUGUDB.getVersion()
                    );


                    String schemaInsertSql = "INSERT INTO "+tableName+" (SRC_SCHEMA_NAME, SRC_OBJECT_NAME,GOAL_PATH,TAG,EXP_SCHEMA_NAME) VALUES (?,?,?,?,?);";

                    try (Connection conn = baseDataSource.getConnection();
                         PreparedStatement statement = conn.prepareStatement(schemaInsertSql)) {

                        String s = "CREATE SCHEMA "+key+";";
                        // The schema row leaves PARENT_ID unset, which marks it as a schema row
                        // for getTree and getSchemaList. Its export schema name starts out equal
                        // to the source schema name.
                        statement.setString(1, key);
                        statement.setString(2, null);
                        statement.setString(3, expJobQuest.getGoalPath());
                        statement.setBoolean(4,false);
                        statement.setString(5,key);

                        statement.addBatch();

                        statement.executeBatch();

                    } catch (SQLException e){
                        throw new RuntimeException(e);
                    }

                    // Stays 0 if the lookup below finds no row or fails. A failure there is only
                    // printed, so the table rows would then get parent id 0.
                    Long resultId = 0L;

                    // Runs before this schema's table rows are inserted. Those rows carry the same
                    // SRC_SCHEMA_NAME, so only the schema row can match at this point. If several
                    // rows matched, the loop would keep the last one.
                    String queryId = "SELECT id FROM  " +tableName+ " where SRC_SCHEMA_NAME = ?";
                    try (Connection conn = baseDataSource.getConnection();
                         PreparedStatement idStatement = conn.prepareStatement(queryId)) {
                        idStatement.setString(1, key);
                        try (ResultSet rs = idStatement.executeQuery()) {
                            while (rs.next()) {
                                resultId = rs.getLong("id");
                            }

                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }



                    List<TableCommentPojo> table = tableHashMap.get(key);
                    for (TableCommentPojo tableCommentPojo : table) {
                        ExpJobTmp expJobTmp = new ExpJobTmp();
                        // Links each table row to the schema row found above, so getTree can nest
                        // it under that schema.
                        expJobTmp.setParentId(resultId);
                        expJobTmp.setSrcSchemaName(key);
                        expJobTmp.setSrcObjectName(tableCommentPojo.getTableName());
                        expJobTmp.setTag(false);

                        sourceJobTempList.add(expJobTmp);
                    }

                       String insertSql = "INSERT INTO "+tableName+" (PARENT_ID, SRC_SCHEMA_NAME, SRC_OBJECT_NAME,GOAL_PATH,TAG,EXP_SCHEMA_NAME,EXP_OBJECT_NAME,STATUS,EXP_MODE) VALUES (?,?,?,?,?,?,?,?,?);";

                    try (Connection conn = baseDataSource.getConnection();
                         PreparedStatement statement = conn.prepareStatement(insertSql)) {
                        for(int i = 0 ; i < sourceJobTempList.size(); i++){
                            statement.setLong(1, sourceJobTempList.get(i).getParentId());
                            statement.setString(2, sourceJobTempList.get(i).getSrcSchemaName());
                            statement.setString(3, sourceJobTempList.get(i).getSrcObjectName());
                            statement.setString(4, sourceJobTempList.get(i).getGoalPath());
                            statement.setBoolean(5,sourceJobTempList.get(i).getTag());
                            // The export schema and object names start as copies of the source
                            // names. STATUS and EXP_MODE both start at 0.
                            statement.setString(6, sourceJobTempList.get(i).getSrcSchemaName());
                            statement.setString(7, sourceJobTempList.get(i).getSrcObjectName());
                            statement.setInt(8, 0);
                            statement.setInt(9, 0);

                            statement.addBatch();
                            // Sends the batch every 800 rows to keep it bounded. With 1700 tables,
                            // batches go out at 800 and 1600, and the final executeBatch sends the
                            // remaining 100.
                            if ((i + 1) % 800 == 0) {
                                statement.executeBatch();
                            }
                        }
                        statement.executeBatch();
                    } catch (SQLException e){
                        throw new RuntimeException(e);
                    }

                }
            } catch (Exception e) {
                // Any failure inside, including the RuntimeExceptions thrown by the inner blocks,
                // is wrapped once more. The caller therefore sees a RuntimeException rather than
                // the SQLException.
                throw new RuntimeException(e);
            }
        }else{
            throw new ServiceException("获取源信息失败");
        }
    }

    /**
     * 获取导出hierarchy
     *
     * @param id 对象
     */
    public ResultResponse<?> getTree(Long id) {
        // Every row of the per-job table is read. Schema rows have a null parent id, and table
        // rows carry their schema row's id.
        List<ExpJobTmp> expJobTmpList = expJobQuestMapper.selectAll(id);
        if (CollectionUtil.isEmpty(expJobTmpList)) {
            return ResultResponse.success();
        }
        List<TreeNode> treeNodeList = new ArrayList<>();
        // Schema rows get a node named after the schema. The loop below adds a second node with
        // the same id for them, named by SRC_OBJECT_NAME, which is null for schema rows.
        expJobTmpList.stream()
                .filter(i -> Objects.equals(i.getParentId(), null))
                .forEach(jobTmp -> {
                    // String.valueOf turns a null parent id into the text "null". treeList then
                    // finds no node with that id and treats the node as a root.
                    TreeNode tableNode = TreeNode.builder().id(String.valueOf(jobTmp.getId())).name(jobTmp.getSrcSchemaName()).parentId(String.valueOf(jobTmp.getParentId())).build();
                    treeNodeList.add(tableNode);

                });

        expJobTmpList.forEach(jobTmp -> {
            // Only these nodes carry the tag, so a schema node built in the first pass has no tag
            // set.
            TreeNode treeNode1 = TreeNode.builder().id(String.valueOf(jobTmp.getId()))
                    .name(jobTmp.getSrcObjectName())
                    .parentId(String.valueOf(jobTmp.getParentId()))
                    .tag(jobTmp.getTag())
                    .build();
            treeNodeList.add(treeNode1);
        });

        // treeList removes every node it places from treeNodeList. Only the returned roots should
        // be used afterwards.
        List<? extends TreeNode> treeNodes = ExpJobServiceImpl.treeList(treeNodeList);

        // The result is copied into a List<TreeNode> so the loop below can remove entries through
        // a typed iterator.
        List<TreeNode> mutableTreeNodes = new ArrayList<>();
        for (TreeNode node : treeNodes) {
            mutableTreeNodes.add(node);
        }

        // 遍历 treeNodes，移除 parentId 为 "null" 且名称为空的节点
        Iterator<TreeNode> iterator = mutableTreeNodes.iterator();
        // Drops the second node of each schema pair. treeList handed all children to the first
        // node with that id, the one named after the schema. The duplicate is left with an empty
        // child list and a null name.
        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            // 注意：parentId 是 String 类型，所以我们需要检查其字符串表示形式
            if (treeNode.getParentId().equals("null") && treeNode.getName() == null) {
                iterator.remove();
            }
        }


        return ResultResponse.success(mutableTreeNodes);
    }


    /**
     * A node is a root when its parent id is null or when no node in the list has that id. Each
     * call scans the whole list, so treeList costs on the order of n squared. For example, parent
     * id "null" or 0 matches no node and makes a root.
     */
    private static boolean isRootNode(TreeNode node, List<? extends TreeNode> list) {
        if (null == node.getParentId()) {
            return true;
        }
        String parentId = node.getParentId();

        for (TreeNode treeNode : list) {
            if (parentId.equals(treeNode.getId())) {
                return false;
            }
        }
        return true;
    }


    private static void removeList(List<? extends TreeNode> srcList, List<? extends TreeNode> destList) {
        // An empty destList needs no scan of srcList.
        if (destList.size() == 0) {
            return;
        }

        // Removes by id, not by object, so every node sharing a removed id goes, duplicates
        // included. srcList has to be mutable.
        destList.stream().forEach(dest -> srcList.removeIf(e -> e.getId().equals(dest.getId())));
    }


    /**
     * Collects the direct children of parentId and removes them from nodes before recursing. This
     * way each node is attached at most once and later scans see a smaller list. The recursion
     * goes as deep as the tree.
     */
    private static List<TreeNode> getChildList(String parentId, List<? extends TreeNode> nodes) {

        List<TreeNode> childList = new LinkedList<>();
        for (TreeNode n : nodes) {
            if (parentId.equals(n.getParentId())) {
                childList.add(n);
            }
        }

        removeList(nodes, childList);
        for (TreeNode childNode : childList) {
            // Runs after the removal above, so a child cannot find itself or its siblings again as
            // descendants.
            childNode.setChildren(getChildList(childNode.getId(), nodes));
        }
        return childList;
    }


    /**
     * Roots are all found against the full list before anything is removed, and only then do they
     * get their children. When it returns, the input list keeps only nodes that no root reaches,
     * such as nodes in a parent cycle. The input must be mutable.
     */
    public static List<? extends TreeNode> treeList(List<? extends TreeNode> list) {
        List<TreeNode> rootList = new LinkedList<>();
        for (TreeNode treeNode : list) {
            if (isRootNode(treeNode, list)) {
                rootList.add(treeNode);
            }
        }

        removeList(list, rootList);
        for (TreeNode treeNode : rootList) {
            treeNode.setChildren(getChildList(treeNode.getId(), list));
        }
        return rootList;
    }

    /**
     * 更新导出任务对象信息
     *
     * @param expUpdateVO 对象
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> update(ExpUpdateVO expUpdateVO) {
        // A missing job ends with an empty success and changes nothing.
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(expUpdateVO.getId());
        if (ObjectUtil.isEmpty(expJobQuest)) {
            return ResultResponse.success();
        }
        // The rows returned here are treated as the current selection, and the code makes it match
        // the exptId list. Listed ids that were not requested get resetTag, and requested ids that
        // are not listed get setTag. For example, current {1,2,3} and requested {2,4} reset 1 and
        // 3 and set 4.
        List<ExpJobTmp> expJobTmpList = expJobQuestMapper.selectExpTage(expUpdateVO.getId());
        if (CollectionUtil.isNotEmpty(expJobTmpList)) {
            List<ExpJobTmp> collect = expJobTmpList.stream()
                    .filter(i -> !expUpdateVO.getExptId().contains(i.getId()))
                    .collect(Collectors.toList());
            List<Long> list = collect.stream().map(ExpJobTmp::getId).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(list)) {
                // Ids go to the mapper in chunks of 1000, so a list of 2500 ids makes three calls
                // with 1000, 1000 and 500 ids.
                List<List<Long>> idList = Lists.partition(list, 1000);
                for (List<Long> ids : idList) {
                    expJobQuestMapper.resetTag(expJobQuest.getId(), ids);
                }
            }

            List<Long> longs = expUpdateVO.getExptId().stream()
                    .filter(i -> !expJobTmpList.stream().map(ExpJobTmp::getId).collect(Collectors.toList()).contains(i))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(longs)) {
                List<List<Long>> idList = Lists.partition(longs, 1000);
                for (List<Long> ids : idList) {
                    expJobQuestMapper.setTag(expJobQuest.getId(), ids);
                }
            }


        } else {
            // When nothing is currently returned, every requested id is tagged in chunks of 1000.
            List<List<Long>> idList = Lists.partition(expUpdateVO.getExptId(), 1000);
            for (List<Long> ids : idList) {
                expJobQuestMapper.setTag(expJobQuest.getId(), ids);
            }

        }
        return ResultResponse.success(expJobQuest);
    }

    /**
     * 获取导出对象Schema数目
     *
     * @param id 对象
     */
    public ResultResponse<?> getSchemaList(Long id) {
        // An unknown job gives a failed response instead of an empty list.
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(id);
        if (ObjectUtil.isEmpty(expJobQuest)) {
            return ResultResponse.failed("没有找到该任务");
        }
        ArrayList<ExpSchemaListVO> schemaListVOList = new ArrayList<>();

        List<ExpJobTmp> allList = expJobQuestMapper.selectAll(id);
        List<ExpJobTmp> tagList = allList.stream()
                .filter(i -> i.getTag().equals(true))
                .collect(Collectors.toList());
        HashMap<Long, ExpJobTmp> schemaMap = new HashMap<>();
        // A tagged table row contributes its parent schema row, and a tagged parentless row
        // contributes itself. Keying by schema id keeps each schema once. A tagged row whose
        // parent id matches no row is dropped.
        tagList.forEach(jobTmp -> {
            if (jobTmp.getParentId() != null) {
                List<ExpJobTmp> tmpList = allList.stream()
                        .filter(jobTmp11 -> Objects.equals(jobTmp11.getId(), jobTmp.getParentId()))
                        .collect(Collectors.toList());
                if (!tmpList.isEmpty()) {
                    schemaMap.put(jobTmp.getParentId(), tmpList.get(0));
                }
            } else {
                schemaMap.put(jobTmp.getId(), jobTmp);
            }
        });
        List<ExpJobTmp> schemaList = new ArrayList<>(schemaMap.values());
        // For schema 10 with tables 11, 12 and 13, of which 11 and 13 are tagged, the result has
        // objectCount 3 and tagCount 2. The output follows HashMap order, which is not sorted.
        schemaList.forEach(schema -> {
            long objectCount = allList.stream()
                    .filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId()))
                    .count();
            long tagCount = tagList.stream()
                    .filter(jobTmp -> Objects.equals(jobTmp.getParentId(), schema.getId()))
                    .count();
            ExpSchemaListVO schemaListVO = new ExpSchemaListVO();
            BeanUtils.copyProperties(schema, schemaListVO);
            schemaListVO.setObjectCount(objectCount);
            schemaListVO.setTagCount(tagCount);
            schemaListVOList.add(schemaListVO);
        });
        return ResultResponse.success(schemaListVOList);
    }

    /**
     * 获取导出中对象List
     *
     * @param id 对象
     */
    public ResultResponse<?> getJobTmpList(Integer pageNum, Integer pageSize, String column, String order, Long id, Long expId) {
        // The sort column, order, job id and expId go in under these keys for the mapper query.
        // PageResult then pages the list it returns.
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        queryMap.put("id", id);
        queryMap.put("expId", expId);
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, expJobQuestMapper.getJobTmpList(queryMap)));
    }

    /**
     * 配置导出对象
     *
     * @param dispositionVO 对象
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> disposition(DispositionVO dispositionVO) {
        // Any expMode other than 0 needs an SQL text. This check runs before the id checks.
        if (dispositionVO.getExpMode() != 0 && StringUtils.isEmpty(dispositionVO.getExpSql())) {
            return ResultResponse.failed("SQL导出模式下SQL不能为空");
        }
        if (ObjectUtil.isEmpty(dispositionVO.getId())) {
            return ResultResponse.failed("获取信息失败");
        }
        // An identification of 0 updates by objId. Any other value, including null, updates by
        // expId. Each path needs its own id.
        if (Objects.equals(dispositionVO.getIdentification(), 0)) {
            if (ObjectUtil.isEmpty(dispositionVO.getObjId())) {
                return ResultResponse.failed("获取信息失败");
            }
            expJobQuestMapper.updateByObjId(dispositionVO);
        } else {
            if (ObjectUtil.isEmpty(dispositionVO.getExpId())) {
                return ResultResponse.failed("获取信息失败");
            }
            expJobQuestMapper.updateByExpId(dispositionVO);
        }
        return ResultResponse.success();
    }

    /**
     * 应用根据按钮更改字段值
     *
     * @param modifySettingsVo 对象
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> modifySettings(ModifySettingsVo modifySettingsVo) {
        // The buttonType is compared as a string. "1" needs only a schema name and "2" needs only
        // an object name. Any other value, null included, needs both names and goes to updataAll.
        if (ObjectUtil.isEmpty(modifySettingsVo.getId())) {
            return ResultResponse.failed("获取信息失败");
        }
        if ("1".equals(modifySettingsVo.getButtonType())) {
            if (StringUtils.isEmpty(modifySettingsVo.getExpSchemaName())) {
                return ResultResponse.failed("模式名不能为空");
            }
            expJobQuestMapper.updateForSch(modifySettingsVo);
        } else if ("2".equals(modifySettingsVo.getButtonType())) {
            if (StringUtils.isEmpty(modifySettingsVo.getExpObjectName())) {
                return ResultResponse.failed("对象名不能为空");
            }
            expJobQuestMapper.updateForObj(modifySettingsVo);
        } else {
            if (StringUtils.isEmpty(modifySettingsVo.getExpSchemaName())) {
                return ResultResponse.failed("模式名不能为空");
            }
            if (StringUtils.isEmpty(modifySettingsVo.getExpObjectName())) {
                return ResultResponse.failed("对象名不能为空");
            }
            expJobQuestMapper.updataAll(modifySettingsVo);
        }
        return ResultResponse.success();
    }

    /**
     * 获取导出对象列表
     *
     * @param id 对象
     */
    public ResultResponse<?> getExpList(Long id, Integer pageNum, Integer pageSize, String column, String order, String keyWord) {
        String type = "";
        String name = "";
        // The keyword is read as "type,name", for example "table,ORDERS". Text with no comma
        // leaves both filters empty, and any part after the second is ignored.
        if (StringUtils.isNotBlank(keyWord) && keyWord.split(",").length > 1) {
            type = keyWord.split(",")[0];
            name = keyWord.split(",")[1];
        }

        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, expJobQuestMapper.getExpList(id, column, order, type, name)));
    }

    /**
     * 模式设置保存任务获取数据
     */
    public ResultResponse<?> saveData(Long id) {
        expJobQuestMapper.selectAll(id);

        return null;
    }


    /**
     * 执行任务
     */
    public synchronized ResultResponse<?> exec(Long sourceConnectionId, Long id, Long objId) {

        // The method is synchronized on this service instance. That keeps two calls on the
        // instance from both seeing the job as not running and both submitting it.
        if (running(id)) {
            return ResultResponse.failed("正在运行中");
        }


        ExpJobQuest expJobQuest = new ExpJobQuest();

        expJobQuest.setId(id);
        // Type 3 marks the job as running, which makes later exec calls refuse it until fail or
        // finish writes 2 or 1.
        expJobQuest.setType(3);
        expJobQuest.setExecutionStartTime(new Date());

        expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);


        // The work runs on the shared pool with the job id and objId, and the call returns at
        // once. The objId is also what finish later uses to choose its rows.
        ExpJobRunnable task = new ExpJobRunnable(id, objId);
        ThreadMainPool.submit(task);

        return ResultResponse.success("message","开始执行！");
    }

    /**
     * 任务状态列表
     */
    public ResultResponse<?> getExpJobList(Integer feature, Integer pageNum, Integer pageSize,
                                           String column, String order, String keyWord) {
        String type = "";
        String name = "";
        if (StringUtils.isNotBlank(keyWord) && keyWord.split(",").length > 1) {
            type = keyWord.split(",")[0];
            name = keyWord.split(",")[1];
        }
        List<ExpJobQuest> expJobQuestList = expJobQuestMapper.getExpJobList(feature, column, order, type, name);
        if (CollectionUtil.isNotEmpty(expJobQuestList)) {
            expJobQuestList.forEach(expJobQuest -> {
                // Type 10 is set only on the returned objects and is never saved. Feature 0 checks
                // the source path and feature 1 checks the goal path.
                if (feature == 0){
                    if(StringUtils.isEmpty(expJobQuest.getSourcePath())){expJobQuest.setType(10);}
                }
                if (feature == 1){
                    if (StringUtils.isEmpty(expJobQuest.getGoalPath())){expJobQuest.setType(10);}

                }
            });
        }
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, expJobQuestList));
    }

    /**
     * 删除任务
     */
    public ResultResponse<?> delete(List<Long> ids) {
        // The job rows are deleted before this returns. The per-job tables are dropped later on
        // the pool, so a drop failure never reaches this caller.
        expJobQuestMapper.deleteByIds(ids);

        CompletableFuture.runAsync(() -> dropJobTables(ids), ThreadMainPool.getPool());
        return ResultResponse.success();
    }

    private void dropJobTables(List<Long> ids) {
        // Drops both tables for each id in order. An exception on one id stops the ids after it.
        ids.forEach(i -> {
            expJobQuestMapper.dropExpTable(i);
            expJobQuestMapper.dropImpTable(i);
        });
    }

    public ResultResponse<?> get(Long id) {
        return ResultResponse.success(expJobQuestMapper.selectById(id));
    }

    public ResultResponse<?> getTmpTaskList(Long objId, Long id) {
        return ResultResponse.failed();
    }

    public ResultResponse<?> getDetails(Long id, Long objId) {
        ExpJobTmp details = expJobQuestMapper.getDetails(id, objId);
        // The path shown is the goal path joined with schema.object. For example, "/data/out",
        // "SALES" and "ORDERS" give "/data/out/SALES.ORDERS".
        details.setShowPath(details.getGoalPath() + "/" + details.getExpSchemaName() + "." + details.getExpObjectName());
        return ResultResponse.success(details);
    }

    public ResultResponse<?> saveSettings(SaveSettings saveSettings) {
        expJobQuestMapper.saveData(saveSettings);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> speed(Long id) {
        ExpSpeedVO expSpeedVO = new ExpSpeedVO();

        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(id);

        expSpeedVO.setStatus(expJobQuest.getType());
        expSpeedVO.setSpeed(0);

        // Types 1 and 2 show 100 and type 0 shows 0. Any other type, such as 3 while running, is
        // measured from the rows findExpTag returns.
        if (expJobQuest.getType() == 1 || expJobQuest.getType() == 2) {
            expSpeedVO.setSpeed(100);
        } else if (expJobQuest.getType() == 0){
            expSpeedVO.setSpeed(0);
        } else {
            List<ExpJobTmp> expJobTmps = expJobQuestMapper.findExpTag(id);
            if (CollectionUtil.isNotEmpty(expJobTmps)) {
                double count = expJobTmps.size();
                double countFinished = expJobTmps.stream()
                        .filter(jobTmp -> jobTmp.getStatus() == 1 || jobTmp.getStatus() == 2)
                        .count();

                // The cast drops the fraction, so 3 finished rows out of 8 give 37.5 and report
                // 37. An empty row list leaves the speed at 0.
                Integer speed = (int) (countFinished / count * 100);

                expSpeedVO.setSpeed(speed);
            }
        }
        return ResultResponse.success(expSpeedVO);
    }

    @Override
    public List<ExpJobTmp> selectTage(Long id) {
        return expJobQuestMapper.selectTage(id);
    }

    @Override
    public ExpJobTmp selectOneById(Long id, Long objId) {
        return expJobQuestMapper.selectOneById(id, objId);
    }

    @Override
    public void updateExpTmpStatus(Long id, Long objId, Integer status) {
        expJobQuestMapper.updateExpTmpStatus(id, objId, status);
    }

    @Override
    public void updateImpTmpStatus(Long id, Long objId, Integer status) {
        expJobQuestMapper.updateImpTmpStatus(id, objId, status);
    }

    public boolean running(Long jobId){
        ExpJobQuest expJobQuest = expJobQuestMapper.selectByPrimaryKey(jobId);
        // True only while the stored type is 3, the value exec writes.
        return 3 == expJobQuest.getType();
    }


    @Override
    public void fail(Long id) {
        ExpJobQuest expJobQuest = new ExpJobQuest();

        expJobQuest.setExecutionEndTime(new Date());
        expJobQuest.setId(id);
        // Type 2 is also what finish writes when a row did not succeed. The websocket push sends
        // 100 with that same status.
        expJobQuest.setType(2);

        expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);
        WebSocketUtils.pushExpJobTaskSpeed(id, 100, 2);
    }

    @Override
    public void finish(Long id, Long objId) {
        ExpJobQuest expJobQuest = new ExpJobQuest();

        expJobQuest.setExecutionEndTime(new Date());
        expJobQuest.setId(id);

        List<ExpJobTmp> expJobTmpList = new ArrayList<>();

        // A null objId checks every row selectTage returns. Otherwise only the row for that object
        // is checked.
        if (objId == null) {
            expJobTmpList = expJobQuestMapper.selectTage(id);
        } else {
            expJobTmpList = expJobQuestMapper.selectTagOne(id, objId);
        }

        List<Integer> statusList = expJobTmpList.stream()
                .map(ExpJobTmp::getStatus)
                .collect(Collectors.toList());

        // Status 0 and status 1 both count as success here. With statuses [1,1,2], two out of
        // three succeed, so the job gets type 2.
        long successCount = statusList.stream()
                .filter(status -> status == 1 || status == 0)
                .count();

        // No rows at all count as success and give type 1.
        if (!statusList.isEmpty() && statusList.size() != successCount) {
            expJobQuest.setType(2);
        }else {
            expJobQuest.setType(1);
        }

        expJobQuestMapper.updateByPrimaryKeySelective(expJobQuest);
        WebSocketUtils.pushExpJobTaskSpeed(id, 100, expJobQuest.getType());
    }



    @Override
    public boolean checkStatusByLog(Long id, Long objId) {
        List<ExpLog> expLogList = expLogMapper.selectByJobAndObjId(id,objId);

        // An object with no log rows passes.
        if (expLogList == null || expLogList.isEmpty()) {
            return true;
        }

        List<ExpLog> debugLogList = expLogList.stream()
                .filter(expLog -> "DEBUG".equals(expLog.getLevel()))
                .collect(Collectors.toList());

        // Finds the newest DEBUG log. Among equal times, the first one in list order is kept. Only
        // logs strictly later than it are checked, so a log with the same time is skipped.
        if (!debugLogList.isEmpty()) {
            ExpLog lastDebugLog = debugLogList.get(0);
            for (ExpLog taskLog : debugLogList) {
                if (lastDebugLog.getCreateTime().before(taskLog.getCreateTime())) {
                    lastDebugLog = taskLog;
                }
            }
            // 只检查最后一条 DEBUG 日志之后的日志
            ExpLog finalLastDebugLog = lastDebugLog;
            expLogList = expLogList.stream()
                    .filter(expLog -> expLog.getCreateTime().after(finalLastDebugLog.getCreateTime()))
                    .collect(Collectors.toList());
        }

        // For example, ERROR at 10:00, DEBUG at 10:05 and INFO at 10:06 leave only the INFO log,
        // so the check returns true.
        return expLogList.stream().noneMatch(expLog -> "ERROR".equals(expLog.getLevel()));
    }

}
