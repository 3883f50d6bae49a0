/*
 * The database products the program connects to. Each constant holds the product's display name,
 * its type (the databaseType stored with a connection; versions of one product share it), the
 * major version it stands for (empty when the product has only one), the JDBC driver class, the
 * URL patterns shown when a connection is created and the quote character for identifiers. A
 * connection's type plus version selects one constant, and the @Product annotation of a factory
 * provider names the constant it serves. Where several constants share a type, the first one
 * declared answers the type lookups (getDriveByType, getProductTypeName).
 *
 * URL patterns: {host}, {port}, {database} and {params} are placeholders, and a part in square
 * brackets may be left out.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.Arrays;

public enum ProductTypeEnum {

    XUGUDB("XUGUDB", "XUGUDB", "12", "com.pelvovex.cloudjdbc.Driver", "\"",
            "jdbc:xugu://{host}[:{port}]/[{database}][?{params}]"),

    XUGUDB11("XUGUDB", "XUGUDB", "11", "com.pelvovex.cloudjdbc.Driver", "\"",
            "jdbc:xugu://{host}[:{port}]/[{database}][?{params}]"),

    MYSQL("MYSQL", "MYSQL", "5.7", "com.mysql.cj.jdbc.Driver", "`",
            "jdbc:mysql://{host}[:{port}]/[{database}][?{params}]"),

    MYSQL8("MYSQL", "MYSQL", "8.0", "com.mysql.cj.jdbc.Driver", "`",
            "jdbc:mysql://{host}[:{port}]/[{database}][?{params}]"),

    ORACLE("ORACLE", "ORACLE", "12c", "oracle.jdbc.OracleDriver", "\"",
            "jdbc:oracle:thin:@{host}[:{port}]:{database}",
            "jdbc:oracle:thin:@//{host}[:{port}]/{database}"),

    ORACLE11("ORACLE", "ORACLE", "11g", "oracle.jdbc.OracleDriver", "\"",
            "jdbc:oracle:thin:@{host}[:{port}]:{database}",
            "jdbc:oracle:thin:@//{host}[:{port}]/{database}"),

    POSTGRESQL("POSTGRESQL", "POSTGRESQL", "16", "org.postgresql.Driver", "\"",
            "jdbc:postgresql://{host}[:{port}]/[{database}][?{params}]"),

    POSTGRESQL15("POSTGRESQL", "POSTGRESQL", "15", "org.postgresql.Driver", "\"",
            "jdbc:postgresql://{host}[:{port}]/[{database}][?{params}]"),

    SQLSERVER("SQLSERVER", "SQLSERVER", "2008", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "\"",
            "jdbc:sqlserver://{host}[:{port}][;databaseName={database}][;{params}]"),

    SQLSERVER12("SQLSERVER", "SQLSERVER", "2012", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "\"",
            "jdbc:sqlserver://{host}[:{port}][;databaseName={database}][;{params}]"),

    DM("DM", "DM", "", "dm.jdbc.driver.DmDriver", "\"",
            "jdbc:dm://{host}[:{port}][/{database}][?{params}]"),

    DB2("DB2", "DB2", "", "com.ibm.db2.jcc.DB2Driver", "\"",
            "jdbc:db2://{host}[:{port}]/{database}[:{params}]"),

    GP5("GREENPLUM", "GREENPLUM", "5", "org.postgresql.Driver", "\"",
            "jdbc:postgresql://{host}[:{port}]/[{database}][?{params}]"),

    GP6("GREENPLUM", "GREENPLUM", "6", "org.postgresql.Driver", "\"",
            "jdbc:postgresql://{host}[:{port}]/[{database}][?{params}]"),

    KINGBASE("KINGBASE", "KINGBASE", "", "com.kingbase8.Driver", "\"",
            "jdbc:kingbase8://{host}[:{port}]/[{database}][?{params}]"),

    /**
     * Kingbase 的 MySQL 兼容模式
     */
    KINGBASE_MYSQL("KINGBASE", "KINGBASE", "MYSQL", "com.kingbase8.Driver", "\"",
            "jdbc:kingbase8://{host}[:{port}]/[{database}][?{params}]"),

    GAUSS("GAUSS", "GAUSS", "", "com.huawei.gaussdb.jdbc.Driver", "\"",
            "jdbc:gaussdb://{host}[:{port}]/[{database}][?{params}]"),

    OPENGAUSS("OPENGAUSS", "OPENGAUSS", "", "org.opengauss.Driver", "\"",
            "jdbc:opengauss://{host}[:{port}]/[{database}][?{params}]");

    /**
     * 产品名称
     */
    private final String name;

    /**
     * 数据库类型
     */
    private final String type;

    /**
     * 数据库大版本
     */
    private final String version;

    /**
     * JDBC驱动类
     */
    private final String driver;

    /**
     * 标识符引号
     */
    private final String quote;

    /**
     * JDBC连接串格式
     */
    private final String[] url;

    ProductTypeEnum(String name, String type, String version, String driver, String quote, String... url) {
        this.name = name;
        this.type = type;
        this.version = version;
        this.driver = driver;
        this.quote = quote;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getDriver() {
        return driver;
    }

    public String[] getUrl() {
        return Arrays.copyOf(url, url.length);
    }

    /**
     * 用本产品的标识符引号包裹名称，例如 MySQL 的 name 变为 `name`
     */
    public String quoteName(String name) {
        return quote + name + quote;
    }

    /**
     * 引用 schema.table，两部分各自加引号，例如 "s"."t"；schema 为空时只引用表名
     */
    public String quoteSchemaTableName(String schemaName, String tableName) {
        if (schemaName == null || schemaName.isEmpty()) {
            return quoteName(tableName);
        }
        return quoteName(schemaName) + "." + quoteName(tableName);
    }

    /**
     * 按数据库类型（忽略大小写）取驱动类，未知类型返回 null
     */
    public static String getDriveByType(String type) {
        ProductTypeEnum productType = getProductTypeName(type);
        return productType == null ? null : productType.getDriver();
    }

    /**
     * 按数据库类型（忽略大小写）取产品，未知类型返回 null
     */
    public static ProductTypeEnum getProductTypeName(String type) {
        if (type == null) {
            return null;
        }
        for (ProductTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
