/*
 * Defines DB2-side column type names, default-value keywords, metadata flags and JDBC type codes
 * as public static constants. Most of them carry the same text as the ColumnMetaDataConstant
 * fields of the same names. It adds codes for XML and DBCLOB columns. A static initializer fills
 * KEYWORD_MAP once with the underscore-style time keywords, each mapped to itself. The
 * space-separated spellings such as "CURRENT TIMESTAMP" are defined but not registered, so looking
 * them up returns null.
 */
package com.pelvovex.service.watchDogs.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members; callers read the fields through the class name and no instance state
 * exists.
 */
public class DB2ColumnMetaDataConstant {
    /**
     * Names are lowercase, so equals checks succeed only on lowercased metadata:
     * "CLOB".equals(DATA_TYPE_CLOB) is false.
     */
    public static final String DATA_TYPE_VARCHAR = "varchar";

    public static final String DATA_TYPE_VARBINARY = "varbinary";

    public static final String DATA_TYPE_TINYTEXT = "tinytext";

    public static final String DATA_TYPE_TINYINT = "tinyint";

    public static final String DATA_TYPE_BYTE = "byte";

    public static final String DATA_TYPE_TINYBLOB = "tinyblob";

    public static final String DATA_TYPE_TIMESTAMP = "timestamp";

    /**
     * Only the trailing phrase of zoned types such as TIMESTAMP_WITH_TIME_ZONE, so it can match
     * them through contains but never through equals.
     */
    public static final String DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE = "with time zone";

    public static final String DATA_TYPE_TIME = "time";

    public static final String DATA_TYPE_TEXT = "text";

    public static final String DATA_TYPE_NTEXT = "ntext";

    public static final String DATA_TYPE_CLOB = "clob";

    /**
     * Equals java.sql.Types.BLOB (2004).
     */
    public static final int DATA_TYPE_BLOB_NUM = 2004;

    /**
     * Equals java.sql.Types.SQLXML (2009); the name form of the same kind is DATA_TYPE_XML.
     */
    public static final int DATA_TYPE_XML_NUM = 2009;

    /**
     * Equals java.sql.Types.CLOB (2005).
     */
    public static final int DATA_TYPE_CLOB_NUM = 2005;

    /**
     * 2011 is the value java.sql.Types gives NCLOB; the field name ties it to DBCLOB, whose text
     * form is DATA_TYPE_DBCLOB.
     */
    public static final int DATA_TYPE_DBCLOB_NUM = 2011;

    /**
     * Equals java.sql.Types.BINARY (-2).
     */
    public static final int DATA_TYPE_PG_BLOB_NUM = -2;

    /**
     * Equals java.sql.Types.LONGVARBINARY (-4); together with the codes above, this lets a switch
     * on getColumnType() tell large-object columns apart.
     */
    public static final int DATA_TYPE_MYSQL_BLOB_NUM = -4;

    public static final String DATA_TYPE_DBCLOB = "dbclob";

    public static final String DATA_TYPE_GRAPHIC = "graphic";

    public static final String DATA_TYPE_SMALLINT = "smallint";

    public static final String DATA_TYPE_MEDIUMTEXT = "mediumtext";

    public static final String DATA_TYPE_MEDIUMINT = "mediumint";

    public static final String DATA_TYPE_MEDIUMBLOB = "mediumblob";

    public static final String DATA_TYPE_LONGTEXT = "longtext";

    public static final String DATA_TYPE_LONGBLOB = "longblob";

    public static final String DATA_TYPE_JSON = "json";

    public static final String DATA_TYPE_INT = "int";

    public static final String DATA_TYPE_FLOAT = "float";

    public static final String DATA_TYPE_DOUBLE = "double";

    public static final String DATA_TYPE_DECIMAL = "decimal";

    public static final String DATA_TYPE_DEC = "dec";

    /**
     * Holds the same text as DATA_TYPE_NUMERIC, so the two fields can be used interchangeably.
     */
    public static final String DATA_TYPE_NUMEIRC = "numeric";

    public static final String DATA_TYPE_DATETIME = "datetime";

    /**
     * 时间类型带括号
     */
    public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    /**
     * A distinct string from CURRENT_TIMESTAMP; the parentheses are part of the text, so both
     * spellings are registered in KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_BRACKET = "CURRENT_TIMESTAMP()";

    /**
     * A full SQL expression joining current_timestamp and the literal '+00.00' with ||. It is
     * lowercase, so it matches only text in that exact case.
     */
    public static final String CURRENT_TIMESTAMP_AND_ZONE = "current_timestamp||'+00.00'";

    /**
     * The space-separated spelling, like CURRENT_TIME_DB2 and CURRENT_DATE_DB2; none of the three
     * is put into KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_DB2 = "CURRENT TIMESTAMP";

    /**
     * Same text as CURRENT_TIMESTAMP, so both names map to one KEYWORD_MAP key.
     */
    public static final String CURRENT_TIMESTAMP_XUGU = "CURRENT_TIMESTAMP";

    public static final String CURRENT_DATE = "CURRENT_DATE";

    public static final String CURRENT_DATE_BRACKET = "CURRENT_DATE()";

    public static final String CURRENT_TIME_DB2 = "CURRENT TIME";

    public static final String CURRENT_TIME = "CURRENT_TIME";

    /**
     * Defined but never added to KEYWORD_MAP, unlike CURRENT_DATE() and CURRENT_DATETIME().
     */
    public static final String CURRENT_TIME_BRACKET = "CURRENT_TIME()";

    public static final String CURRENT_DATE_DB2 = "CURRENT DATE";

    public static final String CURRENT_DATETIME = "CURRENT_DATETIME";

    public static final String CURRENT_DATETIME_BRACKET = "CURRENT_DATETIME()";

    /**
     * Also not registered in KEYWORD_MAP.
     */
    public static final String SYSDATE = "SYSDATE";

    public static final String CURRENT_NOW = "NOW()";

    /**
     * The uppercase text NULL, distinct from a Java null reference.
     */
    public static final String STRING_NULL = "NULL";

    public static final String STRING_EMPTY = "''";

    public static final String DATA_TYPE_DATE = "date";

    public static final String DATA_TYPE_CHAR = "char";

    public static final String DATA_TYPE_BLOB = "blob";

    public static final String DATA_TYPE_BIT = "bit";

    public static final String DATA_TYPE_BINARY = "binary";

    public static final String DATA_TYPE_BIGINT = "bigint";

    public static final String DATA_TYPE_ENUM = "enum";

    public static final String DATA_TYPE_YEAR = "year";

    public static final String DATA_TYPE_SET = "set";

    public static final String DATA_TYPE_GUID = "guid";

    public static final String DATA_TYPE_POINT = "point";

    public static final String DATA_TYPE_LINE = "line";

    public static final String DATA_TYPE_LSEQ = "lseg";

    public static final String DATA_TYPE_BOX = "box";

    public static final String DATA_TYPE_PATH = "path";

    public static final String DATA_TYPE_POLYGON = "polygon";

    public static final String DATA_TYPE_CIRCLE = "circle";

    /**
     * Matches the uppercase values JDBC DatabaseMetaData.getColumns reports in IS_NULLABLE,
     * together with IS_NULL_ABLE_NO.
     */
    public static final String IS_NULL_ABLE_YES = "YES";

    public static final String IS_NULL_ABLE_NO = "NO";

    public static final String PRIMARY = "PRIMARY";

    public static final String DATA_TYPE_BOOLEAN = "boolean";

    public static final String DATA_TYPE_BYTEA = "bytea";

    public static final String DATA_TYPE_UUID = "uuid";

    /**
     * Includes the space; it does not equal DATA_TYPE_DOUBLE.
     */
    public static final String DOUBLE_PRECISION = "double precision";

    public static final String DATA_TYPE_INTEGER = "integer";

    public static final String DATA_TYPE_INTERVAL = "interval";

    /**
     * Carries the pg_catalog schema prefix, so it is not equal to DATA_TYPE_INTERVAL.
     */
    public static final String DATA_TYPE_INTERVAL_KB = "pg_catalog.interval";

    public static final String DATA_TYPE_YMINTERVAL = "yminterval";

    public static final String DATA_TYPE_DSINTERVAL = "dsinterval";

    public static final String DATA_TYPE_NUMERIC = "numeric";

    public static final String DATA_TYPE_REAL = "real";

    // informix 数据库带时区的时间类型
    public static final String DATETIME_WITH_TIME_ZONE = "datetime with time zone";

    // OP 带/不带时区的时间类型
    public static final String TIME_WITHOUT_TIME_ZONE = "time without time zone";
    public static final String TIME_WITH_TIME_ZONE = "time with time zone";
    public static final String TIMESTAMP_WITHOUT_TIME_ZONE = "timestamp without time zone";
    public static final String TIMESTAMP_WITH_TIME_ZONE = "timestamp with time zone";
    /**
     * The word "local" sits between "with" and "time zone", so this does not contain
     * DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE's phrase.
     */
    public static final String TIMESTAMP_WITH_LOCAL_TIME_ZONE = "timestamp with local time zone";

    public static final String CHARACTER_VARYING = "character varying";

    public static final String DATA_TYPE_CHARACTER = "character";

    /**
     * The only "bit varying" field in this class.
     */
    public static final String DATA_TYPE_BIT_VARYING = "bit varying";

    // PG Pro-MTK特有的自增类型
    public static final String DATA_TYPE_SMALL_SERIAL = "smallserial";
    public static final String DATA_TYPE_SERIAL = "serial";
    public static final String DATA_TYPE_BIG_SERIAL = "bigserial";


    public static final String DATA_TYPE_XML = "xml";

    public static final String DATA_TYPE_MONEY = "money";

    public static final String DATA_TYPE_USER_DEFINED = "user-defined";

    // xu8 oracl


    public static final String DATA_TYPE_NVARCHAR2 = "nvarchar2";
    public static final String DATA_TYPE_VARCHAR2 = "varchar2";
    public static final String DATA_TYPE_VARGRAPHIC = "vargraphic";
    public static final String DATA_TYPE_NCHAR = "nchar";

    public static final String DATA_TYPE_NUMBER = "number";

    public static final String DATA_TYPE_BINARY_FLOAT = "binary_float";
    public static final String DATA_TYPE_BINARY_DOUBLE = "binary_double";

    public static final String DATA_TYPE_RAW = "raw";
    /**
     * Two words with a space, unlike the one-word DATA_TYPE_LONG_VARCHAR.
     */
    public static final String DATA_TYPE_LONG_RAW = "long raw";

    public static final String DATA_TYPE_IMAGE = "image";
    public static final String DATA_TYPE_LONG_VARCHAR = "longvarchar";
    public static final String DATA_TYPE_ROWID = "rowid";

    public static final String DATA_TYPE_NCLOB = "nclob";

    public static final String DATA_TYPE_BFILE = "bfile";

    // MySQL GIS相关数据类型
    public static final String DATA_TYPE_GEOMETRY = "geometry";
    public static final String DATA_TYPE_GEOGRAPHY = "geography";

    // 索引信息相关常量
    public static final String INDEX_TYPE_NORMAL = "normal";

    /**
     * Index kinds are lowercase like the type names, so the same case rule applies.
     */
    public static final String INDEX_TYPE_BITMAP = "bitmap";

    // mysql数据库相关新增常量
    public static final String DATA_TYPE_MIDDLEINT = "middleint";
    public static final String DATA_TYPE_INT3 = "int3";
    public static final String DATA_TYPE_INT1 = "int1";
    public static final String DATA_TYPE_INT4 = "int4";
    public static final String DATA_TYPE_INT2 = "int2";
    /**
     * The int1 to int8 spellings are separate strings; equals on one never matches another or
     * DATA_TYPE_INT.
     */
    public static final String DATA_TYPE_INT8 = "int8";

    // DM8新增常量
    public static final String DATA_TYPE_FIXED = "fixed";

    // kingbase es新增常量
    public static final String DATA_TYPE_FLOAT4 = "float4";
    public static final String DATA_TYPE_FLOAT8 = "float8";
    public static final String DATA_TYPE_BPCHAR = "bpchar";

    // octopusdb 新增常量
    public static final String DATA_TYPE_LINESTRING = "linestring";
    public static final String DATA_TYPE_MULTIPOINT = "multipoint";
    public static final String DATA_TYPE_MULTILINESTRING = "multilinestring";
    public static final String DATA_TYPE_MULTIPOLYGON = "multipolygon";
    public static final String DATA_TYPE_GEOMETRYCOLLECTION = "geometrycollection";

    /**
     * Shared, mutable map whose only entries come from the static block below. Keys equal values,
     * so get(s) returns s for a registered keyword or null otherwise, with a case-sensitive match.
     */
    public static final Map<String, String> KEYWORD_MAP = new HashMap<>();

    static {
        // 符合关键字
        KEYWORD_MAP.put(CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
        // Both the bare and the bracketed form are registered, so either spelling is found.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_BRACKET, CURRENT_TIMESTAMP_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_AND_ZONE, CURRENT_TIMESTAMP_AND_ZONE);
        // Repeats the first key with an identical value; the block's 10 puts leave 9 distinct
        // keys.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_XUGU, CURRENT_TIMESTAMP_XUGU);

        // 时间

        KEYWORD_MAP.put(CURRENT_DATE, CURRENT_DATE);
        KEYWORD_MAP.put(CURRENT_DATE_BRACKET, CURRENT_DATE_BRACKET);

        // Only the bare CURRENT_TIME is added; its bracketed and spaced spellings are not.
        KEYWORD_MAP.put(CURRENT_TIME, CURRENT_TIME);

        KEYWORD_MAP.put(CURRENT_DATETIME, CURRENT_DATETIME);
        KEYWORD_MAP.put(CURRENT_DATETIME_BRACKET, CURRENT_DATETIME_BRACKET);

        // The final key; lookups use String.equals, so a lowercase now() is not found.
        KEYWORD_MAP.put(CURRENT_NOW, CURRENT_NOW);


    }
}
