/*
 * Starts, stops and checks the status of a single database instance node on its host over SSH, and
 * also holds static text helpers. Each action loads the node row by id, then loads its host
 * resource through resourceService, opens an SshService from SshFactory and closes it in a finally
 * block. start hands the SSH work to ThreadMainPool and returns at once, so its outcome shows only
 * in LogMoUtil entries. stop and status run on the calling thread and report through
 * ResultResponse, and stop also writes status 1 back to the node row. The static helpers parse a
 * listen port, run a required regex match and pick a path separator from the host's OS code.
 */
package com.pelvovex.service.watchDogs.service.monkey;
import com.pelvovex.service.watchDogs.common.dto.SshFileExistAndContentDTO;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.DBHubEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.FileYmlUtil;
import com.pelvovex.service.watchDogs.common.util.HttpUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.SFTPUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.dto.monkey.MoSshResourceDetailDTO;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailBondAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailClientStatusVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootClientVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailBootVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstResourceVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckFirstVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondPortReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckSecondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdReturnItemVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortAndConnNameVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortGetVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailConfigFileVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailConfigResourceVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailForceBondVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteConfigVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSaveConfigVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailSingleRemoteVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailStartExporterVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateClientPortVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailUpdateConnIdVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceCreateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbHubMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFileMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import cn.hutool.core.util.ObjectUtil;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Manages database instance details: starting, stopping, and checking their
 * status over SSH, plus helper routines for parsing ports, matching patterns,
 * and choosing path separators and encodings.
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper>
        implements MoDbActualDetailService {

    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);

    private static Lock clientLock = new ReentrantLock();

    private static Lock exporterLock = new ReentrantLock();

    private static Lock clientUpgradeLock = new ReentrantLock();

    @Autowired
    private MoDbActualDetailMapper moDbActualDetailMapper;

    @Resource
    private RaConfigMapper raConfigMapper;

    @Resource
    private MoDbHubMapper moDbHubMapper;

    @Resource
    private RaFileMapper raFileMapper;

    @Resource
    private RaDataSourceService raDataSourceService;

    @Value("${server.port}")
    private Integer localPort;

    @Autowired
    private MoDbActualService moDbActualService;


    @Autowired
    private MoResourceService resourceService;


    @Autowired
    private MoDbActualCustomMapper moDbActualCustomMapper;

    private String appId;

    private String clientPath;


    /**
     * Format template with one %s placeholder for MY_NID; it ends with a blank line, so item lines
     * appended after it begin on their own line.
     */
    private String CLUSTER_CONTENT_HEADER = "#MAX_NODES=32    MASTER_GRPS=1    PROTOCOL=\"UDP\"    MSG_PORT_NUM=1    MAX_SEND_WIN=254 \n" +
            " MSG_HAVE_CRC=0    MERGE_SMALL_MSG=1    MSG_SIZE=64000    TIMEOUT=20000    RPC_WINDOW=16 \n" +
            " EJE_WINDOW=16    MAX_SHAKE_TIME=120    MY_NID=%s   CHECK_RACK=0  ADDR_TYPE=\"IPV4\"\n\n";

    /**
     * Three %s placeholders fill NID, the quoted PORTS and the quoted ROLE in that order; each
     * formatted item ends with ";\n", so several items can be joined one per line.
     */
    private String CLUSTER_CONTENT_ITEM = "NID=%s  RACK=0001  PORTS=\"%s\"  ROLE=\"%s\"  LPU=96  STORE_WEIGHT=3  STATE=DETECT;\n";


    /**
     * Takes the first "listen_port = <digits>" match, which needs exactly one space on each side
     * of '=', then strips the label and '='; for example "listen_port = 5138" gives "5138". If
     * nothing matches, matcher.group() throws IllegalStateException, and because [0-9]* may match
     * no digits, "listen_port = " returns an empty string.
     */
    public static String getPortByContent(String content) {
        Pattern pattern = Pattern.compile("listen_port = [0-9]*");
        Matcher matcher = pattern.matcher(content);
        matcher.find();
        String goalStr = matcher.group();
        String port = goalStr.replace("listen_port", "").trim().replace("=", "").trim();
        return port;
    }

    /**
     * 测试
     */
    public static void main(String[] args) throws Exception {
        String encoded = "\u7f03\u6220\u7cb6\u6e1a\ufe40\u60c9\u7481\u5267\u7586";
        // Encodes the literal's characters as GBK bytes and decodes them with the platform default
        // charset, so the printed text depends on the JVM's default charset.
        String gbkText = new String(encoded.getBytes("GBK"));
        System.out.println(gbkText);

        // getBytes() with no argument uses the default charset again, and those bytes are then
        // read as UTF-8.
        String utf8Text = new String(gbkText.getBytes(), "UTF-8");
        System.out.println(utf8Text);

        System.out.println(System.getProperty("os.name"));
        // Writes to a fixed Windows-style path, so this run needs that directory to exist.
        FileUtils.strWriteIntoFile(gbkText, "D:\\softwary\\watchdogs-server\\tmp\\a.txt");

        Charset defaultCharset = Charset.defaultCharset();
        System.out.println("Default charset: " + defaultCharset.name());

        // replaceAll treats its first argument as a regex, so the dot is escaped; this prints
        // "dsadsasdad".
        System.out.println("dsadsa.sdad".replaceAll("\\.", ""));

    }


    /**
     * Logs and throws ServiceException when either argument is empty or when the regex finds
     * nothing, so a normal return is always the first match; for example content "port=80" with
     * "[0-9]+" returns "80".
     */
    public static String getStrByReg(String content, String regStr) {
        if (Strings.isEmpty(content) || Strings.isEmpty(regStr)) {
            log.error("输入的匹配内容或正则规则为空！,reg:{},content:{}", regStr, content);
            throw new ServiceException("输入的匹配内容或正则规则为空！！！,,reg:" + regStr + ",content:" + content);
        }

        Pattern pattern = Pattern.compile(regStr);
        Matcher matcher = pattern.matcher(content);
        boolean found = matcher.find();
        if (!found) {
            log.error("正则未匹配到任何结果！！！,reg:{},content:{}", regStr, content);
            throw new ServiceException("正则未匹配到任何结果！！！,,reg:" + regStr + ",content:" + content);
        }

        // found is always true when this line is reached, because the no-match case has already
        // thrown.
        return found ? matcher.group() : null;
    }

    /**
     * 根据系统type获取对应的文件分隔符
     */
    public static String getSeparator(MoResource moResource) {
        //设置系统差异导致的路径分隔符
        if (moResource == null || moResource.getOperatSystem() == null) {
            // A null resource or a null OS code is rejected here, so callers never get a null
            // separator.
            log.error("资源或资源的操作系统类型为空！！！");
            throw new ServiceException("资源或资源的操作系统类型为空！！！");
        }

        String separator;
        // Both codes are compared as int values rather than as Integer references; every code
        // other than WINDOWS, including unknown ones, yields "/".
        if (moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue()) {
            separator = "\\";
        } else {
            separator = "/";
        }
        return separator;
    }

    /**
     * Checks the OS of the JVM running this service, not the target resource. It encodes to GBK on
     * Windows and to UTF-8 elsewhere, then decodes with the default charset, so the text is
     * unchanged only when that default matches the chosen encoding.
     */
    private String getStrWithLocalSystem(String content) throws UnsupportedEncodingException {
        Boolean isWindows = System.getProperty("os.name").contains("Windows");
        return isWindows ? new String(content.getBytes("GBK")) : new String(content.getBytes("UTF-8"));
    }

    /**
     * Hands the injected mapper to GenericServiceImpl, so inherited calls such as
     * selectByPrimaryKey go through it.
     */
    @Override
    public MoDbActualDetailMapper getGenericMapper() {
        return moDbActualDetailMapper;
    }

    /**
     * 启动数据库
     */
    public ResultResponse<?> start(Long id) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.START_DB;
        // Read here on the request thread, because the pool thread that runs executeSshTask cannot
        // see this thread's UserThreadLocal value.
        Long userId = UserThreadLocal.get();
        MoDbActualDetail detail = this.selectByPrimaryKey(id);
        if (detail == null) {
            return ResultResponse.failed("未查询到实例节点");
        }

        try {
            MoResource resource = resourceService.selectByPrimaryKey(detail.getResourceId());
            if (resource == null) {
                return ResultResponse.failed("未查询到资源服务器");
            }
            // Only the pool submission sits inside the try, so only RejectedExecutionException is
            // turned into a failed response; errors from the resource lookup propagate to the
            // caller.
            LogMoUtil.info("准备异步调用线程池启动数据库", detail.getActualId(), actionType, userId);
            // 提交异步任务（核心逻辑）
            ThreadMainPool.submit(() -> executeSshTask(resource, detail, actionType, userId));
            // Logged once the task is queued, not when it finishes; executeSshTask records the
            // real SSH outcome later.
            LogMoUtil.info("异步调用线程池启动数据库完成", detail.getActualId(), actionType, userId);
        } catch (RejectedExecutionException e) {
            // The pool refused the task, so nothing runs remotely and the caller is told to retry.
            log.error("线程池已满，任务提交失败", e);
            LogMoUtil.error("异步调用线程池启动数据库报错，msg:" + e.getMessage() + ",trace:" + e.getStackTrace(), detail.getActualId(), actionType, userId);
            return ResultResponse.failed("系统繁忙，请稍后重试");
        }
        // Success here only means the task was queued; start never updates the node's status
        // itself.
        return ResultResponse.success("message", "启动指令已发送，请稍后刷新状态");
    }


    /**
     * 线程调用处理器
     */
    private void executeSshTask(MoResource resource, MoDbActualDetail detail, ResourceEnum.ActionType actionType, Long userId) {
        // Starts as null so the finally block can tell whether SshFactory returned a service
        // before any failure.
        SshService sshService = null;
        try {
            // 初始化SSH连接
            sshService = SshFactory.newInstance(resource);

            // 连接校验
            if (!sshService.isConn()) {
                // Returning early still runs the finally block, so a service that failed to
                // connect is also closed.
                log.warn("SSH连接初始化失败，resourceId:{}", resource.getId());
                LogMoUtil.error("SSH连接初始化失败，resourceId:" + resource.getId(), detail.getActualId(), actionType, userId);
                return;
            }
            LogMoUtil.info("服务器连接成功", detail.getActualId(), actionType, userId);

            // 执行启动指令
            sshService.start(detail.getAddress());
            log.debug("SSH指令执行成功，address:{}", detail.getAddress());
            LogMoUtil.info("SSH指令执行成功，address:" + detail.getAddress(), detail.getActualId(), actionType, userId);
        } catch (Exception e) {
            // Every exception is caught and only logged, so nothing escapes into the pool thread
            // and the original caller never learns of the failure.
            log.error("SSH任务执行异常", e);
            LogMoUtil.error("SSH任务执行异常，msg:" + e.getMessage() + ",trace:" + e.getStackTrace(), detail.getActualId(), actionType, userId);
        } finally {
            // 确保关闭连接
            if (sshService != null) {
                try {
                    // A failure while closing is logged and swallowed, so it cannot hide an
                    // earlier error from the try block.
                    sshService.close();
                } catch (Exception e) {
                    log.warn("SSH连接关闭异常", e);
                    LogMoUtil.error("SSH连接关闭异常，msg:" + e.getMessage() + ",trace:" + e.getStackTrace(), detail.getActualId(), actionType, userId);
                }
            }
        }
    }


    /**
     * Runs synchronously. Unlike start, a missing node or resource throws ServiceException instead
     * of returning a failed response.
     */
    public ResultResponse<?> stop(Long id) {
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.STOP_DB;
        // 获取实例详情
        MoDbActualDetail detail = this.selectByPrimaryKey(id);
        if (detail == null) {
            log.error("实例节点查询为空！！！");
            throw new ServiceException("实例节点查询为空！！！");
        }

        // 获取资源信息
        MoResource resource = resourceService.selectByPrimaryKey(detail.getResourceId());
        if (resource == null) {
            log.error("资源服务器查询为空！！！");
            throw new ServiceException("资源服务器查询为空！！！");
        }

        // 端口校验
        int port;
        try {
            // The port is parsed before any connection is made, so a non-numeric value such as
            // "5138a" fails without opening SSH.
            port = Integer.parseInt(detail.getPort());
            LogMoUtil.info("端口号校验通过，Port:" + detail.getPort(), detail.getActualId(), actionType, UserThreadLocal.get());
        } catch (NumberFormatException e) {
            LogMoUtil.error("端口号校验失败，Port:" + detail.getPort() + ",msg:" + e.getMessage() + ",trace:" + e.getStackTrace(), detail.getActualId(), actionType, UserThreadLocal.get());
            return ResultResponse.failed("端口号格式错误");
        }

        // SSH连接管理
        SshService sshService = SshFactory.newInstance(resource);
        try {
            // The service is closed by the finally block whichever branch returns.
            if (!sshService.isConn()) {
                LogMoUtil.error("服务器连接失败，IP:" + resource.getUrl() + ",Port:" + detail.getPort(), detail.getActualId(), actionType, UserThreadLocal.get());
                return ResultResponse.failed("服务器连接失败");
            }
            LogMoUtil.info("服务器连接成功", detail.getActualId(), actionType, UserThreadLocal.get());

            // 执行停止操作
            if (!sshService.stop(port)) {
                log.error("停止失败，资源ID：{}，端口：{}", resource.getId(), port);
                LogMoUtil.error("停止失败，资源ID：" + resource.getId() + ",Port:" + port, detail.getActualId(), actionType, UserThreadLocal.get());
                return ResultResponse.failed("停止失败");
            }

            // 更新数据库状态
            detail.setStatus(1);
            // updateByPrimaryKey writes the whole row, including the status 1 set just above; it
            // is reached only after the remote stop reported success.
            moDbActualDetailMapper.updateByPrimaryKey(detail);
            LogMoUtil.info("更新数据库状态成功，方法结束", detail.getActualId(), actionType, UserThreadLocal.get());
            return ResultResponse.success("message", "停止指令已发生,请稍后刷新状态");
        } catch (Exception e) {
            // Any exception from the SSH calls or the update becomes a failed response carrying
            // the exception message, and the status write is skipped if the stop itself threw.
            log.error("SSH操作异常", e);
            LogMoUtil.error("SSH操作异常,msg:" + e.getMessage() + ",trace:" + e.getStackTrace(), detail.getActualId(), actionType, UserThreadLocal.get());
            return ResultResponse.failed("服务操作异常：" + e.getMessage());
        } finally {
            // 关闭SSH连接
            sshService.close();
        }
    }


    /**
     * Checks whether the node's port is being listened on, and returns the matching ActualStatus
     * code instead of reading the stored status.
     */
    public ResultResponse<?> status(Long id) {
        // 参数校验
        if (id == null) {
            return ResultResponse.failed("ID不能为空");
        }

        SshService sshService = null;
        try {
            // 获取数据库详情
            MoDbActualDetail detail = this.selectByPrimaryKey(id);
            if (detail == null) {
                return ResultResponse.failed("指定ID的记录不存在");
            }

            // 端口校验
            int port;
            // A port that is not an integer returns a failure before the resource is looked up or
            // SSH is opened.
            try {
                port = Integer.parseInt(detail.getPort());
            } catch (NumberFormatException e) {
                return ResultResponse.failed("端口号格式错误");
            }

            // 获取资源信息
            MoResource resource = resourceService.selectByPrimaryKey(detail.getResourceId());
            if (resource == null) {
                return ResultResponse.failed("关联资源不存在");
            }

            // 初始化SSH连接
            sshService = SshFactory.newInstance(resource);
            // A failed connection returns early, and the finally block still closes it.
            if (!sshService.isConn()) {
                return ResultResponse.failed("服务器连接失败");
            }

            // 执行端口检测
            // RUN's code is returned when portLister reports the port in use; any other result
            // maps to STOP's code.
            int status = sshService.portLister(port)
                    ? ResourceEnum.ActualStatus.RUN.getCode()
                    : ResourceEnum.ActualStatus.STOP.getCode();

            return ResultResponse.success(status);

        } catch (Exception e) {
            // Exceptions from the lookups or the SSH calls are returned as a failed response with
            // their message instead of being thrown.
            return ResultResponse.failed("状态检测失败: " + e.getMessage());
        } finally {
            // Runs on every exit path once SshFactory has returned a service, including the early
            // returns above.
            if (sshService != null) {
                sshService.close();
            }
        }
    }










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
            if (sshService != null && sshService.isExist(vo.getDbPath() + "/tempDir")) {
                sshService.remove(vo.getDbPath() + "/tempDir");
            }
            if (sshService != null && sshService.isExist(vo.getDbPath() + "/XuguDB")) {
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







    /**
     * The port this server listens on; it is written into each client's config as app.server.port
     * so the client can reach back.
     */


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





    /**
     * Port of this service, sent to the exporter in forceBond together with the local IP,
     * presumably so the exporter can reach this service.
     */



    // appId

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
                                            if (bond != null && vo.getActualDetailId().longValue() != bond.getId().longValue()) {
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
        detailList = detailList.stream().filter(item -> item.getId().longValue() != vo.getActualDetailId().longValue()).collect(Collectors.toList());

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
            exporterVO.setDetailId(detail.getId());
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
                    log.error("启动xg-exporter失败", e);
                    return ResultResponse.failed("启动xg-exporter失败");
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
                    log.error("启动xg-exporter失败", e);
                    return ResultResponse.failed("启动xg-exporter失败");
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
        exporterVO.setDetailId(moDbActualDetail.getId());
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
                    String tempDir = resourceVO.getDbPath() + separator + "tempDir";
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        sftpUtil.mkdir(tempDir, isWindows);
                        sftpUtil.uploadFile(inputStream, tempDir, raFile.getFileName(), isWindows);
                    }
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

            } else {
                sshService.close();
            }
        }
        returnVO.setConfigFileResult(true);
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
                        if (returnVOSec.getResourceId().equals(resourceId)) {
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
            CyclicBarrier cyclicBarrier = new CyclicBarrier(resourceVOList.size());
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
                cyclicBarrier.reset();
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

    



    /**
     * Used for lookups by primary key or by clientId, and for counting detail rows that already
     * hold a port on a resource.
     */

    /**
     * Falls back to the relative directory "file" under the process working directory when the
     * file_path row is missing or its value is empty. Otherwise the configured value is used as
     * given, so a value of "/data/wd" makes the SETUP files live under /data/wd/<hubId>/SETUP.
     */
    private String getLocalFilePath() {
        //获取本地临时目录配置
        String localFilePath = "file";
        // The probe object carries only configKey, so the row is chosen by that key alone.
        RaConfig raConfigDB = raConfigMapper.selectOne(new RaConfig().setConfigKey("file_path"));
        if (raConfigDB == null || StringUtils.isEmpty(raConfigDB.getConfigValue())) {
        } else {
            localFilePath = raConfigDB.getConfigValue();
        }
        return localFilePath;
    }

    /**
     * Returns a map from each of the five fixed INI names to its text, read as UTF-8. For example,
     * dbHubId 7 with the default root reads file/7/SETUP/xugu.ini. Any IOException is rethrown as
     * a RuntimeException that keeps only the message, so one unreadable file fails the whole call
     * and no partial map is returned.
     */
    @Override
    public ResultResponse<?> getConfigFileContent(Long dbHubId) {
        Map<String,String> resultMap = Maps.newHashMap();
        String localFilePath = getLocalFilePath();
        //readFileContent
        List<String> list = Arrays.asList("mount.ini", "trust.ini", "types.ini", "xugu.ini", "datafile.ini");
        for (String fileName : list) {
            try {
                File file = new File(localFilePath + File.separator + dbHubId + File.separator + "SETUP" + File.separator + fileName);
                // Only existence is tested here; a file that exists but cannot be read still
                // reaches readAllBytes and ends in the catch below.
                if (file.exists()) {
                    byte[] bytes = Files.readAllBytes(Paths.get(localFilePath + File.separator + dbHubId + File.separator + "SETUP" + File.separator + fileName));
                    String content = new String(bytes, "UTF-8");
                    resultMap.put(fileName, content);
                } else {
                    // Any of the five names that has no local file, not only datafile.ini, gets
                    // this same default listing of five data files and five temp files.
                    String s = "#DATA_FILES\n"
                            + "/DATA1/DBDATA1.DBF\n"
                            + "/DATA2/DBDATA2.DBF\n"
                            + "/DATA3/DBDATA3.DBF\n"
                            + "/DATA4/DBDATA4.DBF\n"
                            + "/DATA5/DBDATA5.DBF\n"
                            + "#TEMP_FILES\n"
                            + "/TEMP1/TEMP1.DBF\n"
                            + "/TEMP2/TEMP2.DBF\n"
                            + "/TEMP3/TEMP3.DBF\n"
                            + "/TEMP4/TEMP4.DBF\n"
                            + "/TEMP5/TEMP5.DBF";
                    resultMap.put(fileName, s);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return ResultResponse.success(resultMap);
    }

    /**
     * Steps run in a fixed order: load the detail row, load its resource, validate the file name,
     * connect, write a temp file, upload it, then clean up. Every early exit returns a failed
     * response and writes a log entry under UPDATE_INI_SETUP for the current thread's user. The
     * remote target is detail.address + "/SETUP" + "/" + fileName.
     */
    @Override
    public ResultResponse<?> saveConfigFileContent(ActualDetailSaveConfigVO vo) {
        SFTPUtil sftpUtil = null;
        ResourceEnum.ActionType actionType = ResourceEnum.ActionType.UPDATE_INI_SETUP;
        Long detailId = vo.getActualDetailId();
        MoDbActualDetail detail = moDbActualDetailMapper.selectByPrimaryKey(detailId);
        if (detail == null) {
            // No actual id is known yet at this point, so the entry is logged with a null actual
            // id.
            LogMoUtil.error("资源查询为空，detailId:"+detailId,
                    null,
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("节点查询为空，detailId:"+detailId);
        }
        Long resourceId = detail.getResourceId();
        MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
        if (moResource == null) {
            LogMoUtil.error("资源查询为空，resourceId:"+resourceId,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("资源查询为空，resourceId:"+resourceId);
        }
        isWindows(moResource);
        // Validation happens before any connection is opened, so a name such as "../x" is rejected
        // before it can reach the remote path built from dbPath/SETUP.
        if (!isPlainFileName(vo.getFileName())) {
            LogMoUtil.error("文件名不合法，fileName:"+vo.getFileName(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("文件名不合法，fileName:"+vo.getFileName());
        }
        try {
            LogMoUtil.info("尝试连接SFTP，IP："+moResource.getUrl()+",Port:"+moResource.getPort(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            sftpUtil = new SFTPUtil(moResource.getUrl(), moResource.getPort(), moResource.getUserName(), moResource.getUserPassword());
            LogMoUtil.info("连接SFTP成功，IP："+moResource.getUrl()+",Port:"+moResource.getPort(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            String dbPath = detail.getAddress();
            String fileName = vo.getFileName();

            //写入临时文件
            String filePath = "tmp" + File.separator + System.currentTimeMillis() + fileName;
            new File("tmp").mkdir();
            File file = new File(filePath);
            LogMoUtil.info("尝试创建临时文件，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            file.createNewFile();
            LogMoUtil.info("创建临时文件成功，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());

            String content = vo.getContent();
            LogMoUtil.info("尝试将文件内容转字符集，charset："+moResource.getCharset(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());

            content = new String(content.getBytes(), "UTF-8");

            LogMoUtil.info("尝试将文件内容写入临时文件，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            // The upload reads back what is on disk, so the content must be fully written to the
            // temp file before the stream is opened below.
            FileUtils.strWriteIntoFile(content, filePath);
            LogMoUtil.info("文件内容写入临时文件成功，path："+filePath,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            try (InputStream inputStream = Files.newInputStream(file.toPath())) {
                LogMoUtil.info("尝试上传文件到资源服务器，file："+fileName +",服务器路径:" + dbPath,
                        detail.getActualId(),
                        actionType,
                        UserThreadLocal.get());
                // The last argument is true only when the resource's operating-system code equals the
                // Windows code. Both values are unboxed with intValue so that the comparison is
                // numeric rather than a comparison of Integer references.
                sftpUtil.uploadFile(inputStream, dbPath + "/SETUP", fileName,
                        moResource.getOperatSystem().intValue() == ResourceEnum.System.WINDOWS.getCode().intValue());
                LogMoUtil.info("上传文件到资源服务器成功，file："+fileName +",服务器路径:" + dbPath,
                        detail.getActualId(),
                        actionType,
                        UserThreadLocal.get());
            } finally {
                file.delete();
            }
            LogMoUtil.info("已删除临时文件，file："+fileName,
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
        } catch (IOException e) {
            // Covers local file work: creating the temp file, writing it and opening the stream.
            e.printStackTrace();
            LogMoUtil.error("本地临时文件创建失败，msg："+e.getMessage()+",trace:"+ e.getStackTrace(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("本地临时文件创建失败");
        } catch (SftpException e) {
            // SftpException is not an IOException, so upload failures land here and are reported
            // with a hint that the remote path must exist.
            e.printStackTrace();
            LogMoUtil.error("SFTP上传文件失败，msg："+e.getMessage()+",trace:"+ e.getStackTrace(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("SFTP上传文件失败，请确认路径存在");
        } catch (Exception e) {
            // Catches everything else, including anything thrown while the SFTPUtil is being
            // built; the response reports this as a connection failure.
            e.printStackTrace();
            LogMoUtil.error("资源服务器连接失败，msg："+e.getMessage()+",trace:"+ e.getStackTrace(),
                    detail.getActualId(),
                    actionType,
                    UserThreadLocal.get());
            return ResultResponse.failed("资源服务器连接失败");
        } finally {
            // The SFTP session is closed on every path. It is still null when the failure happened
            // before the constructor returned.
            if (sftpUtil != null) {
                sftpUtil.close();
            }
        }
        LogMoUtil.info("保存文件方法结束",
                detail.getActualId(),
                actionType,
                UserThreadLocal.get());
        return ResultResponse.success();
    }

    /**
     * Pre-checks a planned deployment node by node. For each node it takes the database port from
     * that node's xugu.ini content and its cluster port from the clusterIpAndPort string. It also
     * decides whether the node roles form a valid cluster. The method returns early with a failed
     * response on a missing resource, a missing xugu.ini, a port above 65535, or a cluster string
     * without a port. The finally block closes the node's SSH session on every early return inside
     * the try.
     */
    @Override
    public ResultResponse<?> checkSecond(ActualDetailCheckSecondVO vo) {
        ActualDetailCheckSecondReturnVO returnVO = new ActualDetailCheckSecondReturnVO();
        List<ActualDetailCheckSecondPortReturnVO> list = Lists.newArrayList();
        returnVO.setPortResultVOList(list);
        //校验端口是否重复
        returnVO.setPortRepeatCheckResult(Boolean.TRUE);
        List<ActualDetailConfigResourceVO> configResourceVOList = vo.getConfigResourceVOList();
        // Keys are "resourceId port" strings. For example, two nodes on resource 3 that both use
        // port 5138 both produce "3 5138", and the second one marks a repeat. The same port on
        // different resources does not count as a repeat.
        Map<String, Integer> map = new HashMap<>(2);
        // Keyed by the raw clusterIpAndPort string across all resources, so two nodes with
        // identical strings count as a repeat. The stored node number is not used for the check.
        Map<String, Integer> mapSec = new HashMap<>(2);
        for (ActualDetailConfigResourceVO configResourceVO : configResourceVOList) {
            // 校验端口是否占用,在数据库里和资源服务器上都查询
            Long resourceId = configResourceVO.getResourceId();
            MoResource moResource = resourceService.selectByPrimaryKey(resourceId);
            if (moResource == null) {
                return ResultResponse.failed("资源查询为空,resourceId:"+resourceId);
            }
            //连接资源服务器
            SshService sshService = SshFactory.newInstance(moResource);
            Boolean clusterPortCheck = Boolean.FALSE;
            Boolean dbPortResult;
            try {
                //拿到数据库端口
                List<ActualDetailConfigFileVO> configFileVOList = configResourceVO.getConfigFileVOList();
                List<ActualDetailConfigFileVO> xuguINIFile = configFileVOList.stream().filter(item -> "xugu.ini".equals(item.getFileName())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(xuguINIFile)) {
                    return ResultResponse.failed("请传入xugu.ini文件");
                }
                ActualDetailConfigFileVO configFileVO = xuguINIFile.get(0);
                String content = configFileVO.getContent();
                // A value that Integer.valueOf cannot parse throws NumberFormatException out of
                // this method, after the finally block has closed the session.
                Integer port = Integer.valueOf(getPortByContent(content));
                // Only the upper bound is checked here; zero or negative values pass through.
                if (65535 < port) {
                    return ResultResponse.failed("数据库端口大于65535，当前:"+port);
                }
                //如果前面还是true，那么会进入判断，否则直接跳过判断，如果满足check出问题的话就变更
                if (returnVO.getPortRepeatCheckResult()) {
                    //同资源服然后就是比较端口号
                    if ((map.get(resourceId + " " + port) != null) && map.get(resourceId + " " + port).intValue() == port.intValue()) {
                        returnVO.setPortRepeatCheckResult(Boolean.FALSE);
                    }
                    map.put(resourceId + " " + port, port);

                    //分别校验集群配置(ip+port校验)
                    if (mapSec.get(configResourceVO.getClusterIpAndPort()) != null) {
                        returnVO.setPortRepeatCheckResult(Boolean.FALSE);
                    }
                    mapSec.put(configResourceVO.getClusterIpAndPort(), configResourceVO.getNodeNum());
                }


                //拿到端口,做校验
                MoDbActualDetail detail = new MoDbActualDetail();
                detail.setPort(String.valueOf(port));
                detail.setResourceId(resourceId);
                // The probe matches on port and resourceId. Any stored detail row already holding
                // that port on this resource counts as in use without asking the host. Only when
                // no row exists is the port probed live over SSH.
                Integer count = moDbActualDetailMapper.selectCount(detail);
                if (count > 0) {
                    dbPortResult = Boolean.TRUE;
                } else {
                    dbPortResult = sshService.porterInUse(port);
                }
                //拿到集群端口
                String clusterIpAndPort = configResourceVO.getClusterIpAndPort();
                if (StringUtils.isNotEmpty(clusterIpAndPort)) {
                    // Only the second colon-separated part is used. For example, "host:5139" gives
                    // cluster port 5139, and anything after a second colon is ignored. A string
                    // without a colon fails the whole check.
                    String[] split = clusterIpAndPort.split(":");
                    if (split.length < 2) {
                        return ResultResponse.failed("节点:"+configResourceVO.getNodeNum()+"请输入正确的集群cluster的IP和端口");
                    }
                    Integer clusterPort = Integer.valueOf(split[1]);
                    //再次校验集群端口不同资源不用看
                    clusterPortCheck = sshService.porterInUse(clusterPort);
                }
            } finally {
                sshService.close();
            }

            // The result flags are inverted from the probes: true means the port is free.
            // clientPortResult is always reported as true.
            list.add(ActualDetailCheckSecondPortReturnVO.builder()
                    .clusterPortResult(Boolean.valueOf(!clusterPortCheck))
                    .nodeNum(configResourceVO.getNodeNum())
                    .resourceId(configResourceVO.getResourceId())
                    .clientPortResult(Boolean.TRUE)
                    .dbPortResult(!dbPortResult).build());
        }

        // 最后判断下是什么集群
        if (configResourceVOList.size() > 1) {
            List<String> roleStrList = vo.getConfigResourceVOList().stream().map(ActualDetailConfigResourceVO::getRoleStr).collect(Collectors.toList());
            Integer masterCount = 0;
            Integer saveCount = 0;
            Integer queryCount = 0;
            Integer workCount = 0;
            StringBuilder errorMsg = new StringBuilder();
            for (String roleStr : roleStrList) {
                if (roleStr.contains("M")) {
                    masterCount++;
                }
                if (roleStr.contains("S")) {
                    saveCount++;
                }
                if (roleStr.contains("Q")) {
                    queryCount++;
                }
                if (roleStr.contains("W")) {
                    workCount++;
                }
            }

            if (masterCount != 2) {
                errorMsg.append("主节点数量不为2;");
            }
            if (saveCount < 1) {
                errorMsg.append("存储节点数量小于1;");
            }
            if (workCount < 1) {
                errorMsg.append("工作节点数量小于1;");
            }
            if (queryCount < 1) {
                errorMsg.append("查询节点数量小于1;");
            }
            returnVO.setClusterErrorMsg(errorMsg.toString());
            returnVO.setClusterResult(StringUtils.isNotEmpty(errorMsg.toString()) ? Boolean.FALSE : Boolean.TRUE);
        } else {
            //如果单机
            returnVO.setClusterResult(Boolean.TRUE );
        }

        return ResultResponse.success(returnVO);
    }

    /**
     * Finds the detail row whose clientId equals hubId, then its parent instance. It returns their
     * ids, the instance name, the node's myNid and its address under fixed upper-case keys. A
     * missing detail or a missing parent gives a failed response.
     */
    @Override
    public ResultResponse<?> getActualIdOrNodeIdOrMyNid(String hubId) {
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setClientId(hubId);
        MoDbActualDetail moDbActualDetail = moDbActualDetailMapper.selectOne(detail);
        if (moDbActualDetail == null) {
            return ResultResponse.failed("节点查询为空,hubId:"+hubId);
        }
        Map<String,String> resultMap = new HashMap<>(16);
        MoDbActual moDbActual = moDbActualService.selectByPrimaryKey(moDbActualDetail.getActualId());
        if (moDbActual ==null){
            return ResultResponse.failed("实力查询为空,hubId:"+hubId);
        }
        resultMap.put("ACTUAL_ID", moDbActualDetail.getActualId().toString());
        resultMap.put("ACTUAL_NAME", moDbActual.getName());
        resultMap.put("NODE_ID", moDbActualDetail.getId().toString());
        resultMap.put("MY_NID", moDbActualDetail.getMyNid());
        resultMap.put("ADDRESS", moDbActualDetail.getAddress());
        return ResultResponse.success(resultMap);
    }

    /**
     * Resolves the detail row by clientId and returns the data source record it links to through
     * dataSourceId. The response fails only when no detail row matches.
     */
    @Override
    public ResultResponse<?> getDbInfo(String hubId) {
        MoDbActualDetail detail = new MoDbActualDetail();
        detail.setClientId(hubId);
        MoDbActualDetail moDbActualDetail = moDbActualDetailMapper.selectOne(detail);
        if (moDbActualDetail != null) {
            RaDataSource raDataSource = raDataSourceService.selectByPrimaryKey(moDbActualDetail.getDataSourceId());
            return ResultResponse.success(raDataSource);
        }
        return ResultResponse.failed("detail查询为空");
    }




    /**
     * Used for the primary-key lookups and for the client status and edition updates written back
     * after remote actions.
     */
    /**
     * Resolves the MoResource that holds the host URL, port, credentials, OS and CPU type used for
     * every remote connection.
     */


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
            new File("tmp").mkdir();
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
                    detailSec.setExporterPort(String.valueOf(nameVO.getExporterPort()));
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
        // 同一次检测的取时线程共用的栅栏，由构造函数设置
        private CyclicBarrier cyclicBarrier;
        private SshService sshService;
        private volatile Long dateResult;
        public TimeGet(String name, CyclicBarrier cyclicBarrier,SshService sshService){
            super(name);
            this.cyclicBarrier = cyclicBarrier;
            this.sshService = sshService;
        }

        @Override
        public void run() {
            try {
                this.cyclicBarrier.await();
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
