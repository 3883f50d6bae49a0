/*
 * Manages the monitoring client on a database node's host over SFTP and SSH: it reads a
 * configuration file from the node's SETUP directory, stops, upgrades and deletes the xg-exporter
 * client and the node or Windows exporter, and reads the host's MAC address. Each public method
 * loads an MoDbActualDetail by id, then its MoResource through resourceService. It builds remote
 * paths from the detail address and the separator chosen for the resource's OS. Upgrades run in a
 * fixed order: connect SFTP, stop the process, remove the old file over SSH, upload the bundled
 * file from the classpath, start it again, and only then save the new edition to the database.
 * Every SFTP and SSH connection opened here is closed in a finally block.
 */
package com.pelvovex.service.watchDogs.service.monkey;
import com.jcraft.jsch.SftpException;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoSshResourceDetailDTO;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSingleRemoteVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Inherits generic primary-key CRUD for MoDbActualDetail from GenericServiceImpl, and adds the
 * remote operations that act on the host the detail's resource points to.
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper> implements MoDbActualDetailService {

    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);

    /**
     * Used for the primary-key lookups and for the client status and edition updates written back
     * after remote actions.
     */
    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;
    /**
     * Resolves the MoResource that holds the host URL, port, credentials, OS and CPU type used for
     * every remote connection.
     */
    @Autowired
    private MoResourceService resourceService;


    /**
     * 获取单节点中（FileName）配置文件的内容
     */
    public ResultResponse<?> getSingleRemoteConfigFileContent(ActualDetailSingleRemoteVO vo) {
        // The name is appended straight onto the remote SETUP path, so it must be a bare name:
        // "xugu.ini" passes, while "../x" or "a\\b" would point outside SETUP and are rejected
        // before any lookup or connection.
        if (!isPlainFileName(vo.getFileName())) return ResultResponse.failed("文件名不合法:" + vo.getFileName());
        Long detailId = vo.getActualDetailId();
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(detailId);
        if (detail == null) return ResultResponse.failed("节点查询为空,detailId:" + detailId);

        Long resourceId = detail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) return ResultResponse.failed("资源查询为空,resourceId:" + resourceId);

        String separator = getSeparator(moResource);// 根据是Linux还是Windows，获取对应系统路径分割符
        SFTPUtil sftpUtil = null;
        String content = "";
        Boolean isWindows = isWindows(moResource);//  是否是Windows资源

        try {
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            // The remote path is address + separator + "SETUP" + separator + name; for example,
            // address /opt/db with "/" and name xugu.ini gives /opt/db/SETUP/xugu.ini.
            InputStream inputStream = sftpUtil.downloadFile(detail.getAddress() + separator + "SETUP" + separator + vo.getFileName(), isWindows);
            // 将InputStream保存为临时文件后再读取其内容
            String fileName = "tmp" + File.separator + vo.getFileName() + System.currentTimeMillis();
            // The temporary copy sits under a relative tmp directory in the working directory,
            // with the current millisecond time appended so that two reads of the same name get
            // different local files.
            File file = new File(fileName);
            file.createNewFile();
            FileUtils.writeWithUTF8(inputStream, fileName);
            byte[] bytes = Files.readAllBytes(Paths.get(fileName));
            content = new String(bytes, "UTF-8");
            // 删除临时文件
            file.delete();
        } catch (SftpException e) {// 说明远程不存在该文件
            // A missing remote file is reported as success with empty content, not as a failure,
            // so callers get an empty file rather than an error.
            e.printStackTrace();
            return ResultResponse.success("");
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as a local I/O error, is rethrown with only its message; the
            // finally block still closes the SFTP session.
            throw new RuntimeException(e.getMessage());
        } finally {
            if (sftpUtil != null){
                sftpUtil.close();
            }
        }
        return ResultResponse.success(content);
    }

    /**
     * 判断文件名是否为单纯的文件名（不包含目录部分）
     */
    private static boolean isPlainFileName(String name) {
        // Rejects null, empty, "." and "..", and any name that contains a forward slash, a
        // backslash or a NUL character; all other names, including ones with dots inside such as
        // "a.b.ini", are accepted.
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    
    
    /**
     * 停止指定的客户端
     * @param id    Detail的Id
     */
    @Override
    public ResultResponse<?> stopClient(Long id, Boolean isStopExporter) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.STOP_CLIENT;
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(id);
        if (detail == null) return ResultResponse.failed("节点查询为空,detailId:" + id);
        String clientPort = detail.getClientPort();
        String exporterPort = detail.getExporterPort();
        MoResource moResource = resourceService.selectByPrimaryKey(detail.getResourceId());
        if (moResource == null) return ResultResponse.failed("资源查询为空,resourceId:" + detail.getResourceId());
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            // The connection check sits inside the try, so the SSH session is closed by the
            // finally block even on this early failure return.
            if (!sshService.isConn()) return ResultResponse.failed("资源连接失败");
            LogMoUtil.info("准备开始停止xg-exporter和NODE_EXPORTER", detail.getActualId(), actionType, UserThreadLocal.get());
            // 关闭运行的xg-exporter
            sshService.stop(Integer.valueOf(clientPort));
            // The exporter is stopped only on request, so an upgrade of the client alone can leave
            // the node exporter running; clientPort and exporterPort must be numeric strings, or
            // Integer.valueOf throws.
            if (isStopExporter){
                // 关闭运行的NODE_EXPORTER
                sshService.stop(Integer.valueOf(exporterPort));
            }

            // 等待一会儿，让停止指令生效
            try {
                // Half a second is given for the stop to take effect before the client port is
                // probed; if the port is still listening after that, the status is left unchanged
                // and success is still returned.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            LogMoUtil.info("停止xg-exporter和NODE_EXPORTER完成", detail.getActualId(), actionType, UserThreadLocal.get());
            // 端口不再监听时更新客户端状态
            Boolean lister = sshService.portLister(Integer.valueOf(clientPort));
            if (!lister) {
                // The status update is keyed by the detail's clientId, not by the detail id, and
                // writes status code 6 once the client port no longer listens.
                moDbActualDetailMapper.updateClientStatus(detail.getClientId(), (short) 6);
            }
        } finally {
            sshService.close();
        }
        return ResultResponse.success();
    }


    /**
     * 升级该Detail所使用的数据库客户端版本
     * 先停止xg-exporter，再替换xg-exporter.jar后重新启动
     */
    public ResultResponse<?> upgradeClient(Long id) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.UPGRADE_CLIENT;
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(id);
        if (detail == null) return ResultResponse.failed("节点查询为空,detailId:" + id);
        // 比对Detail中的版本号与服务本身的版本号是否一致，若一致直接返回升级提示
        String systemEdition = getClientEdition();
        LogMoUtil.info("获取到当前系统 版本为:"+ systemEdition +",目标xg-exporter版本为:" + detail.getEdition(), detail.getActualId(), actionType, UserThreadLocal.get());
        // Returns a failure when the detail's edition already equals the bundled client edition; a
        // null edition on the detail never matches, so the upgrade goes ahead.
        if (systemEdition.equals(detail.getEdition())) {
            LogMoUtil.warn("检测到xg-exporter版本号与当前系统一致，无需升级", detail.getActualId(), actionType, UserThreadLocal.get());
            return ResultResponse.failed("检测到xg-exporter版本号与当前系统一致，无需升级");
        }

        MoResource moResource = resourceService.selectByPrimaryKey(detail.getResourceId());
        if(moResource == null) return ResultResponse.failed("资源查询为空,resourceId:" + detail.getResourceId());
        Boolean isWindows = isWindows(moResource);// 判断该资源是否位Windows系统
        String separator = getSeparator(moResource);
        SFTPUtil sftpUtil = null;
        SshService sshService = null;
        InputStream inputStream = null;
        try {
            // 1. 连接SFTP
            LogMoUtil.info("尝试连接SFTP，URL:" + moResource.getUrl() + ",Port:" + moResource.getPort() + ",userName:" + moResource.getUserName(), detail.getActualId(), actionType, UserThreadLocal.get());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            LogMoUtil.info("连接SFTP成功", detail.getActualId(), actionType, UserThreadLocal.get());


            // 2. 停止xg-exporter
            stopClient(id, Boolean.FALSE);
            LogMoUtil.info("已请求停止xg-exporter", detail.getActualId(), actionType, UserThreadLocal.get());


            // 3. 再连接SSH 删除原xg-exporter.jar
            sshService = SshFactory.newInstance(moResource);
            // Returning here still runs the finally cleanup but skips the edition update, so the
            // database keeps the old version.
            if (!sshService.isConn()) return ResultResponse.failed("资源连接失败");

            // The old jar lives at address/<client hub>/xg-exporter.jar and is removed before the
            // new one is uploaded under the same name.
            String filePath = detail.getAddress() + separator + getClientHubPath() + separator +"xg-exporter.jar";
            LogMoUtil.info("已请求删除原xg-exporter.jar,path:" + filePath, detail.getActualId(), actionType, UserThreadLocal.get());
            sshService.removeFile(filePath);

            // 4. SFTP 上传新xg-exporter.jar
            inputStream = MoDbActualDetailServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/xg-exporter.jar");
            // The upload target is the hub directory itself; the jar comes from
            // BOOT-INF/xg-exporter.jar on this application's classpath.
            filePath = detail.getAddress() + separator + getClientHubPath();
            sftpUtil.uploadFile(inputStream, filePath, "xg-exporter.jar", isWindows);
            LogMoUtil.info("已上传新xg-exporter.jar,path:" + filePath, detail.getActualId(), actionType, UserThreadLocal.get());

            // 5. 启动xg-exporter
            startClient(id);
            LogMoUtil.info("已请求启动xg-exporter", detail.getActualId(), actionType, UserThreadLocal.get());
        } catch (Exception e) {
            e.printStackTrace();
            LogMoUtil.error("更新失败,msg:" + e.getMessage() + ",trace:" + Arrays.toString(e.getStackTrace()), detail.getActualId(), actionType, UserThreadLocal.get());
            // Any exception in the steps above ends with a failure response, and the new edition
            // is not saved.
            return ResultResponse.failed("更新失败");
        } finally {
            if (sftpUtil != null){
                sftpUtil.close();
            }
            if (sshService != null){
                sshService.close();
            }
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An error while closing the bundled jar stream is rethrown, which replaces
                    // the response this method would otherwise return.
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        // 更新Detail的版本号保存到数据库
        detail.setEdition(systemEdition);
        // This is reached only when every remote step finished without an exception, so the stored
        // edition changes only after a completed upgrade.
        moDbActualDetailMapper.updateByPrimaryKey(detail);
        LogMoUtil.info("已更新数据库，保存新版本号到MoDetail，detailId:" + detail.getId() + ",版本号:" + detail.getEdition(), detail.getActualId(), actionType, UserThreadLocal.get());
        LogMoUtil.info("升级方法结束", detail.getActualId(), actionType, UserThreadLocal.get());
        return ResultResponse.success();
    }

    
    
    /**
     * 停止客户端及Exporter，并删除远程的客户端目录
     */
    @Override
    public ResultResponse<?> deleteClient(Long id) {
        MoSshResourceDetailDTO dto = null;
        SshService sshService = null;
        try {
            // The DTO bundles the detail, its resource and an SSH service for that resource; the
            // SSH service is closed in the finally block.
            dto = getSshServiceByDetailId(id);
            sshService = (SshService) dto.getSshService();
            if (sshService == null) throw new ServiceException("获取SSHService异常");
            // When the host is not reachable, nothing is stopped or removed, yet the method still
            // returns success.
            if (sshService.isConn()){
                // TRUE stops both xg-exporter and the node exporter before the hub directory is
                // deleted; a failed stop aborts the delete and passes on its message.
                ResultResponse<?> response = stopClient(id, Boolean.TRUE);
                if (!response.isSucceeded()){
                    log.error("停止Monitor失败");
                    return ResultResponse.failed("停止Monitor失败,"+ response.getMsg());
                }
                // The hub directory is removed only if it exists, so a second delete call for the
                // same detail does nothing remotely.
                Boolean exist = sshService.isExist(dto.getMoDbActualDetail().getAddress() + getSeparator(dto.getMoResource()) + getClientHubPath());
                if(exist) {
                    sshService.remove(dto.getMoDbActualDetail().getAddress() + getSeparator(dto.getMoResource()) + getClientHubPath());
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the method still returns success.
            e.printStackTrace();
            log.error("尝试删除MONITOR失败");
        } finally {
            if (sshService != null){
                sshService.close();
            }
        }
        return ResultResponse.success();
    }

    /**
     * 获取Detail所在资源的MAC地址
     * @param id Detail的Id
     * @return MAC地址
     */
    public ResultResponse<?> getMACAddress(Long id) {
        MoSshResourceDetailDTO dto = getSshServiceByDetailId(id);
        String macAddress = null;
        SshService sshService = (SshService) dto.getSshService();
        try {
            // The SSH session from the DTO is used for a single query and closed even if the query
            // throws.
            macAddress = sshService.getMacAddress();
        } finally {
            sshService.close();
        }
        return ResultResponse.success(macAddress);
    }

    /**
     * 升级该Detail所使用的Exporter客户端版本（本质上是node_exporter或windows_exporter）
     * 先停止Exporter，再替换其文件后重新启动
     */
    public ResultResponse<?> upgradeExporter(Long id) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.UPGRADE_EXPORTER;
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(id);
        if (detail == null) return ResultResponse.failed("节点查询为空,detailId:" + id);
        // 比对Detail中的版本号与服务本身的版本号是否一致，若一致直接返回升级提示
        String systemEdition = getExporterEdition();
        LogMoUtil.info("获取到当前系统 版本为:"+ systemEdition +",目标NODE_EXPORTER版本为:" + detail.getExporterEdition(), detail.getActualId(), actionType, UserThreadLocal.get());
        // Compared against the exporter edition kept apart from the client edition; if they are
        // equal, it returns a failure and makes no remote changes.
        if (systemEdition.equals(detail.getExporterEdition())) {
            LogMoUtil.warn("检测到NODE_EXPORTER版本号与当前系统一致，无需升级", detail.getActualId(), actionType, UserThreadLocal.get());
            return ResultResponse.failed("检测到NODE_EXPORTER版本号与当前系统一致，无需升级");
        }
        MoResource moResource = resourceService.selectByPrimaryKey(detail.getResourceId());
        if(moResource == null) return ResultResponse.failed("资源查询为空,resourceId:" + detail.getResourceId());
        Boolean isWindows = isWindows(moResource);// 判断该资源是否位Windows系统
        String separator = getSeparator(moResource);
        SFTPUtil sftpUtil = null;
        SshService sshService = null;
        InputStream inputStream = null;
        try {
            // 1. 连接SFTP
            LogMoUtil.info("尝试连接SFTP，URL:" + moResource.getUrl() + ",Port:" + moResource.getPort() + ",userName:" + moResource.getUserName(), detail.getActualId(), actionType, UserThreadLocal.get());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            LogMoUtil.info("连接SFTP成功", detail.getActualId(), actionType, UserThreadLocal.get());


            // 2. 停止Exporter
            stopExporter(id);
            LogMoUtil.info("已请求停止NODE_EXPORTER", detail.getActualId(), actionType, UserThreadLocal.get());

            // 3. 再连接SSH 删除原Exporter文件
            sshService = SshFactory.newInstance(moResource);
            // Returning here skips the edition update; the SFTP session and any stream are still
            // closed in the finally block.
            if (!sshService.isConn()) return ResultResponse.failed("资源连接失败");

            // Each branch below assigns both variables, so they are definitely assigned before use
            // and the upload always has a bundled source.
            String fileName;
            String filePath;

            // 根据系统及CPU类型选择要上传的Exporter文件
            if (isWindows) {
                fileName = "windows_exporter.exe";
                filePath = detail.getAddress() + separator + getClientHubPath() + separator + fileName;
                inputStream = MoDbActualDetailServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/" + fileName);
            }else {
                // Only an ARM CPU type selects the ARM archive; every other Linux CPU type gets
                // the default node_exporter.tar.gz.
                if (moResource.getCpuType().intValue() == ResourceEnum.CPU_TYPE.ARM.getCode().intValue()) {
                    fileName = "node_exporter_arm.tar.gz";
                    filePath = detail.getAddress() + separator + getClientHubPath() + separator + fileName;
                    inputStream = MoDbActualDetailServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/" + fileName);
                }else{
                    fileName = "node_exporter.tar.gz";
                    filePath = detail.getAddress() + separator + getClientHubPath() + separator + fileName;
                    inputStream = MoDbActualDetailServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/" + fileName);
                }
            }

            if (!isWindows) {
                // On Linux the extracted node_exporter binary is removed, not an archive; on
                // Windows the executable is replaced under the same name.
                sshService.removeFile(detail.getAddress() + separator + getClientHubPath() + separator + "node_exporter");
            } else {
                sshService.removeFile(detail.getAddress() + separator + getClientHubPath() + separator + "windows_exporter.exe");
            }
            LogMoUtil.info("已请求删除原" + fileName +".jar,path:" + filePath, detail.getActualId(), actionType, UserThreadLocal.get());
            // Here filePath still holds the full path of the file to upload, not the directory it
            // is reassigned to just below.
            sshService.chmodAllFile(filePath);

            // 4. SFTP 上传新Exporter文件
            filePath = detail.getAddress() + separator + getClientHubPath();
            sftpUtil.uploadFile(inputStream, filePath, fileName, isWindows);
            LogMoUtil.info("已上传新" + fileName +".jar,path:" + filePath, detail.getActualId(), actionType, UserThreadLocal.get());

            // 5. 解压文件（如果不是windows_exporter）
            if (!isWindows){
                // The pattern node_exporter*.tar.gz matches both the ARM and the default archive
                // names, so one unpack call covers either upload.
                sshService.unTar(filePath, "node_exporter*.tar.gz");
            }

            // 6. 启动Exporter
            startExporter(id);
            LogMoUtil.info("已请求启动NODE_EXPORTER", detail.getActualId(), actionType, UserThreadLocal.get());
        } catch (Exception e) {
            e.printStackTrace();
            LogMoUtil.error("更新失败,msg:" + e.getMessage() + ",trace:" + Arrays.toString(e.getStackTrace()), detail.getActualId(), actionType, UserThreadLocal.get());
            return ResultResponse.failed("更新失败");
        } finally {
            if (sftpUtil != null){
                sftpUtil.close();
            }
            if (sshService != null){
                sshService.close();
            }
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        // 更新Detail的版本号
        detail.setExporterEdition(systemEdition);
        // Like the client upgrade, the exporter edition is written only after every remote step
        // has finished without an exception.
        moDbActualDetailMapper.updateByPrimaryKey(detail);
        LogMoUtil.info("已更新数据库，保存新版本号到MoDetail，detailId:" + detail.getId() + ",版本号:" + detail.getExporterEdition(), detail.getActualId(), actionType, UserThreadLocal.get());
        LogMoUtil.info("升级方法结束", detail.getActualId(), actionType, UserThreadLocal.get());
        return ResultResponse.success();
    }

}
