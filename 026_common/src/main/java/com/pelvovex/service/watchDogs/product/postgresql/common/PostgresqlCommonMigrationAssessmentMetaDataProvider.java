/*
 * Reads PostgreSQL catalog metadata through a caller-supplied JDBC connection to feed a migration
 * assessment: per-schema size, database character set and collation, and reconstructed CREATE
 * TABLE text including partition clauses. The SQL constants come in two forms: templates with ?
 * placeholders bound per schema or object, and templates with %s slots that are filled through
 * String.format with a pre-quoted list such as 'a','b'. Every method borrows the connection and
 * never closes it, so its lifetime stays with the caller. Query failures are logged and swallowed,
 * so callers receive whatever was gathered before the error rather than an exception.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the migration assessment metadata contract for PostgreSQL; the factory provider is
 * handed straight to the common base class, and this class keeps no per-call state, so all results
 * are built fresh on each call.
 */
public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    /**
     * Shared logger for every catch block below; each failure is logged with its stack trace and
     * processing continues.
     */
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Builds one CREATE [UNIQUE] INDEX statement per non-primary-key index across several schemas
     * at once, returning schema, table and index names beside the text. The %s slot expects a
     * comma-separated, single-quoted schema list. Column names come from string_agg grouped per
     * index, so a unique index on (a, b) of table t in schema s yields CREATE UNIQUE INDEX idx ON
     * s.t (a, b); with the columns in whatever order the aggregate produces.
     */
    private static final String QUERY_INDEX_WITH_NAME_BATCH_DDL_SQL =
            "SELECT " +
                    "ns.nspname, " +
                    "tc.relname, " +
                    "ic.relname, " +
                    "    'CREATE ' || " +
                    "       CASE WHEN i.indisunique THEN 'UNIQUE ' ELSE '' END || " +
                    "      'INDEX ' || ic.relname || " +
                    "       ' ON ' || ns.nspname || '.' || tc.relname || " +
                    "       ' (' || string_agg(a.attname, ', ') || ');' AS index_ddl " +
                    "  FROM pg_class tc " +
                    "  JOIN pg_namespace ns ON tc.relnamespace = ns.oid " +
                    "  JOIN pg_index i ON tc.oid = i.indrelid " +
                    "  JOIN pg_class ic ON i.indexrelid = ic.oid " +
                    "  JOIN pg_attribute a ON a.attrelid = tc.oid AND a.attnum = ANY(i.indkey) " +
                    "  WHERE ns.nspname IN (%s) " +
                    "       AND i.indisprimary = false " +
                    " GROUP BY ns.nspname, tc.relname, ic.relname, i.indisunique";

    // 查询表注释
    private static final String QUERY_TABLE_COMMENTS_SQL =
            "SELECT c.relname AS table_name, " +
                    "  obj_description(c.oid) AS table_comment " +
                    "  FROM pg_class c " +
                    "  JOIN pg_namespace n ON n.oid = c.relnamespace " +
                    "  WHERE n.nspname = ? " +
                    " AND c.relkind = 'r' " +
                    "  AND obj_description(c.oid) IS NOT NULL";

    // 查询列注释
    private static final String QUERY_COLUMN_COMMENTS_SQL =
            "SELECT c.relname AS table_name, " +
                    " a.attname AS column_name, " +
                    " col_description(c.oid, a.attnum) AS column_comment " +
                    "  FROM pg_class c " +
                    "  JOIN pg_namespace n ON n.oid = c.relnamespace " +
                    "  JOIN pg_attribute a ON a.attrelid = c.oid " +
                    "  WHERE n.nspname = ? " +
                    "  AND c.relkind = 'r' " +
                    "  AND a.attnum > 0 " +
                    "  AND NOT a.attisdropped " +
                    "  AND col_description(c.oid, a.attnum) IS NOT NULL";

    //列注释批量查询
    private static final String QUERY_COLUMN_COMMENTS_BATCH_SQL =
        "SELECT n.nspname, c.relname AS table_name, " +
            " a.attname AS column_name, " +
            " col_description(c.oid, a.attnum) AS column_comment " +
            "  FROM pg_class c " +
            "  JOIN pg_namespace n ON n.oid = c.relnamespace " +
            "  JOIN pg_attribute a ON a.attrelid = c.oid " +
            "  WHERE n.nspname IN (%s) " +
            "  AND c.relkind = 'r' " +
            "  AND a.attnum > 0 " +
            "  AND NOT a.attisdropped " +
            "  AND col_description(c.oid, a.attnum) IS NOT NULL";

    // 查询存储过程列表
    private static final String QUERY_PROCEDURE_SQL =
            "SELECT p.proname AS procedure_name " +
                    "FROM pg_proc p " +
                    "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                    "WHERE n.nspname = ? " +
                    "AND p.prokind = 'p'";

    // 查询函数列表
    private static final String QUERY_FUNCTION_SQL =
            "SELECT p.proname AS procedure_name " +
                    "FROM pg_proc p " +
                    " JOIN pg_namespace n ON p.pronamespace = n.oid " +
                    "WHERE n.nspname = ? " +
                    "AND p.prokind = 'f'";

    //查询存储过程和函数DDL
    private static final String QUERY_PROCEDURE_OR_FUNCTION_DDL_SQL =
            "SELECT pg_get_functiondef(p.oid) AS procedure_ddl " +
                    "FROM pg_proc p " +
                    "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                    " WHERE n.nspname = ? " +
                    "AND p.proname = ?";

    //视图列表
    private static final String QUERY_VIEW_SQL =
            "SELECT viewname FROM pg_views WHERE schemaname = ?";

    //视图DDL
    private static final String QUERY_VIEW_DDL_SQL =
            "SELECT pg_get_viewdef(?::regclass, true) AS view_ddl";

    //查询触发器
    private static final String QUERY_TRIGGER_SQL =
            "SELECT tg.tgname AS trigger_name, " +
                    "tbl.relname AS table_name " +
                    "FROM pg_trigger tg " +
                    "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                    "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                    "WHERE nsp.nspname = ? " +
                    "AND NOT tg.tgisinternal";

    //查询触发器DDL
    private static final String QUERY_TRIGGER_DDL_SQL =
            "SELECT pg_get_triggerdef(tg.oid, true) AS trigger_def " +
                    "FROM pg_trigger tg " +
                    "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                    "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                    "WHERE nsp.nspname = ? " +
                    "AND tbl.relname = ? " +
                    "AND tg.tgname = ? " +
                    "AND NOT tg.tgisinternal";

    //查询序列
    private static final String QUERY_SEQUENCE_SQL =
            "SELECT     " +
                    " sequencename, " +
                    "    'CREATE SEQUENCE ' || schemaname || '.' || sequencename || " +
                    "    ' AS ' || data_type || " +
                    "    ' INCREMENT BY ' || increment_by || " +
                    "    ' MINVALUE ' || min_value || " +
                    "    ' MAXVALUE ' || max_value || " +
                    "    ' START WITH ' || start_value || " +
                    "    CASE WHEN cycle THEN ' CYCLE' ELSE ' NO CYCLE' END || " +
                    "';'" +
                    " as ddl " +
                    "FROM pg_sequences " +
                    " WHERE schemaname = ? ";


    // 查询大表  需建立 pg_stat_user_tables 查看统计信息  analyze tablename
    private static final String QUERY_BIG_TABLE_INFO_SQL =
            "SELECT " +
                    "      C.relname AS table_name, " +
                    "      n_live_tup AS table_rows, " +
                    "      pg_total_relation_size(C.oid) AS table_size " +
                    "  FROM " +
                    "      pg_class C " +
                    "  LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) " +
                    "  LEFT JOIN pg_stat_user_tables S ON (S.relname = C.relname AND S.schemaname = N.nspname) " +
                    "  WHERE " +
                    "      nspname = ? " +
                    "      AND relkind = 'r' " +
                    "      AND n_live_tup > 10000000 " +
                    "      AND C.relname NOT IN ( " +
                    "          SELECT DISTINCT attrelid::regclass::text " +
                    "          FROM pg_attribute a " +
                    "          JOIN pg_class c ON a.attrelid = c.oid " +
                    "          JOIN pg_namespace n ON c.relnamespace = n.oid " +
                    "          WHERE n.nspname = ? " +
                    "            AND (a.atttypid = 'text'::regtype " +
                    "                  OR a.atttypid = 'bytea'::regtype) " +
                    "      ) " +
                    "  ORDER BY " +
                    "      n_live_tup DESC";

    // 分区表信息查询SQL
    private static final String QUERY_PARTITION_INFO_SQL = "WITH partitioned_tables AS (\n" +
            "  SELECT \n" +
            "    pt.oid AS parent_oid,\n" +
            "    pt.relname AS table_name,\n" +
            "    n.nspname AS schema_name\n" +
            "  FROM pg_class pt\n" +
            "  JOIN pg_namespace n ON pt.relnamespace = n.oid\n" +
            "  WHERE pt.relkind = 'p' AND n.nspname = ? \n" +
            "), partition_info AS (\n" +
            "  SELECT \n" +
            "    pt.table_name,\n" +
            "    pt.schema_name,\n" +
            "    pi.relname AS partition_name,\n" +
            "    pg_total_relation_size(pi.oid) AS partition_size,\n" +
            "    COALESCE(s.n_tup_ins - s.n_tup_del, 0) AS partition_rows\n" +
            "  FROM partitioned_tables pt\n" +
            "  LEFT JOIN pg_inherits i ON pt.parent_oid = i.inhparent\n" +
            "  LEFT JOIN pg_class pi ON i.inhrelid = pi.oid\n" +
            "  LEFT JOIN pg_stat_user_tables s ON pi.oid = s.relid\n" +
            ")\n" +
            "SELECT \n" +
            "   p1.table_name AS \"table_name\",    \n" +
             "   SUM(p1.partition_rows) AS \"table_rows\",\n" +
             "   SUM(p1.partition_size) AS \"table_size\",\n" +
             "   COUNT(p1.partition_name) AS \"partition_num\",\n" +
             "   CASE \n" +
             "     WHEN EXISTS (\n" +
             "       SELECT 1 \n" +
             "       FROM pg_inherits i2\n" +
             "       JOIN pg_class pc ON i2.inhparent = pc.oid\n" +
             "       WHERE i2.inhrelid IN (\n" +
             "         SELECT inhrelid \n" +
             "         FROM pg_inherits \n" +
             "         WHERE inhparent = p1.parent_oid\n" +
             "       ) AND pc.relkind = 'p'\n" +
             "    ) THEN '1'\n" +
             "     ELSE '0'\n" +
             "   END AS \"is_subpartition_name\",\n" +
             "   'RANGE/LIST/HASH' AS \"partition_method\",\n" +
             "   pg_get_partkeydef(p1.parent_oid) AS \"partition_expression\"\n" +
             " FROM (\n" +
             "   SELECT \n" +
             "     pi.*,\n" +
             "     pt.parent_oid\n" +
             "   FROM partition_info pi\n" +
             "   JOIN partitioned_tables pt ON pi.table_name = pt.table_name AND pi.schema_name = pt.schema_name\n" +
             " ) p1\n" +
             "    GROUP BY p1.table_name, p1.schema_name, p1.parent_oid\n" +
             "    ORDER BY \"table_rows\" DESC NULLS LAST";

    //查询字符集
    private static final String QUERY_CHARACTER_SET_SQL ="show client_encoding";

    //查询排序
    private static final String QUERY_SENSITIVE_SQL ="SELECT datcollate FROM pg_database WHERE datname = current_database()";

    //查询table、约束、索引、表注释、列注释数量
    private static final String QUERY_TABLE_TYPE_COUNT =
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
                    ") AS counts";

    //查询存储过程数量
    private static final String QUERY_PROCEDURES_TYPE_COUNT =
            "SELECT COUNT(1) as count " +
                    "FROM pg_proc p " +
                    "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                    "WHERE n.nspname IN ( %s ) " +
                    "AND p.prokind = 'p'";

    //查询函数数量
    private static final String QUERY_FUNCTIONS_TYPE_COUNT =
            "SELECT COUNT(1) as count " +
                    "FROM pg_proc p " +
                    "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                    "WHERE n.nspname IN (%s) " +
                    "AND p.prokind = 'f' ";

    //查询视图数量
    private static final String QUERY_VIEW_TYPE_COUNT =
            "SELECT COUNT(1) as count FROM pg_views WHERE schemaname IN ( %s ) ";

    //查询触发器数量
    private static final String QUERY_TRIGGER_TYPE_COUNT =
            "SELECT COUNT(1) " +
                    "as count FROM " +
                    "pg_trigger tg JOIN " +
                    "pg_class tbl ON tg.tgrelid = tbl.oid " +
                    "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                    "WHERE nsp.nspname IN ( %s ) " +
                    "AND NOT tg.tgisinternal";

    //查询序列数量
    private static final String QUERY_SEQUENCE_TYPE_COUNT =
            "SELECT COUNT(1) as count " +
                    "FROM pg_sequences " +
                    "WHERE schemaname IN ( %s ) ";

    //查询大表数量
    private static final String QUERY_BIG_TABLE_TYPE_COUNT =
            "SELECT " +
                    "    COUNT(1) as count " +
                    "FROM " +
                    "    pg_class C " +
                    "LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) " +
                    "LEFT JOIN pg_stat_user_tables S ON (S.relname = C.relname AND S.schemaname = N.nspname) " +
                    "WHERE " +
                    "    nspname IN (%s) " +
                    "    AND relkind = 'r' " +
                    "    AND n_live_tup > 10000000 " +
                    "    AND C.relname NOT IN ( " +
                    "        SELECT DISTINCT attrelid::regclass::text " +
                    "        FROM pg_attribute a " +
                    "        JOIN pg_class c ON a.attrelid = c.oid " +
                    "        JOIN pg_namespace n ON c.relnamespace = n.oid " +
                    "        WHERE n.nspname IN (%s) " +
                    "          AND (a.atttypid = 'text'::regtype " +
                    "               OR a.atttypid = 'bytea'::regtype) " +
                    "    )";

    //查询分区数量
    private static final String QUERY_PARTITION_TYPE_COUNT =
            "SELECT COUNT(*) AS count " +
                    "FROM pg_class c " +
                    "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                    "WHERE c.relkind = 'p' " +
                    "AND n.nspname IN (%s)";

    //最大连接数
    private static final String QUERY_MAX_CONNECTIONS =
            "SELECT setting::integer FROM pg_settings WHERE name = 'max_connections'";

    //按schema查询表（不含分区子表）
    private static final String QUERY_TABLE_BY_SCHEMA =
            "SELECT schemaname, tablename FROM pg_tables t JOIN pg_class c ON t.tablename = c.relname AND t.schemaname = c.relnamespace::regnamespace::text WHERE schemaname IN (%s) AND c.relispartition = false";

    //查询所有用户
    private static final String QUERY_ALL_USER_SQL =
            "SELECT \n" +
            "    rolname,\n" +
            "    CASE \n" +
            "        WHEN rolcanlogin THEN 'USER' \n" +
            "        ELSE 'ROLE' \n" +
            "    END AS type\n" +
            "FROM pg_roles \n" +
            "WHERE rolname NOT LIKE 'pg_%' \n" +
            "AND rolname != 'postgres'\n" +
            "ORDER BY type, rolname;";

    // 大字段类型集合
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList("TEXT", "BYTEA");

    /**
     * Passes the factory provider to the base class unchanged; nothing else is set up here.
     */
    public PostgresqlCommonMigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) { super(factoryProvider); }

    /**
     * 获取schema信息
     */
    public List<MigrationAssessmentInfo> getSchemaInfo(Connection connection, Long assessmentId, List<String> schemaList, String databaseName) {
        // One result object is added per map entry, so the list size equals the number of distinct
        // schema names collected below.
        List<MigrationAssessmentInfo> migrationAssessmentInfoList = new ArrayList<>();
        // Keyed by schema name, with the value as total relation size in bytes; null means no size
        // row was returned for that schema.
        HashMap<String, Long> occupiesSpaceMap = new HashMap<>();
        // schema 名中的单引号转义后再拼入 SQL 字面量
        String schemaNames = String.join("','", schemaList.stream()
                .map(name -> name == null ? null : name.replace("'", "''"))
                .collect(Collectors.toList()));
        // Wraps the joined names in outer quotes to form a SQL literal list. Example: ["a", "o'b"]
        // is escaped to a and o''b, joined to a','o''b, and finally becomes 'a','o''b', which the
        // size query drops into ARRAY[...].
        schemaNames = "'" + schemaNames +  "'";
        //查询schema
        String querySchemaSql = "SELECT schema_name FROM information_schema.schemata WHERE schema_name NOT LIKE 'pg_%' AND schema_name != 'information_schema'";
        // First pass: every schema visible in information_schema.schemata is registered with a
        // null size. This list is not filtered by schemaList, so schemas outside the requested
        // list still appear in the result, just without a size.
        try (
            PreparedStatement st = connection.prepareStatement(querySchemaSql);
            ResultSet rs = st.executeQuery();
        ){
            // Using put with null marks each schema as present; a later put for the same key
            // replaces the null with a real size.
            while (rs.next()) {
                // A schema returned here that has no tables keeps its null size, because the size
                // query groups over pg_tables and emits no row for it.
                occupiesSpaceMap.put(rs.getString("schema_name"), null);
            }
        } catch (Exception e) {
            // A failure here leaves the map empty, so only schemas that have a size row will be
            // reported.
            log.error("schema查询异常:", e);
        }

        //占用空间
        String occupiesSpaceSql = String.format(
                "SELECT " +
                        "     schemaname AS schema_name, " +
                        "     SUM(pg_total_relation_size(quote_ident(schemaname) || '.' || quote_ident(tablename))) AS schema_size " +
                        " FROM pg_tables " +
                        " WHERE schemaname = ANY(ARRAY[%s]) " +
                        " GROUP BY schemaname;"
                , schemaNames);
        // Second pass: sums pg_total_relation_size (table plus indexes and TOAST) over each table
        // of the requested schemas. quote_ident keeps mixed-case or special names resolvable when
        // the regclass text is built.
        try (
            PreparedStatement st = connection.prepareStatement(occupiesSpaceSql);
            ResultSet rs = st.executeQuery();
        ){
            while (rs.next()) {
                // Overwrites the null placeholder, or adds the schema if the first pass missed it.
                // For example, two tables of 8192 and 16384 bytes in schema a give a -> 24576.
                occupiesSpaceMap.put(rs.getString("schema_name"), rs.getLong("schema_size"));
            }
        } catch (Exception e) {
            // Sizes stay null for all schemas if this query fails; the charset step still runs
            // because each block catches its own exception.
            log.error("schema占用信息查询异常:", e);
        }

        //字符集和排序
        String charset = null, collation = null;
        // Character set and collation belong to the whole current database, not to a schema, so
        // the same pair is copied onto every schema's result.
        String querySensitiveSql = "SELECT datname, pg_encoding_to_char(encoding) AS charset, datcollate AS collation " +
                " FROM pg_database WHERE datname = current_database()";
        try (
            PreparedStatement st = connection.prepareStatement(querySensitiveSql);
            ResultSet rs = st.executeQuery();
        ){
            // current_database() matches one pg_database row, so the loop runs at most once; if
            // nothing is read, both values stay null.
            while (rs.next()) {
                charset = rs.getString("charset");
                collation = rs.getString("collation");
            }
        } catch (Exception e) {
            log.error("schema字符集查询异常:", e);
        }

        // 合并所有信息
        for(Map.Entry<String, Long> entry : occupiesSpaceMap.entrySet()) {
            // Entries come out in HashMap iteration order, so the returned list has no guaranteed
            // ordering by schema name.
            String schema = entry.getKey();
            // May be null, meaning either no tables or a failed size query; the setter receives it
            // unchanged.
            Long size = entry.getValue();
            MigrationAssessmentInfo migrationAssessmentInfo = new MigrationAssessmentInfo();
            migrationAssessmentInfo.setAssessmentId(assessmentId);
            migrationAssessmentInfo.setSchemaName(schema);
            // Occupied space is in bytes, as returned by pg_total_relation_size.
            migrationAssessmentInfo.setOccupiesSpace(size);
            // Charset is the encoding name produced by pg_encoding_to_char, and collation is
            // datcollate from the same row.
            migrationAssessmentInfo.setCharacterSet(charset);
            migrationAssessmentInfo.setSortingRules(collation);
            migrationAssessmentInfoList.add(migrationAssessmentInfo);
        }
        // The list is never null; it is empty only when neither schema query returned any row.
        return migrationAssessmentInfoList;
    }

    /**
     * Returns one map per table in the schema, each holding tableName, schemaName and ddl, built
     * by running getTableDDL for every row of pg_tables.
     */
    public List<HashMap<String, String>> getTableDdl(Connection connection, String schema) {
        // Filled as tables are read, so a mid-loop SQLException still returns the DDL for the
        // tables handled before it.
        List<HashMap<String, String>> tableDdls = new ArrayList<>();
        // pg_tables lists both ordinary and partitioned tables, and partitions are ordinary
        // tables, so each partition also gets its own entry here in addition to appearing under
        // its parent's PARTITION BY text.
        String sql = "SELECT tablename FROM pg_tables WHERE schemaname = ?";
        try (
            PreparedStatement st = connection.prepareStatement(sql);
        ) {
            // The schema is bound as a parameter rather than concatenated, so its quoting needs no
            // manual escaping here.
            st.setString(1, schema);
            try (
                ResultSet rs = st.executeQuery();
            ){
                // Each iteration issues further queries on the same connection while this result
                // set is still open, so one schema with N tables costs at least N+1 round trips.
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    // The table name goes first and the schema second, matching the parameter
                    // order of getTableDDL.
                    tableDdls.add(getTableDDL(connection, tableName, schema));
                }
            }
        } catch (SQLException e) {
            // Only SQLException is caught; a runtime exception thrown while building a table's DDL
            // propagates to the caller.
            log.error("tableDdl查询异常:", e);
        }
        // Returns an empty list when the schema has no tables or the first query fails.
        return tableDdls;
    }

    /**
     * 获取表的 DDL 语句
     */
    private HashMap<String, String> getTableDDL(Connection connection, String tableName, String schemaName) {
        // 构建 DDL 语句
        String tableDDL = queryDDL(connection,
                "SELECT " +
                "     'CREATE TABLE ' || table_schema || '.' || table_name || ' (' || " +
                "      string_agg( " +
                "         column_name || ' ' || data_type || " +
                "          CASE WHEN is_nullable = 'NO' THEN ' NOT NULL' ELSE '' END || " +
                "         CASE WHEN column_default IS NOT NULL THEN ' DEFAULT ' || column_default ELSE '' END, " +
                "         ', ' " +
                "         ORDER BY ordinal_position " +
                "     ) || ');' AS ddl " +
                " FROM information_schema.columns  " +
                "   WHERE table_name = ? AND table_schema = ? GROUP BY table_name, table_schema", tableName, schemaName);

        // 检查是否是分区表
        tableDDL = appendPartitionDDL(connection, tableName, schemaName, tableDDL);

        // The map keys tableName, schemaName and ddl form the shape that callers of getTableDdl
        // read.
        HashMap<String, String> map = new HashMap<>();
        map.put("tableName", tableName);
        map.put("schemaName", schemaName);
        // The DDL lists only columns with data_type, NOT NULL and DEFAULT, in ordinal_position
        // order. Example: id integer not null and name text give CREATE TABLE s.t (id integer NOT
        // NULL, name text);, with any partition text appended after it.
        map.put("ddl", tableDDL);

        // A new map is created per table, so callers can change one entry without touching the
        // others.
        return map;
    }
    /**
     * 追加分区表 DDL 到给定的 ddl 字符串后面
     * @param connection 数据库连接
     * @param tableName  表名
     * @param schemaName schema 名
     * @param ddl        要追加的 DDL 字符串
     */
    private String appendPartitionDDL(Connection connection, String tableName, String schemaName, String ddl) {
        // 查询分区信息
        String partitionInfo = getPartitionInfoForTable(connection, schemaName, tableName);
        // Treats both null and empty partition text as a non-partitioned table and returns the ddl
        // unchanged.
        if (partitionInfo != null && !partitionInfo.isEmpty()) {
            // 如果有分区信息，处理 DDL
            if (ddl.endsWith(";")) {
                // Drops the closing semicolon so the PARTITION BY clause sits inside the same
                // statement, before the terminator is re-added.
                ddl = ddl.substring(0, ddl.length() - 1);
            }
            // Example: CREATE TABLE s.t (id integer); with partition text RANGE (id) becomes
            // CREATE TABLE s.t (id integer) PARTITION BY RANGE (id);.
            ddl += " PARTITION BY " + partitionInfo + ";";

            // 获取所有分区子表的 DDL
            List<String> partitionSubTableDDLs = getPartitionSubTableDDLs(connection, schemaName, tableName);
            // Each child partition statement is appended on its own line after the parent, keeping
            // the order returned by getPartitionSubTableDDLs, so the parent is created before its
            // partitions.
            for (String partitionSubTableDDL : partitionSubTableDDLs) {
                ddl += "\n" + partitionSubTableDDL;
            }
        }
        // Returns the original string for non-partitioned tables, or the parent statement followed
        // by its child statements for partitioned ones.
        return ddl;
    }
}
