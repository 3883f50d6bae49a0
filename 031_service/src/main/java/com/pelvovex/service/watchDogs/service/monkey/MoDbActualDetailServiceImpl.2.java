package com.pelvovex.service.watchDogs.service.monkey;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.DBHubEnum;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailConfigFileVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceCreateVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbHubMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFileMapper;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Resource;
import org.apache.commons.lang.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that handles database deployment: validating the target, uploading and
 * unpacking the database package over SSH/SFTP, writing config files,
 * starting the database, and optionally creating a connection.
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper>
        implements MoDbActualDetailService {

    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);

    @Resource
    private RaConfigMapper raConfigMapper;
    @Resource
    private MoDbHubMapper moDbHubMapper;
    @Resource
    private RaFileMapper raFileMapper;
    @Resource
    private RaDataSourceService raDataSourceService;

    @Autowired
    private MoResourceService resourceService;




    /**
     * 部署数据库
     *
     * @param vo 部署参数
     * @return 部署结果
     */
    @Override
    public ResultResponse<?> boot(ActualDetailBootVO vo) {
        log.warn("(数据库部署) 节点 {} 开始部署前校验，当前节点路径为:{},端口:{}", vo.getIndex(), vo.getDbPath(), vo.getDbPort());

        // 查询存储路径
        String dbPath = "tmp";
        RaConfig raConfigDB = raConfigMapper.selectOne(new RaConfig().setConfigKey("file_path"));
        if (raConfigDB != null && StringUtils.isNotEmpty(raConfigDB.getConfigValue())) {
            dbPath = raConfigDB.getConfigValue();
        }
        String oldVersionName="12.6以前";
        //查询老版本名称
        RaConfig oldDatabaseVersion = raConfigMapper.selectOne(new RaConfig().setConfigKey("old_database_version_id"));
        if (oldDatabaseVersion!=null&&StringUtils.isNotEmpty(oldDatabaseVersion.getConfigValue())){
           oldVersionName= oldDatabaseVersion.getConfigValue();
        }
        if (oldVersionName.equalsIgnoreCase(vo.getDatabaseVersion())) {
            throw new ServiceException("目前不支持12.6以前的版本的部署");

        }

        // 查询部署版本与版本文件
        Long dbVersionId = vo.getDbVersionId();
        MoDbHub moDbHub = moDbHubMapper.selectByPrimaryKey(dbVersionId);
        if (moDbHub == null) {
            log.error("(数据库部署) 未查询到该数据库版本，ID为:{}", dbVersionId);
            return ResultResponse.failed("未查询到该数据库版本，ID为" + dbVersionId);
        }

        if (DBHubEnum.DB_VERSION.V11.getName().equals(moDbHub.getDbVersion())){
            log.error("(数据库部署) 检测到部署的版本为V11，不支持！！！，DB_HUB_ID为:{}", dbVersionId);
            return ResultResponse.failed("检测到部署的版本为V11，不支持！！！，DB_HUB_ID为" + dbVersionId);

        }

        RaFile raFile = raFileMapper.selectByPrimaryKey(moDbHub.getDbFileId());
        if (raFile == null) {
            log.error("(数据库部署) 未查询到具体文件，ra_file ID为:{}", moDbHub.getDbFileId());
            return ResultResponse.failed("未查询到具体文件，ra_file ID为" + moDbHub.getDbFileId());
        }

        // 获取部署资源
        Long resourceId = vo.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) {
            log.error("未找到对应资源，ID:{}", resourceId);
            return ResultResponse.failed("未找到对应资源");
        }
        log.warn("(数据库部署) 节点 {} 部署前校验完成，当前节点路径为:{},端口:{}", vo.getIndex(), vo.getDbPath(), vo.getDbPort());

        SFTPUtil sftpUtil = null;
        SshService sshService = null;
        // 客户端ID
        String clientId = null;
        try {
            // 创建SSH连接
            sshService = SshFactory.newInstance(moResource);
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败");
            }
            if (sshService.isExist(vo.getDbPath() + "/XuguDB")) {
                return ResultResponse.failed("该路径已存在XuguDB,请检查");
            }
            // 定义临时文件夹的路径
            String tempDir = vo.getDbPath() + "/tempDir";
            Boolean isWindows = ResourceEnum.System.WINDOWS.getCode().equals(moResource.getOperatSystem());
            // 创建SFTP连接
            log.warn("(数据库部署) 节点 {} 尝试连接 SFTP 到IP为 {} 的资源", vo.getIndex(), moResource.getUrl());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(),
                    moResource.getUserPassword());
            log.warn("(数据库部署) 节点 {} 已连接到 SFTP 到IP为 {} 的资源", vo.getIndex(), moResource.getUrl());
            File DBFile = new File(dbPath + File.separator + moDbHub.getId() + File.separator + raFile.getFileName());
            try (InputStream fileInputStream = Files.newInputStream(DBFile.toPath())) {
                log.warn("(数据库部署) 节点 {} 开始创建临时文件夹tempDir", vo.getIndex());
                sftpUtil.mkdir(tempDir, isWindows);
                log.warn("(数据库部署) 节点 {} 开始上传数据库版本文件", vo.getIndex());
                sftpUtil.uploadFile(fileInputStream, tempDir, DBFile.getName(), isWindows);
            }
            log.warn("(数据库部署) 节点 {} 开始解压数据库版本文件", vo.getIndex());
            sshService.unZip(tempDir, raFile.getFileName());
            sshService.unTar(tempDir, raFile.getFileName());
            // 查找文件
            String BINPath = sshService.find(tempDir, "BIN", "d");
            int lastStr = BINPath.lastIndexOf("/Server/BIN");
            // WINDOWS 使用反斜杠路径
            if (isWindows) {
                lastStr = BINPath.lastIndexOf("\\Server\\BIN");
                String serverLastPath = BINPath.substring(0, lastStr);
                //WINDOWS
                log.warn("(数据库部署) 节点 {} 开始将临时文件夹数据库文件拷贝到XuguDB", vo.getIndex());
                sftpUtil.mkdir(vo.getDbPath() + "\\XuguDB", isWindows);
                sshService.copy(serverLastPath, vo.getDbPath() + "\\XuguDB");
                // 修改权限
                sshService.chmodAllFile(vo.getDbPath() + "\\XuguDB\\Server\\BIN");
                // 数据库初始化
                log.warn("(数据库部署) 节点 {} 开始初始化数据库", vo.getIndex());
                sshService.initDB(vo.getDbPath() + "\\XuguDB\\Server\\BIN");
            } else {
                log.warn("(数据库部署) 节点 {} 开始将临时文件夹数据库文件拷贝到XuguDB", vo.getIndex());
                sftpUtil.mkdir(vo.getDbPath() + "/XuguDB", isWindows);
                String serverLastPath = BINPath.substring(0, lastStr);
                sshService.copy(serverLastPath, vo.getDbPath() + "/XuguDB");
                // 修改权限
                sshService.chmodAllFile(vo.getDbPath() + "/XuguDB/Server/BIN");
                // 数据库初始化
                log.warn("(数据库部署) 节点 {} 开始初始化数据库", vo.getIndex());
                sshService.initDB(vo.getDbPath() + "/XuguDB/Server/BIN");
            }

            // 删除临时文件夹
            log.warn("(数据库部署) 节点 {} 开始删除临时文件夹", vo.getIndex());
            sshService.remove(tempDir);
            for (ActualDetailConfigFileVO configFileVO : vo.getConfigFileVOList()) {

                String fileName = configFileVO.getFileName();

                File tmpFile = new File("tmp");
                if (!tmpFile.exists()) {
                    tmpFile.mkdir();
                }
                String dir = "tmp" + File.separator + vo.getIndex();
                String filePath = dir + File.separator + fileName;
                File file = new File(filePath);
                if (!isInside(tmpFile, new File(dir)) || !isInside(new File(dir), file)) {
                    throw new ServiceException("配置文件名不合法:" + fileName);
                }
                new File(dir).mkdir();
                file.createNewFile();

                String content = configFileVO.getContent();
                //统一编码，避免上传后编码紊乱
                content = new String(content.getBytes(), "UTF-8");
                //如果是xugu.ini，从中取出数据库端口

                if ("xugu.ini".equals(fileName)) {

                    vo.setDbPort(Integer.valueOf(MoDbActualDetailServiceImpl.getPortByContent(content)));
                }

                FileUtils.strWriteIntoFile(content, filePath);
                //上传配置文件
                try (InputStream inputStream = Files.newInputStream(file.toPath())) {
                    log.warn("(数据库部署) 节点 {} 上传文件,文件名:{}", vo.getIndex(), fileName);
                    sftpUtil.uploadFile(inputStream, vo.getDbPath() + "/XuguDB/Server/SETUP", fileName, isWindows);
                    log.warn("(数据库部署) 节点 {} 上传文件完成,文件名:{}", vo.getIndex(), fileName);
                }
                file.deleteOnExit();
            }
            log.warn("(数据库部署) 节点 {} 尝试启动数据库", vo.getIndex());
            if (!isWindows) {
                //安装必备libaio
                sshService.execute("yum -y install libaio");
                // 启动数据库
                // 使用新SSH客户端开启后台执行启动数据库
                SshService sshServiceSec = SshFactory.newInstance(moResource);
                try {
                    sshServiceSec.isConn();
                    String serviceCommand = "$PWD/xugu_linux_* -service";
                    sshServiceSec.executeBackground(serviceCommand, vo.getDbPath() + "/XuguDB/Server/BIN");
                } finally {
                    // 关闭新的SSH连接
                    sshServiceSec.close();
                }
            } else {
                // 使用新SSH客户端开启后台执行启动数据库
                SshService sshServiceSec = SshFactory.newInstance(moResource);
                try {
                    sshServiceSec.isConn();
                    String serviceCommand = "startdb.bat";
                    sshServiceSec.executeBackground(serviceCommand, vo.getDbPath() + "/XuguDB/Server/BIN");
                } finally {
                    // 关闭新的SSH连接
                    sshServiceSec.close();
                }
            }
            // 启动exporter与client，传入 Server 目录路径
            String filePath = isWindows ?
                    vo.getDbPath() + "\\XuguDB\\Server"
                    :
                    vo.getDbPath() + "/XuguDB/Server";
            clientId = bootClient(sshService, moResource, filePath, vo.getClientPort(),
                    Integer.valueOf(vo.getExporterPort()), isWindows, vo.getIndex());
            bootExporter(sshService, moResource, filePath, vo.getExporterPort(), sftpUtil, clientId, isWindows,
                    vo.getIndex());
        } catch (Exception e) {
            log.error("(数据库部署) 节点 {} 报错：{},trace:{}", vo.getIndex(), e.getMessage(), e.getStackTrace());
            if (sshService.isExist(vo.getDbPath() + "/tempDir")) {
                sshService.remove(vo.getDbPath() + "/tempDir");
            }
            if (sshService.isExist(vo.getDbPath() + "/XuguDB")) {
                sshService.remove(vo.getDbPath() + "/XuguDB");
            }
            return ResultResponse.failed(e.getMessage());
        } finally {
            if (sshService != null) {
                sshService.close();
            }
            if (sftpUtil != null) {
                sftpUtil.close();
            }
        }
        Long connId = null;
        // 创建连接
        if (vo.getIsCreateConn()) {
            log.warn("(数据库部署) 节点 {} 开始创建连接，User:{},ConnName:{}", vo.getIndex(), vo.getUserId(),
                    vo.getConnName());
            DataSourceCreateVO sourceCreateVO = new DataSourceCreateVO();
            sourceCreateVO.setAddress(moResource.getUrl());
            sourceCreateVO.setPort(String.valueOf(vo.getDbPort()));
            sourceCreateVO.setDatabaseType("XUGUDB");
            sourceCreateVO.setDatabaseName("SYSTEM");
            sourceCreateVO.setConnectionName(vo.getConnName());
            sourceCreateVO.setDriverVersion(vo.getDriverVersion());
            sourceCreateVO.setUserName("SYSDBA");
            sourceCreateVO.setUserPassword(AESUtils.encrypt("SYSDBA"));
            sourceCreateVO.setUrl("jdbc:xugu://" + moResource.getUrl() + ":" + vo.getDbPort() + "/SYSTEM");
            sourceCreateVO.setDriver("com.pelvovex.cloudjdbc.Driver");
            sourceCreateVO.setDatabaseVersion(vo.getDatabaseVersion());
            sourceCreateVO.setVersion(vo.getVersion());

            ResultResponse<?> response = raDataSourceService.createConnection(sourceCreateVO, vo.getUserId());

            connId = (Long) response.get("data");
            log.warn("(数据库部署) 节点 {} 创建连接完成，ConnID:{}", vo.getIndex(), connId);
        }
        log.warn("(数据库部署) 节点 {} 部署完成，ConnID:{},ClientId:{}", vo.getIndex(), connId, clientId);

        return ResultResponse.success(ActualDetailBootReturnVO.builder()
                .connId(connId)
                .clientId(clientId)
                .build());
    }

    private static boolean isInside(File base, File target) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        Path targetPath = target.getCanonicalFile().toPath();
        return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
    }

}
