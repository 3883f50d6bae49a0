/*
 * Drives a remote Windows host over SSH by building cmd.exe command strings and running them
 * through one SshClient. Most methods fill one template constant, run it, and either parse stdout
 * or throw ServiceException when the result is not successful. The database lifecycle shares
 * state: start writes a batch file and registers it as a Windows service named from the resource
 * id, while stop ends that service and kills the process that getProcessId finds, then clears the
 * cached processId. Only isConn creates sshClient, so it must have succeeded before any method
 * that uses the client directly. execute remembers a working path in nowPath across calls.
 */
package com.pelvovex.service.watchDogs.service.monkey.ssh;

import com.pelvovex.service.watchDogs.common.dto.SshFileExistAndContentDTO;
import com.pelvovex.service.watchDogs.common.entity.SshClient;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.data.model.MoResource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * SSH Windows 命令相关操作
 */
public class SshWinService implements SshService{

    /**
     * Written to only by find, at warn level.
     */
    private static final Logger log = LoggerFactory.getLogger(SshWinService.class);

    private static final String START_SH_FILENAME = "xugu_start.bat";

    // Windows命令常量
    private static final String CMD_PORT_LISTER = "netstat -an |findstr %s | findstr LISTENING";
    private static final String CMD_PORT_PROCESSID = "netstat -ano |findstr %s |findstr LISTENING";
    /**
     * /F forces the kill; stop fills the PID from the cached or looked-up processId.
     */
    private static final String CMD_KILL_PROCESSID = "taskkill /F /PID %s";

    private static final String CMD_SERVICE_DEL = "sc delete %s";
    private static final String CMD_SERVICE_GET = "sc query %s";
    /**
     * The first and third placeholders are the service name and the second is the BIN directory,
     * so the service runs the watchDog_start.bat that start writes there; sc needs the space after
     * each "=".
     */
    private static final String CMD_SERVICE_ADD = "sc create %s binpath= %s\\watchDog_start.bat start= auto displayname= %s";
    private static final String CMD_SERVICE_START = "sc start %s";
    private static final String CMD_SERVICE_STOP = "sc stop %s";
    /**
     * Appended to "type " plus the base path, so the ini file is printed and only its listen_port
     * line reaches getResourcePort.
     */
    private static final String RESOURCE_PORT_GET = "\\SETUP\\xugu.ini|findstr listen_port";

    // SSH工具常量
    private static final String IF_EXIST = "if exist %s (echo true) else (echo false)";
    /**
     * The first placeholder is the drive letter, because cd alone does not change the current
     * drive in cmd.
     */
    private static final String UN_TAR = "%s: && cd %s && tar -zxvf %s";
    private static final String UN_ZIP = "tar -xf \"%s\" -C \"%s\"";
    /**
     * Grants full control that is inherited by files (oi) and folders (ci), recursively (/T),
     * going on after errors (/C) and quietly (/Q); the remote cmd expands the user name variable.
     */
    private static final String CHMOD_ALL_FILE = "icacls \"%s\" /grant %s:(oi)(ci)(F) /T /C /Q";
    /**
     * findstr keeps lines containing "port:" and for /f splits them on '=', ';' and space, so "
     * port: 8080" yields the second token "8080"; several matching lines echo several values.
     */
    private static final String CLIENT_PORT = "for /f \"tokens=2 delims==; \" %a in ('findstr /r /c:\"port:\" \"{$0}\\application.yml\"') do @echo %a";
    private static final String CLIENT_ID = "for /f \"tokens=2 delims==; \" %a in ('findstr /r /c:\"id:\" \"{$0}\\application.yml\"') do @echo %a";
    /**
     * dir /s/b/ad lists matching directories recursively, one bare full path per line.
     */
    private static final String FIND = "for /f \"delims=\" %a in ('dir /s/b/ad \"{$0}\"') do @echo %a";
    private static final String INIT_DB = "for %I in (\"{$0}\\xugu_*windows_*\") do \"%~I\" --init-setup\n";
    /**
     * /E copies subfolders including empty ones, /H hidden files, /C goes on after errors, /I
     * treats the target as a directory.
     */
    private static final String COPY = "xcopy {$0} {$1} /E /H /C /I";
    private static final String REMOVE = "rmdir /S /Q \"{$0}\"";
    private static final String REMOVE_FILE = "del /F /Q /S \"{$0}\"";
    /**
     * Placeholders are the reply timeout in milliseconds, the echo count and the target host.
     */
    private static final String PING = "ping -w {$0} -n {$1} {$2}";
    private static final String TIME_SYNCHRONIZED = "sc query W32Time | findstr \"STATE\"";
    private static final String TIME_STAMP = "wmic os get localdatetime";

    /**
     * Any output line counts as a match, which portLister(port) reads as the port being in use.
     */
    private static final String PORT_LISTER = "netstat -an | find \"{$0}\"";
    /**
     * The output is narrowed further by the regex in getProcessId.
     */
    private static final String PROCESS_ID = "netstat -ano | findstr \":{$0}\"";

    /**
     * 往文件末尾填充信息，新建文件（echo命令存在长度限制，最多8192个字符）
     *  命令输入为:
     *      echo * >>"filePathAndName"
     *      空行会缩减，并且一个echo无法识别换行符，每行后面需要加&换行
     */
    private static final String INPUT_INTO_FILE = "echo {$0}>>\"{$1}\"";
    /**
     * Placeholders are the drive letter, the directory and the file name.
     */
    private static final String FILE_CONTENT = "%s: && cd \"%s\" && type %s";

    private static final String CHECK_PORT = "for /f \"tokens=5\" %a in ('netstat -ano ^| findstr ";
    private static final String MAC_ADDRESS = "getmac ";
    /**
     * Echoes the fifth space-separated token of the systeminfo lines containing "Microsoft";
     * getReleaseTypeCode maps it to a code.
     */
    private static final String RELEASE_NAME = "for /f \"tokens=5 delims= \" %a in ('systeminfo^|findstr Microsoft') do @echo %a & goto :eof ";
    private static final String POWERSHELL_REPLACE_STR = "powershell -Command \"(Get-Content {$0}) -replace '{$1}', '{$2}' | Set-Content {$3}\"";
    private static final String CMD_REPLACE_STR = "";

    private static final String TYPE = "type ";

    /**
     * Runs in a new cmd /c that first switches to the drive and directory, then launches the file.
     */
    private static final String EXECUTE_FILE = "cmd /c \"{$0}: && cd \"{$1}\" && {$2}\"";

    // 当前操作资源服务名称
    private final String serviceName;

    /**
     * Supplies the connection data for isConn and, through its id, the service name.
     */
    private final MoResource resource;

    private final String privateKey;

    /**
     * Created lazily by isConn and reset to null when opening the session fails.
     */
    private SshClient sshClient;

    /**
     * Process id cached by stop; zero or less means it has to be looked up.
     */
    private int processId;

    /**
     * Working directory that execute prefixes with cd for commands not starting with a drive
     * letter.
     */
    private String nowPath = "C:\\Users";

    /**
     * Tying serviceName to the resource id makes start and stop on one resource address the same
     * Windows service.
     */
    public SshWinService(MoResource resource, String privateKey) {
        this.resource = resource;
        this.privateKey = privateKey;
        this.serviceName = "xuguDb-watchDog-" + resource.getId();
    }

    public static void main(String[] args) {

        MoResource moResource = new MoResource();
        moResource.setUrl("10.28.14.41");
        moResource.setPort(22);
        moResource.setUserName("admin");
        moResource.setUserPassword("PASSWORD_PLACEHOLDER");
        moResource.setOperatSystem(1);
        moResource.setAuth(1);

        SshService sshService = SshFactory.newInstance(moResource);
        System.out.println(sshService.isConn());
        String s = "7537\n7535";
        System.out.println(s.split("\n")[0].trim());
        System.out.println(sshService.getClientPort("D:\\softwary\\watchdogs-server\\MONITOR"));
        System.out.println(sshService.getClientId("D:\\softwary\\watchdogs-server\\MONITOR\\application.yml"));
        sshService.close();

    }

    /**
     * 将指令种的{$x}替换为参数表中的第x个参数
     *
     * @param template 指令
     * @param args     参数表
     * @return 替换后的指令
     */
    public String customFormat(String template, Object... args) {
        // Replaces every occurrence of {$i} with the toString of argument i, so a null argument
        // throws NullPointerException and placeholders with no argument stay literal;
        // customFormat(PING, 1000, 4, host) gives "ping -w 1000 -n 4 host".
        for (int i = 0; i < args.length; i++) {
            template = template.replace("{$" + i + "}", args[i].toString());
        }
        return template;
    }

    @Override
    public Boolean isConn() {
        // An existing client is reused as is, without checking the session again.
        if (sshClient != null) {
            return true;
        }
        // The private key is set after copying the resource fields into the server info.
        SshClient.SshServerInfo serverInfo = ObjectUtils.clone(resource, SshClient.SshServerInfo.class);
        serverInfo.setEncryptedKeyFile(privateKey);
        sshClient = new SshClient(serverInfo);
        try {
            // Any exception while opening the session clears the client, so the next isConn tries
            // again from scratch.
            sshClient.getSession();
        } catch (Exception e) {
            sshClient = null;
            return false;
        }
        return true;
    }

    @Override
    public Boolean portLister() {
        if (!isConn()) {
            return false;
        }
        return false;
    }

    @Override
    public void replaceFileStr(String filePath, String fileName, String sourceStr, String targetStr) {
    }

    @Override
    public Boolean portLister(Integer port) {
        if (!isConn()) {
            return Boolean.FALSE;
        }
        SshClient.Result result = sshClient.exec(customFormat(PORT_LISTER, port));
        if (result.isSuccess()) {
            // A successful run with non-empty output means some netstat line held the port.
            return StringUtils.hasLength(result.getMsg());
        }
        return false;
    }

    /**
     * 判断端口是否占用
     *
     * @param port 端口
     * @return true:占用; false:未占用
     */
    @Override
    public Boolean porterInUse(Integer port) {

        return portLister(port);
    }

    /**
     * 获取进程ID
     *
     * @param port 端口
     * @return 进程ID
     */
    @Override
    public Integer getProcessId(Integer port) {

        if (!isConn()) {
            return 0;
        }
        // A positive cached id skips the remote lookup; only stop sets and clears the field.
        if (processId > 0) {
            return processId;
        }

        SshClient.Result result = sshClient.exec(customFormat(PROCESS_ID, port));
        if (result.isSuccess() && !CollectionUtils.isEmpty(result.getMsgList())) {
            Pattern listening = Pattern.compile("\\s*\\S+\\s+\\S*:" + port + "\\s+\\S+\\s+LISTENING\\s+(\\d+)\\s*");
            for (String line : result.getMsgList()) {
                Matcher matcher = listening.matcher(line);
                if (matcher.matches()) {
                    return Integer.parseInt(matcher.group(1));
                }
            }
        }
        // Reached when nothing matched, returning the field, which is not positive here.
        return processId;
    }

    /**
     * 启动资源（数据库）
     *
     * @param address 资源地址
     */
    @Override
    public void start(String address) {

        if (!isConn()) {
            return;
        }

        // A cached process id means the database is taken as running and nothing is done.
        if (processId > 0) {
            return;
        }

        // Takes everything up to and including the first colon, so "D:\db" gives "D:", which the
        // batch file uses to switch drive.
        String drive = address.substring(0, address.indexOf(":") + 1);
        String binDir = address + "\\BIN";
        // Avoids a doubled backslash when the address already ends with one.
        if (address.endsWith("\\")) {
            binDir = address + "BIN";
        }
        // 删除服务
        try {
            // The old registration is deleted only when sc query succeeds, so calling start again
            // replaces the service instead of failing on sc create.
            var resultQuery = sshClient.exec(String.format(CMD_SERVICE_GET, serviceName));
            if(resultQuery.isSuccess()){
                sshClient.exec(String.format(CMD_SERVICE_DEL, serviceName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 创建bat脚本
        StringBuilder batBuilder = new StringBuilder();
        // One command line of four echo redirects: the first uses > to start a fresh file and the
        // rest use >>, giving @echo off, the drive, cd into BIN, and startdb.bat.
        batBuilder.append("echo @echo off^ > ")
                .append(binDir)
                .append("\\watchDog_start.bat ")
                .append("&& echo ")
                .append(drive)
                .append("^ >> ")
                .append(binDir)
                .append("\\watchDog_start.bat ")
                .append("&& echo cd ")
                .append(binDir)
                .append("^ >> ")
                .append(binDir)
                .append("\\watchDog_start.bat ")
                .append("&& echo startdb.bat^ >> ")
                .append(binDir)
                .append("\\watchDog_start.bat ");
        // If the batch file cannot be written, the service is not created or started.
        try {
            sshClient.exec(batBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 创建服务
        try {
            sshClient.exec(String.format(CMD_SERVICE_ADD, serviceName, binDir, serviceName));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 启动服务
        try {
            sshClient.exec(String.format(CMD_SERVICE_START, serviceName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止资源（数据库）
     *
     * @param port 端口
     * @return 是否停止成功
     */
    @Override
    public Boolean stop(Integer port) {

        if (!isConn()) {
            return false;
        }
        if (processId <= 0) {
            // The PID is looked up first, while the port may still be listening.
            processId = getProcessId(port);
        }

        // 停止并删除服务
        try {
            sshClient.exec(String.format(CMD_SERVICE_GET, serviceName));
            sshClient.exec(String.format(CMD_SERVICE_STOP, serviceName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sshClient.exec(String.format(CMD_SERVICE_DEL, serviceName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean res = true;
        try {
            // Only the taskkill result decides the return value; failures to stop or delete the
            // service are printed and ignored.
            var result = sshClient.exec(String.format(CMD_KILL_PROCESSID, processId));
            res = result.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        // Cleared so the next start or getProcessId queries the host again.
        processId = 0;
        return res;
    }

    @Override
    public void close() {
        if (sshClient != null) {
            try {
                sshClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Integer getResourcePort(String basePath) {
        // For "listen_port = 5138;" the split on "=" gives " 5138;", cut before ";" and trimmed to
        // 5138; a value with no ";" makes indexOf return -1 and substring throws
        // StringIndexOutOfBoundsException.
        var result = sshClient.exec(TYPE + basePath + RESOURCE_PORT_GET);
        if (!result.isSuccess()) {
            throw new ServiceException("获取配置文件信息失败");
        }
        String msg = result.getMsg();
        String[] split = msg.split("=");
        if (split.length <= 1) {
            throw new ServiceException("配置文件端口信息有误");
        }
        split[1] = split[1].substring(0, split[1].indexOf(";"));

        return Integer.valueOf(split[1].trim());
    }

    /**
     * 解压tar格式文件
     *
     * @param path     完整路径
     * @param fileName 完整文件名(带后缀)
     */
    @Override
    public void unTar(String path, String fileName) {

        // charAt(0) takes the path's drive letter for the template's drive switch.
        sshClient.exec(String.format(UN_TAR, path.charAt(0), path, fileName));
    }

    /**
     * 解压zip格式文件
     *
     * @param path     完整路径
     * @param fileName 完整文件名(带后缀)
     */
    @Override
    public void unZip(String path, String fileName) {
        // The archive path is path and file name joined by Path.resolve, and tar -xf extracts it
        // into path.
        sshClient.exec(String.format(UN_ZIP, Paths.get(path).resolve(fileName), path));
    }

    /**
     * 执行文件(不获取执行结果)
     *
     * @param path            完整路径
     * @param clientPathAndName 完整文件名(带后缀)
     */
    @Override
    public void executeFile(String path, String clientPathAndName)
    {

        // Passes FALSE as exec's second argument, the mode the javadoc describes as not fetching
        // the result.
        sshClient.exec(customFormat(EXECUTE_FILE, path.charAt(0),path, clientPathAndName), Boolean.FALSE);
    }
    @Override
    public void executeFile(String path, String clientPathAndName, Boolean isGetResult)
    {
        sshClient.exec(customFormat(EXECUTE_FILE, path.charAt(0),path, clientPathAndName), isGetResult);
    }
    /**
     * 执行命令
     *
     * @param command 命令
     * @return 输出的消息
     */
    @Override
    public String execute(String command) {

        // Commands that begin with a drive letter reset nowPath: every "cd " is removed and the
        // text up to the first space becomes the new path, so "D:\tools run.bat" sets nowPath to
        // "D:\tools" and runs "D:\tools && D:\tools run.bat".
        String regex = "^[A-Za-z]:.*"; // 检测是否以盘符开头
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(command);
        SshClient.Result result;
        if(matcher.matches()){
            String after = command.replace("cd ", "");
            nowPath = after.substring(0, !after.contains(" ") ? after.length() : after.indexOf(" "));
            result = sshClient.exec(nowPath + " && " + command);
        }else{
            // Any other command runs after cd into nowPath, which starts as C:\Users.
            result = sshClient.exec("cd " + nowPath + " && " + command);
        }

        // Non-empty stderr is returned in place of stdout, so callers get error text through the
        // same string.
        return org.apache.commons.lang.StringUtils.isNotEmpty(result.getErrorMsg()) ? result.getErrorMsg() : result.getMsg();
    }

    /**
     * 执行命令但不切换路径
     *
     * @param command 命令
     * @return 输出的消息
     */
    @Override
    public String executeWithoutCD(String command) {

        var result  = sshClient.exec(command);

        return org.apache.commons.lang.StringUtils.isNotEmpty(result.getErrorMsg()) ? result.getErrorMsg() : result.getMsg();
    }


    /**
     * 后台执行指令
     *
     * @param command 指令
     * @return 输出的消息
     */
    @Override
    public String executeBackground(String command) {

        return executeBackground(command, "");
    }

    /**
     * 后台执行指令
     *
     * @param command 指令
     * @return 输出的消息
     */
    @Override
    public String executeBackground(String command, String path) {

        // With a non-empty path the command first switches drive and directory; the trailing "&&
        // exit" ends the shell after a successful command.
        SshClient.Result result = sshClient.exec((org.apache.commons.lang.StringUtils.isNotEmpty(path)
                ? (path.charAt(0) + ": && cd " + path + " && ") : "")
                + command
                + " && exit", Boolean.FALSE);

        return org.apache.commons.lang.StringUtils.isNotEmpty(result.getErrorMsg()) ? result.getErrorMsg() : result.getMsg();
    }

    /**
     * 赋予所有文件执行权限
     *
     * @param path 完整路径
     */
    @Override
    public void chmodAllFile(String path) {

        var result = sshClient.exec(String.format(CHMOD_ALL_FILE, path, "%username%"));
        if (!result.isSuccess()) {
            throw new ServiceException("执行CHMOD_ALL_FILE失败: " + result.getErrorMsg());
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param pathAndName 完整路径+完整文件名(带后缀)
     * @return true: 存在; false: 不存在
     */
    @Override
    public Boolean isExist(String pathAndName) {

        var result = sshClient.exec(String.format(IF_EXIST, pathAndName));
        if (!result.isSuccess()) {
            throw new ServiceException("执行IF_EXIST失败: " + result.getErrorMsg());
        }
        // Boolean.valueOf is true only for the text "true" ignoring case, so any other output
        // reads as false.
        return Boolean.valueOf(result.getMsg().trim());
    }

    /**
     * 获取watchdog客户端端口
     *
     * @param basePath 客户端基目录路径
     * @return 端口
     */
    @Override
    public Integer getClientPort(String basePath) {
        String pattern = "\"^\\\\d+$\"";
        var result = sshClient.exec(customFormat(CLIENT_PORT, basePath));
        if (result.isSuccess()) {
            // Only the first output line is used; non-numeric text throws NumberFormatException.
            return Integer.parseInt(result.getMsg().split("\n")[0].trim());
        }
        throw new ServiceException("执行CLIENT_PORT失败:" + result.getErrorMsg());
    }

    /**
     * 获取watchdog客户端id
     *
     * @param basePath 客户端基目录路径
     * @return id
     */
    @Override
    public String getClientId(String basePath) {

        var result = sshClient.exec(customFormat(CLIENT_ID, basePath));
        if (result.isSuccess()) {
            // Only the first echoed id is returned, trimmed.
            return result.getMsg().split("\n")[0].trim();
        }
        throw new ServiceException("执行CLIENT_PORT失败:" + result.getErrorMsg());
    }

    /**
     * 往文件末尾填充信息，新建文件（一直追加，原文件数据不会消失）
     *
     * @param path     完整路径
     * @param content  内容
     * @param fileName 完整文件名(带后缀)
     */
    @Override
    public void inputIntoFile(String path, String content, String fileName) {

        Path filePath = Paths.get(path).resolve(fileName);
        StringBuilder sb = new StringBuilder("(echo ");
        // Splits on CRLF, LF or CR and drops blank lines, since echo cannot write empty lines this
        // way.
        Object[] contentArray  = Arrays.stream(content.split("(\r\n|\n|\r)")).filter(org.apache.commons.lang3.StringUtils::isNotBlank).toArray();//去除最后空行和空行
        for (int i = 0; i < contentArray.length; i++ ) {
            // Prefixes cmd's special characters ^ & | < > ( ) with a caret so they are echoed
            // literally, e.g. "a&b" becomes "a^&b".
            Object contentStr  = contentArray[i].toString().replaceAll("([\\^&|<>()])", "^$1");
            // Builds "(echo l1 & echo l2)>>" so every line goes out through one redirection; with
            // no non-blank lines, nothing is appended and the command is just the opening text and
            // the quoted path.
            if(i  != contentArray.length -1){
                sb.append(contentStr).append(" & echo ");
            }else{
                sb.append(contentStr).append(")>>");
            }
        }
        sb.append("\"").append(filePath).append("\"");
        var result = sshClient.exec(sb.toString());
        if (!result.isSuccess()) {
            throw new ServiceException("执行INPUT_INTO_FILE失败: " + result.getErrorMsg());
        }
    }

    /**
     * 查找文件或目录
     *
     * @param path 完整路径
     * @param name 名称
     * @param type 查找类型
     */
    @Override
    public String find(String path, String name, String type) {

        // The resolved path is only logged; the search itself joins path and name with a
        // backslash.
        log.warn("WINDOWS调用find，path:"+path+",name:" +name +",result:" + Paths.get(path).resolve(name));
        var result = sshClient.exec(customFormat(FIND, path+"\\"+name));

        if (!result.isSuccess()) {
            throw new ServiceException("执行FIND失败:" + result.getErrorMsg());
        }
        // Raw stdout, one matching directory per line.
        return result.getMsg();
    }

    /**
     * 复制文件
     *
     * @param sourcePath 源路径
     * @param targetPath 目标路径
     */
    @Override
    public void copy(String sourcePath, String targetPath) {

        var result = sshClient.exec(customFormat(COPY, sourcePath, targetPath));
        if (!result.isSuccess()) {
            throw new ServiceException("执行COPY失败: " + result.getErrorMsg());
        }
    }

    /**
     * 删除文件/目录
     *
     * @param path 完整路径
     */
    @Override
    public void remove(String path) {

        var result = sshClient.exec(customFormat(REMOVE, path));
        if (!result.isSuccess()) {
            throw new ServiceException("执行REMOVE失败: " + result.getErrorMsg());
        }
    }

    /**
     * 删除文件
     *
     * @param path 完整路径+文件名+后缀
     */
    @Override
    public void removeFile(String path) {

        var result  = sshClient.exec(customFormat(REMOVE_FILE, path));
        if (!result.isSuccess()) {
            throw new ServiceException("执行REMOVE_FILE失败: " + result.getErrorMsg());
        }
    }


    /**
     * 初始化DB
     *
     * @param path 完整路径
     */
    @Override
    public void initDB(String path) {

        var result = sshClient.exec(customFormat(INIT_DB, path));
        if (!result.isSuccess()) {
            throw new ServiceException("执行INIT_DB失败: " + result.getErrorMsg());
        }
    }

    /**
     * ping
     *
     * @param ip    ip地址
     * @param times ping次数
     */
    @Override
    public Boolean ping(String ip, Integer times) {

        // Waits 1000 ms per reply; the result rests only on the command's success status.
        var result = sshClient.exec(customFormat(PING, 1000, times, ip));
        return result.isSuccess();
    }

    /**
     * 获取时间同步情况
     *
     * @return true: 已同步; false: 未同步
     */
    @Override
    public Boolean timeSynchronized() {

        // True when the W32Time STATE line contains RUNNING, whatever the exit status.
        var result = sshClient.exec(TIME_SYNCHRONIZED);
        //RUNNING        代表服务已经被安装启动运行
        return result.getMsg().contains("RUNNING");
    }

    /**
     * 获取时间戳
     *
     * @return 时间戳
     */
    @Override
    public Long getTimeStamp() {
        // yyyyMMddHHmmss.SSSSSS+ZZZ
        String pattern = "\\d{14}\\.\\d{6}[+-]\\d{3}";
        // Only the first output line matching the wmic format is used; without one, or on failure,
        // 0 is returned.
        var result = sshClient.exec(TIME_STAMP);
        if (result.isSuccess()) {
            // 筛选 符合格式的日期，有时会出现多个结果
            Optional<String> first = result.getMsgList().stream().filter(s -> StringUtils.hasLength(s) && Pattern.matches(pattern, s.trim())).findFirst();
            if (first.isPresent()) {
                String dateTimeStr = first.get().trim();

                // 日期时间字符串示例: 20240404150927.878000+480
                // 解析时区部分（分钟偏移量）
                String timeZonePart = dateTimeStr.substring(21); // "480"
                // substring(21) starts at the sign, so "+480" parses to 480 and is rewritten as
                // "+08:00" (480/60 = 8, 480%60 = 0), while -300 becomes "-05:00", letting the XXX
                // pattern parse the offset.
                int offsetMinutes = Integer.parseInt(timeZonePart);

                // 手动格式化时区为 "+08:00" 或类似格式
                String formattedTimeZone = String.format("%+03d:%02d", offsetMinutes / 60, Math.abs(offsetMinutes % 60));

                // 重建日期时间字符串，使其包含正确的时区格式
                String formattedDateTimeStr = dateTimeStr.substring(0, 21) + formattedTimeZone;

                // 定义日期时间格式化器
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSSXXX");

                // 解析日期时间字符串到ZonedDateTime对象
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(formattedDateTimeStr, formatter);

                // 转换为Instant（时间戳）
                return zonedDateTime.toInstant().toEpochMilli();
            }
        }

        // Zero is the fallback for a failed command or an unmatched format.
        return 0L;
    }

    @Override
    public String executeCommand(Integer port, Boolean isWindows) {
        if (!isConn()) {
            return null;
        }
        String command = null;
        if(isWindows){
            // Echoes token 5 of netstat -ano rows for ":port " in LISTENING state, which is the
            // PID column; exit /b stops after the first row.
            command = "for /f \"tokens=5\" %a in ('netstat -ano ^| findstr /C:\":"+port+" \" ^| findstr LISTENING') do @echo %a & exit /b";
        }
        SshClient.Result res = sshClient.exec(command);
        return res.getMsg();
    }

    @Override
    public String getOpenSSLVersion(){
        // A fixed value, with no remote command.
        return "1.1.1w";
    }

    @Override
    public String getMacAddress() {
        // getmac 取最后一行中的MAC地址
        var result = sshClient.exec(MAC_ADDRESS);
        if(result.isSuccess()){
            String msg = result.getMsg();
            // Reads the last line of getmac output and returns its first 17-character token, the
            // length of xx-xx-xx-xx-xx-xx, falling back to the line's first token.
            String[] split = msg.split("\n");
            String[] splitSec = split[split.length - 1].split(" ");

            for (String s : splitSec) {
                if (s.length() == 17) {
                    return s;
                }
            }
            return splitSec[0];
        }
        throw new ServiceException("获取MAC地址出错！msg:" + result.getErrorMsg());
    }

    @Override
    public Integer getReleaseTypeCode() {
        var result = sshClient.exec(RELEASE_NAME);
        if(result.isSuccess()){

            // The trimmed systeminfo token is looked up by name in ResourceEnum.ReleaseType.
            return ResourceEnum.ReleaseType.getCodeByName(result.getMsg().trim());
        }
        throw new ServiceException("获取发行版本出错！msg:" + result.getErrorMsg());
    }

    @Override
    public SshFileExistAndContentDTO getFileContent(String path, String fileName) {
        // exist is true when stderr is empty and content is stdout as is; a failing type only
        // shows up as an error message.
        var result = sshClient.exec(String.format(FILE_CONTENT, path.charAt(0), path, fileName));
        return SshFileExistAndContentDTO.builder()
                .exist(org.apache.commons.lang.StringUtils.isEmpty(result.getErrorMsg()))
                .content(result.getMsg())
                .name(fileName)
                .build();
    }
}
