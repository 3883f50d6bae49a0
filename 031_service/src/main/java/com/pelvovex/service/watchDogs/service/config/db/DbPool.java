/*
 * Provides a JDBC DataSource that loads its driver class from jar files under driverPath through a
 * separate class loader. It opens idleActiveConn connections in the constructor and lends
 * PoolConnection objects from a bounded blocking queue. connQueue holds only idle connections,
 * while connCount counts every live one, idle or lent, so their difference is the number in use.
 * Each borrow first runs checkState, which drops invalid idle connections and refills up to the
 * idle target within maxActiveConn. recycle validates a returned connection and either queues or
 * destroys it. One reentrant lock serializes borrowing, returning, checking and destroying.
 */
package com.pelvovex.service.watchDogs.service.config.db;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.ExamineUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPool implements DataSource {

    private static final Logger log = LoggerFactory.getLogger(DbPool.class);

    /**
     * Caches loaded drivers across all pools, keyed by driverPath and driverName, so a later pool
     * reuses a driver only when it names the same class from the same path.
     */
    private static final Map<String, Driver> driverMap = new ConcurrentHashMap<>();

    /**
     * Capacity is 2000, so put blocks once 2000 idle connections are queued.
     */
    private final BlockingQueue<PoolConnection> connQueue = new ArrayBlockingQueue<>(2000);

    /**
     * Incremented after each connection is queued and decremented on every destroy, including
     * destroys of lent connections, so notUsed can compare it with the queue size.
     */
    private AtomicLong connCount = new AtomicLong(0);

    private ReentrantLock lock;

    //驱动路径
    private String driverPath;
    //驱动类名
    private String driverName;
    //数据库连接URL
    private String url;
    //数据库用户名
    private String userName;
    //数据库密码
    private String password;
    //最大连接数
    private Integer maxActiveConn;
    //空闲连接数（初始化连接数）
    private Integer idleActiveConn;
    //驱动对象
    private Driver driver;
    //连接信息
    private Properties info;

    private String dataBaseType;

    private String version;

    /**
     * initInfo must run before the loop because createConn needs driver and info; a failed connect
     * surfaces as ServiceException and aborts construction.
     */
    public DbPool(String driverPath, String driverName, String url, String userName, String password, Integer idleActiveConn, Integer maxActiveConn, String dataBaseType, String version) throws SQLException, InterruptedException {
        this.driverPath = driverPath;
        this.driverName = driverName;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.idleActiveConn = idleActiveConn;
        this.maxActiveConn = maxActiveConn;

        //非公平锁
        this.lock = new ReentrantLock(false);

        this.dataBaseType = dataBaseType;
        this.version = version;

        log.info("新建连接池,key={}", url + userName);
        initInfo();

        try {
            for (int i = 0; i < idleActiveConn; i++) {
                createConn();
            }
        } catch (RuntimeException | InterruptedException e) {
            destroyed();
            throw e;
        }
    }

    /**
     * Walks depth-first and appends the absolute path of every subdirectory at any depth; files
     * are skipped, and a missing or blank path adds nothing.
     */
    private static void collectDirs(String path, List<String> collector) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        File current = new File(path);
        if (!current.exists() || !current.isDirectory()) {
            return;
        }
        for (File child : current.listFiles()) {
            if (child.isDirectory()) {
                collector.add(child.getAbsolutePath());
                collectDirs(child.getAbsolutePath(), collector);
            }

        }
    }

    /**
     * Returns URLs only for the .jar files directly inside path, since subdirectories are supplied
     * by collectDirs. A path that is not an existing directory yields an empty list, and a blank
     * path fails the argument check.
     */
    private static List<URL> doGetURLs(final String path) {
        ExamineUtils.checkArgument(StringUtils.isNotBlank(path), "jar path is empty.");
        File jarPath = new File(path);

        /* set filter */
        if (jarPath.exists() &&
                jarPath.isDirectory()) {
            FileFilter jarFilter = (File pathname) -> pathname.getName().endsWith(".jar");

            /* iterate all jar */
            File[] allJars = new File(path).listFiles(jarFilter);
            List<URL> jarURLs = new ArrayList<>(allJars.length);

            for (int i = 0; i < allJars.length; i++) {
                try {
                    jarURLs.add(allJars[i].toURI().toURL());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            return jarURLs;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public PoolConnection getConnection() throws SQLException {
        // -1 means wait with no time limit until an idle connection is available.
        PoolConnection poolConnection = getConnection(-1L);
        log.info("获取数据库连接,key={},connId={},总连接数={},剩余可用数={}", url + userName, poolConnection.getConnId(), connCount, connQueue.size());
        return poolConnection;
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return null;
    }

    /**
     * Runs checkState, then takes from the queue. A waitMillis of -1 blocks via take; any other
     * value polls with that timeout, so 500 with a queue that stays empty for 500 ms throws
     * SQLException. An interrupt restores the thread's flag and is rethrown as RuntimeException.
     */
    public PoolConnection getConnection(long waitMillis) throws SQLException {
        lock.lock();
        try {
            // The lock is reentrant, so checkState can lock again while this method already holds
            // it.
            checkState();
        } finally {
            lock.unlock();
        }
        try {
            if (waitMillis == -1) {
                return connQueue.take();
            } else {
                PoolConnection conn = connQueue.poll(waitMillis, TimeUnit.MILLISECONDS);
                if (conn == null) {
                    throw new SQLException("Timeout waiting for connection");
                }
                return conn;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public void checkState() throws SQLException {
        lock.lock();
        try {
            // Iterates a copy because destroyedConn removes entries from connQueue during the
            // loop.
            List<PoolConnection> snapshot = new ArrayList<>(this.connQueue);
            for (PoolConnection pc : snapshot) {
                try {
                    // Uses a 2-second validity timeout; a thrown exception is treated the same as
                    // invalid.
                    if (!pc.isValid(2)) {
                        destroyedConn(pc);
                    }
                } catch (Exception e) {
                    destroyedConn(pc);
                }
            }

            long currCount = connCount.get();
            int currIdle = connQueue.size();
            // Creates nothing once total connections reach maxActiveConn or idle ones reach
            // idleActiveConn.
            if (currCount >= maxActiveConn || currIdle >= idleActiveConn) {
                return;
            }

            // Example: idleActiveConn 5, maxActiveConn 10, connCount 8 and 2 idle give min(3, 2) =
            // 2 new connections.
            long need = Math.min(idleActiveConn - currIdle, maxActiveConn - currCount);
            for (int i = 0; i < need; i++) {
                try {
                    createConn();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 回收连接
     *
     * @param poolConnection 要回收的连接
     */
    public void recycle(PoolConnection poolConnection) {
        lock.lock();
        boolean valid = true;
        try {
            try {
                valid = poolConnection.isValid(2);
            } catch (Exception ignore) {
                valid = false;
            }
            // An invalid connection is closed and uncounted instead of being returned, so the
            // queue only receives connections that passed isValid.
            if (!valid) {
                destroyedConn(poolConnection);
                return;
            }
            // Returning a connection that is already idle is ignored, so it is neither queued
            // twice nor counted twice.
            if (connQueue.contains(poolConnection)) {
                log.info("connQueue已存在该连接, key={},connId={},总连接数={},剩余可用数={}", url + userName, poolConnection.getConnId(), connCount.get(), connQueue.size());
                return;
            }
            poolConnection.reset();
            connQueue.put(poolConnection);
            log.info("归还数据库连接,key={},connId={},总连接数={},剩余可用数={}", url + userName, poolConnection.getConnId(), connCount.get(), connQueue.size());
        } catch (InterruptedException | SQLException e) {
            // If reset throws SQLException or put is interrupted, the connection is destroyed so
            // connCount stays in step.
            log.error("归还数据库连接异常,key={},connId={}", url + userName, poolConnection.getConnId(), e);
            destroyedConn(poolConnection);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 查询是否没有正在使用的连接
     */
    public boolean notUsed() {
        lock.lock();
        try {
            // True when every counted connection is idle, for example 3 counted and 3 queued;
            // DbPoolCache checks this before destroying a pool.
            return connQueue.size() == connCount.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 销毁连接池
     */
    public void destroyed() {
        lock.lock();
        try {
            // Destroys only the idle connections in the queue; lent ones are untouched. The
            // ArrayBlockingQueue iterator is weakly consistent, so removing inside this loop does
            // not throw.
            Iterator<PoolConnection> it = connQueue.iterator();
            while (it.hasNext()) {
                PoolConnection next = it.next();
                destroyedConn(next);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens a raw connection in autocommit mode, wraps it with this pool as owner, queues it and
     * only then counts it. A SQLException is logged and rethrown as ServiceException listing
     * likely causes.
     */
    private void createConn() throws InterruptedException {
        try {
            Connection conn = driver.connect(url, info);
            conn.setAutoCommit(true);
            PoolConnection poolConnection = new PoolConnection(this, conn);
            connQueue.put(poolConnection);
            connCount.incrementAndGet();
            log.info("连接池创建单个连接,key={},connId={},总连接数={},剩余可用数={}", url + userName, poolConnection.getConnId(), connCount, connQueue.size());
        } catch (SQLException s) {
            log.error("连接数据库失败", s);
            throw new ServiceException("可能原因：1.网络问题 2.数据库服务器不可达 3.用户名不存在 4.密码错误 5.数据库不存在 6.用户无登录权 7.数据库驱动版本不正确");
        }
    }

    /**
     * Decrements connCount even when the connection was not in the queue, because a lent
     * connection being destroyed was counted too; a failure while closing is only logged.
     */
    private void destroyedConn(PoolConnection poolConnection) {
        boolean removeFlag = connQueue.remove(poolConnection);
        connCount.decrementAndGet();
        try {
            poolConnection.destroyed();
            log.info("连接池销毁单个连接,key={},connId={},总连接数={},剩余可用数={}, 移出队列={}", url + userName, poolConnection.getConnId(), connCount, connQueue.size(), removeFlag);
        } catch (Exception e) {
            log.error("关闭连接失败,connId={}", poolConnection.getConnId(), e);
        }

    }

    /**
     * Validates that the settings are non-blank (password is not checked), then reuses the cached
     * driver for driverPath and driverName or loads one from every jar in driverPath and its
     * subdirectories.
     */
    private void initInfo() {
        //初始化Driver相关参数
        ExamineUtils.checkArgument(StringUtils.isNoneBlank(driverPath), "Invalid driver path,can not be empty!");
        ExamineUtils.checkArgument(StringUtils.isNoneBlank(driverName), "Invalid driverName,can not be empty!");
        ExamineUtils.checkArgument(StringUtils.isNoneBlank(url), "Invalid url,can not be empty!");
        ExamineUtils.checkArgument(StringUtils.isNoneBlank(userName), "Invalid userName,can not be empty!");

        // A class name holds no ':', so the last one splits the key unambiguously.
        String driverKey = driverPath + ":" + driverName;
        this.driver = DbPool.driverMap.get(driverKey);
        if (this.driver == null) {
            List<URL> urls = new ArrayList<>();
            List<String> dirs = new ArrayList<>();
            dirs.add(driverPath);
            collectDirs(driverPath, dirs);
            for (String path : dirs) {
                urls.addAll(doGetURLs(path));
            }

            if (urls.isEmpty()) {
                throw new RuntimeException("No jar file found from path :" + driverPath + "!");
            }
            // The platform loader as parent means classes resolve only from the JDK (java.sql
            // included, which is no longer on the bootstrap loader since Java 9) and these jars,
            // not from the application classpath.
            URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            try {
                // Class.newInstance needs an accessible no-arg constructor; the new driver is
                // cached for later pools with the same path and class.
                this.driver = (Driver) Class.forName(driverName, true, loader).newInstance();
                DbPool.driverMap.put(driverKey, this.driver);
            } catch (InstantiationException | ClassNotFoundException | IllegalAccessException e) {
                try {
                    loader.close();
                } catch (IOException ioe) {
                    e.addSuppressed(ioe);
                }
                throw new RuntimeException(e);
            }
        }

        // These properties are passed to driver.connect for every new connection.
        this.info = new Properties();
        this.info.put("user", this.userName);
        this.info.put("password", this.password);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Reads and writes the JVM-wide DriverManager setting, not a per-pool value.
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Used as a readable label; for example, type "A" and version "1" give "A___1".
        return dataBaseType + "___" + version;
    }

    public String getDriverPath() {
        return driverPath;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDataBaseType() {
        return dataBaseType;
    }

    public String getVersion() {
        return version;
    }
}
