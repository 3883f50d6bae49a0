/*
 * Defines the constant vocabulary for reading column metadata: data type names in lower case,
 * sorted into numeric, date, string, binary, geometry and text groups, plus index kinds, the
 * YES/NO nullability values and the accepted spellings of current-time column defaults. All values
 * are compile-time constants except KEYWORD_MAP, a lookup table whose entries the static
 * initialiser adds once when the class loads. No method lives here, so behaviour comes only from
 * the places that compare metadata strings against these values.
 */
package com.pelvovex.service.watchDogs.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * mysql字段元数据常量(mysql,gms)
 */
public class MysqlColumnMetaDataConstant {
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
     * All names in this block are lower case; a lookup that uses equals will miss DOUBLE or
     * Decimal unless the input is lower-cased first.
     */
    public static final String DATA_TYPE_DOUBLE = "double";
    public static final String DATA_TYPE_DECIMAL = "decimal";
    public static final String DATA_TYPE_INTEGER = "integer";
    public static final String DATA_TYPE_BIGINT = "bigint";
    public static final String DATA_TYPE_TINYINT = "tinyint";
    public static final String DATA_TYPE_NUMERIC = "numeric";
    public static final String DATA_TYPE_REAL = "real";
    public static final String DOUBLE_PRECISION = "double precision";
    public static final String DATA_TYPE_SMALL_SERIAL = "smallserial";
    public static final String DATA_TYPE_SERIAL = "serial";
    public static final String DATA_TYPE_BIG_SERIAL = "bigserial";
    public static final String DATA_TYPE_MONEY = "money";
    /**
     * mediumint, integer, bigint and tinyint all contain int, so any contains("int") check treats
     * them alike; only exact equality separates them.
     */
    public static final String DATA_TYPE_MEDIUMINT = "mediumint";
    public static final String DATA_TYPE_BYTE = "byte";
    /**
     * The three-letter int is the shortest numeric name here and the most likely to match by
     * accident under a substring test.
     */
    public static final String DATA_TYPE_INT = "int";

    /**
     * 日期类型
     */
    public static final String DATA_TYPE_TIMESTAMP = "timestamp";
    /**
     * A trailing fragment rather than a complete type; it appears inside both TIME_WITH_TIME_ZONE
     * and TIMESTAMP_WITH_TIME_ZONE, so endsWith or contains with it catches both.
     */
    public static final String DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE = "with time zone";
    public static final String DATA_TYPE_DATETIME = "datetime";
    public static final String DATA_TYPE_DATE = "date";
    public static final String DATETIME_WITH_TIME_ZONE = "datetime with time zone";
    public static final String DATA_TYPE_TIME = "time";
    public static final String TIME_WITHOUT_TIME_ZONE = "time without time zone";
    public static final String TIME_WITH_TIME_ZONE = "time with time zone";
    /**
     * timestamp without time zone begins with timestamp and also contains time, so startsWith
     * tests against DATA_TYPE_TIMESTAMP or DATA_TYPE_TIME both succeed on it.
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
     * varchar, character and nchar each contain char, so a substring check must test the longer
     * names first to tell them apart.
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
     * These ints are type codes, not names; comparing them with the surrounding string constants
     * is never true, so they are only useful against an int code.
     */
    public final static int DATA_TYPE_CLOB_NUM = 2005;
    public final static String DATA_TYPE_BLOB = "blob";
    public final static int DATA_TYPE_BLOB_NUM = 2004;
    /**
     * Both of these codes are below zero; a check that assumes type codes are positive would
     * reject them.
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
     * The schema-prefixed spelling of interval; as a different string from DATA_TYPE_INTERVAL it
     * needs its own comparison.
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
     * decimal starts with dec, so a prefix test on this constant matches both names; equals keeps
     * them separate.
     */
    public final static String DATA_TYPE_DEC = "dec";
    public static final String DATA_TYPE_JSON = "json";
    public static final String DATA_TYPE_MEDIUMBLOB = "mediumblob";
    public static final String DATA_TYPE_LONGBLOB = "longblob";
    public static final String DATA_TYPE_DBCLOB = "dbclob";
    public static final String DATA_TYPE_SMALLINT = "smallint";
    public static final String DATA_TYPE_BINARY = "binary";
    public static final String DATA_TYPE_VARBINARY = "varbinary";
    public static final String DATA_TYPE_TINYBLOB = "tinyblob";
    public static final String DATA_TYPE_NCLOB = "nclob";
    /**
     * Same string as DATA_TYPE_NUMERIC, so both compare equal and either can replace the other.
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
     * These two values are upper case, unlike the type names above, so they match YES and NO
     * exactly under equals.
     */
    public static final String IS_NULL_ABLE_NO = "NO";

    /**
     * 时间类型的默认值
     */
    public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
    public static final String CURRENT_TIMESTAMP_BRACKET = "CURRENT_TIMESTAMP()";
    /**
     * An SQL expression, not a keyword: current_timestamp joined with a quoted offset by the
     * concatenation operator, matched as one complete string.
     */
    public static final String CURRENT_TIMESTAMP_AND_ZONE = "current_timestamp||'+00.00'";
    /**
     * The space-separated spellings differ from the underscore ones by one character, so CURRENT
     * TIME and CURRENT_TIME are never equal.
     */
    public static final String CURRENT_TIMESTAMP_DB2 = "CURRENT TIMESTAMP";
    /**
     * Same text as CURRENT_TIMESTAMP; the two constants are equal strings and share one entry in
     * KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_XUGU = "CURRENT_TIMESTAMP";
    public static final String CURRENT_DATE = "CURRENT_DATE";
    public static final String CURRENT_DATE_BRACKET = "CURRENT_DATE()";
    public static final String CURRENT_TIME_DB2 = "CURRENT TIME";
    public static final String CURRENT_TIME = "CURRENT_TIME";
    public static final String CURRENT_TIME_BRACKET = "CURRENT_TIME()";
    public static final String CURRENT_DATE_DB2 = "CURRENT DATE";
    public static final String CURRENT_DATETIME = "CURRENT_DATETIME";
    public static final String CURRENT_DATETIME_BRACKET = "CURRENT_DATETIME()";
    /**
     * SYSDATE, CURRENT_TIME() and the space-separated forms are not keys of KEYWORD_MAP, so a get
     * with any of them returns null.
     */
    public static final String SYSDATE = "SYSDATE";
    public static final String CURRENT_NOW = "NOW()";

    /**
     * NULL as a string, which is not the Java null; a default value whose text is NULL matches
     * this under equals.
     */
    public static final String STRING_NULL = "NULL";
    public static final String STRING_EMPTY = "''";

    /******************** 关键词集合 **********************/

    public static final Map<String, String> KEYWORD_MAP = new HashMap<String, String>();

    static {
        // The static initialiser runs once when the class loads, before KEYWORD_MAP can be read,
        // and maps every key to itself, so a non-null lookup simply returns the keyword that was
        // passed in.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_BRACKET, CURRENT_TIMESTAMP_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_AND_ZONE, CURRENT_TIMESTAMP_AND_ZONE);
        // This key equals CURRENT_TIMESTAMP, already present, so the put replaces it with the same
        // value; the map holds nine entries after the block, not ten.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_XUGU, CURRENT_TIMESTAMP);
        KEYWORD_MAP.put(CURRENT_DATE, CURRENT_DATE);
        KEYWORD_MAP.put(CURRENT_DATE_BRACKET, CURRENT_DATE_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIME, CURRENT_TIME);
        KEYWORD_MAP.put(CURRENT_DATETIME, CURRENT_DATETIME);
        KEYWORD_MAP.put(CURRENT_DATETIME_BRACKET, CURRENT_DATETIME_BRACKET);
        KEYWORD_MAP.put(CURRENT_NOW, CURRENT_NOW);
    }
}
