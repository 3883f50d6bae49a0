/*
 * Runs shell commands on one Linux host over one lazily opened SshClient. The commands check and
 * kill processes by port, start and initialise a database under a directory, unpack, copy and edit
 * files, and read host facts such as config ports, MAC addresses, clock and OS release. isConn
 * opens and caches the client. Methods that don't call isConn use sshClient directly, so isConn
 * must have returned true first. getProcessId, start and stop share the processId field, and
 * execute keeps its own working directory in nowPath.
 */
package com.pelvovex.service.watchDogs.service.monkey.ssh;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.dto.SshFileExistAndContentDTO;
import com.pelvovex.service.watchDogs.common.entity.SshClient;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.data.model.MoResource;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Linux专用,若为Windows,使用SshWinService
public class SshLinuxService implements SshService {

    private static final Logger log = LoggerFactory.getLogger(SshLinuxService.class);

    private static final String START_SH_FILENAME = "xugu_start.sh";

    // linux 获取 port命令
    private static final String CMD_PORT_LISTER = "netstat -an |grep %s | grep LISTEN | awk -F ':' '{print $4}'";
    // linux port占用情况
    private static final String CMD_PORT_IN_USE = "netstat -tulnp|grep -w %s";
    // linux port的进程id
    private static final String CMD_PORT_PROCESSID = "netstat -anp |grep ':%s ' | grep LISTEN | awk  '{print $7}' | awk -F '/' '{print $1}'";
    // linux shutdown
    private static final String CMD_KILL_PROCESSID = "kill -9 %s";
    // linux run
    private static final String CMD_START = "cd %s && $PWD/xugu_*linux_* -service";
    // 获取资源的port
    private static final String RESOURCE_PORT_GET = "cat %s/Server/SETUP/xugu.ini|grep listen_port";
    // 获取客户端的Port
    private static final String CLIENT_PORT_GET = "cat %s/application.yml|grep port";
    // 获取客户端的ID
    private static final String CLIENT_ID_GET = "cat %s/application.yml|grep id:";
    // 解压tar包
    private static final String UN_TAR = "tar xvf ";
    // 解压jar包
    private static final String UN_JAR = "jar xvf ";
    // 解压zip包
    private static final String UN_ZIP = "unzip ";
    // 修改文件夹中所有的文件的权限
    private static final String CHMOD_ALL_FILE = "chmod -R 777 ";
    // 替换文本中的额指定字符
    private static final String REPLACE_STR = "cd %s && sed -i 's/%s/%s/g' %s ";
    // 获取探针进程
    private static final String WATCH_CLIENT_GET = "ps -ef|grep xg-exporter";
    // 查找文件或者文件夹
    private static final String FIND = "find ";
    // 查找文件夹
    private static final String FIND_FILE_DIR = "cd %s && (cd \"$(find -name \"%s\" -type %s)\" && pwd)";
    // 写入文件
    private static final String INPUT_INTO_FILE = "cd %s && echo '%s' >> ./%s";
    // 拷贝所有文件
    private static final String COPY_ALL = "cp -r %s/* %s";
    // 删除指定目录
    private static final String REMOVE = "rm -r -f %s";
    // 删除文件
    private static final String REMOVE_FILE = "rm -f %s";
    // 初始化
    private static final String INIT_DB = "cd %s && ./xugu_linux_* --init-setup";
    // ping
    private static final String PING = "ping -c %s -W 1 %s";
    // 查看时间同步情况
    private static final String TIME_DATE_CTL = "timedatectl status";
    // 获取ms 、 s 需从左至右截取13
    private static final String TIME_STAMP = "date +%s%N | cut -b1-13";
    // 查询监听端口对应的进程
    private static final String CHECK_PORT = "netstat -anop|grep ";
    /**
     * getFileContent treats any stderr output from this command as the file being missing.
     */
    private static final String FILE_CONTENT = "cd %s && cat %s";

    // 获取版本操作语句
    private static final String OPENSSL_VERSION = "openssl version|awk '{print $2}'";
    private static final String MAC_ADDRESS = "ip link |grep link/ether|awk '{print $2}'";
    /**
     * grep NAME= also matches lines such as PRETTY_NAME=, and head -n 1 keeps the first hit in
     * file order.
     */
    private static final String RELEASE_NAME = "cat /etc/os-release|grep NAME=|head -n 1";

    private MoResource resource;
    private String privateKey;
    /**
     * Null until isConn connects, and set back to null when getSession fails so the next isConn
     * retries.
     */
    private SshClient sshClient;
    /**
     * Holds the last PID found by getProcessId. start does nothing while it is positive, and stop
     * resets it to 0 after a successful kill.
     */
    private int processId;
    /**
     * Used only by execute, which prefixes every command with a cd to this path.
     */
    private String nowPath = "~";

    public SshLinuxService(MoResource resource,String privateKey) {
        this.resource = resource;
        this.privateKey = privateKey;
    }

    /* 测试用 */
    public static void main(String[] args) {
        MoResource moResource = new MoResource();
        moResource.setUrl("203.0.113.10");
        moResource.setPort(22);
        moResource.setUserName("root");
        moResource.setUserPassword("<password>");
        moResource.setOperatSystem(2);
        moResource.setAuth(1);
        SshService sshService = SshFactory.newInstance(moResource);
        System.out.println(sshService.isConn());
        sshService.portLister(10001);
    }

    /**
     * Once a client exists, this returns true without checking the session again. Otherwise it
     * clones the resource fields into SshServerInfo, adds the key path and opens a session, and
     * returns false on any exception.
     */
    @Override
    public Boolean isConn() {
        if (sshClient != null) {
            return true;
        }
        SshClient.SshServerInfo serverInfo = ObjectUtils.clone(resource, SshClient.SshServerInfo.class);
        serverInfo.setEncryptedKeyFile(privateKey);
        sshClient = new SshClient(serverInfo);
        try {
            sshClient.getSession();
        } catch (Exception e) {
            // 连接失败将client置为null进行重连
            sshClient = null;
            return false;
        }
        return true;
    }

    @Override
    public Boolean portLister() {
        return false;
    }

    // 替换文件内容
    @Override
    public void replaceFileStr(String filePath, String fileName, String sourceStr, String targetStr) {
        // sourceStr and targetStr go inside a single-quoted sed s///g expression, so every match
        // on every line is replaced. Both are read as a sed pattern and replacement, and must not
        // contain '/' or a single quote.
        sshClient.exec(String.format(REPLACE_STR, filePath, sourceStr, targetStr, fileName));
    }

    /**
     * grep matches any line that contains the port's digits, so the trimmed fourth colon-separated
     * field of each line is compared exactly. For port 100, a listener on 1000 is ignored. A
     * failed command, no output or any exception gives false.
     */
    @Override
    public Boolean portLister(Integer port) {
        if (!isConn()) {
            return false;
        }
        try {
            SshClient.Result result = sshClient.exec(String.format(CMD_PORT_LISTER, port));
            if (!result.isSuccess()) {
                return false;
            }
            if (CollectionUtil.isEmpty(result.getMsgList())) {
                return false;
            }
            for (String msg : result.getMsgList()) {
                if (String.valueOf(port).equals(msg.trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public Boolean porterInUse(Integer port) {
        if (!isConn()) return false;
        // The port counts as in use when grep -w returns any line; the command's success flag is
        // not checked.
        SshClient.Result result = sshClient.exec(String.format(CMD_PORT_IN_USE,port));
        return !CollectionUtil.isEmpty(result.getMsgList());
    }

    @Override
    public Integer getProcessId(Integer port) {
        if (!isConn()) {
            return 0;
        }
        // The reset means a port with no listener leaves processId at 0, so a later start is not
        // blocked by a stale PID.
        processId = 0;
        try {
            SshClient.Result result = sshClient.exec(String.format(CMD_PORT_PROCESSID , port));
            if (!result.isSuccess()) {
                return processId;
            }
            if (CollectionUtil.isEmpty(result.getMsgList())) {
                return processId;
            }
            // The awk steps keep the PID part of netstat's PID/name column. Lines that don't parse
            // as an integer are skipped, and the first number wins.
            for (String msg : result.getMsgList()) {
                try {
                    processId = Integer.parseInt(msg.trim());
                    return processId;
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
            return processId;
        }
        return processId;
    }

    /**
     * Does nothing when unconnected or when the last getProcessId found a PID, so look the port up
     * first to avoid a second launch. It runs the binary matching the glob inside address/BIN and
     * wraps any exception in ServiceException.
     */
    @Override
    public void start(String address) {
        if (!isConn()) {
            return;
        }
        if (processId > 0) {
            return;
        }
        String binDir = address + "/BIN";
        if (address.endsWith("/")) {
            binDir = address + "/BIN";
        }
        try {
            sshClient.exec(String.format(CMD_START,binDir));
        } catch (Exception e) {
            log.error("SSH start方法失败", e);
            throw new ServiceException("启动服务失败");
        }
    }

    @Override
    public Boolean stop(Integer port) {
        if (!isConn()) {
            return false;
        }
        // This local shadows the field; the field is set to 0 only when kill -9 succeeds.
        Integer processId = getProcessId(port);
        if (processId == null || processId <= 0) {
            return false;
        }
        try {
            SshClient.Result result = sshClient.exec(String.format(CMD_KILL_PROCESSID,processId));
            if (result.isSuccess()) {
                this.processId = 0;
            }
            return result.isSuccess();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        if (sshClient!=null){
            try{
            sshClient.close();
            }catch (Exception e){
            }
        }
    }

    @Override
    public Integer getResourcePort(String basePath) {
        // basePath must be absolute. The line is split on '=' and the text after it is cut at the
        // first ';', so "listen_port = 5138;" gives " 5138" and then 5138. A value without ';'
        // makes substring(0, -1) throw.
        if (!basePath.startsWith("/")) {
            throw new ServiceException("资源路径有误");
        }
        SshClient.Result result = sshClient.exec(String.format(RESOURCE_PORT_GET , basePath));
        if (!result.isSuccess()) {
            throw new ServiceException("获取配置文件信息失败");
        }
        String msg = result.getMsg();
        String[] split1 = msg.split("=");
        if (split1.length <= 1) {
            throw new ServiceException("配置文件端口信息有误");
        }
        split1[1] = split1[1].substring(0, split1[1].indexOf(";"));
        int port = Integer.valueOf(split1[1].trim());
        return port;
    }

    @Override
    public void unZip(String path, String fileName) {
        // When unzip writes anything to stderr, the same file is extracted again with jar xvf.
        SshClient.Result result = sshClient.exec("cd " + path + " && " + UN_ZIP + fileName );
        if (org.apache.commons.lang.StringUtils.isNotEmpty(result.getErrorMsg())) {
            sshClient.exec("cd " + path + " && " + UN_JAR + fileName);
        }
    }

    @Override
    public void unTar(String path, String fileName) {
        sshClient.exec("cd " + path + " && " + UN_TAR + fileName);
    }

    @Override
    public void executeFile(String path, String startFilePath) {
        sshClient.exec("cd " + path + " && " + startFilePath);
    }

    @Override
    public void executeFile(String path, String startFilePath, Boolean isGetResult) {
        sshClient.exec("cd " + path + " && " + startFilePath, isGetResult);
    }

    @Override
    public String execute(String command) {
        // A command starting with "cd " whose stderr is empty moves nowPath to the text up to the
        // first space. For example, "cd /opt/app && ls" sets it to /opt/app, and "cd logs" from ~
        // gives ~/logs.
        SshClient.Result result = sshClient.exec("cd "+ nowPath +" && " + command);
        if (command.startsWith("cd ") && org.apache.commons.lang.StringUtils.isEmpty(result.getErrorMsg())) {
            String after = command.replace("cd ","");
            if (after.startsWith("/")) {
                nowPath = after.substring(0,after.indexOf(" ") == -1 ? after.length() : after.indexOf(" "));
            } else {
                nowPath += "/" + after.substring(0,after.indexOf(" ") == -1 ? after.length() : after.indexOf(" "));
            }
        }
        return result.isSuccess() ? result.getMsg() : result.getErrorMsg();
    }

    @Override
    public String executeWithoutCD(String command) {
        // Unlike execute, this runs in the session's default directory and leaves nowPath
        // unchanged.
        SshClient.Result result = sshClient.exec(command);
        return result.isSuccess() ? result.getMsg() : result.getErrorMsg();
    }

    @Override
    public String executeBackground(String command) {
        return this.executeBackground(command,"");
    }

    @Override
    public String executeBackground(String command,String path) {
        // nohup keeps the process running after the shell exits, and its output goes to loger.log
        // in the starting directory. Any stderr text is returned in place of stdout.
        SshClient.Result result = sshClient.exec((org.apache.commons.lang.StringUtils.isNotEmpty(path) ? "cd " + path + " && " : "") + "nohup " + command + " > loger.log 2>&1 &",false);
        return org.apache.commons.lang.StringUtils.isNotEmpty(result.getErrorMsg()) ? result.getErrorMsg() : result.getMsg();
    }

    @Override
    public void chmodAllFile(String path) {
        sshClient.exec(CHMOD_ALL_FILE + path);
    }

    @Override
    public Boolean isExist(String pathAndName) {
        // The root path counts as existing without a remote call. Any other path exists when find
        // exits successfully on it.
        if (!org.apache.commons.lang.StringUtils.isEmpty(pathAndName) && "/".equalsIgnoreCase(pathAndName)) {
            return true;
        }
        SshClient.Result result = sshClient.exec(FIND + pathAndName);
        return result.isSuccess();
    }

    @Override
    public Integer getClientPort(String basePath) {
        if (!basePath.startsWith("/")) {
            throw new ServiceException("资源路径有误");
        }
        // The output is split on "port:" and the second piece is parsed with newlines removed, so
        // "  port: 9100\n" gives 9100. If grep matches more lines, their text can remain in that
        // piece, and then Integer.valueOf throws.
        SshClient.Result result = sshClient.exec(String.format(CLIENT_PORT_GET , basePath));
        if (!result.isSuccess()) {
            throw new ServiceException("获取配置文件信息失败");
        }
        String msg = result.getMsg();
        String[] split1 = msg.split("port:");
        if (split1.length <= 1) {
            throw new ServiceException("配置文件端口信息有误");
        }
        return Integer.valueOf(split1[1].replaceAll("\n", "").trim());
    }

    @Override
    public String getClientId(String basePath) {
        if (!basePath.startsWith("/")) {
            throw new ServiceException("资源路径有误");
        }
        SshClient.Result result = sshClient.exec(String.format(CLIENT_ID_GET , basePath));
        if (!result.isSuccess()) {
            throw new ServiceException("获取配置文件信息失败");
        }
        String msg = result.getMsg();
        // Parses like getClientPort but splits on "id:", trims the output first and returns the
        // value as text.
        String[] split1 = msg.trim().split("id:");
        if (split1.length <= 1) {
            throw new ServiceException("配置文件ID信息有误");
        }
        return split1[1].replaceAll("\n", "").trim();
    }

    @Override
    public void inputIntoFile(String path, String content, String fileName) {
        // echo appends content and a newline. The content sits inside single quotes, so it is
        // written literally and must not contain a single quote.
        sshClient.exec(String.format(INPUT_INTO_FILE , path, content, fileName));
    }

    @Override
    public String find(String path,String name,String type) {
        // From path, this finds entries with the given name and find type, enters the match and
        // prints its absolute path with pwd. On failure it only logs and still returns stdout.
        SshClient.Result result = sshClient.exec(String.format(FIND_FILE_DIR , path, name, type));
        if (!result.isSuccess()) {
            log.error("SSH find方法失败，errorMsg:{}",result.getErrorMsg());
        }
        return result.getMsg();
    }

    @Override
    public void copy(String sourcePath, String targetPath) {
        sshClient.exec(String.format(COPY_ALL , sourcePath, targetPath));
    }

    @Override
    public void remove(String path) {
        sshClient.exec(String.format(REMOVE , path));
    }

    @Override
    public void removeFile(String pathAndName) {
        sshClient.exec(String.format(REMOVE_FILE , pathAndName));
    }

    @Override
    public void initDB(String path) {
        sshClient.exec(String.format(INIT_DB , path));
    }

    @Override
    public Boolean ping(String ip, Integer times) {
        // Waits at most one second per reply. The host counts as down only at 100% loss, so times
        // = 4 with 3 lost replies shows 75% and returns true.
        SshClient.Result result = sshClient.exec(String.format(PING, times, ip));
        if (result.getMsg().contains("100% packet loss")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Boolean timeSynchronized() {
        SshClient.Result result = sshClient.exec(TIME_DATE_CTL);
        // Both the NTP synchronized and NTP enabled lines must read yes; any other wording gives
        // false.
        return result.getMsg().contains("NTP synchronized: yes") && result.getMsg().contains("NTP enabled: yes");
    }

    @Override
    public Long getTimeStamp() {
        // date +%s%N prints epoch seconds followed by nine nanosecond digits, so the first 13
        // characters are epoch milliseconds.
        return Long.valueOf(sshClient.exec(TIME_STAMP).getMsg().trim());
    }

    @Override
    public String executeCommand(Integer port, Boolean isWindows) {
        if (!isConn()) {
            return null;
        }
        String command = null;
        if (!isWindows) {
            // The trailing space in ':port ' keeps port 80 from matching :8080. awk and cut reduce
            // each LISTEN line to its PID, and all PIDs return as one raw string.
            command = CHECK_PORT + "':" + port + " ' | grep LISTEN | awk '{print $7}' | cut -d/ -f1";
        }
        SshClient.Result res = sshClient.exec(command);
        return res.getMsg();
    }

    @Override
    public String getOpenSSLVersion() {
        SshClient.Result result = sshClient.exec(OPENSSL_VERSION);
        return result.isSuccess() ? result.getMsg() : result.getErrorMsg();
    }

    @Override
    public String getMacAddress() {
        // Returns the address of every interface with a link/ether line, one per line, as trimmed
        // text; a failed command throws ServiceException.
        SshClient.Result result = sshClient.exec(MAC_ADDRESS);
        if (result.isSuccess()) {
            return result.getMsg().trim();
        }else{
            throw new ServiceException("获取MAC地址出错！msg:"+result.getErrorMsg());
        }
    }

    @Override
    public Integer getReleaseTypeCode() {
        SshClient.Result result = sshClient.exec(RELEASE_NAME);
        if (result.isSuccess()) {
            // The whole trimmed line, including the NAME= prefix and any quotes, goes to
            // getCodeByName.
            return ResourceEnum.ReleaseType.getCodeByName(result.getMsg().trim());
        }else{
            throw new ServiceException("获取发行版本出错！msg:"+result.getErrorMsg());
        }
    }

    @Override
    public SshFileExistAndContentDTO getFileContent(String path, String fileName) {
        SshClient.Result result = sshClient.exec(String.format(FILE_CONTENT,path,fileName));
        // exist is true when stderr is empty, and content is stdout in either case.
        return SshFileExistAndContentDTO.builder().exist(org.apache.commons.lang.StringUtils.isEmpty(result.getErrorMsg())).content(result.getMsg()).name(fileName).build();
    }

}
