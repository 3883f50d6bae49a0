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
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbActualCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbHubMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaFileMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMainPool;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshFactory;
import com.pelvovex.service.watchDogs.service.monkey.ssh.SshService;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import org.apache.logging.log4j.util.Strings;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Manages database instance details: starting, stopping, and checking their
 * status over SSH, plus helper routines for parsing ports, matching patterns,
 * and choosing path separators and encodings.
 */
@Service
public class MoDbActualDetailServiceImpl extends GenericServiceImpl<MoDbActualDetail, Long, MoDbActualDetailMapper>
        implements MoDbActualDetailService {

    private static final Logger log = LoggerFactory.getLogger(MoDbActualDetailServiceImpl.class);

    private static CyclicBarrier cyclicBarrier;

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
            sshService.close();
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

}
