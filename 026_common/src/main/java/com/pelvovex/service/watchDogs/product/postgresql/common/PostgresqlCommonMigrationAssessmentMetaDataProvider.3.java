/*
 * Reads one PostgreSQL schema's foreign keys, secondary indexes, column comments and procedures
 * from information_schema and the pg_catalog tables, and turns each into a row map for migration
 * assessment. Each public getter runs a listing query, then for every row calls a private builder
 * that runs a second parameterized query, which assembles one DDL statement inside SQL. Rows are
 * LinkedHashMaps keyed name, ddl and, except for procedures, table. All methods use the caller's
 * Connection and close only the statements and result sets they open. Errors are logged, not
 * thrown: builders return an empty string and getters return whatever rows they gathered.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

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

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no state of its own, so one instance can serve any connection; the log field comes from
 * the Slf4j annotation.
 */
@Slf4j
public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    /**
     * Builds ALTER TABLE DDL for one UNIQUE constraint, listing its columns in key order. For
     * example, schema s, table t, constraint uk with column b at position 1 and a at position 2
     * gives "ALTER TABLE s.t ADD CONSTRAINT uk UNIQUE (b, a);".
     */
    private String getUniqueKeyDDL(Connection connection, String schema, String tableName, String constraintName) {
        String sql = "SELECT " +
                "    'ALTER TABLE ' || tc.table_schema || '.' || tc.table_name || " +
                "    ' ADD CONSTRAINT ' || tc.constraint_name || " +
                "    ' UNIQUE (' || string_agg(kcu.column_name, ', ' ORDER BY kcu.ordinal_position) || ');' AS uk_ddl " +
                "FROM information_schema.table_constraints tc " +
                "JOIN information_schema.key_column_usage kcu " +
                "    ON tc.constraint_name = kcu.constraint_name " +
                "    AND tc.table_schema = kcu.table_schema " +
                "WHERE tc.table_schema = ? AND tc.table_name = ? AND tc.constraint_name = ? " +
                "    AND tc.constraint_type = 'UNIQUE' " +
                "GROUP BY tc.table_schema, tc.table_name, tc.constraint_name";

        // Try-with-resources closes the statement and result set but leaves the caller's
        // connection open.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, schema);
            pstmt.setString(2, tableName);
            pstmt.setString(3, constraintName);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Grouping by schema, table and constraint name gives at most one row. There is no
                // row when the name is not a UNIQUE constraint of that table, and the method then
                // returns the empty string.
                if (rs.next()) {
                    return rs.getString("uk_ddl");
                }
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the caller receives "".
            log.error("getUniqueKeyDDL error:" + e.getMessage());
        }

        return "";
    }

    /**
     * Lists every foreign key in the schema with its rebuilt DDL. This costs one extra query per
     * key, since each key's DDL is built separately.
     */
    public List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> fks = new ArrayList<>();
        try {
            String sql = "SELECT tc.table_name, tc.constraint_name " +
                    "FROM information_schema.table_constraints tc " +
                    "WHERE tc.constraint_type = 'FOREIGN KEY' " +
                    "AND tc.table_schema = ?";

            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // A LinkedHashMap keeps the keys in the order name, ddl, table.
                        HashMap<String, String> fk = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        fk.put("name", name);


                        // Gets the empty string when the DDL query fails or finds nothing, so the
                        // row is still added.
                        fk.put("ddl", getForeignKeyDDL(
                                connection,
                                schemaName,
                                table,
                                name));

                        fk.put("table", table);
                        fks.add(fk);
                    }
                }
            }
        } catch (Exception e) {
            // Although SQLException is declared, errors here are caught: the log holds the cause
            // and the caller gets the rows collected so far, possibly none.
            log.error("foreignKeys查询异常:", e);
        }
        return fks;
    }

    /**
     * Builds the full FOREIGN KEY DDL, including the referenced table and columns. For example,
     * fk1 on s.orders(cust_id) referencing s.customers(id) with delete rule CASCADE and update
     * rule NO ACTION gives "ALTER TABLE s.orders ADD CONSTRAINT fk1 FOREIGN KEY (cust_id)
     * REFERENCES s.customers(id) ON DELETE CASCADE;".
     */
    private String getForeignKeyDDL(Connection connection, String schema, String tableName, String fkName) {
        String sql = "SELECT " +
                "    'ALTER TABLE ' || tc.table_schema || '.' || tc.table_name || " +
                "    ' ADD CONSTRAINT ' || tc.constraint_name || " +
                "    ' FOREIGN KEY (' || string_agg(kcu.column_name, ', ' ORDER BY kcu.ordinal_position) || ')' || " +
                "    ' REFERENCES ' || ccu.table_schema || '.' || ccu.table_name || " +
                "    '(' || string_agg(ccu.column_name, ', ' ORDER BY kcu.ordinal_position) || ')' || " +
                "    CASE WHEN rc.delete_rule != 'NO ACTION' THEN ' ON DELETE ' || rc.delete_rule ELSE '' END || " +
                "    CASE WHEN rc.update_rule != 'NO ACTION' THEN ' ON UPDATE ' || rc.update_rule ELSE '' END || " +
                "    ';' AS fk_ddl " +
                "FROM information_schema.table_constraints tc " +
                "JOIN information_schema.key_column_usage kcu " +
                "    ON tc.constraint_name = kcu.constraint_name " +
                "    AND tc.table_schema = kcu.table_schema " +
                "JOIN information_schema.constraint_column_usage ccu " +
                "    ON tc.constraint_name = ccu.constraint_name " +
                "JOIN information_schema.referential_constraints rc " +
                "    ON tc.constraint_name = rc.constraint_name " +
                "    AND tc.table_schema = rc.constraint_schema " +
                "WHERE tc.table_schema = ? AND tc.table_name = ? AND tc.constraint_name = ? " +
                "    AND tc.constraint_type = 'FOREIGN KEY' " +
                "GROUP BY tc.table_schema, tc.table_name, tc.constraint_name, " +
                "ccu.table_schema, ccu.table_name, rc.delete_rule, rc.update_rule";

        // Placeholders are bound in the order schema, table, constraint name, matching the WHERE
        // clause.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, schema);
            pstmt.setString(2, tableName);
            pstmt.setString(3, fkName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("fk_ddl");
                }
            }
        } catch (Exception e) {
            log.error("getForeignKeyDDL error:" + e.getMessage());
        }

        return "";
    }

    /**
     * Lists every valid, non-primary-key index on ordinary tables in the schema, each with its
     * rebuilt DDL.
     */
    public List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> indexes = new ArrayList<>();
        try {
            // DISTINCT keeps one row per table and index pair. relkind 'r' limits this to ordinary
            // tables, indisprimary excludes primary-key indexes, and indisvalid skips indexes
            // whose build has not completed.
            String sql = "SELECT " +
                    "    DISTINCT tc.relname as table_name, " +
                    "    ic.relname as index_name " +
                    "  FROM pg_class tc " +
                    "  JOIN pg_namespace ns ON tc.relnamespace = ns.oid " +
                    "  JOIN pg_index i ON tc.oid = i.indrelid " +
                    "  JOIN pg_class ic ON i.indexrelid = ic.oid " +
                    "  WHERE ns.nspname = ?" +
                    "    AND tc.relkind = 'r' " +
                    "    AND i.indisprimary = false " +
                    "    AND i.indisvalid = true";


            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> idx = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        idx.put("name", name);

                        // Adds one more query per index; the ddl is "" when it cannot be built.
                        idx.put("ddl", getIndexDDL(
                                connection,
                                schemaName,
                                table,
                                name));

                        idx.put("table", table);
                        indexes.add(idx);
                    }
                }
            }
        } catch (Exception e) {
            log.error("indexes查询异常:", e);
        }
        return indexes;
    }

    /**
     * Rebuilds CREATE [UNIQUE] INDEX DDL by joining the indexed table's columns whose attribute
     * numbers appear in indkey. For example, unique index ix on s.t over a and b gives "CREATE
     * UNIQUE INDEX ix ON s.t (a, b);".
     */
    private String getIndexDDL(Connection connection, String schema, String tableName, String indexName) {
        String sql = "SELECT " +
                "      'CREATE ' ||  " +
                "      CASE WHEN i.indisunique THEN 'UNIQUE ' ELSE '' END || " +
                "      'INDEX ' || ic.relname ||  " +
                "      ' ON ' || ns.nspname || '.' || tc.relname ||  " +
                "      ' (' || string_agg(a.attname, ', ') || ');' AS index_ddl " +
                "  FROM pg_class tc " +
                "  JOIN pg_namespace ns ON tc.relnamespace = ns.oid " +
                "  JOIN pg_index i ON tc.oid = i.indrelid " +
                "  JOIN pg_class ic ON i.indexrelid = ic.oid " +
                "  JOIN pg_attribute a ON a.attrelid = tc.oid AND a.attnum = ANY(i.indkey) " +
                "  WHERE tc.relname = ? " +
                "      AND ns.nspname = ? " +
                "      AND ic.relname = ? " +
                "    AND tc.relkind = 'r' " +
                "     AND i.indisprimary = false " +
                " GROUP BY ns.nspname, tc.relname, ic.relname, i.indisunique";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // The SQL filters table first and schema second, so the binding order here differs
            // from the method's parameter order.
            pstmt.setString(1, tableName);
            pstmt.setString(2, schema);
            pstmt.setString(3, indexName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            log.error("getIndexDDL error:" + e.getMessage());
        }
        return "";
    }

    /**
     * Adds only column comments, giving one entry per commented column across the schema.
     */
    public List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> comments = new ArrayList<>();

        comments.addAll(this.getColumnComments(connection, schemaName));

        return comments;
    }

    /**
     * Produces one entry per commented ordinary table, with both name and table set to the table
     * name.
     */
    private List<HashMap<String, String>> getTableComments(Connection connection, String schema) {
        List<HashMap<String, String>> comments = new ArrayList<>();
        String sql = "SELECT c.relname AS table_name, " +
                "  obj_description(c.oid) AS table_comment " +
                "  FROM pg_class c " +
                "  JOIN pg_namespace n ON n.oid = c.relnamespace " +
                "  WHERE n.nspname = ? " +
                " AND c.relkind = 'r' " +
                "  AND obj_description(c.oid) IS NOT NULL";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, schema);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> comment = new LinkedHashMap<>();
                    String table = rs.getString(1);
                    String tableComment = rs.getString(2);
                    comment.put("name", table);
                    // Schema and table names are inserted as given, without quoting, and the
                    // statement has no trailing semicolon.
                    comment.put("ddl", String.format("COMMENT ON TABLE %s.%s IS '%s'", schema, table, escapeSQL(tableComment)));
                    comment.put("table", table);
                    comments.add(comment);
                }
            }
        } catch (Exception e) {
            log.error("getTableComments error:", e);
        }

        return comments;
    }

    /**
     * Produces one entry per commented column of an ordinary table in the schema.
     */
    private List<HashMap<String, String>> getColumnComments(Connection connection, String schema) {
        List<HashMap<String, String>> comments = new ArrayList<>();
        String sql = "SELECT c.relname AS table_name,  " +
                "a.attname AS column_name,  " +
                "col_description(c.oid, a.attnum) AS column_comment  " +
                " FROM pg_class c  " +
                " JOIN pg_namespace n ON n.oid = c.relnamespace  " +
                " JOIN pg_attribute a ON a.attrelid = c.oid  " +
                " WHERE n.nspname = ?  " +
                " AND c.relkind = 'r'  " +
                " AND a.attnum > 0  " +
                " AND NOT a.attisdropped  " +
                " AND col_description(c.oid, a.attnum) IS NOT NULL";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, schema);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> comment = new LinkedHashMap<>();
                    String table = rs.getString(1);
                    String column = rs.getString(2);
                    String columnComment = rs.getString(3);
                    // The entry name joins table and column, so column c of table t gives name
                    // "t.c" and ddl "COMMENT ON COLUMN s.t.c IS '...'".
                    comment.put("name", table + "." + column);
                    comment.put("ddl", String.format("COMMENT ON COLUMN %s.%s.%s IS '%s'",
                            schema, table, column, escapeSQL(columnComment)));
                    comment.put("table", table);
                    comments.add(comment);
                }
            }
        } catch (Exception e) {
            log.error("getColumnComments error:", e);
        }
        return comments;
    }

    /**
     * Doubles each single quote so the text can sit inside a SQL string literal; O'Brien becomes
     * O''Brien. A null input would throw, but both callers pass only comments their queries filter
     * with IS NOT NULL.
     */
    private String escapeSQL(String input) {
        // 转义单引号
        return input.replace("'", "''");
    }

    /**
     * prokind 'p' selects procedures only, not functions. The rows have name and ddl keys but no
     * table key.
     */
    public List<HashMap<String, String>> getProcedures(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> procedures = new ArrayList<>();
        try {
            String sql = "SELECT p.proname AS procedure_name " +
                    "FROM pg_proc p " +
                    "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                    "WHERE n.nspname = ? AND p.prokind = 'p'";

            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> proc = new LinkedHashMap<>();
                        String procName = rs.getString(1);
                        proc.put("name", procName);

                        // The DDL comes from getProcedureOrFunctionDDL, which receives only the
                        // schema and procedure name and no argument types.
                        proc.put("ddl", getProcedureOrFunctionDDL(
                                connection,
                                schemaName,
                                procName));

                        procedures.add(proc);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged, and the procedures collected before the error are still
            // returned.
            log.error("procedures查询异常:", e);
        }
        return procedures;
    }
}
