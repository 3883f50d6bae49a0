package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.util.ObjectUtil;
import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstResourceVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbHubMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFileMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper> implements MoDbActualDetailService {

    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);
    private static CyclicBarrier cyclicBarrier;

    @Resource
    private MoDbHubMapper moDbHubMapper;
    @Resource
    private RaFileMapper raFileMapper;
    @Autowired
    private MoDbActualService moDbActualService;
    @Autowired
    private MoResourceService resourceService;


    @Override
    public ResultResponse checkFirst(ActualDetailCheckFirstVO vo) {
        //数据库部署路径不能为根路径
        AtomicBoolean isRootPath = new AtomicBoolean(false);
        vo.getResourceVOList().stream().forEach(t -> {
            if ("/".equalsIgnoreCase(t.getDbPath())) {
                isRootPath.set(true);
            }
        });
        if (isRootPath.get()) {
            return ResultResponse.failed("部署路径不能为根路径。");
        }


        ActualDetailCheckFirstReturnVO returnVO = new ActualDetailCheckFirstReturnVO();
        // 实例名称重复性检测
        MoDbActual moDbActual = new MoDbActual();
        moDbActual.setName(vo.getActualName());
        if(moDbActualService.selectCount(moDbActual) > 0){
            returnVO.setActualNameRepeatCheckResult(false);
        }

        MoDbHub moDbHub = moDbHubMapper.selectByPrimaryKey(vo.getDbHubId());
        if (moDbHub == null) {
            log.error("未查询到该数据库版本，ID为:{}", vo.getDbHubId());
            return ResultResponse.failed("未查询到该数据库版本，ID为" + vo.getDbHubId());
        }
        if (moDbHub.getOperatSystem() == null) {
            log.error("数据库版本操作系统类型为空,ID:{}", vo.getDbHubId());
            return ResultResponse.failed("数据库版本操作系统类型为空，ID为" + vo.getDbHubId());
        }
        Boolean isWindows = moDbHub.getOperatSystem() == 3;
        Boolean notConfigured = ObjectUtil.isEmpty(moDbHub.getConfigureTags()) || moDbHub.getConfigureTags() == 0;
        List<ActualDetailCheckFirstResourceVO> resourceVOList = vo.getResourceVOList();
        // 数据库部署路径重复性检测、格式检测
        Map<String, String> dbPathMap = Maps.newHashMap();
        returnVO.setDbPathRepeatCheckResult(true);
        returnVO.setDbPathFormatCheckResult(true);
        for (ActualDetailCheckFirstResourceVO resourceVO : resourceVOList) {
            Long resourceId = resourceVO.getResourceId();
            MoResource resource = resourceService.selectByPrimaryKey(resourceId);
            String ip = resource.getUrl();
            if (StringUtils.isEmpty(ip)) {
                log.error("服务器资源IP为空,ID:{}", resourceId);
                return ResultResponse.failed("服务器资源IP为空，ID为" + resourceId);
            }
            if (dbPathMap.get(ip) != null && dbPathMap.get(ip).equals(resourceVO.getDbPath())) {
                returnVO.setDbPathRepeatCheckResult(false);
                break;
            }
            dbPathMap.put(ip, resourceVO.getDbPath());
        }
        List<Integer> list = Lists.newArrayList();
        List<Integer> clientCheckResultList = Lists.newArrayList();
        List<Integer> dbNotExistCheckResultList = Lists.newArrayList();
        List<Integer> openSSLMatchResultList = Lists.newArrayList();
        returnVO.setOpenSSLMismatchResult(openSSLMatchResultList);
        for (ActualDetailCheckFirstResourceVO resourceVO : resourceVOList) {
            Long resourceId = resourceVO.getResourceId();
            MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
            if (moResource == null || moResource.getOperatSystem() == null) {
                log.error("服务器资源为空或操作系统类型为空,ID:{}", resourceId);
                return ResultResponse.failed("服务器资源为空或操作系统类型为空，ID为" + resourceId);
            }
            if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                if (resourceVO.getDbPath().startsWith("/") || resourceVO.getDbPath().charAt(1) != ':') {
                    returnVO.setDbPathFormatCheckResult(false);
                }
            } else if (moResource.getOperatSystem().intValue() == ResourceEnum.System.LINUX.getCode().intValue()) {
                if (!resourceVO.getDbPath().startsWith("/")) {
                    returnVO.setDbPathFormatCheckResult(false);
                }
            }
            SshService sshService = SshFactory.newInstance(moResource);
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败,节点:" + resourceVO.getNodeNum());
            }
            Boolean exist = sshService.isExist(resourceVO.getDbPath());
            if (!exist) {
                list.add(resourceVO.getNodeNum());
            }
            String clienthub = getClientHubPath();
            if (exist) {
                if (moResource.getOperatSystem().intValue() == ResourceEnum.System.LINUX.getCode().intValue()) {
                    if (sshService.isExist(resourceVO.getDbPath() + "/XuguDB")) {
                        dbNotExistCheckResultList.add(resourceVO.getNodeNum());
                    }
                    String path = sshService.find(resourceVO.getDbPath(), clienthub, "d");
                    if (path.contains(clienthub)) {
                        clientCheckResultList.add(resourceVO.getNodeNum());
                    }
                } else if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
                    if (sshService.isExist(resourceVO.getDbPath() + "\\XuguDB")) {
                        dbNotExistCheckResultList.add(resourceVO.getNodeNum());
                    }

                    try {
                        String path = sshService.find(resourceVO.getDbPath(), clienthub, "d");
                        if (path.contains(clienthub)) {
                            clientCheckResultList.add(resourceVO.getNodeNum());
                        }
                    } catch (Exception e) {
                        log.warn("windows服务器上未找到clienthub，通过");
                    }

                }
            }
            // 检查内核版本号
            try {
                Integer versionNum = Integer.valueOf(moDbHub.getCoreVersion().replaceAll("\\.", ""));
                if (versionNum >= 1285) {
                    String openSSLVersion = sshService.getOpenSSLVersion();
                    if (!openSSLVersion.startsWith("1.1")) {
                        openSSLMatchResultList.add(resourceVO.getNodeNum());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResultResponse.failed("数据库内核版本有误,version:" + moDbHub.getCoreVersion());
            } finally {
                sshService.close();
            }
        }
        returnVO.setDbPathResult(list);
        returnVO.setClientPathExistResult(clientCheckResultList);
        returnVO.setDbExistCheckResult(dbNotExistCheckResultList);
        //所有节点的部署路径均不存在时直接返回
        if (list.size() == resourceVOList.size()) {
            returnVO.setConfigFileResult(true);
            return ResultResponse.success(returnVO);
        }
        // 上传数据库文件到服务器解压并初始化，获取配置文件
        if (vo.getIsBoot() && notConfigured) {
            // 取第一个部署路径已存在的节点
            ActualDetailCheckFirstResourceVO resourceVO = resourceVOList.stream().filter(item -> !list.contains(item.getNodeNum())).collect(Collectors.toList()).get(0);
            Long resourceId = resourceVO.getResourceId();

            MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
            if (moResource == null) {
                log.error("资源查询为空，resourceId 为:{}", resourceId);
                return ResultResponse.failed("资源查询为空，resourceId 为:" + resourceId);
            }
            SshService sshService = SshFactory.newInstance(moResource);
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败,节点:" + resourceVO.getNodeNum());
            }
            if (returnVO.getOpenSSLMismatchResult().isEmpty()) {
                RaFile raFile = raFileMapper.selectByPrimaryKey(moDbHub.getDbFileId());
                if (raFile == null) {
                    log.error("未查询到具体文件，ra_file ID为:{}", moDbHub.getDbFileId());
                    return ResultResponse.failed("未查询到具体文件，ra_file ID为" + moDbHub.getDbFileId());
                }
                String localFilePath = getLocalFilePath();
                SFTPUtil sftpUtil = null;
                String separator = getSeparator(moResource);
                try {

                    sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
                    File file = new File(localFilePath + File.separator + vo.getDbHubId() + File.separator + raFile.getFileName());
                    if (!file.exists()) {
		                return ResultResponse.failed("该数据库版本文件，本地不存在！请切换");
		            }
                    FileInputStream inputStream = new FileInputStream(file);
                    String tempDir = resourceVO.getDbPath() + separator + "tempDir";
                    sftpUtil.mkdir(tempDir, isWindows);
                    sftpUtil.uploadFile(inputStream, tempDir, raFile.getFileName(), isWindows);
                    sshService.unZip(tempDir, raFile.getFileName());
                    sshService.unTar(tempDir, raFile.getFileName());
                    String BINPath = sshService.find(tempDir, "BIN", "d");
                    if (StringUtils.isEmpty(BINPath)) {
                        log.error("未能在资源服务器上查询到数据库的BIN目录,url:{},tempDir路径:{}", moResource.getUrl(), tempDir);
                        throw new ServiceException("未能在资源服务器上查询到数据库的BIN目录");
                    }
                    int index = BINPath.lastIndexOf(getSeparator(moResource) + "Server" + getSeparator(moResource) + "BIN");
                    if (index == -1) {
                        log.error("未能在资源服务器上查询到数据库的SERVER的BIN目录,url:{},BINPath路径:{}", moResource.getUrl(), BINPath);
                        throw new ServiceException("未能在资源服务器上查询到数据库的SERVER的BIN目录");
                    }
                    String serverLastPath = BINPath.substring(0, index);
                    sftpUtil.mkdir(resourceVO.getDbPath() + separator + "XuguDB", isWindows);
                    sshService.copy(serverLastPath, resourceVO.getDbPath() + separator + "XuguDB");
                    sshService.chmodAllFile(resourceVO.getDbPath() + separator + "XuguDB" + separator + "Server" + separator + "BIN");
                    sshService.initDB(resourceVO.getDbPath() + separator + "XuguDB" + separator + "Server" + separator + "BIN");
                    //将SETUP下的ini配置文件全部摘出来放到本地化目录里面
                    Vector<ChannelSftp.LsEntry> fileList = sftpUtil.ls(resourceVO.getDbPath() + "/XuguDB/Server/SETUP", isWindows);
                    String localSetUpDir = localFilePath + File.separator + vo.getDbHubId() + File.separator + "SETUP";
                    File mkdir = new File(localSetUpDir);
                    mkdir.mkdir();
                    for (ChannelSftp.LsEntry lsEntry : fileList) {
                        if (lsEntry.getFilename().endsWith(".ini")) {
                            InputStream inputStream1 = sftpUtil.downloadFile(resourceVO.getDbPath() + "/XuguDB/Server/SETUP/" + lsEntry.getFilename(), isWindows);
                            FileUtils.writeWithUTF8(inputStream1, localSetUpDir + File.separator + lsEntry.getFilename());
                        }
                    }
                    //移除上传的临时文件、目录
                    sshService.remove(tempDir);
                    sshService.remove(resourceVO.getDbPath() + separator + "XuguDB");
                    sshService.removeFile(resourceVO.getDbPath() + File.separator + raFile.getFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("获取数据库的ini文件失败，msg:{}", e.getMessage());
                    throw new RuntimeException("获取数据库的ini文件失败");
                } finally {
                    if (sftpUtil != null) {
                        sftpUtil.close();
                    }
                    sshService.close();
                }

            }
        }
        returnVO.setConfigFileResult(true);
        List<Long> resourceIdList = resourceVOList.stream().map(ActualDetailCheckFirstResourceVO::getResourceId).collect(Collectors.toList());
        Map<String, String> map = Maps.newHashMap();
        returnVO.setNetworkResult(map);
        Boolean isAllSynchronized = true;
        if (resourceVOList.size() > 1) {
            //ping网络通信检测
            for (ActualDetailCheckFirstResourceVO resourceVO : resourceVOList) {
                Long resourceId = resourceVO.getResourceId();
                MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
                if (moResource == null || moResource.getOperatSystem() == null) {
                    log.error("服务器资源为空或操作系统类型为空,ID:{}", resourceId);
                    return ResultResponse.failed("服务器资源为空或操作系统类型为空，ID为" + resourceId);
                }
                SshService sshService = SshFactory.newInstance(moResource);
                try {
                    if (!sshService.isConn()) {
                        return ResultResponse.failed("无法连接服务器:" + moResource.getUrl());
                    }

                    for (ActualDetailCheckFirstResourceVO returnVOSec : resourceVOList) {
                        if (returnVOSec.getResourceId().equals(resourceIdList)) {
                            continue;
                        }
                        String ip = resourceService.selectByPrimaryKey(returnVOSec.getResourceId()).getUrl();
                        if (StringUtils.isEmpty(ip)) {
                            log.error("服务器资源IP为空,ID:{}", returnVOSec.getResourceId());
                            return ResultResponse.failed("服务器资源IP为空，ID为" + returnVOSec.getResourceId());
                        }
                        if (!sshService.ping(ip, 1)) {
                            map.put(resourceVO.getNodeNum().toString(), returnVOSec.getNodeNum().toString());
                        }
                    }

                    //检测节点之间的时间是否一致，否则需要同步
                    if (!sshService.timeSynchronized()) {
                        isAllSynchronized = false;
                    }
                } finally {
                    sshService.close();
                }
            }
        }
        if (!isAllSynchronized){
            //存在未同步的节点时，获取资源服务器系统时间，毫秒级
            List<Long> timeResultList = Lists.newArrayList();
            cyclicBarrier = new CyclicBarrier(resourceVOList.size());
            List<TimeGet> timeGetList = Lists.newArrayList();
            List<SshService> sshServiceList = Lists.newArrayList();
            try {
                for (ActualDetailCheckFirstResourceVO resourceVO : resourceVOList) {
                    Long resourceId = resourceVO.getResourceId();
                    MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
                    if (moResource == null) {
                        return ResultResponse.failed("资源查询为空,resourceId:" + resourceId);
                    }
                    SshService sshService = SshFactory.newInstance(moResource);
                    sshServiceList.add(sshService);
                    if (!sshService.isConn()) {
                        return ResultResponse.failed("资源连接失败");
                    }
                    TimeGet timeGet = new TimeGet(resourceVO.getNodeNum().toString(), cyclicBarrier, sshService);
                    timeGetList.add(timeGet);
                    timeGet.start();
                }
                timeGetList.stream().forEach(timeGet -> timeResultList.add(timeGet.getDateResult()));
                Long max = timeResultList.stream().max(Long::compare).get();
                Long min = timeResultList.stream().min(Long::compare).get();
                //如果时间差误差大于5S，则认为他们不一致
                if (max - min > 5000) {
                    returnVO.setTimeConsistencyResult(false);
                }
            } finally {
                for (SshService sshService : sshServiceList) {
                    sshService.close();
                }
            }
        }
        //标记该数据库版本已配置
        if (moDbHub.getConfigureTags() == null || moDbHub.getConfigureTags() != 1){
            moDbHub.setConfigureTags(1);
            moDbHubMapper.updateByPrimaryKey(moDbHub);
        }
        return ResultResponse.success(returnVO);
    }

    
}
