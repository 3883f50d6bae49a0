/*
 * Reads PostgreSQL catalog and statistics views over a JDBC connection supplied by the caller, to
 * describe tables for a migration assessment: row counts, on-disk sizes, column metadata as JSON,
 * primary and unique key DDL, and partition key and child-partition DDL. Every query is a
 * parameterized PreparedStatement bound to schema and table names. The key listings run one
 * follow-up query per constraint on the same connection while the outer result set is still open.
 * Most methods catch every exception, log it and return an empty value (an empty string, an empty
 * list or 0), so a failed lookup looks the same as an object with nothing to report; getColunmInfo
 * instead rethrows SQL errors unchecked. The connection is never closed here, so the caller owns
 * its lifetime.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields; all state lives in the connection passed to each method.
 */
public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

    // 获取表的分区定义
    private String getPartitionInfoForTable(Connection connection, String schemaName, String tableName) {
        // The relkind = 'p' filter matches only partitioned parent tables, so an ordinary table, a
        // single partition or a missing table yields no row; for a range-partitioned table the
        // result is a key definition such as RANGE (id).
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT pg_get_partkeydef(c.oid) as partition_def " +
                        "FROM pg_class c " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE c.relname = ? AND n.nspname = ? AND c.relkind = 'p'")) {
            pstmt.setString(1, tableName);
            pstmt.setString(2, schemaName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (Exception ex) {
            log.error("获取表分区信息异常: schema={}, table={}", schemaName, tableName, ex);
        }
        // The empty string stands both for a table that is not partitioned and for a query that
        // failed.
        return "";
    }

    // 获取分区表的子分区DDL
    private List<String> getPartitionSubTableDDLs(Connection connection, String schemaName, String tableName) {
        List<String> partitionSubTables = new ArrayList<>();
        // Follows pg_inherits from the partitioned parent to each direct child and rebuilds one
        // CREATE TABLE ... PARTITION OF statement per child, ordered by child name; only one level
        // is read, so a child that is itself partitioned gets its own statement but its
        // sub-partitions get none.
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT n.nspname as partition_schema, c.relname as partition_name, " +
                        "pg_get_expr(c.relpartbound, c.oid, true) as partition_bounds " +
                        "FROM pg_class p " +
                        "JOIN pg_namespace np ON p.relnamespace = np.oid " +
                        "JOIN pg_inherits i ON p.oid = i.inhparent " +
                        "JOIN pg_class c ON i.inhrelid = c.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE p.relname = ? AND np.nspname = ? AND p.relkind = 'p' " +
                        "ORDER BY c.relname")) {
            pstmt.setString(1, tableName);
            pstmt.setString(2, schemaName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String partitionSchema = rs.getString("partition_schema");
                    String partitionName = rs.getString("partition_name");
                    String partitionBounds = rs.getString("partition_bounds");

                    // The child keeps its own schema, while the parent side uses the caller's
                    // arguments; for child p1 with bound text FROM (1) TO (100) under
                    // public.orders this gives CREATE TABLE "public"."p1" PARTITION OF
                    // "public"."orders" FOR VALUES FROM (1) TO (100);.
                    String partitionDDL = String.format(
                            "CREATE TABLE \"%s\".\"%s\" PARTITION OF \"%s\".\"%s\" FOR VALUES %s;",
                            partitionSchema, partitionName, schemaName, tableName, partitionBounds);
                    partitionSubTables.add(partitionDDL);
                }
            }
        } catch (Exception ex) {
            // On failure the list built so far is still returned, so callers may receive only the
            // partitions read before the error.
            log.error("获取分区表子分区DDL异常: schema={}, table={}", schemaName, tableName, ex);
        }
        return partitionSubTables;
    }
    /**
     * Runs SQL supplied by the caller that must take exactly two parameters, bound as table name
     * then schema name (getTableRow and getTableSize bind schema first). It concatenates the first
     * column of every returned row with no separator, so no rows or an early error yield an empty
     * or partial string.
     */
    private String queryDDL(Connection connection, String sql, String tableName, String schemaName) {
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, tableName);
            stmt.setString(2, schemaName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    sb.append(rs.getString(1));
                }
            }
        } catch (Exception ex) {
            log.error("getTableDDL error:" + ex.getMessage());
        }
        return sb.toString();
    }

    public Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException {
        // Although the method declares SQLException, every exception is caught and logged, so
        // callers always receive a number.
        try {
            // A partitioned parent has no live rows of its own in pg_stat_user_tables, so the CASE
            // sums n_live_tup over its direct children; other tables use their own n_live_tup,
            // which is a statistics estimate rather than an exact count.
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT " +
                            "schemaname, t.relname, " +
                            " CASE WHEN c.relkind = 'p' THEN " +
                            "     (SELECT SUM(n_live_tup) " +
                            "      FROM pg_stat_user_tables pt " +
                            "      JOIN pg_inherits i ON pt.relid = i.inhrelid " +
                            "      JOIN pg_class pc ON i.inhparent = pc.oid " +
                            "      WHERE pc.oid = c.oid) " +
                            " ELSE n_live_tup END AS table_rows " +
                            " FROM pg_stat_user_tables t " +
                            " JOIN pg_class c ON t.relid = c.oid " +
                            " WHERE schemaname = ? AND t.relname = ?")) {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    // A parent with no children makes SUM return NULL, which getLong reads as 0,
                    // the same value returned when the table is absent from pg_stat_user_tables or
                    // the query throws.
                    if (rs.next()) {
                        // table_rows is the third column
                        return rs.getLong(3);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("tableRow查询异常:", ex);
        }

        return 0L;
    }

    /**
     * Size comes from pg_total_relation_size, in bytes, covering the table with its indexes and
     * TOAST data. For a partitioned parent the subquery sums this over children listed in
     * pg_tables in the parent's schema. quote_ident lets mixed-case or reserved names resolve, and
     * the pg_class join matches both name and schema, so a table of the same name in another
     * schema is not picked.
     */
    public Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException {
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT schemaname AS TABLE_SCHEMA, tablename AS TABLE_NAME, " +
                            "CASE WHEN c.relkind = 'p' THEN " +
                            "    (SELECT SUM(pg_total_relation_size(quote_ident(pt.schemaname)||'.'||quote_ident(pt.tablename))) " +
                            "     FROM pg_tables pt " +
                            "     JOIN pg_inherits i ON pt.tablename = i.inhrelid::regclass::text " +
                            "     JOIN pg_class pc ON i.inhparent = pc.oid " +
                            "     WHERE pc.oid = c.oid AND pt.schemaname = t.schemaname) " +
                            "ELSE pg_total_relation_size(quote_ident(schemaname)||'.'||quote_ident(tablename)) " +
                            "END AS TABLE_SIZE " +
                            "FROM pg_tables t " +
                            "JOIN pg_class c ON t.tablename = c.relname AND t.schemaname = c.relnamespace::regnamespace::text " +
                            "WHERE schemaname = ? and tablename = ?")) {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Reads TABLE_SIZE in bytes; a NULL sum for a parent without matching
                        // children reads as 0 through getLong, as does a missing table.
                        return rs.getLong(3);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("tableSize查询异常:", ex);
        }

        return 0L;
    }

    /**
     * Builds one row per column in ordinal order from information_schema.columns, takes the
     * comment from col_description and the key kind from any constraint covering the column, and
     * fixes extra to an empty string. A column with no constraint gets a null columnKey through
     * the left joins. The list from ColumnMetaDataPojo.getColumnMetaDataPojoList is serialized to
     * a JSON array with fastjson.
     */
    public String getColunmInfo(Connection connection, String schemaName, String tableName) {
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT " +
                            " c.table_schema as tableSchema, " +
                            " c.table_name as tableName, " +
                            " c.column_name as columnName, " +
                            "c.ordinal_position as ordinalPosition, " +
                            " c.column_default as columnDefault, " +
                            " c.is_nullable as isNullable, " +
                            " c.data_type as dataType, " +
                            "c.character_maximum_length as characterMaximumLength, " +
                            " c.character_octet_length as characterOctetLength, " +
                            "c.numeric_precision as numericPrecision, " +
                            " c.numeric_scale as numericScale, " +
                            "c.character_set_name as characterSetName, " +
                            " c.collation_name as collationName," +
                            " c.udt_name as columnType," +
                            " tc.constraint_type  as columnKey, " +
                            " '' as extra, " +
                            " col_description(cls.oid, c.ordinal_position) as columnComment" +
                            " FROM information_schema.columns c" +
                            " LEFT JOIN pg_class cls ON cls.relname = c.table_name " +
                            " LEFT JOIN pg_namespace nsp ON nsp.oid = cls.relnamespace AND nsp.nspname = c.table_schema" +
                            " LEFT JOIN information_schema.key_column_usage kcu" +
                            "     ON c.table_name = kcu.table_name" +
                            "     AND c.table_schema = kcu.table_schema" +
                            "     AND c.column_name = kcu.column_name" +
                            " LEFT JOIN information_schema.table_constraints tc" +
                            "     ON kcu.constraint_name = tc.constraint_name" +
                            "     AND kcu.table_schema = tc.table_schema" +
                            " WHERE c.table_schema = ? AND c.table_name = ?" +
                            " ORDER BY c.ordinal_position")) {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                ResultSet rs = ps.executeQuery();
                List<ColumnMetaDataPojo> columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1);
                return JSONObject.toJSONString(columnList);
            }
        } catch (SQLException ex) {
            // Unlike the other lookups, SQL errors here are rethrown unchecked rather than
            // swallowed, so a failure reaches the caller instead of producing an empty JSON list.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Lists every primary key in the schema as a LinkedHashMap whose keys iterate as name, ddl,
     * table; the ddl comes from a second query per constraint, issued on the same connection while
     * this result set is still open.
     */
    public List<HashMap<String, String>> getPrimaryKeys(Connection connection, String schemaName)
            throws SQLException {
        List<HashMap<String, String>> keys = new ArrayList<>();
        try {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT tc.table_name, tc.constraint_name " +
                            "FROM information_schema.table_constraints tc " +
                            "WHERE tc.constraint_type = 'PRIMARY KEY' " +
                            "AND tc.table_schema = ?")) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> key = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        key.put("name", name);
                        // If the DDL lookup fails or finds nothing, the entry still appears, with
                        // an empty ddl string.
                        key.put("ddl", getPrimaryKeyDDL(connection, schemaName, table, name));
                        key.put("table", table);
                        keys.add(key);
                    }
                }
            }
        } catch (Exception ex) {
            // An error here returns the entries collected so far instead of propagating, despite
            // the throws clause.
            log.error("primaryKeys查询异常:", ex);
        }

        return keys;
    }

    /**
     * GROUP BY gives one row per constraint, and string_agg joins the key columns in key ordinal
     * order; for table t in schema s with constraint t_pkey over id then code the result is ALTER
     * TABLE s.t ADD CONSTRAINT t_pkey PRIMARY KEY (id, code);.
     */
    private String getPrimaryKeyDDL(Connection connection, String schema, String tableName, String constraintName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT " +
                        "    'ALTER TABLE ' || tc.table_schema || '.' || tc.table_name || " +
                        "    ' ADD CONSTRAINT ' || tc.constraint_name || " +
                        "    ' PRIMARY KEY (' || string_agg(kcu.column_name, ', ' ORDER BY kcu.ordinal_position) || ');' AS pk_ddl " +
                        "FROM information_schema.table_constraints tc " +
                        "JOIN information_schema.key_column_usage kcu " +
                        "    ON tc.constraint_name = kcu.constraint_name " +
                        "    AND tc.table_schema = kcu.table_schema " +
                        "WHERE tc.table_schema = ? AND tc.table_name = ? " +
                        "AND tc.constraint_name = ? " +
                        "    AND tc.constraint_type = 'PRIMARY KEY' " +
                        "GROUP BY tc.table_schema, tc.table_name, tc.constraint_name")) {
            pstmt.setString(1, schema);
            pstmt.setString(2, tableName);
            pstmt.setString(3, constraintName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("pk_ddl");
                }
            }
        } catch (Exception ex) {
            log.error("getPrimaryKeyDDL error:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Mirrors getPrimaryKeys for UNIQUE constraints, building the same name, ddl, table map per
     * constraint, with getUniqueKeyDDL supplying the ddl text from the schema, table and
     * constraint name.
     */
    public List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName)
            throws SQLException {
        List<HashMap<String, String>> keys = new ArrayList<>();
        try {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT tc.table_name, tc.constraint_name " +
                            "FROM information_schema.table_constraints tc " +
                            "WHERE tc.constraint_type = 'UNIQUE' " +
                            "AND tc.table_schema = ?")) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> key = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        key.put("name", name);
                        key.put("ddl", getUniqueKeyDDL(connection, schemaName, table, name));
                        key.put("table", table);
                        keys.add(key);
                    }
                }
            }
        } catch (Exception ex) {
            // As with primary keys, a failure leaves the caller with the partial list and only a
            // log entry.
            log.error("uniqueKeys查询异常:", ex);
        }

        return keys;
    }

}
