/*
 * Defines column type names, default-value keywords, nullability flags, index kinds and JDBC type
 * codes as public static fields for other classes to read. The type names are mostly lowercase,
 * while the time-function keywords are uppercase. Comparisons against them are therefore only as
 * case-exact as the text the caller passes. A static initializer fills KEYWORD_MAP once, at class
 * load, with the function-style default expressions, each mapped to itself. A single get both
 * tests membership and returns the canonical text.
 */
package com.pelvovex.service.watchDogs.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, so there is no per-instance state and fields are read through the class
 * name.
 */
public class ColumnMetaDataConstant {

    /**
     * Type names are lowercase, so String.equals is case-sensitive against them:
     * "VARCHAR".equals(DATA_TYPE_VARCHAR) is false unless the caller lowercases first.
     */
    public static final String DATA_TYPE_VARCHAR = "varchar";

    public static final String DATA_TYPE_VARBINARY = "varbinary";

    public static final String DATA_TYPE_TINYTEXT = "tinytext";

    public static final String DATA_TYPE_TINYINT = "tinyint";

    public static final String DATA_TYPE_NAME = "name";

    public static final String DATA_TYPE_BYTE = "byte";

    public static final String DATA_TYPE_TINYBLOB = "tinyblob";

    public static final String DATA_TYPE_TIMESTAMP = "timestamp";

    /**
     * Not a full type name but the trailing phrase of TIME_WITH_TIME_ZONE,
     * TIMESTAMP_WITH_TIME_ZONE and DATETIME_WITH_TIME_ZONE, so it matches those only through a
     * substring test such as contains, never through equals.
     */
    public static final String DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE = "with time zone";

    public static final String DATA_TYPE_TIME = "time";

    public static final String DATA_TYPE_TEXT = "text";

    public static final String DATA_TYPE_NTEXT = "ntext";

    public static final String DATA_TYPE_CLOB = "clob";

    public static final String DATA_TYPE_LONG = "long";

    /**
     * Equals java.sql.Types.CLOB (2005), a JDBC type code, unlike the vendor type-name strings
     * around it.
     */
    public static final int DATA_TYPE_CLOB_NUM = 2005;

    /**
     * Equals java.sql.Types.ARRAY (2003); the text form of the same kind is DATA_TYPE_ARRAY.
     */
    public static final int DATA_TYPE_ARRAY_NUM = 2003;

    /**
     * Equals java.sql.Types.BLOB (2004).
     */
    public static final int DATA_TYPE_BLOB_NUM = 2004;

    /**
     * Equals java.sql.Types.BINARY (-2); negative codes are valid JDBC type codes, so a sign check
     * cannot separate them from errors.
     */
    public static final int DATA_TYPE_PG_BLOB_NUM = -2;

    /**
     * Equals java.sql.Types.LONGVARBINARY (-4).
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

    public static final String DATA_TYPE_JSONB = "jsonb";

    public static final String DATA_TYPE_INT = "int";

    public static final String DATA_TYPE_FLOAT = "float";

    public static final String DATA_TYPE_DOUBLE = "double";

    public static final String DATA_TYPE_DECIMAL = "decimal";

    public static final String DATA_TYPE_DEC = "dec";

    /**
     * Holds the same text as DATA_TYPE_NUMERIC, so a check against either field behaves
     * identically.
     */
    public static final String DATA_TYPE_NUMEIRC = "numeric";

    public static final String DATA_TYPE_DATETIME = "datetime";

    /**
     * 时间类型带括号
     */
    public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    /**
     * The bracketed call form is a separate string: "CURRENT_TIMESTAMP()" does not equal
     * CURRENT_TIMESTAMP, which is why both forms are registered in KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_BRACKET = "CURRENT_TIMESTAMP()";

    /**
     * A whole SQL expression rather than a keyword: current_timestamp joined by the || operator to
     * the literal '+00.00'. Being lowercase, it matches only text written in exactly that case.
     */
    public static final String CURRENT_TIMESTAMP_AND_ZONE = "current_timestamp||'+00.00'";

    /**
     * Space-separated instead of underscored, like CURRENT_TIME_DB2 and CURRENT_DATE_DB2; none of
     * these three is put into KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_DB2 = "CURRENT TIMESTAMP";

    /**
     * Same text as CURRENT_TIMESTAMP, so the two names are interchangeable in comparisons and
     * share one KEYWORD_MAP key.
     */
    public static final String CURRENT_TIMESTAMP_XUGU = "CURRENT_TIMESTAMP";

    public static final String CURRENT_DATE = "CURRENT_DATE";

    public static final String CURRENT_DATE_BRACKET = "CURRENT_DATE()";

    public static final String CURRENT_TIME_DB2 = "CURRENT TIME";

    public static final String CURRENT_TIME = "CURRENT_TIME";

    /**
     * Unlike the other bracketed forms, CURRENT_TIME() is never registered in KEYWORD_MAP, so
     * KEYWORD_MAP.get on it returns null.
     */
    public static final String CURRENT_TIME_BRACKET = "CURRENT_TIME()";

    public static final String CURRENT_DATE_DB2 = "CURRENT DATE";

    public static final String CURRENT_DATETIME = "CURRENT_DATETIME";

    public static final String CURRENT_DATETIME_BRACKET = "CURRENT_DATETIME()";

    /**
     * SYSDATE is also left out of KEYWORD_MAP.
     */
    public static final String SYSDATE = "SYSDATE";

    /**
     * Only the bracketed NOW() spelling exists here; a bare NOW does not equal it.
     */
    public static final String CURRENT_NOW = "NOW()";

    /**
     * The uppercase text NULL, compared as a string; it is distinct from a Java null reference.
     */
    public static final String STRING_NULL = "NULL";

    public static final String STRING_EMPTY = "''";

    public static final String DATA_TYPE_DATE = "date";

    public static final String DATA_TYPE_CHAR = "char";

    public static final String DATA_TYPE_BLOB = "blob";

    public static final String DATA_TYPE_BIT = "bit";

    public static final String DATA_TYPE_VARBIT = "varbit";

    /**
     * Same text as DATA_TYPE_BIT_VARYING further down, so either field matches "bit varying".
     */
    public static final String DATA_TYPE_BITVARYING = "bit varying";

    public static final String DATA_TYPE_BINARY = "binary";

    public static final String DATA_TYPE_BIGINT = "bigint";

    public static final String DATA_TYPE_ENUM = "enum";

    public static final String DATA_TYPE_YEAR = "year";

    public static final String DATA_TYPE_SET = "set";

    public static final String DATA_TYPE_GUID = "guid";

    public static final String DATA_TYPE_ARRAY = "array";

    public static final String DATA_TYPE_POINT = "point";

    public static final String DATA_TYPE_LINE = "line";

    public static final String DATA_TYPE_LSEQ = "lseg";

    public static final String DATA_TYPE_BOX = "box";

    public static final String DATA_TYPE_PATH = "path";

    public static final String DATA_TYPE_POLYGON = "polygon";

    public static final String DATA_TYPE_CIRCLE = "circle";

    /**
     * Matches the uppercase "YES"/"NO" values JDBC DatabaseMetaData.getColumns reports in
     * IS_NULLABLE; an exact equals needs that case.
     */
    public static final String IS_NULL_ABLE_YES = "YES";

    public static final String IS_NULL_ABLE_NO = "NO";

    public static final String PRIMARY = "PRIMARY";

    public static final String DATA_TYPE_BOOLEAN = "boolean";

    public static final String DATA_TYPE_BYTEA = "bytea";

    public static final String DATA_TYPE_UUID = "uuid";

    /**
     * A two-word name with the space included; it does not equal DATA_TYPE_DOUBLE, and a
     * startsWith("double") test would match both.
     */
    public static final String DOUBLE_PRECISION = "double precision";

    public static final String DATA_TYPE_INTEGER = "integer";

    public static final String DATA_TYPE_INTERVAL = "interval";

    /**
     * Full interval names with their qualifier; an equals check against DATA_TYPE_INTERVAL does
     * not match these.
     */
    public static final String DATA_TYPE_INTERVAL_YEAR_TO_MONTH = "interval year to month";

    public static final String DATA_TYPE_INTERVAL_DAY_TO_SECOND = "interval day to second";

    /**
     * Schema-qualified spelling with the pg_catalog prefix, so it differs from DATA_TYPE_INTERVAL
     * under equals.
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
     * "timestamp with local time zone" does not contain DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE's
     * phrase, because "local" sits between "with" and "time zone". "without time zone" does not
     * contain it either.
     */
    public static final String TIMESTAMP_WITH_LOCAL_TIME_ZONE = "timestamp with local time zone";

    /**
     * A two-word name; it differs from DATA_TYPE_VARCHAR under equals.
     */
    public static final String CHARACTER_VARYING = "character varying";
    public static final String DATA_TYPE_JSONPATH = "jsonpath";

    public static final String DATA_TYPE_CHARACTER = "character";

    public static final String DATA_TYPE_BIT_VARYING = "bit varying";

    // PG Pro-MTK特有的自增类型
    public static final String DATA_TYPE_SMALL_SERIAL = "smallserial";
    /**
     * Serial names are kept as plain type text; nothing in this class links them to the integer
     * types they share names with.
     */
    public static final String DATA_TYPE_SERIAL = "serial";
    public static final String DATA_TYPE_BIG_SERIAL = "bigserial";


    public static final String DATA_TYPE_XML = "xml";

    // nexentadb类型，
    public static final String DATA_TYPE_XMLTYPE = "xmltype";

    public static final String DATA_TYPE_MONEY = "money";

    /**
     * Lowercase and hyphenated, so it matches only text in exactly this form.
     */
    public static final String DATA_TYPE_USER_DEFINED = "user-defined";

    public static final String DATA_TYPE_INT4RANGE = "int4range";
    public static final String DATA_TYPE_INT8RANGE = "int8range";
    public static final String DATA_TYPE_NUMRANGE = "numrange";
    public static final String DATA_TYPE_DATERANGE = "daterange";
    public static final String DATA_TYPE_TSRANGE = "tsrange";
    public static final String DATA_TYPE_TSTZRANGE = "tstzrange";


    public static final String DATA_TYPE_INT4MULTRANGE = "int4multirange";
    public static final String DATA_TYPE_INT8MULTRANGE = "int8multirange";
    public static final String DATA_TYPE_NUMMULTRANGE = "nummultirange";
    public static final String DATA_TYPE_DATEMULTRANGE = "datemultirange";
    public static final String DATA_TYPE_TSMULTRANGE = "tsmultirange";
    public static final String DATA_TYPE_TSTZMULTRANGE = "tstzmultirange";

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
     * Two words with a space, while DATA_TYPE_LONG_VARCHAR below is one word with none.
     */
    public static final String DATA_TYPE_LONG_RAW = "long raw";

    public static final String DATA_TYPE_IMAGE = "image";
    public static final String DATA_TYPE_LONG_VARCHAR = "longvarchar";
    public static final String DATA_TYPE_ROWID = "rowid";
    public static final String DATA_TYPE_UROWID = "urowid";

    public static final String DATA_TYPE_NCLOB = "nclob";

    public static final String DATA_TYPE_BFILE = "bfile";

    // MySQL GIS相关数据类型
    public static final String DATA_TYPE_GEOMETRY = "geometry";
    public static final String DATA_TYPE_GEOGRAPHY = "geography";

    // 索引信息相关常量
    public static final String INDEX_TYPE_NORMAL = "normal";

    /**
     * Index kinds share the lowercase style of the type names, so the same case rule applies.
     */
    public static final String INDEX_TYPE_BITMAP = "bitmap";

    // mysql数据库相关新增常量
    public static final String DATA_TYPE_MIDDLEINT = "middleint";
    public static final String DATA_TYPE_INT3 = "int3";
    public static final String DATA_TYPE_INT1 = "int1";
    public static final String DATA_TYPE_INT4 = "int4";
    public static final String DATA_TYPE_INT2 = "int2";
    /**
     * The int1 to int8 spellings are separate strings from int, smallint and bigint; equals on one
     * never matches another.
     */
    public static final String DATA_TYPE_INT8 = "int8";
    public static final String DATA_TYPE_OID = "oid";
    public static final String DATA_TYPE_XID = "xid";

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

    // MySQL 默认值 '0000-00-00' 和 '0000-00-00 00:00:00'任务参数配置默认值
    public static final String DATE_SPECIAL_YMD = "0000-00-00";
    /**
     * Month and day 0 are out of range for java.time, so LocalDateTime.parse rejects this text; it
     * works only as a string to compare against.
     */
    public static final String DATE_SPECIAL_YMDHMS = "0000-00-00 00:00:00";

    /**
     * Shared, mutable HashMap whose only entries come from the static block below, added once when
     * the class loads. Keys equal values, so get(s) returns s for a registered keyword and null
     * otherwise; because keys compare with String.equals, the test is case-sensitive.
     */
    public static final Map<String, String> KEYWORD_MAP = new HashMap<>();

    static {
        // 符合关键字
        KEYWORD_MAP.put(CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
        // Registering both the bare and the bracketed spelling means "CURRENT_TIMESTAMP" and
        // "CURRENT_TIMESTAMP()" are both found.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_BRACKET, CURRENT_TIMESTAMP_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_AND_ZONE, CURRENT_TIMESTAMP_AND_ZONE);
        // Same key as the first put, so this only replaces an identical value. The 10 puts in this
        // block leave 9 distinct keys.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_XUGU, CURRENT_TIMESTAMP_XUGU);

        // 时间

        KEYWORD_MAP.put(CURRENT_DATE, CURRENT_DATE);
        KEYWORD_MAP.put(CURRENT_DATE_BRACKET, CURRENT_DATE_BRACKET);

        // Only the bare CURRENT_TIME is registered; CURRENT_TIME() and "CURRENT TIME" stay absent.
        KEYWORD_MAP.put(CURRENT_TIME, CURRENT_TIME);

        KEYWORD_MAP.put(CURRENT_DATETIME, CURRENT_DATETIME);
        KEYWORD_MAP.put(CURRENT_DATETIME_BRACKET, CURRENT_DATETIME_BRACKET);

        // The last key; a lowercase now() would not be found, since HashMap lookups use
        // String.equals.
        KEYWORD_MAP.put(CURRENT_NOW, CURRENT_NOW);


    }
}
