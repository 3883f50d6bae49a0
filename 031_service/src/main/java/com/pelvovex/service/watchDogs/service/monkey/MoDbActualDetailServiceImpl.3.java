/*
 * Deploys monitoring software to remote database host nodes and reports on its state. bootClient
 * opens an SFTP session to the node described by an MoResource and creates a client directory
 * under the given database path. It uploads a config file, a driver jar, and a JRE archive and
 * start script chosen by OS and CPU. Before uploading the local application.yml it rewrites it
 * with a fresh client id and this server's address and ports, then pushes the client jar from this
 * application's own classpath and unpacks the JRE through the SshService. bootExporter uploads and
 * unpacks an exporter binary in the same way, and getClientStatus checks a deployed client over
 * SSH.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.FileYmlUtil;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that inherits generic CRUD for MoDbActualDetail keyed by Long and adds the
 * deployment and status methods.
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper> implements MoDbActualDetailService {

    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);

    /**
     * Static, so one lock is shared by every instance and every concurrent deployment thread; it
     * serialises edits to the single local application.yml that all client deployments modify in
     * place.
     */
    private static Lock clientLock = new ReentrantLock();

    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;

    @Resource
    private RaConfigMapper raConfigMapper;

    /**
     * The port this server listens on; it is written into each client's config as app.server.port
     * so the client can reach back.
     */
    @Value("${server.port}")
    private Integer localPort;

    @Autowired
    private MoResourceService resourceService;

    /**
     * exporter安装
     */
    private void bootExporter(SshService sshService, MoResource moResource, String dbPath, String exporterPort, SFTPUtil sftpUtil, String clientId, Boolean isWindows, Integer index) {
        // Files are read from the local hub directory and placed under dbPath plus the separator
        // and hub name on the node; sftpUtil is never closed here, so the caller must open it
        // beforehand and close it afterwards.
        log.warn("(exporter部署) 节点 {} 开始部署exporter", index);

        String clientPath = getClientHubPath();
        String filePath = dbPath;
        try {
            List<File> fileList = Lists.newArrayList();
            // Linux on ARM gets the ARM tarball and Linux on any other CPU gets the generic
            // tarball; every non-Linux system falls through to the Windows executable without
            // reading the CPU type.
            if (ResourceEnum.System.LINUX.getCode().equals(moResource.getOperatSystem())
                    && moResource.getCpuType().intValue() == ResourceEnum.CPU_TYPE.ARM.getCode().intValue()) {
                fileList.add(new File(clientPath + File.separator + "node_exporter_arm.tar.gz"));
            } else if (ResourceEnum.System.LINUX.getCode().equals(moResource.getOperatSystem()) && moResource.getCpuType().intValue() != ResourceEnum.CPU_TYPE.ARM.getCode().intValue()) {
                fileList.add(new File(clientPath + File.separator + "node_exporter.tar.gz"));
            } else {
                fileList.add(new File(clientPath + File.separator + "windows_exporter.exe"));
            }
            filePath = filePath + getSeparator(moResource) + clientPath;
            for (File file : fileList) {
                try (InputStream inputStream = Files.newInputStream(file.toPath());) {
                    sftpUtil.uploadFile(inputStream, filePath, file.getName(), isWindows);
                }
            }
            sshService.chmodAllFile(filePath);
            log.warn("(exporter部署) 节点 {} 解压exporter", index);
            // Only non-Windows nodes are untarred, because the Windows exporter is uploaded as a
            // plain executable.
            if (!isWindows) {
                sshService.unTar(filePath, "node_exporter*.tar.gz");
            }
            log.warn("(exporter部署) 节点 {} 部署exporter完成", index);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("(exporter部署) 节点 {} 报错:{},trace:{}", index, e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 替换str
     */
    private String replaceStrByReg(String content, String regStr, String targetStr) {
        // String.replace swaps every literal occurrence of the matched text, not just the matched
        // position; for example, if the match is "8080" in "a:8080 b:8080", both occurrences
        // become targetStr.
        String goalStr = getStrByReg(content, regStr);
        return content.replace(goalStr, targetStr);
    }

    /**
     * client安装
     */
    private String bootClient(SshService sshService, MoResource moResource,
                              String dbPath, Integer clientPort,
                              Integer exporterPort, Boolean isWindows, Integer index) throws Exception {
        // Unlike bootExporter, this method opens and closes its own SFTP session from the
        // resource's url, port, user and password, while sshService comes from the caller; it
        // returns the generated client id on success.
        log.warn("(client部署) 节点 {} 开始部署client", index);
        String clientPath = getClientHubPath();
        String clientEdition = getClientEdition();
        String filePath = dbPath;
        // A 32-character hex id: the 36-character UUID text with its four hyphens removed.
        String clientId = UUID.randomUUID().toString().replaceAll("-", "");
        String localIP = getLocalIP();
        log.warn("(client部署) 节点 {} 获取到本机IP，IP为：{}", index, localIP);
        SFTPUtil sftpUtil = null;
        try {
            log.warn("(client部署) 节点 {} 尝试连接SFTP到{}", index, moResource.getUrl());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            // The config file and driver jar are sent for every OS; Linux non-ARM adds the Linux
            // JRE and start.sh, Linux ARM adds the ARM JRE and start.sh, and anything else gets
            // the Windows JRE and start.bat.
            List<File> fileList = Lists.newArrayList();

            // 共用
            fileList.add(new File(clientPath + File.separator + "application.yml"));
            fileList.add(new File(clientPath + File.separator + "xugu-jdbc-12.3.4.jar"));

            // 分开
            if (ResourceEnum.System.LINUX.getCode().equals(moResource.getOperatSystem()) && moResource.getCpuType().intValue() != ResourceEnum.CPU_TYPE.ARM.getCode().intValue()) {
                fileList.add(new File(clientPath + File.separator + "jre1.8-linux.zip"));
                fileList.add(new File(clientPath + File.separator + "start.sh"));
            } else if (ResourceEnum.System.LINUX.getCode().equals(moResource.getOperatSystem()) && moResource.getCpuType().intValue() == ResourceEnum.CPU_TYPE.ARM.getCode().intValue()) {
                fileList.add(new File(clientPath + File.separator + "jre1.8-arm.zip"));
                fileList.add(new File(clientPath + File.separator + "start.sh"));
            } else {
                fileList.add(new File(clientPath + File.separator + "jre-1.8.zip"));
                fileList.add(new File(clientPath + File.separator + "start.bat"));
            }

            // 部署client包
            log.warn("(client部署) 节点 {} 创建clientHub,名称为:{}", index, clientPath);
            // On Windows, forward slashes are stripped from the hub name before mkdir, so a name
            // such as "/hub" becomes "hub".
            if (!isWindows) {
                sftpUtil.cd(filePath, false);
                sftpUtil.mkdir(clientPath, false);
            } else {
                sftpUtil.cd(filePath, true);
                sftpUtil.mkdir(clientPath.replace("/", ""));
            }
            filePath = filePath + getSeparator(moResource) + clientPath;
            for (File file : fileList) {
                // Each file's existence is checked only just before its own upload, so a missing
                // file aborts part-way, after earlier files have already been sent.
                if (!file.exists()) {
                    log.error("(client部署) 节点 {}文件不存在,文件名:{}", index, file.getName());
                    throw new RuntimeException("文件不存在,文件名:" + file.getName());
                }
                try (InputStream inputStream = Files.newInputStream(file.toPath());) {
                    // The driver jar goes into its own subdirectory and application.yml into a
                    // config subdirectory; all other files land directly in the hub directory.
                    if ("xugu-jdbc-12.3.4.jar".equals(file.getName())) {
                        sftpUtil.cd(filePath, isWindows);
                        if (isWindows) {
                            sftpUtil.mkdir("xugu-jdbc-12.3.4");
                        } else {
                            sftpUtil.mkdir("xugu-jdbc-12.3.4", false);
                        }

                        log.warn("(client部署) 节点 {} 开始上传xugu-jdbc驱动包", index);
                        sftpUtil.uploadFile(inputStream, filePath + "/xugu-jdbc-12.3.4", file.getName(), isWindows);
                        log.warn("(client部署) 节点 {} 上传xugu-jdbc驱动包完成", index);
                    } else if ("application.yml".equals(file.getName())) {
                        sftpUtil.cd(filePath, isWindows);
                        if (isWindows) {
                            sftpUtil.mkdir("config");
                        } else {
                            sftpUtil.mkdir("config", false);
                        }
                        // 修改文件内容
                        clientLock.lock();
                        try {
                            log.warn("(client部署) 节点 {} 获取到clientLock锁", index);
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "app.id", clientId);
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "app.server.id", getAppId());
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "app.server.ip", localIP);
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "app.server.port", localPort);
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "server.port", clientPort);
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "exporter", exporterPort);
                            // The edition is stored as a Long, so clientEdition must be a numeric
                            // string; otherwise Long.valueOf throws, and the outer catch turns
                            // that into a RuntimeException.
                            FileYmlUtil.modifyYaml(clientPath + File.separator + "application.yml", "edition", Long.valueOf(clientEdition));
                            // 文件发送
                            sftpUtil.uploadFile(inputStream, filePath + "/config", file.getName(), isWindows);
                        } finally {
                            clientLock.unlock();
                        }
                        log.warn("(client部署) 节点 {} 释放clientLock锁", index);
                    } else {
                        log.warn("(client部署) 节点 {} 开始上传文件,文件名:{}", index, file.getName());
                        sftpUtil.uploadFile(inputStream, filePath, file.getName(), isWindows);
                        log.warn("(client部署) 节点 {} 上传文件完成,文件名:{}", index, file.getName());
                    }
                }
            }
            // 读取本jar包里面的client，并传送的服务器
            log.warn("(client部署) 节点 {} 尝试从本JAR包里取client的jar包", index);
            // The client jar is looked up on this application's own classpath under BOOT-INF, so
            // it exists only when the build packaged it there; a null stream aborts with a
            // ServiceException, which the catch below rewraps.
            InputStream inputStream = MoDbActualDetailServiceImpl.class.getClassLoader().getResourceAsStream("BOOT-INF/xg-exporter.jar");
            if (inputStream == null) {
                log.error("(client部署) 节点 {} 从JAR包里取出的xg-exporter.jar为空，请先maven install", index);
                throw new ServiceException("从JAR包里取出的xg-exporter.jar为空，请先maven install");
            } else {
                log.warn("(client部署) 节点 {} 从本JAR包里取client的jar包成功", index);
            }
            log.warn("(client部署) 节点 {} 开始上传client的jar文件到服务器,IP:{}", index, moResource.getUrl());
            sftpUtil.uploadFile(inputStream, filePath, "xg-exporter.jar", isWindows);
            log.warn("(client部署) 节点 {} 上传client的jar文件到服务器完成,IP:{}", index, moResource.getUrl());

            // 解压缩并且赋权限
            log.warn("(client部署) 节点 {} 解压jre和赋权限,IP:{}", index, moResource.getUrl());
            // On both Linux branches, a trailing carriage return is removed from each line of
            // start.sh and the script is made executable, so a script saved with Windows line
            // endings still runs; each branch unzips the same JRE archive chosen earlier.
            if (isWindows) {
                sshService.unZip(filePath, "jre-1.8.zip");
            } else if (!isWindows && moResource.getCpuType().intValue() == ResourceEnum.CPU_TYPE.ARM.getCode().intValue()) {
                sshService.replaceFileStr(filePath, "start.sh", "\\r$", "");
                sftpUtil.chmod777(filePath + "/start.sh");
                sshService.unZip(filePath, "jre1.8-arm.zip");
            } else {
                sshService.replaceFileStr(filePath, "start.sh", "\\r$", "");
                sftpUtil.chmod777(filePath + "/start.sh");
                sshService.unZip(filePath, "jre1.8-linux.zip");
            }

            log.warn("(client部署) 节点 {} 部署完成,clientId:{}", index, clientId);
            return clientId;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("(client部署)节点 {} 报错:{},trace:{}", index, e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e.getMessage());
        } finally {
            if (sftpUtil != null) {
                sftpUtil.close();
            }
        }
    }

    /**
     * Joins base and extra using the local platform's separator, then converts backslashes to
     * slashes for non-Windows targets; on a Windows host, "D:\db" and "hub" give "D:\db\hub",
     * which becomes "D:/db/hub" when isWindows is false.
     */
    private String getPath(String base, String extra, Boolean isWindows) {
        String result = Paths.get(base).resolve(extra).toString();
        if (!isWindows) {
            result = result.replaceAll("\\\\", "/");
        }
        return result;
    }

    /**
     * 检查Client
     */
    public ResultResponse<?> getClientStatus(String clientId) {
        // The row is found by client id through an example entity; if nothing matches, detail is
        // null and the next line throws a NullPointerException.
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setClientId(clientId);
        detail = moDbActualDetailMapper.selectOne(detail);
        Long resourceId = detail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        SshService sshService = SshFactory.newInstance(moResource);
        try {
            // The checks run in order: SSH connection, the client jar under the detail's address
            // plus the configured hub path, then whether the stored client port is listening; the
            // first failure decides the message.
            RaConfig raConfigDB = raConfigMapper.selectOne(new RaConfig().setConfigKey("clienthub_path"));
            if (sshService.isConn()) {
                if (sshService.isExist(detail.getAddress() + "/" + raConfigDB.getConfigValue() + "/xg-exporter.jar")) {
                    // The stored client port is parsed with Integer.valueOf, so a non-numeric
                    // value throws a NumberFormatException.
                    if (sshService.portLister(Integer.valueOf(detail.getClientPort()))) {
                        return ResultResponse.success();
                    }
                    return ResultResponse.failed("Client已关闭");
                }
                return ResultResponse.failed("Client不存在");
            }
            return ResultResponse.failed("服务器连接失败");
        } finally {
            // The SSH session is closed whichever result is returned.
            sshService.close();
        }
    }

    /**
     * 检查数据库状态
     */
    public ResultResponse<?> getDBStatus(Long moDbActualDetailId) {
        // Returns only the stored status column without contacting the node; an unknown id yields
        // null here and a NullPointerException on the next line.
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(moDbActualDetailId);
        return ResultResponse.success(detail.getStatus());
    }
}
