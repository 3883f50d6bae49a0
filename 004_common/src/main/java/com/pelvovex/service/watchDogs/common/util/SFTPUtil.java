/*
 * One SFTP session (jsch) to a managed server, opened by the constructor with the server's user
 * name and its stored password, which is kept AES-encrypted (see AESUtils) and decrypted here.
 * The file methods upload, download, read and write files and make folders on that server. When
 * isWindows is true the path is turned into the form the Windows OpenSSH server expects:
 * backslashes become slashes and a drive path C:/x becomes /C:/x. Downloads are read into memory
 * before they are handed back, so the session stays free for the next call. close() ends the
 * session. The host key is checked as in SshClient (the service user's ~/.ssh/known_hosts).
 */
package com.pelvovex.service.watchDogs.common.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.pelvovex.service.watchDogs.common.entity.SshClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Each instance holds one connected session and one sftp channel from construction until close().
 * Every file method goes through that channel, so close() must be called when the caller is done.
 */
@Slf4j
public class SFTPUtil {

    /**
     * The same 30-second limit applies to connecting the session and to connecting the sftp
     * channel.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;

    /**
     * Matches a drive letter at the start, such as "C:". It is used both to guess that a path is a
     * Windows path and to add the leading slash.
     */
    private static final Pattern DRIVE_PATH = Pattern.compile("^[A-Za-z]:");

    private final Session session;

    private final ChannelSftp channel;

    /**
     * @param password 资源表中保存的AES密文
     */
    public SFTPUtil(String host, Integer port, String userName, String password) throws JSchException {
        JSch jsch = new JSch();
        // A null port falls back to the SSH default, 22.
        session = jsch.getSession(userName, host, port == null ? 22 : port);
        // The stored ciphertext is decrypted only when present. With a null or empty password, no
        // password is set on the session.
        if (StringUtils.isNotEmpty(password)) {
            session.setPassword(AESUtils.decrypt(password));
        }
        session.setConfig("StrictHostKeyChecking", SshClient.knownHost(jsch, host, session.getPort()) ? "yes" : "no");
        session.connect(CONNECT_TIMEOUT_MS);
        // If the channel cannot be opened or connected, the already connected session is closed
        // before the same exception is rethrown.
        try {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(CONNECT_TIMEOUT_MS);
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }
    }

    /**
     * 逐级创建目录，已存在的层级跳过；路径含反斜杠或盘符时按Windows路径处理
     */
    public void mkdir(String dir) throws SftpException {
        // With no flag given, the path text decides. "D:\data" or "D:/data" counts as Windows,
        // while "/opt/data" is used as it is.
        boolean windowsPath = dir.indexOf('\\') >= 0 || DRIVE_PATH.matcher(dir).find();
        mkdirs(toRemotePath(dir, windowsPath));
    }

    /**
     * 逐级创建目录，已存在的层级跳过
     */
    public void mkdir(String dir, boolean isWindows) throws SftpException {
        mkdirs(toRemotePath(dir, isWindows));
    }

    /**
     * 切换当前目录，之后相对路径以此为准
     */
    public void cd(String dir, boolean isWindows) throws SftpException {
        channel.cd(toRemotePath(dir, isWindows));
    }

    /**
     * 上传到目录dir下的fileName，目录不存在时先创建，同名文件覆盖
     */
    public void uploadFile(InputStream inputStream, String dir, String fileName, boolean isWindows) throws SftpException {
        // The target folder is created level by level before the put. Example: dir "C:\app" and
        // fileName "a.ini" with isWindows true are written to "/C:/app/a.ini".
        String remoteDir = toRemotePath(dir, isWindows);
        mkdirs(remoteDir);
        channel.put(inputStream, join(remoteDir, fileName), ChannelSftp.OVERWRITE);
    }

    /**
     * 上传普罗米修斯/grafana部署文件，与uploadFile相同
     */
    public void uploadPGFile(InputStream inputStream, String dir, String fileName, boolean isWindows) throws SftpException {
        uploadFile(inputStream, dir, fileName, isWindows);
    }

    /**
     * 下载远程文件，内容读入内存后返回
     */
    public InputStream downloadFile(String filePath, boolean isWindows) throws SftpException {
        // readBytes pulls the whole file into memory. The returned stream needs no open channel,
        // and a large file occupies that much heap.
        return new ByteArrayInputStream(readBytes(toRemotePath(filePath, isWindows)));
    }

    public Vector<ChannelSftp.LsEntry> ls(String dir, boolean isWindows) throws SftpException {
        // Only the folder path is converted. The entries come straight from the jsch listing.
        return channel.ls(toRemotePath(dir, isWindows));
    }

    public void chmod777(String filePath) throws SftpException {
        // Unlike the other methods, filePath is passed on as given, with no Windows conversion.
        channel.chmod(0777, filePath);
    }

    /**
     * 读取目录dir下的ini文件
     */
    public InputStream readiniFile(String dir, String fileName, boolean isWindows) throws SftpException {
        // Only dir is converted. fileName is appended as given, after a slash.
        return new ByteArrayInputStream(readBytes(join(toRemotePath(dir, isWindows), fileName)));
    }

    /**
     * 打开目录dir下ini文件的覆盖写入流，调用方写完后关闭
     */
    public OutputStream putIniFile(String dir, String fileName, boolean isWindows) throws SftpException {
        // The upload completes only when the caller closes the returned stream. Until then the
        // channel is busy with this transfer.
        return channel.put(join(toRemotePath(dir, isWindows), fileName), ChannelSftp.OVERWRITE);
    }

    /**
     * 以UTF-8读取远程文本文件
     */
    public String readFile(String filePath, boolean isWindows) throws SftpException {
        return new String(readBytes(toRemotePath(filePath, isWindows)), StandardCharsets.UTF_8);
    }

    /**
     * 以UTF-8覆盖写入远程文本文件
     */
    public void writeFile(String filePath, String content, boolean isWindows) throws SftpException {
        // Null content writes an empty file, replacing any existing one.
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        channel.put(new ByteArrayInputStream(bytes), toRemotePath(filePath, isWindows), ChannelSftp.OVERWRITE);
    }

    public void close() {
        // Each part is disconnected only if still connected, so a second close() call does
        // nothing.
        if (channel != null && channel.isConnected()) {
            channel.disconnect();
        }
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    private byte[] readBytes(String remotePath) throws SftpException {
        // The download stream is closed after reading, which frees the channel for the next call.
        try (InputStream in = channel.get(remotePath)) {
            return in.readAllBytes();
        } catch (IOException e) {
            // An IOException while reading becomes an SftpException with SSH_FX_FAILURE, so
            // callers handle only the one exception type.
            throw new SftpException(ChannelSftp.SSH_FX_FAILURE, "读取远程文件失败: " + remotePath, e);
        }
    }

    private void mkdirs(String dir) throws SftpException {
        // A null or blank folder creates nothing.
        if (StringUtils.isBlank(dir)) {
            return;
        }
        // A leading "/" is kept so absolute paths stay absolute. Example: "/C:/app/logs" splits
        // into "", "C:", "app", "logs" and is built up as "/C:", then "/C:/app", then
        // "/C:/app/logs".
        StringBuilder current = new StringBuilder(dir.startsWith("/") ? "/" : "");
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            // A slash goes between parts, but none is added after the leading "/" or before the
            // first part of a relative path.
            if (current.length() > 0 && current.charAt(current.length() - 1) != '/') {
                current.append('/');
            }
            current.append(part);
            String path = current.toString();
            try {
                // stat checks whether this level exists. Only "no such file" leads to mkdir; any
                // other failure, such as a denied permission, is rethrown.
                channel.stat(path);
            } catch (SftpException e) {
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    throw e;
                }
                channel.mkdir(path);
            }
        }
    }

    private static String toRemotePath(String path, boolean isWindows) {
        // Non-Windows or null paths are returned unchanged.
        if (!isWindows || path == null) {
            return path;
        }
        String p = path.replace('\\', '/');
        // After the backslashes are replaced, "C:/x" becomes "/C:/x". A path already starting with
        // "/" is left alone.
        if (DRIVE_PATH.matcher(p).find()) {
            p = "/" + p;
        }
        return p;
    }

    private static String join(String dir, String fileName) {
        // No second slash is added when dir already ends with one. For example, "/a/" plus "f"
        // gives "/a/f".
        return dir.endsWith("/") ? dir + fileName : dir + "/" + fileName;
    }
}
