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
            // At 10.0 this is the highest weight in the table. Its text is also a prefix of "WHEN
            // OTHERS", so a containment match finds it in both spellings.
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
}
