/*
 * Reads Oracle data dictionary metadata for migration assessment, with one method per kind of
 * object, each taking a live JDBC Connection and a list of schema owners. Every batch method cuts
 * the owner list into fixed-size groups and turns each group into a quoted IN list with single
 * quotes doubled. It then runs one dictionary query per group and folds the rows into a map or
 * list. Results are keyed either by "schema.table" or by schema, so table rows, sizes and column
 * JSON line up on the same key. A failed query is logged and skips only its group, so callers get
 * partial results instead of an exception.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract, so only a concrete subclass can be created. Every method here uses the
 * caller's Connection and closes only its own statements and result sets, never the connection.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Upper-case type names that checkBigColumn counts as large columns; the match is exact, so a
     * type written with a suffix or parameters would not be counted.
     */
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList("CLOB", "NCLOB", "BLOB");

    /**
     * Returns one map per table with keys schemaName, tableName, invalid and ddl. Tables whose DDL
     * lookup throws are left out, and an empty or null-free owner list gives an empty result.
     */
    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList) {
        List<HashMap<String, String>> allTableDdls = new ArrayList<>();

        // 分批处理schema列表
        int batchSize = 5;
        // Owners are queried five at a time; for 12 owners the slices are [0,5), [5,10) and
        // [10,12), and the last one is shortened by Math.min.
        for (int i = 0; i < schemaList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            // 单引号转义后拼接为IN列表
            String schemaNames = batchSchemas.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            schemaNames = "\'" + schemaNames + "\'";

            // The LEFT JOIN keeps tables that have no matching ALL_OBJECTS row, and for those the
            // STATUS column comes back null.
            String sql = String.format("SELECT a.owner, a.TABLE_NAME, b.STATUS  FROM all_tables a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.TABLE_NAME = b.OBJECT_NAME  WHERE a.owner IN (%s) ", schemaNames);

            try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
                List<HashMap<String, String>> tableInfos = new ArrayList<>();
                while (rs.next()) {
                    HashMap<String, String> tableInfo = new HashMap<>();
                    tableInfo.put("schemaName", rs.getString(1));
                    tableInfo.put("tableName", rs.getString(2));
                    // The "invalid" entry holds the raw STATUS value from ALL_OBJECTS, or null
                    // when the join found no row.
                    tableInfo.put("invalid", rs.getString(3));
                    tableInfos.add(tableInfo);
                }

                // With a step of 1, each sub-list holds a single table, so the parallel stream
                // works on one element at a time and results are appended in query order.
                int parallelBatchSize = 1;
                for (int j = 0; j < tableInfos.size(); j += parallelBatchSize) {
                    int endBatchIndex = Math.min(j + parallelBatchSize, tableInfos.size());
                    List<HashMap<String, String>> parallelBatch = tableInfos.subList(j, endBatchIndex);

                    List<HashMap<String, String>> batchResults = parallelBatch
                            .parallelStream()
                            .map(tableInfo -> {
                                try {
                                    // Each tableInfo map is changed in place to add "ddl", and it
                                    // is the same object that ends up in the result list.
                                    String ddl = queryDDL(connection, "TABLE", tableInfo.get("tableName"), tableInfo.get("schemaName"));
                                    tableInfo.put("ddl", ddl);
                                    return tableInfo;
                                } catch (Exception e) {
                                    log.warn("获取表 {}.{} DDL异常", tableInfo.get("schemaName"), tableInfo.get("tableName"), e);
                                    // An empty map here is a marker that the filter below drops,
                                    // so a failed table is missing from the output instead of
                                    // appearing without DDL.
                                    return new HashMap<String, String>();
                                }
                            })
                            .filter(result -> !result.isEmpty())
                            .collect(Collectors.toList());

                    allTableDdls.addAll(batchResults);
                }

            } catch (SQLException e) {
                // Only the owner lookup for this group is lost; later groups still run and rows
                // already added are kept.
                log.error("批量查询表名异常:", e);
            }
        }

        return allTableDdls;
    }

    /**
     * Maps "schema.table" to the num_rows statistic from all_tables. Groups of 100 owners are used
     * because each query returns only three small columns.
     */
    @Override
    public Map<String, Long> getTableRowsBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, Long> result = new HashMap<>();

        // 分批处理schema列表
        int batchSize = 100;
        for (int i = 0; i < schemaList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            String schemaNames = batchSchemas.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            schemaNames = "\'" + schemaNames + "\'";

            String sql = String.format("SELECT owner, table_name, num_rows FROM all_tables WHERE owner IN (%s)", schemaNames);

            try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    // JDBC getLong returns 0 for SQL NULL, so a table with no gathered statistics
                    // reports 0 rows rather than being skipped.
                    Long rows = rs.getLong(3);
                    // A key that shows up again, for example because an owner appears twice in the
                    // input, overwrites the earlier value.
                    result.put(schema + "." + table, rows);
                }
            } catch (Exception e) {
                log.error("批量查询tableRows异常:", e);
            }
        }
        return result;
    }

    /**
     * Maps "schema.table" to allocated bytes, read from dba_segments instead of the all_ views
     * used elsewhere.
     */
    @Override
    public Map<String, Long> getTableSizesBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, Long> result = new HashMap<>();

        // 分批处理schema列表
        int batchSize = 100;
        for (int i = 0; i < schemaList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            String schemaNames = batchSchemas.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            schemaNames = "\'" + schemaNames + "\'";

            // SUM with GROUP BY merges every TABLE segment of one owner and name into a single
            // total, so each key is written once per group.
            String sql = String.format("SELECT owner AS TABLE_SCHEMA, segment_name AS TABLE_NAME, SUM(bytes) AS TABLE_SIZE FROM dba_segments WHERE owner IN (%s) AND segment_type = 'TABLE' GROUP BY owner, segment_name", schemaNames);

            try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    Long size = rs.getLong(3);
                    result.put(schema + "." + table, size);
                }
            } catch (Exception e) {
                log.error("批量查询tableSizes异常:", e);
            }
        }
        return result;
    }

    /**
     * Maps "schema.table" to a JSON array of that table's columns, built through
     * ColumnMetaDataPojo and fastjson.
     */
    @Override
    public Map<String, String> getColumnInfosBatchBySchemas(Connection connection, List<String> schemaList) {
        Map<String, String> result = new HashMap<>();

        // 分批处理schema列表
        int batchSize = 100;
        for (int i = 0; i < schemaList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);
            String schemaNames = batchSchemas.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            schemaNames = "\'" + schemaNames + "\'";

            // The aliases and the NULL placeholder columns give the result set a fixed column
            // layout for getColumnMetaDataPojoList. ORDER BY column_id puts each table's columns
            // in their defined order.
            String sql = String.format("SELECT owner as tableSchema, table_name as tableName, column_name as columnName, column_id as ordinalPosition, data_default as columnDefault, nullable as isNullable, data_type as dataType, data_length as characterMaximumLength, data_length as characterOctetLength, data_precision as numericPrecision, data_scale as numericScale, character_set_name as characterSetName, NULL as collationName, data_type as columnType, NULL as columnKey, NULL as extra, NULL as columnComment FROM all_tab_columns WHERE owner IN (%s) ORDER BY owner, table_name, column_id", schemaNames);

            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // This ResultSet is not named in the try header, so only closing the statement
                // releases it.
                ResultSet rs = ps.executeQuery();

                List<ColumnMetaDataPojo> columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 2);

                // groupingBy with a list collector keeps encounter order, so each table's list
                // stays in column_id order from the query.
                Map<String, Map<String, List<ColumnMetaDataPojo>>> groupedData = columnList.stream().collect(Collectors.groupingBy(ColumnMetaDataPojo::getTableSchema, Collectors.groupingBy(ColumnMetaDataPojo::getTableName)));

                for (Map.Entry<String, Map<String, List<ColumnMetaDataPojo>>> schemaEntry : groupedData.entrySet()) {
                    String schema = schemaEntry.getKey();
                    for (Map.Entry<String, List<ColumnMetaDataPojo>> tableEntry : schemaEntry.getValue().entrySet()) {
                        String table = tableEntry.getKey();
                        List<ColumnMetaDataPojo> columns = tableEntry.getValue();
                        // A table appears in only one owner group, so each key is normally written
                        // once; the value is the serialized column list.
                        result.put(schema + "." + table, JSONObject.toJSONString(columns));
                    }
                }
            } catch (SQLException e) {
                log.error("批量查询columnInfos异常:", e);
            }
        }
        return result;
    }

    /**
     * Primary keys, constraint_type 'P'. The DDL text is produced inside the query by
     * DBMS_METADATA.GET_DDL and read as a CLOB by the shared helper.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(Connection connection, List<String> schemaNames) {
        String querySql = "SELECT TABLE_NAME, a.owner, CONSTRAINT_NAME, b.STATUS,  DBMS_METADATA.GET_DDL('CONSTRAINT', CONSTRAINT_NAME, a.owner) AS DDL FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'P' AND a.owner IN (%s)";
        return getConstraintBySchemas(connection, schemaNames, querySql, "Primary Keys");
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(Connection connection, List<String> schemaNames) {
        String querySql = "SELECT TABLE_NAME, a.owner, CONSTRAINT_NAME, b.STATUS, DBMS_METADATA.GET_DDL('CONSTRAINT', CONSTRAINT_NAME, a.owner) AS DDL   FROM all_constraints a  LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'U' AND a.owner IN (%s) ";
        return getConstraintBySchemas(connection, schemaNames, querySql, "Unique Keys");
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(Connection connection, List<String> schemaNames) {
        // Foreign keys use the REF_CONSTRAINT object type for GET_DDL; the other constraint
        // queries pass CONSTRAINT.
        String querySql = "SELECT TABLE_NAME, a.owner, CONSTRAINT_NAME, b.STATUS, DBMS_METADATA.GET_DDL('REF_CONSTRAINT', CONSTRAINT_NAME, a.owner) AS DDL FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'R' AND a.owner IN (%s) ";
        return getConstraintBySchemas(connection, schemaNames, querySql, "Foreign Keys");
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getIndexesBySchemas(Connection connection, List<String> schemaNames) {
        // Indexes are read from ALL_INDEXES but go through the same helper, so they use its table,
        // owner, name, status and DDL column order.
        String querySql = "SELECT a.TABLE_NAME, a.owner, a.INDEX_NAME, b.STATUS, DBMS_METADATA.GET_DDL('INDEX', a.INDEX_NAME, a.owner) AS DDL  FROM ALL_INDEXES a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.INDEX_NAME = b.OBJECT_NAME WHERE a.OWNER IN (%s) ";
        return getConstraintBySchemas(connection, schemaNames, querySql, "Indexes");
    }

    /**
     * 通用表级约束查询方法
     *
     * @param connection  数据库连接
     * @param schemaNames schema名称列表
     * @param querySql    查询SQL模板
     * @param queryType   查询类型（用于日志）
     * @return Map<schema, List<HashMap<String, String>>>
     */
    private Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaNames, String querySql, String queryType) {
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();

        // This guard returns an empty map for a null or empty list; the first four public methods
        // call size() directly and need a non-null list.
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result;
        }

        // 分批处理
        int batchSize = 5;
        for (int i = 0; i < schemaNames.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaNames.size());
            List<String> batchSchemas = schemaNames.subList(i, endIndex);
            String schemaList = batchSchemas.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            schemaList = "\'" + schemaList + "\'";

            // querySql must contain exactly one %s, which is replaced by the quoted IN list.
            String sql = String.format(querySql, schemaList);

            try (PreparedStatement pstmt = connection.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> key = new LinkedHashMap<>();
                    String table = rs.getString(1);
                    String schema = rs.getString(2);
                    String name = rs.getString(3);
                    String invalid = rs.getString(4);
                    // DDL is read by column label, while the other four values are read by
                    // position 1 to 4, so every query passed in must keep that order.
                    Clob clob = rs.getClob("DDL");
                    // getSubString uses 1-based positions, so (1, length) copies the whole CLOB; a
                    // null CLOB becomes an empty string.
                    String ddl = clob != null ? clob.getSubString(1, (int) clob.length()) : "";
                    key.put("schema", schema);
                    key.put("table", table);
                    key.put("name", name);
                    key.put("ddl", ddl);
                    key.put("invalid", invalid);
                    // Rows are grouped under the owner from column 2, and a list is created the
                    // first time an owner is seen.
                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(key);
                }
            } catch (SQLException e) {
                log.error("批量查询{}异常:", queryType, e);
            }
        }
        return result;
    }

    /**
     * Column comments grouped by owner, fetched in groups of five owners through getCommentsBatch.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getCommentsBySchemas(Connection connection, List<String> schemaNames) {
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();

        if (schemaNames == null || schemaNames.isEmpty()) {
            return result;
        }

        // 分批处理
        int batchSize = 5;
        // Groups are disjoint slices of the input, so lists concatenate only when an owner is
        // repeated in the input; its comments then appear twice.
        for (int i = 0; i < schemaNames.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaNames.size());
            List<String> batchSchemas = schemaNames.subList(i, endIndex);

            // 批量获取该批schema的所有注释
            Map<String, List<HashMap<String, String>>> batchResult = getCommentsBatch(connection, batchSchemas);

            // 合并结果
            batchResult.forEach((schema, comments) -> result.computeIfAbsent(schema, k -> new ArrayList<>()).addAll(comments));
        }

        return result;
    }

    /**
     * 批量获取列注释信息
     *
     * @param connection  数据库连接
     * @param schemaNames schema名称列表
     * @return Map<schema, List<HashMap<String, String>>>
     */
    private Map<String, List<HashMap<String, String>>> getCommentsBatch(Connection connection, List<String> schemaNames) {
        // Runs one query for all owners given, with no batching of its own, and returns entries
        // shaped like the constraint entries: schema, table, name and ddl.
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();

        String schemaList = schemaNames.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
        schemaList = "\'" + schemaList + "\'";

        // Rows with a NULL comment are filtered out in SQL, so only columns that actually carry a
        // comment produce a statement.
        String sql = String.format("SELECT OWNER, TABLE_NAME, COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER IN (%s) AND COMMENTS IS NOT NULL", schemaList);

        try (PreparedStatement pstmt = connection.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                HashMap<String, String> comment = new LinkedHashMap<>();
                String schema = rs.getString(1);
                String table = rs.getString(2);
                String column = rs.getString(3);
                String columnComment = rs.getString(4);
                comment.put("schema", schema);
                comment.put("table", table);
                // name is "table.column", which keeps columns of the same table apart inside one
                // owner's list.
                comment.put("name", table + "." + column);
                // Builds a COMMENT ON COLUMN statement with each identifier double-quoted and the
                // text passed through escapeSQL. For owner S, table T, column C and comment x this
                // gives COMMENT ON COLUMN "S"."T"."C" IS 'x'.
                comment.put("ddl", String.format("COMMENT ON COLUMN \"%s\".\"%s\".\"%s\" IS '%s'", schema, table, column, escapeSQL(columnComment)));

                result.computeIfAbsent(schema, k -> new ArrayList<>()).add(comment);
            }
        } catch (Exception e) {
            // Any failure leaves the rows already collected in the result, so a partly read group
            // is still returned.
            log.error("批量获取列注释信息异常:", e);
        }

        return result;
    }

    /**
     * Takes the column JSON produced by getColumnInfosBatchBySchemas and lists the columns whose
     * type is in BIG_COLUMN_TYPE.
     */
    @Override
    public String checkBigColumn(String srcField) {
        List<String> stringList = new ArrayList<>();
        List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
        // Null or empty parsed input returns the join of an empty list, which is an empty string.
        if (pojos == null || pojos.isEmpty()) return Joiner.on(",").join(stringList);
        for (ColumnMetaDataPojo pojo : pojos) {
            // The check upper-cases the type only for comparison, so "clob" matches CLOB.
            if (BIG_COLUMN_TYPE.contains(pojo.getDataType().toUpperCase())) {
                // The type keeps its original case in the output; columns DOC of type clob and IMG
                // of type BLOB give "DOC(clob),IMG(BLOB)".
                stringList.add(pojo.getColumnName() + "(" + pojo.getDataType() + ")");
            }
        }
        return Joiner.on(",").join(stringList);
    }
}
