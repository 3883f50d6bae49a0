/*
 * Reads MySQL and MariaDB metadata through a caller-supplied JDBC connection to feed a migration
 * assessment: per-schema size, character set and collation from information_schema, object lists
 * with the CREATE text that SHOW CREATE returns, keys, indexes and comments rebuilt as ALTER/CREATE
 * statements, per-type counts, and the difficulty estimate worked out from the collected objects.
 * Schema names are always bound as parameters; identifiers spliced into SHOW CREATE are wrapped in
 * backticks with any backtick inside doubled. Every method borrows the connection and never closes
 * it. Query failures are logged and swallowed, so callers receive whatever was gathered before the
 * error. Mysql5 and Mysql8 subclasses add CHECK constraints, users and roles.
 */
package com.pelvovex.service.watchDogs.product.mysql.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.DifficultyCalculationResult;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MysqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(MysqlCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * 数据库对象类型分数参照表
     */
    public static final Map<String, Double> OBJECT_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            put("FUNCTION", 1d);
            put("INDEX", 0.1d);
            put("CHECK", 0.1d);
            put("PROCEDURE", 1d);
            put("SEQUENCE", 0.1d);
            put("TABLE", 0.1d);
            put("PARTITION_TABLE", 0.1d);
            put("TRIGGER", 1d);
            put("VIEW", 1d);
            put("EVENT", 1d);
            put("QUERY", 0.2d);
        }
    });

    /**
     * 各对象类型的分值上限
     */
    public static final Map<String, Integer> MAX_SCORE = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        {
            put("INDEX", 288);
            put("SEQUENCE", 288);
            put("TABLE", 672);
            put("PARTITION_TABLE", 480);
        }
    });

    /**
     * 未覆盖的 MySQL 语法关键字分数参照表, keyed like buildCostDetails.
     */
    private static final Map<String, Double> UNCOVERED_MYSQL_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            put("DELIMITER", 0.1);
            put("HANDLER", 2.0);
            put("CURSOR", 1.0);
            put("SIGNAL", 2.0);
            put("RESIGNAL", 2.0);
            put("GET DIAGNOSTICS", 2.0);
            put("LEAVE", 1.0);
            put("ITERATE", 1.0);
            put("REPEAT", 1.0);
            put("PREPARE", 2.0);
            put("EXECUTE", 1.0);
            put("DEALLOCATE", 1.0);
            put("ON DUPLICATE KEY", 3.0);
            put("REPLACE INTO", 2.0);
            put("INSERT IGNORE", 2.0);
            put("LIMIT", 1.0);
            put("USER VARIABLE", 1.0);
            put("AUTO_INCREMENT", 0.5);
            put("UNSIGNED", 0.5);
            put("ENUM", 1.0);
            put("STRAIGHT_JOIN", 2.0);
            put("SQL_CALC_FOUND_ROWS", 2.0);
            put("SAVEPOINT", 1.0);
        }
    });

    /**
     * Functions that exist only in MySQL/MariaDB; each one found in a routine adds 1 to its score.
     */
    private static final String[] MYSQL_SPECIFIC_FUNCTIONS = {
            "GROUP_CONCAT", "IFNULL", "DATE_FORMAT", "STR_TO_DATE", "LAST_INSERT_ID", "FOUND_ROWS",
            "UNIX_TIMESTAMP", "FROM_UNIXTIME", "FIND_IN_SET", "TIMESTAMPDIFF", "DATE_ADD", "DATE_SUB",
            "JSON_EXTRACT", "JSON_OBJECT", "JSON_ARRAYAGG", "ROW_COUNT", "CONVERT_TZ", "INET_ATON", "INET_NTOA"
    };

    /**
     * Large-object type names that checkBigColumn reports; data types are upper-cased before the
     * lookup.
     */
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList(
            "TINYTEXT", "TEXT", "MEDIUMTEXT", "LONGTEXT", "TINYBLOB", "BLOB", "MEDIUMBLOB", "LONGBLOB", "JSON");

    /** A table with more rows than this, and no large-object column, counts as a big table. */
    private static final long BIG_TABLE_ROWS = 10000000L;

    /** Number of schema names sent per query by the batch methods. */
    private static final int BATCH_SIZE = 100;

    /** Schemas that belong to the server itself. */
    private static final String SYSTEM_SCHEMA_FILTER =
            " NOT IN ('information_schema', 'mysql', 'performance_schema', 'sys')";

    /** Selects the column layout that ColumnMetaDataPojo reads with type 1. */
    private static final String QUERY_COLUMN_SQL = "SELECT TABLE_SCHEMA AS tableSchema, TABLE_NAME AS tableName, "
            + "COLUMN_NAME AS columnName, ORDINAL_POSITION AS ordinalPosition, COLUMN_DEFAULT AS columnDefault, "
            + "IS_NULLABLE AS isNullable, DATA_TYPE AS dataType, CHARACTER_MAXIMUM_LENGTH AS characterMaximumLength, "
            + "CHARACTER_OCTET_LENGTH AS characterOctetLength, NUMERIC_PRECISION AS numericPrecision, "
            + "NUMERIC_SCALE AS numericScale, CHARACTER_SET_NAME AS characterSetName, COLLATION_NAME AS collationName, "
            + "COLUMN_TYPE AS columnType, COLUMN_KEY AS columnKey, EXTRA AS extra, COLUMN_COMMENT AS columnComment "
            + "FROM information_schema.COLUMNS ";

    private static final String LARGE_COLUMN_EXISTS = "EXISTS (SELECT 1 FROM information_schema.COLUMNS c "
            + "WHERE c.TABLE_SCHEMA = t.TABLE_SCHEMA AND c.TABLE_NAME = t.TABLE_NAME "
            + "AND UPPER(c.DATA_TYPE) IN ('TINYTEXT','TEXT','MEDIUMTEXT','LONGTEXT','TINYBLOB','BLOB','MEDIUMBLOB','LONGBLOB','JSON'))";

    protected MysqlCommonMigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    // ==================== helpers ====================

    /** Wraps an identifier in backticks, doubling any backtick inside it. */
    private static String quote(String name) {
        return "`" + (name == null ? "" : name.replace("`", "``")) + "`";
    }

    /** Escapes a text for a single-quoted SQL literal. */
    private static String escapeSQL(String input) {
        return input == null ? "" : input.replace("\\", "\\\\").replace("'", "''");
    }

    /** "?, ?, ?" with one mark per name. */
    private static String placeholders(List<String> names) {
        return String.join(", ", Collections.nCopies(names.size(), "?"));
    }

    private static void bind(PreparedStatement ps, List<String> values, int from) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            ps.setString(from + i, values.get(i));
        }
    }

    /** Splits the schema list into slices of BATCH_SIZE. */
    private static List<List<String>> batches(List<String> schemaList) {
        List<List<String>> batches = new ArrayList<>();
        if (schemaList == null) {
            return batches;
        }
        for (int i = 0; i < schemaList.size(); i += BATCH_SIZE) {
            batches.add(schemaList.subList(i, Math.min(i + BATCH_SIZE, schemaList.size())));
        }
        return batches;
    }

    /**
     * Runs a SHOW CREATE statement and returns the named column of its first row, or an empty
     * string when there is no row or the statement fails.
     */
    private String showCreate(Connection connection, String objectKind, String schemaName, String objectName, String column) {
        String sql = "SHOW CREATE " + objectKind + " " + quote(schemaName) + "." + quote(objectName);
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String ddl = rs.getString(column);
                return ddl == null ? "" : ddl;
            }
        } catch (SQLException e) {
            log.error("{} {}.{} DDL查询异常:", objectKind, schemaName, objectName, e);
        }
        return "";
    }

    /** Runs a single-number count query whose parameters are the schema list repeated times times. */
    private Integer count(Connection connection, String sql, List<String> schemaList, int times, String what) {
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < times; i++) {
                bind(ps, schemaList, 1 + i * schemaList.size());
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("{}查询异常:", what, e);
        }
        return 0;
    }

    // ==================== schema / table ====================

    /**
     * 获取schema信息
     */
    @Override
    public List<MigrationAssessmentInfo> getSchemaInfo(Connection connection, Long assessmentId, List<String> schemaList, String databaseName) {
        List<MigrationAssessmentInfo> migrationAssessmentInfoList = new ArrayList<>();
        if (schemaList == null || schemaList.isEmpty()) {
            return migrationAssessmentInfoList;
        }
        String sql = "SELECT s.SCHEMA_NAME, s.DEFAULT_CHARACTER_SET_NAME, s.DEFAULT_COLLATION_NAME, "
                + "(SELECT SUM(IFNULL(t.DATA_LENGTH, 0) + IFNULL(t.INDEX_LENGTH, 0)) FROM information_schema.TABLES t "
                + "WHERE t.TABLE_SCHEMA = s.SCHEMA_NAME) AS schema_size "
                + "FROM information_schema.SCHEMATA s WHERE s.SCHEMA_NAME IN (" + placeholders(schemaList) + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, schemaList, 1);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MigrationAssessmentInfo info = new MigrationAssessmentInfo();
                    info.setAssessmentId(assessmentId);
                    info.setSchemaName(rs.getString(1));
                    info.setCharacterSet(rs.getString(2));
                    info.setSortingRules(rs.getString(3));
                    long size = rs.getLong(4);
                    info.setOccupiesSpace(rs.wasNull() ? null : size);
                    migrationAssessmentInfoList.add(info);
                }
            }
        } catch (Exception e) {
            log.error("schema信息查询异常:", e);
        }
        return migrationAssessmentInfoList;
    }

    /**
     * Returns one map per base table of the schema with tableName, schemaName and ddl, the ddl
     * being what SHOW CREATE TABLE gives.
     */
    @Override
    public List<HashMap<String, String>> getTableDdl(Connection connection, String schemaName) {
        List<HashMap<String, String>> tableDdls = new ArrayList<>();
        for (String tableName : listTables(connection, schemaName)) {
            tableDdls.add(getTableDDL(connection, schemaName, tableName));
        }
        return tableDdls;
    }

    private List<String> listTables(Connection connection, String schemaName) {
        List<String> tables = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            log.error("tableDdl查询异常:", e);
        }
        return tables;
    }

    private HashMap<String, String> getTableDDL(Connection connection, String schemaName, String tableName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("tableName", tableName);
        map.put("schemaName", schemaName);
        map.put("ddl", showCreate(connection, "TABLE", schemaName, tableName, "Create Table"));
        return map;
    }

    @Override
    public Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT TABLE_ROWS FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (Exception ex) {
            log.error("tableRow查询异常:", ex);
        }
        return 0L;
    }

    /**
     * Data plus index length in bytes.
     */
    @Override
    public Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT IFNULL(DATA_LENGTH, 0) + IFNULL(INDEX_LENGTH, 0) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (Exception ex) {
            log.error("tableSize查询异常:", ex);
        }
        return 0L;
    }

    /**
     * Columns of one table in ordinal order as a JSON array of ColumnMetaDataPojo.
     */
    @Override
    public String getColunmInfo(Connection connection, String schemaName, String tableName) {
        try (PreparedStatement ps = connection.prepareStatement(
                QUERY_COLUMN_SQL + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return JSONObject.toJSONString(ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1));
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ==================== keys, indexes, comments ====================

    /** One row per key column: schema, table, constraint, column, referenced table/column, rules. */
    private static final String QUERY_KEY_COLUMNS_SQL = "SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.CONSTRAINT_NAME, k.COLUMN_NAME, "
            + "k.REFERENCED_TABLE_SCHEMA, k.REFERENCED_TABLE_NAME, k.REFERENCED_COLUMN_NAME, r.UPDATE_RULE, r.DELETE_RULE "
            + "FROM information_schema.TABLE_CONSTRAINTS tc "
            + "JOIN information_schema.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA "
            + "AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME AND k.TABLE_NAME = tc.TABLE_NAME "
            + "LEFT JOIN information_schema.REFERENTIAL_CONSTRAINTS r ON r.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA "
            + "AND r.CONSTRAINT_NAME = tc.CONSTRAINT_NAME AND r.TABLE_NAME = tc.TABLE_NAME "
            + "WHERE tc.CONSTRAINT_TYPE = ? AND tc.TABLE_SCHEMA IN (%s) "
            + "ORDER BY k.TABLE_SCHEMA, k.TABLE_NAME, k.CONSTRAINT_NAME, k.ORDINAL_POSITION";

    /**
     * Reads the constraints of one type (PRIMARY KEY, UNIQUE or FOREIGN KEY) of the given schemas
     * and returns, per schema, maps with schema, table, name and ddl, in constraint order.
     */
    private Map<String, List<HashMap<String, String>>> readConstraints(Connection connection, List<String> schemaList, String constraintType) {
        Map<String, List<HashMap<String, String>>> result = new LinkedHashMap<>();
        for (List<String> batch : batches(schemaList)) {
            // schema.table.constraint -> rows of that constraint, kept in column order
            Map<String, List<String[]>> grouped = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement(String.format(QUERY_KEY_COLUMNS_SQL, placeholders(batch)))) {
                ps.setString(1, constraintType);
                bind(ps, batch, 2);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String[] row = new String[9];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getString(i + 1);
                        }
                        grouped.computeIfAbsent(row[0] + "\u0000" + row[1] + "\u0000" + row[2], k -> new ArrayList<>()).add(row);
                    }
                }
            } catch (Exception ex) {
                log.error("{}查询异常:", constraintType, ex);
            }
            grouped.values().forEach(rows -> {
                String[] first = rows.get(0);
                String columns = rows.stream().map(r -> quote(r[3])).collect(Collectors.joining(", "));
                StringBuilder ddl = new StringBuilder("ALTER TABLE ").append(quote(first[0])).append(".").append(quote(first[1]));
                switch (constraintType) {
                    case "PRIMARY KEY":
                        ddl.append(" ADD PRIMARY KEY (").append(columns).append(");");
                        break;
                    case "UNIQUE":
                        ddl.append(" ADD CONSTRAINT ").append(quote(first[2])).append(" UNIQUE (").append(columns).append(");");
                        break;
                    default:
                        ddl.append(" ADD CONSTRAINT ").append(quote(first[2])).append(" FOREIGN KEY (").append(columns).append(")")
                                .append(" REFERENCES ").append(quote(first[4])).append(".").append(quote(first[5])).append(" (")
                                .append(rows.stream().map(r -> quote(r[6])).collect(Collectors.joining(", "))).append(")");
                        if (first[8] != null && !"NO ACTION".equals(first[8]) && !"RESTRICT".equals(first[8])) {
                            ddl.append(" ON DELETE ").append(first[8]);
                        }
                        if (first[7] != null && !"NO ACTION".equals(first[7]) && !"RESTRICT".equals(first[7])) {
                            ddl.append(" ON UPDATE ").append(first[7]);
                        }
                        ddl.append(";");
                        break;
                }
                HashMap<String, String> key = new LinkedHashMap<>();
                key.put("name", first[2]);
                key.put("ddl", ddl.toString());
                key.put("table", first[1]);
                key.put("schema", first[0]);
                result.computeIfAbsent(first[0], k -> new ArrayList<>()).add(key);
            });
        }
        return result;
    }

    /** Index columns of the given schemas, leaving out PRIMARY and the indexes behind UNIQUE constraints. */
    private static final String QUERY_INDEX_COLUMNS_SQL = "SELECT s.TABLE_SCHEMA, s.TABLE_NAME, s.INDEX_NAME, s.COLUMN_NAME, "
            + "s.SUB_PART, s.NON_UNIQUE, s.INDEX_TYPE "
            + "FROM information_schema.STATISTICS s "
            + "WHERE s.TABLE_SCHEMA IN (%s) AND s.INDEX_NAME <> 'PRIMARY' "
            + "AND NOT EXISTS (SELECT 1 FROM information_schema.TABLE_CONSTRAINTS tc WHERE tc.TABLE_SCHEMA = s.TABLE_SCHEMA "
            + "AND tc.TABLE_NAME = s.TABLE_NAME AND tc.CONSTRAINT_NAME = s.INDEX_NAME AND tc.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')) "
            + "ORDER BY s.TABLE_SCHEMA, s.TABLE_NAME, s.INDEX_NAME, s.SEQ_IN_INDEX";

    private Map<String, List<HashMap<String, String>>> readIndexes(Connection connection, List<String> schemaList) {
        Map<String, List<HashMap<String, String>>> result = new LinkedHashMap<>();
        for (List<String> batch : batches(schemaList)) {
            Map<String, List<String[]>> grouped = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement(String.format(QUERY_INDEX_COLUMNS_SQL, placeholders(batch)))) {
                bind(ps, batch, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String[] row = new String[7];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getString(i + 1);
                        }
                        grouped.computeIfAbsent(row[0] + "\u0000" + row[1] + "\u0000" + row[2], k -> new ArrayList<>()).add(row);
                    }
                }
            } catch (Exception ex) {
                log.error("indexes查询异常:", ex);
            }
            grouped.values().forEach(rows -> {
                String[] first = rows.get(0);
                StringBuilder ddl = new StringBuilder("CREATE ");
                if ("FULLTEXT".equalsIgnoreCase(first[6])) {
                    ddl.append("FULLTEXT ");
                } else if ("SPATIAL".equalsIgnoreCase(first[6])) {
                    ddl.append("SPATIAL ");
                } else if ("0".equals(first[5])) {
                    ddl.append("UNIQUE ");
                }
                ddl.append("INDEX ").append(quote(first[2])).append(" ON ").append(quote(first[0])).append(".")
                        .append(quote(first[1])).append(" (")
                        .append(rows.stream().map(r -> quote(r[3]) + (r[4] == null ? "" : "(" + r[4] + ")"))
                                .collect(Collectors.joining(", ")))
                        .append(");");
                HashMap<String, String> idx = new LinkedHashMap<>();
                idx.put("name", first[2]);
                idx.put("ddl", ddl.toString());
                idx.put("table", first[1]);
                idx.put("schema", first[0]);
                result.computeIfAbsent(first[0], k -> new ArrayList<>()).add(idx);
            });
        }
        return result;
    }

    /**
     * Table comments as ALTER TABLE ... COMMENT and column comments as ALTER TABLE ... MODIFY
     * COLUMN with the column's full type, nullability and comment.
     */
    private Map<String, List<HashMap<String, String>>> readComments(Connection connection, List<String> schemaList) {
        Map<String, List<HashMap<String, String>>> result = new LinkedHashMap<>();
        for (List<String> batch : batches(schemaList)) {
            String in = placeholders(batch);
            String tableSql = "SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_COMMENT FROM information_schema.TABLES "
                    + "WHERE TABLE_SCHEMA IN (" + in + ") AND TABLE_TYPE = 'BASE TABLE' AND TABLE_COMMENT IS NOT NULL AND TABLE_COMMENT <> ''";
            try (PreparedStatement ps = connection.prepareStatement(tableSql)) {
                bind(ps, batch, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String schema = rs.getString(1);
                        String table = rs.getString(2);
                        HashMap<String, String> comment = new LinkedHashMap<>();
                        comment.put("name", table);
                        comment.put("ddl", "ALTER TABLE " + quote(schema) + "." + quote(table)
                                + " COMMENT = '" + escapeSQL(rs.getString(3)) + "';");
                        comment.put("table", table);
                        comment.put("schema", schema);
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(comment);
                    }
                }
            } catch (Exception ex) {
                log.error("表注释查询异常:", ex);
            }
            String columnSql = "SELECT c.TABLE_SCHEMA, c.TABLE_NAME, c.COLUMN_NAME, c.COLUMN_TYPE, c.IS_NULLABLE, c.COLUMN_COMMENT "
                    + "FROM information_schema.COLUMNS c JOIN information_schema.TABLES t ON t.TABLE_SCHEMA = c.TABLE_SCHEMA "
                    + "AND t.TABLE_NAME = c.TABLE_NAME AND t.TABLE_TYPE = 'BASE TABLE' "
                    + "WHERE c.TABLE_SCHEMA IN (" + in + ") AND c.COLUMN_COMMENT IS NOT NULL AND c.COLUMN_COMMENT <> '' "
                    + "ORDER BY c.TABLE_SCHEMA, c.TABLE_NAME, c.ORDINAL_POSITION";
            try (PreparedStatement ps = connection.prepareStatement(columnSql)) {
                bind(ps, batch, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String schema = rs.getString(1);
                        String table = rs.getString(2);
                        String column = rs.getString(3);
                        HashMap<String, String> comment = new LinkedHashMap<>();
                        comment.put("name", table + "." + column);
                        comment.put("ddl", "ALTER TABLE " + quote(schema) + "." + quote(table) + " MODIFY COLUMN " + quote(column)
                                + " " + rs.getString(4) + ("NO".equals(rs.getString(5)) ? " NOT NULL" : "")
                                + " COMMENT '" + escapeSQL(rs.getString(6)) + "';");
                        comment.put("table", table);
                        comment.put("schema", schema);
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(comment);
                    }
                }
            } catch (Exception ex) {
                log.error("列注释查询异常:", ex);
            }
        }
        return result;
    }

    private static List<HashMap<String, String>> ofSchema(Map<String, List<HashMap<String, String>>> bySchema, String schemaName) {
        return new ArrayList<>(bySchema.getOrDefault(schemaName, Collections.emptyList()));
    }

    @Override
    public List<HashMap<String, String>> getPrimaryKeys(Connection connection, String schemaName) throws SQLException {
        return ofSchema(readConstraints(connection, Collections.singletonList(schemaName), "PRIMARY KEY"), schemaName);
    }

    @Override
    public List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName) throws SQLException {
        return ofSchema(readConstraints(connection, Collections.singletonList(schemaName), "UNIQUE"), schemaName);
    }

    @Override
    public List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException {
        return ofSchema(readConstraints(connection, Collections.singletonList(schemaName), "FOREIGN KEY"), schemaName);
    }

    @Override
    public List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException {
        return ofSchema(readIndexes(connection, Collections.singletonList(schemaName)), schemaName);
    }

    @Override
    public List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException {
        return ofSchema(readComments(connection, Collections.singletonList(schemaName)), schemaName);
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(Connection connection, List<String> schemaList) {
        return readConstraints(connection, schemaList, "PRIMARY KEY");
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(Connection connection, List<String> schemaList) {
        return readConstraints(connection, schemaList, "UNIQUE");
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(Connection connection, List<String> schemaList) {
        return readConstraints(connection, schemaList, "FOREIGN KEY");
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getIndexesBySchemas(Connection connection, List<String> schemaList) {
        return readIndexes(connection, schemaList);
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getCommentsBySchemas(Connection connection, List<String> schemaList) {
        return readComments(connection, schemaList);
    }

    // ==================== routines, views, triggers, events ====================

    /**
     * Lists name and ddl for every object that the query (one schema parameter) returns; the ddl
     * comes from SHOW CREATE of the given kind, read from the given column.
     */
    private List<HashMap<String, String>> listObjects(Connection connection, String schemaName, String sql,
                                                      String kind, String ddlColumn) {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            log.error("{}查询异常:", kind, e);
        }
        List<HashMap<String, String>> objects = new ArrayList<>();
        for (String name : names) {
            HashMap<String, String> info = new LinkedHashMap<>();
            info.put("name", name);
            info.put("ddl", showCreate(connection, kind, schemaName, name, ddlColumn));
            objects.add(info);
        }
        return objects;
    }

    @Override
    public List<HashMap<String, String>> getProcedures(Connection connection, String schemaName) throws SQLException {
        return listObjects(connection, schemaName,
                "SELECT ROUTINE_NAME FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'PROCEDURE'",
                "PROCEDURE", "Create Procedure");
    }

    @Override
    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        return listObjects(connection, schemaName,
                "SELECT ROUTINE_NAME FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'FUNCTION'",
                "FUNCTION", "Create Function");
    }

    @Override
    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        return listObjects(connection, schemaName,
                "SELECT TABLE_NAME FROM information_schema.VIEWS WHERE TABLE_SCHEMA = ?",
                "VIEW", "Create View");
    }

    @Override
    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        return listObjects(connection, schemaName,
                "SELECT TRIGGER_NAME FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA = ?",
                "TRIGGER", "SQL Original Statement");
    }

    @Override
    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        return listObjects(connection, schemaName,
                "SELECT EVENT_NAME FROM information_schema.EVENTS WHERE EVENT_SCHEMA = ?",
                "EVENT", "Create Event");
    }

    // ==================== big and partitioned tables ====================

    /**
     * Tables above BIG_TABLE_ROWS rows without large-object columns, largest first, as name, row
     * and size.
     */
    @Override
    public List<HashMap<String, String>> getBigTableInfo(Connection connection, String schemaName) {
        List<HashMap<String, String>> tables = new ArrayList<>();
        String sql = "SELECT t.TABLE_NAME, t.TABLE_ROWS, IFNULL(t.DATA_LENGTH, 0) + IFNULL(t.INDEX_LENGTH, 0) "
                + "FROM information_schema.TABLES t WHERE t.TABLE_SCHEMA = ? AND t.TABLE_TYPE = 'BASE TABLE' "
                + "AND t.TABLE_ROWS > ? AND NOT " + LARGE_COLUMN_EXISTS + " ORDER BY t.TABLE_ROWS DESC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            ps.setLong(2, BIG_TABLE_ROWS);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> table = new LinkedHashMap<>();
                    table.put("name", rs.getString(1));
                    table.put("row", rs.getString(2));
                    table.put("size", rs.getString(3));
                    tables.add(table);
                }
            }
        } catch (Exception ex) {
            log.error("bigTableInfo查询异常:", ex);
        }
        return tables;
    }

    /**
     * Partitioned tables with their summed rows and size, partition count, whether they have
     * subpartitions (1/0), partition method and expression.
     */
    @Override
    public List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName) {
        List<HashMap<String, String>> tables = new ArrayList<>();
        String sql = "SELECT TABLE_NAME, SUM(IFNULL(TABLE_ROWS, 0)) AS table_rows, "
                + "SUM(IFNULL(DATA_LENGTH, 0) + IFNULL(INDEX_LENGTH, 0)) AS table_size, "
                + "COUNT(DISTINCT PARTITION_NAME) AS partition_num, "
                + "MAX(CASE WHEN SUBPARTITION_NAME IS NOT NULL THEN 1 ELSE 0 END) AS subpartition, "
                + "MAX(PARTITION_METHOD) AS partition_method, MAX(PARTITION_EXPRESSION) AS partition_expression "
                + "FROM information_schema.PARTITIONS WHERE TABLE_SCHEMA = ? AND PARTITION_NAME IS NOT NULL "
                + "GROUP BY TABLE_NAME ORDER BY table_rows DESC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> table = new LinkedHashMap<>();
                    table.put("name", rs.getString(1));
                    table.put("row", rs.getString(2));
                    table.put("size", rs.getString(3));
                    table.put("partition_num", rs.getString(4));
                    table.put("subpartition", rs.getString(5));
                    String method = rs.getString(6);
                    String expression = rs.getString(7);
                    table.put("partition_method", method != null ? method : "");
                    table.put("partition_expression", expression != null ? expression : "");
                    tables.add(table);
                }
            }
        } catch (Exception e) {
            log.error("partitionInfo查询异常:", e);
        }
        return tables;
    }

    // ==================== database ====================

    /**
     * Database character set, and case sensitivity from lower_case_table_names (0 means names
     * are case-sensitive).
     */
    @Override
    public MigrationAssessment getDbInfo(Connection connection, String databaseName) {
        MigrationAssessment migrationAssessment = new MigrationAssessment();
        try (PreparedStatement ps = connection.prepareStatement("SELECT @@character_set_database, @@lower_case_table_names");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                migrationAssessment.setCharacterSetClient(rs.getString(1));
                migrationAssessment.setCaseSensitive(rs.getInt(2) == 0 ? "是" : "否");
            }
        } catch (Exception e) {
            log.error("数据库信息查询异常:", e);
        }
        return migrationAssessment;
    }

    /**
     * The user schemas of the server as a List of String.
     */
    @Override
    public Object getSourceSchema(Connection connection) {
        List<String> schemaList = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME" + SYSTEM_SCHEMA_FILTER + " ORDER BY SCHEMA_NAME");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                schemaList.add(rs.getString(1));
            }
        } catch (Exception e) {
            log.error("sourceSchema查询异常:", e);
        }
        return schemaList;
    }

    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT @@max_connections");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("getMaxConnectionsForDataSource查询异常:", e);
        }
        return 0;
    }

    // ==================== counts ====================

    /**
     * Tables plus primary, unique and foreign keys, plus the other indexes, plus table and column
     * comments, the same objects getTableDdl, the key, index and comment readers return.
     */
    @Override
    public Integer getTableTypeCount(Connection connection, List<String> schemaList) {
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        String in = placeholders(schemaList);
        String sql = "SELECT "
                + "(SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA IN (" + in + ") AND TABLE_TYPE = 'BASE TABLE') + "
                + "(SELECT COUNT(*) FROM information_schema.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA IN (" + in + ") "
                + "AND CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE', 'FOREIGN KEY')) + "
                + "(SELECT COUNT(DISTINCT s.TABLE_SCHEMA, s.TABLE_NAME, s.INDEX_NAME) FROM information_schema.STATISTICS s "
                + "WHERE s.TABLE_SCHEMA IN (" + in + ") AND s.INDEX_NAME <> 'PRIMARY' AND NOT EXISTS (SELECT 1 FROM "
                + "information_schema.TABLE_CONSTRAINTS tc WHERE tc.TABLE_SCHEMA = s.TABLE_SCHEMA AND tc.TABLE_NAME = s.TABLE_NAME "
                + "AND tc.CONSTRAINT_NAME = s.INDEX_NAME AND tc.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE'))) + "
                + "(SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA IN (" + in + ") AND TABLE_TYPE = 'BASE TABLE' "
                + "AND TABLE_COMMENT IS NOT NULL AND TABLE_COMMENT <> '') + "
                + "(SELECT COUNT(*) FROM information_schema.COLUMNS c JOIN information_schema.TABLES t ON t.TABLE_SCHEMA = c.TABLE_SCHEMA "
                + "AND t.TABLE_NAME = c.TABLE_NAME AND t.TABLE_TYPE = 'BASE TABLE' WHERE c.TABLE_SCHEMA IN (" + in + ") "
                + "AND c.COLUMN_COMMENT IS NOT NULL AND c.COLUMN_COMMENT <> '') AS count";
        return count(connection, sql, schemaList, 5, "tableTypeCount");
    }

    @Override
    public Integer getProceduresTypeCount(Connection connection, List<String> schemaList) {
        return count(connection, "SELECT COUNT(1) FROM information_schema.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE' AND ROUTINE_SCHEMA IN ("
                + placeholders(schemaList) + ")", schemaList, 1, "proceduresTypeCount");
    }

    @Override
    public Integer getFunctionsTypeCount(Connection connection, List<String> schemaList) {
        return count(connection, "SELECT COUNT(1) FROM information_schema.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION' AND ROUTINE_SCHEMA IN ("
                + placeholders(schemaList) + ")", schemaList, 1, "functionsTypeCount");
    }

    @Override
    public Integer getViewsTypeCount(Connection connection, List<String> schemaList) {
        return count(connection, "SELECT COUNT(1) FROM information_schema.VIEWS WHERE TABLE_SCHEMA IN ("
                + placeholders(schemaList) + ")", schemaList, 1, "viewsTypeCount");
    }

    @Override
    public Integer getTriggersTypeCount(Connection connection, List<String> schemaList) {
        return count(connection, "SELECT COUNT(1) FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA IN ("
                + placeholders(schemaList) + ")", schemaList, 1, "triggersTypeCount");
    }

    @Override
    public Integer getEventsTypeCount(Connection connection, List<String> schemaList) {
        return count(connection, "SELECT COUNT(1) FROM information_schema.EVENTS WHERE EVENT_SCHEMA IN ("
                + placeholders(schemaList) + ")", schemaList, 1, "eventsTypeCount");
    }

    @Override
    public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        String sql = "SELECT COUNT(1) FROM information_schema.TABLES t WHERE t.TABLE_SCHEMA IN (" + placeholders(schemaList)
                + ") AND t.TABLE_TYPE = 'BASE TABLE' AND t.TABLE_ROWS > " + BIG_TABLE_ROWS + " AND NOT " + LARGE_COLUMN_EXISTS;
        return count(connection, sql, schemaList, 1, "bigTableInfoTypeCount");
    }

    @Override
    public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
        return count(connection, "SELECT COUNT(DISTINCT TABLE_SCHEMA, TABLE_NAME) FROM information_schema.PARTITIONS "
                + "WHERE PARTITION_NAME IS NOT NULL AND TABLE_SCHEMA IN (" + placeholders(schemaList) + ")",
                schemaList, 1, "partitionInfoTypeCount");
    }

    /**
     * Accounts that getUsers lists: not locked-expired-passwordless, without root and mysql.*.
     */
    @Override
    public Integer getUserTypeCount(Connection connection, List<String> schemaList) {
        return countAccounts(connection, false);
    }

    /**
     * Accounts that getRoles lists: locked, password-expired and without authentication string.
     */
    @Override
    public Integer getRoleTypeCount(Connection connection, List<String> schemaList) {
        return countAccounts(connection, true);
    }

    private Integer countAccounts(Connection connection, boolean roles) {
        String roleTest = "(account_locked = 'Y' AND password_expired = 'Y' AND authentication_string = '')";
        String sql = "SELECT COUNT(1) FROM mysql.user WHERE user NOT LIKE 'mysql.%' AND user <> 'root' AND "
                + (roles ? roleTest : "NOT " + roleTest);
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("{}数量查询异常:", roles ? "角色" : "用户", e);
        }
        return 0;
    }

    // ==================== batch reads ====================

    /**
     * Every base table of the given schemas with schemaName, tableName and ddl.
     */
    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList) {
        List<HashMap<String, String>> allTableDdls = new ArrayList<>();
        if (schemaList == null) {
            return allTableDdls;
        }
        for (String schemaName : schemaList) {
            for (String tableName : listTables(connection, schemaName)) {
                try {
                    allTableDdls.add(getTableDDL(connection, schemaName, tableName));
                } catch (Exception e) {
                    log.warn("获取表 {}.{} DDL异常", schemaName, tableName, e);
                }
            }
        }
        return allTableDdls;
    }

    @Override
    public Map<String, Long> getTableRowsBatchBySchemas(Connection connection, List<String> schemaList) {
        return readTableNumbers(connection, schemaList, "TABLE_ROWS", "批量查询tableRows");
    }

    @Override
    public Map<String, Long> getTableSizesBatchBySchemas(Connection connection, List<String> schemaList) {
        return readTableNumbers(connection, schemaList, "IFNULL(DATA_LENGTH, 0) + IFNULL(INDEX_LENGTH, 0)", "批量查询tableSizes");
    }

    /** SCHEMA.TABLE_NAME to the given numeric expression over information_schema.TABLES. */
    private Map<String, Long> readTableNumbers(Connection connection, List<String> schemaList, String expression, String what) {
        Map<String, Long> result = new HashMap<>();
        for (List<String> batch : batches(schemaList)) {
            String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, " + expression + " FROM information_schema.TABLES "
                    + "WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA IN (" + placeholders(batch) + ")";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, batch, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.put(rs.getString(1) + "." + rs.getString(2), rs.getLong(3));
                    }
                }
            } catch (Exception ex) {
                log.error("{}异常:", what, ex);
            }
        }
        return result;
    }

    @Override
    public Map<String, String> getColumnInfosBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, String> result = new HashMap<>();
        for (List<String> batch : batches(schemaList)) {
            String sql = QUERY_COLUMN_SQL + "WHERE TABLE_SCHEMA IN (" + placeholders(batch) + ") "
                    + "ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, batch, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    List<ColumnMetaDataPojo> columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1);
                    Map<String, List<ColumnMetaDataPojo>> grouped = columnList.stream().collect(Collectors.groupingBy(
                            c -> c.getTableSchema() + "." + c.getTableName(), LinkedHashMap::new, Collectors.toList()));
                    grouped.forEach((key, columns) -> result.put(key, JSONObject.toJSONString(columns)));
                }
            } catch (SQLException ex) {
                log.error("批量查询columnInfos异常:", ex);
            }
        }
        return result;
    }

    /**
     * CHECK constraints of the given schemas from information_schema.CHECK_CONSTRAINTS, as schema,
     * table, name and ddl. Servers without that view (MySQL before 8.0.16) give an empty result.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaList, Map<String, Map<String, String>> schemaGroupedDdlMap) {
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaList == null || schemaList.isEmpty()) {
            return result;
        }
        String sql = "SELECT tc.TABLE_SCHEMA, tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE "
                + "FROM information_schema.TABLE_CONSTRAINTS tc JOIN information_schema.CHECK_CONSTRAINTS cc "
                + "ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME "
                + "WHERE tc.CONSTRAINT_TYPE = 'CHECK' AND tc.TABLE_SCHEMA IN (" + placeholders(schemaList) + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, schemaList, 1);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    String name = rs.getString(3);
                    HashMap<String, String> constraint = new HashMap<>();
                    constraint.put("schema", schema);
                    constraint.put("table", table);
                    constraint.put("name", name);
                    constraint.put("ddl", "ALTER TABLE " + quote(schema) + "." + quote(table) + " ADD CONSTRAINT "
                            + quote(name) + " CHECK (" + rs.getString(4) + ");");
                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraint);
                }
            }
        } catch (Exception ex) {
            log.error("getConstraintBySchemas查询异常:", ex);
        }
        return result;
    }

    /**
     * Column names and types of the large-object columns in a column JSON array, joined by
     * commas, for example "body(longtext),img(blob)".
     */
    @Override
    public String checkBigColumn(String srcField) {
        List<String> stringList = new ArrayList<>();
        List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
        if (pojos != null) {
            for (ColumnMetaDataPojo pojo : pojos) {
                if (pojo.getDataType() != null && BIG_COLUMN_TYPE.contains(pojo.getDataType().toUpperCase())) {
                    stringList.add(pojo.getColumnName() + "(" + pojo.getDataType() + ")");
                }
            }
        }
        return Joiner.on(",").join(stringList);
    }

    // ==================== difficulty ====================

    /**
     * Sums per type the fixed OBJECT_SCORE of structural objects and the computed score of
     * routines, triggers and views, caps each type at MAX_SCORE, turns the sum into man-days
     * (5 minutes a point, 480 minutes a day, at most 7) and grades the difficulty.
     */
    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        Map<String, Integer> objectCounts = new HashMap<>();
        Map<String, BigDecimal> objectTypeCosts = new HashMap<>();
        Map<String, List<String>> functionDetails = new HashMap<>();
        Map<String, List<String>> procedureDetails = new HashMap<>();
        Map<String, List<String>> triggerDetails = new HashMap<>();
        Map<String, List<String>> viewDetails = new HashMap<>();

        for (MigrationTmp migrationTmp : migrationTmpList) {
            String type = migrationTmp.getType();
            objectCounts.merge(type, 1, Integer::sum);
            if (!OBJECT_SCORE.containsKey(type)) {
                continue;
            }
            switch (type) {
                case "TRIGGER":
                    calculate(migrationTmp, objectTypeCosts, triggerDetails);
                    break;
                case "FUNCTION":
                    calculate(migrationTmp, objectTypeCosts, functionDetails);
                    break;
                case "PROCEDURE":
                    calculate(migrationTmp, objectTypeCosts, procedureDetails);
                    break;
                case "VIEW":
                    calculate(migrationTmp, objectTypeCosts, viewDetails);
                    break;
                default:
                    objectTypeCosts.merge(type, BigDecimal.valueOf(OBJECT_SCORE.get(type)), BigDecimal::add);
                    break;
            }
        }
        for (Map.Entry<String, BigDecimal> entry : objectTypeCosts.entrySet()) {
            Integer max = MAX_SCORE.get(entry.getKey());
            if (max != null && Objects.nonNull(entry.getValue()) && entry.getValue().compareTo(BigDecimal.valueOf(max)) > 0) {
                entry.setValue(BigDecimal.valueOf(max));
            }
        }
        int sumScore = 0;
        for (BigDecimal cost : objectTypeCosts.values()) {
            sumScore += cost.intValue();
        }
        BigDecimal manDays = BigDecimal.valueOf(sumScore).multiply(BigDecimal.valueOf(5))
                .divide(BigDecimal.valueOf(480), 2, RoundingMode.HALF_UP);
        String difficultyLevel = calculateMigrationDifficultyLevel(objectCounts, functionDetails, procedureDetails,
                triggerDetails, viewDetails, manDays);
        DifficultyMigrationVo difficultyMigrationVo = new DifficultyMigrationVo();
        difficultyMigrationVo.setDifficultyLevel(difficultyLevel);
        difficultyMigrationVo.setManDays(manDays.compareTo(BigDecimal.valueOf(7)) > 0 ? BigDecimal.valueOf(7) : manDays);
        return difficultyMigrationVo;
    }

    /**
     * 1 by default, 2 with triggers, 3 with routines, 4 when triggers or views use MySQL-only
     * syntax, 5 when routines do; A up to 3, B above, C above 3 with more than 10 man-days.
     */
    private String calculateMigrationDifficultyLevel(Map<String, Integer> objectCounts,
                                                     Map<String, List<String>> functionDetails,
                                                     Map<String, List<String>> procedureDetails,
                                                     Map<String, List<String>> triggerDetails,
                                                     Map<String, List<String>> viewDetails,
                                                     BigDecimal manDays) {
        int difficulty = 1;
        if (objectCounts.getOrDefault("FUNCTION", 0) > 0 || objectCounts.getOrDefault("PROCEDURE", 0) > 0) {
            difficulty = 3;
        }
        if (difficulty < 3 && objectCounts.getOrDefault("TRIGGER", 0) > 0) {
            difficulty = 2;
        }
        if (difficulty < 3 && !triggerDetails.isEmpty()) {
            difficulty = 4;
        }
        if (difficulty <= 3 && !viewDetails.isEmpty()) {
            difficulty = 4;
        }
        if (difficulty >= 3 && (!functionDetails.isEmpty() || !procedureDetails.isEmpty())) {
            difficulty = 5;
        }
        String level = "A";
        if (difficulty > 3) {
            level = "B";
        }
        if (difficulty > 3 && manDays.compareTo(new BigDecimal("10")) > 0) {
            level = "C";
        }
        return level + "-" + difficulty;
    }

    private void calculate(MigrationTmp src, Map<String, BigDecimal> costScoreMap, Map<String, List<String>> costDetailMap) {
        DifficultyCalculationResult result = calculateSpecialDifficulty(src.getSourceDdl());
        costScoreMap.merge(src.getType(), BigDecimal.valueOf(result.getScore()), BigDecimal::add);
        Map<String, Integer> costDetails = result.getCostDetails();
        result.getSortedCostDetailKeys().forEach(detail -> {
            Integer costValue = costDetails.get(detail);
            if (costValue != null && costValue > 0 && src.getSrcObjectName() != null) {
                costDetailMap.computeIfAbsent(src.getSrcObjectName().toLowerCase(), k -> new ArrayList<>()).add(detail);
            }
        });
    }

    /**
     * 1 point for the object, 1 per 100 characters (at least 1), 1 per MySQL-only function used,
     * and each found construct times its UNCOVERED_MYSQL_SCORE weight.
     */
    private DifficultyCalculationResult calculateSpecialDifficulty(String sqlCode) {
        if (sqlCode == null || sqlCode.isEmpty()) {
            return new DifficultyCalculationResult(0.0, new HashMap<>());
        }
        double score = 1.0 + Math.max(1, sqlCode.length() / 100);
        Map<String, Integer> costDetails = buildCostDetails(sqlCode);
        String upper = sqlCode.toUpperCase();
        for (String func : MYSQL_SPECIFIC_FUNCTIONS) {
            if (countMatches(upper, "\\b" + func + "\\s*\\(") > 0) {
                score += 1.0;
                costDetails.merge(func, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> entry : costDetails.entrySet()) {
            Double weight = UNCOVERED_MYSQL_SCORE.get(entry.getKey());
            if (weight != null) {
                score += entry.getValue() * weight;
            }
        }
        return new DifficultyCalculationResult(score, costDetails);
    }

    private Map<String, Integer> buildCostDetails(String sqlCode) {
        Map<String, Integer> costDetails = new HashMap<>();
        costDetails.put("DELIMITER", countMatches(sqlCode, "\\bDELIMITER\\b"));
        costDetails.put("HANDLER", countMatches(sqlCode, "\\bDECLARE\\s+(CONTINUE|EXIT|UNDO)\\s+HANDLER\\b"));
        costDetails.put("CURSOR", countMatches(sqlCode, "\\bCURSOR\\s+FOR\\b"));
        costDetails.put("SIGNAL", countMatches(sqlCode, "\\bSIGNAL\\s+SQLSTATE\\b"));
        costDetails.put("RESIGNAL", countMatches(sqlCode, "\\bRESIGNAL\\b"));
        costDetails.put("GET DIAGNOSTICS", countMatches(sqlCode, "\\bGET\\s+(CURRENT\\s+|STACKED\\s+)?DIAGNOSTICS\\b"));
        costDetails.put("LEAVE", countMatches(sqlCode, "\\bLEAVE\\b"));
        costDetails.put("ITERATE", countMatches(sqlCode, "\\bITERATE\\b"));
        costDetails.put("REPEAT", countMatches(sqlCode, "\\bREPEAT\\b(?!\\s*\\()"));
        costDetails.put("PREPARE", countMatches(sqlCode, "\\bPREPARE\\b"));
        costDetails.put("EXECUTE", countMatches(sqlCode, "\\bEXECUTE\\b"));
        costDetails.put("DEALLOCATE", countMatches(sqlCode, "\\bDEALLOCATE\\s+PREPARE\\b"));
        costDetails.put("ON DUPLICATE KEY", countMatches(sqlCode, "\\bON\\s+DUPLICATE\\s+KEY\\s+UPDATE\\b"));
        costDetails.put("REPLACE INTO", countMatches(sqlCode, "\\bREPLACE\\s+INTO\\b"));
        costDetails.put("INSERT IGNORE", countMatches(sqlCode, "\\bINSERT\\s+IGNORE\\b"));
        costDetails.put("LIMIT", countMatches(sqlCode, "\\bLIMIT\\s+\\d"));
        costDetails.put("USER VARIABLE", countMatches(sqlCode, "(?<![@\\w])@[A-Za-z_]\\w*"));
        costDetails.put("AUTO_INCREMENT", countMatches(sqlCode, "\\bAUTO_INCREMENT\\b"));
        costDetails.put("UNSIGNED", countMatches(sqlCode, "\\bUNSIGNED\\b"));
        costDetails.put("ENUM", countMatches(sqlCode, "\\bENUM\\s*\\("));
        costDetails.put("STRAIGHT_JOIN", countMatches(sqlCode, "\\bSTRAIGHT_JOIN\\b"));
        costDetails.put("SQL_CALC_FOUND_ROWS", countMatches(sqlCode, "\\bSQL_CALC_FOUND_ROWS\\b"));
        costDetails.put("SAVEPOINT", countMatches(sqlCode, "\\bSAVEPOINT\\b"));
        return costDetails;
    }

    private int countMatches(String text, String regex) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
