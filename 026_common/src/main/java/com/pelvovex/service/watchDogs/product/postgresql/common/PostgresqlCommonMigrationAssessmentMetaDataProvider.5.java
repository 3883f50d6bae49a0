/*
 * Answers migration-assessment questions about a PostgreSQL source through JDBC: it summarises
 * partitioned tables, reads the client encoding and a collation-based case-sensitivity flag, lists
 * user schemas, and counts tables, routines, views and triggers across a schema list. Every method
 * takes a connection owned by the caller. It closes its own statements and result sets but never
 * the connection. The methods share no state apart from the logger, so they can be called in any
 * order. Each query catches and logs its own failure, so callers always get a value back: an empty
 * or partly filled list, a partly filled assessment, or zero.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);
    /**
     * Lists every partitioned parent (relkind 'p') in one schema with its summed rows, summed
     * size, partition count, sub-partition flag and partition key. The CTEs first pick the
     * parents. They then left-join each parent to its children through pg_inherits and to the
     * children's statistics, so a parent with no partitions still appears with partition_num 0.
     * Rows are not scanned: each partition's count is its cumulative inserts minus deletes, and it
     * is 0 where no statistics row exists.
     */
    @Override
    public List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName) {
        List<HashMap<String, String>> tables = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement("WITH partitioned_tables AS ( " +
                "  SELECT  " +
                "    pt.oid AS parent_oid, " +
                "    pt.relname AS table_name, " +
                "    n.nspname AS schema_name " +
                "  FROM pg_class pt " +
                "  JOIN pg_namespace n ON pt.relnamespace = n.oid " +
                "  WHERE pt.relkind = 'p' AND n.nspname = ?  " +
                "), " +
                "partition_info AS ( " +
                "  SELECT  " +
                "    pt.table_name, " +
                "    pt.schema_name, " +
                "    pi.relname AS partition_name, " +
                "    pg_total_relation_size(pi.oid) AS partition_size, " +
                "    COALESCE(s.n_tup_ins - s.n_tup_del, 0) AS partition_rows " +
                "  FROM partitioned_tables pt\n" +
                "  LEFT JOIN pg_inherits i ON pt.parent_oid = i.inhparent " +
                "  LEFT JOIN pg_class pi ON i.inhrelid = pi.oid " +
                "  LEFT JOIN pg_stat_user_tables s ON pi.oid = s.relid " +
                ") " +
                "SELECT  " +
                "  p1.table_name AS \"table_name\", " +
                "             SUM(p1.partition_rows) AS \"table_rows\", " +
                "    SUM(p1.partition_size) AS \"table_size\", " +
                "    COUNT(p1.partition_name) AS \"partition_num\", " +
                "   CASE " +
                "     WHEN EXISTS ( " +
                "      SELECT 1  " +
                "      FROM pg_inherits i2 \n" +
                "      JOIN pg_class pc ON i2.inhparent = pc.oid  " +
                "      WHERE i2.inhrelid IN ( " +
                "        SELECT inhrelid  " +
                "        FROM pg_inherits  " +
                "        WHERE inhparent = p1.parent_oid " +
                "      ) AND pc.relkind = 'p' " +
                "    ) THEN '1' " +
                "     ELSE '0' " +
                "   END AS \"is_subpartition_name\", " +
                "            'RANGE/LIST/HASH' AS \"partition_method\", " +
                "  pg_get_partkeydef(p1.parent_oid) AS \"partition_expression\"  " +
                "FROM ( " +
                "  SELECT  " +
                "    pi.*, " +
                "    pt.parent_oid " +
                "  FROM partition_info pi " +
                "  JOIN partitioned_tables pt ON pi.table_name = pt.table_name AND pi.schema_name = pt.schema_name " +
                ") p1 " +
                "GROUP BY p1.table_name, p1.schema_name, p1.parent_oid " +
                "ORDER BY \"table_rows\" DESC NULLS LAST")) {

            // The schema name is the only bind parameter and is matched exactly against
            // pg_namespace.nspname.
            st.setString(1, schemaName);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // LinkedHashMap keeps keys in insertion order, so anything iterating the map
                    // sees name, row, size, partition_num, subpartition, partition_method,
                    // partition_expression in that order.
                    HashMap<String, String> table = new LinkedHashMap<>();
                    String tableName = rs.getString(1);
                    String tableRows = rs.getString(2);
                    String tableSize = rs.getString(3);
                    String partitionNum = rs.getString(4);
                    // Column 5 is the string '1' or '0' from the CASE and is stored unchanged
                    // under subpartition.
                    String subpartition = rs.getString(5);
                    // getString gives null for SQL NULL, so row and size can hold null; only the
                    // partition expression is replaced by an empty string.
                    String partitionExpression = rs.getString(7);

                    table.put("name", tableName);
                    table.put("row", tableRows);
                    table.put("size", tableSize);
                    table.put("partition_num", partitionNum);
                    table.put("subpartition", subpartition);
                    table.put("partition_method", "");
                    table.put("partition_expression", partitionExpression != null ? partitionExpression : "");

                    // Rows arrive sorted by table_rows descending with nulls last, and the list
                    // keeps that order.
                    tables.add(table);
                }
            }
        } catch (Exception e) {
            // Any failure, even one midway through the result set, is only logged, and tables
            // already added stay in the returned list.
            log.error("partitionInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * Fills a new MigrationAssessment with the client encoding and a yes/no case-sensitivity flag.
     * Each query has its own try, so the collation query still runs when the encoding query fails.
     * A setter is skipped when its query fails or returns no row.
     */
    @Override
    public MigrationAssessment getDbInfo(Connection connection, String databaseName) {
        MigrationAssessment migrationAssessment = new MigrationAssessment();
        try (PreparedStatement st = connection.prepareStatement("SHOW client_encoding")) {
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // SHOW returns one row with a single column holding the encoding name, such as
                    // UTF8.
                    migrationAssessment.setCharacterSetClient(rs.getString(1));
                }
            }
        } catch (Exception e) {
            log.error("characterSetClient查询异常:", e);
        }

        try (PreparedStatement st = connection.prepareStatement(
                "SELECT datcollate FROM pg_database WHERE datname = current_database()")) {
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // Example: en_US.UTF-8 lowercases to en_us.utf-8, which has no ci, so the flag
                    // is 是 (yes). A null collation also gives 是; only a name containing ci gives 否
                    // (no).
                    String datCollate = rs.getString(1);
                    // PostgreSQL 大小写敏感性由 COLLATE 决定（ci=case insensitive）
                    String caseSensitive = datCollate != null && datCollate.toLowerCase().contains("ci") ? "否" : "是";
                    migrationAssessment.setCaseSensitive(caseSensitive);
                }
            }
        } catch (Exception e) {
            log.error("caseSensitive查询异常:", e);
        }
        return migrationAssessment;
    }

    /**
     * Returns the non-system schema names as a List<String> typed as Object, which is empty if the
     * query fails. In LIKE the underscore matches any single character, so 'pg_%' drops every name
     * made of pg plus at least one more character. information_schema is also excluded.
     */
    @Override
    public Object getSourceSchema(Connection connection) {
        List<String> schemaList = new ArrayList<>();
        try (Statement st = connection.createStatement()) {
            // The ResultSet has no try of its own; closing the Statement at the end of the try
            // closes it as well, as JDBC specifies.
            ResultSet rs = st.executeQuery(
                    "SELECT schema_name FROM information_schema.schemata " +
                    "WHERE schema_name NOT LIKE 'pg_%' AND schema_name != 'information_schema'");
            while (rs.next()) {
                schemaList.add(rs.getString(1));
            }
        } catch (Exception e) {
            log.error("sourceSchema查询异常:", e);
        }
        return schemaList;
    }

    /**
     * Sums five counts over the given schemas: base tables; primary-key, unique and foreign-key
     * constraints; indexes; tables with a comment; and columns with a comment.
     */
    @Override
    public Integer getTableTypeCount(Connection connection, List<String> schemaList) {
        // Each name has its single quotes doubled, and the names are joined with ',' and wrapped
        // in quotes. So ["public", "o'x"] becomes 'public','o''x', and an empty list becomes '',
        // which matches no schema.
        String schemaNames = schemaList.stream()
                .map(name -> name == null ? null : name.replace("'", "''"))
                .collect(Collectors.joining("','"));
        schemaNames = "'" + schemaNames + "'";
        // The same quoted list fills all six %s slots. Each UNION ALL branch puts its count in its
        // own column and zeros in the rest, so the outer sum of a row equals that branch's count.
        // An index whose name equals any constraint name in these schemas is skipped, so an index
        // backing a key constraint is not counted twice.
        String sql = String.format(
                "SELECT " +
                "  (table_count + constraint_count + index_count + table_comment_count + column_comment_count) AS count " +
                "FROM ( " +
                "  SELECT " +
                "    COUNT(*) AS table_count, " +
                "    0 AS constraint_count, " +
                "    0 AS index_count, " +
                "    0 AS table_comment_count, " +
                "    0 AS column_comment_count " +
                "  FROM information_schema.tables " +
                "  WHERE table_schema IN (%s) " +
                "    AND table_type = 'BASE TABLE' " +
                "  UNION ALL " +
                "  SELECT " +
                "    0, " +
                "    COUNT(*), " +
                "    0, " +
                "    0, " +
                "    0 " +
                "  FROM information_schema.table_constraints " +
                "  WHERE table_schema IN (%s) " +
                "    AND constraint_type IN ('PRIMARY KEY', 'UNIQUE', 'FOREIGN KEY') " +
                "  UNION ALL " +
                "  SELECT " +
                "    0, " +
                "    0, " +
                "    COUNT(*), " +
                "    0, " +
                "    0 " +
                "  FROM pg_indexes i " +
                "  WHERE i.schemaname IN (%s) " +
                "    AND i.indexname NOT IN ( " +
                "      SELECT constraint_name " +
                "      FROM information_schema.table_constraints tc " +
                "      WHERE tc.table_schema IN (%s) " +
                "    ) " +
                "  UNION ALL " +
                "  SELECT " +
                "    0, " +
                "    0, " +
                "    0, " +
                "    COUNT(*), " +
                "    0 " +
                "  FROM pg_class c " +
                "  JOIN pg_namespace n ON c.relnamespace = n.oid " +
                "  WHERE n.nspname IN (%s) " +
                "    AND c.relkind = 'r' " +
                "    AND obj_description(c.oid) IS NOT NULL " +
                "  UNION ALL " +
                "  SELECT " +
                "    0, " +
                "    0, " +
                "    0, " +
                "    0, " +
                "    COUNT(*) " +
                "  FROM pg_attribute a " +
                "  JOIN pg_class c ON a.attrelid = c.oid " +
                "  JOIN pg_namespace n ON c.relnamespace = n.oid " +
                "  WHERE n.nspname IN (%s) " +
                "    AND a.attnum > 0 " +
                "    AND NOT a.attisdropped " +
                "    AND col_description(c.oid, a.attnum) IS NOT NULL " +
                ") AS counts",
                schemaNames, schemaNames, schemaNames, schemaNames, schemaNames, schemaNames);
        // The query yields five rows, one per branch, and the loop adds them. For example, 10
        // tables, 4 constraints, 6 indexes, 2 table comments and 5 column comments give 27.
        int count = 0;
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    count += rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("tableTypeCount查询异常:", e);
        }
        return count;
    }

    /**
     * Counts procedures (prokind 'p') in the given schemas, using the same quoted IN list as
     * getTableTypeCount. COUNT always returns one row, so the loop returns on its first pass, and
     * 0 comes back only when the query throws.
     */
    @Override
    public Integer getProceduresTypeCount(Connection connection, List<String> schemaList) {
        String schemaNames = schemaList.stream()
                .map(name -> name == null ? null : name.replace("'", "''"))
                .collect(Collectors.joining("','"));
        schemaNames = "'" + schemaNames + "'";
        String sql = String.format(
                "SELECT COUNT(1) as count " +
                "FROM pg_proc p " +
                "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                "WHERE n.nspname IN ( %s ) " +
                "AND p.prokind = 'p'",
                schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("proceduresTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * Same shape as getProceduresTypeCount but counts prokind 'f', so aggregates and window
     * functions, which have other prokind values, are left out.
     */
    @Override
    public Integer getFunctionsTypeCount(Connection connection, List<String> schemaList) {
        String schemaNames = schemaList.stream()
                .map(name -> name == null ? null : name.replace("'", "''"))
                .collect(Collectors.joining("','"));
        schemaNames = "'" + schemaNames + "'";
        String sql = String.format(
                "SELECT COUNT(1) as count " +
                "FROM pg_proc p " +
                "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                "WHERE n.nspname IN (%s) " +
                "AND p.prokind = 'f'",
                schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("proceduresTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * Counts rows of pg_views for the given schemas; that view lists ordinary views only, so
     * materialized views are not included.
     */
    @Override
    public Integer getViewsTypeCount(Connection connection, List<String> schemaList) {
        String schemaNames = schemaList.stream()
                .map(name -> name == null ? null : name.replace("'", "''"))
                .collect(Collectors.joining("','"));
        schemaNames = "'" + schemaNames + "'";
        String sql = String.format(
                "SELECT COUNT(1) as count " +
                "FROM pg_views " +
                "WHERE schemaname IN ( %s )",
                schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("viewsTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * Counts triggers on relations in the given schemas but skips internal ones, such as those
     * PostgreSQL creates to enforce foreign keys, so only user-defined triggers are counted.
     */
    @Override
    public Integer getTriggersTypeCount(Connection connection, List<String> schemaList) {
        String schemaNames = schemaList.stream()
                .map(name -> name == null ? null : name.replace("'", "''"))
                .collect(Collectors.joining("','"));
        schemaNames = "'" + schemaNames + "'";
        String sql = String.format(
                "SELECT COUNT(1) as count " +
                "FROM pg_trigger tg " +
                "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                "WHERE nsp.nspname IN ( %s ) " +
                "AND NOT tg.tgisinternal",
                schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("triggersTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * Always returns 0 without touching the connection.
     */
    @Override
    public Integer getEventsTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

}
