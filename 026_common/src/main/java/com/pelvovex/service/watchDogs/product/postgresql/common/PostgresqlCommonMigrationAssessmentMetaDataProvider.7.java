/*
 * Reads table statistics and schema metadata from a PostgreSQL catalog and returns them keyed by
 * schema or by "schema.table", for use in migration assessment. Every bulk method splits the
 * requested schema list into batches, escapes each name into a quoted IN-list, runs one query per
 * batch and merges the rows into a single map. The four key and index methods share one private
 * batching helper. That helper reads each row by position as schema, table, name and DDL, so any
 * query passed to it must return its columns in that order. A failing batch is logged and skipped,
 * so callers get the rows of the other batches rather than an exception, with the exceptions noted
 * below.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresqlCommonMigrationAssessmentMetaDataProvider
        extends AbstractCommonProvider
        implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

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
            // is joined to pg_class by name and namespace text to get relkind.
            String sql = String.format("SELECT schemaname AS TABLE_SCHEMA, tablename AS TABLE_NAME, " +
                            "CASE WHEN c.relkind = 'p' THEN " +
                            "    (SELECT SUM(pg_total_relation_size(quote_ident(pt.schemaname)||'.'||quote_ident(pt.tablename))) " +
                            "     FROM pg_tables pt " +
                            "     JOIN pg_inherits i ON pt.tablename = i.inhrelid::regclass::text " +
                            "     JOIN pg_class pc ON i.inhparent = pc.oid " +
                            "     WHERE pc.oid = c.oid AND pt.schemaname = t.schemaname) " +
                            "ELSE pg_total_relation_size(quote_ident(schemaname)||'.'||quote_ident(tablename)) END AS TABLE_SIZE " +
                            "FROM pg_tables t " +
                            "JOIN pg_class c ON t.tablename = c.relname AND t.schemaname = c.relnamespace::regnamespace::text " +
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
                        "JOIN information_schema.constraint_column_usage ccu " +
                        "    ON tc.constraint_name = ccu.constraint_name " +
                        "JOIN information_schema.referential_constraints rc " +
                        "    ON tc.constraint_name = rc.constraint_name " +
                        "    AND tc.table_schema = rc.constraint_schema " +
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
                        "       ' (' || string_agg(a.attname, ', ') || ');' AS index_ddl " +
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
        String schemaList = String.join("','", schemaNames.stream()
                .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
        schemaList = "'" + schemaList + "'";
        // String.format fills the %s in the caller's query with the escaped list, for example
        // 's1','s2'.
        String sql = String.format(querySql, schemaList);

        // A failure is logged and an empty or partial map is returned for this batch, so the
        // caller simply gets no entries for these schemas.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    String name = rs.getString(3);
                    String ddl = rs.getString(4);

                    HashMap<String, String> temp = new HashMap<>();
                    temp.put("schema", schema);
                    temp.put("table", table);
                    temp.put("name", name);
                    temp.put("ddl", ddl);

                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(temp);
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
        String schemaList = String.join("','", schemaNames.stream()
                .map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.toList()));
        schemaList = "'" + schemaList + "'";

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
            schemaList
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
}
