/*
 * Stand-in for the XuguDB JDBC driver (com.pelvovex.cloudjdbc.Driver), which can't be had here: the support
 * database is PostgreSQL. A URL jdbc:xugu://host:port/db[?params] is handed on to the PostgreSQL driver as
 * jdbc:postgresql://host:port/db[?params], and so is every call, except where XuguDB behaves otherwise and
 * the given SQL needs it: backtick quoting of identifiers is dropped (outside string literals), and DDL
 * (CREATE, ALTER, DROP, TRUNCATE) is committed at once, with the open transaction committed before it.
 * The build also puts these classes into drivers/xugudb/xugu-12.1 beside the PostgreSQL driver.
 */
package com.pelvovex.cloudjdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:xugu:";
    private static final Pattern DDL = Pattern.compile("\\s*(CREATE|ALTER|DROP|TRUNCATE)\\b", Pattern.CASE_INSENSITIVE);

    private final java.sql.Driver postgresql = new org.postgresql.Driver();

    private static String postgresqlUrl(String url) {
        return "jdbc:postgresql:" + url.substring(PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return wrap(postgresql.connect(postgresqlUrl(url), info), Connection.class, null);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return postgresql.getPropertyInfo(postgresqlUrl(url), info);
    }

    @Override
    public int getMajorVersion() {
        return postgresql.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return postgresql.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return postgresql.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return postgresql.getParentLogger();
    }

    /**
     * SQL text as XuguDB reads it: `name` is name, except inside '...' literals.
     */
    static String xuguSql(String sql) {
        if (sql == null || sql.indexOf('`') < 0) {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length());
        boolean literal = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                literal = !literal;
            }
            if (c != '`' || literal) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Hands every call on to target. Connection calls taking SQL text get it as XuguDB reads it, and the
     * statements they make are wrapped too; a statement runs DDL (its prepared sql, or the text given to
     * execute) committed at once.
     */
    private static <T> T wrap(Object target, Class<T> type, String preparedSql) {
        return type.cast(Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            String sql = preparedSql;
            if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("set")) {
                args[0] = xuguSql((String) args[0]);
                sql = (String) args[0];
            }
            boolean ddl = target instanceof Statement && method.getName().startsWith("execute") && sql != null && DDL.matcher(sql).lookingAt();
            Connection conn = ddl ? ((Statement) target).getConnection() : null;
            try {
                if (ddl && !conn.getAutoCommit()) {
                    conn.commit();
                }
                Object result = method.invoke(target, args);
                if (ddl && !conn.getAutoCommit()) {
                    conn.commit();
                }
                if (result != null && Statement.class.isAssignableFrom(method.getReturnType())) {
                    return wrap(result, method.getReturnType(), target instanceof Connection ? sql : null);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }
}
