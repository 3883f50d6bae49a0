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

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import java.util.Collections;
import org.slf4j.LoggerFactory;


import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import java.sql.Statement;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import com.google.common.base.Joiner;
import com.pelvovex.service.watchDogs.data.model.DifficultyCalculationResult;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.sql.ResultSet;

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
     * 数据库对象类型分数参照表; getDifficultyMigration scores only the types listed here.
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
     * Weights of the PostgreSQL constructs that buildCostDetails counts, keyed like it.
     */
    private static final Map<String, Double> UNCOVERED_POSTGRESQL_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            put("ARRAY", 2.0);
            put("JSONB", 2.0);
            put("SERIAL", 0.5);
            put("UUID", 0.5);
            put("TSVECTOR", 3.0);
            put("TSQUERY", 3.0);
            put("ENUM", 1.0);
            put("RANGE", 1.0);
            put("PARTITION", 1.0);
            put("INHERITS", 3.0);
            put("RULE", 3.0);
            put("LISTEN/NOTIFY", 3.0);
            put("COPY", 2.0);
            put("VACUUM", 1.0);
            put("ANALYZE", 0.5);
            put("REINDEX", 1.0);
            put("CLUSTER", 1.0);
            put("SAVEPOINT", 1.0);
            put("PREPARE", 1.0);
            put("EXECUTE", 1.0);
        }
    });

    /**
     * Functions found only in PostgreSQL; each one the code uses adds 1 to its score.
     */
    private static final String[] POSTGRESQL_SPECIFIC_FUNCTIONS = {
            "STRING_AGG", "ARRAY_AGG", "GENERATE_SERIES", "REGEXP_MATCHES", "TO_TSVECTOR", "TO_TSQUERY",
            "JSONB_BUILD_OBJECT", "JSONB_AGG", "UNNEST", "PG_SLEEP", "DATE_TRUNC", "SETVAL", "CURRVAL", "NEXTVAL"
    };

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
                            "     JOIN pg_inherits i ON (quote_ident(pt.schemaname)||'.'||quote_ident(pt.tablename))::regclass::oid = i.inhrelid " +
                            "     JOIN pg_class pc ON i.inhparent = pc.oid " +
                            "     WHERE pc.oid = c.oid AND pt.schemaname = t.schemaname) " +
                            "ELSE pg_total_relation_size(quote_ident(schemaname)||'.'||quote_ident(tablename)) " +
                            "END AS TABLE_SIZE " +
                            "FROM pg_tables t " +
                            "JOIN pg_class c ON t.tablename = c.relname AND c.relnamespace = quote_ident(t.schemaname)::regnamespace " +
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
                            " LEFT JOIN pg_namespace nsp ON nsp.nspname = c.table_schema" +
                            " LEFT JOIN pg_class cls ON cls.relname = c.table_name AND cls.relnamespace = nsp.oid " +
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
                "JOIN information_schema.referential_constraints rc " +
                "    ON tc.constraint_name = rc.constraint_name " +
                "    AND tc.table_schema = rc.constraint_schema " +
                "JOIN information_schema.key_column_usage ccu " +
                "    ON rc.unique_constraint_name = ccu.constraint_name " +
                "    AND rc.unique_constraint_schema = ccu.constraint_schema " +
                "    AND kcu.position_in_unique_constraint = ccu.ordinal_position " +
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
                "      ' (' || string_agg(a.attname, ', ' ORDER BY array_position(i.indkey::int2[], a.attnum)) || ');' AS index_ddl " +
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
            String sql = "SELECT p.proname AS procedure_name, pg_get_functiondef(p.oid) AS procedure_ddl " +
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

                        // The DDL is read per procedure oid, so each overload gets its own
                        // definition.
                        proc.put("ddl", rs.getString(2));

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


    /**
     * Only rows with prokind 'f' are listed, so procedures, aggregates and window functions are
     * left out. Overloads share a name, so each overload yields its own entry with a repeated
     * "name".
     */
    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> functionInfoList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT p.proname AS procedure_name, pg_get_functiondef(p.oid) AS procedure_ddl " +
                        "FROM pg_proc p " +
                        "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                        "WHERE n.nspname = ? AND p.prokind = 'f'")) {
            pstmt.setString(1, schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String functionName = rs.getString(1);
                    HashMap<String, String> functionInfo = new LinkedHashMap<>();
                    functionInfo.put("name", functionName);
                    // The DDL is read per function oid, so each overload gets its own definition.
                    functionInfo.put("ddl", rs.getString(2));
                    functionInfoList.add(functionInfo);
                }
            }
        } catch (Exception ex) {
            log.error("functions查询异常:", ex);
        }
        return functionInfoList;
    }

    /**
     * pg_get_functiondef yields a complete CREATE OR REPLACE statement. There is no prokind filter
     * here, so a procedure with the same name can match as well. The method returns "" when no row
     * matches.
     */
    private String getProcedureOrFunctionDDL(Connection connection, String schemaName, String name) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT pg_get_functiondef(p.oid) AS procedure_ddl " +
                        "FROM pg_proc p " +
                        "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                        "WHERE n.nspname = ? AND p.proname = ?")) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, name);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (java.sql.SQLException ex) {
            // The error text takes the place of the DDL, and callers can only tell it apart by
            // this prefix.
            return "Error retrieving DDL: " + ex.getMessage();
        }
        return "";
    }

    /**
     * pg_views covers ordinary views only; materialized views are not in it, so they never appear
     * in this list.
     */
    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> viewInfoList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT viewname FROM pg_views WHERE schemaname = ?")) {
            pstmt.setString(1, schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String viewName = rs.getString(1);
                    HashMap<String, String> viewInfo = new LinkedHashMap<>();
                    viewInfo.put("name", viewName);
                    viewInfo.put("ddl", getViewDDL(connection, schemaName, viewName));
                    viewInfoList.add(viewInfo);
                }
            }
        } catch (Exception ex) {
            log.error("views查询异常:", ex);
        }
        return viewInfoList;
    }

    private String getViewDDL(Connection connection, String schema, String viewName) {
        try {
            // The ?::regclass cast parses this text as an SQL name, so case folding and quoting
            // rules apply to it. A name that does not resolve raises SQLException and comes back
            // as the error string.
            String viewIdentifier = "\"" + schema.replace("\"", "\"\"") + "\".\"" + viewName.replace("\"", "\"\"") + "\"";
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT pg_get_viewdef(?::regclass, true) AS view_ddl")) {
                pstmt.setString(1, viewIdentifier);
                try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        String viewDDL = rs.getString(1);
                        // A null definition falls through to the "" return rather than producing a
                        // header with no body.
                        if (viewDDL != null) {
                            return "CREATE OR REPLACE VIEW " + viewIdentifier + " AS " + viewDDL;
                        }
                    }
                }
            }
        } catch (java.sql.SQLException ex) {
            return "Error retrieving DDL: " + ex.getMessage();
        }
        return "";
    }

    /**
     * NOT tgisinternal drops system-generated triggers, such as those that enforce foreign keys.
     * The table name is read as well because a trigger name is unique only within its table.
     */
    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> triggerInfoList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT tg.tgname AS trigger_name, tbl.relname AS table_name " +
                        "FROM pg_trigger tg " +
                        "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                        "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                        "WHERE nsp.nspname = ? AND NOT tg.tgisinternal")) {
            pstmt.setString(1, schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String triggerName = rs.getString(1);
                    String tableName = rs.getString(2);
                    HashMap<String, String> triggerInfo = new LinkedHashMap<>();
                    triggerInfo.put("name", triggerName);
                    triggerInfo.put("ddl", getTriggerDDL(connection, schemaName, tableName, triggerName));
                    triggerInfoList.add(triggerInfo);
                }
            }
        } catch (Exception ex) {
            log.error("triggers查询异常:", ex);
        }
        return triggerInfoList;
    }

    /**
     * The lookup is pinned by schema, table and trigger name. pg_get_triggerdef with pretty output
     * returns the full CREATE TRIGGER statement.
     */
    private String getTriggerDDL(Connection connection, String schemaName, String tableName, String triggerName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT pg_get_triggerdef(tg.oid, true) AS trigger_def " +
                        "FROM pg_trigger tg " +
                        "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                        "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                        "WHERE nsp.nspname = ? AND tbl.relname = ? AND tg.tgname = ? AND NOT tg.tgisinternal")) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, tableName);
            pstmt.setString(3, triggerName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (java.sql.SQLException ex) {
            return "Error retrieving DDL: " + ex.getMessage();
        }
        return "";
    }

    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        // Collections.emptyList is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

    public List<HashMap<String, String>> getSequences(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> sequenceInfoList = new ArrayList<>();
        // The DDL is assembled in SQL from pg_sequences columns. For example, public.s as bigint,
        // increment 1, min 1, max 9223372036854775807, start 1 and no cycle gives "CREATE SEQUENCE
        // public.s AS bigint INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 START WITH 1
        // NO CYCLE;". Only these options are carried over, so the cache size is not included.
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT      sequencename,     'CREATE SEQUENCE ' || schemaname || '.' || sequencename ||     ' AS ' || data_type ||     ' INCREMENT BY ' || increment_by ||     ' MINVALUE ' || min_value ||     ' MAXVALUE ' || max_value ||     ' START WITH ' || start_value ||     CASE WHEN cycle THEN ' CYCLE' ELSE ' NO CYCLE' END ||\n    ';' as ddl FROM pg_sequences  WHERE schemaname = ? ")) {
            pstmt.setString(1,schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String sequenceName = rs.getString(1);
                    String sequenceDDL = rs.getString(2);
                    // This is a plain HashMap, so key iteration order is not guaranteed to be
                    // "name" then "ddl", unlike the LinkedHashMap entries elsewhere.
                    HashMap<String, String> sequenceInfo = new HashMap<>();
                    sequenceInfo.put("name", sequenceName);
                    sequenceInfo.put("ddl", sequenceDDL);
                    sequenceInfoList.add(sequenceInfo);
                }
            }
        } catch (java.sql.SQLException ex) {
            log.error("sequences查询异常:", ex);
            throw ex;
        }
        return sequenceInfoList;
    }

    /**
     * Lists ordinary tables with more than 10,000,000 live rows, as estimated by the statistics
     * collector, that have no text or bytea column, ordered by row count descending. For example,
     * 12,000,000 rows with only int columns is listed; the same table with one text column is not;
     * 9,000,000 rows is not. A table with no statistics row has a null n_live_tup, fails the
     * filter and is dropped despite the LEFT JOIN. Errors are logged and the list collected so far
     * is returned.
     */
    public List<HashMap<String,String>> getBigTableInfo(Connection connection,String schemaName) {
        List<HashMap<String,String>> tables = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT " +
                        "       C.relname AS table_name, " +
                        "       n_live_tup AS table_rows, " +
                        "       pg_total_relation_size(C.oid) AS table_size " +
                        "   FROM " +
                        "       pg_class C " +
                        "   LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) " +
                        "   LEFT JOIN pg_stat_user_tables S ON (S.relname = C.relname AND S.schemaname = N.nspname) " +
                        "   WHERE " +
                        "       nspname = ? " +
                        "       AND relkind = 'r' " +
                        "       AND n_live_tup > 10000000 " +
                        "       AND C.oid NOT IN ( " +
                        "           SELECT DISTINCT attrelid " +
                        "           FROM pg_attribute a " +
                        "           JOIN pg_class c ON a.attrelid = c.oid " +
                        "           JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "           WHERE n.nspname = ? " +
                        "             AND (a.atttypid = 'text'::regtype " +
                        "                   OR a.atttypid = 'bytea'::regtype) " +
                        "       ) " +
                        "   ORDER BY " +
                        "       n_live_tup DESC"
        )) {
            // The schema is bound twice: once for the outer table filter and once for the subquery
            // that excludes tables with text or bytea columns.
            st.setString(1, schemaName);
            st.setString(2, schemaName);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> table = new LinkedHashMap<>();
                    String tableName = rs.getString(1);
                    // Numeric columns are read as decimal text, such as "12000000".
                    // pg_total_relation_size gives bytes and includes indexes and TOAST data.
                    String tableRows = rs.getString(2);
                    String tableSize = rs.getString(3);
                    table.put("name", tableName);
                    table.put("row", tableRows);
                    table.put("size", tableSize);
                    tables.add(table);
                }
            }
        } catch (Exception ex) {
            log.error("bigTableInfo查询异常:", ex);
        }
        return tables;
    }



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
                "      JOIN pg_class pc ON i2.inhrelid = pc.oid  " +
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



    @Override
    public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接
        String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
        // 加上引号：'schema1','schema2',...
        schemaNames = "'" + schemaNames + "'";
        // Counts ordinary tables (relkind 'r') in the given schemas whose live-row estimate from
        // pg_stat_user_tables exceeds 10,000,000, leaving out any table that has a text or bytea
        // column. The schema list is substituted twice: once for the outer filter and once for the
        // subquery. Because the n_live_tup test sits in WHERE, a table with no statistics row has
        // NULL there and is not counted, despite the LEFT JOIN.
        String sql = String.format("SELECT     COUNT(1) as count FROM     pg_class C LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) LEFT JOIN pg_stat_user_tables S ON (S.relname = C.relname AND S.schemaname = N.nspname) WHERE     nspname IN (%s)     AND relkind = 'r'     AND n_live_tup > 10000000     AND C.oid NOT IN (         SELECT DISTINCT attrelid         FROM pg_attribute a         JOIN pg_class c ON a.attrelid = c.oid         JOIN pg_namespace n ON c.relnamespace = n.oid         WHERE n.nspname IN (%s)           AND (a.atttypid = 'text'::regtype                OR a.atttypid = 'bytea'::regtype)     )",
                schemaNames, schemaNames);
        // Any failure, including a bad connection or bad SQL, is logged and turned into 0, so
        // callers cannot tell an error from a real count of zero.
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }

        } catch (Exception e) {
            log.error("bigTableInfoTypeCount查询异常:", e);
        }
        return 0;
    }

    @Override
    public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接
        String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
        // 加上引号：'schema1','schema2',...
        schemaNames = "'" + schemaNames + "'";
        // relkind 'p' marks only partitioned parent tables, so each partitioned table counts once,
        // however many partitions it has.
        String sql = String.format("SELECT COUNT(*) AS count FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid WHERE c.relkind = 'p' AND n.nspname IN (%s)",
                schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                // Reads the column by the alias "count" set in the query, so renaming that alias
                // would break this read.
                return rs.getInt("count");
            }

        } catch (Exception e) {
            log.error("partitionInfoTypeCount查询异常:", e);
        }
        return 0;
    }

    @Override
    public Integer getSequenceTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接
        String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
        // 加上引号：'schema1','schema2',...
        schemaNames = "'" + schemaNames + "'";
        // pg_sequences already carries the schema name, so no join to pg_namespace is needed here.
        String sql = String.format("SELECT COUNT(1) as count FROM pg_sequences WHERE schemaname IN ( %s )", schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("sequenceTypeCount查询异常:", e);
        }
        return 0;
    }

    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        // The setting column in pg_settings is text, hence the cast to integer before getInt. A
        // missing row or an error yields 0.
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT setting::integer FROM pg_settings WHERE name = 'max_connections'")) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("getMaxConnectionsForDataSource查询异常:", e);
        }
        return 0;
    }

    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        // 对象类型集合
        Map<String, Integer> objectCounts = new HashMap<>();
        // 对象类型耗时
        Map<String, BigDecimal> objectTypeCosts = new HashMap<>();
        // 函数详情集合
        Map<String, List<String>> functionDetails = new HashMap<>();
        // 存储过程详情集合
        Map<String, List<String>> procedureDetails = new HashMap<>();
        // 触发器详情集合
        Map<String, List<String>> triggerDetails = new HashMap<>();
        // 视图详情集合
        Map<String, List<String>> viewDetails = new HashMap<>();

        // 使用并行处理优化迁移难度计算
        parallelProcessDifficulty(migrationTmpList, objectCounts, objectTypeCosts,
                functionDetails, procedureDetails, triggerDetails, viewDetails);
        // 计算总耗时，单位：人天（* 5 / 480）
        // 在计算总耗时前，检查并修正超过最大值的对象类型成本
        for (Map.Entry<String, BigDecimal> entry : objectTypeCosts.entrySet()) {
            String objectType = entry.getKey();
            BigDecimal costValue = entry.getValue();
            // 如果该对象类型在MAX_SCORE中有定义，且当前成本值大于最大值，则将其设置为最大值
            if (MAX_SCORE.containsKey(objectType) && Objects.nonNull(costValue) && costValue.compareTo(BigDecimal.valueOf(MAX_SCORE.get(objectType))) > 0) {
                entry.setValue(BigDecimal.valueOf(MAX_SCORE.get(objectType)));
            }
        }
        // intValue truncates each type's total before summing, so a type cost of 12.9 contributes
        // 12.
        AtomicInteger sumManDays = new AtomicInteger();
        objectTypeCosts.forEach((objectType, costValue) -> sumManDays.addAndGet(costValue.intValue()));
        // Worked example: a summed cost of 1000 gives 1000 * 5 / 480 = 10.4166…, rounded half-up
        // to two places as 10.42.
        BigDecimal manDays = new BigDecimal(String.valueOf(sumManDays)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(480), 2, RoundingMode.HALF_UP);
        // 计算迁移难度等级
        String difficultyLevel = calculateMigrationDifficultyLevel(objectCounts, functionDetails, procedureDetails,
                triggerDetails, viewDetails, manDays);
        DifficultyMigrationVo difficultyMigrationVo = new DifficultyMigrationVo();
        difficultyMigrationVo.setDifficultyLevel(difficultyLevel);
        // Reported man-days never exceed 7, so the 10.42 above would be stored as 7. The
        // difficulty level, however, was already computed from the uncapped value.
        difficultyMigrationVo.setManDays(manDays.compareTo(BigDecimal.valueOf(7)) > 0 ? BigDecimal.valueOf(7) : manDays);
        return difficultyMigrationVo;
    }

    /**
     * 并行处理迁移难度计算，优化大数据量场景
     */
    private void parallelProcessDifficulty(List<MigrationTmp> migrationTmpList,
                                           Map<String, Integer> objectCounts,
                                           Map<String, BigDecimal> objectTypeCosts,
                                           Map<String, List<String>> functionDetails,
                                           Map<String, List<String>> procedureDetails,
                                           Map<String, List<String>> triggerDetails,
                                           Map<String, List<String>> viewDetails) {

        // Items are cut into consecutive slices of 1000; for 2500 items the slices are [0,1000),
        // [1000,2000) and [2000,2500). An empty list gives no slices and leaves all target maps
        // untouched.
        int batchSize = 1000;

        List<List<MigrationTmp>> batches = new ArrayList<>();
        for (int i = 0; i < migrationTmpList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, migrationTmpList.size());
            // subList returns views over the caller's list, so that list must not be structurally
            // changed until the parallel stream below finishes.
            batches.add(migrationTmpList.subList(i, endIndex));
        }

        List<Map<String, Integer>> objectCountsList = new ArrayList<>();
        List<Map<String, BigDecimal>> objectTypeCostsList = new ArrayList<>();
        List<Map<String, List<String>>> functionDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> procedureDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> triggerDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> viewDetailsList = new ArrayList<>();

        // Each slice fills its own fresh maps, so the HashMaps need no locking while scoring; only
        // the hand-over into the shared lists is synchronized.
        batches.parallelStream().forEach(batch -> {
            Map<String, Integer> batchObjectCounts = new HashMap<>();
            Map<String, BigDecimal> batchObjectTypeCosts = new HashMap<>();
            Map<String, List<String>> batchFunctionDetails = new HashMap<>();
            Map<String, List<String>> batchProcedureDetails = new HashMap<>();
            Map<String, List<String>> batchTriggerDetails = new HashMap<>();
            Map<String, List<String>> batchViewDetails = new HashMap<>();

            for (MigrationTmp migrationTmp : batch) {
                // 统计不同类型的对象个数
                batchObjectCounts.merge(migrationTmp.getType(), 1, Integer::sum);

                if (!OBJECT_SCORE.containsKey(migrationTmp.getType())) {
                    continue;
                }

                // Triggers, functions, procedures and views are passed to calculate with the batch
                // cost map and that type's own detail map. Every other scored type, TABLE and
                // INDEX included, adds its fixed OBJECT_SCORE value to its type's cost.
                switch (migrationTmp.getType()) {
                    case "TRIGGER": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchTriggerDetails);
                        break;
                    }
                    case "FUNCTION": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchFunctionDetails);
                        break;
                    }
                    case "PROCEDURE": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchProcedureDetails);
                        break;
                    }
                    case "VIEW": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchViewDetails);
                        break;
                    }
                    case "TABLE":
                    case "INDEX":
                    default: {
                        // OBJECT_SCORE.get cannot miss here, because types absent from it were
                        // skipped above. For example, three TABLE entries with a score of 2 would
                        // sum to 6 under the key TABLE.
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(migrationTmp.getType()));
                        batchObjectTypeCosts.merge(migrationTmp.getType(), score, BigDecimal::add);
                        break;
                    }
                }
            }

            // 将批次结果添加到最终结果集合
            synchronized (objectCountsList) {
                objectCountsList.add(batchObjectCounts);
                objectTypeCostsList.add(batchObjectTypeCosts);
                functionDetailsList.add(batchFunctionDetails);
                procedureDetailsList.add(batchProcedureDetails);
                triggerDetailsList.add(batchTriggerDetails);
                viewDetailsList.add(batchViewDetails);
            }
        });

        // 将各批次结果合并到最终结果集合
        objectCountsList.forEach(map ->
                map.forEach((key, value) -> {
                    // 將所有批次的計數結果精確加總
                    objectCounts.merge(key, value, Integer::sum);
                })
        );

        // Costs are summed with BigDecimal addition, so fractional scores stay exact until the
        // man-day step truncates them.
        objectTypeCostsList.forEach(map ->
                map.forEach((key, value) -> {
                    // 將所有批次的成本結果精確加總
                    objectTypeCosts.merge(key, value, BigDecimal::add);
                })
        );

        mergeDetailsMap(functionDetails, functionDetailsList);
        mergeDetailsMap(procedureDetails, procedureDetailsList);
        mergeDetailsMap(triggerDetails, triggerDetailsList);
        mergeDetailsMap(viewDetails, viewDetailsList);
    }

    /**
     * 辅助：合并详情Map结果
     */
    private <T> void mergeDetailsMap(Map<String, List<T>> target, List<Map<String, List<T>>> sourceList) {
        // Lists under the same key are appended into one list, created the first time the key is
        // seen. Entries already in target stay in front, and the order across batches depends on
        // which batch finished first.
        sourceList.forEach(map ->
                map.forEach((key, value) -> target.computeIfAbsent(key, k -> new ArrayList<>())
                        .addAll(value)));
    }

    /**
     * 并行版本的批量获取表DDL（根据schema名称）
     */
    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList) {
        // Schemas are processed five at a time, with one catalog query per group. A failure on one
        // group is logged and the loop continues with the next, so the result may hold tables from
        // only some groups.
        List<HashMap<String, String>> allTableDdls = new ArrayList<>();

        int batchSize = 5;

        for (int i = 0; i < schemaList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);

            // 单引号转义后拼接
            String schemaNames = batchSchemas.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
            schemaNames = "'" + schemaNames + "'";

            // Joins pg_tables to pg_class on table name and schema text in order to read
            // relispartition. Rows for partitions are dropped, so plain tables and partitioned
            // parents remain.
            String sql = String.format("SELECT schemaname, tablename FROM pg_tables t JOIN pg_class c ON t.tablename = c.relname AND c.relnamespace = quote_ident(t.schemaname)::regnamespace WHERE schemaname IN (%s) AND c.relispartition = false", schemaNames);
            try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {

                // All table names are read into memory before any DDL call, so the result set is
                // fully consumed before getTableDDL uses the same connection.
                List<Map<String, String>> tableInfos = new ArrayList<>();
                while (rs.next()) {
                    Map<String, String> tableInfo = new HashMap<>();
                    tableInfo.put("schema", rs.getString(1));
                    tableInfo.put("tableName", rs.getString(2));
                    tableInfos.add(tableInfo);
                }

                // With a slice size of 1, each parallel stream holds a single table, so tables are
                // fetched one after another in list order, all on the one connection.
                int parallelBatchSize = 1;
                for (int j = 0; j < tableInfos.size(); j += parallelBatchSize) {
                    int endBatchIndex = Math.min(j + parallelBatchSize, tableInfos.size());
                    List<Map<String, String>> parallelBatch = tableInfos.subList(j, endBatchIndex);

                    List<HashMap<String, String>> batchResults = parallelBatch.parallelStream()
                            .map(tableInfo -> {
                                try {
                                    // A table whose DDL lookup throws is logged as a warning and
                                    // becomes an empty map, which the filter then drops; empty
                                    // results from getTableDDL are dropped the same way.
                                    return getTableDDL(connection, tableInfo.get("tableName"), tableInfo.get("schema"));
                                } catch (Exception e) {
                                    log.warn("获取表 {}.{} DDL异常", tableInfo.get("schema"), tableInfo.get("tableName"), e);
                                    return new HashMap<String, String>();
                                }
                            })
                            .filter(result -> !result.isEmpty())
                            .collect(Collectors.toList());

                    allTableDdls.addAll(batchResults);
                }

            } catch (SQLException e) {
                log.error("批量查询表名异常:", e);
            }
        }

        // Returns an empty list, never null, when schemaList is empty or every query fails.
        return allTableDdls;
    }



    /**
     * Upper-case type names that checkBigColumn flags; a column's data type is upper-cased before
     * the lookup, so "text" and "bytea" match too.
     */
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList("TEXT", "BYTEA");

    /**
     * Returns live-row estimates from pg_stat_user_tables keyed "schema.table"; schemaList must
     * not be null, and an empty list skips the loop and returns an empty map.
     */
    @Override
    public Map<String, Long> getTableRowsBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, Long> result = new HashMap<>();

        // 每批最多100个Schema
        for (int i = 0; i < schemaList.size(); i += 100) {
            // Batches of 100: with 250 schemas the loop covers indexes 0–99, 100–199 and 200–249,
            // and Math.min keeps the last subList in range.
            int endIndex = Math.min(i + 100, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            // 单引号转义，避免schema名破坏SQL字面量
            String schemaNames = String.join("','", batchSchemas.stream()
                    .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
            // The join only puts separators between names, so outer quotes are added here: ["a",
            // "O'Neil"] becomes 'a','O''Neil'. A null entry stays null and String.join writes it
            // as the text null.
            schemaNames = "'" + schemaNames + "'";

            // relkind 'p' is a partitioned parent, which holds no rows itself, so its count is the
            // sum of n_live_tup over its direct children in pg_inherits. Other tables use their
            // own n_live_tup.
            String sql = String.format("SELECT schemaname, t.relname, " +
                            "CASE WHEN c.relkind = 'p' THEN " +
                            "    (SELECT SUM(n_live_tup) " +
                            "     FROM pg_stat_user_tables pt " +
                            "     JOIN pg_inherits i ON pt.relid = i.inhrelid " +
                            "     JOIN pg_class pc ON i.inhparent = pc.oid " +
                            "     WHERE pc.oid = c.oid) " +
                            "ELSE n_live_tup END AS table_rows " +
                            "FROM pg_stat_user_tables t " +
                            "JOIN pg_class c ON t.relid = c.oid " +
                            "WHERE schemaname IN (%s)",
                    schemaNames);

            // Any exception in a batch is logged and the loop moves on, so the map may hold only
            // some schemas and the caller is not told.
            try(PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    // getLong returns 0 for SQL NULL, so a partitioned table with no children,
                    // whose SUM is NULL, is reported with 0 rows.
                    Long rows = rs.getLong(3);
                    // A repeated "schema.table" key overwrites the earlier value.
                    result.put(schema + "." + table, rows);
                }
            }catch (Exception ex){
                log.error("批量查询tableRows异常:",ex);
            }
        }
        return result;
    }

    /**
     * Returns total on-disk bytes per table keyed "schema.table", batched 100 schemas at a time
     * like the row counts; the same null and empty-list rules apply.
     */
    @Override
    public Map<String, Long> getTableSizesBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, Long> result = new HashMap<>();

        // 每批最多100个Schema
        for (int i = 0; i < schemaList.size(); i += 100) {
            int endIndex = Math.min(i + 100, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            // 单引号转义，避免schema名破坏SQL字面量
            String schemaNames = String.join("','", batchSchemas.stream()
                    .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
            schemaNames = "'" + schemaNames + "'";

            // pg_total_relation_size counts the table with its indexes and TOAST data, and
            // quote_ident keeps mixed-case or odd names valid when building the qualified name. A
            // partitioned parent gets the sum over its child tables in the same schema. pg_tables
            // is joined to pg_class by name and namespace oid to get relkind.
            String sql = String.format("SELECT schemaname AS TABLE_SCHEMA, tablename AS TABLE_NAME, " +
                            "CASE WHEN c.relkind = 'p' THEN " +
                            "    (SELECT SUM(pg_total_relation_size(quote_ident(pt.schemaname)||'.'||quote_ident(pt.tablename))) " +
                            "     FROM pg_tables pt " +
                            "     JOIN pg_inherits i ON (quote_ident(pt.schemaname)||'.'||quote_ident(pt.tablename))::regclass::oid = i.inhrelid " +
                            "     JOIN pg_class pc ON i.inhparent = pc.oid " +
                            "     WHERE pc.oid = c.oid AND pt.schemaname = t.schemaname) " +
                            "ELSE pg_total_relation_size(quote_ident(schemaname)||'.'||quote_ident(tablename)) END AS TABLE_SIZE " +
                            "FROM pg_tables t " +
                            "JOIN pg_class c ON t.tablename = c.relname AND c.relnamespace = quote_ident(t.schemaname)::regnamespace " +
                            "WHERE schemaname = ANY(ARRAY[%s])",
                    schemaNames);

            try(PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    // A NULL sum, for example a partitioned table with no matching children, comes
                    // back as 0.
                    Long size = rs.getLong(3);
                    result.put(schema + "." + table, size);
                }
            }catch (Exception ex){
                log.error("批量查询tableSizes异常:",ex);
            }
        }
        return result;
    }

    /**
     * Returns, per "schema.table", a JSON array of that table's column metadata from
     * information_schema.columns, which checkBigColumn can parse. Only SQLException is caught
     * here, so any other exception in a batch reaches the caller.
     */
    @Override
    public Map<String, String> getColumnInfosBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, String> result =new HashMap<>();
        for (int i = 0; i < schemaList.size(); i += 100) {
            int endIndex = Math.min(i + 100, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            // 单引号转义，避免schema名破坏SQL字面量
            String schemaNames = String.join("','", batchSchemas.stream()
                    .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
            schemaNames = "'" + schemaNames + "'";
            String sql = String.format("SELECT table_schema AS tableSchema, \n" +
                            "table_name AS tableName,\n" +
                            "column_name AS columnName,\n"+
                            "ordinal_position as ordinalPosition,\n"+
                            "column_default as  columnDefault,\n"+
                            "is_nullable as isNullable, \n"+
                            "data_type as dataType,\n"+
                            "character_maximum_length as characterMaximumLength,\n"+
                            "character_octet_length as characterOctetLength,\n"+
                            "numeric_precision as numericPrecision,\n"+
                            "numeric_scale as numericScale, \n"+
                            "datetime_precision as datetimePrecision,\n"+
                            "character_set_name as characterSetName, \n"+
                            "collation_name as collationName,\n"+
                            "udt_name as udtName,\n"+
                            "interval_type as intervalType\n"+
                            " from INFORMATION_SCHEMA.columns "+
                            " where table_schema in (%s)",
                    schemaNames);
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ResultSet rs = ps.executeQuery();
                // The column list is built by ColumnMetaDataPojo from the result set; the query
                // aliases are chosen to match the pojo's property names.
                List<ColumnMetaDataPojo> columnList=ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 3);
                // Two-level grouping gives schema → table → columns, so each table's columns are
                // serialized together in one string.
                Map<String,Map<String,List<ColumnMetaDataPojo>>> groupedData = columnList.stream()
                        .collect(Collectors.groupingBy(
                        ColumnMetaDataPojo::getTableSchema,  // 按 table_schema 分组
                        Collectors.groupingBy(ColumnMetaDataPojo::getTableName) // 按 table_name 分组
                ));
                // 遍历结果
                for (Map.Entry<String, Map<String, List<ColumnMetaDataPojo>>> schemaEntry : groupedData.entrySet()) {
                    String schema = schemaEntry.getKey();
                    for (Map.Entry<String, List<ColumnMetaDataPojo>> tableEntry : schemaEntry.getValue().entrySet()) {
                        String table = tableEntry.getKey();
                        List<ColumnMetaDataPojo> columns = tableEntry.getValue();
                        // The value is the fastjson text of the table's column list, for example
                        // [{"columnName":"id","dataType":"integer",...}].
                        result.put(schema + "." + table, JSONObject.toJSONString(columns));
                    }
                }
            }catch (SQLException ex){
                log.error("批量查询columnInfos异常:",ex);
            }
        }
        return result;
    }

    /**
     * Primary keys grouped by schema: string_agg orders key columns by ordinal_position, so
     * ("id","region") yields ALTER TABLE s.t ADD CONSTRAINT t_pkey PRIMARY KEY (id, region);.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(Connection connection, List<String> schemaNames) {
        return getConstraintBySchemas(
                connection,
                schemaNames,
                "SELECT tc.table_schema, tc.table_name, tc.constraint_name, " +
                        "    'ALTER TABLE ' || tc.table_schema || '.' || tc.table_name || " +
                        "    ' ADD CONSTRAINT ' || tc.constraint_name || " +
                        "    ' PRIMARY KEY (' || string_agg(kcu.column_name, ', ' ORDER BY kcu.ordinal_position) || ');' AS pk_ddl " +
                        "FROM information_schema.table_constraints tc " +
                        "JOIN information_schema.key_column_usage kcu " +
                        "    ON tc.constraint_name = kcu.constraint_name " +
                        "    AND tc.table_schema = kcu.table_schema " +
                        "WHERE tc.table_schema IN (%s) " +
                        "    AND tc.constraint_type = 'PRIMARY KEY' "+
                        "GROUP BY tc.table_schema, tc.table_name, tc.constraint_name"
        );
    }

    /**
     * Unique constraints built the same way as primary keys; GROUP BY per constraint produces one
     * DDL string per constraint, however many columns it covers.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(Connection connection, List<String> schemaNames) {
        return getConstraintBySchemas(
                connection,
                schemaNames,
                "SELECT tc.table_schema, tc.table_name, tc.constraint_name, " +
                        "    'ALTER TABLE ' || tc.table_schema || '.' || tc.table_name || " +
                        "    ' ADD CONSTRAINT ' || tc.constraint_name || " +
                        "    ' UNIQUE (' || string_agg(kcu.column_name, ', ' ORDER BY kcu.ordinal_position) || ');' AS uk_ddl " +
                        "FROM information_schema.table_constraints tc " +
                        "JOIN information_schema.key_column_usage kcu " +
                        "    ON tc.constraint_name = kcu.constraint_name " +
                        "    AND tc.table_schema = kcu.table_schema " +
                        "WHERE tc.table_schema IN (%s) "+
                        "   AND tc.constraint_type = 'UNIQUE' " +
                        "GROUP BY tc.table_schema, tc.table_name, tc.constraint_name"
        );
    }

    /**
     * Foreign keys: both column lists are ordered by the local ordinal_position so referencing and
     * referenced columns stay paired. NO ACTION rules are omitted because that is PostgreSQL's
     * default, while CASCADE, for example, adds " ON DELETE CASCADE".
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(Connection connection, List<String> schemaNames) {
        return getConstraintBySchemas(
                connection,
                schemaNames,
                "SELECT tc.table_schema, tc.table_name, tc.constraint_name, " +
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
                        "JOIN information_schema.referential_constraints rc " +
                        "    ON tc.constraint_name = rc.constraint_name " +
                        "    AND tc.table_schema = rc.constraint_schema " +
                        "JOIN information_schema.key_column_usage ccu " +
                        "    ON rc.unique_constraint_name = ccu.constraint_name " +
                        "    AND rc.unique_constraint_schema = ccu.constraint_schema " +
                        "    AND kcu.position_in_unique_constraint = ccu.ordinal_position " +
                        "WHERE tc.table_schema IN (%s) "+
                        "    AND tc.constraint_type = 'FOREIGN KEY' " +
                        "GROUP BY tc.table_schema, tc.table_name, tc.constraint_name, " +
                        "ccu.table_schema, ccu.table_name, rc.delete_rule, rc.update_rule"
        );
    }

    /**
     * Non-primary indexes from pg_index: primary-key indexes are excluded, and unique ones get
     * CREATE UNIQUE INDEX. Column 3 is the index name, so the helper stores it under "name".
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getIndexesBySchemas(Connection connection, List<String> schemaNames) {
        return getConstraintBySchemas(
                connection,
                schemaNames,
                "SELECT ns.nspname, tc.relname, ic.relname, " +
                        "    'CREATE ' || " +
                        "       CASE WHEN i.indisunique THEN 'UNIQUE ' ELSE '' END || " +
                        "      'INDEX ' || ic.relname || " +
                        "       ' ON ' || ns.nspname || '.' || tc.relname || " +
                        "       ' (' || string_agg(a.attname, ', ' ORDER BY array_position(i.indkey::int2[], a.attnum)) || ');' AS index_ddl " +
                        "  FROM pg_class tc " +
                        "  JOIN pg_namespace ns ON tc.relnamespace = ns.oid " +
                        "  JOIN pg_index i ON tc.oid = i.indrelid " +
                        "  JOIN pg_class ic ON i.indexrelid = ic.oid " +
                        "  JOIN pg_attribute a ON a.attrelid = tc.oid AND a.attnum = ANY(i.indkey) " +
                        "  WHERE ns.nspname IN (%s) " +
                        "       AND i.indisprimary = false " +
                        " GROUP BY ns.nspname, tc.relname, ic.relname, i.indisunique"
        );
    }

    /**
     * 批量处理约束查询的通用方法
     */
    private Map<String, List<HashMap<String, String>>> getConstraintBySchemas(
            Connection connection,
            List<String> schemaNames,
            String querySql) {

        // Shared batching for the constraint and index queries: querySql must contain exactly one
        // %s for the quoted schema list and must return schema, table, name and DDL as columns
        // 1–4. Null or empty input returns an empty map without touching the connection.
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result;
        }

        // 分批处理（每批5个schema）
        for (int i = 0; i < schemaNames.size(); i += 5) {
            int endIndex = Math.min(i + 5, schemaNames.size());
            List<String> batchSchemas = schemaNames.subList(i, endIndex);

            // 执行批量查询
            Map<String, List<HashMap<String, String>>> batchResult =
                    getConstraintBatch(connection, batchSchemas, querySql);
            // Batches of 5 are merged by schema, appending lists rather than replacing them, so
            // results for one schema are never overwritten by a later batch.
            batchResult.forEach((schema, keys) -> result.computeIfAbsent(schema, k -> new ArrayList<>()).addAll(keys));
        }

        return result;
    }

    /**
     * 执行单次约束查询
     */
    private Map<String, List<HashMap<String, String>>> getConstraintBatch(
            Connection connection,
            List<String> schemaNames, String querySql) {

        // Rows are grouped by the schema value in column 1, and each row becomes a map with keys
        // schema, table, name and ddl.
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        // 单引号转义，避免schema名破坏SQL字面量
        String quotedSchemaNames = String.join("','", schemaNames.stream()
                .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
        quotedSchemaNames = "'" + quotedSchemaNames + "'";
        // String.format fills the %s in the caller's query with the escaped list, for example
        // 's1','s2'.
        String sql = String.format(querySql, quotedSchemaNames);

        // A failure is logged and an empty or partial map is returned for this batch, so the
        // caller simply gets no entries for these schemas.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    String name = rs.getString(3);
                    String ddl = rs.getString(4);

                    HashMap<String, String> constraintInfo = new HashMap<>();
                    constraintInfo.put("schema", schema);
                    constraintInfo.put("table", table);
                    constraintInfo.put("name", name);
                    constraintInfo.put("ddl", ddl);

                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraintInfo);
                }
            }

        } catch (Exception ex) {
            log.error("批量获取主键DDL异常:", ex);
        }
        return result;
    }

    /**
     * Column comments as COMMENT ON statements grouped by schema, batched 5 schemas at a time and
     * merged by appending, like the constraint queries.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getCommentsBySchemas(Connection connection, List<String> schemaNames) {
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaNames == null || schemaNames.isEmpty()) return result;

        // 分批处理（每批5个schema）
        for (int i = 0; i < schemaNames.size(); i += 5) {
            int endIndex = Math.min(i + 5, schemaNames.size());
            List<String> batchSchemas = schemaNames.subList(i, endIndex);

            Map<String, List<HashMap<String, String>>> batchResult =
                    getCommentsBatch(connection, batchSchemas);
            batchResult.forEach((schema, comments) ->
                    result.computeIfAbsent(schema, k -> new ArrayList<>()).addAll(comments));
        }
        return result;
    }

    /**
     * Runs one comment query for a batch, already limited to at most 5 schemas by the caller.
     */
    private Map<String, List<HashMap<String, String>>> getCommentsBatch(
            Connection connection, List<String> schemaNames) {

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        // 单引号转义，避免schema名破坏SQL字面量
        String quotedSchemaNames = String.join("','", schemaNames.stream()
                .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
        quotedSchemaNames = "'" + quotedSchemaNames + "'";

        // Limits the query to ordinary tables (relkind 'r'), user columns (attnum > 0), columns
        // that are not dropped, and columns that have a comment, so uncommented columns produce no
        // entry.
        String sql = String.format(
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
                    "  AND col_description(c.oid, a.attnum) IS NOT NULL",
            quotedSchemaNames
        );

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // A LinkedHashMap keeps the keys in the order schema, table, name, ddl when
                    // the map is iterated or serialized.
                    HashMap<String, String> comment = new LinkedHashMap<>();
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    String column = rs.getString(3);
                    String columnComment = rs.getString(4);

                    comment.put("schema", schema);
                    comment.put("table", table);
                    // name is "table.column", for example "orders.status", because a comment
                    // belongs to a column rather than a named constraint.
                    comment.put("name", table + "." + column);
                    // The comment text goes through escapeSQL from the base class before being
                    // wrapped in single quotes; the identifiers are inserted unquoted.
                    comment.put("ddl", String.format(
                            "COMMENT ON COLUMN %s.%s.%s IS '%s'",
                            schema, table, column, escapeSQL(columnComment)
                    ));

                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(comment);
                }
            }
        } catch (Exception ex) {
            log.error("批量获取列注释信息异常:", ex);
        }
        return result;
    }

    /**
     * Takes the JSON produced by getColumnInfosBatchBySchemas and lists its TEXT and BYTEA columns
     * as "name(type)" joined by commas. For
     * [{columnName:"body",dataType:"text"},{columnName:"id",dataType:"integer"}] the result is
     * body(text). A null or empty parse result gives an empty string.
     */
    public String checkBigColumn(String srcField){
        List<String> stringList = new ArrayList<>();
        List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
        if (pojos != null && !pojos.isEmpty()) {
            for (ColumnMetaDataPojo pojo : pojos) {
                // Only the comparison is upper-cased; the output keeps the original spelling of
                // the type.
                if (BIG_COLUMN_TYPE.contains(pojo.getDataType().toUpperCase())) {
                    stringList.add(pojo.getColumnName() + "(" + pojo.getDataType() + ")");
                }
            }
        }
        return Joiner.on(",").join(stringList);
    }

    /**
     * Check constraints for all given schemas in a single query, with no batching, grouped by
     * constraint_schema. Unlike the other methods, the schema names are bound as parameters
     * instead of being inlined.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaList,Map<String, Map<String, String>> schemaGroupedDdlMap) {

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaList == null || schemaList.isEmpty()) {
            return result;
        }

        // One placeholder per schema: three schemas give "?,?,?", and the loop below binds them in
        // list order starting at index 1.
        String placeholders = String.join(",", Collections.nCopies(schemaList.size(), "?"));

        // The !~ filter drops constraints whose names match digits_digits_, for example
        // 2200_16385_1_not_null, so only named check constraints remain.
        String sql="SELECT \n" +
                "    tc.constraint_schema,\n" +
                "    tc.table_name,\n" +
                "    tc.constraint_name,\n" +
                "    cc.check_clause\n" +
                "FROM information_schema.table_constraints tc\n" +
                "JOIN information_schema.check_constraints cc\n" +
                "    ON tc.constraint_schema = cc.constraint_schema\n" +
                "    AND tc.constraint_name = cc.constraint_name\n" +
                "WHERE tc.table_schema in (" + placeholders + ") \n" +
                "    AND tc.constraint_type = 'CHECK'\n" +
                "    AND tc.constraint_name !~ '^[0-9]+_[0-9]+_';";
            try (PreparedStatement st=connection.prepareStatement(sql)){
                for (int i = 0; i < schemaList.size(); i++) {
                    st.setString(i + 1, schemaList.get(i));
                }
                try (ResultSet rs=st.executeQuery()) {
                    while (rs.next()) {

                        String schema=rs.getString("constraint_schema");
                        String table=rs.getString("table_name");
                        String constraintName=rs.getString("constraint_name");
                        String constraint = rs.getString("check_clause");
                        HashMap<String, String> constraintInfo = new HashMap<>();
                        constraintInfo.put("schema", schema);
                        constraintInfo.put("table", table);
                        constraintInfo.put("name", constraintName);
                        // Identifiers here are double-quoted, keeping their case, and the clause
                        // is copied verbatim: ALTER TABLE "s"."t" ADD CONSTRAINT "c" CHECK ((qty >
                        // 0));.
                        String ddl = "ALTER TABLE \"" + schema + "\".\"" +  table + "\" ADD CONSTRAINT \"" + constraintName + "\" CHECK (" + constraint + ");";
                        constraintInfo.put("ddl", ddl);
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraintInfo);
                    }
                }
            } catch (Exception ex) {
                log.error("getConstraintBySchemas查询异常:",ex);
            }
            // On any failure the rows read so far are returned, after the error is logged.
            return result;
        }


    /**
     * Builds a "level-difficulty" code from a difficulty number between 1 and 5. For example, a
     * FUNCTION count of 2, a non-empty functionDetails and 12 man-days raise difficulty to 3 and
     * then to 5, and the level goes from B to C, giving "C-5". A TRIGGER count alone, with empty
     * detail maps, yields "A-2".
     */
    private String calculateMigrationDifficultyLevel(Map<String, Integer> objectCounts,
                                                     Map<String, List<String>> functionDetails,
                                                     Map<String, List<String>> procedureDetails,
                                                     Map<String, List<String>> triggerDetails,
                                                     Map<String, List<String>> viewDetails,
                                                     BigDecimal manDays) {
        // Without any object counts or feature details, the result stays "A-1".
        int difficulty = 1; // simplest by default

        // 3: contains stored functions, package bodies or procedures
        String[] storedFunctionTypes = {"FUNCTION", "PACKAGE BODY", "PROCEDURE"};
        // Any one of the three stored-code types with a positive count is enough, so the loop
        // stops at the first match. Types that are absent from the map count as zero.
        for (String functionType : storedFunctionTypes) {
            if (objectCounts.getOrDefault(functionType, 0) > 0) {
                difficulty = 3;
                break;
            }
        }

        // 2: no stored code, but triggers present
        if (difficulty < 3 && objectCounts.getOrDefault("TRIGGER", 0) > 0) {
            // This applies only when no stored code raised difficulty to 3, so a trigger count
            // never lowers it.
            difficulty = 2;
        }

        // 4: triggers with cost details
        if (difficulty < 3 && !triggerDetails.isEmpty()) {
            // The check uses the feature map, not the TRIGGER count, so trigger features lift
            // difficulty to 4 even when objectCounts has no TRIGGER entry. It is skipped once
            // stored code has set difficulty to 3.
            difficulty = 4;
        }

        // 4: views with cost details
        if (difficulty <= 3 && !viewDetails.isEmpty()) {
            // Because the check uses <=, view features also lift the stored-code case from 3 to 4.
            difficulty = 4;
        }

        // 5: functions or procedures with cost details
        if (difficulty >= 3) {
            // This reaches 5 only when difficulty is already 3 or more, so function or procedure
            // features alone, without stored-code counts or trigger or view features, leave
            // difficulty below 3.
            if (!functionDetails.isEmpty()) {
                difficulty = 5;
            }
            if (!procedureDetails.isEmpty()) {
                difficulty = 5;
            }
        }

        /*
         * Level B: difficulty above 3
         */
        String level = "A";
        // Levels depend only on the difficulty number: 1 to 3 give A, and 4 or 5 give B unless the
        // man-day rule below applies.
        if (difficulty > 3)
            level = "B";

        /* Level C: difficulty above 3
         *  and more than 10 man-days */
        BigDecimal humanDaysLimit = new BigDecimal("10");
        // The && short-circuits, so manDays is read only when difficulty exceeds 3. The comparison
        // is strict, so exactly 10 man-days stays at B.
        if (difficulty > 3 && manDays.compareTo(humanDaysLimit) > 0)
            level = "C";

        // The result always has the form letter, hyphen, digit, for example "A-3".
        return level + "-" + difficulty;
    }

    /**
     * Scores one object and folds the result into the two caller-supplied maps, so repeated calls
     * across many objects build running totals.
     */
    private void calculate(MigrationTmp src, Map<String, BigDecimal> costScoreMap, Map<String, List<String>> costDetailMap) {
        // A null or empty DDL gives a zero score and no details, so such an object adds nothing
        // but still creates its type key in costScoreMap.
        DifficultyCalculationResult result = calculateSpecialDifficulty(src.getSourceDdl());

        BigDecimal calculateScore = BigDecimal.valueOf(result.getScore());
        // Scores add up per object type. Two FUNCTION objects scoring 3.0 and 5.0 leave 8.0 under
        // "FUNCTION".
        costScoreMap.merge(src.getType(), calculateScore, BigDecimal::add);

        Map<String, Integer> costDetails = result.getCostDetails();
        // Only features that occur at least once are recorded, in the order that
        // getSortedCostDetailKeys gives.
        result.getSortedCostDetailKeys().forEach(detail -> {
            int costValue = costDetails.get(detail);
            if (costValue > 0) {
                // Keys are lowercased object names, so names that differ only in case share one
                // list. A repeated object appends its features again.
                String objectName = src.getSrcObjectName().toLowerCase();
                costDetailMap.computeIfAbsent(objectName, k -> new ArrayList<>()).add(detail);
            }
        });
    }


    /**
     * Calculates the difficulty of special features in the given DDL.
     *
     * @param sqlCode PostgreSQL DDL code
     * @return the score and its cost details
     */
    private DifficultyCalculationResult calculateSpecialDifficulty(String sqlCode) {
        // This guard returns before the base cost is added, so missing DDL scores 0.0 rather than
        // 2.0.
        if (sqlCode == null || sqlCode.isEmpty()) {
            return new DifficultyCalculationResult(0.0, new HashMap<>());
        }

        double score = 0.0;

        // 1. base cost
        score += 1.0;

        // 2. code length: one point per 100 characters, at least one
        int codeLengthCost = Math.max(1, sqlCode.length() / 100);
        // Integer division floors the length and max keeps it at least 1. DDL of 50 characters
        // adds 1, and DDL of 250 characters adds 2, so 250 characters with no features scores 1 +
        // 2 = 3.0.
        score += codeLengthCost;

        // The map is filled before the function loop because that loop merges its hits into the same
        // map, and the weighting loop below then reads both kinds of entry.
        Map<String, Integer> costDetails = buildCostDetails(sqlCode);


        // 3. PostgreSQL-specific functions
        for (String postgresqlFunc : POSTGRESQL_SPECIFIC_FUNCTIONS) {
            // This is a plain substring test, not a word match, so a name that appears inside a
            // longer identifier still counts. Each listed function adds at most 1 however often it
            // occurs.
            if (sqlCode.toUpperCase().contains(postgresqlFunc.toUpperCase())) {
                score += 1.0;
                // merge starts an absent key at 1, or adds 1 to a keyword count that is already
                // present under the same name.
                costDetails.merge(postgresqlFunc, 1, Integer::sum);
            }
        }

        // 4. weighted score of uncovered features
        for (Map.Entry<String, Integer> entry : costDetails.entrySet()) {
            String key = entry.getKey();
            Integer count = entry.getValue();

            // Only keys that have a weight add to the score, each as count times weight. Keywords
            // whose count is zero add nothing, though they stay in the map.
            if (UNCOVERED_POSTGRESQL_SCORE.containsKey(key)) {
                score += count * UNCOVERED_POSTGRESQL_SCORE.get(key);
            }
        }

        // The returned map keeps zero counts as well, which is why calculate filters on costValue
        // > 0.
        return new DifficultyCalculationResult(score, costDetails);
    }

    /**
     * Counts PostgreSQL-specific keywords in the DDL.
     */
    private Map<String, Integer> buildCostDetails(String sqlCode) {
        // Every keyword is put into the map, even with count zero, so callers can read any of
        // these keys without a null check.
        Map<String, Integer> costDetails = new HashMap<>();

        // data types
        costDetails.put("ARRAY", countMatches(sqlCode, "(?i)\\bARRAY\\b"));
        costDetails.put("JSONB", countMatches(sqlCode, "(?i)\\bJSONB\\b"));
        costDetails.put("SERIAL", countMatches(sqlCode, "(?i)\\bSERIAL\\b"));
        costDetails.put("UUID", countMatches(sqlCode, "(?i)\\bUUID\\b"));
        costDetails.put("TSVECTOR", countMatches(sqlCode, "(?i)\\bTSVECTOR\\b"));
        costDetails.put("TSQUERY", countMatches(sqlCode, "(?i)\\bTSQUERY\\b"));

        // advanced features
        costDetails.put("ENUM", countMatches(sqlCode, "(?i)\\bENUM\\b"));
        // The \b boundaries match whole words only, and an underscore counts as a word character,
        // so "date_range" does not count while "PARTITION BY RANGE" counts for both PARTITION and
        // RANGE.
        costDetails.put("RANGE", countMatches(sqlCode, "(?i)\\bRANGE\\b"));
        costDetails.put("PARTITION", countMatches(sqlCode, "(?i)\\bPARTITION\\b"));
        costDetails.put("INHERITS", countMatches(sqlCode, "(?i)\\bINHERITS\\b"));
        // Each keyword is counted on its own pattern, so text such as "PREPARE ... EXECUTE" raises
        // two separate counts.
        costDetails.put("RULE", countMatches(sqlCode, "(?i)\\bRULE\\b"));

        // notifications
        costDetails.put("LISTEN/NOTIFY", countMatches(sqlCode, "(?i)\\b(LISTEN|NOTIFY)\\b"));

        // data import and export
        costDetails.put("COPY", countMatches(sqlCode, "(?i)\\bCOPY\\b"));

        // maintenance commands
        costDetails.put("VACUUM", countMatches(sqlCode, "(?i)\\bVACUUM\\b"));
        costDetails.put("ANALYZE", countMatches(sqlCode, "(?i)\\bANALYZE\\b"));
        costDetails.put("REINDEX", countMatches(sqlCode, "(?i)\\bREINDEX\\b"));
        costDetails.put("CLUSTER", countMatches(sqlCode, "(?i)\\bCLUSTER\\b"));

        // transactions and prepared statements
        costDetails.put("SAVEPOINT", countMatches(sqlCode, "(?i)\\bSAVEPOINT\\b"));
        costDetails.put("PREPARE", countMatches(sqlCode, "(?i)\\bPREPARE\\b"));
        // LISTEN and NOTIFY above share one key, so a DDL with one LISTEN and two NOTIFY records 3
        // under "LISTEN/NOTIFY".
        costDetails.put("EXECUTE", countMatches(sqlCode, "(?i)\\bEXECUTE\\b"));

        return costDetails;
    }

    /**
     * Counts the matches of a regular expression.
     */
    private int countMatches(String text, String regex) {
        // Null or empty text yields 0 before any pattern is compiled.
        if (text == null || text.isEmpty()) return 0;
        // The pattern is compiled again on every call, so buildCostDetails compiles about twenty
        // patterns for each DDL it scores.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        // find resumes after the previous match, so matches never overlap, and "ARRAY ARRAY"
        // counts 2.
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Returns only non-login roles, each as an ordered map holding "name" and "ddl" in that order.
     */
    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        // The query leaves out names starting with pg_ and the postgres role, and labels every
        // remaining row USER or ROLE by rolcanlogin. getUsers runs the same text.
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT \n    rolname,\n    CASE \n        WHEN rolcanlogin THEN 'USER' \n        ELSE 'ROLE' \n    END AS type\nFROM pg_roles \nWHERE rolname NOT LIKE 'pg_%' \nAND rolname != 'postgres'\nORDER BY type, rolname;"); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String roleName = rs.getString(1), type  = rs.getString(2);
                // Login roles are skipped here because getUsers reports them.
                if ("ROLE".equals(type)) {
                    HashMap<String, String> roleInfo = new LinkedHashMap<>();
                    roleInfo.put("name", roleName);
                    // The DDL query runs on the same connection while this result set is still
                    // open. A null DDL is stored as it is.
                    roleInfo.put("ddl", getRoleDdl(connection, roleName));
                    result.add(roleInfo);
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the DDL lookup, ends the loop, and the entries
            // gathered so far are still returned.
            log.error("\u89d2\u8272\u67e5\u8be2\u5f02\u5e38:", e);
        }
        return result;
    }

    /**
     * Rebuilds a role's definition as one text of newline-separated statements, or returns null
     * when nothing is produced or the query fails.
     */
    private String getRoleDdl(Connection connection, String roleName) {
        // Each UNION ALL branch tags its rows with a sort_order from 1 to 8, so string_agg emits
        // CREATE ROLE first, then memberships, database, schema, table, sequence and function
        // grants, then default privileges. Rows within one branch have no set order. The table
        // branch covers relkind r, v and m, which are tables, views and materialized views. The
        // default-privilege branch keeps ACL entries whose text contains the role name anywhere.
        String sql = "SELECT string_agg(ddl_statement, E'\\n' ORDER BY sort_order) AS role_ddl\n" +
                "FROM (\n" +
                "    -- \u89d2\u8272\u521b\u5efa\u8bed\u53e5\n" +
                "    SELECT \n" +
                "        1 AS sort_order,\n" +
                "        'CREATE ROLE ' || quote_ident(rolname) || \n" +
                "        CASE WHEN rolcanlogin THEN ' WITH LOGIN' ELSE ' WITH NOLOGIN' END ||\n" +
                "        CASE WHEN rolpassword IS NOT NULL THEN ' PASSWORD ' || quote_literal('<password>') ELSE '' END ||\n" +
                "        CASE WHEN rolsuper THEN ' SUPERUSER' ELSE '' END ||\n" +
                "        CASE WHEN rolinherit THEN ' INHERIT' ELSE ' NOINHERIT' END ||\n" +
                "        CASE WHEN rolcreaterole THEN ' CREATEROLE' ELSE '' END ||\n" +
                "        CASE WHEN rolcreatedb THEN ' CREATEDB' ELSE '' END ||\n" +
                "        CASE WHEN rolreplication THEN ' REPLICATION' ELSE '' END ||\n" +
                "        CASE WHEN rolbypassrls THEN ' BYPASSRLS' ELSE '' END ||\n" +
                "        CASE WHEN rolconnlimit > -1 THEN ' CONNECTION LIMIT ' || rolconnlimit ELSE '' END ||\n" +
                "        CASE WHEN rolvaliduntil IS NOT NULL THEN ' VALID UNTIL ' || quote_literal(rolvaliduntil) ELSE '' END || ';'\n" +
                "        AS ddl_statement\n" +
                "    FROM pg_roles \n" +
                "    WHERE rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u89d2\u8272\u6210\u5458\u5173\u7cfb\n" +
                "    SELECT \n" +
                "        2 AS sort_order,\n" +
                "        'GRANT ' || quote_ident(r.rolname) || ' TO ' || quote_ident(m.rolname) || \n" +
                "        CASE WHEN am.admin_option THEN ' WITH ADMIN OPTION' ELSE '' END || ';' AS ddl_statement\n" +
                "    FROM pg_auth_members am\n" +
                "    JOIN pg_roles r ON r.oid = am.roleid\n" +
                "    JOIN pg_roles m ON m.oid = am.member\n" +
                "    WHERE r.rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u6570\u636e\u5e93\u6743\u9650\uff08\u4fee\u6b63\u7248\uff09\n" +
                "    SELECT \n" +
                "        3 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CONNECT') THEN 'CONNECT' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'TEMPORARY') THEN 'TEMPORARY' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON DATABASE ' || quote_ident(datname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_database\n" +
                "    WHERE has_database_privilege(?, oid, 'CREATE') \n" +
                "       OR has_database_privilege(?, oid, 'CONNECT')\n" +
                "       OR has_database_privilege(?, oid, 'TEMPORARY')\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u6a21\u5f0f\u6743\u9650\uff08\u540c\u6837\u9700\u8981\u4fee\u6b63\uff09\n" +
                "    SELECT \n" +
                "        4 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON SCHEMA ' || quote_ident(nspname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_namespace\n" +
                "    WHERE (has_schema_privilege(?, oid, 'USAGE') \n" +
                "       OR has_schema_privilege(?, oid, 'CREATE'))\n" +
                "    AND nspname NOT LIKE 'pg_%' \n" +
                "    AND nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u8868\u6743\u9650\uff08\u4f7f\u7528\u6743\u9650\u51fd\u6570\uff09\n" +
                "    SELECT \n" +
                "        5 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'INSERT') THEN 'INSERT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'DELETE') THEN 'DELETE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRUNCATE') THEN 'TRUNCATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'REFERENCES') THEN 'REFERENCES' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRIGGER') THEN 'TRIGGER' ELSE NULL END\n" +
                "        ], ', ') ||\n" +
                "        ' ON TABLE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind IN ('r', 'v', 'm')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_table_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_table_privilege(?, c.oid, 'INSERT') OR\n" +
                "        has_table_privilege(?, c.oid, 'UPDATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'DELETE') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRUNCATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'REFERENCES') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRIGGER')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u5e8f\u5217\u6743\u9650\n" +
                "    SELECT \n" +
                "        6 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END\n" +
                "        ], ', ') ||\n" +
                "        ' ON SEQUENCE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind = 'S'  -- \u5e8f\u5217\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_sequence_privilege(?, c.oid, 'USAGE') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'UPDATE')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u51fd\u6570\u6743\u9650\n" +
                "    SELECT \n" +
                "        7 AS sort_order,\n" +
                "        'GRANT EXECUTE ON FUNCTION ' || \n" +
                "        quote_ident(n.nspname) || '.' || \n" +
                "        p.proname || '(' || \n" +
                "        pg_get_function_identity_arguments(p.oid) || \n" +
                "        ') TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_proc p\n" +
                "    JOIN pg_namespace n ON n.oid = p.pronamespace\n" +
                "    WHERE has_function_privilege(?, p.oid, 'EXECUTE')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- \u9ed8\u8ba4\u6743\u9650\n" +
                "    SELECT \n" +
                "        8 AS sort_order,\n" +
                "        'ALTER DEFAULT PRIVILEGES FOR ROLE ' || quote_ident(r.rolname) || \n" +
                "        ' IN SCHEMA ' || quote_ident(n.nspname) || \n" +
                "        ' GRANT ' || \n" +
                "        CASE a.defaclobjtype\n" +
                "            WHEN 'r' THEN 'SELECT, INSERT, UPDATE, DELETE, TRUNCATE, REFERENCES, TRIGGER ON TABLES'\n" +
                "            WHEN 'S' THEN 'USAGE, SELECT, UPDATE ON SEQUENCES'\n" +
                "            WHEN 'f' THEN 'EXECUTE ON FUNCTIONS'\n" +
                "            WHEN 'T' THEN 'USAGE ON TYPES'\n" +
                "            ELSE ''\n" +
                "        END ||\n" +
                "        ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_default_acl a\n" +
                "    JOIN pg_namespace n ON n.oid = a.defaclnamespace\n" +
                "    JOIN pg_roles r ON r.oid = a.defaclrole\n" +
                "    WHERE a.defaclacl::text LIKE '%' || ? || '%'\n" +
                "    AND n.nspname NOT LIKE 'pg_%'\n" +
                ") AS all_ddl;\n";
        // The statement is prepared inside try-with-resources, so it is closed on both the return
        // path and the error path.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // every placeholder takes the role name
            for (int i = 1; i <= 40; i++) {
                // The SQL has exactly 40 question marks across its eight branches, and all of them
                // take the same value. Adding or removing one in the SQL means changing this bound
                // too.
                pstmt.setString(i, roleName);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // Aggregation yields at most one row. If no branch matches, string_agg returns SQL
                // NULL, and getString passes that on as null.
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            log.error("\u89d2\u8272ddl\u67e5\u8be2\u5f02\u5e38:", e);
        }
        // Reached after a logged failure, or when no row comes back.
        return null;
    }


    /**
     * Mirrors getRoles, but keeps only login roles, and builds each "ddl" with getUserDdl.
     */
    @Override
    public List<HashMap<String, String>> getUsers(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        // The query is identical to the one in getRoles, so the two lists together cover every
        // role the filter keeps, with no overlap.
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT \n    rolname,\n    CASE \n        WHEN rolcanlogin THEN 'USER' \n        ELSE 'ROLE' \n    END AS type\nFROM pg_roles \nWHERE rolname NOT LIKE 'pg_%' \nAND rolname != 'postgres'\nORDER BY type, rolname;"); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1), type  = rs.getString(2);
                // Rows labelled ROLE are skipped, because login ability is what separates users
                // from roles here.
                if ("USER".equals(type)) {
                    HashMap<String, String> userInfo=new LinkedHashMap<>();
                    userInfo.put("name",name);
                    // The ordered map keeps "name" before "ddl" for any consumer that depends on
                    // iteration order.
                    userInfo.put("ddl",getUserDdl(connection,name));
                    result.add(userInfo);
                }
            }
        } catch (Exception e) {
            log.error("\u7528\u6237\u67e5\u8be2\u5f02\u5e38:", e);
        }
        // On a query error the list holds whatever users were collected before the failure, and
        // may be empty, but it is never null.
        return result;
    }

    /**
     * Shared by all instances; it only records failures of the DDL query.
     */

    /**
     * Returns the newline-joined DDL for the role called name, or null. Null means the query
     * failed, or that no statement at all was produced for that name. The connection is borrowed:
     * it is neither closed nor committed here.
     */
    private String getUserDdl(Connection connection, String name) {
        // Each branch of the UNION ALL emits one statement per row and tags it with a sort_order
        // from 1 to 8. string_agg then joins the statements with newlines in that order. Rows that
        // share a sort_order have no fixed order among them. The PASSWORD clause writes a constant
        // literal, never rolpassword itself. The database and schema branches use concat_ws, which
        // skips NULLs, so a role holding only CONNECT and TEMPORARY on database d gives "GRANT
        // CONNECT, TEMPORARY ON DATABASE d TO role;". Branch 2 lists the members of this role: if
        // app has member bob, it gives "GRANT app TO bob;".
        String sql = "SELECT string_agg(ddl_statement, E'\\n' ORDER BY sort_order) AS role_ddl\n" +
                "FROM (\n" +
                "    -- 角色创建语句\n" +
                "    SELECT \n" +
                "        1 AS sort_order,\n" +
                "        'CREATE ROLE ' || quote_ident(rolname) || \n" +
                "        CASE WHEN rolcanlogin THEN ' WITH LOGIN' ELSE ' WITH NOLOGIN' END ||\n" +
                "        CASE WHEN rolpassword IS NOT NULL THEN ' PASSWORD ' || quote_literal('<password>') ELSE '' END ||\n" +
                "        CASE WHEN rolsuper THEN ' SUPERUSER' ELSE '' END ||\n" +
                "        CASE WHEN rolinherit THEN ' INHERIT' ELSE ' NOINHERIT' END ||\n" +
                "        CASE WHEN rolcreaterole THEN ' CREATEROLE' ELSE '' END ||\n" +
                "        CASE WHEN rolcreatedb THEN ' CREATEDB' ELSE '' END ||\n" +
                "        CASE WHEN rolreplication THEN ' REPLICATION' ELSE '' END ||\n" +
                "        CASE WHEN rolbypassrls THEN ' BYPASSRLS' ELSE '' END ||\n" +
                "        CASE WHEN rolconnlimit > -1 THEN ' CONNECTION LIMIT ' || rolconnlimit ELSE '' END ||\n" +
                "        CASE WHEN rolvaliduntil IS NOT NULL THEN ' VALID UNTIL ' || quote_literal(rolvaliduntil) ELSE '' END || ';'\n" +
                "        AS ddl_statement\n" +
                "    FROM pg_roles \n" +
                "    WHERE rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 角色成员关系\n" +
                "    SELECT \n" +
                "        2 AS sort_order,\n" +
                "        'GRANT ' || quote_ident(r.rolname) || ' TO ' || quote_ident(m.rolname) || \n" +
                "        CASE WHEN am.admin_option THEN ' WITH ADMIN OPTION' ELSE '' END || ';' AS ddl_statement\n" +
                "    FROM pg_auth_members am\n" +
                "    JOIN pg_roles r ON r.oid = am.roleid\n" +
                "    JOIN pg_roles m ON m.oid = am.member\n" +
                "    WHERE r.rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 数据库权限（修正版）\n" +
                "    SELECT \n" +
                "        3 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CONNECT') THEN 'CONNECT' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'TEMPORARY') THEN 'TEMPORARY' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON DATABASE ' || quote_ident(datname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_database\n" +
                "    WHERE has_database_privilege(?, oid, 'CREATE') \n" +
                "       OR has_database_privilege(?, oid, 'CONNECT')\n" +
                "       OR has_database_privilege(?, oid, 'TEMPORARY')\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 模式权限（同样需要修正）\n" +
                "    SELECT \n" +
                "        4 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON SCHEMA ' || quote_ident(nspname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_namespace\n" +
                "    WHERE (has_schema_privilege(?, oid, 'USAGE') \n" +
                "       OR has_schema_privilege(?, oid, 'CREATE'))\n" +
                "    AND nspname NOT LIKE 'pg_%' \n" +
                "    AND nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 表权限（使用权限函数）\n" +
                "    SELECT \n" +
                "        5 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'INSERT') THEN 'INSERT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'DELETE') THEN 'DELETE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRUNCATE') THEN 'TRUNCATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'REFERENCES') THEN 'REFERENCES' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRIGGER') THEN 'TRIGGER' ELSE NULL END\n" +
                "        ], ', ') ||\n" +
                "        ' ON TABLE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind IN ('r', 'v', 'm')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_table_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_table_privilege(?, c.oid, 'INSERT') OR\n" +
                "        has_table_privilege(?, c.oid, 'UPDATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'DELETE') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRUNCATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'REFERENCES') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRIGGER')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 序列权限\n" +
                "    SELECT \n" +
                "        6 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END\n" +
                "        ], ', ') ||\n" +
                "        ' ON SEQUENCE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind = 'S'  -- 序列\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_sequence_privilege(?, c.oid, 'USAGE') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'UPDATE')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 函数权限\n" +
                "    SELECT \n" +
                "        7 AS sort_order,\n" +
                "        'GRANT EXECUTE ON FUNCTION ' || \n" +
                "        quote_ident(n.nspname) || '.' || \n" +
                "        p.proname || '(' || \n" +
                "        pg_get_function_identity_arguments(p.oid) || \n" +
                "        ') TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_proc p\n" +
                "    JOIN pg_namespace n ON n.oid = p.pronamespace\n" +
                "    WHERE has_function_privilege(?, p.oid, 'EXECUTE')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 默认权限\n" +
                "    SELECT \n" +
                "        8 AS sort_order,\n" +
                "        'ALTER DEFAULT PRIVILEGES FOR ROLE ' || quote_ident(r.rolname) || \n" +
                "        ' IN SCHEMA ' || quote_ident(n.nspname) || \n" +
                "        ' GRANT ' || \n" +
                "        CASE a.defaclobjtype\n" +
                "            WHEN 'r' THEN 'SELECT, INSERT, UPDATE, DELETE, TRUNCATE, REFERENCES, TRIGGER ON TABLES'\n" +
                "            WHEN 'S' THEN 'USAGE, SELECT, UPDATE ON SEQUENCES'\n" +
                "            WHEN 'f' THEN 'EXECUTE ON FUNCTIONS'\n" +
                "            WHEN 'T' THEN 'USAGE ON TYPES'\n" +
                "            ELSE ''\n" +
                "        END ||\n" +
                "        ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_default_acl a\n" +
                "    JOIN pg_namespace n ON n.oid = a.defaclnamespace\n" +
                "    JOIN pg_roles r ON r.oid = a.defaclrole\n" +
                "    WHERE a.defaclacl::text LIKE '%' || ? || '%'\n" +
                "    AND n.nspname NOT LIKE 'pg_%'\n" +
                ") AS all_ddl;\n";
        // Try-with-resources closes the statement on every path, including the early return inside
        // it.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // 为所有替换位置设置用户名
            for (int i = 1; i <= 5 * 8; i++) {
                // The query has exactly 40 placeholders, and every one of them takes the same role
                // name. The counts per branch are 1, 1, 7, 5, 15, 7, 2 and 2, in sort_order order.
                // Adding or removing a ? in the SQL means changing the bound 5 * 8 to match. If
                // the bound is lower, some placeholders stay unbound and execution fails. If it is
                // higher, setString raises an error for the index that is out of range.
                pstmt.setString(i, name);
            }
            // Any error in preparing, binding or executing reaches the catch below. That includes
            // a name that is not an existing role, because the has_*_privilege functions raise an
            // error in that case.
            try (ResultSet rs = pstmt.executeQuery()) {
                // An aggregate with no GROUP BY always returns exactly one row, so this branch is
                // taken whenever the query succeeds. The check still guards against an empty
                // result.
                if (rs.next()) {
                    // string_agg yields NULL when no branch produced a row, so this can return
                    // null even when the query succeeded.
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            // Every exception is caught here, not only SQLException. It is logged with its stack
            // trace and then swallowed, so no error ever reaches the caller.
            log.error("用户ddl查询异常:", e);
        }
        // Reached only after an exception, or if the result had no row. In both cases the caller
        // sees null, the same value it gets when the role produced no statements.
        return null;
    }
}
