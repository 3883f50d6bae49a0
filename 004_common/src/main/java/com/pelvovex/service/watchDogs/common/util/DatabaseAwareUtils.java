/*
 * Works out which database product a DataSource reaches and reads product limits from it.
 * A connection pool of this program labels itself "TYPE___VERSION" (its toString), which picks
 * the ProductTypeEnum constant directly. Any other DataSource (such as the Spring support
 * database pool) is asked through one connection's metadata: the product name gives the type,
 * the major version (and for PostgreSQL-family servers the version() text) the constant.
 */
package com.pelvovex.service.watchDogs.common.util;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseAwareUtils {

    private static final String POOL_LABEL_SEPARATOR = "___";

    /**
     * 识别数据源对应的产品类型，无法识别时抛出IllegalStateException
     */
    public static ProductTypeEnum getProductTypeByDataSource(DataSource dataSource) {
        String label = String.valueOf(dataSource);
        int sep = label.indexOf(POOL_LABEL_SEPARATOR);
        if (sep > 0) {
            ProductTypeEnum type = find(label.substring(0, sep), label.substring(sep + POOL_LABEL_SEPARATOR.length()));
            if (type != null) {
                return type;
            }
        }
        try (Connection connection = dataSource.getConnection()) {
            return detect(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("获取数据库产品信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * 数据库单个事务允许修改的最大行数；XuguDB读取系统参数MAX_TRANS_MODIFY，
     * 其它产品没有此限制，返回0（调用方据此不分批）
     */
    public static Integer getMaxtrans(DataSource dataSource) {
        ProductTypeEnum type = getProductTypeByDataSource(dataSource);
        if (!ProductTypeEnum.XUGUDB.getType().equals(type.getType())) {
            return 0;
        }
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SHOW MAX_TRANS_MODIFY")) {
            if (rs.next()) {
                String value = rs.getString(1);
                return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
            }
        } catch (SQLException | NumberFormatException e) {
            log.warn("读取数据库最大事务修改数失败: {}", e.getMessage());
        }
        return 0;
    }

    private static ProductTypeEnum detect(Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String name = String.valueOf(meta.getDatabaseProductName()).toLowerCase(Locale.ROOT);
        int major = meta.getDatabaseMajorVersion();
        ProductTypeEnum type = null;
        if (name.contains("xugu")) {
            type = find("XUGUDB", major == 11 ? "11" : "12");
        } else if (name.contains("mariadb")) {
            type = find("MYSQL", "5.7");
        } else if (name.contains("mysql")) {
            type = find("MYSQL", major >= 8 ? "8.0" : "5.7");
        } else if (name.contains("oracle")) {
            type = find("ORACLE", major <= 11 ? "11g" : "12c");
        } else if (name.contains("sql server")) {
            type = find("SQLSERVER", major >= 11 ? "2012" : "2008");
        } else if (name.contains("db2")) {
            type = find("DB2", "");
        } else if (name.startsWith("dm")) {
            type = find("DM", "");
        } else if (name.contains("kingbase")) {
            type = find("KINGBASE", "");
        } else if (name.contains("opengauss")) {
            type = find("OPENGAUSS", "");
        } else if (name.contains("gauss")) {
            type = find("GAUSS", "");
        } else if (name.contains("postgresql")) {
            type = detectPostgresFamily(connection, major);
        }
        if (type == null) {
            throw new IllegalStateException("不支持的数据库类型: " + meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion());
        }
        return type;
    }

    /**
     * Greenplum and openGauss servers answer as PostgreSQL through the PostgreSQL driver; their
     * version() text names them.
     */
    private static ProductTypeEnum detectPostgresFamily(Connection connection, int major) throws SQLException {
        String version = "";
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select version()")) {
            if (rs.next()) {
                version = String.valueOf(rs.getString(1)).toLowerCase(Locale.ROOT);
            }
        }
        if (version.contains("greenplum database 6")) {
            return find("GREENPLUM", "6");
        }
        if (version.contains("greenplum")) {
            return find("GREENPLUM", "5");
        }
        if (version.contains("opengauss")) {
            return find("OPENGAUSS", "");
        }
        return find("POSTGRESQL", major == 15 ? "15" : "16");
    }

    /**
     * 按类型（忽略大小写）与大版本取产品；版本不匹配时取该类型首个产品，类型未知返回null
     */
    private static ProductTypeEnum find(String type, String version) {
        for (ProductTypeEnum value : ProductTypeEnum.values()) {
            if (value.getType().equalsIgnoreCase(type) && value.getVersion().equals(version)) {
                return value;
            }
        }
        return ProductTypeEnum.getProductTypeName(type);
    }
}
