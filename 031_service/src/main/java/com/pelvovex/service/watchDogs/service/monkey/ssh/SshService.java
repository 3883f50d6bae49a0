/*
 * Declares what the service can do on a resource host over SSH: connection checks, port and
 * process handling, unpacking, copying and editing files, and reading host facts. SshFactory
 * returns either SshLinuxService or SshWinService behind it. SshLinuxService needs isConn to have
 * returned true before most calls.
 */
package com.pelvovex.service.watchDogs.service.monkey.ssh;

import com.pelvovex.service.watchDogs.common.dto.SshFileExistAndContentDTO;

public interface SshService {

    // 是否连接上远程服务器
    public Boolean isConn();

    // 检查当前port是否被监听(包含处于LISTEN的子端口)
    public Boolean portLister();

    // 替换文本内容
    void replaceFileStr(String filePath, String fileName, String sourceStr, String targetStr);

    // 检查指定port是否被监听
    public Boolean portLister(Integer port);

    // 查看当前端口的占用情况
    Boolean porterInUse(Integer port);

    // 获取当前port的进程ID
    public Integer getProcessId(Integer port);

    // 启动数据库 shell
    public void start(String address);

    // 关闭指定port的数据库
    public Boolean stop(Integer port);

    /**
     * SshLinuxService closes its client here and swallows any error.
     */
    public void close();

    // 获取资源的port
    public Integer getResourcePort(String basePath);

    // 解压Tar
    void unTar(String path, String fileName);

    // 解压zip
    void unZip(String path, String fileName);

    // 执行启动数据库的命令
    void executeFile(String path, String startFilePath);

    /**
     * Starts the command with nohup and logs to loger.log under path, or under the default
     * directory when path is empty.
     */
    String executeBackground(String command,String path);

    // 执行启动数据库的命令 (有返回PID)
    void executeFile(String path, String startFilePath, Boolean isGetResult);

    // 执行命令
    String execute(String command);

    // 执行命令
    String executeWithoutCD(String command);

    String executeBackground(String command);
    // 修改文件夹中所有文件属性
    public void chmodAllFile(String path);

    // 判断文件是否存在
    Boolean isExist(String pathAndName);

    // 获取客户端的port
    Integer getClientPort(String basePath);

    // 获取客户端的ID
    String getClientId(String basePath);

    // 向指定文件中追加文件
    void inputIntoFile(String path, String content, String fileName);

    // 查找指定文件夹
    String find(String path, String name, String type);

    // 拷贝指定目录中的所有内容到另一个目录
    void copy(String sourcePath, String targetPath);

    // 删除目录
    void remove(String path);

    void removeFile(String pathAndName);

    // 初始化数据库
    void initDB(String path);

    /**
     * True unless the ping output reports 100% packet loss over the given number of probes.
     */
    Boolean ping(String ip,Integer times);

    Boolean timeSynchronized();

    /**
     * Remote clock in epoch milliseconds.
     */
    Long getTimeStamp();

    SshFileExistAndContentDTO getFileContent(String path, String fileName);

    /**
     * For non-Windows hosts, returns the raw PID output for the process listening on port.
     */
    String executeCommand(Integer port, Boolean isWindows);

    // 获取openssl版本
    String getOpenSSLVersion();

    // 获取启动机器的MAC地址
    String getMacAddress();

    // 获取资源服务器的版本
    Integer getReleaseTypeCode();
}
