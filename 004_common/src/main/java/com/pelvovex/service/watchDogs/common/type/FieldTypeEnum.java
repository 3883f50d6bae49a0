/*
 * Lists, for each database the enum names target, the column types a user can pick and the extra
 * inputs each type needs. Every nested enum has the same shape: a type string plus three Boolean
 * flags for whether a length, a precision and a scale must be entered, all set by literal
 * constructor arguments. The static methods at the end turn an enum's values into a List, so
 * callers get the constants in declaration order and read getName and the ask flags to decide
 * which inputs to request. The enums share no state, except that getGauss reuses the
 * PostgresqlFieldTypeEnum constants.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.Arrays;
import java.util.List;

/**
* 字段类型枚举
*
*/
public class FieldTypeEnum {
    /**
     * Mysql字段类型
     */
    public enum MysqlFieldTypeEnum {
        //type，askLength，askAccuracy，askScale

        BIGINT("bigint", false, true, false),
        /**
         * Constant names use underscores where the type string has spaces, so BIGINT_UNSIGNED
         * carries "bigint unsigned"; code that starts from a type string must compare against
         * getName rather than call valueOf on an uppercased string.
         */
        BIGINT_UNSIGNED("bigint unsigned", false, false, false),
        /**
         * In every constant of this file, askLength is never true together with askAccuracy or
         * askScale, so a type asks either for a length or for numeric inputs, never both.
         */
        BINARY("binary", true, false, false),
        BIT("bit", false, false, false),
        BLOB("blob", true, false, false),
        BOOL("bool", false, false, false),
        CHAR("char", true, false, false),
        DATE("date", false, false, false),
        DATETIME("datetime", false, false, false),
        /**
         * Here askScale is true only alongside askAccuracy, so a scale input always comes with a
         * precision input; DECIMAL and NUMERIC are the only constants in this enum that set both.
         */
        DECIMAL("decimal", false, true, true),
        DOUBLE("double", false, true, false),
        DOUBLE_PRECISION("double precision", false, true, false),
        ENUM("enum", false, false, false),
        FLOAT("float", false, true, false),
        INT("int", false, true, false),
        INT_UNSIGNED("int unsigned", false, false, false),
        INTEGER("integer", false, true, false),
        INTEGER_UNSIGNED("integer unsigned", false, false, false),
        LONG_VARBINARY("long varbinary", false, false, false),
        LONG_VARCHAR("long varchar", false, false, false),
        LONGBLOB("longblob", false, false, false),
        LONGTEXT("longtext", false, false, false),
        MEDIUMBLOB("mediumblob", false, false, false),
        MEDIUMINT("mediumint", false, true, false),
        /**
         * Constant names keep their mixed case, as in MEDIUMINT_unsigned and MEDIUMtext, and
         * Enum.valueOf is case-sensitive, so any code naming these constants by string must match
         * that spelling exactly.
         */
        MEDIUMINT_unsigned("mediumint unsigned", false, false, false),
        MEDIUMtext("mediumtext", false, false, false),
        NUMERIC("numeric", false, true, true),
        REAL("real", false, true, false),
        SET("set", false, false, false),
        SMALLINT("smallint", false, true, false),
        SMALLINT_UNSIGNED("smallint unsigned", false, false, false),
        TEXT("text", false, false, false),
        TIME("time", false, false, false),
        TIMESTAMP("timestamp", false, false, false),
        TINYBLOB("tinyblob", false, false, false),
        TINYINT("tinyint", false, true, false),
        TINYINT_UNSIGNED("tinyint unsigned", false, false, false),
        TINYTEXT("tinytext", false, false, false),
        VARBINARY("varbinary", true, false, false),
        VARCHAR("varchar", true, false, false),
        YEAR("year", false, false, false),
        /**
         * JSON comes after YEAR, so the list from getMysql ends with it even though the other
         * entries run roughly alphabetically.
         */
        JSON("json", false, false, false);

        /**
         * Each constant passes literal true or false, so none of the Boolean fields is ever null
         * and unboxing a getter's result cannot throw.
         */
        MysqlFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        /**
         * Returns the lowercase type string, which may contain spaces; it is the value to display
         * or match, and it differs from the constant's name().
         */
        public String getName() {
            return this.name;
        }

        /**
         * True only for BINARY, BLOB, CHAR, VARBINARY and VARCHAR in this enum.
         */
        public Boolean getAskLength() {
            return this.askLength;
        }

        /**
         * True for the signed numeric types, for example INT, FLOAT and DECIMAL, and false for
         * every unsigned variant, so INT asks for a precision while INT_UNSIGNED asks for nothing.
         */
        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        /**
         * True only for DECIMAL and NUMERIC, both of which also return true from getAskAccuracy.
         */
        public Boolean getAskScale() {
            return this.askScale;
        }

    }


    /**
     * Postgresql字段类型
     */
    public enum PostgresqlFieldTypeEnum {
        /**
         * getGauss also returns these constants, so adding, removing or reordering an entry here
         * changes both the getPostgresql list and the getGauss list.
         */
        ARRAY("array", false, false, false),

        BOOLEAN("boolean", false, false, false),

        BOX("box", false, false, false),
        BIGINT("bigint", false, true, false),
        BYTEA("bytea", false, false, false),
        CHAR("char", true, false, false),
        DATE("date", false, false, false),
        DOUBLE_PRECISION("double precision", false, true, false),
        /**
         * DECIMAL and NUMERIC are the only constants here that ask for both precision and scale,
         * and CHAR and VARCHAR are the only ones that ask for a length.
         */
        DECIMAL("decimal", false, true, true),
        ENUM("enum", false, false, false),
        INT("int", false, true, false),
        INTEGER("integer", false, true, false),
        INET("inet", false, false, false),
        JSON("json", false, false, false),
        JSONB("jsonb", false, false, false),
        LINE("line", false, false, false),
        MACADDR("macaddr", false, false, false),
        NUMERIC("numeric", false, true, true),
        POINT("point", false, false, false),
        POLYGON("polygon", false, false, false),
        /**
         * UUID's type string is uppercase while every other entry here is lowercase, so a
         * case-sensitive comparison against getName has to use "UUID".
         */
        UUID("UUID", false, false, false),
        REAL("real", false, true, false),
        SMALLINT("smallint", false, true, false),
        TEXT("text", false, false, false),
        TIME("time", false, false, false),
        TIMESTAMP("timestamp", false, false, false),
        VARCHAR("varchar", true, false, false),
        XML("xml", false, false, false);

        PostgresqlFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        /**
         * Returns the type string that callers of both getPostgresql and getGauss receive.
         */
        public String getName() {
            return this.name;
        }

        public Boolean getAskLength() {
            return this.askLength;
        }

        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        public Boolean getAskScale() {
            return this.askScale;
        }
    }
    /**
     * Oracle字段类型
     */
    public enum OracleFieldTypeEnum {

        /**
         * Entries are grouped by kind, such as binary and character data, rather than sorted
         * alphabetically, and getOracle returns them in this declaration order.
         */
        ARRAY("array", false, false, false),
        // 二进制数据
        BLOB("blob", true, false, false),
        /**
         * BFILE's type string is uppercase, unlike its neighbours, so a case-sensitive match
         * against getName has to use "BFILE".
         */
        BFILE("BFILE", false, false, false),

        BOOLEAN("boolean", false, false, false),

        BINARY_FLOAT("binary_float", false, false, false),
        BINARY_DOUBLE("binary_double", false, false, false),

        // 字符数据
        CHAR("char", true, false, false),
        /**
         * CLOB asks for a length but NCLOB does not; BLOB, CHAR, CLOB, NCHAR, NVARCHAR2 and
         * VARCHAR2 are the only constants here with askLength true.
         */
        CLOB("clob", true, false, false),

        DATE("date", false, false, false),
        FLOAT("float", false, true, false),


        INTEGER("integer", false, true, false),

        INTERVAL("interval", false, false, false),

        NCLOB("nclob", false, false, false),

        NCHAR("nchar", true, false, false),
        NVARCHAR2("nvarchar2", true, false, false),

        /**
         * NUMBER is the only constant in this enum that asks for both precision and scale; FLOAT
         * and INTEGER ask for precision alone.
         */
        NUMBER("number", false, true, true),

        RAW("raw", false, false, false),

        ROWID("rowid", false, false, false),

        REF("ref", false, false, false),

        TABLE("table", false, false, false),

        TIMESTAMP("timestamp", false, false, false),

        VARCHAR2("varchar2", true, false, false),

        XMLTYPE("xmltype", false, false, false);


        OracleFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        public String getName() {
            return this.name;
        }

        public Boolean getAskLength() {
            return this.askLength;
        }

        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        public Boolean getAskScale() {
            return this.askScale;
        }
    }

    /**
     * The list returned by getXuguDb; it has the same constants and flags as
     * KingBaseFieldTypeEnum, except that the latter adds VARCHARBYTE and TEXT, so a change meant
     * for both lists must be made in both enums.
     */
    public enum XuguDbFieldTypeEnum {

        BIGINT("bigint", false, true, false),
        BINARY("binary", true, false, false),
        BIT("bit", false, false, false),
        BLOB("blob", true, false, false),
        BOOL("bool", false, false, false),
        BOOLEAN("boolean", false, false, false),
        CHAR("char", true, false, false),
        CLOB("clob", true, false, false),
        DATE("date", false, false, false),
        DATETIME("datetime", false, false, false),
        /**
         * Multi-word types such as "datetime with time zone" are single constants whose names
         * replace the spaces with underscores.
         */
        DATETIME_WITH_TIME_ZONE("datetime with time zone", false, false, false),
        DOUBLE("double", false, true, false),
        FLOAT("float", false, true, false),
        GUID("guid", false, false, false),
        INT("int", false, true, false),
        INTEGER("integer", false, true, false),

        /**
         * The thirteen interval constants ask for no inputs, and their type strings carry the full
         * qualifier, e.g. INTERVAL_DAY_to_second holds "interval day to second"; their mixed-case
         * constant names must be matched exactly by Enum.valueOf.
         */
        INTERVAL_DAY("interval day", false, false, false),
        INTERVAL_DAY_to_hour("interval day to hour", false, false, false),
        INTERVAL_DAY_to_minute("interval day to minute", false, false, false),
        INTERVAL_DAY_to_second("interval day to second", false, false, false),
        INTERVAL_hour("interval hour", false, false, false),
        INTERVAL_hour_to_minute("interval hour to minute", false, false, false),
        INTERVAL_hour_to_second("interval hour to second", false, false, false),
        INTERVAL_minute("interval minute", false, false, false),
        INTERVAL_minute_to_second("interval minute to second", false, false, false),
        INTERVAL_month("interval month", false, false, false),
        INTERVAL_second("interval second", false, false, false),
        INTERVAL_year("interval year", false, false, false),
        INTERVAL_year_to_month("interval year to month", false, false, false),

        /**
         * NUMERIC is the only constant in this enum with askScale true.
         */
        NUMERIC("numeric", false, true, true),
        ROWID("rowid", false, false, false),
        SMALLINT("smallint", false, true, false),

        TIME("time", false, false, false),
        TIME_WITH_TIME_ZONE("time with time zone", false, false, false),
        TIMESTAMP("timestamp", false, false, false),
        TINYINT("tinyint", false, true, false),
        VARCHAR("varchar", true, false, false);

        XuguDbFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        public String getName() {
            return this.name;
        }

        public Boolean getAskLength() {
            return this.askLength;
        }

        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        public Boolean getAskScale() {
            return askScale;
        }
    }

    /**
     * Flags here follow their own pattern: TIME, SQL_VARIANT, SYSNAME and SMALLDATETIME ask for a
     * length while VARCHAR, CHAR and NCHAR do not, so anything driven by these flags requests
     * exactly what each entry states.
     */
    public enum SQLServerDbFieldTypeEnum {

        DATETIMEOFFSET("datetimeoffset", false, true, false),
        TIME("time", true, false, false),
        XML("xml", false, false, false),

        SQL_VARIANT("sql_variant", true, false, false),

        UNIQUEIDENTIFIER("uniqueidentifier", false, false, false),
        NTEXT("ntext", false, false, false),
        NVARCHAR("nvarchar", true, false, false),
        SYSNAME("sysname", true, false, false),
        NCHAR("nchar", false, false, false),
        BIT("bit", false, false, false),
        TINYINT("tinyint", false, false, false),
        /**
         * Identity variants are separate constants whose flags differ from their base types:
         * TINYINT asks for nothing while TINYINT_IDENTITY asks for precision, and BIGINT asks for
         * precision while BIGINT_IDENTITY does not.
         */
        TINYINT_IDENTITY("tinyint identity", false, true, false),
        BIGINT("bigint", false, true, false),
        BIGINT_IDENTITY("bigint identity", false, false, false),
        IMAGE("image", false, true, false),
        VARBINARY("varbinary", false, true, false),
        BINARY("binary", false, false, false),
        TIMESTAMP("timestamp", false, false, false),
        TEXT("text", false, false, false),
        CHAR("char", false, false, false),
        // 浮点型
        NUMERIC("numeric", false, false, false),
        DECIMAL("decimal", false, false, false),
        MONEY("money", false, false, false),
        SMALLMONEY("smallmoney", false, false, false),
        /* int型 */
        INT("int", false, false, false),
        INT_IDENTITY("int identity", false, false, false),
        SMALLINT("smallint", false, false, false),
        SMALLINT_IDENTITY("smallint identity", false, true, true),
        FLOAT("float", false, false, false),
        REAL("real", false, true, false),
        VARCHAR("varchar", false, false, false),
        // datetime型
        DATE("date", false, false, false),
        DATETIME2("datetime2", false, false, false),
        DATETIME("datetime", false, true, false),
        SMALLDATETIME("smalldatetime", true, false, false);

        SQLServerDbFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        public String getName() {
            return this.name;
        }

        public Boolean getAskLength() {
            return this.askLength;
        }

        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        public Boolean getAskScale() {
            return this.askScale;
        }


    }

    /**
     * The explicit static modifier has the same effect as on the other nested enums, which are
     * implicitly static; getGp returns these constants in declaration order, starting with
     * ABSTIME.
     */
    public static enum GpFieldTypeEnum {
        ABSTIME("abstime", false, false, false),

        ACLITEM("aclitem", false, false, false),

        BIT("bit", false, false, false),

        BOOL("bool", false, true, false),
        BOX("box", false, false, false),
        BPCHAR("bpchar", false, false, false),
        BYTEA("bytea", false, false, false),

        /**
         * CID, GPXLOGLOC, NAME1 and POINT are the only constants here with askLength true, and
         * VARCHAR and BPCHAR ask for no length.
         */
        CID("cid", true, false, false),
        CIDR("cidr", false, false, false),
        CIRCLE("circle", false, false, false),

        /**
         * COMPLEX, INT2, OIDVECTOR and UNKNOWN are the constants in this enum with both
         * askAccuracy and askScale true, while NUMERIC asks for neither.
         */
        COMPLEX("complex", false, true, true),

        DATE("date", false, false, false),

        FLOAT4("float4", false, false, false),
        FLOAT8("float8", false, true, false),
        GPAOTID("gpaotid", false, false, false),

        GPXLOGLOC("gpxlogloc", true, false, false),

        GTSVECTOR("gtsvector", false, false, false),

        INET("inet", false, true, false),
        INT2("int2", false, true, true),
        INT2VECTOR("int2vector", false, false, false),

        INT4("int4", false, true, false),
        INT8("int8", false, true, false),
        INTERVAL("interval", false, false, false),
        JSON("json", false, false, false),
        LINE("line", false, true, false),
        LSEG("lseg", false, false, false),

        MACADDR("macaddr", false, false, false),
        MONEY("money", false, false, false),

        /**
         * The constant is NAME1 but its type string is "name", so valueOf("NAME") finds nothing
         * and a lookup from the type string must go through getName.
         */
        NAME1("name", true, false, false),
        NUMERIC("numeric", false, false, false),

        OID("oid", false, false, false),
        OIDVECTOR("oidvector", false, true, true),

        PATH("path", false, false, false),
        POINT("point", true, false, false),
        POLYGON("polygon", false, false, false),

        TIMESTAMPTZ("timestamptz", false, false, false),
        REFCURSOR("refcursor", false, false, false),
        RELTIME("reltime", false, false, false),

        SMGR("smgr", false, true, false),
        TEXT("text", false, true, false),
        TID("tid", false, false, false),
        TXID_SNAPSHOT("txid_snapshot", false, false, false),
        TIME("time", false, false, false),
        TIMESTAMP("timestamp", false, true, false),
        TIMETZ("timetz", false, true, false),

        TINTERVAL("tinterval", false, false, false),
        TSQUERY("tsquery", false, true, false),
        TSVECTOR("tsvector", false, false, false),

        XID("xid", false, true, false),
        XML("xml", false, false, false),
        UNKNOWN("unknown", false, true, true),
        UUID("uuid", false, false, false),
        VARCHAR("varchar", false, false, false);

        GpFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        public String getName() {
            return this.name;
        }

        public Boolean getAskLength() {
            return this.askLength;
        }

        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        public Boolean getAskScale() {
            return askScale;
        }
    }

    /**
     * Mirrors XuguDbFieldTypeEnum constant for constant with the same flags, then adds VARCHARBYTE
     * and TEXT just before VARCHAR.
     */
    public enum KingBaseFieldTypeEnum {

        BIGINT("bigint", false, true, false),
        BINARY("binary", true, false, false),
        BIT("bit", false, false, false),
        BLOB("blob", true, false, false),
        BOOL("bool", false, false, false),
        BOOLEAN("boolean", false, false, false),
        CHAR("char", true, false, false),
        CLOB("clob", true, false, false),
        DATE("date", false, false, false),
        DATETIME("datetime", false, false, false),
        DATETIME_WITH_TIME_ZONE("datetime with time zone", false, false, false),
        DOUBLE("double", false, true, false),
        FLOAT("float", false, true, false),
        GUID("guid", false, false, false),
        INT("int", false, true, false),
        INTEGER("integer", false, true, false),

        INTERVAL_DAY("interval day", false, false, false),
        INTERVAL_DAY_to_hour("interval day to hour", false, false, false),
        INTERVAL_DAY_to_minute("interval day to minute", false, false, false),
        INTERVAL_DAY_to_second("interval day to second", false, false, false),
        INTERVAL_hour("interval hour", false, false, false),
        INTERVAL_hour_to_minute("interval hour to minute", false, false, false),
        INTERVAL_hour_to_second("interval hour to second", false, false, false),
        INTERVAL_minute("interval minute", false, false, false),
        INTERVAL_minute_to_second("interval minute to second", false, false, false),
        INTERVAL_month("interval month", false, false, false),
        INTERVAL_second("interval second", false, false, false),
        INTERVAL_year("interval year", false, false, false),
        INTERVAL_year_to_month("interval year to month", false, false, false),


        NUMERIC("numeric", false, true, true),
        ROWID("rowid", false, false, false),
        SMALLINT("smallint", false, true, false),

        TIME("time", false, false, false),
        TIME_WITH_TIME_ZONE("time with time zone", false, false, false),
        TIMESTAMP("timestamp", false, false, false),
        TINYINT("tinyint", false, true, false),

        /**
         * VARCHARBYTE and TEXT ask only for a precision, while VARCHAR asks only for a length.
         */
        VARCHARBYTE("varcharbyte", false, true, false),
        TEXT("text", false, true, false),
        VARCHAR("varchar", true, false, false);

        KingBaseFieldTypeEnum(String name, Boolean askLength, Boolean askAccuracy, Boolean askScale) {
            this.name = name;
            this.askLength = askLength;
            this.askAccuracy = askAccuracy;
            this.askScale = askScale;
        }

        /**
         * 字段类型
         */
        private final String name;

        /**
         * 是否需要输入长度
         */
        private final Boolean askLength;

        /**
         * 是否需要输入精度
         */
        private final Boolean askAccuracy;

        /**
         * 是否需要输入小数位
         */
        private final Boolean askScale;

        public String getName() {
            return this.name;
        }

        public Boolean getAskLength() {
            return this.askLength;
        }

        public Boolean getAskAccuracy() {
            return this.askAccuracy;
        }

        public Boolean getAskScale() {
            return askScale;
        }
    }


    /**
     * Arrays.asList over values() returns a fixed-size list backed by a new array on each call, so
     * set affects only this caller's list and add or remove throws UnsupportedOperationException.
     */
    public static List<MysqlFieldTypeEnum> getMysql() {
        return Arrays.asList(MysqlFieldTypeEnum.values());
    }

    /**
     * Built the same way as getMysql; the order follows the enum's grouped declaration, not the
     * alphabet.
     */
    public static List<OracleFieldTypeEnum> getOracle() {
        return Arrays.asList(OracleFieldTypeEnum.values());
    }

    public static List<PostgresqlFieldTypeEnum> getPostgresql() {
        return Arrays.asList(PostgresqlFieldTypeEnum.values());
    }

    public static List<XuguDbFieldTypeEnum> getXuguDb() {
        return Arrays.asList(XuguDbFieldTypeEnum.values());
    }

    /**
     * Builds its list from PostgresqlFieldTypeEnum, so its content and order always match
     * getPostgresql and change whenever that enum changes.
     */
    public static List<PostgresqlFieldTypeEnum> getGauss() {
        return Arrays.asList(PostgresqlFieldTypeEnum.values());
    }

    public static List<GpFieldTypeEnum> getGp() {
        return Arrays.asList(GpFieldTypeEnum.values());
    }

    /**
     * The returned list ends with VARCHARBYTE, TEXT and VARCHAR, following the declaration order.
     */
    public static List<KingBaseFieldTypeEnum> getKingBase() {
        return Arrays.asList(KingBaseFieldTypeEnum.values());
    }

}
