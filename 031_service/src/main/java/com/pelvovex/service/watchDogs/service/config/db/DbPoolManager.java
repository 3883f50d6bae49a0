/*
 * Hands out DbPool connection pools. A pool is identified by everything its callers pass in:
 * driver folder, driver class, URL, user, password (in its stored, AES-encrypted form), database
 * type and version. Pools are kept in DbPoolCache under that key, so the same arguments give the
 * same pool until it is destroyed or expires, and distroy with the same arguments drops it. The
 * password is decrypted only when the pool opens its connections. A pool can also be asked for by
 * data source record or by data source id (read through RaDataSourceMapper). getList maps the rows
 * of a result set onto beans by column label.
 */
package com.pelvovex.service.watchDogs.service.config.db;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;

public class DbPoolManager {

    //新建连接池时的空闲（初始）连接数
    private static final int IDLE_ACTIVE_CONN = 2;
    //单个连接池的最大连接数
    private static final int MAX_ACTIVE_CONN = 100;

    //每个key一把锁，避免同一个key并发重复建池
    private static final Map<String, Object> KEY_LOCKS = new ConcurrentHashMap<>();

    private DbPoolManager() {
    }

    /**
     * 获取连接池，不存在则新建
     *
     * @param driverPath  驱动所在目录
     * @param driverClass 驱动类名
     * @param url         连接URL
     * @param user        用户名
     * @param password    密码（加密形式）
     * @param type        数据库类型
     * @param version     数据库版本
     */
    public static DbPool getDbPool(String driverPath, String driverClass, String url, String user, String password, String type, String version) throws SQLException, InterruptedException {
        String key = buildKey(driverPath, driverClass, url, user, password, type, version);
        DbPool dbPool = DbPoolCache.get(key);
        if (dbPool != null) {
            return dbPool;
        }
        synchronized (KEY_LOCKS.computeIfAbsent(key, k -> new Object())) {
            dbPool = DbPoolCache.get(key);
            if (dbPool == null) {
                String plainPassword = password == null ? null : AESUtils.decrypt(password);
                dbPool = new DbPool(driverPath, driverClass, url, user, plainPassword, IDLE_ACTIVE_CONN, MAX_ACTIVE_CONN, type, version);
                DbPoolCache.set(key, dbPool);
            }
            return dbPool;
        }
    }

    /**
     * 按数据源记录获取连接池
     */
    public static DbPool getDbPool(RaDataSource raDataSource) throws SQLException, InterruptedException {
        return getDbPool(raDataSource.getDriverPath(), raDataSource.getDriver(), raDataSource.getUrl(), raDataSource.getUserName(),
                raDataSource.getUserPassword(), raDataSource.getDatabaseType(), raDataSource.getVersion());
    }

    /**
     * 按数据源id获取连接池
     */
    public static DbPool getDbPool(Long dataSourceId) throws SQLException, InterruptedException {
        return getDbPool(getRaDataSource(dataSourceId));
    }

    /**
     * 从数据源对应的连接池获取连接，用完close即归还
     */
    public static PoolConnection getConn(RaDataSource raDataSource) throws SQLException, InterruptedException {
        return getDbPool(raDataSource).getConnection();
    }

    public static PoolConnection getConn(Long dataSourceId) throws SQLException, InterruptedException {
        return getDbPool(dataSourceId).getConnection();
    }

    /**
     * 销毁参数对应的连接池（如密码修改后旧连接失效）
     */
    public static void distroy(String driverPath, String driverClass, String url, String user, String password, String type, String version) {
        String key = buildKey(driverPath, driverClass, url, user, password, type, version);
        synchronized (KEY_LOCKS.computeIfAbsent(key, k -> new Object())) {
            DbPool dbPool = DbPoolCache.get(key);
            if (dbPool != null) {
                DbPoolCache.distroy(key, dbPool);
            }
        }
    }

    /**
     * 将结果集映射为实体列表，列标签与属性名按忽略大小写（及下划线）匹配
     */
    public static <T> List<T> getList(Class<T> clazz, ResultSet rs) throws SQLException {
        return new BeanListHandler<>(clazz, new BasicRowProcessor(new GenerousBeanProcessor())).handle(rs);
    }

    private static RaDataSource getRaDataSource(Long dataSourceId) {
        RaDataSource raDataSource = SpringUtil.getBean(RaDataSourceMapper.class).selectByPrimaryKey(dataSourceId);
        if (raDataSource == null) {
            throw new ServiceException("未查询到数据源信息，数据源ID为:" + dataSourceId);
        }
        return raDataSource;
    }

    private static String buildKey(String driverPath, String driverClass, String url, String user, String password, String type, String version) {
        return String.join("\u0001", String.valueOf(driverPath), String.valueOf(driverClass), String.valueOf(url),
                String.valueOf(user), String.valueOf(password), String.valueOf(type), String.valueOf(version));
    }
}
