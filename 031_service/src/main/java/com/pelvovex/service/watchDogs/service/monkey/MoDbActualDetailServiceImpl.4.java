/*
 * Checks and maintains the link between database node records and the xg-exporter client running
 * on a resource server. check opens an SSH session to the server and tests the node's database
 * connection through the data-source service. It then inspects the exporter's directory, its
 * configured port, whether that port is listening and its bond-check HTTP endpoint, and reports
 * the outcome as a numeric client result. updateStatus takes status pushes keyed by client id and
 * stores them only while the parent instance is healthy. forceBond moves a client id onto one
 * node, either by taking it from other active nodes on the same server and port or by asking the
 * exporter to bind, and then polls the exporter to reload.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailBondAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailClientStatusVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailForceBondVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long,MoDbActualDetailMapper> implements MoDbActualDetailService {

    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;

    @Resource
    private RaConfigMapper raConfigMapper;

    @Resource
    private RaDataSourceService raDataSourceService;

    /**
     * Port of this service, sent to the exporter in forceBond together with the local IP,
     * presumably so the exporter can reach this service.
     */
    @Value("${server.port}")
    private Integer localPort;

    @Autowired
    private MoDbActualService moDbActualService;

    @Autowired
    private MoResourceService resourceService;

    // appId
    private String appId;

    /**
     * 远程连接资源服务器，对单实例产品数据库、名称路径、XG—exporter路径开始检测，返回检测信息
     *
     * @param vo
     */
    @Override
    public ActualDetailCheckReturnVO check(ActualDetailCheckVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.CHECK;
        ActualDetailCheckReturnVO returnVO = new ActualDetailCheckReturnVO();
        // 从资源表中获取服务器信息
        Long resourceId = vo.getResourceId();
        // The resource must exist and carry an operating system code, because both the path
        // separator and the SSH implementation depend on it; otherwise the check fails with an
        // exception before any connection is opened.
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null || moResource.getOperatSystem() == null) {
            LogMoUtil.error("查询资源为空或资源的操作系统类型为空，resourceId:" + resourceId, vo.getActualId(), actionType, UserThreadLocal.get());
            throw new RuntimeException("查询资源为空或资源的操作系统类型为空，resourceId:" + resourceId);
        }
        LogMoUtil.info("检测到当前操作系统为:"+ResourceEnum.System.getNameByCode(moResource.getOperatSystem()), vo.getActualId(), actionType, UserThreadLocal.get());
        // 根据操作系统选择路径分隔符
        String separator = getSeparator(moResource);
        // 远程连接资源服务器
        SshService sshService = SshFactory.newInstance(moResource);
        // Everything after the SSH session is built runs inside this try, so the finally block
        // closes the session on the early return, on thrown exceptions and on normal completion.
        try{
            LogMoUtil.info("使用SSH工厂构建SSHService成功", vo.getActualId(), actionType, UserThreadLocal.get());
            // SSH连接校验
            if (!sshService.isConn()) {
                // An unreachable server ends the check at once with result 5 and every connection
                // flag false; the database and exporter checks are skipped.
                LogMoUtil.error("SSH连接校验失败:"+ResourceEnum.System.getNameByCode(moResource.getOperatSystem()), vo.getActualId(), actionType, UserThreadLocal.get());
                returnVO.setResourceSuccess(Boolean.FALSE);
                returnVO.setConnSuccess(Boolean.FALSE);
                returnVO.setConnExist(Boolean.FALSE);
                returnVO.setClientResult(5);
                return returnVO;
            } else {
                LogMoUtil.info("SSH连接校验成功", vo.getActualId(), actionType, UserThreadLocal.get());
            }
            // 数据库连接校验
            Long connId = vo.getConnId();
            LogMoUtil.info("开始校验数据库连接，ConnId:" + connId, vo.getActualId(), actionType, UserThreadLocal.get());
            // A missing connection id does not stop the check; only the connection flags are set
            // false and the exporter check still runs.
            if (connId == null) {
                LogMoUtil.error("数据库连接ID为空，ConnId:" + connId, vo.getActualId(), actionType, UserThreadLocal.get());
                returnVO.setConnSuccess(Boolean.FALSE);
                returnVO.setConnExist(Boolean.FALSE);
            } else {
                RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(connId);
                // A connection id that points to no data source is treated as an error and aborts
                // the whole check, unlike a null id.
                if (raDataSource == null) {
                    LogMoUtil.error("查询raDataSource为空，resourceId:" + resourceId, vo.getActualId(), actionType, UserThreadLocal.get());
                    throw new RuntimeException("查询raDataSource为空，resourceId:" + resourceId);
                }
                raDataSource.setUserPassword(raDataSource.getUserPassword());
                ConnectionReqVo connectionReqVo = new ConnectionReqVo();
                // Properties are copied by name into the test request, and database type and
                // version are then forced to the XUGUDB product values, whatever the stored source
                // says.
                BeanUtils.copyProperties(raDataSource, connectionReqVo);
                connectionReqVo.setDatabaseType(ProductTypeEnum.XUGUDB.getType());
                connectionReqVo.setVersion(ProductTypeEnum.XUGUDB.getVersion());
                LogMoUtil.info("调用preTest校验数据库连接，connectionReqVo:"+connectionReqVo, vo.getActualId(), actionType, UserThreadLocal.get());
                ResultResponse<?> response = raDataSourceService.preTest(connectionReqVo);
                // A failed pre-test clears only the success flag; connExist is left untouched on
                // this path.
                if (!(response.getCode() == RequestCodeEnum.SUCCESS.getCode())) {
                    LogMoUtil.info("调用preTest校验数据库连接失败,connectionReqVo" + connectionReqVo, vo.getActualId(), actionType, UserThreadLocal.get());
                    returnVO.setConnSuccess(Boolean.FALSE);
                }else{
                    LogMoUtil.info("调用preTest校验数据库连接成功", vo.getActualId(), actionType, UserThreadLocal.get());
                }
            }

            // 校验xg-exporter
            LogMoUtil.info("开始校验xg-exporter", vo.getActualId(), actionType, UserThreadLocal.get());
            // Without a node id there is no exporter record to check, so the result is 1, the same
            // as a missing directory; a node id that finds no record sets no client result at all.
            if (vo.getActualDetailId()!=null) {
                MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(vo.getActualDetailId());
                if (detail != null) {
                    //status为4为被取消状态
                    Short status = detail.getClientStatus();
                    // Client status 4 marks a cancelled binding; such a node gets result 6 and no
                    // SSH or HTTP probing is done.
                    if (status != null && status == 4) {
                        LogMoUtil.warn("xg-exporter的Status是4，为被取消状态", vo.getActualId(), actionType, UserThreadLocal.get());
                        returnVO.setClientResult(6);
                    } else {
                        // 查询配置表，获取configKey为"clienthub_path" 的配置值
                        RaConfig raConfig = new RaConfig();
                        raConfig.setConfigKey("clienthub_path");
                        // The exporter directory is relative to the database path, e.g. dbPath
                        // "/opt/db" with separator "/" and config value "clienthub" gives
                        // "/opt/db/clienthub".
                        String clientHubPath = raConfigMapper.selectOne(raConfig).getConfigValue();
                        // configKey设为"app_id"，appId实际由getAppId()获取
                        raConfig.setConfigKey("app_id");
                        String appId = getAppId();
                        // 获取clienthub路径
                        String path = vo.getDbPath() + separator + clientHubPath;

                        // 如果不存在，通知前端xg-exporter不存在
                        if (!sshService.isExist(path)) {
                            LogMoUtil.warn("xg-exporter在资源服务器上不存在，path:" + path, vo.getActualId(), actionType, UserThreadLocal.get());
                            returnVO.setClientResult(1);
                        } else {
                            // 获取 xg-exporter 的真实端口
                            Integer realPort = sshService.getClientPort(vo.getDbPath() + separator + clientHubPath + separator + "config");
                            // 如果不一致，获取信息让用户得确定是否更新
                            if (vo.getClientPort().intValue() != realPort.intValue()) {
                                returnVO.setClientResult(3);
                                returnVO.setClientRealPort(realPort);
                                LogMoUtil.warn("xg-exporter端口不一致，服务器上端口:"+realPort+",平台数据库里的端口:"+vo.getClientPort(), vo.getActualId(), actionType, UserThreadLocal.get());
                            } else {
                                // 通过查看用户是否打开对应使用的端口，猜测xg-exporter的状态
                                if (!sshService.portLister(realPort)) {
                                    LogMoUtil.warn("xg-exporter未启动，path:" + path, vo.getActualId(), actionType, UserThreadLocal.get());
                                    returnVO.setClientResult(2);
                                } else {
                                    Map map = new HashMap();
                                    map.put("appId", appId);
                                    String url = "http://" + moResource.getUrl() + ":" + realPort + "/client/bond/check";
                                    LogMoUtil.warn("准备调用xg-exporter程序接口，url:"+url, vo.getActualId(), actionType, UserThreadLocal.get());
                                    // Sends this service's app id to the exporter's bond-check
                                    // endpoint; an empty reply is handled like a stopped exporter
                                    // (result 2).
                                    String re = HttpUtils.postJson(url, JSONObject.toJSONString(map));
                                    LogMoUtil.warn("调用xg-exporter程序接口完毕，response:"+re, vo.getActualId(), actionType, UserThreadLocal.get());
                                    if(StringUtils.isEmpty(re)){
                                        returnVO.setClientResult(2);
                                    }else{
                                        JSONObject jsonObject = JSONObject.parseObject(re);
                                        Integer code = jsonObject.getInteger("code");
                                        // A non-zero code from the exporter gives result 4; code 0
                                        // means data.appId holds the client id the exporter is
                                        // bound to.
                                        if (code != 0) {
                                            returnVO.setClientResult(4);
                                        }else {
                                            String clientId  = jsonObject.getJSONObject("data").getString("appId");
                                            MoDbActualDetail detailNew = new MoDbActualDetail();
                                            detailNew.setClientId(clientId);
                                            // Looks up which node record currently owns the
                                            // returned client id; result 4 is set only when a
                                            // different node owns it. No owner, or this same node,
                                            // sets no client result here.
                                            MoDbActualDetail bond = moDbActualDetailMapper.selectOne(detailNew);
                                            // 客户端已绑定的节点须是当前节点
                                            if (bond != null && vo.getActualDetailId().longValue() != ((Long) bond.getId()).longValue()) {
                                                LogMoUtil.warn("xg-exporter已绑定其他平台", vo.getActualId(), actionType, UserThreadLocal.get());
                                                returnVO.setClientResult(4);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                LogMoUtil.warn("xg-exporter不存在", vo.getActualId(), actionType, UserThreadLocal.get());
                returnVO.setClientResult(1);
            }
            LogMoUtil.warn("校验方法完毕", vo.getActualId(), actionType, UserThreadLocal.get());
        }finally {
            sshService.close();
        }
        return returnVO;
    }


    /**
     * 未实现，返回null
     *
     * @param vo
     * @return
     */
    public ResultResponse<?> addClientBond(ActualDetailBondAddVO vo) {
        // Always returns null; callers get no response object from this method.
        return null;
    }

    /**
     * 更新客户端状态
     *
     * @param vo
     * @return
     */
    public ResultResponse<?> updateStatus(ActualDetailClientStatusVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.MONITOR_RELINE;
        MoDbActualDetail detail = new MoDbActualDetail();
        // The pushed appId is matched against the stored clientId, so pushes from an exporter that
        // is not bound to any node are ignored.
        detail.setClientId(vo.getAppId());
        detail = moDbActualDetailMapper.selectOne(detail);
        if (detail != null) {
            MoDbActual moDbActual = moDbActualService.selectByPrimaryKey(detail.getActualId());
            // 只有前面还是服务正常，客户端状态才能生效
            if (moDbActual !=null && moDbActual.getStatus()==1) {
                detail.setStatus(vo.getStatus());
                // Any accepted push marks the client as status 5, the same value forceBond writes
                // for a bound node.
                detail.setClientStatus(new Short("5"));
                //有推送消息，说明已经连接上了，避免定时任务判断为重连失败
                if(detail.getTryReconnStatus()==1){
                    LogMoUtil.warn("节点num:"+detail.getNodeNum()+",xg-exporter状态恢复了", detail.getActualId(), actionType, -1L);
                    detail.setTryReconnStatus(0);
                }
                // The update is keyed by clientId, takes the current time as the new update time
                // and also passes the previously stored update time.
                moDbActualDetailMapper.updateClientStatusByClientId(detail.getTryReconnStatus(), detail.getStatus(), detail.getClientStatus(), detail.getClientId(), new Date(), detail.getClientStatusUpdateTime());
            }
        }
        return ResultResponse.success();
    }

    /**
     * 强制绑定
     * 1、若同服务器同端口有其他未取消的节点，则取消这些节点的绑定，沿用其clientId
     * 2、否则调用xg-exporter接口进行绑定，绑定失败则返回失败信息
     * 3、更新选中节点的clientId，绑定成功
     *
     * @param vo
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> forceBond(ActualDetailForceBondVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.FORCE_BOND_CLIENT;
        Long resourceId = vo.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        // The selected node must exist; otherwise nothing is changed and a failure is returned
        // before any HTTP call.
        MoDbActualDetail detailSelected = moDbActualDetailMapper.selectByPrimaryKey(vo.getActualDetailId());
        if(detailSelected==null){
            return ResultResponse.failed("未查询到节点信息");
        }
        RaConfig raConfig = new RaConfig();
        raConfig.setConfigKey("app_id");
        String appId = getAppId();
        Map map = new HashMap();
        map.put("appId", appId);
        String localIP = getLocalIP();
        map.put("ip", localIP);
        map.put("port", localPort);

        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setResourceId(vo.getResourceId());
        detail.setClientPort(String.valueOf(vo.getClientPort()));
        // Finds every node on the same resource and exporter port, then drops the selected node
        // itself and any node already cancelled (status 4).
        List<MoDbActualDetail> detailList = moDbActualDetailMapper.select(detail);
        detailList = detailList.stream().filter(item -> ((Long) item.getId()).longValue() != vo.getActualDetailId().longValue()).collect(Collectors.toList());

        //排除已取消绑定的节点
        detailList = detailList.stream().filter(item -> item.getClientStatus() != 4).collect(Collectors.toList());

        // 返回的clientId
        String clientId = null;
        // With no other active node on that exporter, the exporter is asked to bind to this
        // service; a reply that cannot be parsed gives "无法与client连接", and a non-zero code returns
        // the exporter's own message.
        if (CollectionUtils.isEmpty(detailList)) {
            String url = "http://" + moResource.getUrl() + ":" + vo.getClientPort() + "/client/bond/force";
            LogMoUtil.info("准备给xg-exporter发送强制绑定请求，URL：" + url + ",参数:" + map, detailSelected.getActualId(), actionType, UserThreadLocal.get());
            String re = HttpUtils.postJson(url, JSONObject.toJSONString(map));
            LogMoUtil.info("给xg-exporter发送强制绑定请求完毕，re：" + re, detailSelected.getActualId(), actionType, UserThreadLocal.get());
            JSONObject jsonObject = JSONObject.parseObject(re);
            if (jsonObject == null) {
                return ResultResponse.failed("无法与client连接");
            }
            if (jsonObject.getInteger("code") != 0) {
                return ResultResponse.failed(jsonObject.getString("message"));
            }
            clientId = jsonObject.getJSONObject("data").getString("appId");
        } else {
            //绑定了其他节点
            LogMoUtil.info("检测到xg-exporter绑定节点为同实例其他节点，给本实例其他节点取消绑定", detailSelected.getActualId(), actionType, UserThreadLocal.get());
            for (MoDbActualDetail dbActualDetail : detailList) {
                // The first non-empty client id among the other nodes is taken over; each of those
                // nodes is then cancelled with an empty client id, status 4 and a fresh update
                // time.
                clientId = org.springframework.util.StringUtils.isEmpty(clientId)?dbActualDetail.getClientId():clientId;
                dbActualDetail.setClientId("");
                dbActualDetail.setClientStatus(Short.valueOf("4"));
                dbActualDetail.setClientStatusUpdateTime(new Date());
                moDbActualDetailMapper.updateByPrimaryKey(dbActualDetail);
            }
        }
        // 更新强绑定主节点的clientid
        detail = new MoDbActualDetail();
        detail.setId(vo.getActualDetailId());
        detail.setClientId(clientId);
        detail.setClientStatus(new Short("5"));
        // Selective update writes only the client id and status 5 to the selected node, leaving
        // its other columns as they are.
        moDbActualDetailMapper.updateByPrimaryKeySelective(detail);
        LogMoUtil.info("更新xg-exporter状态为在线", detailSelected.getActualId(), actionType, UserThreadLocal.get());
        // The reload poll runs only after a fresh bind through the exporter; taking over an
        // existing client id skips it.
        if (CollectionUtils.isEmpty(detailList)) {
            //强制重新加载一下数据
            Integer count = 0;
            Integer maxCount = 40;
            Integer step = 500;
            JSONObject jsonObject = null;
            // Sleeps 500 ms before each reload request and stops at the first reply that can be
            // parsed, so with 40 tries the wait is up to about 20 seconds of sleep plus request
            // time.
            do {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    // Interruption is turned into a runtime exception, which rolls back the
                    // transaction.
                    throw new RuntimeException(e);
                }
                count++;
                String url = "http://" + moResource.getUrl() + ":" + vo.getClientPort() + "/metrics/reload?clientId=" + clientId ;
                LogMoUtil.info("通知xg-exporter重新获取数据,url:" + url, detailSelected.getActualId(), actionType, UserThreadLocal.get());
                String re = HttpUtils.get(url);
                LogMoUtil.info("通知xg-exporter重新获取数据完成,re:" + re, detailSelected.getActualId(), actionType, UserThreadLocal.get());
                jsonObject = JSONObject.parseObject(re);
            } while (jsonObject == null && count < maxCount);

            // These checks run after the selected node was already updated, so a reload failure
            // returns failure while the new binding stays saved.
            if (jsonObject == null) {
                return ResultResponse.failed("无法与client连接");
            }
            if (jsonObject.getInteger("code") != 0) {
                return ResultResponse.failed(jsonObject.getString("message"));
            }

        }
        LogMoUtil.info("强制绑定方法结束", detailSelected.getActualId(), actionType, UserThreadLocal.get());
        return ResultResponse.success();
    }
}
