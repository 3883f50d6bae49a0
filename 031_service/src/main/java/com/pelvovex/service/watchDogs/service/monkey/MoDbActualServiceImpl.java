/*
 * Manages database instances (MoDbActual rows) and their nodes (MoDbActualDetail rows) for the
 * monitoring service: create, update, delete, paged listing, and start and stop across all nodes.
 * Writes go through the generic mapper base class and the detail service, and the methods that
 * change several tables run in one transaction. Status comes from two sources: live port checks
 * over SSH (status) or the stored per-node status codes (getActualStatus, checkStatus). Node-level
 * work such as starting exporters and validating a node is passed to MoDbActualDetailService,
 * while whole-database start and shutdown go through SSH sessions and a pooled JDBC connection. A
 * static per-user cache of SSH sessions backs the interactive script methods, and endExecuteScript
 * must be called to close them.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoMetricService;
import com.pelvovex.service.watchDogs.contract.monkey.MoProjectService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.SysMonitorProService;
import com.pelvovex.service.watchDogs.data.co.ActualCO;
import com.pelvovex.service.watchDogs.data.model.MoDBScript;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoProject;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.data.vo.monkey.ResourceActionTypeEnumVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualEnumVo;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualLogListReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualLogQueryVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.ActualUpdateNameVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.DBActualDetailVo;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.DBActualPageVo;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailListReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualLiatVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.CurrentNodeVO;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDBScriptMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaUserMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.monkey.metric.MoMetricJob;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * @describe 实例
 */

@Service
public class MoDbActualServiceImpl extends GenericServiceImpl<MoDbActual, Long, MoDbActualMapper> implements MoDbActualService {

    private static final Logger LOG = LoggerFactory.getLogger(MoDbActualServiceImpl.class);

    /**
     * SSH sessions for interactive scripts, keyed first by user id and then by resource id, so
     * each user has at most one open session per resource. The map is static and so shared by
     * every instance of this class; getSSHService and endExecuteScript both synchronize on the map
     * object itself, and any new code that reads or changes it should do the same.
     */
    private static Map<Long, Map<Long, SshService>> sshServiceMap = new HashMap<>();

    @Autowired
    private MoDbActualMapper moDbActualMapper;

    @Autowired
    private MoDbActualCustomMapper moDbActualCustomMapper;

    @Autowired
    private MoDbActualDetailService actualDetailService;

    @Autowired
    private MoResourceService resourceService;

    @Autowired
    private RaDataSourceService raDataSourceService;

    @Autowired
    private MoDBScriptMapper moDBScriptMapper;

    @Autowired
    private RaUserMapper raUserMapper;

    @Resource
    private RaConfigMapper raConfigMapper;

    @Autowired
    private SysMonitorProService sysMonitorProService;

    @Resource
    private MoDbCmService moDbCmService;

    @Resource
    private MoProjectService moProjectService;


    @Override
    public MoDbActualMapper getGenericMapper() {
        return moDbActualMapper;
    }

    /**
     * @param co 实例参数
     * @return 创建结果
     * @describe 创建实例
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> create(ActualCO co) {
        // A request with no nodes is rejected before anything is written, so every instance this
        // method creates has at least one detail row.
        if (CollectionUtil.isEmpty(co.getDetailVoList())) {
            throw new ServiceException("实例名称已存在");
        }
        MoDbActual actual = new MoDbActual();
        actual.setName(co.getName());
        actual.setProjectId(co.getProjectId());
        // The duplicate-name check is limited to the request's project, so two projects can each
        // hold an instance with the same name.
        if (moDbActualCustomMapper.selectCount(actual) > 0) {
            throw new ServiceException("实例名称已存在");
        }
        // The instance row is inserted first because its generated id is read back from moDbActual
        // and stamped on every node. This needs insertSelective to fill the id on the object it is
        // given.
        MoDbActual moDbActual = ObjectUtils.clone(co, MoDbActual.class);
        insertSelective(moDbActual);
        // Both edition values are read from configuration once and the same values are written to
        // every node. When a config row is missing or empty, the fallback string from the getters
        // is used.
        String clientEdition = getClientEdition();
        String exporterEdition = getExporterEdition();
        List<MoDbActualDetail> detailList = ObjectUtils.clone(co.getDetailVoList(), MoDbActualDetail.class);
        // Node numbers follow the order of the request list, offset by Constant.Number.INT_1. For
        // example, a three-node request gives nodeNum values of 0, 1 and 2 each plus that
        // constant, in list order.
        for (int i = 0; i < detailList.size(); i++) {
            detailList.get(i).setActualId(moDbActual.getId());
            detailList.get(i).setNodeNum(i + Constant.Number.INT_1);
            detailList.get(i).setEdition(clientEdition);
            detailList.get(i).setExporterEdition(exporterEdition);
            actualDetailService.insertSelective(detailList.get(i));
        }
        return ResultResponse.success(moDbActual.getId());
    }

    /**
     * @param ids 实例id
     * @return 删除结果
     * @describe 删除实例
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> delete(List<Long> ids) {
        // Each id is handled on its own: first the node clients, then the node rows, then the
        // dashboard folder, then the instance row and its config. rollbackFor covers every
        // Exception, so a failure in deleteByIds or removeConfig rolls back the database writes
        // for the whole call.
        ids.forEach(id -> {
            MoDbActualDetail detail = new MoDbActualDetail();
            detail.setActualId(id);
            List<MoDbActualDetail> detailList = actualDetailService.select(detail);
            if (CollectionUtil.isNotEmpty(detailList)) {
                for (MoDbActualDetail actualDetail : detailList) {
                    // A failed client removal is only logged. The node rows are still deleted, so
                    // one unreachable node cannot block deleting the instance.
                    ResultResponse<?> response = actualDetailService.deleteClient(actualDetail.getId());
                    if (!response.isSucceeded()) {
                        LOG.error("节点 {} xg-exporter删除失败，msg:{}", actualDetail.getNodeNum(), response.getMsg());
                    }
                }
                actualDetailService.deleteByIds(detailList.stream().map(BaseModel::getId).collect(Collectors.toList()));
            }
            // Dashboard folder errors are caught and logged and are not rethrown. Deleting the
            // instance row and its config still goes ahead.
            try {
                // 删除仪表盘文件夹
                sysMonitorProService.deleteFolder(id);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.error("仪表盘删除失败,msg:" + e.getMessage() + ",trace:" + e.getStackTrace());
            }
            deleteByIds(Collections.singletonList(id));
            moDbCmService.removeConfig(id);
        });
        return ResultResponse.success("message", "删除成功");
    }

    /**
     * @param co 实例参数
     * @return 更新结果
     * @describe 更新实例
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> update(ActualCO co) {
        // The name lookup sets no project, so here a name clashes with any instance in any
        // project, unlike the per-project check in create. A match is allowed only when it is the
        // same instance being updated.
        MoDbActual actual = new MoDbActual();
        actual.setName(co.getName());
        MoDbActual bo = moDbActualCustomMapper.selectOne(actual);
        if (ObjectUtil.isNotEmpty(bo)) {
            if (!bo.getId().equals(co.getId())) {
                return ResultResponse.failed("已存在该名称的实例");
            }
        }
        // Nodes are replaced, not merged: all existing detail rows are deleted, and the request's
        // list is inserted again with node numbers rebuilt from list order. Unlike create, no
        // client or exporter edition is stamped on the new rows.
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(co.getId());
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        if (CollectionUtil.isNotEmpty(detailList)) {
            actualDetailService.deleteByIds(detailList.stream().map(BaseModel::getId).collect(Collectors.toList()));
        }
        detailList = ObjectUtils.clone(co.getDetailVoList(), MoDbActualDetail.class);
        for (int i = 0; i < detailList.size(); i++) {
            MoDbActualDetail de = detailList.get(i);
            de.setActualId(co.getId());
            de.setNodeNum(i + Constant.Number.INT_1);
            actualDetailService.insertSelective(de);
        }
        // The instance row is updated last, with the selective update, and it is all one
        // transaction with the node replacement above.
        MoDbActual moDbActual = ObjectUtils.clone(co, MoDbActual.class);
        updateByPrimaryKeySelective(moDbActual);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * @param pageNum    页数
     * @param pageSize   页容量
     * @param column     排序
     * @param order      排序类型
     * @param columnName 查询字段名
     * @param columnValue  查询字段值
     * @param projectId  项目
     * @param departmentId 部门
     * @return 实例列表
     * @describe 实例列表
     */
    @Override
    public ResultResponse<?> list(Integer pageNum, Integer pageSize, String column, String order, String columnName, String columnValue, Long projectId, Long departmentId) {
        // Picks which projects to query. A non-null department id other than 0 takes priority and
        // expands to every project in that department, and otherwise a single projectId is used.
        // If neither is given, or the department has no projects, the mapper is never called and
        // an empty page is returned.
        List<Long> moProjectList = null;
        if (departmentId != null && departmentId != 0L) {
            MoProject moProject = new MoProject();
            moProject.setDepartmentId(departmentId);
            moProjectList = moProjectService.select(moProject).stream().map(BaseModel::getId).collect(Collectors.toList());
        } else if (projectId != null) {
            moProjectList = new ArrayList<>();
            moProjectList.add(projectId);
        }
        List<DBActualPageVo> list = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(moProjectList)) {
            HashMap<String, Object> queryMap = new HashMap<>();
            queryMap.put("column", column);
            queryMap.put("order", order);
            queryMap.put("columnName", columnName);
            queryMap.put("columnValue", columnValue);
            queryMap.put("projectIds", moProjectList);
            list = moDbActualCustomMapper.list(queryMap);
        }
        if (CollectionUtil.isNotEmpty(list)) {
            // All users are loaded once per call and matched in memory by creator id. Each row
            // must have a non-null createId, because it is unboxed with longValue.
            List<RaUser> userList = raUserMapper.select(new RaUser());
            for (DBActualPageVo dbActualPageVo : list) {
                // A stored status of "0" is kept as it is. Any other value is replaced with one
                // computed from the node status codes by getActualStatus.
                if (!"0".equals(dbActualPageVo.getStatus())) {
                    dbActualPageVo.setStatus(getActualStatus(dbActualPageVo.getId()));
                }
                for (RaUser raUser : userList) {
                    if (raUser.getId().longValue() == dbActualPageVo.getCreateId().longValue()) {
                        dbActualPageVo.setUserName(raUser.getRaUserName());
                        break;
                    }
                }
                MoDbActualDetail detail = new MoDbActualDetail();
                detail.setActualId(dbActualPageVo.getId());
                // The loop stops at the first node that needs an upgrade, so the flag is true if
                // any node needs one. If no node does, the flag ends as false from the last node
                // checked. For an instance with no nodes, the flag is never set.
                for (MoDbActualDetail moDbActualDetail : actualDetailService.select(detail)) {
                    MoResource moResource = resourceService.selectByPrimaryKey(moDbActualDetail.getResourceId());
                    Boolean hasAbleUpgrade = hasAbleUpgrade(moResource, moDbActualDetail.getEdition());
                    dbActualPageVo.setHasAbleUpgrade(hasAbleUpgrade);
                    if (hasAbleUpgrade) {
                        break;
                    }
                }
            }
        }
        // The page is built from the full result list with the requested page number and size.
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, list));
    }

    /**
     * @param id 实例id
     * @return 实例详情
     * @describe 实例详情
     */
    @Override
    public ResultResponse<?> detail(Long id) {
        return ResultResponse.success(moDbActualCustomMapper.queryList(id));
    }

    @Override
    public ResultResponse<?> listEnum() {
        return ResultResponse.success(new ActualEnumVo());
    }

    /**
     * @param id 实例id
     * @return 实例状态
     * @describe 实例状态
     */
    @Override
    public ResultResponse<?> status(Long id) {
        // Computes live status by checking over SSH whether each node's database port is
        // listening. The stored status fields are neither read nor written.
        int status = ResourceEnum.ActualStatus.STOP.getCode();
        MoDbActual moDbActual = selectByPrimaryKey(id);
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(id);
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        // For a standalone instance, only the first node is checked, so there must be at least one
        // detail row. If its resource record is missing, STOP is returned. An SSH error is
        // returned as a failure and is not counted as stopped.
        if (moDbActual.getType().equals(ResourceEnum.ActualType.ALONE.getCode())) {
            MoResource resource = resourceService.selectByPrimaryKey(detailList.get(0).getResourceId());
            if (ObjectUtil.isNotEmpty(resource)) {
                SshService sshService = SshFactory.newInstance(resource);
                try {
                    // The port is stored as a string and parsed here, so a non-numeric port throws
                    // NumberFormatException outside the try block's SSH handling.
                    if (sshService.portLister(Integer.valueOf(detailList.get(0).getPort()))) {
                        status = ResourceEnum.ActualStatus.RUN.getCode();
                    } else {
                        status = ResourceEnum.ActualStatus.STOP.getCode();
                    }
                } catch (Exception e) {
                    return ResultResponse.failed("状态检测失败: " + e.getMessage());
                } finally {
                    sshService.close();
                }
            }
            return ResultResponse.success(status);
        }

        // For a cluster, a node whose check throws is logged and counted as not listening.
        // Example: three nodes with two listening gives PARTRUN, three gives RUN, and none gives
        // STOP. With no nodes, 0 equals 0 and RUN is returned.
        int listerCount = 0;
        for (MoDbActualDetail detail1 : detailList) {
            MoResource resource = resourceService.selectByPrimaryKey(detail1.getResourceId());
            if (ObjectUtil.isNotEmpty(resource)) {
                SshService sshService = SshFactory.newInstance(resource);
                try {
                    if (sshService.portLister(Integer.valueOf(detail1.getPort()))) {
                        listerCount++;
                    }
                } catch (Exception e) {
                    LOG.error("状态检测失败: {}", e.getMessage());
                } finally {
                    sshService.close();
                }
            }
        }
        if (listerCount == detailList.size()) {
            status = ResourceEnum.ActualStatus.RUN.getCode();
        } else {
            if (listerCount > 0) {
                status = ResourceEnum.ActualStatus.PARTRUN.getCode();
            } else {
                status = ResourceEnum.ActualStatus.STOP.getCode();
            }
        }
        return ResultResponse.success(status);
    }

    /**
     * @param id 实例id
     * @return 开始结果
     * @describe 开始
     */
    @Override
    public ResultResponse<?> start(Long id) {
        // Starts every node in three passes: database start over SSH, then the xg-exporter client,
        // then node_exporter. Each step is recorded with LogMoUtil under START_ALL for the current
        // thread's user.
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.START_ALL;
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(id);
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        LogMoUtil.info("查询到实例的节点，节点数:" + detailList.size(), id, actionType, UserThreadLocal.get());
        if (CollectionUtils.isEmpty(detailList)) {
            return ResultResponse.failed("查询到实例的节点数为空");
        }
        for (MoDbActualDetail detail1 : detailList) {
            MoResource resource = resourceService.selectByPrimaryKey(detail1.getResourceId());
            // A missing resource ends the method with a failure. Start tasks already submitted for
            // earlier nodes still run, and no exporter is started.
            if (resource == null) {
                return ResultResponse.failed("查询资源为空,resourceId:" + detail1.getResourceId());
            }
            LogMoUtil.info("调用数据库启动，节点Num:" + detail1.getNodeNum(), id, actionType, UserThreadLocal.get());
            // The database start runs on ThreadMainPool, so the method does not wait for it. Each
            // task opens its own session, skips the node if the connection check fails, and always
            // closes the session in finally.
            ThreadMainPool.submit(new Runnable() {
                @Override
                public void run() {
                    SshService sshService = SshFactory.newInstance(resource);
                    try {
                        if (!sshService.isConn()) {
                            return;
                        }
                        sshService.start(detail1.getAddress());
                    } finally {
                        sshService.close();
                    }
                }
            });
        }
        // Exporter starts run right after the tasks are submitted, on the calling thread, and may
        // run before the databases are up. The success reply only means the commands were sent,
        // and callers are told to refresh status later.
        for (MoDbActualDetail dbActualDetail : detailList) {
            LogMoUtil.info("调用xg-exporter启动，节点Num:" + dbActualDetail.getNodeNum(), id, actionType, UserThreadLocal.get());
            actualDetailService.startClient(dbActualDetail.getId());
        }
        for (MoDbActualDetail dbActualDetail : detailList) {
            LogMoUtil.info("调用node_exporter启动，节点Num:" + dbActualDetail.getNodeNum(), id, actionType, UserThreadLocal.get());
            actualDetailService.startExporter(dbActualDetail.getId());
        }
        LogMoUtil.info("启动完成,请稍后刷新状态", id, actionType, UserThreadLocal.get());
        return ResultResponse.success("message", "启动指令已发生,请稍后刷新状态");
    }

    /**
     * @param id           实例id
     * @param isStopClient 是否停止client
     * @return 停止结果
     * @describe 停止
     */
    @Override
    public ResultResponse<?> stop(Long id, Boolean isStopClient) {
        // Stopping goes in this order: a database CHECKPOINT and SHUTDOWN through one data source,
        // then optionally the clients, then node_exporter on every node. If the database step
        // fails, the method returns before any exporter is touched.
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.STOP_ALL;
        MoDbActual actual = selectByPrimaryKey(id);
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(id);
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        if (CollectionUtils.isEmpty(detailList)) {
            return ResultResponse.failed("查询到实例的节点数为空");
        }
        LogMoUtil.info("查询到实例的节点，节点数:" + detailList.size(), id, actionType, UserThreadLocal.get());
        // The detail service picks which data source to connect through. The shutdown is sent over
        // that one connection only, not per node.
        Long connIdById = actualDetailService.getAbleConnIdById(id);
        LogMoUtil.info("查询当前使用节点链接，RaConnId:" + connIdById, id, actionType, UserThreadLocal.get());
        RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(connIdById);
        LogMoUtil.info("尝试从DBPool获取Conn", id, actionType, UserThreadLocal.get());
        // try-with-resources closes the statement and returns the pooled connection even after
        // SHUTDOWN, and also on failure.
        try (Connection conn = DbPoolManager.getConn(raDataSource);
             Statement statement = conn.createStatement()) {
            LogMoUtil.info("从DBPool获取Conn成功", id, actionType, UserThreadLocal.get());
            LogMoUtil.info("对数据库执行CHECKPOINT，URL:" + raDataSource.getUrl(), id, actionType, UserThreadLocal.get());
            // CHECKPOINT is run before SHUTDOWN so the database writes a checkpoint before it
            // stops.
            statement.execute("CHECKPOINT");
            LogMoUtil.info("对数据库执行SHUTDOWN，URL:" + raDataSource.getUrl(), id, actionType, UserThreadLocal.get());
            statement.execute("SHUTDOWN");
        } catch (SQLException | InterruptedException e) {
            LogMoUtil.error("获取数据库连接失败，msg:" + e.getMessage() + ",trace:" + e.getStackTrace(), id, actionType, UserThreadLocal.get());
            return ResultResponse.failed("获取数据库连接失败");
        }
        // isStopClient is unboxed, so it must not be null. When it is true, each node's client is
        // stopped, and the row is saved with clientStatus 6 and status 1.
        if (isStopClient) {
            for (MoDbActualDetail dbActualDetail : detailList) {
                LogMoUtil.info("开始停止xg-exporter，节点:" + dbActualDetail.getNodeNum(), id, actionType, UserThreadLocal.get());
                actualDetailService.stopClient(dbActualDetail.getId(), Boolean.TRUE);
                dbActualDetail.setClientStatus(new Short("6"));
                dbActualDetail.setStatus(1);
                actualDetailService.updateByPrimaryKey(dbActualDetail);
            }
        }
        // node_exporter is stopped on every node whether or not the clients were stopped.
        // updateByPrimaryKey writes the whole row as loaded at the start of this method, together
        // with any client changes made above.
        for (MoDbActualDetail dbActualDetail : detailList) {
            LogMoUtil.info("开始停止node_exporter，节点:" + dbActualDetail.getNodeNum(), id, actionType, UserThreadLocal.get());
            actualDetailService.stopExporter(dbActualDetail.getId());
            dbActualDetail.setExporterStatus(new Short("6"));
            actualDetailService.updateByPrimaryKey(dbActualDetail);
        }

        LogMoUtil.info("停止方法结束", id, actionType, UserThreadLocal.get());
        return ResultResponse.success("message", "停止成功,请刷新状态");
    }

    @Override
    public ResultResponse<?> detailList(Long id) {
        // Builds the detail view of one instance. A missing instance is returned as a failure, not
        // as an empty result.
        ActualLiatVO actualLiatVO = moDbActualCustomMapper.queryDetailsList(id);
        if (ObjectUtil.isEmpty(actualLiatVO)) {
            return ResultResponse.failed("该实列不存在");
        }
        // Each node without a hub gets an empty MoDbHub, so callers never receive null there. Each
        // node also gets flags showing whether its client and exporter editions differ from the
        // configured ones.
        actualLiatVO.getDetailVoList().forEach(detailVo -> {
            if (ObjectUtil.isEmpty(detailVo.getMoDbHub())) {
                detailVo.setMoDbHub(new MoDbHub());
            }
            // A stored instance status that is neither null nor 0 is recomputed from node
            // statuses. The string from getActualStatus is parsed into an Integer here.
            if (actualLiatVO.getStatus() != null && actualLiatVO.getStatus() != 0) {
                actualLiatVO.setStatus(Integer.valueOf(getActualStatus(actualLiatVO.getId())));
            }
            Boolean hasAbleEdition = hasAbleUpgrade(detailVo.getMoResource(), detailVo.getEdition());
            Boolean hasAbleExporterEdition = hasAbleUpgradeExporter(detailVo.getExporterEdition());
            detailVo.setHasAbleEdition(hasAbleEdition);
            detailVo.setHasAbleExporterEdition(hasAbleExporterEdition);
        });
        // The current node comes from a separate mapper query. Its id must match one of the listed
        // nodes, or vo is null and setIsNode throws. Collectors.toMap also throws
        // IllegalStateException if two nodes share an id.
        CurrentNodeVO node = getCurrentNode(id);
        if (ObjectUtil.isNotEmpty(node)) {
            Map<Long, DBActualDetailVo> collect = actualLiatVO.getDetailVoList().stream().collect(Collectors.toMap(DBActualDetailVo::getId, Function.identity()));
            DBActualDetailVo vo = collect.get(node.getId());
            vo.setIsNode(true);
            collect.put(node.getId(), vo);
            // Collecting into a map loses list order, so the nodes are sorted again by nodeNum in
            // ascending order before being stored.
            actualLiatVO.setDetailVoList(new ArrayList<>(collect.values().stream().sorted((o1, o2) -> o1.getNodeNum() - o2.getNodeNum()).collect(Collectors.toList())));
            actualLiatVO.setCurrentNodeVO(node);
        }
        return ResultResponse.success(actualLiatVO);
    }

    /**
     * A node needs an upgrade when its recorded client edition is empty or null, or when it
     * differs from the configured client edition. Example: an empty edition gives true, and an
     * edition equal to the configured value gives false.
     */
    private Boolean hasAbleUpgrade(MoResource moResource, String clientEdition) {
        String systemEdition = getClientEdition();
        return StringUtils.isEmpty(clientEdition) ? true : !systemEdition.equals(clientEdition);
    }

    /**
     * Same rule as hasAbleUpgrade, but compared against the configured exporter edition.
     */
    private Boolean hasAbleUpgradeExporter(String clientEdition) {
        String systemEdition = getExporterEdition();
        return StringUtils.isEmpty(clientEdition) ? true : !systemEdition.equals(clientEdition);
    }

    private String getClientHubPath() {
        RaConfig raConfigClient = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));
        String clientPath;
        if (raConfigClient != null && StringUtils.isNotEmpty(raConfigClient.getConfigValue())) {
            clientPath = raConfigClient.getConfigValue();
        } else {
            clientPath = "clienthub";
        }
        return clientPath;
    }

    /**
     * Reads the client_edition config row. A missing row or an empty value falls back to the fixed
     * default, so this never returns null or empty.
     */
    private String getClientEdition() {
        RaConfig raConfigClient = raConfigMapper.selectOne(new RaConfig().setConfigKey("client_edition"));
        String clientEdition;
        if (raConfigClient != null && StringUtils.isNotEmpty(raConfigClient.getConfigValue())) {
            clientEdition = raConfigClient.getConfigValue();
        } else {
            clientEdition = "19990101";  // 默认退回的版本
        }
        return clientEdition;
    }

    /**
     * Reads the exporter_edition config row and uses the same fallback rule and default as
     * getClientEdition.
     */
    private String getExporterEdition() {
        RaConfig raConfigClient = raConfigMapper.selectOne(new RaConfig().setConfigKey("exporter_edition"));
        String clientEdition;
        if (raConfigClient != null && StringUtils.isNotEmpty(raConfigClient.getConfigValue())) {
            clientEdition = raConfigClient.getConfigValue();
        } else {
            clientEdition = "19990101";  // 默认退回的版本
        }
        return clientEdition;
    }

    /**
     * @param id 实例id
     * @return 当前节点
     * @describe 获取当前节点
     */
    @Override
    public CurrentNodeVO getCurrentNode(Long id) {
        return moDbActualCustomMapper.getCurrentNode(id);
    }


    /**
     * @param moDbActualDetail 实例
     * @describe 状态
     */
    @Override
    public void checkStatus(MoDbActualDetail moDbActualDetail) {
        // Recomputes and saves the instance status from the stored statuses of all nodes of the
        // given node's instance. A null argument or an instance with no nodes changes nothing.
        if (ObjectUtil.isNotEmpty(moDbActualDetail)) {
            MoDbActualDetail qo = new MoDbActualDetail();
            qo.setActualId(moDbActualDetail.getActualId());
            List<MoDbActualDetail> select = actualDetailService.select(qo);
            if (CollectionUtil.isNotEmpty(select)) {
                // Collectors.groupingBy throws NullPointerException on a null key, so every node
                // here must have a non-null status. getActualStatus, by contrast, treats a null
                // status as 1.
                Map<Integer, Long> collect = select.stream().collect(Collectors.groupingBy(MoDbActualDetail::getStatus, Collectors.counting()));
                // The returned object carries only a status, and possibly none. The id is set here
                // so the selective update targets the right row.
                MoDbActual bo = getMoDbActual(collect);
                bo.setId(moDbActualDetail.getActualId());
                updateByPrimaryKeySelective(bo);
            }
        }
    }

    /**
     * Maps a count of nodes by status to an instance status. If all nodes share one status, INT_1
     * maps to INT_6, INT_2 maps to INT_4, and any other value maps to INT_2.
     */
    private static MoDbActual getMoDbActual(Map<Integer, Long> collect) {
        MoDbActual bo = new MoDbActual();
        if (Constant.Number.INT_1 == collect.keySet().size()) {
            for (Integer i : collect.keySet()) {
                if (Objects.equals(i, Constant.Number.INT_1)) {
                    bo.setStatus(Constant.Number.INT_6);
                } else if (i == Constant.Number.INT_2) {
                    bo.setStatus(Constant.Number.INT_4);
                } else {
                    bo.setStatus(Constant.Number.INT_2);
                }
            }
        } else if (collect.keySet().size() > Constant.Number.INT_1) {
            // With mixed statuses, INT_3 anywhere gives INT_3, and otherwise INT_2 anywhere gives
            // INT_5. Mixed statuses that contain neither leave the status unset.
            if (collect.containsKey(Constant.Number.INT_3)) {
                bo.setStatus(Constant.Number.INT_3);
            } else if (collect.containsKey(Constant.Number.INT_2) && !collect.containsKey(Constant.Number.INT_3)) {
                bo.setStatus(Constant.Number.INT_5);
            }
        }
        return bo;
    }

    public static void main(String[] args) {
        System.out.println(ResourceEnum.ActionType.BOND_CONN);
    }


    /**
     * @param id 实例id
     * @return 校验结果
     * @describe 校验
     */
    @Override
    public ResultResponse<?> check(Long id) {
        // Validates each node through the detail service and returns every node's result tagged
        // with its node number. Metric collection starts only if every node passes.
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.CHECK;
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(id);
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        LogMoUtil.info("查询到实例节点数为:" + detailList.size(), id, actionType, UserThreadLocal.get());
        List<ActualDetailCheckReturnVO> reList = Lists.newArrayList();
        // One request object is reused and every field is overwritten on each pass. Port strings
        // are parsed, so a non-numeric database or client port throws before that node is checked.
        ActualDetailCheckVO detailCheckVO = new ActualDetailCheckVO();
        Boolean allSuccess = true;
        for (MoDbActualDetail actualDetail : detailList) {
            detailCheckVO.setConnId(actualDetail.getDataSourceId());
            detailCheckVO.setDbPath(actualDetail.getAddress());
            detailCheckVO.setDbPort(Integer.valueOf(actualDetail.getPort()));
            detailCheckVO.setResourceId(actualDetail.getResourceId());
            detailCheckVO.setClientPort(Integer.valueOf(actualDetail.getClientPort()));
            detailCheckVO.setActualDetailId(actualDetail.getId());
            detailCheckVO.setActualId(id);
            LogMoUtil.info("开始校验，节点Num:" + actualDetail.getNodeNum(), id, actionType, UserThreadLocal.get());
            ActualDetailCheckReturnVO returnVO = actualDetailService.check(detailCheckVO);
            LogMoUtil.info("节点校验完毕，节点Num:" + actualDetail.getNodeNum(), id, actionType, UserThreadLocal.get());
            returnVO.setNodeNum(actualDetail.getNodeNum());
            // A single failed node makes allSuccess false, but the loop still checks the remaining
            // nodes so all results are reported.
            if (!returnVO.isSuccess()) {
                allSuccess = false;
            }
            reList.add(returnVO);
        }

        LogMoUtil.info("校验完毕，是否全部通过:" + allSuccess, id, actionType, UserThreadLocal.get());

        // 开始启动指标采集
        if (allSuccess) {
            LogMoUtil.info("开始执行监控采集数据", id, actionType, UserThreadLocal.get());
            MoDbActual actual = moDbActualMapper.selectByPrimaryKey(id);
            // The metric service is looked up from the Spring context, and the job is created
            // directly and run on this thread. The method returns only after the job's exec call
            // finishes.
            MoMetricService moMetricService = SpringUtil.getBean(MoMetricService.class);
            new MoMetricJob().exec(actualDetailService, actual, moMetricService);
            LogMoUtil.info("执行监控采集数据完毕", id, actionType, UserThreadLocal.get());
        }
        LogMoUtil.info("校验方法结束" + allSuccess, id, actionType, UserThreadLocal.get());
        return ResultResponse.success(reList);
    }

    /**
     * 校验结果更新状态为通过
     *
     * @param id 实例id
     * @return com.pelvovex.service.watchDogs.common.entity.ResultResponse
     */
    @Override
    public ResultResponse<?> updateStatusToRunnable(Long id) {
        // Sets only the status column to 1, through the selective update, and leaves every other
        // column as it is.
        MoDbActual moDbActual = new MoDbActual();
        moDbActual.setId(id);
        moDbActual.setStatus(1);
        updateByPrimaryKeySelective(moDbActual);
        return ResultResponse.success();
    }

    /**
     * @param actualId 实例id
     * @return 实例状态
     * @describe 获取实例状态
     */
    public String getActualStatus(Long actualId) {
        // Returns "0" when the instance has no nodes. Null node statuses are first counted as 1,
        // then checked in this order: all 3 gives "2", all 4 gives "7", any 4 gives "8", any 3
        // gives "5", and anything else gives "6".
        String res = "0";
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(actualId);
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        if (CollectionUtil.isNotEmpty(detailList)) {
            detailList.forEach(detail1 -> {
                if (detail1.getStatus() == null) {
                    detail1.setStatus(1);
                }
            });
            Map<Integer, Long> collect = detailList.stream().collect(Collectors.groupingBy(MoDbActualDetail::getStatus, Collectors.counting()));
            // The Long count is unboxed to compare with the list size. Example: statuses 4, 3 and
            // null become {4:1, 3:1, 1:1}, which is neither all 3 nor all 4, so the "any 4" branch
            // gives "8".
            if (collect.containsKey(3) && collect.get(3) == detailList.size()) {
                res = "2";
            } else if (collect.containsKey(4) && collect.get(4) == detailList.size()) {
                res = "7";
            } else if (collect.containsKey(4) && collect.get(4) > 0) {
                res = "8";
            } else if (collect.containsKey(3) && collect.get(3) > 0) {
                res = "5";
            } else {
                res = "6";
            }
        }
        return res;
    }



    /**
     * @param operateSystem 操作系统
     * @return 脚本列表
     * @describe 获取脚本列表
     */
    @Override
    public ResultResponse<?> getScriptList(Integer operateSystem) {
        // Lists the stored scripts for one operating system code. The filter is the only field set
        // on the query object.
        MoDBScript moDBScript = new MoDBScript();
        moDBScript.setOperatSystem(operateSystem);
        return ResultResponse.success(moDBScriptMapper.select(moDBScript));
    }

    /**
     * @param script 脚本
     * @return 执行结果
     * @describe 执行脚本
     */
    @Override
    public ResultResponse<?> executeScript(String script, Long userId, Long moResourceId) {
        // 获取ssh通道
        SshService sshService = getSSHService(userId, moResourceId);
        // Runs the script on the cached session for this user and resource, outside the map lock.
        // The session stays open for later calls until endExecuteScript closes it.
        String result = sshService.execute(script);
        return ResultResponse.success(result);
    }

    /**
     * @param userId 用户id
     * @return 结果
     * @describe 结束执行脚本
     */
    @Override
    public ResultResponse<?> endExecuteScript(Long userId) {
        // Holds the shared map's lock while closing all of the user's sessions and removing the
        // user's entry. A user with no entry or an empty one gets success without any change.
        synchronized (sshServiceMap) {
            Map<Long, SshService> map = sshServiceMap.get(userId);
            if (CollectionUtils.isEmpty(map)) {
                return ResultResponse.success();
            }
            for (Map.Entry<Long, SshService> entry : map.entrySet()) {
                entry.getValue().close();
            }
            sshServiceMap.remove(userId);
        }
        return ResultResponse.success();
    }

    /**
     * @param id 实例id
     * @return 节点列表
     * @describe 获取所有节点
     */
    @Override
    public ResultResponse<?> getDetailListById(Long id) {
        // Lists an instance's nodes as compact records with node number, detail id, client port,
        // node id and resource id, in the order the select returns them.
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setActualId(id);
        List<MoDbActualDetail> detailList = actualDetailService.select(detail);
        List<ActualDetailListReturnVO> list = Lists.newArrayList();
        for (MoDbActualDetail moDbActualDetail : detailList) {
            list.add(ActualDetailListReturnVO.builder().nodeNum(moDbActualDetail.getNodeNum())
                    .actualDetailId(moDbActualDetail.getId())
                    .clientPort(moDbActualDetail.getClientPort())
                    .myNid(moDbActualDetail.getMyNid())
                    .resourceId(moDbActualDetail.getResourceId())
                    .build());
        }
        return ResultResponse.success(list);
    }

    /**
     * @param vo 修改参数
     * @return 修改结果
     * @describe 修改名称
     */
    @Override
    public ResultResponse<?> updateName(ActualUpdateNameVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.UPDATE_NAME;
        MoDbActual moDbActual = new MoDbActual();
        // copyProperties copies every readable property of the VO whose name matches a writable
        // property of MoDbActual. The update is selective, so only those copied values that are
        // not null are meant to change.
        BeanUtils.copyProperties(vo, moDbActual);
        LogMoUtil.info("准备修改实例名称", vo.getId(), actionType, UserThreadLocal.get());
        moDbActualMapper.updateByPrimaryKeySelective(moDbActual);
        LogMoUtil.info("修改实例名称完成", vo.getId(), actionType, UserThreadLocal.get());
        return ResultResponse.success();
    }

    @Override
    public List<MoDbActual> getClusterList() {
        return moDbActualMapper.getClusterList();
    }


    /**
     * @param vo 实例日志参数
     * @return 实例日志列表
     * @describe 获取实例日志列表
     */
    @Override
    public ResultResponse<?> getLogRecordList(ActualLogQueryVO vo) {
        // The mapper returns the filtered log rows, and PageResult builds the requested page from
        // that list.
        List<ActualLogListReturnVO> logList = moDbActualCustomMapper.getLogList(vo);
        PageResult<ActualLogListReturnVO> pageInfo = PageResult.getPageInfo(vo.getPageNum(), vo.getPageSize(), logList);
        return ResultResponse.success(pageInfo);
    }

    /**
     * @return 实例日志类型列表
     * @describe 获取实例日志类型列表
     */
    @Override
    public ResultResponse<?> getaActionTypeEnumList() {
        List<ResourceActionTypeEnumVO> reList = Lists.newArrayList();
        // Lists every ActionType as code and name pairs in the order the constants are declared,
        // since values() returns them in that order.
        for (ResourceEnum.ActionType value : ResourceEnum.ActionType.values()) {
            reList.add(ResourceActionTypeEnumVO.builder().code(value.getCode())
                    .name(value.getName()).build());
        }
        return ResultResponse.success(reList);
    }

    /**
     * Returns this user's cached session for the resource, or creates one, calls isConn() on it as
     * start() does before using a session, and caches it. The whole lookup and insert runs under
     * the map's lock, so two requests cannot both create a session for the same user and resource.
     */
    private SshService getSSHService(Long userId, Long moResourceId) {
        synchronized (sshServiceMap) {
            Map<Long, SshService> map = sshServiceMap.get(userId);
            // A new per-user map is stored only when a session is added, so a lookup that finds an
            // existing session never writes to the outer map.
            if (map == null) {
                map = new HashMap<>();
            }
            SshService sshService;
            if (map.get(moResourceId) == null) {
                sshService = SshFactory.newInstance(resourceService.selectByPrimaryKey(moResourceId));
                sshService.isConn();
                map.put(moResourceId, sshService);
                sshServiceMap.put(userId, map);
            } else {
                sshService = map.get(moResourceId);
            }
            return sshService;
        }
    }
}
