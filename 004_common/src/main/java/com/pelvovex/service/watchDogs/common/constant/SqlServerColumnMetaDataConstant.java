/*
 * Holds the string literals and integer codes used to recognize column data types and column
 * default values across several database dialects, plus a lookup of time-related default keywords.
 * Every member is a public static final constant with no behavior, so callers compare their own
 * metadata text against these values. The only runtime work is the static block, which fills
 * KEYWORD_MAP once when the class is first loaded. Type names are stored in lowercase and most
 * default keywords in upper case, so an exact String comparison against them only succeeds for
 * text in the same case.
 */
package com.pelvovex.service.watchDogs.common.constant;

import java.util.HashMap;
import java.util.Map;

public class SqlServerColumnMetaDataConstant {
    /**
     * SqlServer字段类型：varchar
     */
    public static final String DATA_TYPE_VARCHAR = "varchar";

    public static final String DATA_TYPE_VARBINARY = "varbinary";
    public static final String DATA_TYPE_NVARCHAR = "nvarchar";
    /**
     * SqlServer字段类型：tinytext
     */
    public static final String DATA_TYPE_TINYTEXT = "tinytext";
    public static final String DATA_TYPE_TINYINT = "tinyint";
    /**
     * SqlServer字段类型：byte
     */
    public static final String DATA_TYPE_BYTE = "byte";
    public static final String DATA_TYPE_TINYBLOB = "tinyblob";
    public static final String DATA_TYPE_TIMESTAMP = "timestamp";
    /**
     * Only a suffix, not a complete type name: it can be found inside a longer string such as the
     * value of TIMESTAMP_WITH_TIME_ZONE, but it never equals a full type name.
     */
    public static final String DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE = "with time zone";
    public static final String DATA_TYPE_TIME = "time";

    public static final String DATA_TYPE_TEXT = "text";
    public static final String DATETIME_OFFSET = "datetimeoffset";
    public static final String DATA_TYPE_NTEXT = "ntext";
    public static final String DATA_TYPE_CLOB = "clob";
    /**
     * Integer type codes are compared numerically, so unlike the string constants they do not
     * depend on the casing or spelling of a type name.
     */
    public static final int DATA_TYPE_CLOB_NUM = 2005;
    public static final int DATA_TYPE_BLOB_NUM = 2004;
    public static final int DATA_TYPE_TIMESTAMP_NUM = -2;

    public static final int DATA_TYPE_XML_NUM = -16;

    /**
     * Mysql 字段类型：编号为-4的blob类型
     */
    public static final int DATA_TYPE_MYSQL_BLOB_NUM = -4;

    public static final String DATA_TYPE_BIT = "bit";
    public static final int DATA_TYPE_BIT_NUM = -7;

    /**
     * DB2字段类型：双字节长对象列的数据类型。
     */
    public static final String DATA_TYPE_DBCLOB = "dbclob";

    /**
     * DB2字段类型：双字节固定长度字符串或UCS-2图形字符串数据类型。
     */
    public static final String DATA_TYPE_GRAPHIC = "graphic";

    public static final String DATA_TYPE_SMALLINT = "smallint";

    public static final String SMALL_MONEY = "smallmoney";

    public static final String DATA_TYPE_MEDIUMTEXT = "mediumtext";

    public static final String DATA_TYPE_MEDIUMINT = "mediumint";

    public static final String DATA_TYPE_MEDIUMBLOB = "mediumblob";

    public static final String DATA_TYPE_LONGTEXT = "longtext";

    public static final String DATA_TYPE_LONGBLOB = "longblob";

    public static final String DATA_TYPE_JSON = "json";

    /**
     * A substring test for int also matches tinyint, smallint, bigint, integer and even point, so
     * only an equality check singles out this exact type.
     */
    public static final String DATA_TYPE_INT = "int";

    public static final String DATA_TYPE_FLOAT = "float";

    public static final String DATA_TYPE_DOUBLE = "double";

    public static final String DATA_TYPE_DECIMAL = "decimal";

    /**
     * Because decimal starts with dec, a prefix or substring test for this constant matches both
     * names.
     */
    public static final String DATA_TYPE_DEC = "dec";

    /**
     * Holds the same text as DATA_TYPE_NUMERIC further down, so either constant matches the same
     * type name.
     */
    public static final String DATA_TYPE_NUMEIRC = "numeric";

    public static final String DATA_TYPE_DATETIME = "datetime";

    /**
     * SqlServer 字段类型：datetime2
     */
    public static final String DATA_TYPE_DATETIME2 = "datetime2";

    /**
     * DB2 NULL
     */
    public static final String STRING_NULL = "NULL";

    public static final String SMALL_DATETIME = "smalldatetime";

    /**
     * 数据源为 SqlServer 并且字段类型为 datetime
     */
    public static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    /**
     * Stored in lowercase with its parentheses, like getutcdate() below, so it only matches
     * default text written in exactly that form.
     */
    public static final String SUSER_SNAME = "suser_sname()";

    /**
     * The bracketed and bare forms are separate constants because exact matching treats
     * CURRENT_TIMESTAMP and CURRENT_TIMESTAMP() as different strings, and both are registered in
     * KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_BRACKET = "CURRENT_TIMESTAMP()";

    /**
     * A whole default expression rather than a single keyword, joining a fixed offset suffix onto
     * current_timestamp with the || operator, kept as one string so it is matched as a unit.
     */
    public static final String CURRENT_TIMESTAMP_AND_ZONE = "current_timestamp||'+00.00'";

    /**
     * This form separates the words with a space, so it never equals CURRENT_TIMESTAMP, and none
     * of the space-separated forms is put into KEYWORD_MAP.
     */
    public static final String CURRENT_TIMESTAMP_DB2 = "CURRENT TIMESTAMP";
    /**
     * XUGU 自定义Function
     */
    public static final String CURRENT_TIMESTAMP_XUGU = "CURRENT_TIMESTAMP";
    /**
     * 数据源为 SqlServer 并且字段类型为 date
     */
    public static final String CURRENT_DATE = "CURRENT_DATE";
    public static final String CURRENT_DATE_BRACKET = "CURRENT_DATE()";
    public static final String CURRENT_TIME_DB2 = "CURRENT TIME";
    public static final String CURRENT_TIME = "CURRENT_TIME";
    /**
     * Unlike the bracketed date and timestamp forms, this one is not added to KEYWORD_MAP, so a
     * lookup of CURRENT_TIME() there returns null.
     */
    public static final String CURRENT_TIME_BRACKET = "CURRENT_TIME()";
    public static final String CURRENT_DATE_DB2 = "CURRENT DATE";
    /**
     * 数据源为 SqlServer 并且字段类型为 default
     */
    public static final String CURRENT_DATETIME = "CURRENT_DATETIME";
    public static final String CURRENT_NOW = "NOW()";
    public static final String CURRENT_DATETIME_BRACKET = "CURRENT_DATETIME()"; // MySql 自定义Function 动态获取时间
    /**
     * CURRENT_USER, SYSDATE and getutcdate() are not registered in KEYWORD_MAP, so they can only
     * be recognized through their own constants.
     */
    public static final String CURRENT_USER = "CURRENT_USER";
    public static final String SYSDATE = "SYSDATE";
    public static final String GETUTCDATE = "getutcdate()";



    /**
     * 数据源为 SqlServer 并且字段类型为 SQLSERVER 默认函数 NULL
     */
    public static final String SQLSERVER_STRING_NULL = "(NULL)";

    /**
     * 数据源为 SqlServer 并且字段类型为 SQLSERVER 默认函数 ''
     */
    public static final String STRING_EMPTY = "''";

    /**
     * 字段类型：date
     */
    public static final String DATA_TYPE_DATE = "date";

    /**
     * A substring test for char also matches varchar, nchar and character, so it must come after
     * those checks or use equality.
     */
    public static final String DATA_TYPE_CHAR = "char";

    public static final String DATA_TYPE_BLOB = "blob";
    /**
     * 数据源为 SqlServer 并且字段类型为 sysdatetime()
     */
    public static final String DATA_TYPE_SYSDATETIME = "sysdatetime()";

    /**
     * 数据源为 SqlServer 并且字段类型为 getdate()
     */
    public static final String DATA_TYPE_GETDATE = "getdate()";

    public static final String DATA_TYPE_LONGN_VARCHAR = "long_ncharacter";

    public static final String DATA_TYPE_BINARY = "binary";

    public static final String DATA_TYPE_BIGINT = "bigint";

    public static final String DATA_TYPE_ENUM = "enum";
	
    public static final String DATA_TYPE_YEAR = "year";

    public static final String DATA_TYPE_SET = "set";

   public static final String DATA_TYPE_GUID = "guid";
   
    /**
     * PostgreSQL
     */
    public static final String DATA_TYPE_POINT = "point";
    public static final String DATA_TYPE_LINE = "line";
    public static final String DATA_TYPE_LSEQ = "lseg";
    public static final String DATA_TYPE_BOX = "box";
    public static final String DATA_TYPE_PATH = "path";

    public static final String DATA_TYPE_POLYGON = "polygon";

    public static final String DATA_TYPE_CIRCLE = "circle";

    /**
     * Upper-case answers matching the YES and NO strings that JDBC column metadata reports for
     * nullability; an empty string, which JDBC uses when nullability is unknown, equals neither.
     */
    public static final String IS_NULL_ABLE_YES = "YES";
    public static final String IS_NULL_ABLE_NO = "NO";

    /**
     * MySql主键标识
     */
    public static final String PRIMARY = "PRIMARY";

    /**
     * PostgreSQL
     */
    public static final String DATA_TYPE_BOOLEAN = "boolean";
    public static final String DATA_TYPE_BYTEA ="bytea";
	/**
	 * PostgreSQL
	 */
    public static final String DATA_TYPE_UUID ="uuid";
    public static final String UNIQUEIDENTIFIER ="uniqueidentifier";
    /**
     * A two-word name: a contains or startsWith check for DATA_TYPE_DOUBLE also matches it, while
     * equals does not.
     */
    public static final String DOUBLE_PRECISION ="double precision";
    public static final String DATA_TYPE_INTEGER ="integer";

    /**
     * Gauss 时间 interval
     */
    public static final String DATA_TYPE_INTERVAL ="interval";
    /**
     * 羲和 interval
     */
    public static final String DATA_TYPE_INTERVAL_KB ="pg_catalog.interval";
    /**
     * Both end in interval, so a contains or endsWith test for DATA_TYPE_INTERVAL matches them as
     * well as the pg_catalog-qualified form.
     */
    public static final String DATA_TYPE_YMINTERVAL ="yminterval";
    public static final String DATA_TYPE_DSINTERVAL ="dsinterval";
    public static final String DATA_TYPE_NUMERIC ="numeric";
    public static final String DATA_TYPE_REAL = "real";

    public static final String DATETIME_WITH_TIME_ZONE = "datetime with time zone";
    public static final String TIME_WITHOUT_TIME_ZONE = "time without time zone";
    public static final String TIME_WITH_TIME_ZONE = "time with time zone";
    /**
     * Does not contain the suffix held in DATA_TYPE_TIMESTAMP_WITH_TIME_ZONE, because in without
     * time zone the word with is followed by out rather than a space and time.
     */
    public static final String TIMESTAMP_WITHOUT_TIME_ZONE ="timestamp without time zone";
    public static final String TIMESTAMP_WITH_TIME_ZONE ="timestamp with time zone";
    /**
     * Also lacks that suffix, because local sits between with and time.
     */
    public static final String TIMESTAMP_WITH_LOCAL_TIME_ZONE ="timestamp with local time zone";

    public static final String CHARACTER_VARYING = "character varying";
    public static final String DATA_TYPE_CHARACTER = "character";
    public static final String DATA_TYPE_BIT_VARYING = "bit varying";
    public static final String DATA_TYPE_SMALL_SERIAL = "smallserial";
    public static final String DATA_TYPE_SERIAL = "serial";
    public static final String DATA_TYPE_BIG_SERIAL = "bigserial";
    public static final String DATA_TYPE_XML = "xml";
    public static final String DATA_TYPE_MONEY = "money";
    /**
     * gaussdb ddl 特指类型
     */
    public static final String DATA_TYPE_USER_DEFINED = "user-defined";
    public static final String DATA_TYPE_NVARCHAR2 = "nvarchar2";
    public static final String DATA_TYPE_VARCHAR2 = "varchar2";
    public static final String DATA_TYPE_VARGRAPHIC = "vargraphic";
    public static final String DATA_TYPE_NCHAR = "nchar";
    public static final String DATA_TYPE_NUMBER = "number";

    public static final String DATA_TYPE_BINARY_FLOAT = "binary_float";
    public static final String DATA_TYPE_BINARY_DOUBLE = "binary_double";
    public static final String DATA_TYPE_RAW = "raw";
    public static final String DATA_TYPE_LONG_RAW = "long raw";
    public static final String DATA_TYPE_IMAGE = "image";

    /**
     * SqlServer 数据类型
     */
    public static final String DATA_TYPE_LONG_VARCHAR = "longvarchar";

    public static final String DATA_TYPE_ROWID = "rowid";
    public static final String DATA_TYPE_NCLOB = "nclob";
    public static final String DATA_TYPE_BFILE = "bfile";
    /**
     * MySql 特殊数据类型
     */
    public static final String DATA_TYPE_GEOMETRY = "geometry";
    public static final String DATA_TYPE_GEOGRAPHY = "geography";

    public static final String INDEX_TYPE_NORMAL = "normal";
    public static final String INDEX_TYPE_BITMAP = "bitmap";



    /**
     * Informix 数据库 数据类型映射
     */
    public static final String DATA_TYPE_MIDDLEINT = "middleint";
    public static final String DATA_TYPE_INT3 = "int3";
    public static final String DATA_TYPE_INT1 = "int1";
    public static final String DATA_TYPE_INT4 = "int4";
    public static final String DATA_TYPE_INT2 = "int2";
    public static final String DATA_TYPE_INT8 = "int8";
    public static final String DATA_TYPE_FIXED = "fixed";
    public static final String DATA_TYPE_FLOAT4 = "float4";
    public static final String DATA_TYPE_FLOAT8 = "float8";
    public static final String DATA_TYPE_BPCHAR = "bpchar";



    /**
     * 特殊类型
     */
    public static final String DATA_TYPE_LINESTRING = "linestring";
    public static final String DATA_TYPE_MULTIPOINT = "multipoint";
    /**
     * multilinestring contains linestring and multipoint contains point, so substring matching
     * must test the multi forms first.
     */
    public static final String DATA_TYPE_MULTILINESTRING = "multilinestring";
    public static final String DATA_TYPE_MULTIPOLYGON = "multipolygon";
    public static final String DATA_TYPE_GEOMETRYCOLLECTION = "geometrycollection";

    /**
     * Each key maps to itself, so the map works as a membership test: containsKey tells whether a
     * default value's text is one of the registered time keywords, and get returns that same text
     * or null when absent. HashMap keys match exactly, so CURRENT_TIMESTAMP is found but
     * current_timestamp is not.
     */
    public static final Map<String ,String> KEYWORD_MAP = new HashMap<>();
    static {
        KEYWORD_MAP.put(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_BRACKET,CURRENT_TIMESTAMP_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_AND_ZONE,CURRENT_TIMESTAMP_AND_ZONE);
        // CURRENT_TIMESTAMP_XUGU holds the same text as CURRENT_TIMESTAMP, so this put replaces
        // the first entry with an identical value, leaving ten puts but nine keys.
        KEYWORD_MAP.put(CURRENT_TIMESTAMP_XUGU,CURRENT_TIMESTAMP);
        KEYWORD_MAP.put(CURRENT_DATE,CURRENT_DATE);
        KEYWORD_MAP.put(CURRENT_DATE_BRACKET,CURRENT_DATE_BRACKET);
        KEYWORD_MAP.put(CURRENT_TIME,CURRENT_TIME);
        KEYWORD_MAP.put(CURRENT_DATETIME,CURRENT_DATETIME);
        KEYWORD_MAP.put(CURRENT_DATETIME_BRACKET,CURRENT_DATETIME_BRACKET);
        KEYWORD_MAP.put(CURRENT_NOW,CURRENT_NOW);
    }
}
