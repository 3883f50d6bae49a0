package com.pelvovex.service.watchDogs.service.monkey;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoSshResourceDetailDTO;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailBondAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootClientVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailStartExporterVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateClientPortVO;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 环境子节点表 服务实现类
 * </p>
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper> implements MoDbActualDetailService {
    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);
    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Resource
    private RaConfigMapper raConfigMapper;
    @Value("${server.port}")
    private Integer localPort;
    @Autowired
    private MoResourceService resourceService;
    @Autowired
    private MoDbActualCustomMapper moDbActualCustomMapper;
    private String appId;
    private String clientPath;
    private String CLUSTER_CONTENT_ITEM = "NID=%s  RACK=0001  PORTS=\"%s\"  ROLE=\"%s\"  LPU=96  STORE_WEIGHT=3  STATE=DETECT;\n";


    public ResultResponse<?> delClientBond(ActualDetailBondAddVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.CANCEL_BONDED;
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setClientId(vo.getAppId());
        detail = moDbActualDetailMapper.selectOne(detail);
        if (detail != null) {
            detail.setClientId("");
            detail.setClientStatus(Short.valueOf("4"));
            detail.setClientStatusUpdateTime(new Date());
            moDbActualDetailMapper.updateByPrimaryKey(detail);
        }
        LogMoUtil.warn("被其他实例或平台取消绑定xg-exporter,ClientId:" + vo.getAppId(), detail != null ? detail.getActualId() : null, actionType, UserThreadLocal.get());
        return ResultResponse.success();
    }

    public ResultResponse<?> updateClientPort(ActualDetailUpdateClientPortVO vo) {
        Long resourceId = vo.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) {
            return ResultResponse.failed("资源查询为空,resourceId:" + resourceId);
        }
        Map<String, Object> map = Maps.newHashMap();
        map.put("appId", getAppId());
        map.put("port", vo.getNewPort());
        String re = HttpUtils.postJson("http://" + moResource.getUrl() + ":" + vo.getClientPort() + "/client/port/update", JSONObject.toJSONString(map));
        if (Strings.isEmpty(re)) {
            return ResultResponse.failed("调用client失败，返回值为:" + re);
        }
        JSONObject jsonObject = JSONObject.parseObject(re);
        if (jsonObject.getInteger("code") == null) {
            return ResultResponse.failed("连接Client失败，IP:" + moResource.getUrl() + ",Port:" + moResource.getPort());
        }
        if (jsonObject.getInteger("code") != 0) {
            return ResultResponse.failed(jsonObject.getString("message"));
        }
        return ResultResponse.success();
    }

    public ResultResponse<String> bootClientSingle(ActualDetailBootClientVO vo) {
        Long resourceId = vo.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) {
            return ResultResponse.failed("资源找不到，resourceId:" + resourceId);
        }
        SshService sshService = SshFactory.newInstance(moResource);
        SFTPUtil sftpUtil = null;
        String clientId = null;
        if (!sshService.isConn()) return ResultResponse.failed("服务器连接失败");
        try {
            clientId = bootClient(sshService, moResource, vo.getDbPath(), vo.getClientPort(), Integer.valueOf(vo.getExporterPort()), ResourceEnum.System.WINDOWS.getCode().equals(moResource.getOperatSystem()), vo.getIndex());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            bootExporter(sshService, moResource, vo.getDbPath(), vo.getExporterPort(), sftpUtil,
                    clientId, ResourceEnum.System.WINDOWS.getCode().equals(moResource.getOperatSystem()), vo.getIndex());
        } catch (Exception e) {
            e.printStackTrace();
            return ResultResponse.failed("部署失败");
        } finally {
            sshService.close();
            if (sftpUtil != null) sftpUtil.close();
        }
        return ResultResponse.success(clientId);
    }

    @Override
    public ResultResponse<?> startClient(Long detailId) {
        return startClient(detailId, false);
    }

    public ResultResponse<?> startClient(Long detailId, Boolean isStartExporter) {
        ResourceEnum.ActionType actionTyp = ResourceEnum.ActionType.START_CLIENT;
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(detailId);
        if (detail == null) {
            return ResultResponse.failed("节点查询失败,detailId:" + detailId);
        }
        Long resourceId = detail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) {
            return ResultResponse.failed("资源查询失败,detailId:" + detailId);
        }
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            if (sshService.isConn()) {
                LogMoUtil.info("服务器连接成功", detail.getActualId(), actionTyp, UserThreadLocal.get());
                if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                    LogMoUtil.info("系统为WINDOWS，调用start.bat", detail.getActualId(), actionTyp, UserThreadLocal.get());
                    sshService.executeFile(getPath(detail.getAddress() + getSeparator(moResource) + getClientHubPath(), "", true), "start.bat");
                } else {
                    LogMoUtil.info("系统为LINUX，调用start.sh", detail.getActualId(), actionTyp, UserThreadLocal.get());
                    sshService.executeFile(detail.getAddress() + getSeparator(moResource) + getClientHubPath(), "bash start.sh");
                }
            } else {
                LogMoUtil.error("服务器连接失败,IP:" + moResource.getUrl() + ",port:" + moResource.getPort(), detail.getActualId(), actionTyp, UserThreadLocal.get());
                return ResultResponse.failed("服务器连接失败");
            }
        } finally {
            sshService.close();
        }
        if (isStartExporter) {
            ActualDetailStartExporterVO exporterVO = new ActualDetailStartExporterVO();
            exporterVO.setClientId(detail.getClientId());
            exporterVO.setDbPath(detail.getAddress());
            exporterVO.setResourceId(detail.getResourceId());
            exporterVO.setPort(Integer.valueOf(detail.getExporterPort()));
            exporterVO.setNodeNum(detail.getNodeNum());
            exporterVO.setDetailId((Long) detail.getId());
            ResultResponse<?> response = startExporter(exporterVO);
            if (response == null || !response.isSucceeded()) {
                return response;
            }
        }
        LogMoUtil.info("启动xg-exporter结束", detail.getActualId(), actionTyp, UserThreadLocal.get());
        return ResultResponse.success();
    }


    public ResultResponse<?> startExporter(ActualDetailStartExporterVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.START_EXPORTER;
        MoSshResourceDetailDTO detailDTO = getSshServiceByDetailId(vo.getDetailId());
        SshService sshService = (SshService) detailDTO.getSshService();
        try {
            MoResource moResource = detailDTO.getMoResource();
            LogMoUtil.info("准备启动NODE_EXPORTER", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
            if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                LogMoUtil.info("尝试启动新SSH连接后台运行NODE_EXPORTER", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
                SshService sshServiceSec = SshFactory.newInstance(moResource);
                try {
                    if (sshServiceSec.isConn()) {
                        sshServiceSec.executeBackground(" windows_exporter.exe " +
                                "--metadata.service-url=http://" + getLocalIP() + ":" + localPort + "/monkey/client/getActual?clientId=" + vo.getClientId()
                                + " --heartbeat.url=http://" + getLocalIP() + ":" + localPort + "/monkey/client/status?clientId=" + vo.getClientId()
                                + "  --web.listen-address=:" + vo.getPort(), vo.getDbPath() + getSeparator(moResource) + getClientHubPath());
                        LogMoUtil.info("后台运行NODE_EXPORTER结束", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
                    } else {
                        return ResultResponse.failed("服务器连接失败");
                    }
                } catch (Exception e) {
                    log.error("启动xg-exporter失败", e.getMessage());
                } finally {
                    sshServiceSec.close();
                }
            } else {
                LogMoUtil.info("尝试启动新SSH连接后台运行NODE_EXPORTER", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
                SshService sshServiceSec = SshFactory.newInstance(moResource);
                try {
                    if (sshServiceSec.isConn()) {
                        sshServiceSec.executeBackground(vo.getDbPath() + getSeparator(moResource) + getClientHubPath() + "/node_exporter/node_exporter " +
                                "--heartbeat.url=http://" + getLocalIP() + ":" + localPort + "/monkey/client/status?clientId=" + vo.getClientId()
                                + " --metadata.service-url=http://" + getLocalIP() + ":" + localPort + "/monkey/client/getActual?clientId=" + vo.getClientId()
                                + " --web.listen-address=:" + vo.getPort());
                        LogMoUtil.info("后台运行NODE_EXPORTER结束", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
                    } else {
                        return ResultResponse.failed("服务器连接失败");
                    }
                } catch (Exception e) {
                    log.error("启动xg-exporter失败", e.getMessage());
                } finally {
                    sshServiceSec.close();
                }
            }
        } finally {
            sshService.close();
        }
        LogMoUtil.info("启动NODE_EXPORTER完毕", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> startExporter(Long id) {
        MoSshResourceDetailDTO dto = getSshServiceByDetailId(id);
        MoDbActualDetail moDbActualDetail = dto.getMoDbActualDetail();
        ActualDetailStartExporterVO exporterVO = new ActualDetailStartExporterVO();
        exporterVO.setClientId(moDbActualDetail.getClientId());
        exporterVO.setDbPath(moDbActualDetail.getAddress());
        exporterVO.setResourceId(moDbActualDetail.getResourceId());
        exporterVO.setNodeNum(moDbActualDetail.getNodeNum());
        exporterVO.setPort(Integer.valueOf(moDbActualDetail.getExporterPort()));
        exporterVO.setDetailId((Long) moDbActualDetail.getId());
        return startExporter(exporterVO);
    }

    @Override
    public ResultResponse<?> stopExporter(Long detailId) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.STOP_EXPORTER;
        MoSshResourceDetailDTO detailDTO = getSshServiceByDetailId(detailId);
        SshService sshService = (SshService) detailDTO.getSshService();
        try {
            LogMoUtil.info("准备停止NODE_EXPORTER", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
            sshService.stop(Integer.valueOf(detailDTO.getMoDbActualDetail().getExporterPort()));
            LogMoUtil.info("停止NODE_EXPORTER完毕", detailDTO.getMoDbActualDetail().getActualId(), actionType, UserThreadLocal.get());
            Boolean lister = sshService.portLister(Integer.valueOf(detailDTO.getMoDbActualDetail().getExporterPort()));
            if (!lister)
                moDbActualDetailMapper.updateStatusDirectly(detailDTO.getMoDbActualDetail().getClientId(), (short) 6, null);
        } finally {
            sshService.close();
        }
        return ResultResponse.success();
    }


    /**
     * 获取绑定IP
     */
    private String getLocalIP() {
        Integer enabled = raConfigMapper.selectConfigKeyEnabled("local_IP");
        if (enabled == null) {
            throw new RuntimeException("未查询到系统全局配置：local_IP");
        }
        if (enabled == 1) {
            String configValue = raConfigMapper.selectConfigValueByKey("local_IP");
            if (StringUtils.isNotEmpty(configValue)) {
                return configValue;
            }
        }
        InetAddress localhost = null;
        try {
            localhost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        String localIP = localhost.getHostAddress();
        return localIP;
    }

    /**
     * 组建CLUSTER_CONTENT
     */
    private String getCLUSTER_CONTENT(ActualDetailBootVO vo) {
        Map<Integer, String> map = vo.getClusterMap();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(CLUSTER_CONTENT_HEADER, String.format("%04d", vo.getIndex())));
        Integer i = 1;
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            sb.append(String.format(CLUSTER_CONTENT_ITEM, entry.getKey(), entry.getValue(), vo.getClusterRolesMap().get(entry.getKey())));
        }
        return sb.toString();
    }

    private String getAppId() {
        if (StringUtils.isEmpty(appId)) {
            appId = raConfigMapper.selectOne(new RaConfig().setConfigKey("app_id")).getConfigValue();
        }
        return appId;
    }

    private String getClientHubPath() {
        RaConfig raConfigClient = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));
        if (raConfigClient != null && StringUtils.isNotEmpty(raConfigClient.getConfigValue())) {
            clientPath = raConfigClient.getConfigValue();
        } else clientPath = "clienthub";
        return clientPath;
    }

    //获取Client版本
    private String getClientEdition() {
        String clientEdition;
        RaConfig raConfigClient = raConfigMapper.selectOne(new RaConfig().setConfigKey("client_edition"));
        if (raConfigClient != null && StringUtils.isNotEmpty(raConfigClient.getConfigValue())) {
            clientEdition = raConfigClient.getConfigValue();
        } else clientEdition = "19990101";
        return clientEdition;
    }

    //获取Exporter版本
    private String getExporterEdition() {
        String clientEdition;
        RaConfig raConfigClient = raConfigMapper.selectOne(new RaConfig().setConfigKey("exporter_edition"));
        if (raConfigClient != null && StringUtils.isNotEmpty(raConfigClient.getConfigValue())) {
            clientEdition = raConfigClient.getConfigValue();
        } else clientEdition = "19990101";
        return clientEdition;
    }

    @Override
    public Long getAbleConnIdById(Long actualId) {
        return moDbActualCustomMapper.getAbleConnIdById(actualId);
    }
}
