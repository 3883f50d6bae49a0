/*
 * Reads catalog metadata from a Xugu database over JDBC and turns it into migration-assessment
 * records, DDL strings, object counts and a rule-based difficulty and man-day estimate. Most
 * catalog queries filter by numeric schema id, so methods first turn schema names into ids with
 * getSchemaIdMap, then bind those ids into IN lists whose placeholder count equals the map size.
 * Query failures are mostly logged, and the method returns whatever it has gathered.
 * getSchemaIdMap and the table and column object lookups are the exceptions: they rethrow as
 * RuntimeException. getDifficultyMigration scores each MigrationTmp from the score tables and the
 * per-DDL calculators, caps totals per type, converts units to man-days and derives a level
 * string. getUsers and getRoles read each grantee's ACL rows, resolve them with
 * PermissionResolver, fetch referenced objects through queryObjectInfos and render grants with
 * PermissionSqlGenerator.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.pelvovex.parser.Parsing;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.model.ColumnInfo;
import com.pelvovex.service.watchDogs.data.model.DifficultyCalculationResult;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonMigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.service.horse.core.PermissionResolver;
import com.pelvovex.service.watchDogs.service.horse.core.PermissionSqlGenerator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Xugu-specific provider built on the common assessment provider. Several overrides return fixed
 * empty values or zero, so callers get no per-table DDL, per-table row or size, function, event or
 * max-connection data from this class.
 */
public class Xugu11MigrationAssessmentMetaDataProvider extends XuguCommonMigrationAssessmentMetaDataProvider{
    private static final Logger log = LoggerFactory.getLogger(Xugu11MigrationAssessmentMetaDataProvider.class);

    /**
     * 各对象类型的单个对象迁移分值
     */
    public static final Map<String, Double> OBJECT_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            // Units added per object in getDifficultyMigration for INDEX, TABLE and the default
            // branch. For example, 50 TABLE objects add 50 × 0.1 = 5.0 units and a SEQUENCE adds
            // 0.1. TRIGGER, PROCEDURE and VIEW take their units from the DDL calculators, and
            // FUNCTION objects add nothing.
            put("FUNCTION", 1.0);
            put("INDEX", 0.1);
            put("CHECK", 0.1);
            put("PROCEDURE", 1.0);
            put("SEQUENCE", 0.1);
            put("TABLE", 0.1);
            put("PARTITION_TABLE", 0.1);
            put("TRIGGER", 1.0);
            put("VIEW", 1.0);
            put("SYNONYM", 0.1);
            put("QUERY", 0.2);
        }
    });

    /**
     * 各对象类型的分值上限
     */
    public static final Map<String, Integer> MAX_SCORE = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        {
            // Ceilings on a type's summed units, applied after all objects are scored. For
            // example, 7,000 tables sum to 700.0 units, and the 28.0 above the TABLE ceiling of
            // 672 is subtracted. Types missing from this map are never capped.
            put("INDEX", 288);
            put("SEQUENCE", 288);
            put("TABLE", 672);
            put("PARTITION_TABLE", 480);
            put("GLOBAL TEMPORARY TABLE", 288);
            put("SYNONYM", 192);
        }
    });

    /**
     * Number of schema names sent per query by the batch methods. A list of 250 names runs as
     * slices of 100, 100 and 50.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Type names that checkBigColumn reports. The column type is upper-cased before the lookup, so
     * 'text' and 'TEXT' both match while the entries themselves must stay upper-case.
     */
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList("CLOB", "BLOB", "TEXT");

    /**
     * 未覆盖语法特性的分值
     */
    private static final Map<String, Double> UNCOVERED_XUGUDB_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            // Weights multiplied by each feature's match count in the three DDL calculators. A key
            // adds to the score only when the calculator stored a count under the identical string
            // in costDetails. For example, two COUNT(DISTINCT ...) uses add 2 × 2.0 = 4.0 and one
            // JSON_VALUE( call adds 2.0.
            put("ARRAY_AGG_DISTINCT", 1.0);
            put("SOUNDS LIKE", 1.0);
            put("CHARACTER SET", 1.0);
            put("COUNT(DISTINCT)", 2.0);
            put("MATCH", 2.0);
            put("JSON FUNCTION", 2.0);
            put("LOCK", 2.0);
            put("@VAR", 0.1);
        }
    });

    /**
     * 需要额外计分的特有函数
     */
    private static final String[] XUGUDB_SPECIFIC_FUNCTIONS = {"AES_DECRYPT", "AES_ENCRYPT", "ASYMMETRIC_DECRYPT",
            "ASYMMETRIC_DERIVE", "ASYMMETRIC_ENCRYPT", "ASYMMETRIC_SIGN", "ASYMMETRIC_VERIFY",
            "CREATE_ASYMMETRIC_PRIV_KEY", "CREATE_ASYMMETRIC_PUB_KEY", "CREATE_DH_PARAMETERS", "CREATE_DIGEST",
            "DECODE", "DES_DECRYPT", "DES_ENCRYPT", "ENCODE", "ENCRYPT", "SHA1", "SHA2", "COLLATION", "COMPRESS",
            "CONVERT", "DEFAULT", "FOUND_ROWS", "GTID_SUBSET", "GTID_SUBTRACT", "INET6_ATON", "INET6_NTOA", "INTERVAL",
            "IS_FREE_LOCK", "IS_IPV4_COMPAT", "IS_IPV4_MAPPED", "ISEMPTY", "LAST_INSERT_ID", "LOAD_FILE",
            "MASTER_POS_WAIT", "MATCH", "OLD_PASSWORD", "PERIOD_ADD", "PERIOD_DIFF", "RANDOM_BYTES", "ROW_COUNT",
            "SQL_THREAD_WAIT_AFTER_GTIDS", "WAIT_UNTIL_SQL_THREAD_AFTER_GTIDS", "UNCOMPRESS", "UNCOMPRESSED_LENGTH",
            "UPDATEXML", "UUID_SHORT", "VALIDATE_PASSWORD_STRENGTH", "WEIGHT_STRING"};

    /**
     * 构造方法
     *
     * @param factoryProvider 工厂提供者
     */
    protected Xugu11MigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * 查询schema名称与schemaId的映射，只保留传入列表中存在的schema
     *
     * @param connection 数据库连接
     * @param schemaList schema名称列表
     * @return schema名称与schemaId的映射
     */
    private static @NonNull HashMap<String, Long> getSchemaIdMap(Connection connection, List<String> schemaList) {
        // Reads every row of DBA_SCHEMAS, then keeps only the requested names. A name missing from
        // the catalog is dropped without error, and repeated names collapse to one entry. Callers
        // size their IN placeholders from this map and bind values() in the same iteration, so the
        // placeholder count and the bound ids always line up.
        HashMap<String, Long> allSchemas = new HashMap<>();
        String schemaListSql = "SELECT schema_name, schema_id FROM DBA_SCHEMAS";
        try (PreparedStatement st = connection.prepareStatement(schemaListSql)) {
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    allSchemas.put(rs.getString("schema_name"), rs.getLong("schema_id"));
                }
            }
        } catch (SQLException e) {
            // This failure is rethrown, unlike most queries in this class. Every caller that
            // begins with this lookup therefore aborts when DBA_SCHEMAS cannot be read, instead of
            // returning partial data.
            log.error("schema信息查询异常:", e);
            throw new RuntimeException("查询schema信息失败", e);
        }
        HashMap<String, Long> schemaIdMap = new HashMap<>();
        // Matching is an exact, case-sensitive HashMap key lookup, so 'abc' does not find a schema
        // stored as 'ABC'.
        for (String schemaName : schemaList) {
            if (allSchemas.containsKey(schemaName)) {
                schemaIdMap.put(schemaName, allSchemas.get(schemaName));
            }
        }
        return schemaIdMap;
    }

    /**
     * schema信息（占用空间、字符集、排序规则）
     *
     * @param connection   connection
     * @param assessmentId 评估ID
     * @param schemaList   schema列表
     * @param databaseName 数据库名
     * @return data
     */
    public List<MigrationAssessmentInfo> getSchemaInfo(Connection connection, Long assessmentId, List<String> schemaList, String databaseName) {
        // Returns one record per requested schema name with occupied space, character set and
        // collation. A null or empty list returns an empty list before any query runs.
        List<MigrationAssessmentInfo> migrationAssessmentInfoList = new ArrayList<>();
        if (schemaList == null || schemaList.isEmpty()) {
            return migrationAssessmentInfoList;
        }
        HashMap<String, Long> occupiesSpaceMap = new HashMap<>();
        HashMap<String, String> charsetMap = new HashMap<>();
        HashMap<String, String> collationMap = new HashMap<>();
        // Seeding each requested name with null guarantees a record even for a schema absent from
        // DBA_SCHEMAS. Such a record keeps a null size, because the size query below runs only for
        // resolved ids.
        schemaList.forEach(schema -> occupiesSpaceMap.put(schema, null));
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        schemaIdMap.forEach((schemaName, schemaId) -> {
            // Counts the SYS_STORES rows that belong to the schema's tables and multiplies by 8 in
            // SQL; the Java side then multiplies by 1024 × 1024. For example, 10 store rows give
            // 80 from SQL, stored as 83,886,080.
            String schemaOccupiesSpaceSql = "SELECT count(*)*8 AS db_size\n" +
                    "FROM SYS_STORES ss\n" +
                    "LEFT JOIN \n" +
                    "(\n" +
                    "    SELECT GSTO_NO, OBJ_ID, TABLE_NAME, SCHEMA_NAME \n" +
                    "    FROM SYS_GSTORES sg \n" +
                    "    LEFT JOIN \n" +
                    "    (\n" +
                    "        SELECT DISTINCT t.TABLE_ID, t.table_name, s.schema_name\n" +
                    "        FROM sys_tables t\n" +
                    "        JOIN sys_schemas s ON t.schema_id = s.schema_id\n" +
                    "        AND s.db_id = s.db_id\n" +
                    "        WHERE schema_id = ?\n" +
                    "\n" +
                    "    ) a\n" +
                    "    ON sg.OBJ_ID = a.TABLE_ID\n" +
                    ") b\n" +
                    "ON ss.GSTO_NO = b.GSTO_NO\n" +
                    "WHERE table_name IS NOT NULL ";
            try (PreparedStatement st = connection.prepareStatement(schemaOccupiesSpaceSql)) {
                st.setLong(1, schemaId);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        occupiesSpaceMap.put(schemaName, rs.getLong("db_size") * 1024L * 1024L);
                    }
                }
            } catch (SQLException e) {
                // A failure for one schema is only logged and leaves its size null. The forEach
                // then continues with the next schema id.
                log.error("schema占用信息查询异常:", e);
            }
        });

        // The character set is read from the database row, not per schema, so every requested
        // schema receives the same charset and collation.
        String charsetSetSql = "SELECT * FROM DBA_DATABASES WHERE DB_NAME = ?";
        try (PreparedStatement st = connection.prepareStatement(charsetSetSql)) {
            st.setString(1, databaseName);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String charsetValue = rs.getString("char_set");
                    String charset = null;
                    String collation = null;
                    // 字符集格式为“字符集.排序规则”
                    if (charsetValue != null && charsetValue.contains(".")) {
                        // Splitting with a limit of 2 keeps everything after the first dot as the
                        // collation: 'A.B.C' gives charset 'A' and collation 'B.C'. A value
                        // without a dot becomes the charset, and the collation stays null.
                        String[] parts = charsetValue.split("\\.", 2);
                        charset = parts[0].trim();
                        if (parts.length > 1) {
                            collation = parts[1].trim();
                        }
                    } else {
                        charset = charsetValue;
                    }
                    for (String schemaName : schemaList) {
                        charsetMap.put(schemaName, charset);
                        collationMap.put(schemaName, collation);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("schema字符集查询异常:", e);
        }

        // Iterates the seeded map, so the output follows HashMap order rather than the order of
        // schemaList. Callers must match records by schemaName, not by position.
        occupiesSpaceMap.forEach((schema, size) -> {
            MigrationAssessmentInfo migrationAssessmentInfo = new MigrationAssessmentInfo();
            migrationAssessmentInfo.setAssessmentId(assessmentId);
            migrationAssessmentInfo.setSchemaName(schema);
            migrationAssessmentInfo.setOccupiesSpace(size);
            if (charsetMap.containsKey(schema)) {
                migrationAssessmentInfo.setCharacterSet(charsetMap.get(schema));
            }
            if (collationMap.containsKey(schema)) {
                migrationAssessmentInfo.setSortingRules(collationMap.get(schema));
            }
            migrationAssessmentInfoList.add(migrationAssessmentInfo);
        });
        return migrationAssessmentInfoList;
    }

    @Override
    public List<HashMap<String, String>> getTableDdl(Connection connection, String schemaName) {
        // Always returns an empty list, whatever schema is given.
        return Collections.emptyList();
    }

    /**
     * 数据表行数
     *
     * @param connection connection
     * @param schemaName schemaName
     * @param tableName  tableName
     * @return data
     * @throws SQLException
     */
    @Override
    public Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException {
        // Always reports 0 rows, without touching the connection.
        return 0L;
    }

    /**
     * 数据表大小
     *
     * @param connection connection
     * @param schemaName schemaName
     * @param tableName  tableName
     * @return data
     * @throws SQLException
     */
    @Override
    public Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException {
        return 0L;
    }

    /**
     * 数据表字段信息
     *
     * @param connection connection
     * @param schemaName schemaName
     * @param tableName  tableName
     * @return data
     */
    @Override
    public String getColunmInfo(Connection connection, String schemaName, String tableName) {
        return "";
    }

    /**
     * 数据库主键
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getPrimaryKeys(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 数据库唯一键
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 数据库外键
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 数据库索引
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 数据库注释
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 数据库存储过程
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getProcedures(Connection connection, String schemaName) throws SQLException {
        // Resolves the single schema's id first. For an unknown name, get returns null and
        // unboxing it into setLong throws; the catch below logs that and the method returns an
        // empty list.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, Collections.singletonList(schemaName));
        List<HashMap<String, String>> procedures = new ArrayList<>();
        String sql = "SELECT dr.proc_name,dr.define,schemas.schema_name,dr.VALID FROM DBA_PROCEDURES as dr\n" +
                "LEFT JOIN DBA_SCHEMAS as schemas ON schemas.schema_id = dr.schema_id  WHERE  schema_id = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> proc = new LinkedHashMap<>();
                    String procName = rs.getString("proc_name");
                    String define = rs.getString("define");
                    // The map entry named 'invalid' holds 'VALID' when the VALID column is true
                    // and 'INVALID' otherwise. The views, triggers, keys, indexes and constraints
                    // maps use the same convention.
                    boolean valid = rs.getBoolean("VALID");
                    proc.put("invalid", valid ? "VALID" : "INVALID");
                    proc.put("name", procName);
                    proc.put("ddl", define);
                    procedures.add(proc);
                }
            }
        } catch (Exception e) {
            // Exception rather than SQLException is caught here, so any failure, including the
            // unboxing one above, ends the loop and returns the rows collected before it.
            log.error("procedures查询异常:", e);
        }
        return procedures;
    }

    /**
     * 数据库函数
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 数据库视图
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        // Same flow as getProcedures but reads DBA_VIEWS. Each map keeps insertion order (invalid,
        // name, ddl) because it is a LinkedHashMap.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, Collections.singletonList(schemaName));
        List<HashMap<String, String>> viewInfoList = new ArrayList<>();
        String sql = "SELECT\n" +
                "\tdv.VIEW_NAME,\n" +
                "\tdv.define,\n" +
                "\tdv.VALID,\n" +
                "\tschemas.schema_name\n" +
                "FROM\n" +
                "\tDBA_VIEWS AS dv\n" +
                "LEFT JOIN DBA_SCHEMAS AS schemas ON\n" +
                "\tschemas.schema_id = dv.schema_id\n" +
                "WHERE\n" +
                "\tschema_id = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String viewName = rs.getString("VIEW_NAME");
                    String define = rs.getString("define");
                    boolean valid = rs.getBoolean("VALID");
                    HashMap<String, String> viewInfo = new LinkedHashMap<>();
                    viewInfo.put("invalid", valid ? "VALID" : "INVALID");
                    viewInfo.put("name", viewName);
                    viewInfo.put("ddl", define);
                    viewInfoList.add(viewInfo);
                }
            }
        } catch (Exception e) {
            log.error("views查询异常:", e);
        }
        return viewInfoList;
    }

    /**
     * 数据库触发器
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        // Same flow as getViews but reads DBA_TRIGGERS. The returned DDL is the catalog's define
        // text, unchanged.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, Collections.singletonList(schemaName));
        List<HashMap<String, String>> triggerInfoList = new ArrayList<>();
        String sql = "SELECT dt.trig_name,dt.define,schemas.schema_name,dt.VALID FROM DBA_TRIGGERS as dt\n" +
                "LEFT JOIN DBA_SCHEMAS AS schemas  ON schemas.schema_id = dt.schema_id  WHERE schema_id = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String trigName = rs.getString("trig_name");
                    String define = rs.getString("define");
                    boolean valid = rs.getBoolean("VALID");
                    HashMap<String, String> triggerInfo = new LinkedHashMap<>();
                    triggerInfo.put("invalid", valid ? "VALID" : "INVALID");
                    triggerInfo.put("name", trigName);
                    triggerInfo.put("ddl", define);
                    triggerInfoList.add(triggerInfo);
                }
            }
        } catch (Exception e) {
            log.error("views查询异常:", e);
        }
        return triggerInfoList;
    }

    @Override
    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    /**
     * 大表
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     */
    @Override
    public List<HashMap<String, String>> getBigTableInfo(Connection connection, String schemaName) {
        // Lists the tables of one schema whose summed store rows exceed 10,000,000. HAVING applies
        // after GROUP BY, so a table's ROW_NUM and SIZE include all of its store rows.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, Collections.singletonList(schemaName));

        String sql = "SELECT b.TABLE_NAME, b.SCHEMA_NAME, sum(SS.ROW_NUM) AS ROW_NUM,count(*)*8 AS `SIZE`\n" +
                "FROM SYS_STORES ss\n" +
                "LEFT JOIN \n" +
                "(\n" +
                "    SELECT GSTO_NO, OBJ_ID, TABLE_NAME, SCHEMA_NAME \n" +
                "    FROM SYS_GSTORES sg \n" +
                "    LEFT JOIN \n" +
                "    (\n" +
                "        SELECT DISTINCT t.TABLE_ID, t.table_name, s.schema_name\n" +
                "        FROM sys_tables t\n" +
                "        JOIN sys_schemas s ON t.schema_id = s.schema_id\n" +
                "        AND s.db_id = s.db_id\n" +
                "        WHERE schema_id = ?\n" +
                "    ) a\n" +
                "    ON sg.OBJ_ID = a.TABLE_ID\n" +
                ") b\n" +
                "ON ss.GSTO_NO = b.GSTO_NO \n" +
                "WHERE TABLE_NAME IS NOT NULL\n" +
                "GROUP  BY TABLE_NAME, SCHEMA_NAME\n" +
                "HAVING SUM(ss.ROW_NUM) > 10000000";
        List<HashMap<String, String>> tables = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            st.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> table = new LinkedHashMap<>();
                    // Columns are read by position in the SELECT list: 1 is the table name, 3 the
                    // summed rows and 4 the size expression.
                    String tableName = rs.getString(1);
                    String tableRows = rs.getString(3);
                    String tableSize = rs.getString(4);
                    table.put("name", tableName);
                    table.put("row", tableRows);
                    // The SIZE from SQL (count × 8) is multiplied by 1024 × 1024 here, so '24'
                    // becomes '25165824'. A null or non-numeric value throws inside the try, which
                    // ends the loop and returns the rows read so far.
                    table.put("size", String.valueOf(Long.parseLong(tableSize) * 1024 * 1024));
                    tables.add(table);
                }
            }
        } catch (Exception e) {
            log.error("bigTableInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * 序列
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     * @throws SQLException
     */
    @Override
    public List<HashMap<String, String>> getSequences(Connection connection, String schemaName) throws SQLException {
        // Rebuilds a CREATE SEQUENCE statement for each sequence of one schema from its min, max,
        // current and step values. The current value becomes the START WITH clause.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, Collections.singletonList(schemaName));
        List<HashMap<String, String>> sequenceInfoList = new ArrayList<>();
        String sql = "SELECT ds.*,schemas.schema_name FROM DBA_SEQUENCES as ds\n" +
                "LEFT JOIN DBA_SCHEMAS as schemas ON schemas.schema_id = ds.schema_id  WHERE schema_id = ?;";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("seq_name");
                    String schema = rs.getString("schema_name");
                    String minVal = rs.getString("min_val");
                    String maxVal = rs.getString("max_val");
                    String currVal = rs.getString("curr_val");
                    String stepVal = rs.getString("step_val");
                    HashMap<String, String> sequenceInfo = new LinkedHashMap<>();
                    sequenceInfo.put("name", name);
                    // For example, schema S, sequence Q, min 1, max 100, current 5 and step 1 give
                    // 'create sequence S.Q minvalue 1 maxvalue 100 start with 5 increment by 1 no
                    // cycle;'.
                    String ddl = "create sequence " + schema + "." + name + " minvalue " + minVal + " maxvalue " + maxVal + " start with " + currVal + " increment by " + stepVal + " no cycle;";
                    sequenceInfo.put("ddl", ddl);
                    sequenceInfoList.add(sequenceInfo);
                }
            }
        } catch (Exception e) {
            log.error("Sequences查询异常:", e);
        }
        return sequenceInfoList;
    }

    /**
     * 分区表
     *
     * @param connection connection
     * @param schemaName schemaName
     * @return data
     */
    @Override
    public List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName) {
        // Runs two queries. The first maps every table of the schema to summed rows and size; the
        // second lists only tables whose parti_type is set, and each of those is enriched from the
        // first query's maps.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, Collections.singletonList(schemaName));

        String tableInfoSql = "SELECT b.TABLE_NAME, b.SCHEMA_NAME, SUM( SS.ROW_NUM ) AS TABLE_ROWS,count(*)*8 AS table_size\n" +
                "FROM SYS_STORES ss\n" +
                "LEFT JOIN \n" +
                "(\n" +
                "    SELECT GSTO_NO, OBJ_ID, TABLE_NAME, SCHEMA_NAME \n" +
                "    FROM SYS_GSTORES sg \n" +
                "    LEFT JOIN \n" +
                "    (\n" +
                "        SELECT DISTINCT t.TABLE_ID, t.table_name, s.schema_name\n" +
                "        FROM sys_tables t\n" +
                "        JOIN sys_schemas s ON t.schema_id = s.schema_id\n" +
                "        AND s.db_id = s.db_id\n" +
                "        WHERE schema_id = ?\n" +
                "\n" +
                "    ) a\n" +
                "    ON sg.OBJ_ID = a.TABLE_ID\n" +
                ") b\n" +
                "ON ss.GSTO_NO = b.GSTO_NO\n" +
                "WHERE table_name IS NOT NULL \n" +
                "GROUP BY b.TABLE_NAME, b.SCHEMA_NAME";
        // Keyed by bare table name, which is enough because the first query is restricted to one
        // schema id.
        HashMap<String, Integer> tableRow = new LinkedHashMap<>();
        HashMap<String, Long> tableSize = new LinkedHashMap<>();
        try (PreparedStatement st = connection.prepareStatement(tableInfoSql)) {
            st.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Integer tableRows = rs.getInt("table_rows");
                    Integer tableSizes = rs.getInt("table_size");
                    tableRow.put(rs.getString("table_name"), tableRows);
                    // The size is widened to long: 3 store rows give 24 from SQL and 24 × 1024 ×
                    // 1024 = 25,165,824 here.
                    tableSize.put(rs.getString("table_name"), tableSizes * 1024L * 1024L);
                }
            }
        } catch (Exception e) {
            // A failure here is only logged. The partition query still runs, and every table then
            // reports 0 rows and 0 size through getOrDefault.
            log.error("partitionInfo查询异常:", e);
        }

        String sql = "SELECT st.PARTI_NUM,st.SUBPARTI_TYPE,st.table_name,schemas.schema_name FROM DBA_SCHEMAS as schemas\n" +
                "LEFT JOIN DBA_TABLES st ON schemas.schema_id = st.schema_id  WHERE schemas.schema_id = ? AND st.parti_type IS NOT NULL ;";
        List<HashMap<String, String>> tables = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(sql)) {

            st.setLong(1, schemaIdMap.get(schemaName));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> table = new LinkedHashMap<>();
                    // Positions follow the SELECT list: 1 is PARTI_NUM, 2 SUBPARTI_TYPE and 3 the
                    // table name; all three are passed on as strings.
                    String tableName = rs.getString(3);
                    String partitionNum = rs.getString(1);
                    String subpartition = rs.getString(2);
                    table.put("name", tableName);
                    table.put("row", String.valueOf(tableRow.getOrDefault(tableName, 0)));
                    table.put("size", String.valueOf(tableSize.getOrDefault(tableName, 0L)));
                    table.put("partition_num", partitionNum);
                    table.put("subpartition", subpartition);
                    tables.add(table);
                }
            }
        } catch (Exception e) {
            log.error("partitionInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * 数据库信息
     *
     * @param connection connection
     * @return data
     */
    @Override
    public MigrationAssessment getDbInfo(Connection connection, String databaseName) {
        // Fills only the client character set and the case-sensitivity flag. Each query has its
        // own try, so one failing still leaves the other field set.
        MigrationAssessment migrationAssessment = new MigrationAssessment();
        String characterSetClientSql = "SELECT char_set FROM DBA_DATABASES WHERE db_name = ?";
        String caseSensitiveSql = "SHOW CATA_CAPS";

        // 使用 PreparedStatement 执行 characterSetClientSql 查询
        try (PreparedStatement st = connection.prepareStatement(characterSetClientSql)) {
            st.setString(1, databaseName); // 设置查询参数
            try (ResultSet rs = st.executeQuery()) {
                // Several matching rows overwrite each other, so the last row wins.
                while (rs.next()) {
                    String charsetValue = rs.getString(1);
                    // 只保留字符集名称（去掉排序规则部分）
                    if (charsetValue != null && charsetValue.contains(".")) {
                        String[] parts = charsetValue.split("\\.", 2);
                        migrationAssessment.setCharacterSetClient(parts[0].trim());
                    } else {
                        migrationAssessment.setCharacterSetClient(charsetValue);
                    }
                }
            }
        } catch (Exception e) {
            log.error("characterSetClient查询异常:", e);
        }

        // 使用 Statement 执行 caseSensitiveSql 查询
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(caseSensitiveSql)) {
            while (rs.next()) {
                // Column 1 of SHOW CATA_CAPS is read as a boolean: true is stored as '是' and false
                // as '否'.
                boolean caseSensitive = rs.getBoolean(1);
                if (caseSensitive) {
                    migrationAssessment.setCaseSensitive("是");
                } else {
                    migrationAssessment.setCaseSensitive("否");
                }
            }
        } catch (Exception e) {
            log.error("caseSensitive查询异常:", e);
        }
        return migrationAssessment;

    }

    /**
     * 数据库schema
     *
     * @return data
     */
    @Override
    public Object getSourceSchema(Connection connection) {
        // Returns every schema name in DBA_SCHEMAS as a List typed as Object, in the order the
        // query returns them. On failure, the names read so far are returned.
        List<String> schemaList = new ArrayList<>();
        String sql = "SELECT SCHEMA_NAME FROM DBA_SCHEMAS";
        try (Statement st = connection.createStatement()) {
            // This ResultSet is not in its own try; JDBC closes it when the enclosing Statement
            // closes at the end of the try.
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                schemaList.add(rs.getString(1));
            }
        } catch (Exception e) {
            log.error("sourceSchema查询异常:", e);
        }
        return schemaList;
    }

    /**
     * 获取指定schema的表相关对象数量
     * 包括表、检查约束、索引、表注释和列注释
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 表相关对象总数
     */
    @Override
    public Integer getTableTypeCount(Connection connection, List<String> schemaList) {
        // Returns 0 without querying when the list is empty or when none of its names resolve to a
        // schema id.
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (schemaIdMap.isEmpty()) {
            return 0;
        }
        // 构建IN子句占位符
        String placeholders = String.join(",", Collections.nCopies(schemaIdMap.size(), "?"));
        // Each UNION ALL branch puts its count in the first column and zeros elsewhere, and UNION
        // aligns columns by position, so the outer sum of each row equals that branch's count. For
        // example, 12 tables, 3 check constraints, 20 indexes, 5 commented tables and 40 commented
        // columns give rows 12, 3, 20, 5 and 40.
        String sql = "SELECT (table_count + constraint_count + index_count + table_comment_count + column_comment_count) AS count  from(\n" +
                "SELECT COUNT(*) AS table_count,0 AS constraint_count,0 AS index_count,0 AS table_comment_count,0 AS column_comment_count FROM DBA_TABLES WHERE  SCHEMA_ID IN (" + placeholders + ")\n" +
                "UNION ALL \n" +
                "SELECT COUNT(1) AS constraint_count,0 AS table_count,0 AS index_count,0 AS table_comment_count,0 AS column_comment_count FROM ALL_CONSTRAINTS WHERE table_id IN \n(SELECT table_id FROM DBA_TABLES WHERE SCHEMA_ID IN (" + placeholders + "))\nAND CONS_TYPE = 'C'\n" +
                "UNION ALL \n" +
                "SELECT COUNT(1) AS index_count,0 AS table_count,0 AS constraint_count,0 AS table_comment_count,0 AS column_comment_count FROM DBA_INDEXES WHERE table_id IN (SELECT table_id FROM DBA_TABLES WHERE SCHEMA_ID IN (" + placeholders + "))\n" +
                "UNION ALL \n" +
                "SELECT COUNT(1) AS table_comment_count,0 AS table_count,0 AS constraint_count,0 AS index_count,0 AS column_comment_count FROM DBA_TABLES WHERE SCHEMA_ID IN (" + placeholders + ")\nAND COMMENTS IS NOT NULL\n" +
                "UNION ALL \n" +
                "SELECT COUNT(1) AS column_comment_count,0 AS table_count,0 AS constraint_count,0 AS index_count,0 AS table_comment_count FROM  ALL_COLUMNS WHERE table_id IN (SELECT table_id FROM DBA_TABLES WHERE SCHEMA_ID IN (" + placeholders + "))\nAND COMMENTS IS NOT NULL \n" +
                ") ";
        int count = 0;
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            // 5个子查询各绑定一组schemaId参数
            int paramIndex = 1;
            // Binds the ids five times, once per subquery, always in the same values() order. With
            // two schemas this fills parameters 1 to 10.
            for (int i = 0; i < 5; i++) {
                for (Long schemaId : schemaIdMap.values()) {
                    st.setLong(paramIndex++, schemaId);
                }
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // Adds up the five rows. With the example above the total is 80; if a failure
                    // occurs while reading, the partial sum is returned.
                    count += rs.getInt("count");
                }
            }
        } catch (SQLException e) {
            log.error("tableTypeCount查询异常:", e);
        }
        return count;
    }

    /**
     * 获取指定schema的存储过程类型对象数量
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 存储过程类型对象总数
     */
    @Override
    public Integer getProceduresTypeCount(Connection connection, List<String> schemaList) {
        // Counts DBA_PROCEDURES rows across the resolved schema ids in one IN query. Returns 0 on
        // empty input, when no name resolves, or when the query fails.
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (schemaIdMap.isEmpty()) {
            return 0;
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "SELECT COUNT(1) FROM DBA_PROCEDURES WHERE schema_id IN (" + placeholders + ")";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("proceduresTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * 获取指定schema的函数类型对象数量
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 函数类型对象总数
     */
    @Override
    public Integer getFunctionsTypeCount(Connection connection, List<String> schemaList) {
        // Always reports 0 function objects.
        return 0;
    }

    /**
     * 获取指定schema的视图类型对象数量
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 视图类型对象总数
     */
    @Override
    public Integer getViewsTypeCount(Connection connection, List<String> schemaList) {
        // Counts DBA_VIEWS rows for the resolved schema ids. Returns 0 for an empty list, when no
        // name resolves, or when the query fails.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (connection == null || schemaList == null) {
            log.error("输入参数不能为空: connection={}, schemaList={}", connection, schemaList);
            return 0;
        }
        if (schemaList.isEmpty()) {
            return 0;
        }
        Collection<Long> schemaIds = schemaIdMap.values();
        if (schemaIds.isEmpty()) {
            return 0;
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIds.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "SELECT COUNT(1) FROM DBA_VIEWS WHERE schema_id IN (" + placeholders + ")";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIds) {
                st.setLong(index++, schemaId);
            }
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("viewsTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * 获取指定schema的触发器类型对象数量
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 触发器类型对象总数
     */
    @Override
    public Integer getTriggersTypeCount(Connection connection, List<String> schemaList) {
        // Same shape as getProceduresTypeCount against DBA_TRIGGERS, reading the count through the
        // count_val alias.
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (schemaIdMap.isEmpty()) {
            return 0;
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "SELECT COUNT(1) AS count_val FROM DBA_TRIGGERS WHERE schema_id IN (" + placeholders + ")";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("count_val");
                }
            }
        } catch (SQLException e) {
            log.error("triggersTypeCount查询异常:", e);
        }
        return 0;
    }

    /**
     * 获取指定schema的事件类型对象数量
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 事件类型对象总数
     */
    @Override
    public Integer getEventsTypeCount(Connection connection, List<String> schemaList) {
        // Always reports 0 events.
        return 0;
    }

    /**
     * 获取数据库最大连接数
     *
     * @param connection 数据库连接
     * @return 最大连接数
     */
    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        // Always reports 0 maximum connections.
        return 0;
    }

    /**
     * 计算迁移难度与人天
     *
     * @param migrationTmpList 迁移对象列表
     * @return 迁移难度
     */
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        // migrationUnits and objectTypeCosts receive the same amounts per type. Only
        // migrationUnits is reduced by the MAX_SCORE cap; objectTypeCosts keeps the uncapped total
        // from which the reduction is computed.
        Map<String, BigDecimal> migrationUnits = new HashMap<>();
        Map<String, BigDecimal> objectTypeCosts = new HashMap<>();
        Map<String, Integer> objectCounts = new HashMap<>();
        Map<String, List<String>> functionDetails = new HashMap<>();
        Map<String, List<String>> procedureDetails = new HashMap<>();
        Map<String, List<String>> triggerDetails = new HashMap<>();
        Map<String, List<String>> viewDetails = new HashMap<>();
        for (MigrationTmp migrationTmp : migrationTmpList) {
            String type = migrationTmp.getType();
            // Every object is counted by type, including FUNCTION objects that add no units.
            // calculateMigrationDifficultyLevel reads these counts.
            objectCounts.merge(type, 1, Integer::sum);
            switch (type) {
                case "INDEX":
                    if (OBJECT_SCORE.containsKey(type)) {
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(type));
                        migrationUnits.merge(type, score, BigDecimal::add);
                        objectTypeCosts.merge(type, score, BigDecimal::add);
                    }
                    // 有子分区时按分区数额外计分
                    if (migrationTmp.getSubpartition() != null && migrationTmp.getSubpartition().intValue() == 1) {
                        double v = migrationTmp.getPartitionNum().longValue() * 0.2;
                        BigDecimal subpartitionScore = BigDecimal.valueOf(v);
                        migrationUnits.merge(type, subpartitionScore, BigDecimal::add);
                        objectTypeCosts.merge(type, subpartitionScore, BigDecimal::add);
                    }
                    break;
                case "TABLE":
                    if (OBJECT_SCORE.containsKey(type)) {
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(type));
                        migrationUnits.merge(type, score, BigDecimal::add);
                        objectTypeCosts.merge(type, score, BigDecimal::add);
                    }
                    break;
                case "TRIGGER": {
                    // Trigger units come from calculateTriggerDifficulty on the source DDL. Any
                    // positive detail key other than SIZE and TEST is recorded under the
                    // lower-cased object name, and a non-empty triggerDetails later lifts the
                    // level to 4 when no stored routines are present.
                    DifficultyCalculationResult triggerResult = calculateTriggerDifficulty(migrationTmp.getSourceDdl());
                    BigDecimal triggerScore = BigDecimal.valueOf(triggerResult.getScore());
                    migrationUnits.merge(type, triggerScore, BigDecimal::add);
                    objectTypeCosts.merge(type, triggerScore, BigDecimal::add);
                    Map<String, Integer> triggerCostDetails = triggerResult.getCostDetails();
                    triggerResult.getSortedCostDetailKeys().forEach(key -> {
                        int cost = triggerCostDetails.get(key);
                        if (cost > 0 && !"SIZE".equals(key) && !"TEST".equals(key)) {
                            String objectName = migrationTmp.getSrcObjectName().toLowerCase();
                            triggerDetails.computeIfAbsent(objectName, k -> new ArrayList<>()).add(key);
                        }
                    });
                    break;
                }
                // FUNCTION objects contribute to objectCounts only; they add no units and no
                // details, so functionDetails stays empty in this method.
                case "FUNCTION":
                    break;
                case "PROCEDURE": {
                    // Procedure units come from calculateProcedureDifficulty. A procedure with any
                    // positive detail key other than SIZE or TEST lands in procedureDetails, which
                    // raises the level to 5.
                    DifficultyCalculationResult procedureResult = calculateProcedureDifficulty(migrationTmp.getSourceDdl());
                    BigDecimal procedureScore = BigDecimal.valueOf(procedureResult.getScore());
                    migrationUnits.merge(type, procedureScore, BigDecimal::add);
                    objectTypeCosts.merge(type, procedureScore, BigDecimal::add);
                    Map<String, Integer> procedureCostDetails = procedureResult.getCostDetails();
                    procedureResult.getSortedCostDetailKeys().forEach(key -> {
                        int cost = procedureCostDetails.get(key);
                        if (cost > 0 && !"SIZE".equals(key) && !"TEST".equals(key)) {
                            String objectName = migrationTmp.getSrcObjectName().toLowerCase();
                            procedureDetails.computeIfAbsent(objectName, k -> new ArrayList<>()).add(key);
                        }
                    });
                    break;
                }
                case "VIEW": {
                    // View units come from calculateViewDifficulty. A recorded view detail lifts
                    // the difficulty to 4 unless it is already above 3.
                    DifficultyCalculationResult viewResult = calculateViewDifficulty(migrationTmp.getSourceDdl());
                    BigDecimal viewScore = BigDecimal.valueOf(viewResult.getScore());
                    migrationUnits.merge(type, viewScore, BigDecimal::add);
                    objectTypeCosts.merge(type, viewScore, BigDecimal::add);
                    Map<String, Integer> viewCostDetails = viewResult.getCostDetails();
                    viewResult.getSortedCostDetailKeys().forEach(key -> {
                        int cost = viewCostDetails.get(key);
                        if (cost > 0 && !"SIZE".equals(key) && !"TEST".equals(key)) {
                            String objectName = migrationTmp.getSrcObjectName().toLowerCase();
                            viewDetails.computeIfAbsent(objectName, k -> new ArrayList<>()).add(key);
                        }
                    });
                    break;
                }
                default:
                    // Any other type scores its OBJECT_SCORE value, for example 0.1 for SEQUENCE
                    // or CHECK. A type absent from the table is counted but adds no units.
                    if (OBJECT_SCORE.containsKey(type)) {
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(type));
                        migrationUnits.merge(type, score, BigDecimal::add);
                        objectTypeCosts.merge(type, score, BigDecimal::add);
                    }
                    break;
            }
        }
        // 超过分值上限的部分不计入
        for (Map.Entry<String, BigDecimal> entry : objectTypeCosts.entrySet()) {
            String objectType = entry.getKey();
            BigDecimal costValue = entry.getValue();
            // Only types listed in MAX_SCORE are capped. The reduction is the uncapped total minus
            // the ceiling: INDEX costs of 300.0 against a ceiling of 288 reduce the units by 12.0
            // to 288.0.
            if (MAX_SCORE.containsKey(objectType)
                    && costValue.compareTo(BigDecimal.valueOf(MAX_SCORE.get(objectType))) > 0) {
                BigDecimal reduction = costValue.subtract(BigDecimal.valueOf(MAX_SCORE.get(objectType)));
                migrationUnits.put(objectType, migrationUnits.get(objectType).subtract(reduction));
            }
        }
        AtomicInteger sumManDays = new AtomicInteger();
        // intValue truncates each type's total before summing, so 0.9 TABLE units contribute 0 and
        // 2.7 INDEX units contribute 2.
        migrationUnits.forEach((objectType, costValue) -> sumManDays.addAndGet(costValue.intValue()));
        // Man-days are the truncated units × 5 / 480, rounded half-up to two decimals; 200 units
        // give 1000 / 480 = 2.08. String.valueOf on the AtomicInteger yields its decimal text for
        // the BigDecimal constructor.
        BigDecimal manDays = new BigDecimal(String.valueOf(sumManDays)).multiply(BigDecimal.valueOf(5L))
                .divide(BigDecimal.valueOf(480L), 2, RoundingMode.HALF_UP);
        // The level uses the uncapped manDays, so a value above 10 can still produce level C even
        // though the returned man-days are capped at 7.
        String difficultyLevel = calculateMigrationDifficultyLevel(objectCounts, functionDetails, procedureDetails,
                triggerDetails, viewDetails, manDays);
        DifficultyMigrationVo difficultyMigrationVo = new DifficultyMigrationVo();
        difficultyMigrationVo.setDifficultyLevel(difficultyLevel);
        // 人天最多计7天
        difficultyMigrationVo.setManDays(manDays.compareTo(BigDecimal.valueOf(7L)) > 0 ? BigDecimal.valueOf(7L) : manDays);
        return difficultyMigrationVo;
    }

    /**
     * 计算视图迁移难度
     */
    private DifficultyCalculationResult calculateViewDifficulty(String viewDdl) {
        // Null or empty DDL scores 0 with no details. Unlike the procedure and trigger calculators
        // there is no fixed 1.0 base, so a 250-character view starts at max(1, 2) = 2.
        if (viewDdl == null || viewDdl.isEmpty()) {
            return new DifficultyCalculationResult(0.0, new HashMap<>());
        }
        double score = 0.0;
        // 每100个字符计1分，至少1分
        int codeLengthCost = Math.max(1, viewDdl.length() / 100);
        score += codeLengthCost;
        Map<String, Integer> costDetails = new HashMap<>();
        // Each feature's count is stored even when it is zero. getDifficultyMigration later keeps
        // only keys with a positive value.
        int arrayAggDistinctCount = countMatches(viewDdl, "(ARRAY_AGG|GROUP_CONCAT)\\(\\s*DISTINCT");
        costDetails.put("ARRAY_AGG_DISTINCT", arrayAggDistinctCount);
        int soundsLikeCount = countMatches(viewDdl, "\\bSOUNDS\\s+LIKE\\b");
        costDetails.put("SOUNDS LIKE", soundsLikeCount);
        int characterSetCount = countMatches(viewDdl, "CHARACTER\\s+SET");
        costDetails.put("CHARACTER SET", characterSetCount);
        int countDistinctCount = countMatches(viewDdl, "\\bCOUNT\\(\\s*DISTINCT\\b");
        costDetails.put("COUNT(DISTINCT)", countDistinctCount);
        // With DOTALL and a greedy .*, one match runs from a MATCH word to the last AGAINST after
        // it, across line breaks.
        int matchCount = countMatches(viewDdl, "\\bMATCH.*AGAINST\\b");
        costDetails.put("MATCH", matchCount);
        int jsonFunctionCount = countMatches(viewDdl, "\\bJSON_[A-Z_]+\\(");
        costDetails.put("JSON FUNCTION", jsonFunctionCount);
        int lockFunctionCount = countMatches(viewDdl, "_(un)?lock\\(");
        costDetails.put("LOCK", lockFunctionCount);
        int userVarCount = countMatches(viewDdl, "\\B\\@+[A-Z0-9_]+");
        costDetails.put("@VAR", userVarCount);
        // Adds count × weight for each UNCOVERED_XUGUDB_SCORE key. The if-chain maps every key to
        // the identical string, so the lookup key is always the weight key itself. For example,
        // one JSON_EXTRACT( call and one COUNT(DISTINCT use add 2.0 + 2.0.
        for (Map.Entry<String, Double> entry : UNCOVERED_XUGUDB_SCORE.entrySet()) {
            String key = entry.getKey();
            Double scoreValue = entry.getValue();
            String costDetailKey = key;
            if ("SOUNDS LIKE".equals(key)) {
                costDetailKey = "SOUNDS LIKE";
            } else if ("CHARACTER SET".equals(key)) {
                costDetailKey = "CHARACTER SET";
            } else if ("COUNT(DISTINCT)".equals(key)) {
                costDetailKey = "COUNT(DISTINCT)";
            } else if ("JSON FUNCTION".equals(key)) {
                costDetailKey = "JSON FUNCTION";
            } else if ("@VAR".equals(key)) {
                costDetailKey = "@VAR";
            }
            if (costDetails.containsKey(costDetailKey)) {
                score += costDetails.get(costDetailKey) * scoreValue;
            }
        }
        // Each listed name adds a flat 2.0, and 2 under its own key in costDetails, when
        // String.matches accepts the whole upper-cased DDL against .*\bNAME\b.*. Several uses of
        // the same name still add only once.
        for (String function : XUGUDB_SPECIFIC_FUNCTIONS) {
            if (viewDdl.toUpperCase().matches("(?s).*\\b" + function + "\\b.*")) {
                score += 2.0;
                costDetails.merge(function, 2, Integer::sum);
            }
        }
        return new DifficultyCalculationResult(score, costDetails);
    }

    /**
     * 计算存储过程迁移难度
     */
    private DifficultyCalculationResult calculateProcedureDifficulty(String procedureDdl) {
        // Scores like the view calculator plus a fixed 1.0 base. A 350-character procedure whose
        // only hit is one JSON_EXTRACT( call scores 1 + 3 + 2.0 = 6.0; null or empty DDL scores 0.
        if (procedureDdl == null || procedureDdl.isEmpty()) {
            return new DifficultyCalculationResult(0.0, new HashMap<>());
        }
        double score = 0.0;
        score += 1.0;
        // 每100个字符计1分，至少1分
        int codeLengthCost = Math.max(1, procedureDdl.length() / 100);
        score += codeLengthCost;
        Map<String, Integer> costDetails = new HashMap<>();
        int arrayAggDistinctCount = countMatches(procedureDdl, "(ARRAY_AGG|GROUP_CONCAT)\\(\\s*DISTINCT");
        costDetails.put("ARRAY_AGG_DISTINCT", arrayAggDistinctCount);
        int soundsLikeCount = countMatches(procedureDdl, "\\bSOUNDS\\s+LIKE\\b");
        costDetails.put("SOUNDS LIKE", soundsLikeCount);
        int characterSetCount = countMatches(procedureDdl, "CHARACTER\\s+SET");
        costDetails.put("CHARACTER SET", characterSetCount);
        int countDistinctCount = countMatches(procedureDdl, "\\bCOUNT\\(\\s*DISTINCT\\b");
        costDetails.put("COUNT(DISTINCT)", countDistinctCount);
        int matchCount = countMatches(procedureDdl, "\\bMATCH.*AGAINST\\b");
        costDetails.put("MATCH", matchCount);
        int jsonFunctionCount = countMatches(procedureDdl, "\\bJSON_[A-Z_]+\\(");
        costDetails.put("JSON FUNCTION", jsonFunctionCount);
        int lockFunctionCount = countMatches(procedureDdl, "_(un)?lock\\(");
        costDetails.put("LOCK", lockFunctionCount);
        int userVarCount = countMatches(procedureDdl, "\\B\\@+[A-Z0-9_]+");
        costDetails.put("@VAR", userVarCount);
        for (Map.Entry<String, Double> entry : UNCOVERED_XUGUDB_SCORE.entrySet()) {
            String key = entry.getKey();
            Double scoreValue = entry.getValue();
            String costDetailKey = key;
            if ("SOUNDS LIKE".equals(key)) {
                costDetailKey = "SOUNDS LIKE";
            } else if ("CHARACTER SET".equals(key)) {
                costDetailKey = "CHARACTER SET";
            } else if ("COUNT(DISTINCT)".equals(key)) {
                costDetailKey = "COUNT(DISTINCT)";
            } else if ("JSON FUNCTION".equals(key)) {
                costDetailKey = "JSON FUNCTION";
            } else if ("@VAR".equals(key)) {
                costDetailKey = "@VAR";
            }
            if (costDetails.containsKey(costDetailKey)) {
                score += costDetails.get(costDetailKey) * scoreValue;
            }
        }
        for (String function : XUGUDB_SPECIFIC_FUNCTIONS) {
            if (procedureDdl.toUpperCase().matches("(?s).*\\b" + function + "\\b.*")) {
                score += 2.0;
                costDetails.merge(function, 2, Integer::sum);
            }
        }
        return new DifficultyCalculationResult(score, costDetails);
    }

    /**
     * 计算迁移难度等级，格式为“等级-难度”
     */
    private String calculateMigrationDifficultyLevel(Map<String, Integer> objectCounts,
            Map<String, List<String>> functionDetails, Map<String, List<String>> procedureDetails,
            Map<String, List<String>> triggerDetails, Map<String, List<String>> viewDetails, BigDecimal manDays) {
        // Builds the difficulty in ordered steps, where each later check depends on the value set
        // by the earlier ones, then maps it to a letter.
        int difficulty = 1;
        // Any FUNCTION, PACKAGE BODY or PROCEDURE object sets the base to 3, and the loop stops at
        // the first type found.
        String[] storedFunctionTypes = {"FUNCTION", "PACKAGE BODY", "PROCEDURE"};
        for (String functionType : storedFunctionTypes) {
            if (objectCounts.getOrDefault(functionType, 0) > 0) {
                difficulty = 3;
                break;
            }
        }
        // Triggers without stored routines raise the base from 1 to 2. A trigger with recorded
        // details then reaches 4 through the next check.
        if (difficulty < 3 && objectCounts.getOrDefault("TRIGGER", 0) > 0) {
            difficulty = 2;
        }
        if (difficulty < 3 && !triggerDetails.isEmpty()) {
            difficulty = 4;
        }
        // The <= test lets view details lift a stored-routine base of 3 to 4 as well, while
        // triggerDetails only applies below 3.
        if (difficulty <= 3 && !viewDetails.isEmpty()) {
            difficulty = 4;
        }
        // Details on functions or procedures raise any difficulty of 3 or more to 5. For example,
        // one procedure containing a JSON call ends at 5.
        if (difficulty >= 3) {
            if (!functionDetails.isEmpty()) {
                difficulty = 5;
            }
            if (!procedureDetails.isEmpty()) {
                difficulty = 5;
            }
        }
        // A for difficulty up to 3, B above 3, and C above 3 when man-days exceed 10. Results look
        // like 'A-1', 'A-2', 'B-4' or 'C-5'.
        String level = "A";
        if (difficulty > 3) {
            level = "B";
        }
        BigDecimal humanDaysLimit = new BigDecimal("10");
        if (difficulty > 3 && manDays.compareTo(humanDaysLimit) > 0) {
            level = "C";
        }
        return level + "-" + difficulty;
    }

    /**
     * 计算触发器迁移难度
     */
    private DifficultyCalculationResult calculateTriggerDifficulty(String triggerDdl) {
        // Scores exactly like calculateProcedureDifficulty, with the same 1.0 base, length cost,
        // pattern weights and flat 2.0 per listed name. Null or empty DDL scores 0.
        if (triggerDdl == null || triggerDdl.isEmpty()) {
            return new DifficultyCalculationResult(0.0, new HashMap<>());
        }
        double score = 0.0;
        score += 1.0;
        // 每100个字符计1分，至少1分
        int codeLengthCost = Math.max(1, triggerDdl.length() / 100);
        score += codeLengthCost;
        Map<String, Integer> costDetails = new HashMap<>();
        int arrayAggDistinctCount = countMatches(triggerDdl, "(ARRAY_AGG|GROUP_CONCAT)\\(\\s*DISTINCT");
        costDetails.put("ARRAY_AGG_DISTINCT", arrayAggDistinctCount);
        int soundsLikeCount = countMatches(triggerDdl, "\\bSOUNDS\\s+LIKE\\b");
        costDetails.put("SOUNDS LIKE", soundsLikeCount);
        int characterSetCount = countMatches(triggerDdl, "CHARACTER\\s+SET");
        costDetails.put("CHARACTER SET", characterSetCount);
        int countDistinctCount = countMatches(triggerDdl, "\\bCOUNT\\(\\s*DISTINCT\\b");
        costDetails.put("COUNT(DISTINCT)", countDistinctCount);
        int matchCount = countMatches(triggerDdl, "\\bMATCH.*AGAINST\\b");
        costDetails.put("MATCH", matchCount);
        int jsonFunctionCount = countMatches(triggerDdl, "\\bJSON_[A-Z_]+\\(");
        costDetails.put("JSON FUNCTION", jsonFunctionCount);
        int lockFunctionCount = countMatches(triggerDdl, "_(un)?lock\\(");
        costDetails.put("LOCK", lockFunctionCount);
        int userVarCount = countMatches(triggerDdl, "\\B\\@+[A-Z0-9_]+");
        costDetails.put("@VAR", userVarCount);
        for (Map.Entry<String, Double> entry : UNCOVERED_XUGUDB_SCORE.entrySet()) {
            String key = entry.getKey();
            Double scoreValue = entry.getValue();
            String costDetailKey = key;
            if ("SOUNDS LIKE".equals(key)) {
                costDetailKey = "SOUNDS LIKE";
            } else if ("CHARACTER SET".equals(key)) {
                costDetailKey = "CHARACTER SET";
            } else if ("COUNT(DISTINCT)".equals(key)) {
                costDetailKey = "COUNT(DISTINCT)";
            } else if ("JSON FUNCTION".equals(key)) {
                costDetailKey = "JSON FUNCTION";
            } else if ("@VAR".equals(key)) {
                costDetailKey = "@VAR";
            }
            if (costDetails.containsKey(costDetailKey)) {
                score += costDetails.get(costDetailKey) * scoreValue;
            }
        }
        for (String function : XUGUDB_SPECIFIC_FUNCTIONS) {
            if (triggerDdl.toUpperCase().matches("(?s).*\\b" + function + "\\b.*")) {
                score += 2.0;
                costDetails.merge(function, 2, Integer::sum);
            }
        }
        return new DifficultyCalculationResult(score, costDetails);
    }

    /**
     * 统计正则在文本中的匹配次数（忽略大小写，.匹配换行）
     */
    private int countMatches(String text, String regex) {
        // Null or empty text counts 0. The pattern is compiled case-insensitive with DOTALL on
        // each call, and find() counts non-overlapping matches, so 'count(distinct a), COUNT(
        // DISTINCT b)' counts 2 for the COUNT(DISTINCT) pattern.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 获取指定schema的大表类型对象数量
     * 行数超过1000万的表
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 大表类型对象总数
     */
    @Override
    public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
        // Returns 0 on empty input or when no name resolves. The placeholder list is built from
        // the resolved ids and bound in values() order.
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (schemaIdMap.isEmpty()) {
            return 0;
        }
        // 构建IN子句的占位符
        StringBuilder inClauseBuilder = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) {
                inClauseBuilder.append(",");
            }
            inClauseBuilder.append("?");
        }
        String inClause = inClauseBuilder.toString();
        // COUNT(1) counts the tables whose summed store rows exceed 10,000,000, once per
        // table and schema.
        String sql = "SELECT COUNT(1) AS count_val FROM (\n" +
                "SELECT b.TABLE_NAME, b.SCHEMA_NAME \n" +
                "FROM SYS_STORES ss\n" +
                "LEFT JOIN \n" +
                "(\n" +
                "    SELECT GSTO_NO, OBJ_ID, TABLE_NAME, SCHEMA_NAME \n" +
                "    FROM SYS_GSTORES sg \n" +
                "    LEFT JOIN \n" +
                "    (\n" +
                "        SELECT DISTINCT t.TABLE_ID, t.table_name, s.schema_name\n" +
                "        FROM dba_tables t\n" +
                "        JOIN dba_schemas s ON t.schema_id = s.schema_id\n" +
                "        AND s.db_id = s.db_id\n" +
                "        WHERE schema_id IN (" + inClause + ")\n" +
                "    ) a\n" +
                "    ON sg.OBJ_ID = a.TABLE_ID\n" +
                ") b\n" +
                "ON ss.GSTO_NO = b.GSTO_NO \n" +
                "WHERE TABLE_NAME IS NOT NULL\n" +
                "GROUP BY b.TABLE_NAME, b.SCHEMA_NAME\n" +
                "HAVING SUM(ss.ROW_NUM) > 10000000\n" +
                ") big_tables";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            // 绑定schemaId参数
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("count_val");
                }
            }
        } catch (SQLException e) {
            log.error("bigTableInfoTypeCount查询异常: {}", e.getMessage(), e);
        }
        return 0;
    }

    /**
     * 获取指定schema的分区表类型对象数量
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 分区表类型对象总数
     */
    @Override
    public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
        // Counts DBA_TABLES rows with a non-null parti_type across the resolved schemas. Returns 0
        // on empty input, when no name resolves, or when the query fails.
        if (schemaList == null || schemaList.isEmpty()) {
            return 0;
        }
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (schemaIdMap.isEmpty()) {
            return 0;
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "SELECT COUNT(1) FROM DBA_TABLES WHERE schema_id IN (" + placeholders + ") AND parti_type IS NOT NULL;";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("partitionInfoTypeCount查询异常, schemaList: " + schemaList, e);
        }
        return 0;
    }

    /**
     * 获取统计指定对象
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 统计的对象
     */
    @Override
    public Integer getUserTypeCount(Connection connection, List<String> schemaList) {
        // Counts every DBA_USERS row that is neither system nor role, database-wide. Any failure,
        // including missing privileges, is logged and returns 0.
        String sql = "SELECT COUNT(1) FROM DBA_USERS WHERE is_sys = FALSE AND is_role = FALSE;";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("角色数量查询异常(可能权限不足):", e);
        }
        return 0;
    }

    /**
     * 获取统计指定对象
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 统计的对象
     */
    @Override
    public Integer getRoleTypeCount(Connection connection, List<String> schemaList) {
        // Same table as getUserTypeCount but with is_role = TRUE, so the two counts split the
        // non-system DBA_USERS rows between users and roles.
        String sql = "SELECT COUNT(1) FROM DBA_USERS WHERE is_sys = FALSE AND is_role = TRUE;";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("角色数量查询异常(可能权限不足):", e);
        }
        return 0;
    }

    /**
     * 获取统计指定对象
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 统计的对象
     */
    @Override
    public Integer getSequenceTypeCount(Connection connection, List<String> schemaList) {
        // Returns 0 when no name resolves, before any SQL is built.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        if (schemaIdMap.isEmpty()) {
            return 0;
        }
        // The resolved ids are written into the SQL text as decimal numbers instead of bound
        // parameters: ids 3 and 8 give IN (3,8).
        String schemaIds = schemaIdMap.values().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        String sql = String.format("SELECT COUNT(1) FROM DBA_SEQUENCES WHERE SCHEMA_ID IN (%s);", schemaIds);
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            log.error("sequenceTypeCount查询异常:", e);
        }
        return 0;
    }



    
    /**
     * 获取指定schema的表DDL
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 表DDL
     */
    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList) {
        // Processes each requested schema on the common fork-join pool. All workers share this
        // connection and this single Parsing instance, and Collectors.toList gathers the per-table
        // maps into one list.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);

        Parsing parsing = new Parsing();
        
        // 并行处理每个schema
        return schemaList.parallelStream()
                .flatMap(schemaName -> {
                    Map<String, String> tableDDLForMap = parsing.getTableDDLForMap(connection, schemaName);
                    return tableDDLForMap.entrySet().stream().map(entry -> {
                        HashMap<String, String> tableDdl = new HashMap<>();
                        tableDdl.put("schemaName", schemaName);
                        String fullKey = entry.getKey();
                        String tableName;
                        // Map keys may be qualified; the text after the last dot is taken as the
                        // table name, so 'S.ORDERS' gives 'ORDERS'.
                        if (fullKey.contains(".")) {
                            tableName = fullKey.substring(fullKey.lastIndexOf(".") + 1);
                        } else {
                            tableName = fullKey;
                        }
                        // Starts as VALID and flips to INVALID only when SYS_TABLES holds a row
                        // for this schema id and table with VALID=false. An unresolved schema uses
                        // id 0.
                        tableDdl.put("invalid", "VALID");
                        Long schemaId = schemaIdMap.getOrDefault(schemaName, 0L);
                        String sql = "SELECT VALID FROM SYS_TABLES WHERE schema_id = ? AND table_name = ? AND VALID=false;";
                        try (PreparedStatement ps = connection.prepareStatement(sql)) {
                            ps.setLong(1, schemaId);
                            ps.setString(2, tableName);
                            try (ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                    // The value read is discarded; finding any row is what marks
                                    // the table invalid.
                                    rs.getString("VALID");
                                    tableDdl.put("invalid", "INVALID");
                                }
                            }
                        } catch (SQLException e) {
                            // A failed validity query leaves the table marked VALID, and the
                            // table's DDL is still returned.
                            log.error("表失效信息查询失败:", e);
                        }
                        tableDdl.put("tableName", tableName);
                        tableDdl.put("ddl", entry.getValue());
                        return tableDdl;
                    });
                }).collect(Collectors.toList());
    }

    /**
     * 获取指定schema的表行数
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 表行数
     */
    @Override
    public Map<String, Long> getTableRowsBatchBySchemas(Connection connection, List<String> schemaList) {
        // Result keys are 'SCHEMA.TABLE', built from the query's SCHEMA_NAME and TABLE_NAME. A
        // schema name that does not resolve contributes no placeholder to its batch.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        Map<String, Long> result = new HashMap<>();

        Map<String, Long> filteredSchemaIdMap = new HashMap<>();
        for (String schemaName : schemaList) {
            if (schemaIdMap.containsKey(schemaName)) {
                filteredSchemaIdMap.put(schemaName, schemaIdMap.get(schemaName));
            }
        }

        // Slices schemaList into windows of BATCH_SIZE. With 250 names, i takes the values 0, 100
        // and 200, and the last window ends at 250.
        for (int i = 0; i < schemaList.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, schemaList.size());
            // subList is a view of schemaList, so the list must not be structurally changed while
            // the loop runs.
            List<String> batchSchemas = schemaList.subList(i, endIndex);

            List<Long> batchSchemaIds = new ArrayList<>();
            for (String schemaName : batchSchemas) {
                if (filteredSchemaIdMap.containsKey(schemaName)) {
                    batchSchemaIds.add(filteredSchemaIdMap.get(schemaName));
                }
            }

            StringBuilder placeholders = new StringBuilder();
            for (int j = 0; j < batchSchemaIds.size(); j++) {
                if (j > 0) placeholders.append(",");
                placeholders.append("?");
            }
            String placeholdersStr = placeholders.toString();

            String sql = "SELECT b.TABLE_NAME, b.SCHEMA_NAME, SUM( SS.ROW_NUM )  AS TABLE_ROWS\n" +
                    "FROM SYS_STORES ss\n" +
                    "LEFT JOIN \n" +
                    "(\n" +
                    "    SELECT GSTO_NO, OBJ_ID, TABLE_NAME, SCHEMA_NAME \n" +
                    "    FROM SYS_GSTORES sg \n" +
                    "    LEFT JOIN \n" +
                    "    (\n" +
                    "        SELECT DISTINCT t.TABLE_ID, t.table_name, s.schema_name\n" +
                    "        FROM sys_tables t\n" +
                    "        JOIN sys_schemas s ON t.schema_id = s.schema_id\n" +
                    "        AND s.db_id = s.db_id\n" +
                    "        WHERE schema_id IN (" + placeholdersStr + ")\n" +
                    "\n" +
                    "    ) a\n" +
                    "    ON sg.OBJ_ID = a.TABLE_ID\n" +
                    ") b\n" +
                    "ON ss.GSTO_NO = b.GSTO_NO\n" +
                    "WHERE table_name IS NOT NULL \n" +
                    "GROUP BY b.TABLE_NAME, b.SCHEMA_NAME";

            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int j = 0; j < batchSchemaIds.size(); j++) {
                    ps.setLong(j + 1, batchSchemaIds.get(j));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String schema = rs.getString("SCHEMA_NAME");
                        String table = rs.getString("TABLE_NAME");
                        Long rows = rs.getLong("TABLE_ROWS");
                        // A later row with the same 'SCHEMA.TABLE' key overwrites the earlier
                        // value.
                        result.put(schema + "." + table, rows);
                    }
                }
            } catch (SQLException e) {
                // A failing batch is logged with its schema names and SQL. Later batches still
                // run, and the earlier results are kept.
                log.error("批量查询tableRows异常，涉及 schemas: {}, SQL: {}", batchSchemas, sql, e);
            }
        }

        return result;
    }

    /**
     * 获取指定schema的表大小
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 表大小
     */
    @Override
    public Map<String, Long> getTableSizesBatchBySchemas(Connection connection, List<String> schemaList) {
        // Batches exactly like getTableRowsBatchBySchemas. Each table's size is count × 8 from
        // SQL, multiplied by 1024 × 1024 in Java.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        Map<String, Long> result = new HashMap<>();

        Map<String, Long> filteredSchemaIdMap = new HashMap<>();
        for (String schemaName : schemaList) {
            if (schemaIdMap.containsKey(schemaName)) {
                filteredSchemaIdMap.put(schemaName, schemaIdMap.get(schemaName));
            }
        }

        for (int i = 0; i < schemaList.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);

            List<Long> batchSchemaIds = new ArrayList<>();
            for (String schemaName : batchSchemas) {
                if (filteredSchemaIdMap.containsKey(schemaName)) {
                    batchSchemaIds.add(filteredSchemaIdMap.get(schemaName));
                }
            }

            StringBuilder placeholderBuilder = new StringBuilder();
            for (int j = 0; j < batchSchemaIds.size(); j++) {
                if (j > 0) placeholderBuilder.append(",");
                placeholderBuilder.append("?");
            }

            String sql = "SELECT count(*)*8 AS table_size,table_name,SCHEMA_NAME\n" +
                    "FROM SYS_STORES ss\n" +
                    "LEFT JOIN \n" +
                    "(\n" +
                    "    SELECT GSTO_NO, OBJ_ID, TABLE_NAME, SCHEMA_NAME \n" +
                    "    FROM SYS_GSTORES sg \n" +
                    "    LEFT JOIN \n" +
                    "    (\n" +
                    "        SELECT DISTINCT t.TABLE_ID, t.table_name, s.schema_name\n" +
                    "        FROM sys_tables t\n" +
                    "        JOIN sys_schemas s ON t.schema_id = s.schema_id\n" +
                    "        AND s.db_id = s.db_id\n" +
                    "        WHERE schema_id IN (" + placeholderBuilder + ")\n" +
                    "\n" +
                    "    ) a\n" +
                    "    ON sg.OBJ_ID = a.TABLE_ID\n" +
                    ") b\n" +
                    "ON ss.GSTO_NO = b.GSTO_NO\n" +
                    "WHERE table_name IS NOT NULL \n" +
                    "GROUP BY table_name,SCHEMA_NAME";

            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int j = 0; j < batchSchemaIds.size(); j++) {
                    ps.setLong(j + 1, batchSchemaIds.get(j));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String schema = rs.getString("SCHEMA_NAME");
                        String table = rs.getString("TABLE_NAME");
                        Long size = rs.getLong("TABLE_SIZE");
                        if (schema != null && table != null) {
                            // Long arithmetic: 24 from SQL becomes 25,165,824. Rows lacking a
                            // schema or table name are skipped.
                            result.put(schema + "." + table, size * 1024L * 1024L);
                        }
                    }
                }
            } catch (SQLException e) {
                log.error("批量查询 tableSizes 异常，当前批次: {}", batchSchemas, e);
            }
        }

        return result;
    }

    /**
     * 获取指定schema的字段信息
     *
     * @param connection 数据库连接对象
     * @param schemaList 需要统计的schema名称列表
     * @return 字段信息
     */
    @Override
    public Map<String, String> getColumnInfosBatchBySchemas(Connection connection, List<String> schemaList) {
        // Unlike the other batch methods, this one binds schema names directly as strings. There
        // is no id lookup, and an unknown name simply matches no rows.
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < schemaList.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);

            StringBuilder placeholders = new StringBuilder();
            for (int j = 0; j < batchSchemas.size(); j++) {
                if (j > 0) placeholders.append(",");
                placeholders.append("?");
            }

            // numericPrecision and numericScale unpack SCALE for NUMERIC columns, the high part
            // through SHR by 16 and the low part through MOD 65536. For example, SCALE 655362
            // gives precision 10 and scale 2.
            String sql = "SELECT s.SCHEMA_NAME AS tableSchema,\n" +
                    "       t.TABLE_NAME AS tableName,\n" +
                    "       c.COL_NAME AS columnName,\n" +
                    "       c.COL_NO AS ordinalPosition,\n" +
                    "       c.DEF_VAL AS columnDefault,\n" +
                    "       CASE WHEN c.NOT_NULL='true' THEN 'NO' ELSE 'YES' END AS isNullable,\n" +
                    "       c.TYPE_NAME AS dataType,\n" +
                    "       c.SCALE AS characterMaximumLength,\n" +
                    "       CASE WHEN c.TYPE_NAME='NUMERIC' THEN SHR(c.scale,16) ELSE 0 END AS numericPrecision,\n" +
                    "       CASE WHEN c.TYPE_NAME='NUMERIC' THEN MOD(c.SCALE, 65536) ELSE 0 END AS numericScale,\n" +
                    "       NULL AS characterOctetLength,\n" +
                    "       CASE WHEN c.TYPE_NAME='DATETIME' THEN c.SCALE ELSE NULL END AS datetimePrecision,\n" +
                    "       NULL AS characterSetName,\n" +
                    "       NULL AS collationName,\n" +
                    "       NULL AS columnType,\n" +
                    "       NULL AS columnKey,\n" +
                    "       c.IS_SERIAL AS extra,\n" +
                    "       c.`VARYING` AS varFlag,\n" +
                    "       c.COMMENTS AS columnComment \n" +
                    "FROM ALL_COLUMNS c \n" +
                    "JOIN ALL_TABLES t ON c.TABLE_ID = t.TABLE_ID \n" +
                    "JOIN ALL_SCHEMAS s ON t.SCHEMA_ID = s.SCHEMA_ID \n" +
                    "WHERE s.SCHEMA_NAME IN (" + placeholders + ") \n" +
                    "ORDER BY c.COL_NO";

            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int j = 0; j < batchSchemas.size(); j++) {
                    ps.setString(j + 1, batchSchemas.get(j));
                }

                try (ResultSet rs = ps.executeQuery()) {
                    // groupingBy collects into lists in encounter order, so each table's columns
                    // stay ordered by COL_NO as the SQL returned them.
                    List<ColumnMetaDataPojo> columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 5);
                    Map<String, Map<String, List<ColumnMetaDataPojo>>> groupedData = columnList.stream()
                            .collect(Collectors.groupingBy(
                                    ColumnMetaDataPojo::getTableSchema,
                                    Collectors.groupingBy(ColumnMetaDataPojo::getTableName)
                            ));
                    for (Map.Entry<String, Map<String, List<ColumnMetaDataPojo>>> schemaEntry : groupedData.entrySet()) {
                        String schema = schemaEntry.getKey();
                        for (Map.Entry<String, List<ColumnMetaDataPojo>> tableEntry : schemaEntry.getValue().entrySet()) {
                            String table = tableEntry.getKey();
                            List<ColumnMetaDataPojo> columns = tableEntry.getValue();
                            // Each table's columns become one JSON array string keyed
                            // 'SCHEMA.TABLE'; checkBigColumn reads strings of this shape.
                            result.put(schema + "." + table, JSONObject.toJSONString(columns));
                        }
                    }
                }
            } catch (SQLException e) {
                log.error("批量查询columnInfos异常: SQL={}, 参数={}", sql, batchSchemas, e);
            }
        }
        return result;
    }

    /**
     * 获取指定schema的主键
     * @param connection 数据库连接对象
     * @param schemaNames 需要统计的schema名称列表
     * @return 主键
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(Connection connection, List<String> schemaNames) {
        // Groups primary-key DDL by schema name. Only DBA_INDEXES rows flagged IS_PRIMARY are
        // read, and schema ids are bound in values() order to match the placeholders.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaNames);

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result; // 空值检查，避免无效查询
        }

        // 构建IN子句占位符
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }

        // 一次性获取所有表的主键索引
        String sql = "SELECT ai.*,AT.table_name,schemas.schema_name,ai.VALID FROM DBA_TABLES AT \n" +
                "LEFT JOIN DBA_INDEXES ai ON AT.table_id = ai.table_id \n" +
                "LEFT JOIN DBA_SCHEMAS schemas ON schemas.schema_id = AT.schema_id  \n" +
                "WHERE AT.schema_id IN (" + placeholders + ") AND ai.IS_PRIMARY = true";

        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }

            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString("schema_name");
                    String table = rs.getString("table_name");
                    String keys = rs.getString("keys");
                    String indexName = rs.getString("index_name");
                    boolean valid=rs.getBoolean("VALID");
                    // 数据有效性检查
                    if (schema != null && table != null && keys != null && indexName != null) {
                        // For example, schema S, table T, index PK_T and keys ID give 'alter table
                        // S.T add constraint PK_T primary key(ID)'.
                        String ddl = "alter table " + schema + "." + table + " add constraint " + indexName + " primary key(" + keys + ")";
                        HashMap<String, String> primaryKeyInfo = new HashMap<>();
                        primaryKeyInfo.put("schema", schema);
                        primaryKeyInfo.put("table", table);
                        primaryKeyInfo.put("name", indexName);
                        primaryKeyInfo.put("ddl", ddl);
                        primaryKeyInfo.put("invalid", valid?"VALID":"INVALID");
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(primaryKeyInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("primaryKeys查询异常:", e);
        }
        return result;
    }

    /**
     * 获取指定schema的唯一键
     * @param connection 数据库连接对象
     * @param schemaNames 需要统计的schema名称列表
     * @return 唯一键
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(Connection connection, List<String> schemaNames) {

        // Same flow as getPrimaryKeysBySchemas, but it selects unique, non-primary indexes and
        // renders CREATE UNIQUE INDEX statements.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaNames);

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result; // 空值检查，避免无效查询
        }

        // 构建IN子句占位符
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }


        // 一次性获取所有表的唯一键索引
        String sql = "SELECT ai.*,AT.table_name,schemas.schema_name,ai.VALID FROM DBA_TABLES AT \n" +
                "LEFT JOIN DBA_INDEXES ai ON AT.table_id = ai.table_id \n" +
                "LEFT JOIN DBA_SCHEMAS schemas ON schemas.schema_id = AT.schema_id  \n" +
                "WHERE  AT.schema_id IN (" + placeholders + ") AND ai.IS_UNIQUE = TRUE AND ai.IS_PRIMARY = FALSE ";

        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }

            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString("schema_name");
                    String table = rs.getString("table_name");
                    String keys = rs.getString("keys");
                    String indexName = rs.getString("index_name");
                    int indexType = rs.getInt("INDEX_TYPE");
                    boolean valid=rs.getBoolean("VALID");
                    String type = "";
                    // INDEX_TYPE codes 0 to 3 map to BTREE, RTREE, FULLTEXT and BITMAP. Any other
                    // code leaves the type empty, giving 'indextype is  global'.
                    switch (indexType) {
                        case 0:
                            type = "BTREE";
                            break;
                        case 1:
                            type = "RTREE";
                            break;
                        case 2:
                            type = "FULLTEXT";
                            break;
                        case 3:
                            type = "BITMAP";
                            break;
                    }

                    // 数据有效性检查
                    if (schema != null && table != null && keys != null && indexName != null) {
                        // For example, index U1 on S.T over keys A gives 'create unique index U1
                        // on S.T(A)indextype is BTREE global'.
                        String ddl = "create unique index " + indexName + " on " + schema + "." +
                                table + "(" + keys + ")indextype is " + type + " global";

                        HashMap<String, String> uniqueKeyInfo = new HashMap<>();
                        uniqueKeyInfo.put("schema", schema);
                        uniqueKeyInfo.put("table", table);
                        uniqueKeyInfo.put("name", indexName);
                        uniqueKeyInfo.put("ddl", ddl);
                        uniqueKeyInfo.put("invalid", valid?"VALID":"INVALID");
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(uniqueKeyInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("uniqueKey查询异常:", e);
        }

        return result;
    }
    
    /**
     * 获取指定schema的外键
     * @param connection 数据库连接对象
     * @param schemaNames 需要统计的schema名称列表
     * @return 外键
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(Connection connection, List<String> schemaNames) {
        getSchemaIdMap(connection, schemaNames);

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        // Filters by schema name bound as strings, one placeholder per entry of schemaNames, so
        // unresolved names still take a slot.
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result; // 空值检查，避免无效查询
        }


        // 构建IN子句占位符
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaNames.size(); i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }

        // 一次性获取所有表的外键约束
        String sql = "SELECT\n" +
                "s.SCHEMA_NAME AS schemaName,\n" +
                "t.TABLE_NAME AS tableName,\n" +
                "c.CONS_NAME AS constraintName,\n" +
                "tem.TABLE_NAME AS referencedTableName,\n" +
                "tem.SCHEMA_NAME AS referencedTableSchema,\n" +
                "CASE\n" +
                "c.CONS_TYPE WHEN 'P' THEN 'PRIMARY KEY'\n" +
                "WHEN 'U' THEN 'UNIQUE'\n" +
                "WHEN 'C' THEN 'CHECK'\n" +
                "WHEN 'F' THEN 'FOREIGN KEY'\n" +
                "ELSE c.CONS_TYPE\n" +
                "END AS constraintType,\n" +
                "CASE\n" +
                "c.UPDATE_ACTION WHEN 'c' THEN 'CASCADE'\n" +
                "WHEN 'u' THEN 'SET NULL'\n" +
                "WHEN 'n' THEN 'NO ACTION'\n" +
                "WHEN 'r' THEN 'RESTRICT'\n" +
                "WHEN 'd' THEN 'SET DEFAULT'\n" +
                "ELSE c.UPDATE_ACTION\n" +
                "END AS updateRule,\n" +
                "CASE\n" +
                "c.DELETE_ACTION WHEN 'c' THEN 'CASCADE'\n" +
                "WHEN 'u' THEN 'SET NULL'\n" +
                "WHEN 'n' THEN 'NO ACTION'\n" +
                "WHEN 'r' THEN 'RESTRICT'\n" +
                "WHEN 'd' THEN 'SET DEFAULT'\n" +
                "ELSE c.DELETE_ACTION\n" +
                "END AS deleteRule,\n" +
                "c.DEFINE,\n" +
                "(SELECT\n" +
                "au.IS_SERIAL\n" +
                "FROM\n" +
                "ALL_COLUMNS au\n" +
                "WHERE\n" +
                "au.TABLE_ID = t.TABLE_ID\n" +
                "AND au.IS_SERIAL = 1\n" +
                "GROUP BY\n" +
                "au.TABLE_ID,\n" +
                "au.IS_SERIAL) AS extra\n" +
                "FROM\n" +
                "ALL_CONSTRAINTS c\n" +
                "LEFT JOIN ALL_TABLES t ON\n" +
                "c.TABLE_ID = t.TABLE_ID\n" +
                "LEFT JOIN ALL_SCHEMAS s ON\n" +
                "S.SCHEMA_ID = t.SCHEMA_ID\n" +
                "LEFT JOIN (\n" +
                "SELECT\n" +
                "ret.TABLE_ID,\n" +
                "ret.TABLE_NAME,\n" +
                "res.SCHEMA_NAME\n" +
                "FROM\n" +
                "ALL_COLUMNS ac\n" +
                "LEFT JOIN ALL_TABLES ret ON\n" +
                "ac.TABLE_ID = ret.TABLE_ID\n" +
                "LEFT JOIN ALL_SCHEMAS res ON\n" +
                "res.SCHEMA_ID = ret.SCHEMA_ID\n" +
                "GROUP BY\n" +
                "ret.TABLE_ID,\n" +
                "ret.TABLE_NAME,\n" +
                "res.SCHEMA_NAME) tem ON\n" +
                "c.REF_TABLE_ID = tem.TABLE_ID\n" +
                "WHERE\n" +
                "(s.SCHEMA_NAME IN(" + placeholders + "))\n" +
                "AND EXISTS (\n" +
                "SELECT\n" +
                "1\n" +
                "FROM\n" +
                "ALL_TABLES t1\n" +
                "WHERE\n" +
                "t1.TABLE_ID = t.TABLE_ID\n" +
                "AND constraintType='FOREIGN KEY')";

        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (String schemaName : schemaNames) {
                st.setString(index++, schemaName);
            }

            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString("schemaName");
                    String table = rs.getString("tableName");
                    String name = rs.getString("constraintName");
                    String referencedTableName = rs.getString("referencedTableName");
                    String referencedTableSchema = rs.getString("referencedTableSchema");
                    String define = rs.getString("DEFINE");
                    List<String> list = new ArrayList<>();

                    // 提取定义中括号内的列
                    if(define != null) {
                        // Collects each parenthesised group of DEFINE in order: text 'x (A) y (B)'
                        // yields '(A)' and then '(B)'.
                        Matcher m = Pattern.compile("\\([^)]+\\)").matcher(define);
                        while (m.find()) {
                            list.add(m.group());
                        }
                    }
                    // 数据有效性检查
                    if (schema != null && table != null && name != null && define != null && !list.isEmpty()) {
                        // Builds the statement from the first group for the local columns and the
                        // second group, when present, for the referenced columns. The referential
                        // actions are written as 'no action' whatever the catalog holds.
                        String ddl = "alter table " + schema + "." + table + " add constraint " + name + " foreign key "+list.get(0)+" references " + referencedTableSchema + "." +
                                referencedTableName + (list.size() > 1 ? list.get(1) : list.get(0)) + " on update no action on delete no action";
                        HashMap<String, String> foreignKeyInfo = new HashMap<>();
                        foreignKeyInfo.put("schema", schema);
                        foreignKeyInfo.put("table", table);
                        foreignKeyInfo.put("name", name);
                        foreignKeyInfo.put("ddl", ddl);
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(foreignKeyInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("foreignKeys查询异常:", e);
        }
        return result;
    }

    /**
     * 获取指定schema的索引
     * @param connection 数据库连接对象
     * @param schemaNames 需要统计的schema名称列表
     * @return 索引
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getIndexesBySchemas(Connection connection, List<String> schemaNames) {

        // Reads only ordinary indexes: those that are neither primary nor unique and have
        // PARTI_TYPE = 0. They are grouped by schema like the key methods.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaNames);

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result; // 空值检查，避免无效查询
        }

        // 构建IN子句占位符
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }
        String sql = "SELECT ai.*,AT.table_name,schemas.schema_name,ai.VALID FROM DBA_SCHEMAS schemas \n" +
                "LEFT JOIN DBA_TABLES at ON schemas.schema_id = at.schema_id \n" +
                "LEFT JOIN DBA_INDEXES ai ON ai.table_id = AT.table_id  \n" +
                "WHERE AT.schema_id IN (" + placeholders + ")  AND db_id IS NOT NULL AND ai.IS_PRIMARY =FALSE AND ai.IS_UNIQUE=FALSE AND ai.PARTI_TYPE=0";

        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }

            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString("schema_name");
                    String table = rs.getString("table_name");
                    String name = rs.getString("index_name");
                    String keys = rs.getString("keys");
                    int indexType = rs.getInt("INDEX_TYPE");
                    boolean valid=rs.getBoolean("VALID");
                    String type = "";
                    switch (indexType) {
                        case 0:
                            type = "BTREE";
                            break;
                        case 1:
                            type = "RTREE";
                            break;
                        case 2:
                            type = "FULLTEXT";
                            break;
                        case 3:
                            type = "BITMAP";
                            break;
                    }
                    // 数据有效性检查
                    if (schema != null && table != null && name != null && keys != null) {
                        // For example, index I1 on S.T over keys A, B with type 3 gives 'create
                        // index I1 on S.T(A, B) indextype is BITMAP global'.
                        String ddl = "create index " + name + " on " + schema + "." + table + "(" + keys + ") indextype is " + type + " global";
                        HashMap<String, String> indexInfo = new HashMap<>();
                        indexInfo.put("schema", schema);
                        indexInfo.put("table", table);
                        indexInfo.put("name", name);
                        indexInfo.put("ddl", ddl);
                        indexInfo.put("invalid", valid?"VALID":"INVALID");
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(indexInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("indexes查询异常:", e);
        }
        return result;
    }

    /**
     * 获取指定schema的注释
     * @param connection 数据库连接对象
     * @param schemaNames 需要统计的schema名称列表
     * @return 注释
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getCommentsBySchemas(Connection connection, List<String> schemaNames) {
        // Returns column comments only, one entry per commented column. The WHERE clause excludes
        // null comments, so String.valueOf never sees null here.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaNames);

        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        if (schemaNames == null || schemaNames.isEmpty()) {
            return result; // 空值检查，避免无效查询
        }

        // 构建IN子句占位符
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < schemaIdMap.size(); i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append("?");
        }
        String sql = "SELECT ac.*,AT.table_name,schemas.schema_name FROM DBA_SCHEMAS schemas \n" +
                "LEFT JOIN DBA_TABLES at ON schemas.schema_id = at.schema_id \n" +
                "LEFT JOIN DBA_COLUMNS ac ON ac.table_id = AT.table_id  \n" +
                "WHERE AT.schema_id IN (" + placeholders + ") AND ac.COMMENTS IS NOT NULL";

        try (PreparedStatement st = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                st.setLong(index++, schemaId);
            }

            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString("schema_name");
                    String table = rs.getString("table_name");
                    String column = rs.getString("COL_NAME");
                    String comments = rs.getString("COMMENTS");

                    // 注释中的单引号需转义
                    String ddl = "COMMENT ON COLUMN " + schema + "." + table + "." + column + " IS '" + String.valueOf(comments).replace("'", "''") + "'";
                    HashMap<String, String> commentInfo = new HashMap<>();
                    commentInfo.put("schema", schema);
                    // For these entries, 'table' holds 'T.C.COMMENT' and 'name' holds 'T.C'.
                    commentInfo.put("table", table + "." + column + ".COMMENT");
                    commentInfo.put("name", table + "." + column);
                    commentInfo.put("ddl", ddl);
                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(commentInfo);
                }
            }
        } catch (SQLException e) {
            log.error("comments查询异常:", e);
        }
        return result;
    }

    
    /**
     * 检查大字段
     *
     * @param srcField srcField
     * @return 检查大字段
     */
    @Override
    public String checkBigColumn(String srcField) {
        // Parses srcField as a JSON array of ColumnMetaDataPojo and lists the large-object columns
        // as 'name(type)', joined by commas. Columns memo of type text and pic of type BLOB give
        // 'memo(text),pic(BLOB)'. An empty array or no matching column gives an empty string.
        List<String> stringList = new ArrayList<>();
        List<ColumnMetaDataPojo> pojos = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
        if (pojos != null && !pojos.isEmpty()) {
            for (ColumnMetaDataPojo pojo : pojos) {
                if (BIG_COLUMN_TYPE.contains(pojo.getDataType().toUpperCase())) {
                    stringList.add(pojo.getColumnName() + "(" + pojo.getDataType() + ")");
                }
            }
        }
        return Joiner.on(",").join(stringList);
    }

    
    /**
     * 获取约束信息
     * @param connection 数据库连接
     * @param schemaList schema列表
     * @param schemaGroupedDdlMap schema分组DDL映射
     * @return 约束信息
     */
    @Override
    public Map<String,List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaList, Map<String, Map<String, String>> schemaGroupedDdlMap) {
        // Builds CHECK constraint DDL with double-quoted identifiers from DBA_CONSTRAINTS rows
        // whose cons_type is 'C'. The define column is inserted unchanged as the condition.
        HashMap<String, Long> schemaIdMap = getSchemaIdMap(connection, schemaList);
        
        Map<String,List<HashMap<String,String>>> result = new HashMap<>();
        if (schemaList == null || schemaList.isEmpty()) {
            return result;
        }
        // 构建IN子句占位符数组
        String placeholders = String.join(",", Collections.nCopies(schemaIdMap.size(), "?"));

        String sql = "SELECT ac.*,AT.table_name,schemas.schema_name FROM DBA_SCHEMAS schemas \n" +
                "LEFT JOIN DBA_TABLES at ON schemas.schema_id = at.schema_id \n" +
                "LEFT JOIN DBA_CONSTRAINTS ac ON ac.table_id = AT.table_id  \n" +
                "WHERE AT.schema_id IN (" + placeholders + ") AND cons_type = 'C'";

        try (PreparedStatement pst = connection.prepareStatement(sql)) {
            int index = 1;
            for (Long schemaId : schemaIdMap.values()) {
                pst.setLong(index++, schemaId);
            }
            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next()) {
                    String schema = rs.getString("schema_name");
                    String tableName = rs.getString("table_name");
                    String constraintName = rs.getString("cons_name");
                    String searchCondition = rs.getString("define");
                    boolean valid=rs.getBoolean("VALID");

                    // 数据有效性检查
                    if (schema != null && tableName != null && constraintName != null) {
                        HashMap<String, String> constraintInfo = new HashMap<>();
                        constraintInfo.put("schema", schema);
                        // The 'table' entry holds the table name and 'name' the constraint name.
                        constraintInfo.put("table", tableName);
                        constraintInfo.put("name", constraintName);
                        // For example, schema S, table T, constraint CK1 and define A>0 give ALTER
                        // TABLE "S"."T" ADD CONSTRAINT "CK1" CHECK(A>0);
                        String ddl = "ALTER TABLE \"" + schema + "\".\"" + tableName + "\" ADD CONSTRAINT \""
                                + constraintName + "\" CHECK(" + searchCondition + ");";
                        constraintInfo.put("ddl", ddl);
                        constraintInfo.put("invalid", valid?"VALID":"INVALID");
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraintInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getConstraintBySchemas 查询异常: ", e);
        }

        return result;
    }


    /**
     * 获取用户信息
     */

    @Override
    public List<HashMap<String, String>> getUsers(Connection connection) {
        // For each non-system user this runs one ACL query plus object lookups when needed, so the
        // cost grows with the number of users times their ACL rows.
        List<HashMap<String, String>> result = new ArrayList<>();
        String sql = "SELECT * FROM DBA_USERS WHERE is_sys = FALSE";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Integer id = rs.getInt("user_id");
                    String name = rs.getString("user_name");
                    HashMap<String, String> userInfo = new LinkedHashMap<>();
                    userInfo.put("name", name);

                    List<ResolvedPermission> resolvedPermissions = new ArrayList<>();
                    
                    // 查询用户的原始权限数据
                    String userOrRoleSql = "SELECT a.AUTHORITY, a.OBJECT_TYPE, a.OBJECT_ID " +
                            "                                 FROM DBA_ACLS a " +
                            "                                 WHERE a.GRANTEE_ID = ? ";

                    try (PreparedStatement statement = connection.prepareStatement(userOrRoleSql)) {
                        statement.setLong(1, id);

                        // This ResultSet is closed when its PreparedStatement closes at the end of
                        // the inner try.
                        ResultSet resultSet = statement.executeQuery();
                        while (resultSet.next()) {
                            long authority = resultSet.getLong("AUTHORITY");
                            int objectType = resultSet.getInt("OBJECT_TYPE");
                            int objectId = resultSet.getInt("OBJECT_ID");

                            // 解码权限信息
                            ResolvedPermission resolvedPermission = PermissionResolver.resolve(authority, objectType, objectId);
                            resolvedPermissions.add(resolvedPermission);
                        }
                    } catch (SQLException e) {
                        // The RuntimeException escapes to the outer catch, which logs it and
                        // returns the users completed before the failing one.
                        throw new RuntimeException("查询原始权限失败: " + e.getMessage(), e);
                    }
                    
                    // 收集需要查询对象信息的objectId
                    List<Integer> objectIds = resolvedPermissions.stream()
                            .filter(ResolvedPermission::needsObjectInfo)
                            .map(ResolvedPermission::getObjectId)
                            .distinct()
                            .collect(Collectors.toList());
                    
                    // 查询对象信息
                    Map<Integer, ObjectInfo> objectInfoMap = new HashMap<>();
                    // Only permissions reporting needsObjectInfo contribute ids, and distinct()
                    // ensures each object is looked up once per user.
                    if (!objectIds.isEmpty()) {
                        objectInfoMap = queryObjectInfos(connection, objectIds);
                    }
                    
                    // 生成SQL授权语句
                    List<String> grantSqls = PermissionSqlGenerator.generateGrants(
                            resolvedPermissions, objectInfoMap, name, new HashMap<>());
                    
                    // The grant statements are joined with newlines into the user's 'ddl' entry.
                    String formattedGrantSqls = String.join("\n", grantSqls);
                    userInfo.put("ddl", formattedGrantSqls);

                    result.add(userInfo);
                }
            }
        } catch (Exception e) {
            log.error("用户查询异常:", e);
        }
        return result;
    }

    /**
     * 获取角色信息
     */
    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        // Same flow as getUsers against DBA_ROLES. The role id and name are read from its user_id
        // and user_name columns.
        List<HashMap<String, String>> result = new ArrayList<>();
        String sql = "SELECT * FROM DBA_ROLES WHERE is_sys = FALSE";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Integer id = rs.getInt("user_id");
                    String name = rs.getString("user_name");
                    HashMap<String, String> roleInfo = new LinkedHashMap<>();
                    roleInfo.put("name", name);

                    List<ResolvedPermission> resolvedPermissions = new ArrayList<>();
                    
                    // 查询角色的原始权限数据
                    String userOrRoleSql = "SELECT a.AUTHORITY, a.OBJECT_TYPE, a.OBJECT_ID " +
                            "                                 FROM DBA_ACLS a " +
                            "                                 WHERE a.GRANTEE_ID = ? ";

                    try (PreparedStatement statement = connection.prepareStatement(userOrRoleSql)) {
                        statement.setLong(1, id);

                        ResultSet resultSet = statement.executeQuery();
                        while (resultSet.next()) {
                            long authority = resultSet.getLong("AUTHORITY");
                            int objectType = resultSet.getInt("OBJECT_TYPE");
                            int objectId = resultSet.getInt("OBJECT_ID");

                            // 解码权限信息
                            ResolvedPermission resolvedPermission = PermissionResolver.resolve(authority, objectType, objectId);
                            resolvedPermissions.add(resolvedPermission);
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("查询原始权限失败: " + e.getMessage(), e);
                    }
                    
                    // 收集需要查询对象信息的objectId
                    List<Integer> objectIds = resolvedPermissions.stream()
                            .filter(ResolvedPermission::needsObjectInfo)
                            .map(ResolvedPermission::getObjectId)
                            .distinct()
                            .collect(Collectors.toList());
                    
                    // 查询对象信息
                    Map<Integer, ObjectInfo> objectInfoMap = new HashMap<>();
                    if (!objectIds.isEmpty()) {
                        objectInfoMap = queryObjectInfos(connection, objectIds);
                    }
                    
                    // 生成SQL授权语句
                    List<String> grantSqls = PermissionSqlGenerator.generateGrants(
                            resolvedPermissions, objectInfoMap, name, new HashMap<>());
                    
                    String formattedGrantSqls = String.join("\n", grantSqls);
                    roleInfo.put("ddl", formattedGrantSqls);

                    result.add(roleInfo);
                }
            }
        } catch (Exception e) {
            log.error("角色查询异常:", e);
        }
        return result;
    }
    
    
    /**
     * 查询对象信息
     */
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds) {
        // Sorts the ids by sign and by their low 10 bits, looks each group up in the catalog, and
        // merges all results into one map keyed by the id as given. Zero ids are ignored.
        if (objectIds == null || objectIds.isEmpty()) {
            return Collections.emptyMap();
        }

        List<Integer> tableObjectIds = new ArrayList<>();
        List<Integer> columnObjectIds = new ArrayList<>();
        List<Integer> schemaObjectIds = new ArrayList<>();
        List<Integer> userObjectIds = new ArrayList<>();

        // 按类型分组：负数为模式或用户，低10位非0为表（查不到对象的再作为列），其余为列
        for (Integer objId : objectIds) {
            // A negative id is queued for both the schema and the user lookup under its absolute
            // value, so -7 becomes 7.
            if (objId < 0) {
                int absId = Math.abs(objId);
                schemaObjectIds.add(absId);
                userObjectIds.add(absId);
            } else if (objId == 0) {
                continue;
            } else if ((objId & 0x3FF) != 0) {
                tableObjectIds.add(objId);
            } else {
                columnObjectIds.add(objId);
            }
        }

        Map<Integer, ObjectInfo> result = new HashMap<>();
        
        // 查询模式信息
        if (!schemaObjectIds.isEmpty()) {
            result.putAll(querySchemaInfos(connection, schemaObjectIds));
        }
        
        // 查询用户信息
        Set<Integer> missingIds = new HashSet<>();
        // Schema entries are keyed by the negated schema id, so -7 counts as found only when
        // schema 7 exists. Negative ids not found that way are retried as users.
        for (Integer objId : objectIds) {
            if (objId < 0 && !result.containsKey(objId)) {
                missingIds.add(Math.abs(objId));
            }
        }
        if (!missingIds.isEmpty()) {
            result.putAll(queryUserInfos(connection, new ArrayList<>(missingIds)));
        }

        // 查询表对象信息
        if (!tableObjectIds.isEmpty()) {
            // The table and column lookups throw RuntimeException on failure, while the schema and
            // user lookups log the error and return partial maps.
            result.putAll(queryTableObjectInfos(connection, tableObjectIds));
            // An id that names no object is a column other than the first (table id << 10 | index).
            tableObjectIds.stream().filter(id -> !result.containsKey(id)).forEach(columnObjectIds::add);
        }

        // 查询列对象信息
        if (!columnObjectIds.isEmpty()) {
            result.putAll(queryColumnObjectInfos(connection, columnObjectIds));
        }

        return result;
    }

    /**
     * 查询模式信息
     */
    private Map<Integer, ObjectInfo> querySchemaInfos(Connection connection, List<Integer> schemaIds) {
        // Keys and stored ids are the negated schema id, matching the negative ids the caller
        // received. Each entry gets the fixed object-type code 4 and an empty schema name.
        Map<Integer, ObjectInfo> result = new HashMap<>();
        
        if (schemaIds.isEmpty()) {
            return result;
        }

        String schemaSql = buildSchemaQuerySql(schemaIds);
        
        try (PreparedStatement stmt = connection.prepareStatement(schemaSql)) {
            for (int i = 0; i < schemaIds.size(); i++) {
                stmt.setInt(i + 1, schemaIds.get(i));
            }
            
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                int schemaId = rs.getInt("SCHEMA_ID");
                String schemaName = rs.getString("SCHEMA_NAME");
                
                ObjectInfo schemaInfo = new ObjectInfo(
                    -schemaId, schemaName, 4, 0, "",
                    rs.getBoolean("IS_SYS")
                );
                
                result.put(-schemaId, schemaInfo);
            }
        } catch (SQLException e) {
            // A failure only logs a warning and returns the entries read so far, so the caller
            // moves on to the user lookup.
            log.warn("查询模式信息失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 查询用户信息
     */
    private Map<Integer, ObjectInfo> queryUserInfos(Connection connection, List<Integer> userIds) {
        // Mirrors querySchemaInfos for DBA_USERS, keyed by the negated user id and given the fixed
        // object-type code 16.
        Map<Integer, ObjectInfo> result = new HashMap<>();
        
        if (userIds.isEmpty()) {
            return result;
        }

        String userSql = buildUserQuerySql(userIds);
        
        try (PreparedStatement stmt = connection.prepareStatement(userSql)) {
            for (int i = 0; i < userIds.size(); i++) {
                stmt.setInt(i + 1, userIds.get(i));
            }
            
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                int userId = rs.getInt("USER_ID");
                String userName = rs.getString("USER_NAME");
                
                ObjectInfo userInfo = new ObjectInfo(
                    -userId, userName, 16, 0, "",
                    rs.getBoolean("IS_SYS")
                );
                
                result.put(-userId, userInfo);
            }
        } catch (SQLException e) {
            log.warn("查询用户信息失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * One '?' per id; callers bind the ids in list order, starting at index 1.
     */
    private String buildSchemaQuerySql(List<Integer> schemaIds) {
        String placeholders = schemaIds.stream().map(id -> "?").collect(Collectors.joining(","));

        return "SELECT s.SCHEMA_ID, s.SCHEMA_NAME, s.IS_SYS " +
                "FROM DBA_SCHEMAS s " +
                "WHERE s.SCHEMA_ID IN (" + placeholders + ") ";
    }

    private String buildUserQuerySql(List<Integer> userIds) {
        String placeholders = userIds.stream().map(id -> "?").collect(Collectors.joining(","));

        return "SELECT u.USER_ID, u.USER_NAME, u.IS_SYS " +
                "FROM DBA_USERS u " +
                "WHERE u.USER_ID IN (" + placeholders + ") ";
    }

    /**
     * Keys come from OBJECT_ID in the result, so ids that the query filters out, being dropped or
     * system objects, are simply absent from the map.
     */
    private Map<Integer, ObjectInfo> queryTableObjectInfos(Connection connection, List<Integer> tableObjectIds) {
        Map<Integer, ObjectInfo> result = new HashMap<>();

        if (!tableObjectIds.isEmpty()) {
            String tableSql = buildObjectQuerySql(tableObjectIds);
            try (PreparedStatement stmt = connection.prepareStatement(tableSql)) {
                for (int i = 0; i < tableObjectIds.size(); i++) {
                    stmt.setInt(i + 1, tableObjectIds.get(i));
                }

                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    ObjectInfo objInfo = new ObjectInfo(
                            rs.getInt("OBJECT_ID"),
                            rs.getString("OBJ_NAME"),
                            rs.getInt("OBJ_TYPE"),
                            rs.getInt("SCHEMA_ID"),
                            rs.getString("SCHEMA_NAME"),
                            rs.getBoolean("IS_SYS")
                    );
                    result.put(objInfo.getObjectId(), objInfo);
                }
            } catch (SQLException e) {
                throw new RuntimeException("查询表对象信息失败", e);
            }
        }

        return result;
    }

    private Map<Integer, ObjectInfo> queryColumnObjectInfos(Connection connection, List<Integer> columnObjectIds) {
        Map<Integer, ObjectInfo> result = new HashMap<>();

        if (!columnObjectIds.isEmpty()) {
            // 提取表ID并查询表信息
            Set<Integer> tableIdsFromColumns = new HashSet<>();
            Map<Integer, Integer> columnObjToTableId = new HashMap<>();
            Map<Integer, Integer> columnObjToColumnIndex = new HashMap<>();

            // 解析列ID，提取表ID和列索引
            for (Integer columnObjId : columnObjectIds) {
                // Splits a column object id into a table id (bits above the low 10) and a column
                // index (the low 10 bits). 5123 gives table 5 and index 3; 3072 gives table 3 and
                // index 0.
                int tableId = columnObjId >> 10;
                int columnIndex = columnObjId & 0x3FF;

                tableIdsFromColumns.add(tableId);
                columnObjToTableId.put(columnObjId, tableId);
                columnObjToColumnIndex.put(columnObjId, columnIndex);
            }

            // 直接查询所需的表对象信息
            List<Integer> tableIdList = new ArrayList<>(tableIdsFromColumns);
            // All owning tables are fetched in one query. A column whose table is missing from
            // that result gets no entry.
            if (!tableIdList.isEmpty()) {
                String tableSqlForColumns = buildObjectQuerySql(tableIdList);
                Map<Integer, ObjectInfo> tableInfos = new HashMap<>();

                try (PreparedStatement stmt = connection.prepareStatement(tableSqlForColumns)) {
                    for (int i = 0; i < tableIdList.size(); i++) {
                        stmt.setInt(i + 1, tableIdList.get(i));
                    }

                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        ObjectInfo tableInfo = new ObjectInfo(
                                rs.getInt("OBJECT_ID"),
                                rs.getString("OBJ_NAME"),
                                rs.getInt("OBJ_TYPE"),
                                rs.getInt("SCHEMA_ID"),
                                rs.getString("SCHEMA_NAME"),
                                rs.getBoolean("IS_SYS")
                        );
                        tableInfos.put(tableInfo.getObjectId(), tableInfo);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("查询列权限关联表信息失败", e);
                }

                // 构建列对象信息
                for (Integer columnObjId : columnObjectIds) {
                    int tableId = columnObjToTableId.get(columnObjId);
                    int columnIndex = columnObjToColumnIndex.get(columnObjId);
                    ObjectInfo tableInfo = tableInfos.get(tableId);

                    if (tableInfo != null) {
                        // 查询列名
                        String columnName = "";
                        // A table whose OBJ_TYPE is 5 takes its column name from DBA_COLUMNS; any
                        // other type uses DBA_VIEW_COLUMNS. Each column costs one extra query.
                        if(tableInfo.getObjType()==5){
                            columnName = queryColumnName(connection, tableId, columnIndex);
                        }else{
                            columnName = queryColumnNameView(connection, tableId, columnIndex);
                        }


                        // Both name lookups return 'COLUMN_<index>' instead of null, so every
                        // column whose table was found gets an entry.
                        if (columnName != null) {
                            ColumnInfo columnInfo = new ColumnInfo(tableId, columnIndex, columnName,
                                    tableInfo.getObjectName(), tableInfo.getSchemaName());

                            // 使用表的模式信息构建ObjectInfo
                            ObjectInfo columnObjInfo = new ObjectInfo(
                                    columnObjId,
                                    tableInfo.getObjectName(),
                                    5,
                                    tableInfo.getSchemaId(),
                                    tableInfo.getSchemaName(),
                                    tableInfo.isSystem(),
                                    columnInfo
                            );

                            result.put(columnObjId, columnObjInfo);
                        }
                    }
                }
            }
        }

        return result;
    }

    private String buildObjectQuerySql(List<Integer> ids) {
        String placeholders = ids.stream().map(id -> "?").collect(Collectors.joining(","));

        // Excludes dropped objects and system objects, so ids of such objects get no row and no
        // map entry.
        return "SELECT o.OBJ_ID AS OBJECT_ID,\n" +
                "       o.OBJ_NAME,\n" +
                "       o.OBJ_TYPE,\n" +
                "       o.SCHEMA_ID,\n" +
                "       s.SCHEMA_NAME,\n" +
                "       o.IS_SYS\n" +
                "FROM SYS_OBJECTS o\n" +
                "LEFT JOIN SYS_SCHEMAS s ON o.SCHEMA_ID = s.SCHEMA_ID AND o.DB_ID = s.DB_ID\n" +
                "WHERE o.OBJ_ID IN (" + placeholders + ")\n" +
                "  AND o.DROPED = FALSE\n" +
                "  AND o.IS_SYS = FALSE";
    }

    // 查询表列名的方法
    private String queryColumnName(Connection connection, int tableId, int columnIndex) {
        // Returns the first matching COL_NAME, or 'COLUMN_<index>' when no row matches or the
        // query fails. Failures are printed to standard error, not to the logger.
        String sql = "SELECT COL_NAME FROM DBA_COLUMNS WHERE TABLE_ID = ? AND COL_NO = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, tableId);
            stmt.setInt(2, columnIndex);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString("COL_NAME");
            }
        } catch (SQLException e) {
            System.err.println("查询列名失败: " + e.getMessage());
        }
        return "COLUMN_" + columnIndex;
    }
    // 查询视图列名的方法
    private String queryColumnNameView(Connection connection, int viewId, int columnIndex) {
        // Same as queryColumnName but keyed by VIEW_ID in DBA_VIEW_COLUMNS, with the same
        // 'COLUMN_<index>' fallback.
        String sql = "SELECT COL_NAME FROM DBA_VIEW_COLUMNS WHERE VIEW_ID = ? AND COL_NO = ? ";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, viewId);
            stmt.setInt(2, columnIndex);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString("COL_NAME");
            }
        } catch (SQLException e) {
            System.err.println("查询列名失败: " + e.getMessage());
        }
        return "COLUMN_" + columnIndex;
    }
}
