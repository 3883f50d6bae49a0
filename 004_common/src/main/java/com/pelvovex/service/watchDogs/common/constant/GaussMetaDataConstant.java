/*
 * Holds the string and number constants used to recognise column metadata from several source
 * databases: lower-case data type names grouped by family, index kinds, the YES/NO nullability
 * values, and the spellings of current-time default expressions. Everything is static and final,
 * and KEYWORD_MAP is the only mutable structure; the static block fills it once when the class is
 * first initialised, so it is complete before any code can read it. The class has no methods, so
 * these values only take effect where other code compares metadata text against them.
 */
package com.pelvovex.service.watchDogs.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Gauss元数据常量(oracle,postgreSQL,cdp)
 */
public class GaussMetaDataConstant {
    /**
     * 是否默认主键
     */
    public static final String PRIMARY = "PRIMARY";

    /********************* 字段类型 **********************/

    /**
     * 数值
     */
    public static final String DATA_TYPE_FLOAT = "float";
    /**
     * Every type name here is a lower-case literal, so an exact String.equals against metadata
     * only matches lower-case text; an upper-case input such as FLOAT matches nothing unless it is
     * lower-cased first.
     */
    public static final String DATA_TYPE_BYTE = "byte";
    /**
     * The short name int is a prefix of integer, int4 and int8, so a startsWith or contains test
     * with it also hits those longer names, while equals keeps them apart.
     */
    public static final String DATA_TYPE_INT = "int";
    public static final String DATA_TYPE_DOUBLE = "double";
    public static final String DATA_TYPE_INTEGER = "integer";
    public static final String DATA_TYPE_BIGINT = "bigint";
    public static final String DATA_TYPE_TINYINT = "tinyint";
    public static final String DATA_TYPE_DECIMAL = "decimal";
    public static final String DATA_TYPE_NUMERIC = "numeric";
    public static final String DATA_TYPE_REAL = "real";
    /**
     * This name holds a space, so it only matches a type string that keeps the two words together
     * with exactly one space between them.
     */
    public static final String DOUBLE_PRECISION = "double precision";
    public static final String DATA_TYPE_SMALL_SERIAL = "smallserial";
    public static final String DATA_TYPE_SERIAL = "serial";
    public static final String DATA_TYPE_BIG_SERIAL = "bigserial";
    public static final String DATA_TYPE_MONEY = "money";

    /**
     * 日期类型
     */
    public static final String DATA_TYPE_TIMESTAMP = "timestamp";
    /**
     * Only the suffix is kept here, not a full type name: "timestamp with time zone" and "time
     * with time zone" both contain it, so a contains test catches either, whereas equals matches
     * the bare fragment alone.
     */
    public static final String DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE = "with time zone";
    public static final String DATA_TYPE_DATETIME = "datetime";
    public static final String DATA_TYPE_DATE = "date";
    public static final String DATETIME_WITH_TIME_ZONE = "datetime with time zone";
    public static final String DATA_TYPE_TIME = "time";
    public static final String TIME_WITHOUT_TIME_ZONE = "time without time zone";
    public static final String TIME_WITH_TIME_ZONE = "time with time zone";
    /**
     * The without and with forms share the prefix timestamp, so a startsWith test on
     * DATA_TYPE_TIMESTAMP is true for all three of these names.
     */
    public static final String TIMESTAMP_WITHOUT_TIME_ZONE = "timestamp without time zone";
    public static final String TIMESTAMP_WITH_TIME_ZONE = "timestamp with time zone";
    public static final String TIMESTAMP_WITH_LOCAL_TIME_ZONE = "timestamp with local time zone";
    public static final String DATA_TYPE_YMINTERVAL = "yminterval";
    public static final String DATA_TYPE_DSINTERVAL = "dsinterval";

    /**
     * 字符串类型
     */
    public final static String DATA_TYPE_VARCHAR = "varchar";
    /**
     * char is contained in varchar, character and nchar, so with a contains-based check the order
     * of the tests decides which constant a type like varchar is matched to.
     */
    public final static String DATA_TYPE_CHAR = "char";
    public final static String CHARACTER_VARYING = "character varying";
    public final static String DATA_TYPE_CHARACTER = "character";
    public final static String DATA_TYPE_BIT_VARYING = "bit varying";

    /**
     * 自定义类型
     */
    public final static String DATA_TYPE_USER_DEFINED = "user-defined";

    /**
     * 二进制流的类型名称及其编号
     */
    public final static String DATA_TYPE_NTEXT = "ntext";
    public final static String DATA_TYPE_CLOB = "clob";
    /**
     * The int constants in this group are numeric codes, not names; they can only be compared with
     * an int type code, never with the type name strings around them.
     */
    public final static int DATA_TYPE_CLOB_NUM = 2005;
    public final static String DATA_TYPE_BLOB = "blob";
    public final static int DATA_TYPE_BLOB_NUM = 2004;
    /**
     * Two of these codes are negative, so any sign or range check applied to a type code has to
     * allow values below zero.
     */
    public final static int DATA_TYPE_PG_BLOB_NUM = -2;
    public final static int DATA_TYPE_MYSQL_BLOB_NUM = -4;
    public static final String DATA_TYPE_BFILE = "bfile";
    public static final String DATA_TYPE_IMAGE = "image";

    /**
     * 二进制像是的类型名称
     */
    public static final String DATA_TYPE_BYTEA = "bytea";
    public static final String DATA_TYPE_RAW = "raw";
    public static final String DATA_TYPE_LONG_RAW = "long raw";

    /**
     * 枚举类型
     */
    public static final String DATA_TYPE_BIT = "bit";
    public static final String DATA_TYPE_BOOLEAN = "boolean";
    public static final String DATA_TYPE_ENUM = "enum";
    public static final String DATA_TYPE_YEAR = "year";
    public static final String DATA_TYPE_SET = "set";

    /**
     * 间隔类型
     */
    public static final String DATA_TYPE_INTERVAL = "interval";
    /**
     * The schema-qualified spelling of interval; it differs from DATA_TYPE_INTERVAL as a string,
     * so each spelling needs its own equality test.
     */
    public static final String DATA_TYPE_INTERVAL_KB = "pg_catalog.interval";

    /**
     * 几何类型
     */
    public static final String DATA_TYPE_POINT = "point";
    public static final String DATA_TYPE_LINE = "line";
    public static final String DATA_TYPE_LSEQ = "lseg";
    public static final String DATA_TYPE_BOX = "box";
    public static final String DATA_TYPE_PATH = "path";
    public static final String DATA_TYPE_POLYGON = "polygon";
    public static final String DATA_TYPE_CIRCLE = "circle";
    public static final String DATA_TYPE_GEOMETRY = "geometry";
    public static final String DATA_TYPE_GEOGRAPHY = "geography";

    /**
     * xml类型
     */
    public static final String DATA_TYPE_XML = "xml";

    /**
     * uuid类型
     */
    public static final String DATA_TYPE_UUID = "uuid";

    /************* TEXT类型 *************/

    public static final String DATA_TYPE_TINYTEXT = "tinytext";
    public static final String DATA_TYPE_MEDIUMTEXT = "mediumtext";
    public static final String DATA_TYPE_LONGTEXT = "longtext";
    public static final String DATA_TYPE_GRAPHIC = "graphic";
    public static final String DATA_TYPE_NVARCHAR2 = "nvarchar2";
    public static final String DATA_TYPE_VARCHAR2 = "varchar2";
    public static final String DATA_TYPE_INT4 = "int4";
    public static final String DATA_TYPE_FLOAT8 = "float8";
    public static final String DATA_TYPE_NUMBER = "number";
    public static final String DATA_TYPE_BINARY_FLOAT = "binary_float";
    public static final String DATA_TYPE_BINARY_DOUBLE = "binary_double";
    public static final String DATA_TYPE_LONG_VARCHAR = "longvarchar";
    public static final String DATA_TYPE_TEXT = "text";
    public static final String DATA_TYPE_ROWID = "rowid";
    public static final String DATA_TYPE_NCHAR = "nchar";
    public static final String DATA_TYPE_MIDDLEINT = "middleint";
    public static final String DATA_TYPE_INT3 = "int3";
    public static final String DATA_TYPE_INT1 = "int1";
    public static final String DATA_TYPE_INT2 = "int2";
    public static final String DATA_TYPE_INT8 = "int8";
    public static final String DATA_TYPE_BPCHAR = "bpchar";
    public static final String DATA_TYPE_VARGRAPHIC = "vargraphic";
    public static final String DATA_TYPE_GUID = "guid";
    /**
     * dec is a prefix of decimal, so startsWith("dec") is true for both; only equals tells them
     * apart.
     */
    public final static String DATA_TYPE_DEC = "dec";
    public static final String DATA_TYPE_JSON = "json";
    public static final String DATA_TYPE_MEDIUMBLOB = "mediumblob";
    public static final String DATA_TYPE_LONGBLOB = "longblob";
    public static final String DATA_TYPE_DBCLOB = "dbclob";
    public static final String DATA_TYPE_MEDIUMINT = "mediumint";
    public static final String DATA_TYPE_SMALLINT = "smallint";
    public static final String DATA_TYPE_BINARY = "binary";
    public static final String DATA_TYPE_VARBINARY = "varbinary";
    public static final String DATA_TYPE_TINYBLOB = "tinyblob";
    public static final String DATA_TYPE_NCLOB = "nclob";
    /**
     * Holds the same value as DATA_TYPE_NUMERIC, so the two constants are equal strings and either
     * one can stand in for the other.
     */
    public static final String DATA_TYPE_NUMEIRC = "numeric";
    public static final String DATA_TYPE_FIXED = "fixed";
    public static final String DATA_TYPE_FLOAT4 = "float4";
    public static final String DATA_TYPE_LINESTRING = "linestring";
    public static final String DATA_TYPE_MULTIPOINT = "multipoint";
    public static final String DATA_TYPE_MULTILINESTRING = "multilinestring";
    public static final String DATA_TYPE_MULTIPOLYGON = "multipolygon";
    public static final String DATA_TYPE_GEOMETRYCOLLECTION = "geometrycollection";


    /************* 索引类型 *************/

    public static final String INDEX_TYPE_NORMAL = "normal";
    public static final String INDEX_TYPE_BITMAP = "bitmap";



    /**
     * 是否为非空的取值
     */
    public static final String IS_NULL_ABLE_YES = "YES";
    /**
     * Unlike the type names, these two values are upper-case, matching text such as YES and NO
     * exactly under equals.
     */
    public static final String IS_NULL_ABLE_NO = "NO";

    /**
     * 时间类型的默认值
     */
    public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
    public static final String CURRENT_TIMESTAMP_BRACKET = "CURRENT_TIMESTAMP()";
    /**
     * Not a bare keyword but an SQL expression that concatenates a fixed offset string onto
     * current_timestamp; it is matched as one whole string, quotes and operator included.
     */
    public static final String CURRENT_TIMESTAMP_AND_ZONE = "current_timestamp||'+00.00'";
    /**
     * The space-separated forms use a space instead of an underscore, so CURRENT TIMESTAMP and
     * CURRENT_TIMESTAMP are different strings and never match each other.
     */
    public static final String CURRENT_TIMESTAMP_DB2 = "CURRENT TIMESTAMP";
    /**
     * Same text as CURRENT_TIMESTAMP, so the two constants are equal strings and a lookup with
     * either one finds the same map entry.
     */
    public static final String CURRENT_TIMESTAMP_XUGU = "CURRENT_TIMESTAMP";
    public static final String CURRENT_DATE = "CURRENT_DATE";
    public static final String CURRENT_DATE_BRACKET =  "CURRENT_DATE()";
    public static final String CURRENT_TIME_DB2 = "CURRENT TIME";
    public static final String CURRENT_TIME = "CURRENT_TIME";
    public static final String CURRENT_TIME_BRACKET = "CURRENT_TIME()";
    public static final String CURRENT_DATE_DB2 = "CURRENT DATE";
    public static final String CURRENT_DATETIME = "CURRENT_DATETIME";
    public static final String CURRENT_DATETIME_BRACKET = "CURRENT_DATETIME()";
    /**
     * SYSDATE, CURRENT_TIME() and the space-separated forms are defined but not put into
     * KEYWORD_MAP below, so KEYWORD_MAP.get returns null for them.
     */
    public static final String SYSDATE = "SYSDATE";
    public static final String CURRENT_NOW = "NOW()";

    /**
     * The word NULL as text, distinct from a Java null; a default value spelled NULL matches this
     * by equals.
     */
    public static final String STRING_NULL="NULL";
    public static final String STRING_EMPTY = "''";

    /******************** 关键词集合 **********************/

    public static final Map<String, String> KEYWORD_MAP = new HashMap<String, String>();

    static {
        // Each key maps to itself, so a non-null get result only confirms that the text is a known
        // time-default keyword and hands back that same string; the block runs once at class
        // initialisation, before any read of the map.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_BRACKET, CURRENT_TIMESTAMP_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_AND_ZONE, CURRENT_TIMESTAMP_AND_ZONE);
        // The key here equals CURRENT_TIMESTAMP, which is already put above, so this put replaces
        // an entry with an identical value and the map ends with nine entries, not ten.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_XUGU, CURRENT_TIMESTAMP);
        KEYWORD_MAP.put(CURRENT_DATE, CURRENT_DATE);
        KEYWORD_MAP.put(CURRENT_DATE_BRACKET, CURRENT_DATE_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIME, CURRENT_TIME);
        KEYWORD_MAP.put(CURRENT_DATETIME, CURRENT_DATETIME);
        KEYWORD_MAP.put(CURRENT_DATETIME_BRACKET, CURRENT_DATETIME_BRACKET);
        KEYWORD_MAP.put(CURRENT_NOW, CURRENT_NOW);
    }
}
