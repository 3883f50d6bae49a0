/*
 * Runs shell commands on a remote host over SSH (jsch). The client keeps one session to the host
 * described by its SshServerInfo (password and/or private key file), opens it on first use, and
 * runs each command on a new exec channel. exec collects standard output and standard error into a
 * Result, whose success means exit status 0; a connection or channel failure gives an unsuccessful
 * Result carrying the error text instead of an exception. close ends the session.
 * Host keys are checked against the service user's ~/.ssh/known_hosts, the file OpenSSH reads: a host
 * seen before must show the key recorded there; the key of a host met for the first time is recorded.
 */
package com.pelvovex.service.watchDogs.common.entity;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshClient implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SshClient.class);

    private static final int DEFAULT_PORT = 22;

    /**
     * Used as the timeout, in milliseconds, both for connecting the session and for connecting
     * each exec channel, so either step gives up after 10 seconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * 后台命令不取结果时，最多等待通道结束的时间（毫秒）
     */
    private static final long NO_RESULT_WAIT = 3000L;

    private final SshServerInfo serverInfo;

    /**
     * Shared by every exec call on this client; getSession and close are synchronized on the
     * client, while exec is not, so several commands may run channels on this one session at the
     * same time.
     */
    private Session session;

    public SshClient(SshServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * 获取（必要时建立）SSH会话
     */
    public synchronized Session getSession() throws JSchException {
        // A session that has dropped (isConnected false) is not reused; a new one is built from
        // serverInfo.
        if (session != null && session.isConnected()) {
            return session;
        }
        JSch jsch = new JSch();
        // Each credential that is non-empty is offered, so a key file, a password or both may be
        // set.
        if (StringUtils.isNotEmpty(serverInfo.getEncryptedKeyFile())) {
            jsch.addIdentity(serverInfo.getEncryptedKeyFile());
        }
        // A null port falls back to 22; the same port value also picks the alias looked up in
        // known_hosts.
        int port = serverInfo.getPort() == null ? DEFAULT_PORT : serverInfo.getPort();
        Session newSession = jsch.getSession(serverInfo.getUserName(), serverInfo.getUrl(), port);
        if (StringUtils.isNotEmpty(serverInfo.getUserPassword())) {
            newSession.setPassword(serverInfo.getUserPassword());
        }
        Properties config = new Properties();
        // The host key check is chosen before connect: "yes" when known_hosts already holds a key
        // for this host, so a different key makes connect fail; "no" for a host with no record, so
        // the first connect goes ahead and jsch records the key.
        config.put("StrictHostKeyChecking", knownHost(jsch, serverInfo.getUrl(), port) ? "yes" : "no");
        newSession.setConfig(config);
        newSession.connect(CONNECT_TIMEOUT);
        // The field is assigned only after connect succeeds, so a failed connect leaves it
        // unchanged and the next call tries again.
        session = newSession;
        return session;
    }

    /**
     * 以运行用户的 ~/.ssh/known_hosts 作为主机公钥库；返回该主机是否已有记录的公钥。
     * 已有记录时按记录严格校验（yes），首次连接（no）时 jsch 把主机公钥记入该文件
     */
    public static boolean knownHost(JSch jsch, String host, int port) throws JSchException {
        File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
        try {
            // Creates ~/.ssh and an empty known_hosts when they are missing, so jsch always has a
            // file to read and record into; createNewFile leaves an existing file untouched.
            Files.createDirectories(knownHosts.getParentFile().toPath());
            knownHosts.createNewFile();
        } catch (IOException e) {
            throw new JSchException("known_hosts: " + e.getMessage(), e);
        }
        jsch.setKnownHosts(knownHosts.getPath());
        // Non-default ports are recorded as [host]:port: host h on port 2222 is looked up as
        // "[h]:2222", on port 22 just as "h".
        String alias = port == DEFAULT_PORT ? host : "[" + host + "]:" + port;
        // A null key type matches keys of any type; at least one match means the host is known.
        return jsch.getHostKeyRepository().getHostKey(alias, null).length > 0;
    }

    /**
     * 执行命令并等待结果
     */
    public Result exec(String command) {
        return exec(command, Boolean.TRUE);
    }

    /**
     * 执行命令；isGetResult 为 false 时只发出命令，不收集输出
     */
    public Result exec(String command, Boolean isGetResult) {
        Result result = new Result();
        // A null or empty command returns at once without opening a session, with success left
        // false.
        if (StringUtils.isEmpty(command)) {
            result.setErrorMsg("命令为空");
            return result;
        }
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) getSession().openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            InputStream out = channel.getInputStream();
            InputStream err = channel.getErrStream();
            channel.connect(CONNECT_TIMEOUT);

            // Fire-and-forget mode polls every 100 ms for at most 3 s; a channel still open at the
            // deadline counts as success, a closed one only with exit status 0, and no output is
            // collected.
            if (!Boolean.TRUE.equals(isGetResult)) {
                long deadline = System.currentTimeMillis() + NO_RESULT_WAIT;
                while (!channel.isClosed() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
                result.setSuccess(!channel.isClosed() || channel.getExitStatus() == 0);
                result.setMsg("");
                return result;
            }

            ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
            ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (true) {
                // The non-short-circuit | makes both drains run on every pass; with || the error
                // stream would be skipped whenever standard output had data.
                boolean read = drain(out, outBuf, buf) | drain(err, errBuf, buf);
                if (channel.isClosed()) {
                    // 通道关闭后再读一次，取完剩余输出
                    drain(out, outBuf, buf);
                    drain(err, errBuf, buf);
                    break;
                }
                // Sleeps only when a pass read nothing, so steady output is copied without pauses.
                if (!read) {
                    Thread.sleep(50);
                }
            }
            String msg = new String(outBuf.toByteArray(), StandardCharsets.UTF_8);
            String errorMsg = new String(errBuf.toByteArray(), StandardCharsets.UTF_8);
            result.setMsg(msg);
            result.setErrorMsg(errorMsg);
            List<String> msgList = new ArrayList<>();
            // Splits on \n or \r\n and drops blank lines: "a\r\n\r\nb\n" gives [a, b].
            for (String line : msg.split("\\r?\\n")) {
                if (StringUtils.isNotBlank(line)) {
                    msgList.add(line);
                }
            }
            result.setMsgList(msgList);
            // Only the exit status decides success; text on standard error does not.
            result.setSuccess(channel.getExitStatus() == 0);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            result.setSuccess(false);
            result.setErrorMsg(e.toString());
        } catch (Exception e) {
            log.error("SSH执行命令失败, host:{}, error:{}", serverInfo.getUrl(), e.getMessage());
            result.setSuccess(false);
            // Falls back to the exception's toString when its message is null or empty.
            result.setErrorMsg(StringUtils.defaultIfEmpty(e.getMessage(), e.toString()));
        } finally {
            if (channel != null) {
                // Only the channel is closed here; the session stays open for the next command.
                channel.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads only what available() reports, so it returns without waiting for more data; the result
     * tells whether any bytes were copied.
     */
    private static boolean drain(InputStream in, ByteArrayOutputStream to, byte[] buf) throws java.io.IOException {
        boolean read = false;
        while (in.available() > 0) {
            int n = in.read(buf, 0, buf.length);
            if (n < 0) {
                break;
            }
            to.write(buf, 0, n);
            read = true;
        }
        return read;
    }

    @Override
    public synchronized void close() {
        if (session != null) {
            session.disconnect();
            // Clearing the field makes a later getSession build a fresh session.
            session = null;
        }
    }

    /**
     * 连接信息，字段名与资源（MoResource）一致，以便直接拷贝
     */
    @Data
    public static class SshServerInfo {
        /**
         * 主机地址
         */
        private String url;
        private Integer port;
        private String userName;
        private String userPassword;
        /**
         * 私钥文件路径
         */
        private String encryptedKeyFile;
    }

    /**
     * 命令执行结果
     */
    @Data
    public static class Result {
        /**
         * 退出码为0时为true
         */
        private boolean success;
        /**
         * 标准输出
         */
        private String msg = "";
        /**
         * 标准输出中的非空行
         */
        private List<String> msgList = new ArrayList<>();
        /**
         * 标准错误
         */
        private String errorMsg = "";
    }
}
