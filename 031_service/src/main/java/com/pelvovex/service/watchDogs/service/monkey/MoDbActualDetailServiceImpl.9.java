package com.pelvovex.service.watchDogs.service.monkey;

import com.pelvovex.service.watchDogs.common.dto.SshFileExistAndContentDTO;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoSshResourceDetailDTO;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdReturnItemVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortAndConnNameVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortGetVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteConfigVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateConnIdVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles detail records of database actual nodes: checking ports and
 * connection names, reading remote configuration files, looking up client
 * ids, and updating node bindings.
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper> implements MoDbActualDetailService {

    private final static Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);
    private static CyclicBarrier cyclicBarrier;
    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Resource
    private RaDataSourceService raDataSourceService;
    @Autowired
    private MoResourceService resourceService;

    private MoSshResourceDetailDTO getSshServiceByDetailId(Long id){
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(id);
        if(detail == null  || detail.getResourceId() == null){
            log.error("实例节点查询为空或资源ID为空，id:{}",id);
            throw new ServiceException("实例节点查询为空或资源ID为空,id:" + id);
        }
        Long resourceId = detail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if(moResource == null ){
            log.error("资源查询为空，resourceId:{}",resourceId);
            throw new ServiceException("资源查询为空，resourceId:" + resourceId);
        }
        SshService sshService = SshFactory.newInstance(moResource);
        if(!sshService.isConn()){
            log.error("资源连接失败，resourceId:{}",resourceId);
            throw new ServiceException("资源连接失败，resourceId:" + resourceId);
        }
        return MoSshResourceDetailDTO.builder().moDbActualDetail(detail)
                .moResource(moResource)
                .sshService(sshService)
                .build();
    }

    private Boolean isWindows(MoResource moResource){
        return moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue();
    }

    @Override
    public ResultResponse<?> checkThird(ActualDetailCheckThirdVO vo) {
        List<ActualDetailClientPortAndConnNameVO> configResourceVOList = vo.getConfigResourceVOList();
        List<ActualDetailCheckThirdReturnItemVO> reList = Lists.newArrayList();
        Boolean repeatCheck = Boolean.TRUE;
        List<String> list = Lists.newArrayList();
        for (ActualDetailClientPortAndConnNameVO nameVO : configResourceVOList) {
            Long resourceId = nameVO.getResourceId();
            MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
            if (moResource == null) {
                return ResultResponse.failed("资源查询为空,resourceId:" + resourceId);
            }
            SshService sshService = SshFactory.newInstance(moResource);
            try {
                //端口重复判断
                if (repeatCheck) {
                    if (nameVO.getDbPort().intValue() == nameVO.getClientPort().intValue() || nameVO.getDbPort().intValue() == nameVO.getExporterPort().intValue() || nameVO.getClientPort().intValue() == nameVO.getExporterPort().intValue()|| list.contains(resourceId + " " + nameVO.getClientPort()) || list.contains(resourceId + " " + nameVO.getExporterPort()) || list.contains(resourceId + " " + nameVO.getDbPort())) {
                        repeatCheck = Boolean.FALSE;
                    }
                    list.add(resourceId + " " + nameVO.getClientPort());
                    list.add(resourceId + " " + nameVO.getDbPort());
                    list.add(resourceId + " " + nameVO.getExporterPort());
                }
                //端口占用判断----不占用时为false
                Boolean clientPortResult = Boolean.FALSE;
                Boolean exportPortResult = Boolean.FALSE;
                if (nameVO.getIsCheckClientPort()) {
                    if (nameVO.getClientPort()> 65535){
                        return ResultResponse.failed("节点: "+nameVO.getNodeNum()+" 的xg-exporter端口大于65535，请检查！当前为:"+nameVO.getClientPort());
                    }
                    if (nameVO.getExporterPort()> 65535){
                        return ResultResponse.failed("节点: "+nameVO.getNodeNum()+" 的NODE_EXPORTER端口大于65535，请检查！当前为:"+nameVO.getExporterPort());
                    }
                    //客户端端口占用判断
                    Integer count = moDbActualDetailMapper.alreadyUrlAndClientPort(resourceId,String.valueOf(nameVO.getClientPort()));
                    if (count > 0) {
                        clientPortResult = Boolean.TRUE;
                    } else {
                        clientPortResult = sshService.porterInUse(nameVO.getClientPort());
                    }
                    //导出端口占用判断----不占用时为false
                    MoDbActualDetail detailSec = new MoDbActualDetail();
                    detailSec.setClientPort(String.valueOf(nameVO.getClientPort()));
                    detailSec.setResourceId(resourceId);
                    Integer countSec = moDbActualDetailMapper.selectCount(detailSec);
                    if (countSec > 0) {
                        exportPortResult = Boolean.TRUE;
                    } else {
                        exportPortResult = sshService.porterInUse(nameVO.getExporterPort());
                    }
                }

                ActualDetailCheckThirdReturnItemVO returnVO = ActualDetailCheckThirdReturnItemVO.builder()
                        .nodeNum(nameVO.getNodeNum())
                        .resourceId(nameVO.getResourceId())
                        .clientPortResult(!clientPortResult)
                        .exporterPortResult(!exportPortResult)
                        .build();
                returnVO.setConnNameResult(true);
                //连接名判断---true合法/false非法
                if (nameVO.getIsCheckConnName()) {
                    List<String> connList = configResourceVOList.stream().map(ActualDetailClientPortAndConnNameVO::getConnName).collect(Collectors.toList());
                    List<String> commonElements = Stream.concat(connList.stream(), connList.stream()).distinct().collect(Collectors.toList());
                    if (commonElements.size() != connList.size()) {
                        returnVO.setConnNameResult(Boolean.FALSE);
                    } else {
                        RaDataSource raDataSource = new RaDataSource();
                        raDataSource.setConnectionName(nameVO.getConnName());
                        Integer count = raDataSourceService.selectCount(raDataSource);
                        returnVO.setConnNameResult(count == 0);
                    }
                }
                reList.add(returnVO);
            } finally {
                sshService.close();
            }
        }
        return ResultResponse.success(ActualDetailCheckThirdReturnVO.builder().checkThirdReturnItemVOList(reList).portRepeatCheckResult(repeatCheck).build());
    }

    @Override
    public ResultResponse<?> getRemoteConfigFileContent(ActualDetailRemoteVO vo) {
        List<ActualDetailRemoteReturnVO> reList = Lists.newArrayList();
        for (ActualDetailRemoteConfigVO configVO : vo.getConfigVOList()) {
            Long resourceId = configVO.getResourceId();
            List<SshFileExistAndContentDTO> dtoList = Lists.newArrayList();
            MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
            if (moResource == null) {
                return ResultResponse.failed("资源查询为空,resourceId:" + resourceId);
            }
            SshService sshService = SshFactory.newInstance(moResource);
            try {
                if (!sshService.isConn()) {
                    return ResultResponse.failed("资源连接失败");
                }
                List<String> list = Arrays.asList("mount.ini", "trust.ini", "types.ini", "xugu.ini", "datafile.ini","cluster.ini");
                for (String fileName : list) {
                    String SETUPPath;
                    if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                        SETUPPath = configVO.getDbPath() + "\\SETUP";
                    } else {
                        SETUPPath = sshService.find(configVO.getDbPath(), "SETUP", "d").trim();
                    }
                    SshFileExistAndContentDTO dto = sshService.getFileContent(SETUPPath, fileName);
                    String content = dto.getContent();
                    // 返回数据按utf8重新解码
                    try {
                        dto.setContent(new String(content.getBytes(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        throw new ServiceException();
                    }
                    dtoList.add(dto);
                }
                reList.add(ActualDetailRemoteReturnVO.builder().dtoList(dtoList).nodeNum(configVO.getNodeNum()).resourceId(resourceId).build());
            } finally {
                sshService.close();
            }
        }
        return ResultResponse.success(reList);
    }

    @Override
    public ResultResponse<?> getClientPort(ActualDetailClientPortGetVO vo) {
        String clientHubPath = getClientHubPath();
        MoResource moResource = resourceService.selectByPrimaryKey(vo.getResourceId());
        if (moResource == null) {
            return ResultResponse.failed("资源查询为空,resourceId:" + vo.getResourceId());
        }
        ActualDetailClientPortReturnVO returnVO = new ActualDetailClientPortReturnVO();
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败");
            }
            if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                if (!sshService.isExist(vo.getDbPath() + "\\" + clientHubPath)) {
                    returnVO.setIsExist(Boolean.FALSE);
                } else {
                    returnVO.setIsExist(Boolean.TRUE);
                    returnVO.setPort(sshService.getClientPort(vo.getDbPath() + "\\" + clientHubPath + "\\config"));
                    String str = getStrByReg(sshService.getFileContent(vo.getDbPath() + "\\" + clientHubPath + "\\config", "application.yml").getContent(), "exporter: [0-9]*");
                    if(StringUtils.isNotBlank(str)){
                        String exporterPort = str.split(":")[1].trim();
                        returnVO.setExporterPort(Integer.valueOf(exporterPort));
                    }
                }
            } else {
                if (!sshService.isExist(vo.getDbPath() + "/" + clientHubPath)) {
                    returnVO.setIsExist(Boolean.FALSE);
                } else {
                    returnVO.setIsExist(Boolean.TRUE);
                    returnVO.setPort(sshService.getClientPort(vo.getDbPath() + "/" + clientHubPath + "/config"));
                    String str = getStrByReg(sshService.getFileContent(vo.getDbPath() + "/" + clientHubPath + "/config", "application.yml").getContent(), "exporter: [0-9]*");
                    if(StringUtils.isNotBlank(str)){
                        String exporterPort = str.split(":")[1].trim();
                        returnVO.setExporterPort(Integer.valueOf(exporterPort));
                    }
                }
            }
        } finally {
            sshService.close();
        }
        return ResultResponse.success(returnVO);
    }

    @Override
    public String getClientId(ActualDetailClientPortGetVO vo) {
        String clientHubPath = getClientHubPath();
        MoResource moResource = resourceService.selectByPrimaryKey(vo.getResourceId());
        if (moResource == null) {
            throw new ServiceException("资源查询为空,resourceId:" + vo.getResourceId());
        }
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            if (!sshService.isConn()) {
                throw new ServiceException("服务器连接失败");
            }
            String separator = getSeparator(moResource);
            if (!sshService.isExist(vo.getDbPath() + separator + clientHubPath)) {
                throw new ServiceException("client 不存在");
            } else {
                return  sshService.getClientId(vo.getDbPath() + separator + clientHubPath + separator + "config");
            }
        } finally {
            sshService.close();
        }
    }

    @Override
    public ResultResponse<?> updateConnId(ActualDetailUpdateConnIdVO vo) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.BOND_CONN;
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setDataSourceId(vo.getConnId());
        List<MoDbActualDetail> detailList = moDbActualDetailMapper.select(detail);
        MoDbActualDetail detailsSeC = moDbActualDetailMapper.selectByPrimaryKey(vo.getId());
        if(!detailList.isEmpty() ){
            LogMoUtil.error("该链接已绑定其他实例节点,connId:" + vo.getConnId(),detailsSeC.getActualId(),actionType,UserThreadLocal.get());
            return ResultResponse.failed("该链接已绑定其他实例节点");
        }
        detail.setId(vo.getId());
        moDbActualDetailMapper.updateByPrimaryKeySelective(detail);
        LogMoUtil.info("绑定成功,connId:" + vo.getConnId() + ",detailId:" + detail.getId(),detailsSeC.getActualId(),actionType,UserThreadLocal.get());
        MoResource moResource = resourceService.selectByPrimaryKey(detailsSeC.getResourceId());
        if(moResource == null ){
            return ResultResponse.failed("资源信息不存在");
        }
        try {
            String url = "http://" + moResource.getUrl() + ":" + detailsSeC.getClientPort() + "/metrics/reload?clientId=" + detailsSeC.getClientId();
            String s = HttpUtils.get(url);
            log.info("换绑链接通知完成:{}",s);
        }catch (Exception e) {
            log.error("换绑链接通知失败",e);
        }
        return ResultResponse.success();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> updateCurrentNode(Long id) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.UPDATE_CURRENT_NODE;
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(id);
        if (detail == null ){
            return ResultResponse.failed("实例节点查询为空,detailId:" + id );
        }
        Long actualId = detail.getActualId();
        MoDbActualDetail detailNew = new MoDbActualDetail();
        detailNew.setActualId(actualId);
        List<MoDbActualDetail> detailList = moDbActualDetailMapper.select(detailNew);
        LogMoUtil.info("准备修改当前节点,节点Num:" + detail.getNodeNum(),actualId,actionType,UserThreadLocal.get());
        for (MoDbActualDetail dbActualDetail : detailList) {
            dbActualDetail.setIsCurrentNode(0);
            moDbActualDetailMapper.updateByPrimaryKey(dbActualDetail);
        }
        detail.setIsCurrentNode(1);
        moDbActualDetailMapper.updateByPrimaryKey(detail);
        LogMoUtil.info("修改当前节点完成,节点Num:" + detail.getNodeNum(),actualId,actionType,UserThreadLocal.get());
        return ResultResponse.success();
    }

     static class TimeGet extends Thread {
        private static CyclicBarrier cyclicBarrier;
        private SshService sshService;
        private volatile Long dateResult;
        public TimeGet(String name, CyclicBarrier cyclicBarrier,SshService sshService){
            super(name);
            TimeGet.cyclicBarrier = cyclicBarrier;
            this.sshService = sshService;
        }

        @Override
        public void run() {
            try {
                TimeGet.cyclicBarrier.await();
                dateResult = sshService.getTimeStamp();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            }
        }
        public Long getDateResult(){
            Integer count = 100;
            while (dateResult == null){
                try {
                    sleep(50L);
                    if(--count <= 0){
                        log.error("请求服务器时间戳超时，节点:"+super.getName());
                        return Long.MAX_VALUE;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }
            return dateResult;
        }
    }
}
