/*
 * Holds the shared constants for assessing an Oracle source before migration: weight tables that
 * score object types and Oracle-only syntax, size limits per object type, a list of
 * Oracle-specific function names, and the SQL text that reads schema metadata from the data
 * dictionary. The class declares no methods, and every member is static and final, so other code
 * reads these values directly. SQL constants containing %s need a comma-separated list of quoted
 * schema names formatted in before execution, one copy per %s; constants containing ? take JDBC
 * bind values instead.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java.sql.Clob;
import java.util.List;

import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import java.sql.Statement;
import java.util.stream.Collectors;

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

/**
 * Abstract base that carries only constants; a concrete subclass must supply any
 * MigrationAssessmentMetaDataProvider method that AbstractCommonProvider does not already
 * implement.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements
        MigrationAssessmentMetaDataProvider {
    /**
     * Static, so every subclass shares this one logger and its output is attributed to this class
     * rather than to the subclass.
     */
    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);
    /**
     * 数据库对象类型分数参照表
     */
    public static final Map<String, Double> OBJECT_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            // Built by double-brace initialisation inside a static initialiser, so the anonymous
            // HashMap subclass holds no outer instance; the unmodifiable wrapper makes any later
            // put throw UnsupportedOperationException. Procedural objects weigh 1.0 and structural
            // ones 0.1, so one FUNCTION weighs as much as ten TABLE entries.
            put("FUNCTION", 1d);
            put("INDEX", 0.1d);
            put("CHECK", 0.1d);
            put("PROCEDURE", 1d);
            put("SEQUENCE", 0.1d);
            put("TABLE", 0.1d);
            // PARTITION_TABLE carries the same 0.1 as TABLE, so partitioning adds no weight in
            // this table.
            put("PARTITION_TABLE", 0.1d);
            put("TRIGGER", 1d);
            put("VIEW", 1d);
            put("SYNONYM", 0.1d);
            // QUERY at 0.2 sits between the structural 0.1 and the procedural 1.0 weights.
            put("QUERY", 0.2d);
        }
    });
    /**
     * 数据库比对基本信息参照表
     */
    public static final Map<String, Integer> MAX_SCORE = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        {
            // Integer limits keyed by object type, with fewer keys than OBJECT_SCORE: FUNCTION,
            // CHECK, PROCEDURE, TRIGGER, VIEW and QUERY are absent. get on those keys returns
            // null, and unboxing that null into an int throws NullPointerException.
            put("INDEX", 288);
            put("SEQUENCE", 288);
            // TABLE has the largest limit here, 672, against 480 for PARTITION_TABLE and 288 or
            // less for the rest.
            put("TABLE", 672);
            put("PARTITION_TABLE", 480);
            // This key uses spaces where OBJECT_SCORE uses underscores, so a lookup must pass the
            // exact spaced text "GLOBAL TEMPORARY TABLE".
            put("GLOBAL TEMPORARY TABLE", 288);
            put("SYNONYM", 192);

        }
    });
    /**
     * SQL 批量查询大小
     */
    private static final int BATCH_SIZE = 100;
    /**
     * 未覆盖的 Oracle 语法关键字分数参照表
     */
    private static final Map<String, Double> UNCOVERED_ORACLE_SCORE = Collections.unmodifiableMap(new HashMap<String, Double>() {
        {
            // Keyword weights for Oracle syntax, stored as Double. The keys overlap as text:
            // "ROWID" lies inside "UROWID", "TABLE" inside "IS TABLE OF", and "DBMS_" inside
            // "DBMS_OUTPUT.put". Any containment-based lookup therefore hits every overlapping
            // key. For example, text holding "DBMS_OUTPUT.put" would collect both 3.0 and 1.0.
            put("TRUNC", 0.1);
            // Multi-word keys hold exactly one space between words, so text that separates the
            // words with a newline or two spaces does not equal the key character for character.
            put("IS TABLE OF", 4.0);
            put("OUTER JOIN", 2.0);
            put("CONNECT BY", 3.0);
            put("BULK COLLECT", 5.0);
            put("GOTO", 2.0);
            put("FORALL", 1.0);
            put("ROWNUM", 1.0);
            // Listed with weight 0.0, so any sum built from these values gains nothing from it
            // even though the key is present.
            put("NOTFOUND", 0.0);
            put("ISOPEN", 1.0);
            put("ROWCOUNT", 1.0);
            put("ROWID", 2.0);
            put("UROWID", 2.0);
            put("IS RECORD", 1.0);
            put("SQLCODE", 1.0);
            // The same "TABLE" key weighs 2.0 here but 0.1 in OBJECT_SCORE; the two maps are
            // independent.
            put("TABLE", 2.0);

            // Ends in an underscore, so the key names a prefix shared by a family of packages
            // rather than one package. UTL_, CTX_ and SDO_ below follow the same form, all
            // weighted 3.0.
            put("DBMS_", 3.0);
            // Unlike the all-uppercase keys around it, this key ends in lowercase "put", so
            // comparing it against text of a different case needs a case-insensitive match.
            put("DBMS_OUTPUT.put", 1.0);
            put("UTL_", 3.0);
            put("CTX_", 3.0);

            put("EXTRACT", 0.1);
            put("EXCEPTION", 2.0);
            put("TO_NUMBER", 0.1);
            put("REGEXP_LIKE", 0.1);
            put("REGEXP_COUNT", 0.2);

            put("REGEXP_INSTR", 1.0);
            put("REGEXP_SUBSTR", 1.0);
            // A second 0.0 entry; like NOTFOUND, it adds nothing to any sum.
            put("TG_OP", 0.0);
            put("CURSOR", 1.0);

            put("PIPE ROW", 1.0);
            put("ORA_ROWSCN", 3.0);
            put("SAVEPOINT", 1.0);

            put("DBLINK", 1.0);
            put("PLVDATE", 2.0);
            put("PLVSTR", 2.0);
            put("PLVCHR", 2.0);
            put("PLVSUBST", 2.0);
            put("PLVLEX", 2.0);
            put("PLUNIT", 2.0);

            put("ADD_MONTHS", 0.1);
            put("LAST_DAY", 1.0);
            put("NEXT_DAY", 1.0);
            put("MONTHS_BETWEEN", 1.0);

            put("SDO_", 3.0);
            put("PRAGMA", 3.0);
            put("MDSYS", 1.0);

            // MERGE INTO is weighted 3.0 and COMMIT 1.0, so a block that uses both adds 4.0 if
            // each key is counted once.
            put("MERGE INTO", 3.0);
            put("COMMIT", 1.0);

            put("CONTAINS", 1.0);
            put("SCORE", 1.0);
            put("FUZZY", 1.0);
            put("NEAR", 1.0);

            put("TO_CHAR", 0.1);
            put("TO_NCHAR", 0.1);

            put("ANYDATA", 2.0);
            put("CONCAT", 0.1);
            put("TIMEZONE", 1.0);

            // JSON is a bare four-letter key, so containment matching would also hit any longer
            // identifier that includes it.
            put("JSON", 3.0);
            put("TO_CLOB", 0.1);


            // The XML-related keys from here to TRANSFORM all weigh 3.0. "ISSCHEMAVALID" is a
            // prefix of "ISSCHEMAVALIDATED", and "SCHEMAVALIDATE" lies inside both
            // "ISSCHEMAVALIDATED" and "SETSCHEMAVALIDATED".
            put("XMLTYPE", 3.0);
            put("CREATENONSCHEMABASEDXML", 3.0);
            put("CREATESCHEMABASEDXML", 3.0);
            put("CREATEXML", 3.0);
            put("EXISTSNODE", 3.0);
            put("GETNAMESPACE", 3.0);
            put("GETROOTELEMENT", 3.0);

            put("GETSCHEMAURL", 3.0);
            put("ISFRAGMENT", 3.0);
            put("ISSCHEMABASED", 3.0);
            put("ISSCHEMAVALID", 3.0);
            put("ISSCHEMAVALIDATED", 3.0);
            put("SCHEMAVALIDATE", 3.0);
            put("SETSCHEMAVALIDATED", 3.0);
            put("TOOBJECT", 3.0);
            put("TRANSFORM", 3.0);

            // Keys beginning FND_ mix weights: FND_FILE, FND_GLOBAL and FND_PROFILE weigh 1.0 and
            // the others 3.0. "FND_REQUEST" is itself a prefix of "FND_REQUEST_INFO".
            put("FND_CONC_GLOBAL", 3.0);
            put("FND_CONCURRENT", 3.0);
            put("FND_FILE", 1.0);
            put("FND_PROGRAM", 3.0);
            put("FND_SET", 3.0);
            put("FND_REQUEST", 3.0);
            put("FND_REQUEST_INFO", 3.0);
            put("FND_SUBMIT", 3.0);
            put("FND_GLOBAL", 1.0);
            put("FND_PROFILE", 1.0);
            put("FND_CURRENCY", 3.0);
            put("FND_ORG", 3.0);
            put("FND_STANDARD", 3.0);
            put("FND_UTILITIES", 3.0);

            put("ADD CONSTRAINT", 3.0);
            put("HTP", 0.2);

            // The single quotes belong to the key, so it matches only the quoted literal 'SSSSS',
            // as a format argument would appear, and not a bare SSSSS; 'J' on the next line works
            // the same way.
            put("'SSSSS'", 2.0);
            put("'J'", 2.0);
            // At 10.0 this is the highest weight in the table. The key keeps the text WHEN OTHER,
            // and buildCostDetails stores the count of WHEN OTHERS THEN clauses under it.
            put("WHEN OTHER", 10.0);
        }
    });

    /**
     * Oracle 特有函数
     */
    private static final String[] ORACLE_SPECIFIC_FUNCTIONS = {
            "AsciiStr", "Compose", "Decompose", "Dump", "VSize",
            "Bin_To_Num", "CharToRowid", "HexToRaw", "NumToDSInterval", "NumToYMInterval",
            "RawToHex", "To_Clob", "To_DSInterval", "To_Lob", "To_Multi_Byte",
            "To_NClob", "To_Single_Byte", "To_YMInterval", "BFilename", "Cardinality",
            "Group_ID", "LNNVL", "NANVL", "Sys_Context", "Uid",
            "UserEnv", "Bin_To_Num", "BitAnd", "Median", "Remainder",
            "DbTimeZone", "New_Time", "SessionTimeZone", "Tz_Offset", "Get_Env", "From_Tz"
    };
    /**
     * Lists candidate schemas from ALL_USERS, leaving out a fixed set of built-in accounts,
     * ordered by name. It takes no parameters; adding an account to exclude means extending the
     * literal IN list.
     */
    private static final String SCHEMA_NAME_QUERY_SQL =
            "SELECT USERNAME AS SCHEMA_NAME " +
                    "FROM ALL_USERS " +
                    "WHERE USERNAME NOT IN ('SYS', 'SYSTEM', 'DBSNMP', 'SYSMAN', 'MGMT_VIEW', 'OUTLN'," +
                    " 'FLOWS_FILES', 'MDSYS', 'ORDSYS', 'XDB', 'CTXSYS', 'ANONYMOUS', 'EXFSYS', 'MDDATA', " +
                    "'ORACLE_OCM', 'DIP', 'APEX_PUBLIC_USER', 'SPATIAL_CSW_ADMIN_USR', 'SPATIAL_WFS_ADMIN_USR', " +
                    "'WMSYS', 'APPQOSSYS', 'AUDSYS', 'GSMADMIN_INTERNAL', 'DVSYS', 'OJVMSYS', 'LBACSYS', " +
                    "'REMOTE_SCHEDULER_AGENT', 'DVF', 'SYSBACKUP', 'SYSDG', 'SYSKM', 'SYSRAC') " +
                    "ORDER BY USERNAME";
    // 查询最大连接数的 SQL 语句
    private static final String MAX_CONNECTIONS_QUERY_SQL =
            "SELECT value FROM v$parameter WHERE name = 'sessions'";
    /**
     * 查询 Schema 占用空间的 SQL 模板
     * 参数：多个 Schema 名称（按逗号分隔）
     */
    private static final String OCCUPIES_SPACE_SQL =
            "SELECT owner AS DB_NAME, " +
                    "SUM(bytes) AS DB_SIZE " +
                    "FROM dba_segments " +
                    "WHERE owner IN (%s) " +
                    "GROUP BY owner";

    /**
     * 字符集查询 SQL
     */
    private static final String CHARSET_SET_SQL = "SELECT PARAMETER, VALUE " +
            "FROM nls_database_parameters " +
            "WHERE parameter IN ('NLS_CHARACTERSET', 'NLS_SORT')";

    /**
     * 表字符集结果集 COLUMN_
     */
    private static final String TABLE_CHARSET_KEY = "NLS_CHARACTERSET";

    /**
     * 表排序规则结果集 COLUMN_
     */
    private static final String TABLE_COLLATION_KEY = "NLS_SORT";

    /**
     * 批量获取表数据统计信息 SQL
     */
    private static final String TABLE_TYPE_COUNT_SQL =
            "SELECT " +
                    " SUM(counts) AS TOTAL " +
                    " FROM " +
                    " ( " +
                    " SELECT COUNT(*) AS counts" +
                    " FROM all_tables WHERE owner IN (%s) " +
                    " UNION ALL " +
                    " SELECT COUNT(*) AS counts" +
                    " FROM all_constraints WHERE owner IN (%s) " +
                    " UNION ALL " +
                    " SELECT COUNT(*) AS counts" +
                    " FROM all_indexes WHERE owner IN (%s) " +
                    " UNION ALL " +
                    " SELECT COUNT(*) AS counts" +
                    " FROM all_tab_comments WHERE owner IN (%s) AND comments IS NOT NULL " +
                    " UNION ALL " +
                    " SELECT COUNT(*) AS counts" +
                    " FROM all_col_comments WHERE owner IN (%s) AND comments IS NOT NULL" +
                    " )";
    /**
     * One %s. ALL_PROCEDURES records packaged subprograms under the package's object type, so the
     * filter on 'PROCEDURE' counts standalone procedures only; FUNCTION_TYPE_COUNT_SQL below does
     * the same for functions.
     */
    private static final String PROCEDURES_TYPE_COUNT_SQL =
            "SELECT" +
                    " COUNT(*) AS TOTAL" +
                    " FROM all_procedures WHERE owner IN (%s) AND object_type = 'PROCEDURE'";
    private static final String FUNCTION_TYPE_COUNT_SQL =
            "SELECT" +
                    " COUNT(*) AS TOTAL" +
                    " FROM all_procedures WHERE owner IN (%s) AND object_type = 'FUNCTION'";
    /**
     * One %s; returns a single TOTAL row, which is 0 when the listed schemas hold no views.
     */
    private static final String VIEW_TYPE_COUNT_SQL =
            "SELECT" +
                    " COUNT(*) AS TOTAL" +
                    " FROM all_views WHERE owner IN (%s)";
    /**
     * One %s; counts every trigger owned by the listed schemas, whatever table or event it is
     * attached to.
     */
    private static final String TRIGGER_TYPE_COUNT_SQL =
            "SELECT" +
                    " COUNT(*) AS TOTAL" +
                    " FROM all_triggers WHERE owner IN (%s)";
    /**
     * Two %s placeholders, both filled with the same schema list. NUM_ROWS is an optimizer
     * statistic, so a table never analysed has NULL there, fails the comparison and is not
     * counted. For example, a non-partitioned table with 12,000,000 rows and only NUMBER and
     * VARCHAR2 columns is counted; add one CLOB column and it drops out. This applies the same
     * filters as BIG_TABLE_INFO_SQL, but over many owners at once.
     */
    private static final String BIG_TABLE_INFO_TYPE_COUNT_SQL =
            "SELECT" +
                    " COUNT(*) AS TOTAL" +
                    " FROM all_tables" +
                    " WHERE NUM_ROWS  > 10000000" +
                    " AND  PARTITIONED  = 'NO'" +
                    " AND OWNER IN (%s)" +
                    " AND TABLE_NAME NOT IN ( " +
                    " SELECT DISTINCT TABLE_NAME " +
                    " FROM all_tab_columns " +
                    " WHERE OWNER IN (%s) AND DATA_TYPE IN ('LOB', 'BLOB', 'CLOB', 'NCLOB', 'BFILE', 'LONG', 'LONG RAW') )";
    /**
     * 批量获取大表数据统计信息 SQL
     */
    private static final String BIG_TABLE_INFO_SQL = "SELECT " +
            "    TABLE_NAME, " +
            "    NUM_ROWS, " +
            "    NVL(num_rows * avg_row_len, 0) AS TABLE_SIZE " +
            "FROM " +
            "     ALL_TABLES " +
            "WHERE " +
            "     OWNER = ? " +
            "    AND NUM_ROWS > 10000000 " +
            "    AND PARTITIONED = 'NO' " +
            "    AND TABLE_NAME NOT IN ( " +
            "        SELECT DISTINCT TABLE_NAME " +
            "        FROM ALL_TAB_COLUMNS " +
            "        WHERE OWNER = ? " +
            "          AND DATA_TYPE IN ('LOB', 'BLOB', 'CLOB', 'NCLOB', 'BFILE', 'LONG', 'LONG RAW') " +
            "    ) " +
            "ORDER BY " +
            "     NUM_ROWS DESC";
    /**
     * One %s. It selects PARTITIONED = 'YES', the opposite of the big-table filter above, so no
     * table is counted by both queries.
     */
    private static final String PARTITION_INFO_TYPE_COUNT_SQL =
            "SELECT" +
                    " COUNT(*) AS TOTAL" +
                    " FROM all_tables WHERE owner IN (%s) AND partitioned = 'YES'";
    /**
     * 批量获取分区数据统计信息 SQL
     */
    private static final String PARTITION_INFO_SQL = "SELECT " +
            "    apt.TABLE_NAME, " +
            "    apt.TOTAL_ROWS AS NUM_ROWS, " +
            "    apt.TOTAL_BYTES AS TABLE_SIZE, " +
            "    apc.PARTITION_COUNT AS PARTITION_NUM, " +
            "    CASE WHEN at2.TABLE_NAME IS NOT NULL THEN '1' ELSE '0' END AS IS_SUBPARTITION, " +
            "    apt.PARTITIONING_TYPE AS PARTITION_METHOD, " +
            "    apt.PARTITIONING_KEY_COUNT AS PARTITION_EXPRESSION " +
            "FROM ( " +
            "    SELECT " +
            "         tp.TABLE_OWNER, " +
            "        tp.TABLE_NAME, " +
            "        SUM(tp.NUM_ROWS) AS TOTAL_ROWS, " +
            "        SUM(NVL(tp.num_rows * tp.avg_row_len, 0)) AS TOTAL_BYTES, " +
            "        at.PARTITIONING_TYPE, " +
            "        at.PARTITIONING_KEY_COUNT " +
            "    FROM ALL_TAB_PARTITIONS tp " +
            "    JOIN ALL_PART_TABLES at ON tp.TABLE_OWNER = at.OWNER AND tp.TABLE_NAME = at.TABLE_NAME " +
            "    WHERE tp.TABLE_OWNER = ? AND tp.TABLE_NAME NOT LIKE 'BIN$%' " +
            "    GROUP BY tp.TABLE_OWNER, tp.TABLE_NAME, at.PARTITIONING_TYPE, at.PARTITIONING_KEY_COUNT " +
            ") apt " +
            "LEFT JOIN ( " +
            "    SELECT TABLE_NAME, COUNT(*) AS PARTITION_COUNT " +
            "    FROM ALL_TAB_PARTITIONS " +
            "    WHERE TABLE_OWNER = ? " +
            "    GROUP BY TABLE_NAME " +
            ") apc ON apt.TABLE_NAME = apc.TABLE_NAME " +
            "LEFT JOIN ( " +
            "    SELECT DISTINCT TABLE_NAME " +
            "    FROM ALL_TAB_SUBPARTITIONS " +
            "    WHERE TABLE_OWNER = ? " +
            ") at2 ON apt.TABLE_NAME = at2.TABLE_NAME " +
            "WHERE apt.TABLE_OWNER = ? " +
            "ORDER BY apt.TOTAL_ROWS DESC";
    /**
     * 获取表行数 SQL
     */
    private static final String TABLE_ROW_COUNT_SQL = "SELECT num_rows FROM all_tables WHERE owner = ? AND table_name = ?";
    /**
     * 批量获取表行数 SQL
     */
    private static final String TABLE_ROW_COUNT_BATCH_SQL =
            "SELECT owner, table_name, num_rows " +
                    "FROM all_tables " +
                    "WHERE owner IN (%s)";
    /**
     * 获取表数据量 SQL
     */
    private static final String TABLE_SIZE_SQL = "SELECT NVL(SUM(bytes), 0) AS total_size " +
            "FROM user_segments WHERE segment_name = ? AND segment_type = 'TABLE'";
    /**
     * 批量获取表数据量 SQL
     */
    private static final String TABLE_SIZE_BATCH_SQL = "SELECT owner AS TABLE_SCHEMA, segment_name AS TABLE_NAME, SUM(bytes) AS TABLE_SIZE " +
            "FROM dba_segments WHERE owner IN (%s) AND segment_type = 'TABLE' " +
            "GROUP BY owner, segment_name";
    /**
     * 获取表列信息 SQL
     */
    private static final String TABLE_COLUMN_INFO_SQL = "SELECT " +
            "owner as tableSchema, " +
            "table_name as tableName, " +
            "column_name as columnName, " +
            "column_id as ordinalPosition, " +
            "data_default as columnDefault, " +
            "nullable as isNullable, " +
            "data_type as dataType, " +
            "data_length as characterMaximumLength, " +
            "data_length as characterOctetLength, " +
            "data_precision as numericPrecision, " +
            "data_scale as numericScale, " +
            "character_set_name as characterSetName, " +
            "NULL as collationName, " +
            "data_type as columnType, " +
            "NULL as columnKey, " +
            "NULL as extra, " +
            "NULL as columnComment " +
            "FROM all_tab_columns " +
            "WHERE owner = ? AND table_name = ? " +
            "ORDER BY column_id";
    /**
     * 批量获取表列信息 SQL
     */
    private static final String TABLE_COLUMN_INFO_BATCH_SQL = "SELECT " +
            "owner as tableSchema, " +
            "table_name as tableName, " +
            "column_name as columnName, " +
            "column_id as ordinalPosition, " +
            "data_default as columnDefault, " +
            "nullable as isNullable, " +
            "data_type as dataType, " +
            "data_length as characterMaximumLength, " +
            "data_length as characterOctetLength, " +
            "data_precision as numericPrecision, " +
            "data_scale as numericScale, " +
            "character_set_name as characterSetName, " +
            "NULL as collationName, " +
            "data_type as columnType, " +
            "NULL as columnKey, " +
            "NULL as extra, " +
            "NULL as columnComment " +
            "FROM all_tab_columns " +
            "WHERE owner IN (%s) " +
            "ORDER BY owner, table_name, column_id";
    /**
     * 获取主键 SQL
     */
    private static final String PRIMARY_KEY_SQL = "SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS  " +
            "FROM all_constraints a " +
            "LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  " +
            "WHERE constraint_type = 'P' " +
            "AND a.owner = ?";
    /**
     * 批量获取主键 SQL
     */
    private static final String PRIMARY_KEY_BATCH_SQL =
            "SELECT TABLE_NAME, a.owner, CONSTRAINT_NAME, b.STATUS,  " +
                    "DBMS_METADATA.GET_DDL('CONSTRAINT', CONSTRAINT_NAME, a.owner) AS DDL " +
                    "FROM all_constraints a " +
                    "LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  " +
                    "WHERE constraint_type = 'P' " +
                    "AND a.owner IN (%s)";
    /**
     * 获取唯一键 SQL
     */
    private static final String UNIQUE_KEY_SQL = "SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS  " +
            "FROM all_constraints a " +
            " LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME " +
            " WHERE constraint_type = 'U' AND a.owner = ? ";
    /**
     * 批量获取唯一键 SQL
     */
    private static final String UNIQUE_KEY_BATCH_SQL =
            "SELECT TABLE_NAME, a.owner, CONSTRAINT_NAME, b.STATUS, " +
                    "DBMS_METADATA.GET_DDL('CONSTRAINT', CONSTRAINT_NAME, a.owner) AS DDL " +
                    "  FROM all_constraints a " +
                    " LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME " +
                    " WHERE constraint_type = 'U' " +
                    "AND a.owner IN (%s) ";
    /**
     * 获取外键 SQL
     */
    private static final String FOREIGN_KEY_SQL =
            "SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS  " +
                    "FROM all_constraints a " +
                    "LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  " +
                    "WHERE constraint_type = 'R' " +
                    "AND a.owner = ? ";
    /**
     * 批量获取外键 SQL
     */
    private static final String FOREIGN_KEY_BATCH_SQL =
            "SELECT TABLE_NAME, a.owner, CONSTRAINT_NAME, b.STATUS, DBMS_METADATA.GET_DDL('REF_CONSTRAINT', CONSTRAINT_NAME, a.owner) AS DDL " +
                    "FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  " +
                    "WHERE constraint_type = 'R' " +
                    "AND a.owner IN (%s) ";
    /**
     * 获取索引 SQL
     */
    private static final String INDEX_SQL = "SELECT a.TABLE_NAME, a.INDEX_NAME, b.STATUS  " +
            "FROM ALL_INDEXES a " +
            "LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.INDEX_NAME = b.OBJECT_NAME " +
            "WHERE a.OWNER = ? ";
    /**
     * 批量获取索引 SQL
     */
    private static final String INDEX_BATCH_SQL = "SELECT a.TABLE_NAME, a.owner, a.INDEX_NAME, b.STATUS, DBMS_METADATA.GET_DDL('INDEX', a.INDEX_NAME, a.owner) AS DDL  " +
            "FROM ALL_INDEXES a " +
            "LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.INDEX_NAME = b.OBJECT_NAME " +
            "WHERE a.OWNER IN (%s) ";
    /**
     * 获取表注释 SQL
     */
    private static final String TABLE_COMMENT_SQL = "SELECT TABLE_NAME, COMMENTS FROM ALL_TAB_COMMENTS " +
            "WHERE OWNER = ? AND COMMENTS IS NOT NULL";

    /**
     * 获取字段注释 SQL
     */
    private static final String COLUMN_COMMENT_SQL = "SELECT TABLE_NAME, COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS " +
            "WHERE OWNER = ? AND COMMENTS IS NOT NULL";
    /**
     * 批量获取字段注释 SQL
     */
    private static final String COLUMN_COMMENT_BATCH_SQL = "SELECT OWNER, TABLE_NAME, COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS " +
            "WHERE OWNER IN (%s) AND COMMENTS IS NOT NULL";
    /**
     * 查询系统字符集 SQL
     */
    private static final String QUERY_CHARSET_SQL = "SELECT PARAMETER, VALUE FROM nls_database_parameters " +
            "WHERE PARAMETER = 'NLS_CHARACTERSET'";
    /**
     * 查询系统比较规则（大小写敏感）SQL
     */
    private static final String QUERY_SENSITIVE_SQL = "SELECT PARAMETER, VALUE FROM nls_database_parameters WHERE parameter = 'NLS_COMP'";
    /**
     * 通用 DDL 查询 SQL
     */
    private static final String QUERY_DDL_SQL = "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) AS DDL FROM DUAL";
    /**
     * 通用对象查询 SQL
     */
    private static final String QUERY_OBJECT_SQL = "SELECT OBJECT_NAME, STATUS  " +
            "FROM ALL_OBJECTS " +
            "WHERE OWNER = ? AND  OBJECT_TYPE = ? ";
    /**
     * 通用对象查询 SQL
     */
    private static final String QUERY_OBJECT_WITH_DDL_SQL = "SELECT OBJECT_NAME, STATUS, DBMS_METADATA.GET_DDL(?, OBJECT_NAME, OWNER) AS DDL " +
            "FROM ALL_OBJECTS " +
            "WHERE OWNER = ? AND OBJECT_TYPE = ? ";
    /**
     * 查询用户表SQL
     */
    private static final String QUERY_TABLE_SQL = "SELECT a.TABLE_NAME, b.STATUS  " +
            "FROM all_tables a " +
            "LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.TABLE_NAME = b.OBJECT_NAME " +
            " WHERE a.owner = ? ";

    /**
     * One %s. The join matches ALL_OBJECTS on owner and name only, so every object of any type
     * that shares a table's name produces its own output row. A table with no matching object
     * still appears, with a null STATUS.
     */
    private static final String QUERY_TABLE_BATCH_SQL =
            "SELECT a.owner, a.TABLE_NAME, b.STATUS  " +
                    "FROM all_tables a " +
                    "LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.TABLE_NAME = b.OBJECT_NAME " +
                    " WHERE a.owner IN (%s) ";
    /**
     * 查询全量用户SQL
     */
    private static final String QUERY_ALL_USER_SQL = "SELECT USERNAME, USER_ID, CREATED  " +
            "FROM ALL_USERS  WHERE USERNAME NOT IN ('SYS', 'SYSTEM'," +
            " 'SYSMAN', 'SYSBACKUP', 'SYSDG', 'SYSKM') ORDER BY USERNAME";
    /**
     * 查询全量用户数量 SQL
     */
    private static final String QUERY_ALL_USER_COUNT_SQL =
            "SELECT COUNT(1) " +
                    "FROM ALL_USERS  WHERE USERNAME NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'SYSBACKUP', 'SYSDG', 'SYSKM')";




    /**
     * DBMS_METADATA.GET_DDL returns the generated CREATE statement for the user name bound to the
     * single placeholder.
     */
    private static final String QUERY_USER_DDL_SQL = "SELECT DBMS_METADATA.GET_DDL('USER', ?) AS DDL FROM DUAL";

    private static final String QUERY_SYSTEM_PRIVILEGE_SQL = "SELECT PRIVILEGE, ADMIN_OPTION FROM DBA_SYS_PRIVS WHERE GRANTEE = ?";

    private static final String QUERY_ROLE_PRIVILEGE_SQL = "SELECT GRANTED_ROLE, ADMIN_OPTION FROM DBA_ROLE_PRIVS WHERE GRANTEE = ?";

    private static final String QUERY_OBJECT_PRIVILEGE_SQL = "SELECT OWNER, TABLE_NAME, PRIVILEGE FROM DBA_TAB_PRIVS WHERE GRANTEE = ?";

    private static final String QUERY_ALL_ROLES_SQL = "SELECT ROLE FROM DBA_ROLES ORDER BY ROLE";

    private static final String QUERY_ALL_ROLES_COUNT_SQL = "SELECT COUNT(1) FROM DBA_ROLES ";

    private static final String QUERY_ROLE_DDL_SQL = "SELECT DBMS_METADATA.GET_DDL('ROLE', ?) AS DDL FROM DUAL";

    /**
     * The owner is bound twice: first for the per-tablespace usage sum, then in the EXISTS filter,
     * which keeps only tablespaces holding at least one segment of that owner. The result has one
     * row per data file. EXPANSION_SIZE multiplies block size by the increment in blocks.
     * EXPANSION_UPPER_LIMIT is null unless the file is autoextensible.
     */
    private static final String QUERY_TABLE_SPACE_SQL = "WITH schema_usage AS (" +
            "     SELECT" +
            "          tablespace_name," +
            "         SUM(bytes) as used_bytes" +
            "     FROM dba_segments" +
            "     WHERE owner = ?" +
            "     GROUP BY tablespace_name" +
            " ) SELECT" +
            "      t.tablespace_name AS TABLE_SPACE_NAME," +
            "     u.used_bytes  AS OCCUPIED_SPACE," +
            "     d.file_name AS DATA_FILE," +
            "     d.bytes AS FILE_SIZE," +
            "     d.autoextensible AS IS_AUTO_EXPANSION," +
            "     t.BLOCK_SIZE  * d.INCREMENT_BY AS EXPANSION_SIZE," +
            "     CASE" +
            "          WHEN d.autoextensible = 'YES' THEN d.maxbytes" +
            "         ELSE NULL" +
            "     END AS EXPANSION_UPPER_LIMIT," +
            "     t.block_size * d.blocks  AS USE_SPACE," +
            "     d.ONLINE_STATUS AS ONLINE_STATUS FROM" +
            "      dba_tablespaces t" +
            "     JOIN dba_data_files d ON t.tablespace_name = d.tablespace_name" +
            "     LEFT JOIN schema_usage u ON t.tablespace_name = u.tablespace_name WHERE" +
            "      EXISTS (" +
            "         SELECT 1" +
            "          FROM dba_segments s" +
            "          WHERE s.owner = ?" +
            "          AND s.tablespace_name = t.tablespace_name" +
            "     )";

    /**
     * The %s is meant to be filled by String.format with a placeholder list for the owners, as
     * getSchemaInfo does for its size query.
     */
    private static final String QUERY_TABLE_SPACE_COUNT_SQL = "SELECT COUNT(1)   " +
            "FROM        dba_tablespaces t   " +
            "WHERE        EXISTS (           " +
            "SELECT 1            FROM dba_segments s         " +
            " WHERE s.owner in(%s)    " +
            "      AND s.tablespace_name = t.tablespace_name      )";

    /**
     * Same %s convention as the tablespace count: the owner list is formatted into the IN clause
     * before preparing.
     */
    private static final String SEQUENCE_TYPE_COUNT_SQL = "SELECT COUNT(1) FROM all_sequences WHERE SEQUENCE_OWNER IN (%s)";

    /**
     * Large-object type names. The list from Arrays.asList has a fixed size, so add and remove
     * throw.
     */
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList("CLOB", "NCLOB", "BLOB");

    public OracleCommonMigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Reduces user DDL to the CREATE USER line, with its password hash masked, plus any DEFAULT
     * TABLESPACE lines, joined by spaces and ended with ";". For example, a first line CREATE USER
     * "A" IDENTIFIED BY VALUES 'XYZ' and a second line DEFAULT TABLESPACE "USERS" give CREATE USER
     * "A" IDENTIFIED BY VALUES '<PASSWORD>' DEFAULT TABLESPACE "USERS"; as the result.
     */
    private static String processUserDDL(String ddl) {
        if (ddl == null || ddl.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String[] lines = ddl.split("\n");

        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith("CREATE USER")) {
                sb.append(formatCreateUserDDL(trimmedLine));
            } else if (trimmedLine.startsWith("DEFAULT TABLESPACE")) {
                sb.append(" ").append(trimmedLine);
            }
        }

        // When neither kind of line matched, the whole DDL is returned instead, trimmed, with one
        // trailing "/" and any whitespace after it removed, and ";" added.
        return sb.length() > 0 ? sb + ";" : ddl.trim().replaceAll("/\\s*$", "").trim() + ";";
    }

    private static String formatCreateUserDDL(String ddl) {
        if (ddl == null || ddl.isEmpty()) {
            return "";
        }
        // The match is case-insensitive. Group 2 is everything between the quotes after IDENTIFIED
        // BY VALUES and is replaced, while the prefix and closing quote are kept. DDL without that
        // clause comes back unchanged.
        return ddl.replaceAll("(?i)(IDENTIFIED BY VALUES\\s+')([^']+)(')", "$1<PASSWORD>$3");
    }

    @Override
    public List<MigrationAssessmentInfo> getSchemaInfo(Connection connection, Long assessmentId, List<String> schemaList, String databaseName) {
        List<MigrationAssessmentInfo> migrationAssessmentInfoList = new ArrayList<>();
        // Keyed by schema name, so duplicate names collapse into one entry. HashMap iteration
        // order decides the output order, so the ORDER BY in the first query does not carry over.
        HashMap<String,Long> occupiesSpaceMap = new HashMap<>();
        try {
            // schema信息
            String schemaSql = "SELECT USERNAME AS SCHEMA_NAME FROM ALL_USERS WHERE USERNAME NOT IN (" +
                    "'SYS', " +
                    "'SYSTEM', " +
                    "'DBSNMP', " +
                    "'SYSMAN', " +
                    "'MGMT_VIEW', " +
                    "'OUTLN', " +
                    "'FLOWS_FILES', " +
                    "'MDSYS', " +
                    "'ORDSYS', " +
                    "'XDB', " +
                    "'CTXSYS', " +
                    "'ANONYMOUS', " +
                    "'EXFSYS', " +
                    "'MDDATA', " +
                    "'ORACLE_OCM', " +
                    "'DIP', " +
                    "'APEX_PUBLIC_USER', " +
                    "'SPATIAL_CSW_ADMIN_USR', " +
                    "'SPATIAL_WFS_ADMIN_USR', " +
                    "'WMSYS', " +
                    "'APPQOSSYS', " +
                    "'AUDSYS', " +
                    "'GSMADMIN_INTERNAL', " +
                    "'DVSYS', " +
                    "'OJVMSYS', " +
                    "'LBACSYS', " +
                    "'REMOTE_SCHEDULER_AGENT', " +
                    "'DVF', " +
                    "'SYSBACKUP', " +
                    "'SYSDG', " +
                    "'SYSKM', " +
                    "'SYSRAC') " +
                    "ORDER BY USERNAME";
            try (PreparedStatement st = connection.prepareStatement(schemaSql);
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // A null value here marks the schema as known but not yet sized.
                    occupiesSpaceMap.put(rs.getString(1), null);
                }
            }
        } catch (Exception e){
            log.error("schema查询异常:",e);
        }

        // 占用容量信息, schema names are bound as parameters
        String occupiesSpaceSql = String.format("SELECT " +
                "owner AS DB_NAME, " +
                "SUM(bytes) AS DB_SIZE " +
                "FROM dba_segments " +
                "WHERE owner IN (%s) " +
                "GROUP BY owner", schemaList.isEmpty() ? "''" : String.join(",", Collections.nCopies(schemaList.size(), "?")));

        try (PreparedStatement st = connection.prepareStatement(occupiesSpaceSql)) {
            for (int i = 0; i < schemaList.size(); i++) {
                // JDBC parameter indexes start at 1, hence i + 1 for the i-th schema.
                st.setString(i + 1, schemaList.get(i));
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    occupiesSpaceMap.put(rs.getString(1), rs.getLong(2));
                }
            }

        } catch (Exception e){
            log.error("schema占用信息查询异常:",e);
        }

        // Both stay null if the query fails or a parameter row is absent. The same pair is then
        // copied onto every schema's entry.
        String charset = null;
        String collation = null;
        // 字符集 排序 设置
        String charsetAndCollationSql = "SELECT PARAMETER, VALUE FROM nls_database_parameters WHERE parameter IN ('NLS_CHARACTERSET', 'NLS_SORT')";
        try (PreparedStatement st = connection.prepareStatement(charsetAndCollationSql);
        ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                String parameter = rs.getString("PARAMETER");
                String value = rs.getString("VALUE");
                if (Objects.equals(parameter,"NLS_CHARACTERSET")) {
                    charset = value;
                } else if (Objects.equals(parameter,"NLS_SORT")) {
                    collation = value;
                }
            }
        } catch (Exception e){
            log.error("schema字符集查询异常:",e);
        }

        for (Map.Entry<String, Long> entry : occupiesSpaceMap.entrySet()) {
            String schema = entry.getKey();
            Long size = entry.getValue();

            MigrationAssessmentInfo migrationAssessmentInfo = new MigrationAssessmentInfo();
            migrationAssessmentInfo.setAssessmentId(assessmentId);
            migrationAssessmentInfo.setSchemaName(schema);
            migrationAssessmentInfo.setOccupiesSpace(size);
            migrationAssessmentInfo.setCharacterSet(charset);
            migrationAssessmentInfo.setSortingRules(collation);
            // 把获取的结果装入该对象
            migrationAssessmentInfoList.add(migrationAssessmentInfo);
        }
        return migrationAssessmentInfoList;
    }

    @Override
    public List<HashMap<String, String>> getTableDdl(Connection connection, String schema) {
        // Each map holds tableName, ddl and invalid, in that insertion order.
        List<HashMap<String, String>> tableDdls = new ArrayList<>();
        // The LEFT JOIN keeps tables that have no matching ALL_OBJECTS row. Their STATUS, stored
        // as "invalid", is then null.
        String tableDdlSql = "SELECT a.TABLE_NAME, b.STATUS  FROM all_tables a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.TABLE_NAME = b.OBJECT_NAME  WHERE a.owner = ? ";
        try (PreparedStatement st = connection.prepareStatement(tableDdlSql)) {
            st.setString(1, schema);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> tableDdl = new LinkedHashMap<>();
                    String tableName = rs.getString(1);
                    String invalid = rs.getString(2);

                    tableDdl.put("tableName", tableName);
                    // One extra DDL lookup per table on the same connection, issued while this
                    // result set is still open.
                    tableDdl.put("ddl", queryDDL(connection,"TABLE",tableName,schema));
                    tableDdl.put("invalid", invalid);
                    tableDdls.add(tableDdl);
                }
            }
        } catch (SQLException e) {
            log.error("tableDdl查询异常:",e);
        }
        return tableDdls;
    }

    @Override
    public Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException {
        // num_rows comes from statistics stored in the catalog, not from counting rows.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT num_rows FROM all_tables WHERE owner = ? AND table_name = ?")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // getLong returns 0 when num_rows is SQL NULL, so a table without statistics
                    // reports 0.
                    return rs.getLong(1);
                }
            }
        } catch(Exception e){
            log.error("tableRow查询异常:",e);
        }
        return 0L;
    }

    @Override
    public Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException {
        // NVL turns an empty sum into 0 when no TABLE segment has the given name. The owner and
        // table name are bound.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT NVL(SUM(bytes), 0) AS total_size " +
                        "FROM dba_segments " +
                        "WHERE owner = ? AND segment_name = ? AND segment_type = 'TABLE'")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch(Exception e){
            log.error("tableSize查询异常:",e);
        }
        return 0L;
    }

    @Override
    public String getColunmInfo(Connection connection, String schemaName, String tableName) {
        // Aliases rename Oracle catalog columns to the names expected by ColumnMetaDataPojo.
        // data_length fills both length fields. Collation, key, extra and comment are constant
        // NULLs. Rows follow column_id order.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT " +
                        "owner as tableSchema, " +
                        "table_name as tableName, " +
                        "column_name as columnName, " +
                        "column_id as ordinalPosition, " +
                        "data_default as columnDefault, " +
                        "nullable as isNullable, " +
                        "data_type as dataType, " +
                        "data_length as characterMaximumLength, " +
                        "data_length as characterOctetLength, " +
                        "data_precision as numericPrecision, " +
                        "data_scale as numericScale, " +
                        "character_set_name as characterSetName, " +
                        "NULL as collationName, " +
                        "data_type as columnType, " +
                        "NULL as columnKey, " +
                        "NULL as extra, " +
                        "NULL as columnComment " +
                        "FROM all_tab_columns " +
                        "WHERE owner = ? AND table_name = ? " +
                        "ORDER BY column_id")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            // The result set is converted into pojos and then serialized to a JSON array string.
            List<ColumnMetaDataPojo> columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1);
            return JSONObject.toJSONString(columnList);
        } catch (SQLException e) {
            // Unlike the other methods, failures propagate to the caller as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<HashMap<String,String>> getPrimaryKeys(Connection connection,String schemaName) throws SQLException {
        List<HashMap<String,String>> keys = new ArrayList<>();
        // Only primary key constraints ('P') of the given owner are returned. STATUS comes from an
        // ALL_OBJECTS row whose name equals the constraint name, and is null when no such object
        // exists.
        String primaryKeySql = "SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS  FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'P' AND a.owner = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(primaryKeySql)){
            pstmt.setString(1, schemaName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> key = new LinkedHashMap<>();
                    String table = rs.getString(1);
                    String name = rs.getString(2);

                    key.put("name", name);
                    // The DDL is requested with type CONSTRAINT under the constraint name, one
                    // lookup per key.
                    key.put("ddl", queryDDL(connection,"CONSTRAINT",name,schemaName));
                    key.put("table", table);
                    key.put("invalid", rs.getString(3));
                    keys.add(key);
                }
            }
        } catch(Exception e){
            log.error("primaryKeys查询异常:",e);
        }
        return keys;
    }



    /**
     * Lists constraints of type 'U' owned by the schema. The LEFT JOIN to ALL_OBJECTS on owner and
     * name supplies STATUS, so a constraint with no matching object row still appears, with a null
     * "invalid". Although SQLException is declared, every exception is caught below and an empty
     * or partial list is returned instead.
     */
    public List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> keys = new ArrayList<>();
        try {
            // The statement is created before the try-with-resources and adopted there by
            // reference. If prepareStatement itself throws, there is nothing to close and control
            // goes straight to the catch.
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS " +
                    " FROM all_constraints a " +
                    " LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME " +
                    " WHERE constraint_type = 'U' AND a.owner = ? ");

            try (pstmt; ) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // LinkedHashMap keeps insertion order, so every entry exposes its keys as
                        // name, ddl, table, invalid.
                        HashMap<String, String> key = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        key.put("name", name);
                        // One extra DDL lookup runs per constraint while this result set stays
                        // open, so a schema with N unique keys costs N+1 queries.
                        key.put("ddl", queryDDL(connection, "CONSTRAINT", name, schemaName));
                        key.put("table", table);
                        // "invalid" holds the raw STATUS text from ALL_OBJECTS, or null when the
                        // join found nothing; it is not a boolean.
                        key.put("invalid", rs.getString(3));
                        keys.add(key);
                    }
                }
            }
        } catch (Exception e) {
            // A failure on any row ends the loop. For example, if queryDDL throws on the third
            // constraint, the first two maps are still returned.
            log.error("uniqueKeys查询异常:", e);
        }
        return keys;
    }

    /**
     * Same shape as getUniqueKeys, but selects referential constraints (type 'R') and asks
     * queryDDL for the "REF_CONSTRAINT" kind.
     */
    public List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> fks = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS " +
                    " FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER " +
                    "AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'R' AND a.owner = ? ");

            try (pstmt; ) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> fk = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        fk.put("name", name);
                        fk.put("ddl", queryDDL(connection, "REF_CONSTRAINT", name, schemaName));
                        fk.put("table", table);
                        fk.put("invalid", rs.getString(3));
                        fks.add(fk);
                    }
                }
            }
        } catch (Exception e) {
            log.error("foreignKeys查询异常:", e);
        }
        return fks;
    }

    /**
     * Returns every index owned by the schema, including those Oracle creates to enforce unique or
     * primary key constraints. A unique key can therefore appear both here and in getUniqueKeys.
     */
    public List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> indexes = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT a.TABLE_NAME, a.INDEX_NAME, b.STATUS " +
                    " FROM ALL_INDEXES a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.INDEX_NAME = b.OBJECT_NAME" +
                    " WHERE a.OWNER = ? ");
            try (pstmt; ) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> idx = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        idx.put("name", name);
                        idx.put("ddl", queryDDL(connection, "INDEX", name, schemaName));
                        idx.put("table", table);
                        idx.put("invalid", rs.getString(3));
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
     * Returns column comments only, copied into a fresh mutable list; table-level comments are not
     * part of this result.
     */
    public List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> comments = new ArrayList<>();
        comments.addAll(getColumnComments(connection, schemaName));
        return comments;
    }

    private List<HashMap<String, String>> getTableComments(Connection connection, String schema) {
        List<HashMap<String, String>> comments = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, COMMENTS FROM ALL_TAB_COMMENTS " +
                    "WHERE OWNER = ? AND COMMENTS IS NOT NULL");
            try (pstmt; ) {
                pstmt.setString(1, schema);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> comment = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String tableComment = rs.getString(2);
                        comment.put("name", table);
                        comment.put("ddl", String.format("COMMENT ON TABLE \"%s\".\"%s\" IS '%s'", schema, table, escapeSQL(tableComment)));
                        comment.put("table", table);
                        comments.add(comment);
                    }
                }
            }
        } catch (Exception e) {
            log.error("getTableComments error:", e);
        }
        return comments;
    }

    /**
     * Produces one entry per commented column. The name is "TABLE.COLUMN" and the DDL recreates
     * the comment with quoted identifiers.
     */
    private List<HashMap<String, String>> getColumnComments(Connection connection, String schema) {
        List<HashMap<String, String>> comments = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, COMMENTS FROM " +
                    "ALL_COL_COMMENTS WHERE OWNER = ? AND COMMENTS IS NOT NULL");
            try (pstmt; ) {
                pstmt.setString(1, schema);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> comment = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String column = rs.getString(2);
                        String columnComment = rs.getString(3);
                        comment.put("name", table + "." + column);
                        // For schema HR, table ORDERS, column ID and comment it's key, this yields
                        // COMMENT ON COLUMN "HR"."ORDERS"."ID" IS 'it''s key'.
                        comment.put("ddl", String.format("COMMENT ON COLUMN \"%s\".\"%s\".\"%s\" IS '%s'", schema, table, column, escapeSQL(columnComment)));
                        comment.put("table", table);
                        comments.add(comment);
                    }
                }
            }
        } catch (Exception e) {
            log.error("getColumnComments error:", e);
        }
        return comments;
    }

    /**
     * Doubles every single quote so the text can sit inside a single-quoted SQL literal, e.g.
     * O'Brien becomes O''Brien. Null input throws NullPointerException.
     */
    private String escapeSQL(String input) {
        return input.replace("'", "''");
    }

    public List<HashMap<String, String>> getProcedures(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "PROCEDURE");
    }

    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "FUNCTION");
    }

    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "VIEW");
    }

    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "TRIGGER");
    }

    /**
     * Returns Collections.emptyList(), which is immutable, so callers must not add to this result.
     */
    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    public List<HashMap<String, String>> getSequences(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "SEQUENCE");
    }

    /**
     * Reads name, STATUS and DDL for all schema objects of one type. The DDL comes from
     * DBMS_METADATA.GET_DDL, evaluated per row by the database. The resulting maps carry no
     * "table" key, unlike the constraint and index maps.
     */
    private List<HashMap<String, String>> getObjectInfo(Connection connection, String schemaName, String objectType) {
        List<HashMap<String, String>> objectInfoList = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT OBJECT_NAME, STATUS, DBMS_METADATA.GET_DDL(?, OBJECT_NAME, OWNER) AS DDL" +
                    " FROM ALL_OBJECTS WHERE OWNER = ? AND OBJECT_TYPE = ? ");
            try (pstmt;) {
                // objectType is bound twice, as GET_DDL's type argument and as the OBJECT_TYPE
                // filter. This works because the values passed here (PROCEDURE, FUNCTION, VIEW,
                // TRIGGER, SEQUENCE) are spelled the same in both places.
                pstmt.setString(1, objectType);
                pstmt.setString(2, schemaName);
                pstmt.setString(3, objectType);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String name = rs.getString(1);
                        String invalid = rs.getString(2);
                        Clob clob = rs.getClob("DDL");
                        // Clob positions are 1-based, so getSubString(1, length) reads the whole
                        // text. A null CLOB is stored as an empty string rather than null.
                        String ddl = clob != null ? clob.getSubString(1, (int) clob.length()) : "";
                        HashMap<String, String> objectInfo = new LinkedHashMap<>();
                        objectInfo.put("name", name);
                        objectInfo.put("ddl", ddl);
                        objectInfo.put("invalid", invalid);
                        objectInfoList.add(objectInfo);
                    }
                }
            }
        } catch (Exception e) {
            // If GET_DDL raises an error for a single object, the whole query fails here and only
            // the rows already read are returned.
            log.error("{}查询异常:", objectType, e);
        }
        return objectInfoList;
    }

    /**
     * Finds non-partitioned tables whose statistics report more than 10,000,000 rows and that have
     * no LOB, LONG or BFILE-type column, largest first. NUM_ROWS is a statistic, so tables never
     * analysed have a null count and are excluded.
     */
    public List<HashMap<String, String>> getBigTableInfo(Connection connection, String schemaName) {
        List<HashMap<String, String>> tables = new ArrayList<>();
        try {
            PreparedStatement st = connection.prepareStatement("SELECT " +
                    "    TABLE_NAME, " +
                    "    NUM_ROWS, " +
                    "    NVL(num_rows * avg_row_len, 0) AS TABLE_SIZE " +
                    "FROM  " +
                    "    ALL_TABLES " +
                    "WHERE  " +
                    "    OWNER = ? " +
                    "    AND NUM_ROWS > 10000000 " +
                    "    AND PARTITIONED = 'NO' " +
                    "    AND TABLE_NAME NOT IN ( " +
                    "        SELECT DISTINCT TABLE_NAME " +
                    "        FROM ALL_TAB_COLUMNS " +
                    "        WHERE OWNER = ? " +
                    "          AND DATA_TYPE IN ('LOB', 'BLOB', 'CLOB', 'NCLOB', 'BFILE', 'LONG', 'LONG RAW') " +
                    "    ) " +
                    "ORDER BY  " +
                    "    NUM_ROWS DESC");
            try (st; ) {
                // Both placeholders take the schema: the first restricts the outer table owner,
                // the second the owner in the column subquery.
                st.setString(1, schemaName);
                st.setString(2, schemaName);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> table = new LinkedHashMap<>();
                        String tableName = rs.getString(1);
                        String tableRows = rs.getString(2);
                        // Numbers are read with getString, so "row" and "size" hold the database's
                        // decimal text, not parsed numbers.
                        String tableSize = rs.getString(3);
                        table.put("name", tableName);
                        table.put("row", tableRows);
                        table.put("size", tableSize);
                        tables.add(table);
                    }
                }
            }
        } catch (Exception e) {
            log.error("bigTableInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * Summarizes each partitioned table in the schema. It gives summed partition rows and
     * estimated bytes, partition count, a subpartition flag, partitioning type and partitioning
     * key count. Names starting with BIN$ are skipped in the aggregate, and the final result is
     * sorted by total rows descending.
     */
    public List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName){
        List<HashMap<String, String>> tables = new ArrayList<>();
        try {
            PreparedStatement st = connection.prepareStatement("SELECT " +
                    "    apt.TABLE_NAME, " +
                    "    apt.TOTAL_ROWS AS NUM_ROWS, " +
                    "    apt.TOTAL_BYTES AS TABLE_SIZE, " +
                    "    apc.PARTITION_COUNT AS PARTITION_NUM, " +
                    "    CASE WHEN at2.TABLE_NAME IS NOT NULL THEN '1' ELSE '0' END AS IS_SUBPARTITION, " +
                    "    apt.PARTITIONING_TYPE AS PARTITION_METHOD, " +
                    "    apt.PARTITIONING_KEY_COUNT AS PARTITION_EXPRESSION " +
                    "FROM ( " +
                    "    SELECT  " +
                    "        tp.TABLE_OWNER, " +
                    "        tp.TABLE_NAME, " +
                    "        SUM(tp.NUM_ROWS) AS TOTAL_ROWS, " +
                    "        SUM(NVL(tp.num_rows * tp.avg_row_len, 0)) AS TOTAL_BYTES, " +
                    "        at.PARTITIONING_TYPE, " +
                    "        at.PARTITIONING_KEY_COUNT " +
                    "    FROM ALL_TAB_PARTITIONS tp " +
                    "    JOIN ALL_PART_TABLES at ON tp.TABLE_OWNER = at.OWNER AND tp.TABLE_NAME = at.TABLE_NAME " +
                    "    WHERE tp.TABLE_OWNER = ? AND tp.TABLE_NAME NOT LIKE 'BIN$%' " +
                    "    GROUP BY tp.TABLE_OWNER, tp.TABLE_NAME, at.PARTITIONING_TYPE, at.PARTITIONING_KEY_COUNT " +
                    ") apt " +
                    "LEFT JOIN ( " +
                    "    SELECT TABLE_NAME, COUNT(*) AS PARTITION_COUNT " +
                    "    FROM ALL_TAB_PARTITIONS " +
                    "    WHERE TABLE_OWNER = ? " +
                    "    GROUP BY TABLE_NAME " +
                    ") apc ON apt.TABLE_NAME = apc.TABLE_NAME " +
                    "LEFT JOIN ( " +
                    "    SELECT DISTINCT TABLE_NAME " +
                    "    FROM ALL_TAB_SUBPARTITIONS " +
                    "    WHERE TABLE_OWNER = ? " +
                    ") at2 ON apt.TABLE_NAME = at2.TABLE_NAME " +
                    "WHERE apt.TABLE_OWNER = ? " +
                    "ORDER BY apt.TOTAL_ROWS DESC");
            try (st; ) {
                // The four placeholders follow their textual order: inner aggregate owner,
                // partition-count owner, subpartition owner, then the outer owner filter. All
                // receive the same schema.
                st.setString(1, schemaName);
                st.setString(2, schemaName);
                st.setString(3, schemaName);
                st.setString(4, schemaName);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> table = new LinkedHashMap<>();
                        String tableName = rs.getString(1);
                        String tableRows = rs.getString(2);
                        String tableSize = rs.getString(3);
                        String partitionNum = rs.getString(4);
                        String subpartition = rs.getString(5);
                        table.put("name", tableName);
                        table.put("row", tableRows);
                        table.put("size", tableSize);
                        table.put("partition_num", partitionNum);
                        table.put("subpartition", subpartition);
                        table.put("partition_method", rs.getString(6));
                        // "partition_expression" receives PARTITIONING_KEY_COUNT, the number of
                        // partitioning key columns, so it holds a count rather than an expression.
                        table.put("partition_expression", rs.getString(7));
                        tables.add(table);
                    }
                }
            }
        } catch (Exception e) {
            log.error("partitionInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * Lists all users except six built-in administrative accounts, ordered by name; it takes no
     * schema filter. Each entry gets a DDL script assembled by queryUserPrivilegesDDL, which runs
     * further queries while this cursor is open.
     */
    public List<HashMap<String, String>> getUsers(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT USERNAME, USER_ID, CREATED " +
                    " FROM ALL_USERS " +
                    " WHERE USERNAME NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'SYSBACKUP', 'SYSDG', 'SYSKM') ORDER BY USERNAME");
            try (pstmt) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next() ) {
                        String name = rs.getString(1);
                        HashMap<String, String> userInfo = new LinkedHashMap<>();
                        userInfo.put("name", name);
                        userInfo.put("ddl", queryUserPrivilegesDDL(connection, name));
                        result.add(userInfo);
                    }
                }
            }

        } catch (Exception e) {
            // As elsewhere, an error on one user stops the loop and returns the users gathered so
            // far.
            log.error("用户查询异常:", e);
        }

        return result;
    }


    // 获取用户权限
    private String queryUserPrivilegesDDL(Connection connection, String userName) {
        // Builds the user's script as its create statement followed by its privilege statements.
        // Both helpers must return non-null, since length() is called on each result directly.
        StringBuilder privilegesDDL = new StringBuilder();

        // 获取创建用户的基本语句
        String userCreateDDL = getUserCreateDDL(connection, userName);
        // The newline is added only after a non-empty create statement, so a user without one gets
        // no leading blank line.
        if (userCreateDDL.length() > 0) {
            privilegesDDL.append(userCreateDDL).append("\n");
        }

        // 获取各种权限的语句
        String privileges = getPrivilegesDDL(connection, userName);
        // A user with neither part produces an empty string, never null.
        if (privileges.length() > 0) {
            privilegesDDL.append(privileges);
        }

        return privilegesDDL.toString();

    }


    /**
     * Returns the user's DDL from DBMS_METADATA, passed through processUserDDL, or "" when no row
     * comes back, the CLOB is null or any exception is raised.
     */
    private String getUserCreateDDL(Connection connection, String userName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT DBMS_METADATA.GET_DDL('USER', ?) AS DDL FROM DUAL")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    Clob clob = rs.getClob("DDL");
                    // The CLOB length is cast to int, so the whole text is read in one
                    // getSubString call starting at position 1.
                    return clob != null ? processUserDDL(clob.getSubString(1, (int) clob.length())) : "";
                }
            }
        } catch (Exception ex) {
            log.error("get user {} DDL error: ", userName, ex);
        }
        return "";
    }

    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        // Each role becomes a LinkedHashMap so the keys keep the order name, then ddl.
        List<HashMap<String, String>> result = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT ROLE FROM DBA_ROLES ORDER BY ROLE");
             ResultSet rs = pstmt.executeQuery()) {

            // For every role, several more statements run on the same connection while this role
            // cursor is still open, so the driver must allow nested open cursors.
            while (rs.next()) {
                String roleName = rs.getString(1);

                HashMap<String, String> roleInfo = new LinkedHashMap<>();
                roleInfo.put("name", roleName);
                // A failure inside the DDL helpers is caught there and only shortens the ddl text;
                // a failure in the role query itself stops the loop and returns the roles
                // collected so far.
                roleInfo.put("ddl", queryRolePrivilegesDDL(connection, roleName));

                result.add(roleInfo);
            }
        } catch (Exception ex) {
            log.error("角色查询异常:", ex);
        }
        return result;
    }

    // 查询角色权限DDL
    private String queryRolePrivilegesDDL(Connection connection, String roleName) {
        // Output is the CREATE ROLE statement, a newline, then the grant block; either part is
        // left out when it comes back empty.
        StringBuilder privilegesDDL = new StringBuilder();

        // 1. 生成角色创建语句
        String roleCreateDDL = getRoleCreateDDL(connection, roleName);
        if (roleCreateDDL.length() > 0) {
            privilegesDDL.append(roleCreateDDL).append("\n");
        }

        // 2. 生成权限赋予语句
        String privileges = getPrivilegesDDL(connection, roleName);
        if (privileges.length() > 0) {
            privilegesDDL.append(privileges);
        }

        return privilegesDDL.toString();
    }

    private String getRoleCreateDDL(Connection connection, String roleName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT DBMS_METADATA.GET_DDL('ROLE', ?) AS DDL FROM DUAL")) {
            pstmt.setString(1, roleName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    Clob clob = rs.getClob("DDL");
                    // A null CLOB yields "" so queryRolePrivilegesDDL simply skips the CREATE
                    // part.
                    return clob != null ? formatRoleCreateDDL(clob.getSubString(1, (int) clob.length())) : "";
                }
            }
        } catch (Exception ex) {
            log.error("get role {} DDL error: ", roleName, ex);
        }
        return "";
    }

    /**
     * Example: an input of "\n   CREATE ROLE \"APP_ROLE\"\n" becomes "CREATE ROLE \"APP_ROLE\";".
     */
    private String formatRoleCreateDDL(String ddl) {
        // 去除首尾空白并以分号结尾
        return ddl.trim() + ";";
    }

    /**
     * Blocks are joined in a fixed order: system, role, object grants. Each block already ends in
     * ";\n", so the extra "\n" leaves a blank line between non-empty blocks.
     */
    private String getPrivilegesDDL(Connection connection, String name) {
        StringBuilder privilegesDDL = new StringBuilder();

        // 获取系统权限
        String roleSystemPrivileges = getSystemPrivileges(connection, name);
        if (roleSystemPrivileges.length() > 0) {
            privilegesDDL.append(roleSystemPrivileges).append("\n");
        }

        // 获取角色权限
        String roleRolePrivileges = getRolePrivileges(connection, name);
        if (roleRolePrivileges.length() > 0) {
            privilegesDDL.append(roleRolePrivileges).append("\n");
        }

        // 获取对象权限
        String roleObjectPrivileges = getObjectPrivileges(connection, name);
        if (roleObjectPrivileges.length() > 0) {
            privilegesDDL.append(roleObjectPrivileges);
        }

        return privilegesDDL.toString();
    }

    /**
     * Builds one GRANT per DBA_SYS_PRIVS row for the grantee. Only SQLException is caught, so a
     * failure mid-loop returns the statements built before it.
     */
    private String getSystemPrivileges(Connection connection, String userName) {
        StringBuilder ddl = new StringBuilder();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT PRIVILEGE, ADMIN_OPTION FROM DBA_SYS_PRIVS WHERE GRANTEE = ?")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // The privilege name is written unquoted because it is a keyword phrase, while
                    // the grantee is double-quoted so its exact case is kept. Example: row (CREATE
                    // SESSION, YES) for APP gives GRANT CREATE SESSION TO "APP" WITH ADMIN OPTION;
                    ddl.append("GRANT ")
                            .append(rs.getString(1))
                            .append(" TO ")
                            .append("\"").append(userName).append("\"");

                    // Any ADMIN_OPTION other than exactly "YES", null included, adds no admin
                    // clause.
                    if ("YES".equals(rs.getString(2))) {
                        ddl.append(" WITH ADMIN OPTION");
                    }
                    ddl.append(";\n");
                }
            }
        } catch (SQLException ex) {
            log.error("获取用户{}系统权限失败:", userName, ex);
        }
        return ddl.toString();
    }

    private String getRolePrivileges(Connection connection, String userName) {
        StringBuilder ddl = new StringBuilder();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT GRANTED_ROLE, ADMIN_OPTION FROM DBA_ROLE_PRIVS WHERE GRANTEE = ?")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Unlike system privileges, the granted role is an identifier, so it is
                    // double-quoted too. Example: (CONNECT, NO) for APP gives GRANT "CONNECT" TO
                    // "APP";
                    ddl.append("GRANT ")
                            .append("\"").append(rs.getString(1)).append("\"")
                            .append(" TO ")
                            .append("\"").append(userName).append("\"");

                    if ("YES".equals(rs.getString(2))) {
                        ddl.append(" WITH ADMIN OPTION");
                    }
                    ddl.append(";\n");
                }
            }
        } catch (SQLException ex) {
            log.error("获取用户{}角色权限失败:", userName, ex);
        }
        return ddl.toString();
    }

    private String getObjectPrivileges(Connection connection, String userName) {
        StringBuilder ddl = new StringBuilder();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT OWNER, TABLE_NAME, PRIVILEGE FROM DBA_TAB_PRIVS WHERE GRANTEE = ?")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by name, so the SELECT order does not matter here. Example:
                    // (HR, EMPLOYEES, SELECT) for APP gives GRANT SELECT ON "HR"."EMPLOYEES" TO
                    // "APP";
                    ddl.append("GRANT ")
                            .append(rs.getString("PRIVILEGE"))
                            .append(" ON ")
                            .append("\"").append(rs.getString("OWNER")).append("\"")
                            .append(".")
                            .append("\"").append(rs.getString("TABLE_NAME")).append("\"")
                            .append(" TO ")
                            .append("\"").append(userName).append("\"")
                            .append(";\n");
                }
            }
        } catch (SQLException ex) {
            log.error("获取用户{}对象权限失败:", userName, ex);
        }
        return ddl.toString();
    }

    @Override
    public List<HashMap<String, String>> getTableSpace(Connection connection, String schemaName) {
        List<HashMap<String, String>> result = new ArrayList<>();
        // The schema name is bound twice: once in schema_usage to total the schema's segment bytes
        // per tablespace, and once in EXISTS to keep only tablespaces holding at least one of its
        // segments. The join with dba_data_files gives one row per data file, so a tablespace with
        // two files gives two maps with the same name and occupiedSpace.
        String sql = "WITH schema_usage AS ( " +
                "    SELECT " +
                "         tablespace_name, " +
                "        SUM(bytes) as used_bytes " +
                "    FROM dba_segments " +
                "    WHERE owner = ? " +
                "    GROUP BY tablespace_name " +
                ") " +
                "SELECT " +
                "     t.tablespace_name AS TABLE_SPACE_NAME, " +
                "    u.used_bytes  AS OCCUPIED_SPACE, " +
                "    d.file_name AS DATA_FILE, " +
                "    d.bytes AS FILE_SIZE, " +
                "    d.autoextensible AS IS_AUTO_EXPANSION, " +
                "    t.BLOCK_SIZE  * d.INCREMENT_BY AS EXPANSION_SIZE, " +
                "    CASE " +
                "         WHEN d.autoextensible = 'YES' THEN d.maxbytes " +
                "        ELSE NULL " +
                "    END AS EXPANSION_UPPER_LIMIT, " +
                "    t.block_size * d.blocks  AS USE_SPACE, " +
                "    d.ONLINE_STATUS AS ONLINE_STATUS " +
                "FROM " +
                "     dba_tablespaces t " +
                "    JOIN dba_data_files d ON t.tablespace_name = d.tablespace_name " +
                "    LEFT JOIN schema_usage u ON t.tablespace_name = u.tablespace_name " +
                "WHERE " +
                "     EXISTS ( " +
                "        SELECT 1 " +
                "         FROM dba_segments s " +
                "         WHERE s.owner = ? " +
                "         AND s.tablespace_name = t.tablespace_name " +
                "    )";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // Parameter order follows the SQL text: index 1 is the CTE filter, index 2 the EXISTS
            // filter.
            pstmt.setString(1, schemaName);
            pstmt.setString(2, schemaName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> info = new LinkedHashMap<>();
                    // Values are read by position, so these keys must stay in step with the SELECT
                    // column order. EXPANSION_UPPER_LIMIT is NULL for files that do not
                    // auto-extend, and getString then stores null under extendMax.
                    info.put("name", rs.getString(1));
                    info.put("occupiedSpace", rs.getString(2));
                    info.put("dataFile", rs.getString(3));
                    info.put("fileSize", rs.getString(4));
                    info.put("autoExtend", rs.getString(5));
                    info.put("extendSize", rs.getString(6));
                    info.put("extendMax", rs.getString(7));
                    info.put("usedSpace", rs.getString(8));
                    info.put("onlineStatus", rs.getString(9));
                    result.add(info);
                }
            }
        } catch (Exception ex) {
            log.error("角色查询异常:", ex);
        }
        return result;
    }

    @Override
    public MigrationAssessment getDbInfo(Connection connection, String databaseName) {
        MigrationAssessment migrationAssessment = new MigrationAssessment();
        // Each lookup has its own try so a failure reading the character set still lets the
        // comparison-mode lookup run.
        try {
            String sql = "SELECT PARAMETER, VALUE FROM nls_database_parameters "
                    + "WHERE PARAMETER = 'NLS_CHARACTERSET'";
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                try (ResultSet rs = st.executeQuery()) {
                    // If the parameter row is missing, the character set is left unset on the
                    // returned object.
                    if (rs.next()) {
                        migrationAssessment.setCharacterSetClient(rs.getString("VALUE"));

                    }
                }
            }
        } catch (Exception ex) {
            log.error("characterSetClient查询异常:", ex);
        }
        String caseSensitive = null;
        try {
            String sql = "SELECT PARAMETER, VALUE FROM nls_database_parameters "
                    + "WHERE parameter = 'NLS_COMP'";
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        caseSensitive = rs.getString("VALUE");
                    }
                }
            }
        } catch (Exception ex) {
            log.error("characterSetClient查询异常:", ex);
        }
        // Only an NLS_COMP of exactly BINARY maps to "是"; any other value, or null when the row is
        // missing or the query failed, maps to "否".
        if ("BINARY".equals(caseSensitive)) {
            migrationAssessment.setCaseSensitive("是");
        } else {
            migrationAssessment.setCaseSensitive("否");
        }
        return migrationAssessment;
    }


    @Override
    public Object getSourceSchema(Connection connection) {
        List<String> schemaList = new ArrayList<>();
        // Closing the Statement at the end of this block also closes the ResultSet opened from it,
        // which is not listed in the resources.
        try (Statement st = connection.createStatement()) {
            // Listed accounts are excluded by exact, case-sensitive name match, and the result is
            // sorted by username.
            ResultSet rs = st.executeQuery("SELECT USERNAME AS SCHEMA_NAME FROM ALL_USERS "
                    + "WHERE USERNAME NOT IN "
                    + "('SYS', 'SYSTEM', 'DBSNMP', 'SYSMAN', 'MGMT_VIEW', 'OUTLN', 'FLOWS_FILES', 'MDSYS', "
                    + "'ORDSYS', 'XDB', 'CTXSYS', 'ANONYMOUS', 'EXFSYS', 'MDDATA', 'ORACLE_OCM', "
                    + "'DIP', 'APEX_PUBLIC_USER', 'SPATIAL_CSW_ADMIN_USR', 'SPATIAL_WFS_ADMIN_USR', "
                    + "'WMSYS', 'APPQOSSYS', 'AUDSYS', 'GSMADMIN_INTERNAL', 'DVSYS', 'OJVMSYS', "
                    + "'LBACSYS', 'REMOTE_SCHEDULER_AGENT', 'DVF', 'SYSBACKUP', 'SYSDG', 'SYSKM', 'SYSRAC') "
                    + "ORDER BY USERNAME");
            while (rs.next()) {
                schemaList.add(rs.getString(1));
            }
        } catch (Exception ex) {
            log.error("sourceSchema查询异常:", ex);
        }
        // A List<String> is returned through the Object return type; on failure it holds the names
        // read before the error.
        return schemaList;
    }



  @Override
  public Integer getTableTypeCount(Connection connection, List<String> schemaList) {
    // quotes inside schema names are doubled so they stay inside the SQL literals
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    // Joining gives a,b and the outer quotes make 'a','b'; an empty list becomes '' so the IN
    // clause matches no owner and the count is 0. A null list throws before the try block and so
    // is not caught.
    schemaNames = "'" + schemaNames + "'";
    // The same owner list fills all five placeholders. Each branch yields one COUNT row and SUM
    // folds them into one row. For example, 3 tables, 2 constraints, 4 indexes, 1 table comment
    // and 5 column comments give 15.
    String sql = String.format("SELECT  SUM(counts) AS TOTAL  FROM  (  SELECT COUNT(*) AS counts FROM all_tables WHERE owner IN (%s)  UNION ALL  SELECT COUNT(*) AS counts FROM all_constraints WHERE owner IN (%s)  UNION ALL  SELECT COUNT(*) AS counts FROM all_indexes WHERE owner IN (%s)  UNION ALL  SELECT COUNT(*) AS counts FROM all_tab_comments WHERE owner IN (%s) AND comments IS NOT NULL  UNION ALL  SELECT COUNT(*) AS counts FROM all_col_comments WHERE owner IN (%s) AND comments IS NOT NULL )", schemaNames,schemaNames,schemaNames,schemaNames,schemaNames);
    int count = 0;
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      // The outer SUM returns exactly one row, so this loop adds a single value to the initial 0.
      while (rs.next()) {
        count += rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("tableTypeCount查询异常:", ex);
    }
    return count;
  }

  @Override
  public Integer getProceduresTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_procedures WHERE owner IN (%s) AND object_type = 'PROCEDURE'", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      // COUNT(*) always returns one row. The fallback 0 below is reached only after an exception.
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("proceduresTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getFunctionsTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    // Reads the same view as the procedure count but filters on the FUNCTION object type, so the
    // two counts do not overlap.
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_procedures WHERE owner IN (%s) AND object_type = 'FUNCTION'", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("functionsTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getViewsTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_views WHERE owner IN (%s)", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("viewsTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getTriggersTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_triggers WHERE owner IN (%s)", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("triggersTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getEventsTypeCount(Connection connection, List<String> schemaList) {
    // Events are not queried for this database: the method always returns 0 and never touches the
    // connection.
    return 0;
  }

  @Override
  public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    // Counts non-partitioned tables whose NUM_ROWS statistic exceeds 10,000,000. Tables without
    // gathered statistics have a null NUM_ROWS and are not counted. Any table name that has a LOB
    // or LONG column in one of the listed owners is excluded. The subquery matches on name only,
    // across all listed owners.
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_tables WHERE NUM_ROWS  > 10000000 AND  PARTITIONED  = 'NO' AND OWNER IN (%s) AND TABLE_NAME NOT IN (  SELECT DISTINCT TABLE_NAME  FROM all_tab_columns  WHERE OWNER IN (%s) AND DATA_TYPE IN ('LOB', 'BLOB', 'CLOB', 'NCLOB', 'BFILE', 'LONG', 'LONG RAW') )", schemaNames,schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("bigTableInfoTypeCount查询异常:", ex);
    }
    return 0;
  }

  @Override
  public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
    String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
    schemaNames = "'" + schemaNames + "'";
    // Counts each partitioned table once, not its partitions.
    String sql = String.format("SELECT COUNT(*) AS TOTAL FROM all_tables WHERE owner IN (%s) AND partitioned = 'YES'", schemaNames);
    try (PreparedStatement st = connection.prepareStatement(sql);
        ResultSet rs = st.executeQuery();) {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (Exception ex) {
      log.error("partitionInfoTypeCount查询异常:", ex);
    }
    return 0;
  }






    /**
     * Counts every account in ALL_USERS except the six listed built-in administrative users;
     * schemaList is not used in the query.
     */
    public Integer getUserTypeCount(Connection connection, List<String> schemaList) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT COUNT(1) FROM ALL_USERS  " +
                        "WHERE USERNAME NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'SYSBACKUP', 'SYSDG', 'SYSKM')");
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("用户数量查询异常(可能权限不足):",e);
        }
        // Also reached when the query returns no row, not only on an exception.
        return  0;
    }


    /**
     * Counts all rows in DBA_ROLES across the whole database, which needs DBA-view privileges;
     * without them the error is logged and 0 is returned.
     */
    public Integer getRoleTypeCount(Connection connection, List<String> schemaList) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT COUNT(1) FROM DBA_ROLES ");
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("角色数量查询异常(可能权限不足):",e);
        }
        return 0;

    }


    /**
     * Counts only tablespaces that hold at least one segment owned by one of the given schemas, so
     * tablespaces with no such segments are left out.
     */
    public Integer getTableSpaceTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接为 IN 列表
        String ownerIn = schemaList.stream()
                .map(schema -> schema == null ? null : schema.replace("'", "''"))
                .collect(Collectors.joining("','"));
        // The join only inserts separators, so the outer quotes are added here. For example, A and
        // B'C become 'A','B''C'.
        ownerIn ="'"+ownerIn +"'";
        // 构建带参数的SQL
        String sql = String.format(
                "SELECT COUNT(1) " +
                        "  FROM        dba_tablespaces t " +
                        "  WHERE        EXISTS ( " +
                        "          SELECT 1 " +
                        "           FROM dba_segments s " +
                        "         WHERE s.owner in(%s) " +
                        "         AND s.tablespace_name = t.tablespace_name " +
                        "     )",ownerIn
        );
        try (PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs =  pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("表空间总数查询异常(可能权限不足):",e);
        }
        return  0;
    }

    @Override
    public Integer getSequenceTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接为 IN 列表
        String ownerIn = schemaList.stream()
                .map(schema -> schema == null ? null : schema.replace("'", "''"))
                .collect(Collectors.joining("','"));
        // Same quoting as the tablespace count: each owner is wrapped in single quotes and any
        // embedded single quotes are doubled.
        ownerIn ="'"+ownerIn +"'";
        // 构建带参数的SQL
        String sql = String.format(
                "SELECT COUNT(1) FROM all_sequences WHERE SEQUENCE_OWNER IN (%s)",ownerIn);
        try (PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs =  pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("sequenceTypeCount查询异常:",e);
        }
        return 0;
    }


    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT value FROM v$parameter WHERE name = 'sessions'")) {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            log.error("getMaxConnectionsForDataSource查询异常:",e);
        }
        return 0;
    }

    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        Map<String, Integer> objectCounts = new HashMap<>();
        Map<String, BigDecimal> objectTypeCosts = new HashMap<>();
        Map<String, List<String>> functionDetails = new HashMap<>();
        Map<String, List<String>> procedureDetails = new HashMap<>();
        Map<String, List<String>> triggerDetails = new HashMap<>();
        Map<String, List<String>> viewDetails = new HashMap<>();
        // Fills the six maps in place. Counts hold every object type, while costs hold only the
        // types that OBJECT_SCORE knows.
        parallelProcessDifficulty(migrationTmpList, objectCounts, objectTypeCosts, functionDetails, procedureDetails, triggerDetails, viewDetails);
        // 处理 MAX_SCORE
        for (Map.Entry<String, BigDecimal> entry : objectTypeCosts.entrySet()) {
            String objectType = entry.getKey();
            BigDecimal costValue = entry.getValue();
            // Caps each type's summed cost at its MAX_SCORE entry. Types with no MAX_SCORE entry,
            // or a null cost, are left unchanged.
            if (MAX_SCORE.containsKey(objectType) && Objects.nonNull(costValue) && costValue.compareTo(BigDecimal.valueOf(MAX_SCORE.get(objectType))) > 0) {
                entry.setValue(BigDecimal.valueOf(MAX_SCORE.get(objectType)));
            }
        }
        // 计算总人天
        AtomicInteger sumManDays = new AtomicInteger();
        // Each capped cost is truncated to an int before it is added, so fractional parts are
        // dropped per type. forEach on a HashMap runs sequentially; AtomicInteger is only a
        // mutable holder the lambda can update.
        objectTypeCosts.forEach((objectType, costValue) -> sumManDays.addAndGet(costValue.intValue()));
        // The total cost is multiplied by 5 and divided by 480, rounded HALF_UP to 2 decimals. For
        // example, 96 gives 1.00 and 1000 gives 10.42. An empty input gives 0.00.
        BigDecimal manDays = new BigDecimal(String.valueOf(sumManDays)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(480),2, RoundingMode.HALF_UP);
        // 计算难度等级
        String difficultyLevel = calculateMigrationDifficultyLevel(objectCounts, functionDetails, procedureDetails, triggerDetails, viewDetails, manDays);
        DifficultyMigrationVo difficultyMigrationVo = new DifficultyMigrationVo();
        difficultyMigrationVo.setDifficultyLevel(difficultyLevel);
        // The reported man-days never exceed 7, so the 10.42 from the example above is stored as
        // 7.
        difficultyMigrationVo.setManDays(manDays.compareTo(BigDecimal.valueOf(7)) > 0 ? BigDecimal.valueOf(7) : manDays);
        return difficultyMigrationVo;
    }

    private void parallelProcessDifficulty(List<MigrationTmp> migrationTmpList, Map<String, Integer> objectCounts, Map<String, BigDecimal> objectTypeCosts, Map<String, List<String>> functionDetails, Map<String, List<String>> procedureDetails, Map<String, List<String>> triggerDetails, Map<String, List<String>> viewDetails) {
        // 分批处理数据
        int batchSize = 1000;
        List<List<MigrationTmp>> batches = new ArrayList<>();
        // For 2500 objects this makes three batches: 0–1000, 1000–2000 and 2000–2500. The batches
        // are subList views of the caller's list, so that list must not be structurally changed
        // while they are processed.
        for (int i = 0; i < migrationTmpList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, migrationTmpList.size());
            batches.add(migrationTmpList.subList(i, endIndex));
        }
        // 并行处理每批数据
        List<Map<String, Integer>> objectCountsList = new ArrayList<>();
        List<Map<String, BigDecimal>> objectTypeCostsList = new ArrayList<>();
        List<Map<String, List<String>>> functionDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> procedureDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> triggerDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> viewDetailsList = new ArrayList<>();
        // Each batch writes only to its own local maps, so workers share nothing until the
        // synchronized hand-off below.
        batches.parallelStream().forEach(batch -> {
            Map<String, Integer> batchObjectCounts = new HashMap<>();
            Map<String, BigDecimal> batchObjectTypeCosts = new HashMap<>();
            Map<String, List<String>> batchFunctionDetails = new HashMap<>();
            Map<String, List<String>> batchProcedureDetails = new HashMap<>();
            Map<String, List<String>> batchTriggerDetails = new HashMap<>();
            Map<String, List<String>> batchViewDetails = new HashMap<>();
            for (MigrationTmp migrationTmp : batch) {
                // Every object is counted by type before the OBJECT_SCORE check, so unscored types
                // still appear in objectCounts.
                batchObjectCounts.merge(migrationTmp.getType(), 1, Integer::sum);
                if (!OBJECT_SCORE.containsKey(migrationTmp.getType())) {
                    continue;
                }
                // These four types go through calculate, which also records per-object details.
                // All other scored types just add their fixed OBJECT_SCORE value.
                switch (migrationTmp.getType()) {
                    case "FUNCTION":
                        calculate(migrationTmp, batchObjectTypeCosts, batchFunctionDetails);
                        break;
                    case "PROCEDURE":
                        calculate(migrationTmp, batchObjectTypeCosts, batchProcedureDetails);
                        break;
                    case "TRIGGER":
                        calculate(migrationTmp, batchObjectTypeCosts, batchTriggerDetails);
                        break;
                    case"VIEW":
                        calculate(migrationTmp, batchObjectTypeCosts, batchViewDetails);
                        break;
                    default:
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(migrationTmp.getType()));
                        batchObjectTypeCosts.merge(migrationTmp.getType(), score, BigDecimal::add);
                }
            }
            // All six appends happen under one lock, so index i in every list belongs to the same
            // batch. Batches finish in any order, which changes only the order of detail entries,
            // not the sums.
            synchronized (objectCountsList) {
                objectCountsList.add(batchObjectCounts);
                objectTypeCostsList.add(batchObjectTypeCosts);
                functionDetailsList.add(batchFunctionDetails);
                procedureDetailsList.add(batchProcedureDetails);
                triggerDetailsList.add(batchTriggerDetails);
                viewDetailsList.add(batchViewDetails);
            }
        });
        // 合并结果
        objectCountsList.forEach(map -> map.forEach((key, value) -> {
            objectCounts.merge(key, value, Integer::sum);
        }));
        objectTypeCostsList.forEach(map -> map.forEach((key, value) -> {
            objectTypeCosts.merge(key, value, BigDecimal::add);
        }));
        // Lists from different batches that share a key are concatenated under that key.
        mergeDetailsMap(functionDetails, functionDetailsList);
        mergeDetailsMap(procedureDetails, procedureDetailsList);
        mergeDetailsMap(triggerDetails, triggerDetailsList);
        mergeDetailsMap(viewDetails, viewDetailsList);
    }

    private <T> void mergeDetailsMap(Map<String, List<T>> target, List<Map<String, List<T>>> sourceList)  {
        sourceList.forEach(map -> map.forEach((key, value) -> {
            // computeIfAbsent creates the target list on first use, so target maps can start empty
            // and keys from later batches append rather than replace.
            target.computeIfAbsent(key, k -> new ArrayList<>()).addAll(value);
        }));
    }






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
            String quotedSchemaNames = batchSchemas.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            quotedSchemaNames = "\'" + quotedSchemaNames + "\'";

            // querySql must contain exactly one %s, which is replaced by the quoted IN list.
            String sql = String.format(querySql, quotedSchemaNames);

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

        String quotedSchemaNames = schemaNames.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
        quotedSchemaNames = "\'" + quotedSchemaNames + "\'";

        // Rows with a NULL comment are filtered out in SQL, so only columns that actually carry a
        // comment produce a statement.
        String sql = String.format("SELECT OWNER, TABLE_NAME, COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER IN (%s) AND COMMENTS IS NOT NULL", quotedSchemaNames);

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


    /**
     * Get all CHECK constraints for the given schemas.
     *
     * @param connection the database connection
     * @param schemaList the list of schema names
     * @return the map of constraints
     */
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection,
                                                                             List<String> schemaList,
                                                                             Map<String, Map<String, String>> schemaGroupedDdlMap){
        // Callers always get a map and never null: it is empty for a null or empty schema list,
        // and after a query failure it holds whatever rows were grouped before the failure.
        Map<String, List<HashMap<String, String>>> result = new HashMap<>();
        // An empty list would produce "IN ()", which is not valid SQL, so the method returns
        // before building the statement.
        if (schemaList == null || schemaList.isEmpty()) {
            return result;
        }
        // Builds one placeholder per schema, so three schemas give "?,?,?". The loop below binds
        // them in list order.
        String placeholders = String.join(",", Collections.nCopies(schemaList.size(), "?"));
        // 只选择 CHECK 约束（constraint_type = 'C'）
        // 过滤掉系统生成的 BIN$ 约束（已删表的约束）
        String sql = "SELECT owner, table_name, constraint_name, search_condition " +
                "FROM all_constraints " +
                "WHERE owner IN (" + placeholders + ") " +
                "AND constraint_type = 'C'" +
                "AND table_name NOT LIKE 'BIN$%'" +
                "ORDER BY table_name,constraint_name";
        try(PreparedStatement pst = connection.prepareStatement(sql)){
            for(int i = 0; i < schemaList.size();i ++){
                // JDBC parameter indexes start at 1, hence i + 1.
                pst.setString(i + 1,schemaList.get(i));
            }
            try(ResultSet rs = pst.executeQuery()){
                while(rs.next()){
                    String schema = rs.getString("owner");
                    String tableName = rs.getString("table_name");
                    String constraintName = rs.getString("constraint_name");
                    String searchCondition = rs.getString("search_condition"); // Oracle 中直接作为字符串返回
                    // Rows that lack an owner, table or constraint name are skipped, so every
                    // stored entry has all four keys: schema, table, name and ddl.
                    if(schema == null || tableName == null || constraintName == null){
                        continue;
                    }
                    HashMap<String, String> constraintInfo = new HashMap<>();
                    constraintInfo.put("schema", schema);
                    constraintInfo.put("table", tableName);
                    constraintInfo.put("name", constraintName);
                    // 生成 ALTER TABLE 的 ALTER 语句
                    String ddl = "ALTER TABLE \"" + schema + "\".\"" + tableName + "\" " +
                            "ADD CONSTRAINT \"" + constraintName + "\" CHECK(" + searchCondition + ");";
                    // For owner HR, table EMP, constraint CK1 and condition SAL > 0 the text is
                    // ALTER TABLE "HR"."EMP" ADD CONSTRAINT "CK1" CHECK(SAL > 0); with the names
                    // quoted exactly as the dictionary returns them, so their case is kept.
                    constraintInfo.put("ddl",ddl);
                    // 按 schema 分组
                    result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraintInfo);
                }
            }
        }catch (SQLException e){
            // The SQLException is logged and swallowed rather than rethrown, so a failed query
            // looks like a schema with no constraints.
            log.error("getConstraintBySchemas 查询异常: ", e);
        }
        return result;
    }

    /**
     * 根据统计结果和特征差异成本计算迁移难度
     * @param objectCounts 对象类型整体统计
     * @param functionDetails 函数特征差异成本信息
     * @param procedureDetails 存储过程特征差异成本信息
     * @param triggerDetails 触发器特征差异成本信息
     * @param viewDetails 视图特征差异成本信息
     * @param functionProcedureManDays 函数和存储过程改造总人天
     */
    private String calculateMigrationDifficultyLevel(Map<String, Integer> objectCounts,
                                                   Map<String, List<String>> functionDetails,
                                                   Map<String, List<String>> procedureDetails,
                                                   Map<String, List<String>> triggerDetails,
                                                   Map<String, List<String>> viewDetails,
                                                   BigDecimal functionProcedureManDays) {
        // Calculate base difficulty based on object statistics
        int difficulty = 1;
        // If any of these object types has a count above zero, the base difficulty becomes 3.
        String[] storedFunctionTypes = {"FUNCTION", "PACKAGE BODY", "PROCEDURE"};

        // 初始化为1，看是否包含存储函数对象
        for (String functionType : storedFunctionTypes) {
            // A type missing from objectCounts counts as 0.
            if (objectCounts.getOrDefault(functionType, 0) > 0) {
                difficulty = 3;
                break;
            }
        }
        // 如果存储函数难度没有大于等于3，再判断触发器难度
        if(difficulty < 3 && objectCounts.getOrDefault("TRIGGER",0) > 0){
            // Triggers alone give 2 only when no stored function, procedure or package body
            // exists.
            difficulty = 2;
        }
        // 如果触发器特征差异详情不为空，重置为4
        if(difficulty < 3 && !triggerDetails.isEmpty()){
            // When there is no stored code, trigger feature details lift the difficulty straight
            // to 4.
            difficulty = 4;
        }
        // 如果视图特征差异详情不为空，重置为4
        if(difficulty <= 3 && !viewDetails.isEmpty()){
            // The test is <= 3, so view details also lift the stored-code case from 3 to 4. A 4
            // already set from triggers stays 4.
            difficulty = 4;
        }
        //如果存储函数难度至少为3，需要根据特征差异成本重置
        if(difficulty >= 3){
            //如果函数特征差异详情不为空，难度重置为5
            if(!functionDetails.isEmpty()){
                // The outer test is difficulty >= 3, so a 4 reached through trigger or view
                // details is also raised to 5 when function or procedure details exist.
                difficulty = 5;
            }
            //如果存储过程特征差异详情不为空，难度重置为5
            if(!procedureDetails.isEmpty()){
                difficulty = 5;
            }
        }
        // 计算迁移级别
        String level = "A";
        // Level A covers difficulty 1 to 3, and B covers anything above 3.
        if(difficulty > 3){
            level = "B";
        }
        BigDecimal humanDaysLimit = new BigDecimal("10");
        // C needs both difficulty above 3 and more than 10 man-days; exactly 10 stays B. For
        // example, difficulty 5 with 12 man-days gives "C-5", while difficulty 3 gives "A-3"
        // whatever the man-days. Because of the short-circuit, the man-days value is only read
        // when difficulty is above 3.
        if(difficulty > 3 && functionProcedureManDays.compareTo(humanDaysLimit) > 0){
            level = "C";
        }
        return level + "-" + difficulty;
    }
    /**
     * 计算每个对象类型的特征差异成本和业务对象的具体特征差异成本详情
     *
     * @param migrationTmp 当前处理的函数/存储过程对象
     * @param objectTypeCosts 按对象类型分组的特征差异成本集合
     * @param details 各个对象的特征差异项详情
     */
    private void calculate(MigrationTmp migrationTmp, Map<String, BigDecimal> objectTypeCosts, Map<String, List<String>> details) {
        // 计算特殊成本分值
        DifficultyCalculationResult result = calculateSpecialDifficulty(migrationTmp.getSourceDdl());
        // 当前对象的特征差异总成本
        BigDecimal calculateScore = BigDecimal.valueOf(result.getScore());
        // 按对象类型（函数/存储过程）汇总成本
        objectTypeCosts.merge(migrationTmp.getType(), calculateScore, BigDecimal::add);
        // 获取当前对象各个特征项的成本详情
        Map<String, Integer> costDetails = result.getCostDetails();
        // 遍历有序的成本详情键
        result.getSortedCostDetailKeys().forEach(d -> {
            // Only features with a positive count are recorded, so an object without any listed
            // features leaves details untouched. Names are lower-cased, so objects whose names
            // differ only in case share one list, and that list can repeat a feature.
            int costValue = costDetails.get(d);
            // 只处理成本大于0的特征项
            if(costValue > 0){
                // 获取对象名称作为详情键（转为小写统一格式）
                String objectName = migrationTmp.getSrcObjectName().toLowerCase();
                // 将特征项添加到对应对象的详情列表中
                details.computeIfAbsent(objectName, k -> new ArrayList<>()).add(d);
            }
        });
    }

    // 与源数据库中函数/存储过程差异化特性的计算分值，用于计算函数/存储过程的分值
    /**
     * 根据不同的特征差异计算特征差异成本
     *
     * @param oracleDdl 要分析的 Oracle DDL 代码
     * @return 特征差异成本总分值及各特征项的统计详情
     */
    private DifficultyCalculationResult calculateSpecialDifficulty(String oracleDdl) {
        // A null or empty source scores 0 with an empty map; it does not even get the default
        // point of 1.
        if (oracleDdl == null || oracleDdl.isEmpty()) {
            return new DifficultyCalculationResult(0,new HashMap<>());
        }

        // 预处理：删除 PRAGMA RESTRICT_REFERENCES / SERIALLY_REUSABLE / INLINE 声明
        String processedCode = oracleDdl.replaceAll("(?i)PRAGMA RESTRICT_REFERENCES[^;]+;", "")
                .replaceAll("(?i)PRAGMA SERIALLY_REUSABLE[^;]*;", "")
                .replaceAll("(?i)PRAGMA INLINE[^;]+;", "");

        // 统计项目
        double score = 0;
        // 所有函数和存储过程默认初始分值是 1 分
        score += 1;

        // 基础项（代码长度，每 100 字符 +1 分，至少 1 分）
        int codeLengthCost = Math.max(1, oracleDdl.length() / 100);
        score += codeLengthCost;

        // 初始化差异详情
        Map<String, Integer> costDetails = buildCostDetails(processedCode);

        // 集合函数计算
        for (String function : ORACLE_SPECIFIC_FUNCTIONS) {
            // This is a whole-word test, so each listed function adds at most one point per
            // source, however often it appears, and a name listed twice is counted once. merge
            // creates the map entry when buildCostDetails did not.
            if (!costDetails.containsKey(function)
                    && countMatches(processedCode, "(?i)\\b" + Pattern.quote(function) + "\\b") > 0) {
                score += 1;
                costDetails.merge(function, 1, Integer::sum);
            }
        }

        // 按各特征项的分值权重累加成本
        for(Map.Entry<String,Integer> entry : costDetails.entrySet()) {
            String key = entry.getKey();
            Integer count = entry.getValue();
            // Only keys present in the weight table add points, as count times weight; for
            // example, a feature found 3 times with weight 2 adds 6. Other keys appear only in the
            // returned details.
            if (UNCOVERED_ORACLE_SCORE.containsKey(key)) {
                score += count * UNCOVERED_ORACLE_SCORE.get(key);
            }
        }

        // The returned map keeps every key, including those whose count is zero.
        return new DifficultyCalculationResult(score,costDetails);
    }
    /**
     * 构建函数成本详情映射表
     * 使用正则表达式匹配来实现，而不是简单的字符串包含检查
     *
     * @param oracleDdl 要分析的代码
     * @return 包含特征差异统计结果的Map
     */
    private Map<String, Integer> buildCostDetails(String oracleDdl) {
        // 初始化差异详情
        Map<String, Integer> costDetails = new java.util.HashMap<>();

        // IS TABLE OF 匹配
        // 例如：TYPE address_type IS TABLE OF VARCHAR(200);
        costDetails.put("IS TABLE OF", countMatches(oracleDdl, "(?i)\\bIS\\s+TABLE\\s+OF\\b"));

        // 外连接操作符 (+)
        costDetails.put("OUTER JOIN", countMatches(oracleDdl, "\\(\\+\\)"));

        // CONNECT BY 匹配
        costDetails.put("CONNECT BY", countMatches(oracleDdl, "(?i)\\bCONNECT\\s+BY\\b"));

        // BULK COLLECT 匹配
        costDetails.put("BULK COLLECT", countMatches(oracleDdl, "(?i)\\bBULK\\s+COLLECT\\b"));

        // FORALL 匹配
        costDetails.put("FORALL", countMatches(oracleDdl, "(?i)\\bFORALL\\b"));

        // GOTO 匹配
        costDetails.put("GOTO", countMatches(oracleDdl, "(?i)\\bGOTO\\b"));

        // ROWNUM 匹配
        costDetails.put("ROWNUM", countMatches(oracleDdl, "(?i)\\bROWNUM\\b"));

        // Oracle 游标属性 NOTFOUND 匹配
        costDetails.put("NOTFOUND", countMatches(oracleDdl, "(?i)\\bNOTFOUND\\b"));

        // Oracle ROWID 和 UROWID
        costDetails.put("ROWID", countMatches(oracleDdl, "(?i)\\bROWID\\b"));
        // Word boundaries keep ROWID from matching inside UROWID, so the two keys count
        // separately.
        costDetails.put("UROWID", countMatches(oracleDdl, "(?i)\\bUROWID\\b"));

        // SQLCODE 独立识别
        costDetails.put("SQLCODE", countMatches(oracleDdl, "(?i)\\bSQLCODE\\b"));

        // IS RECORD 匹配
        costDetails.put("IS RECORD", countMatches(oracleDdl, "(?i)\\bIS RECORD\\b"));

        // FROM ... TABLE( 匹配
        // 例如：TABLE(table_variable);
        costDetails.put("TABLE", countMatches(oracleDdl, "(?i)FROM[^;]*\\bTABLE\\s*\\("));

        // PIPE ROW 匹配
        costDetails.put("PIPE ROW", countMatches(oracleDdl,"(?i)PIPE\\s+ROW"));

        // 集合函数的DBMS_\UTL_\CTX_ 匹配计算
        costDetails.put("DBMS_", countMatches(oracleDdl, "(?i)DBMS_\\w"));
        costDetails.put("UTL_", countMatches(oracleDdl, "(?i)UTL_\\w"));
        costDetails.put("CTX_", countMatches(oracleDdl, "(?i)CTX_\\w"));

        // EXTRACT 匹配计算
        costDetails.put("EXTRACT", countMatches(oracleDdl, "(?i)\\bEXTRACT\\s*\\("));

        // TO_NUMBER
        costDetails.put("TO_NUMBER", countMatches(oracleDdl, "(?i)\\bTO_NUMBER\\s*\\("));

        // 内置的异常处理计算
        String oracleExceptions = "(?i)\\b(DUP_VAL_ON_INDEX|TIMEOUT_ON_RESOURCE|TRANSACTION_BACKED_OUT" +
                                    "|NOT_LOGGED_ON|LOGIN_DENIED|INVALID_NUMBER|PROGRAM_ERROR|VALUE_ERROR" +
                                    "|ROWTYPE_MISMATCH|CURSOR_ALREADY_OPEN|ACCESS_INTO_NULL|COLLECTION_IS_NULL)\\b";
        costDetails.put("EXCEPTION", countMatches(oracleDdl, oracleExceptions));

        // ------------------------------ 以下细节实现相近 ------------------------------
        costDetails.put("PLUNIT", countMatches(oracleDdl, "(?i)PLUNIT"));
        // One key covers both HTP. and HTF. prefixes.
        costDetails.put("HTP", countMatches(oracleDdl, "(?i)\\bHT[PF]\\."));
        costDetails.put("ADD_MONTHS", countMatches(oracleDdl, "(?i)ADD_MONTHS"));
        costDetails.put("LAST_DAY", countMatches(oracleDdl, "(?i)LAST_DAY"));
        costDetails.put("NEXT_DAY", countMatches(oracleDdl, "(?i)NEXT_DAY"));
        costDetails.put("MONTHS_BETWEEN", countMatches(oracleDdl, "(?i)MONTHS_BETWEEN"));
        // These calls also match DBMS_\w above; the subtraction below removes them from the DBMS_
        // count.
        costDetails.put("DBMS_OUTPUT.put", countMatches(oracleDdl, "(?i)DBMS_OUTPUT\\.put\\("));
        costDetails.put("TRUNC", countMatches(oracleDdl, "(?i)\\bTRUNC\\s*\\("));
        costDetails.put("REGEXP_LIKE",countMatches(oracleDdl,"(?i)REGEXP_LIKE"));
        costDetails.put("REGEXP_SUBSTR",countMatches(oracleDdl,"(?i)REGEXP_SUBSTR"));
        costDetails.put("REGEXP_COUNT",countMatches(oracleDdl,"(?i)REGEXP_COUNT"));
        costDetails.put("REGEXP_INSTR",countMatches(oracleDdl,"(?i)REGEXP_INSTR"));
        costDetails.put("PLVDATE", countMatches(oracleDdl, "(?i)PLVDATE"));
        costDetails.put("PLVSTR", countMatches(oracleDdl, "(?i)PLVSTR"));
        costDetails.put("PLVCHR", countMatches(oracleDdl, "(?i)PLVCHR"));
        costDetails.put("PLVSUBST", countMatches(oracleDdl, "(?i)PLVSUBST"));
        costDetails.put("PLVLEX", countMatches(oracleDdl, "(?i)PLVLEX"));
        costDetails.put("NVL2",countMatches(oracleDdl, "(?i)NVL2"));
        // Each DBMS_OUTPUT.put_line, new_line or put is also one DBMS_\w match, so subtracting
        // this count cannot take DBMS_ below zero. For example, two put_line calls and one
        // DBMS_LOB call leave DBMS_ at 1.
        int dbmsOutputAdjust = countMatches(oracleDdl,"(?i)DBMS_OUTPUT\\.(put_line|new_line|put)");
        // 前面已计入 DBMS_，扣除 DBMS_OUTPUT 的调用次数
        costDetails.put("DBMS_",costDetails.get("DBMS_") - dbmsOutputAdjust);
        // The pattern requires a literal single space between RAISE and EXCEPTION.
        int dbmsStandardAdjust = countMatches(oracleDdl,"(?i)DBMS_STANDARD\\.RAISE EXCEPTION");
        // 前面已计入 DBMS_，扣除 DBMS_STANDARD.RAISE EXCEPTION 的次数
        costDetails.put("DBMS_",costDetails.get("DBMS_") - dbmsStandardAdjust);
        // Every INSERTING, DELETING or UPDATING word is counted under one key.
        costDetails.put("TG_OP", countMatches(oracleDdl, "(?i)\\b(INSERTING|DELETING|UPDATING)\\b"));
        costDetails.put("CURSOR", countMatches(oracleDdl, "(?i)REF\\s*CURSOR"));
        costDetails.put("ORA_ROWSCN", countMatches(oracleDdl, "(?i)ORA_ROWSCN"));
        costDetails.put("SAVEPOINT", countMatches(oracleDdl, "(?i)SAVEPOINT"));
        // Counts name@name references that follow FROM or EXEC with no WHERE in between. Because
        // DOTALL is set in countMatches, the gap can span lines; for example, "FROM emp@remote"
        // counts 1.
        costDetails.put("DBLINK",countMatches(oracleDdl,"(?i)(FROM|EXEC)((?!WHERE).)*\\b[\\w_]+@[\\w_]+\\b"));
        costDetails.put("ISOPEN",countMatches(oracleDdl,"(?i)%ISOPEN\\b"));
        costDetails.put("ROWCOUNT",countMatches(oracleDdl,"(?i)%ROWCOUNT\\b"));
        // SDO 计算前需要去掉 MDSYS.SDO_ 中的 MDSYS. 前缀
        String sdoProcessedCode = oracleDdl.replaceAll("(?i)MDSYS\\.([\"]*SDO_)", "$1");
        // MDSYS. is removed first (optional quotes are kept via $1), so MDSYS.SDO_GEOMETRY and
        // SDO_GEOMETRY both count once here. The MDSYS. prefix itself is counted separately below.
        costDetails.put("SDO_", countMatches(sdoProcessedCode, "(?i)SDO_\\w"));
        costDetails.put("PRAGMA",countMatches(oracleDdl,"(?i)PRAGMA"));
        costDetails.put("MDSYS", countMatches(oracleDdl, "(?i)MDSYS\\."));
        costDetails.put("MERGE INTO", countMatches(oracleDdl, "(?i)MERGE\\s+INTO"));
        costDetails.put("CONTAINS", countMatches(oracleDdl, "(?i)\\bCONTAINS\\("));
        // With DOTALL, the greedy .* runs from the first SCORE( to the last CONTAINS(, so this
        // count, and the FUZZY and NEAR counts, is 0 or 1.
        costDetails.put("SCORE",countMatches(oracleDdl,"(?i)\\bSCORE\\((?:.*)?\\bCONTAINS\\("));
        costDetails.put("FUZZY",countMatches(oracleDdl,"(?i)CONTAINS\\((?:.*)?\\bFUZZY\\("));
        costDetails.put("NEAR",countMatches(oracleDdl,"(?i)CONTAINS\\((?:.*)?\\bNEAR\\("));
        // Matches only single-argument calls: TO_CHAR(x) counts, while TO_CHAR(d,'YYYY') does not,
        // because of its comma.
        costDetails.put("TO_CHAR",countMatches(oracleDdl,"(?i)TO_CHAR\\([^,)]+\\)"));
        costDetails.put("TO_NCHAR",countMatches(oracleDdl,"(?i)TO_NCHAR\\([^,)]+\\)"));
        // ANYDATA counts only when preceded by whitespace, so it is missed at the very start of
        // the text or right after a dot.
        costDetails.put("ANYDATA",countMatches(oracleDdl,"(?i)\\s+ANYDATA"));
        // Every || operator counts; for example, a || b || c gives 2.
        costDetails.put("CONCAT",countMatches(oracleDdl,"\\|\\|"));
        costDetails.put("TIMEZONE",countMatches(oracleDdl,"(?i)TIMEZONE_(REGION|ABBR)"));
        // Matches both IS JSON and IS NOT JSON.
        costDetails.put("JSON",countMatches(oracleDdl,"(?i)IS\\s+(NOT)?\\s*JSON"));
        costDetails.put("TO_CLOB",countMatches(oracleDdl,"(?i)TO_CLOB\\([^,)]+\\)"));

        // ------------------------------ XML ------------------------------
        costDetails.put("XMLTYPE",countMatches(oracleDdl,"(?i)XMLTYPE\\("));
        costDetails.put("CREATENONSCHEMABASEDXML",countMatches(oracleDdl,"(?i)CREATENONSCHEMABASEDXML\\("));
        costDetails.put("CREATESCHEMABASEDXML",countMatches(oracleDdl,"(?i)CREATESCHEMABASEDXML\\("));
        costDetails.put("CREATEXML",countMatches(oracleDdl,"(?i)CREATEXML\\("));
        costDetails.put("EXISTSNODE",countMatches(oracleDdl,"(?i)EXISTSNODE\\("));
        costDetails.put("GETNAMESPACE",countMatches(oracleDdl,"(?i)GETNAMESPACE\\("));
        costDetails.put("GETROOTELEMENT",countMatches(oracleDdl,"(?i)GETROOTELEMENT\\("));
        costDetails.put("GETSCHEMAURL",countMatches(oracleDdl,"(?i)GETSCHEMAURL\\("));
        costDetails.put("ISFRAGMENT",countMatches(oracleDdl,"(?i)ISFRAGMENT\\("));
        costDetails.put("ISSCHEMABASED",countMatches(oracleDdl,"(?i)ISSCHEMABASED\\("));
        costDetails.put("ISSCHEMAVALID",countMatches(oracleDdl,"(?i)ISSCHEMAVALID\\("));
        costDetails.put("ISSCHEMAVALIDATED",countMatches(oracleDdl,"(?i)ISSCHEMAVALIDATED\\("));
        costDetails.put("SCHEMAVALIDATE",countMatches(oracleDdl,"(?i)SCHEMAVALIDATE\\("));
        costDetails.put("SETSCHEMAVALIDATED",countMatches(oracleDdl,"(?i)SETSCHEMAVALIDATED\\("));
        costDetails.put("TOOBJECT",countMatches(oracleDdl,"(?i)TOOBJECT\\("));
        costDetails.put("TRANSFORM",countMatches(oracleDdl,"(?i)TRANSFORM\\("));
        costDetails.put("ADD CONSTRAINT",countMatches(oracleDdl,"(?i)ADD CONSTRAINT"));

        // 集合函数的 ,'SSSSS') 需要单独加上
        costDetails.put("'SSSSS'",countMatches(oracleDdl,"(?i),\\s*'SSSSS'\\s*\\)"));
        // Counts 'J' only when it is the last argument of a call, as in TO_CHAR(d, 'J').
        costDetails.put("'J'",countMatches(oracleDdl,"(?i),\\s*'J'\\s*\\)"));
        costDetails.put("WHEN OTHER", countMatches(oracleDdl, "(?i)WHEN\\s+OTHERS\\s+THEN"));
        return costDetails;
    }

    /**
     * 使用正则表达式计算匹配数量
     *
     * @param text 要搜索的文本
     * @param regex 正则表达式
     * @return 匹配的数量
     */
    private int countMatches(String text, String regex) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        // CASE_INSENSITIVE and DOTALL apply to every pattern, so the inline (?i) is redundant and
        // . also matches line breaks. The pattern is compiled again on each call.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);

        int count = 0;
        // Each find resumes after the previous match, so matches never overlap: "||||" gives 2 for
        // the || pattern.
        while (matcher.find()) {
            count++;
        }

        return count;
    }

    /**
     * 获取指定类型和名称的Oracle对象的创建脚本
     *
     * @param type  对象类型
     * @param keyName 对象名称
     * @param schemaName  用户名(模式名)
     * @return 对象创建的SQL脚本
     */
    private String queryDDL(Connection connection, String type,String keyName,String schemaName){
        try {
            // 使用绑定变量的方式防止SQL注入
            String sql = "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) AS DDL FROM DUAL";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                // The binds follow GET_DDL's order: object type, then name, then schema.
                pstmt.setString(1,type);
                pstmt.setString(2,keyName);
                pstmt.setString(3,schemaName);

                try (ResultSet resultSet = pstmt.executeQuery()){
                    if (resultSet.next()) {
                        // The whole CLOB is read as one string. A null CLOB gives an empty string,
                        // as does no row.
                        Clob clob = resultSet.getClob("DDL");
                        return clob != null ? clob.getSubString(1, (int) clob.length()) : "";
                    }
                }
            }
        }catch (Exception e){
            // Any failure is logged with the schema name and swallowed, so callers get an empty
            // string and cannot tell an error from an empty result.
            log.error("get {} DDL error: ",schemaName,e);
        }
        return "";
    }
}
