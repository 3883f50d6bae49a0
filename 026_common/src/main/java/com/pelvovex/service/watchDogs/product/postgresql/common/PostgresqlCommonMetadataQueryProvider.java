package com.pelvovex.service.watchDogs.product.postgresql.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.ConnectionUtils;
import com.pelvovex.service.watchDogs.common.util.DDLFormatterUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataGisPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ObjectNamePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TablePartitionPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TotalInfo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.UserPermissionPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.AbstractMetadataProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.UserPermission;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Common PostgreSQL metadata query provider based on JDBC.
 *
 * This class provides methods to query metadata from a PostgreSQL database using JDBC, such as
 * column definitions, index definitions, constraint definitions, partition definitions, table
 * comments, views, procedures, sequences and triggers.
 */
public abstract class PostgresqlCommonMetadataQueryProvider extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMetadataQueryProvider.class);

    /**
     * Used only by addQuotation, both to wrap identifiers and to double any quote already inside
     * them.
     */
    private static final String DOUBLE_QUOTE = "\"";

    /**
     * Collects the distinct table privilege types granted to roles that the current user belongs
     * to, found through pg_auth_members. DISTINCT keeps each privilege_type once, which
     * checkPermission needs because it collects the rows into a map keyed by that type, and
     * Collectors.toMap throws on a repeated key.
     */
    private static final String CHECK_PERMISSION =  "SELECT distinct privilege_type  FROM information_schema.role_table_grants \n" +
            "WHERE grantee in (\n" +
            "SELECT \n" +
            "    r.rolname AS role_name\n" +
            "FROM \n" +
            "    pg_roles r\n" +
            "JOIN \n" +
            "    pg_auth_members m ON r.oid = m.roleid\n" +
            "JOIN \n" +
            "    pg_roles u ON m.member = u.oid\n" +
            "WHERE \n" +
            "    u.rolname = current_user);";
    /**
     * Fetches the pg_roles row of the connected user. checkPermission reads only the rolsuper
     * column and compares its text with "t" to decide whether every permission flag is granted at
     * once.
     */
    private static final String QUERY_ADMIN = "select * FROM  \n" +
            "                pg_roles r \n" +
            "                WHERE  \n" +
            "                r.rolname = current_user";

    /**
     * Parameter order is schema then table. The camelCase aliases are the names the
     * ColumnMetaDataPojo factory reads, so renaming an alias here breaks the mapping. data_type
     * carries the SQL-standard type names, which is why getColunmInfo afterwards looks for array
     * and USER-DEFINED values and enriches those columns with extra queries.
     */
    private static final String QUERY_TABLE_COLUMN_INFO = "SELECT table_schema AS tableSchema, \n" +
            "table_name AS tableName,\n" +
            "column_name AS columnName,\n" +
            "ordinal_position as ordinalPosition,\n" +
            "column_default as  columnDefault,\n" +
            "is_nullable as isNullable, \n" +
            "data_type as dataType,\n" +
            "character_maximum_length as characterMaximumLength,\n" +
            "character_octet_length as characterOctetLength,\n" +
            "numeric_precision as numericPrecision,\n" +
            "numeric_scale as numericScale, \n" +
            "datetime_precision as datetimePrecision,\n" +
            "character_set_name as characterSetName, \n" +
            "collation_name as collationName,\n" +
            "udt_name as udtName,\n" +
            "interval_type as intervalType\n" +
            " from INFORMATION_SCHEMA.columns  where table_schema =? and table_name = ?";
    /**
     * Resolves an array column's element type by following the column's pg_type row to its typelem
     * entry, and reads attndims as the declared dimension count. Binds schema, table and column
     * name in that order; getArrayType treats a dimension of 0 the same as 1.
     */
    private static final String QUERY_ARRAY_INFO = "SELECT " +
            "elem.typname AS element_type, " +
            "att.attndims AS array_dims " +
            "FROM pg_class cls " +
            "JOIN pg_namespace nsp ON nsp.oid = cls.relnamespace " +
            "JOIN pg_attribute att ON att.attrelid = cls.oid " +
            "JOIN pg_type typ ON typ.oid = att.atttypid " +
            "JOIN pg_type elem ON elem.oid = typ.typelem " +
            "WHERE nsp.nspname = ? " +
            "AND cls.relname = ? " +
            "AND att.attname = ?";


    /**
     * Returns one row per constraint column. The two UNNEST calls run in step, so the nth entry of
     * conkey pairs with the nth entry of confkey, and each attribute number becomes a column name
     * by matching ordinal_position in information_schema.columns. The CASE expressions turn the
     * single-letter catalog codes into the words getDDLByConstraintInfo compares and writes into
     * ON UPDATE and ON DELETE. The rpco self-join finds the referenced table's constraint with the
     * same key columns, and its namespace becomes referencedTableSchema.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO = "select temp.tableSchema as schemaName,temp.constraintName, \n" +
            "temp.referencedTableSchema, \n" +
            "temp.tableName, \n" +
            "temp.referencedTableName, \n" +
            "temp.constraintType, \n" +
            "temp.autoIncrement, \n" +
            "temp.updateRule, \n" +
            "temp.deleteRule, \n" +
            "isc.column_name as columnName, \n" +
            "risc.column_name as referencedColumnName,\n" +
            "temp.checkWhere, \n" +
            "isc.data_type as constraintType \n" +
            "from( \n" +
            "select pco.conname as constraintName, \n" +
            "pn.nspname as tableSchema, \n" +
            "rpn.nspname as referencedTableSchema, \n" +
            "(select relname from pg_class sc where sc.oid=pco.conrelid) AS tableName, \n" +
            "(select relname from pg_class sc where sc.oid=pco.confrelid) AS referencedTableName, \n" +
            "CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' " +
            "ELSE null END AS constraintType, \n" +
            "'' AS autoIncrement, \n" +
            "CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' " +
            "WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
            "CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' " +
            "WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
            "pg_get_constraintdef(pco.oid) AS checkWhere, \n" +
            "UNNEST(pco.conkey) AS attnum, \n" +
            "UNNEST(pco.confkey) AS referencedattnum \n" +
            "from pg_constraint pco \n" +
            "left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey \n" +
            "left join pg_namespace pn on pco.connamespace =pn.oid \n" +
            "left join pg_namespace rpn on rpco.connamespace =rpn.oid \n" +
            ")temp \n" +
            "left join information_schema.columns isc on temp.tableName =isc.table_name and temp.tableSchema = isc.table_schema  and  temp.attnum = isc.ordinal_position \n" +
            "left join information_schema.columns risc on temp.referencedTableSchema = risc.table_schema and temp.referencedTableName=risc.table_name and temp.referencedattnum = risc.ordinal_position \n" +
            "where temp.tableSchema = ? and  temp.tableName =?";

    /**
     * The IN list is left open: getGisInfo appends one placeholder per candidate column plus the
     * closing parenthesis, so placeholders 1 and 2 are schema and table and the rest are column
     * names.
     */
    private static final String QUERY_GEOMETRY_INFO = "SELECT f_table_catalog as fTableCatalog,\n" +
            "f_table_schema as fTableSchema,\n" +
            "f_table_name as fTableName,\n" +
            "f_geometry_column as fColumnName,\n" +
            "coord_dimension as coordDimension,\n" +
            "srid as srid,\n" +
            "type as type\n" +
            "FROM geometry_columns WHERE f_table_schema = ? AND f_table_name = ? AND f_geometry_column in (";

    /**
     * Same shape and aliases as QUERY_GEOMETRY_INFO but read from geography_columns, so one
     * factory method maps either result; getGisInfo passes a different second argument to it for
     * each query.
     */
    private static final String QUERY_GEOGRAPHY_INFO = "SELECT f_table_catalog as fTableCatalog,\n" +
            "f_table_schema as fTableSchema,\n" +
            "f_table_name as fTableName,\n" +
            "f_geography_column as fColumnName,\n" +
            "coord_dimension as coordDimension,\n" +
            "srid as srid,\n" +
            "type as type\n" +
            "FROM geography_columns WHERE f_table_schema = ? AND f_table_name = ? AND f_geography_column in (";


    private static final String SHOW_DATABASE_VERSION = "SELECT version();";

    /**
     * Lists every name in information_schema.tables for one schema, which includes views as well
     * as base tables.
     */
    private static final String QUERY_TABLE_LIST_SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.tables WHERE TABLE_SCHEMA = ?";

    /**
     * Feeds both getInformation and getInformationRows. Base tables are reported as TABLE so
     * callers can compare against the BaseEnum nickname. TABLE_COMMENT comes from the table-level
     * pg_description row (objsubid 0, not a column comment). TABLE_ROWS is the planner estimate
     * reltuples with -1 replaced by 0, and NULL for views. TABLE_CAPACITY uses
     * pg_total_relation_size, so it counts indexes and TOAST data as well. The final filter drops
     * any relation listed as a child in pg_inherits, so partitions and inheritance children do not
     * appear as separate tables.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_SQL =  " SELECT \n" +
            "    info.table_schema AS TABLE_SCHEMA,\n" +
            "    info.table_name AS TABLE_NAME,\n" +
            "    CASE info.TABLE_TYPE \n" +
            "        WHEN 'BASE TABLE' THEN 'TABLE' \n" +
            "        WHEN 'SYSTEM VIEW' THEN 'VIEW' \n" +
            "        ELSE info.TABLE_TYPE \n" +
            "    END AS TABLE_TYPE,\n" +
            "    des.description AS TABLE_COMMENT,\n" +
            "    CASE \n" +
            "        WHEN info.TABLE_TYPE = 'VIEW' THEN NULL \n" +
            "        WHEN info.TABLE_TYPE = 'BASE TABLE' AND cls.reltuples = -1 THEN 0 \n" +
            "        ELSE cls.reltuples\n" +
            "    END AS TABLE_ROWS,\n" +
            "    pg_total_relation_size(cls.oid) AS TABLE_CAPACITY\n" +
            "FROM \n" +
            "    information_schema.tables info\n" +
            "LEFT JOIN \n" +
            "    pg_namespace ns ON info.table_schema = ns.nspname\n" +
            "LEFT JOIN \n" +
            "    pg_class cls ON info.table_name = cls.relname AND ns.oid = cls.relnamespace  \n" +
            "LEFT JOIN \n" +
            "    pg_description des ON cls.oid = des.objoid AND des.objsubid = 0\n" +
            "WHERE \n" +
            "    cls.oid NOT IN (SELECT inhrelid FROM pg_inherits)";

    /**
     * Scans every schema, system ones included, and orders by schema and name, so
     * queryTableList(Connection) builds each per-schema list already sorted.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT FROM information_schema.tables info\n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname\n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname\n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0\n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";

    /**
     * Same as the table list but restricted to table_type VIEW; queryViewList relies on the ORDER
     * BY for the order inside each list.
     */
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT FROM information_schema.tables info \n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname \n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname \n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0 \n" +
            "WHERE table_type ='VIEW' \n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";

    /**
     * routine_type PROCEDURE excludes functions, so queryProcessesList never reports functions.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT routine_schema ,routine_name ,routine_type ,routine_definition \n" +
            "FROM information_schema.routines  \n" +
            "WHERE routine_type = 'PROCEDURE' ";

    /**
     * relkind 'S' selects sequences across all schemas, system ones included.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT n.nspname AS schema_name,c.relname AS sequence_name FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind = 'S';";

    /**
     * Only a prefix: getCount appends the schema and table, each passed through addQuotation.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    /**
     * The IN list is left open, so any use must append placeholders and both closing parentheses.
     * pgFunction is the source text of the function the trigger runs, reached through
     * pg_trigger.tgfoid and pg_proc.
     */
    private static final String SELECT_TRIGGER_SQL = "SELECT TRIGGER_NAME AS triggerName, ACTION_TIMING AS actionTiming,EVENT_MANIPULATION AS eventType,\n" +
            "        ACTION_ORIENTATION AS actionOrientation, EVENT_OBJECT_SCHEMA AS tableSchema, EVENT_OBJECT_TABLE AS tableName,\n" +
            "        ACTION_STATEMENT AS actionStatement, pr.prosrc AS pgFunction\n" +
            "        FROM information_schema.triggers tr\n" +
            "        LEFT JOIN pg_namespace ns ON tr.EVENT_OBJECT_SCHEMA = ns.nspname\n" +
            "        LEFT JOIN pg_class cls ON tr.EVENT_OBJECT_TABLE = cls.relname AND ns.oid = cls.relnamespace\n" +
            "        LEFT JOIN pg_trigger ttr ON cls.oid = ttr.tgrelid AND tr.TRIGGER_NAME = ttr.tgname\n" +
            "        LEFT JOIN pg_proc pr ON ttr.tgfoid = pr.oid\n" +
            "        WHERE EVENT_OBJECT_SCHEMA = ? AND (EVENT_OBJECT_TABLE IN (";


    /**
     * Binds trigger name then the table's oid, and returns the full CREATE TRIGGER text produced
     * by pg_get_triggerdef.
     */
    private static final String SELECT_TRIGGER_ALL_SQL = "SELECT pg_get_triggerdef(oid) AS trigger_definition\n" +
            "FROM pg_trigger\n" +
            "WHERE tgname = ? AND tgrelid = ?";

    /**
     * information_schema.triggers holds one row per trigger event, so a trigger fired on both
     * INSERT and UPDATE comes back twice.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT trigger_schema AS triggerSchema ,trigger_name as triggerName FROM information_schema.triggers; ";
    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    /**
     * Package-private and mutable, unlike the constants above. systemSchemas copies it into a
     * HashSet once at construction, so later changes to the array do not reach the set.
     */
    String[] systemSchemaNames = {"information_schema", "pg_catalog", "pg_toast"};

    private final Set<String> systemSchemas = new HashSet<>(Arrays.asList(systemSchemaNames));

    /**
     * Rebuilds a CREATE TABLE statement from the catalog. attnum > 0 drops system columns, NOT
     * attisdropped drops dropped columns, and relkind r or p admits ordinary and partitioned
     * tables. format_type renders each type with its modifier, for example character varying(20),
     * and defaults come from pg_get_expr. The result holds only column names, types, NOT NULL and
     * DEFAULT, with no constraints or indexes. string_agg has no ORDER BY here.
     */
    String tableSql = "SELECT \n" +
            "    'CREATE TABLE ' || n.nspname || '.' || c.relname || E' (' ||\n" +
            "    string_agg(\n" +
            "        '    ' || a.attname || ' ' || \n" +
            "        pg_catalog.format_type(a.atttypid, a.atttypmod) ||\n" +
            "        CASE WHEN a.attnotnull THEN ' NOT NULL' ELSE '' END ||\n" +
            "        CASE \n" +
            "            WHEN a.atthasdef THEN ' DEFAULT ' || \n" +
            "                pg_catalog.pg_get_expr(ad.adbin, ad.adrelid) \n" +
            "            ELSE '' \n" +
            "        END,\n" +
            "        E','\n" +
            "    ) ||\n" +
            "    E');' as table_ddl\n" +
            "FROM pg_catalog.pg_class c\n" +
            "JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n" +
            "JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid\n" +
            "LEFT JOIN pg_catalog.pg_attrdef ad ON (a.attrelid = ad.adrelid AND a.attnum = ad.adnum)\n" +
            "WHERE c.relkind IN ('r', 'p')  \n" +
            "    AND n.nspname =?\n" +
            "    AND c.relname =?\n" +
            "    AND a.attnum > 0 \n" +
            "    AND NOT a.attisdropped\n" +
            "GROUP BY n.nspname, c.relname";

    /**
     * Prefixes pg_get_viewdef output with CREATE OR REPLACE VIEW schema.name AS; the second
     * argument true requests the pretty-printed form. relkind 'v' excludes materialized views.
     */
    String viewSql = "SELECT \n" +
            "    'CREATE OR REPLACE VIEW ' || n.nspname || '.' || c.relname || ' AS' ||\n" +
            "    pg_get_viewdef(c.oid, true)  as table_ddl\n" +
            "FROM pg_class c\n" +
            "JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
            "WHERE c.relkind = 'v'\n" +
            "    AND n.nspname = ?\n" +
            "    AND c.relname = ?";


    /**
     * Wraps prosrc in $procedure$ dollar quotes, so quotes inside the body need no escaping.
     * prokind 'p' limits the query to procedures, and an overloaded name returns one row per
     * overload, of which selectSrcDDL keeps the first.
     */
    String proSql = "SELECT \n" +
            "    'CREATE OR REPLACE PROCEDURE ' || n.nspname || '.' || p.proname || \n" +
            "    '(' || pg_get_function_arguments(p.oid) || ')' ||\n" +
            "    ' LANGUAGE ' || l.lanname || \n" +
            "    ' AS $procedure$' || p.prosrc || '$procedure$;' as table_ddl\n" +
            "FROM pg_proc p\n" +
            "JOIN pg_namespace n ON n.oid = p.pronamespace\n" +
            "JOIN pg_language l ON l.oid = p.prolang\n" +
            "WHERE n.nspname = ?\n" +
            "and p.proname=?\n" +
            "    AND p.prokind = 'p'";


    /**
     * Finds a trigger by schema and trigger name only; if two tables in one schema have triggers
     * with the same name, both match and selectSrcDDL keeps the first row.
     */
    String trigSql = " SELECT \n" +
            "                        tgname AS triggerName, \n" +
            "                       pg_get_triggerdef(t.oid)  AS table_ddl \n" +
            "                    FROM \n" +
            "                        pg_trigger t \n" +
            "                    JOIN \n" +
            "                        pg_class c ON t.tgrelid = c.oid \n" +
            "                    JOIN \n" +
            "                        pg_namespace n ON c.relnamespace = n.oid \n" +
            "                    WHERE \n" +
            "                        n.nspname = ?\n" +
            "                    and t.tgname = ?";

    /**
     * Assembles CREATE SEQUENCE text from pg_sequence with each clause on its own line, since the
     * Java "\\n" reaches SQL as E'\n'. INCREMENT BY is left out only when the increment is 0,
     * CACHE appears only when it is not 1, and CYCLE or NO CYCLE always closes the list. For
     * increment 1, min 1, max 100, start 1, cache 1 and no cycle, the result is CREATE SEQUENCE
     * s.q followed by lines INCREMENT BY 1, MINVALUE 1, MAXVALUE 100, START WITH 1 and NO CYCLE,
     * then a semicolon.
     */
    String seqSql = "SELECT \n" +
            "    'CREATE SEQUENCE ' || n.nspname || '.' || c.relname || \n" +
            "    CASE \n" +
            "        WHEN s.seqincrement != 0 THEN \n" +
            "            E'\\n    INCREMENT BY ' || s.seqincrement\n" +
            "        ELSE ''\n" +
            "    END ||\n" +
            "    CASE \n" +
            "        WHEN s.seqmin IS NOT NULL THEN \n" +
            "            E'\\n    MINVALUE ' || s.seqmin\n" +
            "        ELSE E'\\n    NO MINVALUE'\n" +
            "    END ||\n" +
            "    CASE \n" +
            "        WHEN s.seqmax IS NOT NULL THEN \n" +
            "            E'\\n    MAXVALUE ' || s.seqmax\n" +
            "        ELSE E'\\n    NO MAXVALUE'\n" +
            "    END ||\n" +
            "    CASE \n" +
            "        WHEN s.seqstart IS NOT NULL THEN \n" +
            "            E'\\n    START WITH ' || s.seqstart\n" +
            "        ELSE ''\n" +
            "    END ||\n" +
            "    CASE \n" +
            "        WHEN s.seqcache != 1 THEN \n" +
            "            E'\\n    CACHE ' || s.seqcache\n" +
            "        ELSE ''\n" +
            "    END ||\n" +
            "    CASE \n" +
            "        WHEN s.seqcycle THEN \n" +
            "            E'\\n    CYCLE'\n" +
            "        ELSE E'\\n    NO CYCLE'\n" +
            "    END || ';' as table_ddl\n" +
            "FROM pg_class c\n" +
            "JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
            "JOIN pg_sequence s ON s.seqrelid = c.oid\n" +
            "WHERE c.relkind = 'S'\n" +
            "    AND n.nspname = ?\n" +
            "    AND c.relname = ?";


    /**
     * Concrete subclasses supply the ProductFactoryProvider, which is handed straight to
     * AbstractMetadataProvider.
     */
    protected PostgresqlCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * 为字符串添加双引号，并转义其中的双引号
     *
     * @param name 待添加双引号的字符串
     * @return 添加了双引号的字符串
     */
    private static String addQuotation(String name) {
        // Doubles every embedded quote before wrapping, so my"tab becomes "my""tab". A null name
        // throws NullPointerException from replace.
        return DOUBLE_QUOTE.concat(name.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE);
    }

    /**
     * Tells whether a relation of the given internal name resolves through the search path.
     */
    private static boolean relationExists(Connection connection, String relationName) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT to_regclass(?) IS NOT NULL")) {
            ps.setString(1, relationName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    /**
     * Expects the rows of a single constraint, one per column, and takes type, name, referenced
     * table and rules from the first row. PRIMARY KEY produces an unnamed ADD PRIMARY KEY. FOREIGN
     * KEY keeps the constraint name and lists local and referenced columns in row order. CHECK
     * appends the pg_get_constraintdef text. Any other type, UNIQUE included, leaves the builder
     * empty, and callers detect the empty result and skip it. An empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    private static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"").append(".").append("\"").append(table).append("\"").append(" ADD PRIMARY KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(")");
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // Example with rows (a to x) and (b to y): ALTER TABLE "s"."t" ADD CONSTRAINT "fk"
            // FOREIGN KEY("a","b") REFERENCES "rs"."rt" ("x","y") ON UPDATE NO ACTION ON DELETE
            // CASCADE; before formatting.
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"").append(".").append("\"").append(table).append("\"").append(" ADD CONSTRAINT ").append("\"").append(pojo.get(0).getConstraintName()).append("\"").append(" FOREIGN KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(")").append(" REFERENCES ").append("\"").append(pojo.get(0).getReferencedTableSchema()).append("\"").append(".").append("\"").append(pojo.get(0).getReferencedTableName()).append("\"").append(" (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
            }
            sb.append(") ");
            // A rule is null when the constraint query's CASE found no matching code. Each clause
            // is written only when its rule is present, and ON DELETE carries its own leading
            // space so it stays separated from ON UPDATE.
            if (pojo.get(0).getUpdateRule() != null) {
                sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
            }
            if (pojo.get(0).getDeleteRule() != null) {
                sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
            }
            sb.append(";");
        } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
            // checkWhere holds pg_get_constraintdef output such as CHECK ((qty > 0)), which
            // already includes the CHECK keyword, so only ADD is written before it.
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"").append(".").append("\"").append(table).append("\"").append(" ADD ").append(pojo.get(0).getCheckWhere());
        }
        // Every branch goes through DDLFormatterUtils.format, so callers receive formatted text
        // rather than the single line built above.
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Accepts rows for one or more indexes of one table. groupingBy keeps each group's rows in
     * encounter order, so column order in the output is the order of the input list. Indexes whose
     * first row is primary are skipped, because primary keys are emitted by getDDLByConstraintInfo
     * instead. Every other index adds one CREATE [UNIQUE] INDEX statement, and several are
     * concatenated into one string. isPrimary and isUnique are unboxed, so a null in either throws
     * NullPointerException.
     */
    private static String getIndexDdl(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        // 使用Java 8 Stream API 按索引名(indexName)分组
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
        StringBuilder sb = new StringBuilder();
        // 遍历分组后的Map，为非主键索引生成建索引语句
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            if (!entry.getValue().get(0).getIsPrimary()) {
                boolean isUnique = columns.get(0).getIsUnique();
				StringBuilder retval = new StringBuilder(isUnique ? "CREATE UNIQUE INDEX \"" : "CREATE INDEX \"");
				retval.append(indexName);
				retval.append("\" on \"").append(schema).append("\".\"").append(table).append("\" (");
				for (int i = 0; i < columns.size(); i++) {
					if (i > 0) {
						retval.append(",");
					}
					retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
				}
				// Example: unique index ix on columns a and b of s.t gives CREATE UNIQUE INDEX
				// "ix" on "s"."t" ("a","b") INDEXTYPE IS BTREE LOCAL; before formatting.
				retval.append(") INDEXTYPE IS BTREE LOCAL;");
                sb.append(retval);
            }

        }
        // If every index was primary the builder stays empty; assembleIndex and
        // assembleIndexBySchemaList test the formatted result with ObjectUtil.isEmpty and skip it.
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * 根据连接对象列出对象名。
     *
     * @param connection 数据库连接对象
     * @return 对象名列表
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        // Returns an immutable empty list, so callers always see no object names from this
        // provider.
        return Collections.emptyList();
    }


    /**
     * 获取数据库版本信息。
     *
     * @param connection 数据库连接对象
     * @return 数据库版本信息
     */
    @Override
    public String getDatabaseVersion(Connection connection) {
        // version() returns a single row holding the full server version text. null comes back
        // only if no row arrives. Try-with-resources closes the statement, and with it its result
        // set, on every path.
        try (Statement st = connection.createStatement()){
            ResultSet resultSet = st.executeQuery(SHOW_DATABASE_VERSION);
            String version = null;
            if (resultSet.next()) {
                version = resultSet.getString(1);
            }
            return version;
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取指定表的所有列信息。
     *
     * @param connection 数据库连接对象
     * @param schema     表的模式
     * @param table      表名
     * @return 列信息列表
     */
    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        // Runs the base column query, then makes a second pass over the rows to enrich array and
        // GIS columns. The returned pojos can therefore differ from the raw query output in
        // arrayType, arrayDimension, numericPrecision, numericScale and dataType.
        // getCheckConstraints4Constraint also calls this method, so extra work here is added to
        // every check-constraint lookup.
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            List<ColumnMetaDataPojo> res = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 3);
            for (ColumnMetaDataPojo p : res) {
                // Each array column costs one extra QUERY_ARRAY_INFO round trip, bound with
                // schema, table and the column name.
                if ("array".equalsIgnoreCase(p.getDataType())) {
                    try (PreparedStatement ps2 = connection.prepareStatement(QUERY_ARRAY_INFO)) {
                        ps2.setString(1, schema);
                        ps2.setString(2, table);
                        ps2.setString(3, p.getColumnName());
                        try (ResultSet rs2 = ps2.executeQuery()) {
                            // When no element-type row comes back, the array fields stay as the
                            // factory left them.
                            if (rs2.next()) {
                                p.setArrayType(rs2.getString("element_type"));
                                p.setArrayDimension(rs2.getInt("array_dims"));
                            }
                        }
                    }
                }
            }

            // USER-DEFINED columns are the candidates for geometry or geography. getGisInfo is
            // called only when at least one exists, which also keeps its IN list from being empty.
            List<ColumnMetaDataPojo> gisRes = res.stream().filter(t -> "USER-DEFINED".equals(t.getDataType())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(gisRes)) {
                List<ColumnMetaDataGisPojo> gisInfo = getGisInfo(connection, schema, table, gisRes);
                for (ColumnMetaDataPojo pojo : res) {
                    if ("USER-DEFINED".equals(pojo.getDataType())) {
                        // Matches GIS rows to columns by name. A column found in neither view keeps
                        // the fields read by the column query.
                        ColumnMetaDataGisPojo c = gisInfo.stream().filter(t -> t.getFColumnName().equals(pojo.getColumnName())).findFirst().orElse(null);
                        if (c == null) {
                            continue;
                        }
                        // numericPrecision and numericScale are reused to carry the geometry type
                        // and SRID. getDDLByMetaData reads them back to write a modifier such as
                        // geometry(POINT,srid), so both methods must change together.
                        pojo.setNumericPrecision(c.getType());
                        pojo.setNumericScale(c.getSrid());
                        // The replaced dataType is what getDDLByMetaData switches on; there the
                        // values geometry and geography have their own cases.
                        pojo.setDataType(c.getGeoType());
                    }
                }
            }
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Issues two queries with the same binding scheme, first against geometry_columns and then
     * geography_columns, and returns geometry rows followed by geography rows in one list.
     * Placeholders 1 and 2 take schema and table, and placeholder i+3 takes the i-th candidate
     * column, so two columns give in (?, ?) bound at 3 and 4. A view that is absent is skipped,
     * and any other failure is rethrown as RuntimeException and ends getColunmInfo.
     */
    private List<ColumnMetaDataGisPojo> getGisInfo(Connection connection, String schema, String table, List<ColumnMetaDataPojo> gisRes) {
        List<ColumnMetaDataGisPojo> res = new ArrayList<>();
        try {
            // 构建SQL查询
            String querySql = QUERY_GEOMETRY_INFO;

            // 构建IN子句
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < gisRes.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                inClause.append("?");
            }
            querySql += inClause.toString() + ")";
            if (relationExists(connection, "geometry_columns")) {
                try (PreparedStatement statement = connection.prepareStatement(querySql)) {
                    statement.setString(1, schema);
                    statement.setString(2, table);
                    for (int i = 0; i < gisRes.size(); i++) {
                        statement.setString(i + 3, gisRes.get(i).getColumnName());
                    }
                    // setQueryTimeout counts seconds, so each query is abandoned after 30 seconds.
                    statement.setQueryTimeout(30);
                    try (ResultSet geometryRs = statement.executeQuery()) {
                        res.addAll(ColumnMetaDataGisPojo.getColumnMetaDataGisPojoList(geometryRs, 1));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Runs only after the geometry rows have been added, and the combined list is returned
        // from this block, so geography rows always follow geometry rows.
        try {
            // 构建SQL查询
            String querySql = QUERY_GEOGRAPHY_INFO;

            // 构建IN子句
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < gisRes.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                inClause.append("?");
            }
            querySql += inClause.toString() + ")";
            if (relationExists(connection, "geography_columns")) {
                try (PreparedStatement statement = connection.prepareStatement(querySql)) {
                    statement.setString(1, schema);
                    statement.setString(2, table);
                    for (int i = 0; i < gisRes.size(); i++) {
                        statement.setString(i + 3, gisRes.get(i).getColumnName());
                    }
                    statement.setQueryTimeout(30);
                    try (ResultSet geographyRs = statement.executeQuery()) {
                        res.addAll(ColumnMetaDataGisPojo.getColumnMetaDataGisPojoList(geographyRs, 2));
                    }
                }
            }
            return res;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据连接对象列出所有表。
     *
     * @param connection 数据库连接对象
     * @return 所有表的列表
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        // Groups rows into one list per schema. Because the SQL orders by schema and name, each
        // list is already sorted by table name. The map itself is a HashMap, so schemas come back
        // in no defined order.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String tableSchema = rs.getString("TABLE_SCHEMA");
                    String tableComment = rs.getString("TABLE_COMMENT");
                    // The containsKey branch is a get-or-create: the first row of a schema creates
                    // its list, and later rows append to it.
                    if (res.containsKey(tableSchema)) {
                        List<TableCommentPojo> pojos = res.get(tableSchema);
                        TableCommentPojo p = new TableCommentPojo();
                        p.setTableComment(tableComment);
                        p.setTableName(tableName);
                        pojos.add(p);
                    } else {
                        List<TableCommentPojo> pojos = new ArrayList<>();
                        TableCommentPojo p = new TableCommentPojo();
                        p.setTableComment(tableComment);
                        p.setTableName(tableName);
                        pojos.add(p);
                        res.put(tableSchema, pojos);
                    }
                }
            }
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据连接对象列出所有视图。
     *
     * @param connection 数据库连接对象
     * @return 所有视图的列表
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        // Same grouping as queryTableList, but for views. The result set and statement are
        // released in finally through ConnectionUtils.close, whether the loop finished or threw.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_VIEW_LIST_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableSchema = rs.getString("TABLE_SCHEMA");
                String tableComment = rs.getString("TABLE_COMMENT");
                if (res.containsKey(tableSchema)) {
                    List<TableCommentPojo> pojos = res.get(tableSchema);
                    TableCommentPojo p = new TableCommentPojo();
                    p.setTableComment(tableComment);
                    p.setTableName(tableName);
                    pojos.add(p);
                } else {
                    List<TableCommentPojo> pojos = new ArrayList<>();
                    TableCommentPojo p = new TableCommentPojo();
                    p.setTableComment(tableComment);
                    p.setTableName(tableName);
                    pojos.add(p);
                    res.put(tableSchema, pojos);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return res;
    }

    /**
     * 根据连接对象列出所有存储过程。
     *
     * @param connection 数据库连接对象
     * @return 所有存储过程的列表
     */
    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        // Each pojo carries only the routine name. Overloaded procedures with the same name in one
        // schema give one entry per overload.
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_PROCESS_LIST_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                String processName = rs.getString("routine_name");
                String processSchema = rs.getString("routine_schema");
                ProcessCommentPojo p = new ProcessCommentPojo();
                p.setProcessName(processName);
                if (res.containsKey(processSchema)) {
                    List<ProcessCommentPojo> pojos = res.get(processSchema);
                    pojos.add(p);
                } else {
                    List<ProcessCommentPojo> pojos = new ArrayList<>();
                    pojos.add(p);
                    res.put(processSchema, pojos);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return res;
    }


    /**
     * 根据连接对象列出所有自动序列
     *
     * @param connection 数据库连接对象
     * @return 所有序列的列表
     */
    @Override
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
        HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
            // Asks the driver to fetch rows in batches of 100 instead of using its default.
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()) {
                String sequenceSchema = rs.getString("schema_name");
                String sequenceName = rs.getString("sequence_name");
                SequenceCommentPojo pojo = new SequenceCommentPojo();
                pojo.setSequenceName(sequenceName);
                if (res.containsKey(sequenceSchema)) {
                    List<SequenceCommentPojo> pojoList = res.get(sequenceSchema);
                    pojoList.add(pojo);
                } else {
                    List<SequenceCommentPojo> pojoList = new ArrayList<>();
                    pojoList.add(pojo);
                    res.put(sequenceSchema, pojoList);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return res;
    }

    /**
     * 根据连接对象列出所有触发器名称
     *
     * @param connection 数据库连接对象
     * @return 所有触发器的列表
     */
    @Override
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {
        // Groups trigger names by triggerSchema in arrival order, without deduplication, so a
        // list's length reflects row count rather than distinct triggers.
        HashMap<String, List<TriggerCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_TRIGGER_LIST_SQL);
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()) {
                String triggerSchema = rs.getString("triggerSchema");
                String triggerName = rs.getString("triggerName");
                TriggerCommentPojo pojo = new TriggerCommentPojo();
                pojo.setTriggerName(triggerName);
                if (res.containsKey(triggerSchema)) {
                    List<TriggerCommentPojo> pojoList = res.get(triggerSchema);
                    pojoList.add(pojo);
                } else {
                    List<TriggerCommentPojo> pojoList = new ArrayList<>();
                    pojoList.add(pojo);
                    res.put(triggerSchema, pojoList);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return res;
    }


    /**
     * 组装相应表的视图定义（View）。
     *
     * @param conn       数据库连接对象
     * @param schema     表的模式
     * @param tableNames 表名列表
     * @return 视图定义列表
     */
    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        // Builds one parameterized IN list with a placeholder per view name. tableNames must not
        // be empty, because IN () is rejected by PostgreSQL and surfaces as RuntimeException. Each
        // view found becomes a SourceTargetTemp whose source is the ViewPojo as JSON and whose
        // target DDL is CREATE VIEW "schema"."name" AS followed by the stored definition. Names
        // with no matching view produce no entry.
        List<SourceTargetTemp> sourceTargetTempList = new ArrayList<>();
        String querySql = "SELECT table_schema as tableSchema, table_name as tableName, view_definition as viewDefinition\n" +
                "        FROM information_schema.views\n" +
                "        WHERE table_schema = ? AND table_name IN (";
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        querySql += inClause.toString() + ")";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                // Placeholder 1 is the schema, so the i-th view name binds at i+2.
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            List<ViewPojo> viewPojoList = ViewPojo.getViewPojoList(resultSet, 1);
            viewPojoList.forEach(viewPojo -> {
                SourceTargetTemp s = new SourceTargetTemp();
                s.setSchemaName(schema);
                s.setTableName(viewPojo.getTableName());
                s.setSource(JSON.toJSONString(viewPojo));
                // addQuotation escapes both identifiers; for example, schema app and view v1 give
                // CREATE VIEW "app"."v1" AS <definition>;.
                String ddl = String.format("CREATE VIEW %s.%s AS %s;", addQuotation(schema), addQuotation(viewPojo.getTableName()), viewPojo.getViewDefinition());
                s.setTargetDdl(ddl);
                sourceTargetTempList.add(s);
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
        return sourceTargetTempList;
    }

    /**
     * 根据视图对象获取视图定义结构。
     *
     * @param conn      数据库连接对象
     * @param tableSchema 表模式名
     * @param tableName   视图名
     * @return 视图定义结构
     */
    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        // Same query as assembleView but for a single name. Returns the raw ViewPojo list, which
        // is empty when the view does not exist.
        String querySql = "SELECT table_schema as tableSchema, table_name as tableName, view_definition as viewDefinition\n" +
                "        FROM information_schema.views\n" +
                "        WHERE table_schema = ? AND table_name IN (?)";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            return ViewPojo.getViewPojoList(resultSet, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
    }

    /**
     * 根据给定的存储过程对象获取存储过程定义结构。
     *
     * @param conn         数据库连接对象
     * @param srcSchemaName 存储过程模式名
     * @param srcObjectName 存储过程名
     * @return 存储过程定义结构
     */
    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Runs two queries on one connection: the routine row first, then its parameters, which
        // getParamDefinition merges into the same ProcessPojo. If the routine is missing, the
        // first loop never runs and a blank ProcessPojo goes into the parameter step.
        String querySql = "SELECT routine_schema ,routine_name ,routine_type ,data_type ,routine_definition " +
                "FROM information_schema.routines " +
                "WHERE specific_schema = ? and routine_name = ? and routine_type = 'PROCEDURE';";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        ProcessPojo pojo = new ProcessPojo();
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            // The loop keeps only the last matching row, so with overloaded procedures of the same
            // name the definition comes from whichever row the server returned last.
            while (resultSet.next()) {
                pojo = ProcessPojo.getProcessDefinition(resultSet, 3);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
        // Parameters are matched by routine name and schema, not specific_name, so every overload
        // of the name contributes its parameters to the same pojo. The statement variable is
        // reused; the finally block above has already closed the first statement and result set.
        querySql = "SELECT p.specific_name AS procedure_name, " +
                "p.parameter_mode AS parameter_mode," +
                "p.parameter_name AS parameter_name," +
                "p.data_type AS parameter_type," +
                "p.character_maximum_length AS character_max_length " +
                "FROM information_schema.parameters p " +
                "JOIN information_schema.routines r ON p.specific_name = r.specific_name AND p.specific_schema = r.specific_schema " +
                "WHERE r.routine_type = 'PROCEDURE' AND r.specific_schema = ? AND r.routine_name = ?; ";
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            return ProcessPojo.getParamDefinition(pojo, resultSet, 3);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
    }

    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // pg_sequences exposes each sequence's start, min, max, increment, cycle and cache
            // settings by schema and name; SequencePojo.getSequencePojo maps the result set.
            ps = conn.prepareStatement("SELECT * FROM pg_sequences WHERE schemaname = ? and sequencename = ?;");
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return SequencePojo.getSequencePojo(rs, 3);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }

    }

    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Returns the trigger name and the pg_get_triggerdef text for a trigger found by
            // schema and trigger name; TriggerPojo.getTriggerPojo builds the result from those two
            // columns.
            ps = conn.prepareStatement("SELECT\n" +
                    "    tgname AS triggerName,\n" +
                    "   pg_get_triggerdef(t.oid)  AS triggerSql\n" +
                    "FROM\n" +
                    "    pg_trigger t\n" +
                    "JOIN\n" +
                    "    pg_class c ON t.tgrelid = c.oid\n" +
                    "JOIN\n" +
                    "    pg_namespace n ON c.relnamespace = n.oid\n" +
                    "WHERE\n" +
                    "    n.nspname = ?\n" +
                    "and t.tgname = ?");
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return TriggerPojo.getTriggerPojo(rs, 3);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }

    }

    /**
     * 获取表列表的 INFORMATION_SCHEMA 信息。
     *
     * @param connection 数据库连接对象
     * @return 表列表及其相关信息的映射
     */
    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        // Groups every non-child relation from QUERY_ALL_INFORMATION_LIST_SQL by schema. With no
        // rows, the fresh empty HashMap is returned. Otherwise groupingBy builds a new map, and a
        // row with a null schema would make it throw NullPointerException.
        Map<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
            if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return res;
    }

    /**
     * 获取表的行数信息
     *
     * @param connection 数据库连接对象
     * @return 模式名加表名与表信息的映射
     */
    @Override
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        // Reads the same query through the row-count factory and keeps only entries whose type
        // equals the TABLE nickname. Entries are keyed by schema and table name run together with
        // no separator, so public and orders give publicorders. Collectors.toMap throws
        // IllegalStateException if two rows produce the same key. An empty result returns an
        // immutable empty map.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojoRows(rs);
            if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return tableCommentPojo.stream().filter(i -> BaseEnum.JobTmpType.TABLE.getNickName().equals(i.getTableType())).collect(Collectors.toMap(j -> j.getTableSchema() + j.getTableName(), Function.identity()));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return Collections.emptyMap();
    }


    /**
     * 根据数据目标模式名和表名获取目标列名。
     *
     * @param connection 数据源连接对象
     * @param destSchemaName 目标模式名
     * @param destObjectName 目标表名
     * @return 目标列名列表
     */
    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public List<String> getSchemaNames(Connection connection) {
        List<String> schemaNames = new ArrayList<>();
        // Excludes pg_catalog, pg_toast and the other pg_ schemas, plus information_schema. The
        // rest come back in server order, since there is no ORDER BY.
        String query = "SELECT nspname AS SCHEMA_NAME FROM pg_namespace WHERE nspname NOT LIKE 'pg_%' AND nspname != 'information_schema'";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(30);
            // 执行查询
            try (ResultSet resultSet = statement.executeQuery()) {
                // 遍历结果集，提取模式名
                while (resultSet.next()) {
                    String schemaName = resultSet.getString("SCHEMA_NAME");
                    schemaNames.add(schemaName);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错",e);
        }
        return schemaNames;
    }

    /**
     * 获取指定模式名和表名的源数据库表的基本数据类型列。
     *
     * @param connSrc        源数据库连接对象
     * @param srcSchemaName 源数据库模式名
     * @param srcObjectName 源数据库表名
     * @return 包含所有可用于比较的列的映射
     */
    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
        // Wraps each type name in single quotes and joins them with commas, giving
        // 'integer','bigint','smallint','double precision','numeric','real' as the literal IN
        // list compared with DATA_TYPE.
        List<String> type = Arrays.asList("integer", "bigint", "smallint", "double precision", "numeric", "real").stream().map(s -> "'" + s + "'").collect(Collectors.toList());
        String inClause = String.join(",", type.stream().map(Object::toString).toArray(String[]::new));
        StringBuffer souBuffer = new StringBuffer();
        String souDDL  = souBuffer.append("select COLUMN_NAME from ").append("INFORMATION_SCHEMA.COLUMNS ").
                append(" WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND DATA_TYPE IN ").append("(").append(inClause).append(")").append(";").toString();
        PreparedStatement statement = null;
        ResultSet res = null;
        statement = connSrc.prepareStatement(souDDL);
        try {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            // execute followed by getResultSet yields the rows of the single SELECT. SQLException is
            // declared here rather than wrapped, so callers must handle it.
            statement.execute();
            res = statement.getResultSet();
            Map<String, String> map = new HashMap<>();
            // Keys are upper-cased and values keep the catalog spelling, so Amount is stored under
            // AMOUNT. Two names that differ only in case share one key, and the later row wins.
            while (res.next()) {
                map.put(res.getString("COLUMN_NAME").toUpperCase(), res.getString("COLUMN_NAME"));
            }
            return map;
        } finally {
            statement.close();
        }
    }

    /**
     * 查询特定 Schema 下的所有表
     *
     * @param connection  数据库连接对象
     * @param schemaName 表所属的 Schema 名称
     * @return 表的名称集合
     */
    @Override
    public List<String> queryTableList(Connection connection, String schemaName) {
        // Returns names in server order, because the query has no ORDER BY; an unknown schema
        // yields an empty list.
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_LIST_SQL)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    result.add(tableName);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 组装相应表的索引定义（Index）。
     *
     * @param conn       数据库连接对象
     * @param schema     表的模式
     * @param tableNames 表名列表
     * @return 索引定义列表
     */
    @Override
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // Joins each index to its table and to the table columns whose attnum appears in indkey.
        // Key entries of 0, which mark expression columns, match no attribute, so expression parts
        // are absent from the rows. indexType is the constant BTREE for every index. Rows are
        // ordered by schema, table, index and position in indkey, so each index lists its columns
        // in key order.
        String querySql = "  SELECT\n" +
                "    n.nspname AS tableSchema,\n" +
                "    t.relname AS tableName,\n" +
                "    c.relname AS indexName,\n" +
                "    a.attname AS columnName,\n" +
                "    i.indisunique AS isUnique,\n" +
                "    'BTREE' AS indexType,\n" +
                "    i.indisprimary AS isPrimary\n" +
                "FROM\n" +
                "    pg_class c\n" +
                "JOIN\n" +
                "    pg_index i ON c.oid = i.indexrelid\n" +
                "JOIN\n" +
                "    pg_class t ON i.indrelid = t.oid\n" +
                "JOIN\n" +
                "    pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(i.indkey)\n" +
                "JOIN\n" +
                "    pg_namespace n ON n.oid = c.relnamespace\n" +
                "WHERE\n" +
                "    c.relkind = 'i'\n" +
                "   AND n.nspname = ? AND t.relname in (";
        // An empty tableNames list leaves in (), which PostgreSQL rejects; callers must pass at
        // least one name.
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        querySql += inClause.toString() + ") ORDER BY n.nspname,t.relname,c.relname,array_position(i.indkey::int2[], a.attnum)";
        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            // The result set is not closed on its own; closing the statement at the end of the try
            // block releases it.
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> list = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
            // Groups first by table and then by index name. Each index group goes through
            // getIndexDdl separately, so one HoJobTmp carries exactly one statement.
            Map<String, List<ColumnIndexPojo>> groupedByTableName = list.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
                String tableName = entry.getKey();
                List<ColumnIndexPojo> columns = entry.getValue();
                Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                    List<ColumnIndexPojo> value = stringListEntry.getValue();
                    // Read before the DDL is built; a null isUnique would fail here on unboxing.
                    boolean isUnique = value.get(0).getIsUnique();
                    String index = getIndexDdl(value, schema, tableName);
                    // Primary-key indexes produce empty DDL and are skipped here, so they never
                    // become index jobs.
                    if (ObjectUtil.isEmpty(index)) {
                        continue;
                    }
                    // Source and destination get the same name, JSON and DDL, and tag is true.
                    // Schema and table names are not set on these jobs, unlike in
                    // assembleIndexBySchemaList.
                    HoJobTmp s = new HoJobTmp();
                    s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                    s.setSrcObjectNameSub(stringListEntry.getKey());
                    s.setSrcDdl(index);
                    s.setSrcField(JSONObject.toJSONString(value));
                    s.setDestObjectNameSub(stringListEntry.getKey());
                    s.setDestField(JSONObject.toJSONString(value));
                    s.setDestDdl(index);
                    s.setTag(true);
                    jobTmpList.add(s);
                }
            }
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 组装相应表的索引定义（Index）。
     *
     * @param conn         数据库连接对象
     * @param shemaNameList 表的模式
     * @param tableNameList 表名列表
     * @return 索引定义列表
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // position is the 1-based place of the column within indkey, found with array_position.
        // Ordering the whole result by it, then grouping with encounter order kept, lists each
        // index's columns in key order. For an index on (b, a) where a has attnum 1 and b has
        // attnum 2, b gets position 1 and a gets position 2, so the DDL lists "b","a".
        StringBuilder sqlBuilder = new StringBuilder("SELECT\n" +
                "    n.nspname AS tableSchema,\n" +
                "    t.relname AS tableName,\n" +
                "    c.relname AS indexName,\n" +
                "    a.attname AS columnName,\n" +
                "    i.indisunique AS isUnique,\n" +
                "    'BTREE' AS indexType,\n" +
                "    i.indisprimary AS isPrimary,\n" +
                "    array_position(i.indkey, a.attnum) as position\n" +
                "FROM\n" +
                "    pg_class c\n" +
                "JOIN\n" +
                "    pg_index i ON c.oid = i.indexrelid\n" +
                "JOIN\n" +
                "    pg_class t ON i.indrelid = t.oid\n" +
                "JOIN\n" +
                "    pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(i.indkey)\n" +
                "JOIN\n" +
                "    pg_namespace n ON n.oid = c.relnamespace\n" +
                "WHERE\n" +
                "    c.relkind = 'i'\n" +
                "   AND n.nspname in (");
        // 构建 IN 子句的占位符
        StringBuilder inShemaName = new StringBuilder();
        // Placeholders are numbered schemas first, then tables. With two schemas and three tables,
        // schemas bind at 1 and 2 and tables at 3 to 5. Every listed table name is matched in
        // every listed schema.
        for (int i = 0; i < shemaNameList.size(); i++) {
            if (i == 0) {
                inShemaName.append("?");
            } else {
                inShemaName.append(",?");
            }
        }
        StringBuilder inTableName = new StringBuilder();
        for (int i = 0; i < tableNameList.size(); i++) {
            if (i == 0) {
                inTableName.append("?");
            } else {
                inTableName.append(",?");
            }
        }
        String sql = sqlBuilder.append(inShemaName).append(") ").append("AND t.relname in (").append(inTableName).append(")")
                .append("ORDER BY position ASC").toString();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < shemaNameList.size(); i++) {
                statement.setString(i + 1, shemaNameList.get(i));
            }
            for (int i = 0; i < tableNameList.size(); i++) {
                statement.setString(i + shemaNameList.size() + 1, tableNameList.get(i));
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // 遍历查询结果，按模式、表和索引名分组
            List<ColumnIndexPojo> pojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
            // Three levels of grouping (schema, table, index name) give one HoJobTmp per index,
            // with schema and table stored on the job.
            Map<String, List<ColumnIndexPojo>> schemaNameMap = pojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> schemaNameEntry : schemaNameMap.entrySet()) {
                String schemaName = schemaNameEntry.getKey();
                List<ColumnIndexPojo> schemaPojoList = schemaNameEntry.getValue();
                Map<String, List<ColumnIndexPojo>> tableNameMap = schemaPojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
                for (Map.Entry<String, List<ColumnIndexPojo>> tableNameEntry : tableNameMap.entrySet()) {
                    String tableName = tableNameEntry.getKey();
                    List<ColumnIndexPojo> tablePojoList = tableNameEntry.getValue();
                    Map<String, List<ColumnIndexPojo>> indexNameMap = tablePojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                    for (Map.Entry<String, List<ColumnIndexPojo>> indexNameEntry : indexNameMap.entrySet()) {
                        List<ColumnIndexPojo> value = indexNameEntry.getValue();
                        Boolean isUnique = value.get(0).getIsUnique();
                        String index = getIndexDdl(value, schemaName, tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
                        s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                        s.setSrcObjectNameSub(indexNameEntry.getKey());
                        s.setSrcDdl(index);
                        s.setSrcField(JSONObject.toJSONString(value));
                        s.setDestObjectNameSub(indexNameEntry.getKey());
                        s.setDestField(JSONObject.toJSONString(value));
                        s.setDestDdl(index);
                        s.setTag(true);
                        jobTmpList.add(s);
                    }
                }
            }
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 组装相应表的分区表定义（Partition）。
     *
     * @param conn         数据库连接对象
     * @param srcSchemaName 源数据库模式名
     * @param srcObjectName 表名
     * @return 分区信息列表
     */
    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        // 1. 查询父分区表的 Oid
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<TablePartitionPojo> partitionList = new ArrayList<>();
        // 0 means not found, since no catalog row carries oid 0. The lookup matches a relation of
        // any kind with that name; if several rows came back, the last oid would win.
        long parentOid = 0;
        String parentOidSql = "SELECT pc.oid FROM pg_class pc JOIN pg_namespace pn ON pc.relnamespace = pn.oid where pn.nspname = ? and relname = ?;";
        try (PreparedStatement statement = conn.prepareStatement(parentOidSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                parentOid = rs.getLong("oid");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // 如果找不到父 Oid，直接返回空列表
        if (parentOid == 0) {
            return jobTmpList;
        }

        // Lists direct children through pg_inherits whose parent has the given name. Both child
        // and parent must sit in the namespace being queried, so only children in the parent's
        // schema are found.
        String partitionSql = "SELECT c.oid,c.relname FROM pg_class c JOIN pg_inherits i ON c.oid = i.inhrelid JOIN pg_class p ON i.inhparent = p.oid JOIN pg_namespace n ON c.relnamespace = n.oid and p.relnamespace = n.oid WHERE n.nspname = ? AND p.relname = ?;";
        try (PreparedStatement statement = conn.prepareStatement(partitionSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            // 获取分区表的 Oid 和名称
            ResultSet partitionRS = statement.executeQuery();
            while (partitionRS.next()) {
                long oid = partitionRS.getLong("oid");
                String name = partitionRS.getString("relname");
                // Each first-level child is recorded with the parent's oid, so its method and
                // partition columns come from the parent table and its bound comes from the child
                // itself.
                partitionList.add(getPartitionInfo(conn, partitionList, srcSchemaName, srcObjectName, parentOid, oid, name, false));
                // 分区表的子分区列表
                String subPartitionSql = "SELECT c.oid,c.relname FROM pg_class c JOIN pg_inherits i ON c.oid = i.inhrelid JOIN pg_class p ON i.inhparent = p.oid JOIN pg_namespace n ON c.relnamespace = n.oid and p.relnamespace = n.oid WHERE n.nspname = ? AND p.oid = ?;";
                try (PreparedStatement subStatement = conn.prepareStatement(subPartitionSql)) {
                    subStatement.setString(1, srcSchemaName);
                    subStatement.setLong(2, oid);
                    subStatement.setQueryTimeout(30);
                    // 获取子分区表的 Oid 和名称
                    ResultSet subPartitionRS = subStatement.executeQuery();
                    while (subPartitionRS.next()) {
                        long subOid = subPartitionRS.getLong("oid");
                        String subName = subPartitionRS.getString("relname");
                        // Subpartitions pass the first-level child's oid as parentOid, so their
                        // method and columns describe how that child is partitioned.
                        partitionList.add(getPartitionInfo(conn, partitionList, srcSchemaName, srcObjectName, oid, subOid, subName, true));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // No children means an empty job list, even though the table exists.
        if (CollectionUtil.isEmpty(partitionList)) {
            return jobTmpList;
        }

        // Every partition becomes one job, typed PARTITION or, when flagged, SUBPARTITION. Source
        // and destination share the schema, table and partition names, and the TablePartitionPojo
        // is serialized to JSON for both fields.
        partitionList.forEach(
                partition -> {
                    HoJobTmp jobTmp = new HoJobTmp();
                    jobTmp.setType(BaseEnum.JobTmpType.PARTITION.getCode());
                    if (partition.getSubPartition()) {
                        jobTmp.setType(BaseEnum.JobTmpType.SUBPARTITION.getCode());
                    }
                    jobTmp.setSrcSchemaName(srcSchemaName);
                    jobTmp.setSrcObjectName(srcObjectName);
                    jobTmp.setSrcObjectNameSub(partition.getPartitionName());
                    jobTmp.setDestSchemaName(srcSchemaName);
                    jobTmp.setDestObjectName(srcObjectName);
                    jobTmp.setDestObjectNameSub(partition.getPartitionName());
                    jobTmp.setSrcField(JSONObject.toJSONString(partition));
                    jobTmp.setDestField(JSONObject.toJSONString(partition));
                    jobTmp.setTag(true);
                    jobTmpList.add(jobTmp);
                }
        );
        return jobTmpList;
    }

    /**
     * 根据索引结构获取对应的索引定义结构。
     *
     * @param conn                 数据库连接对象
     * @param columnIndexPojos      索引结构的实体类列表
     * @param schema               索引所属的模式名
     * @param tableName            索引所属表名
     * @return 对应的索引定义结构
     */
    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String schema, String tableName) {
        // The connection is not used; the DDL is built purely from the pojos.
        return getIndexDdl(columnIndexPojos, schema, tableName);
    }

    /**
     * 根据 Schema、Table 和约束信息列表获取约束定义（Constraint）。
     *
     * @param conn                  数据库连接对象
     * @param constraintPojos       包含约束信息的 ConstraintPojo 列表
     * @param tableSchema           要查询的 Schema
     * @param tableName             要查询的表名
     * @return 包含约束定义的 SQL 语句
     */
    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        // Delegates to the static builder, and conn is ignored.
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    /**
     * 将列信息转成 DDL
     *
     * @param columnMetaDataPojo 列信息
     * @param schema             schema
     * @param table              表名
     * @param seqs               序列任务列表，用于自增列的默认值
     * @return 将列信息转成 DDL
     */
    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        // Sequence jobs are keyed by source schema and object name run together, matching the key
        // later built from seqSchema plus seqName; toMap throws if two jobs share a key. Without
        // jobs the map stays empty, and no nextval default is carried over.
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            seqMap = seqs.stream().collect(Collectors.toMap(i1 -> i1.getSrcSchemaName() + i1.getSrcObjectName(), Function.identity()));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        // The schema is escaped with addQuotation, while the table name is wrapped in quotes as
        // given, producing for example CREATE TABLE "app"."orders" (.
        sb.append(String.format(" %s.\"%s\" ", addQuotation(schema), table));
        sb.append("(");
        // A column name that repeats in the input is written once, keeping its first occurrence.
        // The check runs before any separator is appended, so a skipped column leaves no stray
        // comma.
        List<String> tmpColumnList = new ArrayList<>();
        String regex = "nextval\\('([^']+)'::regclass\\)";
        String retval = "";
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            boolean isNum = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            if (tmpColumnList.contains(c.getColumnName())) {
                continue;
            } else {
                tmpColumnList.add(c.getColumnName());
            }
            // Every column after index 0 is preceded by a comma; the first gets a leading space
            // instead.
            if (i > 0) {
                retval = retval + ", ";
            } else {
                retval = retval + " ";
            }
            retval = retval + " \"" + c.getColumnName() + "\"  ";
            String columnDataType = "";
            // Only the value array, in any letter case, goes to getArrayType, which also sets
            // destDataType itself.
            if ("array".equalsIgnoreCase(c.getDataType())) {
                retval = getArrayType(c, retval, columnDataType, isNum);
            } else {
                // Maps PostgreSQL type names to target names and records the target in
                // columnDataType for setDestDataType. isNum marks types whose defaults are written
                // without quotes. Range and multirange types pass through unchanged and leave
                // columnDataType empty.
                switch (c.getDataType()) {
                    case "int4range":
                    case "int8range":
                    case "daterange":
                    case "tsrange":
                    case "tstzrange":
                    case "int4multirange":
                    case "int8multirange":
                    case "datemultirange":
                    case "tsmultirange":
                    case "tstzmultirange":
                    case "numrange":
                    case "nummultirange":
                        retval = retval + c.getDataType();
                        break;
                    // xml, money, name and jsonpath all become varchar, with the character length
                    // appended when known; for example, character varying with length 50 becomes
                    // varchar(50).
                    case "xml":
                    case "varchar":
                    case "character varying":
                    case "money":
                    case "name":
                    case "jsonpath":
                        retval = retval + "varchar";
                        columnDataType = "varchar";
                        if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                            retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                        }
                        break;
                    case "char":
                    case "character":
                        retval = retval + "char";
                        columnDataType = "char";
                        if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                            retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                        }
                        break;
                    // json and jsonb both become json, with a length appended only if one is
                    // present.
                    case "json":
                    case "jsonb":
                        retval = retval + "json";
                        columnDataType = "json";
                        if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                            retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                        }
                        break;
                    // smallint and the int family set isNum, so a default such as 0 is written
                    // bare.
                    case "smallint":
                        retval = retval + "smallint";
                        columnDataType = "smallint";
                        isNum = true;
                        break;
                    case "int":
                    case "int2":
                    case "int4":
                    case "integer":
                    case "oid":
                        retval = retval + "int";
                        columnDataType = "int";
                        isNum = true;
                        break;
                    // xid and xid8 map to bigint along with bigint itself, and all three set
                    // isNum.
                    case "bigint":
                    case "xid":
                    case "xid8":
                        retval = retval + "bigint";
                        columnDataType = "bigint";
                        isNum = true;
                        break;
                    case "float":
                    case "float4":
                    case "float8":
                    case "real":
                        retval = retval + "float";
                        columnDataType = "float";
                        isNum = true;
                        break;
                    case "double":
                    case "double precision":
                        retval = retval + "double";
                        columnDataType = "double";
                        isNum = true;
                        break;
                    // Precision is capped at 38 and the scale follows as is: precision 40 with
                    // scale 2 gives numeric(38,2), precision 10 with scale 2 gives numeric(10,2),
                    // and a blank precision gives bare numeric. A precision that is not integer
                    // text makes parseInt throw NumberFormatException.
                    case "numeric":
                        retval = retval + "numeric";
                        columnDataType = "numeric";
                        if (StringUtils.isNotBlank(c.getNumericPrecision())) {
                            retval = retval + "(";
                            if (Integer.parseInt(c.getNumericPrecision()) >= 38) {
                                retval = retval + "38";
                            } else {
                                retval = retval + c.getNumericPrecision();
                            }
                            retval = retval + "," + c.getNumericScale() + ")";
                        }
                        isNum = true;
                        break;
                    case "date":
                        retval = retval + "date";
                        columnDataType = "date";
                        break;
                    case "time":
                    case "time without time zone":
                        retval = retval + "time";
                        columnDataType = "time";
                        break;
                    case "time with time zone":
                        retval = retval + "time with time zone";
                        columnDataType = "time with time zone";
                        break;
                    case "timestamp":
                    case "timestamp without time zone":
                        retval = retval + "timestamp";
                        columnDataType = "timestamp";
                        break;
                    // timestamp with time zone becomes datetime with time zone, while timestamp
                    // without a zone becomes plain timestamp.
                    case "datetime with time zone":
                    case "timestamp with time zone":
                        retval = retval + "datetime with time zone";
                        columnDataType = "datetime with time zone";
                        break;
                    // text becomes clob and bytea becomes binary. Neither sets isNum, so their
                    // defaults are quoted.
                    case "clob":
                    case "text":
                        retval = retval + "clob";
                        columnDataType = "clob";
                        break;
                    case "binary":
                    case "bytea":
                        retval = retval + "binary";
                        columnDataType = "binary";
                        break;
                    case "boolean":
                        retval = retval + "boolean";
                        columnDataType = "boolean";
                        break;
                    case "guid":
                    case "uuid":
                        retval = retval + "guid";
                        columnDataType = "guid";
                        break;
                    // intervalType is lower-cased, so DAY TO SECOND becomes interval day to
                    // second; a blank intervalType also yields interval day to second.
                    case "interval":
                        if (StringUtils.isNotBlank(c.getIntervalType())) {
                            retval = retval + "interval " + c.getIntervalType().toLowerCase();
                            columnDataType = "interval " + c.getIntervalType().toLowerCase();
                        } else {
                            retval = retval + "interval day to second";
                            columnDataType = "interval day to second";
                        }
                        break;
                    // numericPrecision holds the geometry type set by getColunmInfo. The generic
                    // value GEOMETRY gets no modifier; any other value gets (type,srid) built from
                    // numericPrecision and numericScale.
                    case "geometry":
                        retval = retval + "geometry";
                        columnDataType = "geometry";
                        if (!"GEOMETRY".equals(c.getNumericPrecision())) {
                            retval = retval + "(";
                            retval = retval + c.getNumericPrecision();
                            retval = retval + "," + c.getNumericScale() + ")";
                        }
                        break;
                    // Here the generic value tested is Geometry, with that exact casing; any other
                    // value gets the (type,srid) modifier.
                    case "geography":
                        retval = retval + "geography";
                        columnDataType = "geography";
                        if (!"Geometry".equals(c.getNumericPrecision())) {
                            retval = retval + "(";
                            retval = retval + c.getNumericPrecision();
                            retval = retval + "," + c.getNumericScale() + ")";
                        }
                        break;
                    // A length of 1, read from numericPrecision or characterMaximumLength, becomes
                    // boolean. Other lengths keep bit(n), preferring numericPrecision and falling
                    // back to characterMaximumLength when numericPrecision is null.
                    case "bit":
                        if ("1".equals(c.getNumericPrecision()) || "1".equals(c.getCharacterMaximumLength())) {
                            retval = retval + "boolean";
                            columnDataType = "boolean";
                        } else {
                            retval = retval + "bit";
                            if (c.getNumericPrecision() == null) {
                                retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                            } else {
                                retval = retval + "(" + c.getNumericPrecision() + ")";
                            }
                            columnDataType = "bit";
                        }
                        break;
                    // Unknown types are copied unchanged, and columnDataType stays empty.
                    default:
                        retval = retval + c.getDataType();
                        break;
                }
                // Writes the chosen target type back onto the input pojo, so callers see
                // destDataType after this method returns; it is empty for range and unknown types.
                c.setDestDataType(columnDataType);
            }
            if ("NO".equals(c.getIsNullable())) {
                retval = retval + " not null";
            }
            // Default handling order: addMarks forces single quotes around the raw default.
            // Otherwise a nextval default is resolved through seqMap. Otherwise numeric-flagged
            // types are written bare, and the CURRENT_TIMESTAMP, CURRENT_DATE and CURRENT_DATETIME
            // keywords are flagged numeric here too. bit, timestamp, now, uuid and quoted literals
            // then get their own rules, and anything left is single-quoted.
            if (StringUtils.isNotBlank(c.getColumnDefault())) {
                if ((c.getAddMarks() != null) && c.getAddMarks()) {
                    retval = retval + " default '" + c.getColumnDefault() + "' ";
                } else {
                    if (!c.getColumnDefault().toLowerCase().contains("nextval")) {
                        // Setting isNum makes these keywords bypass quoting, so DEFAULT
                        // CURRENT_DATE stays a function call rather than the string
                        // 'CURRENT_DATE'.
                        if("CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault()) || "CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault()) || "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault())) {
                            isNum = true;
                        }
                        if (!c.getColumnDefault().matches(regex)) {
                            if (isNum) {
                                retval = retval + " default " + c.getColumnDefault();
                            } else {
                                // bit defaults collapse to 1 for '1' or '1'::"bit", and to 0 for
                                // any other text.
                                if ("bit".equals(c.getDataType())) {
                                    String def = "'1'::\"bit\"";
                                    if (!"'1'".equals(c.getColumnDefault())&&!def.equals(c.getColumnDefault())) {
                                        retval = retval + " default 0";
                                    } else {
                                        retval = retval + " default 1";
                                    }
                                } else {
                                    // Any default mentioning CURRENT_TIMESTAMP is reduced to the
                                    // bare keyword, dropping casts or precision around it.
                                    if (c.getColumnDefault().contains("CURRENT_TIMESTAMP")) {
                                        retval = retval + " default CURRENT_TIMESTAMP";
                                    } else if (c.getColumnDefault().contains("now")) {
                                        // Trace: now() becomes now" once the parentheses are
                                        // replaced with a quote, so the output is default "now".
                                        retval = retval + " default \"" + c.getColumnDefault().replace("()", "\"");
                                    } else if (c.getColumnDefault().toLowerCase().contains("gen_random_uuid")) {
                                        retval = retval + " default " + c.getColumnDefault();
                                    } else if (c.getColumnDefault().contains("'")) {
                                        retval = retval + " default " + c.getColumnDefault();
                                    } else {
                                        // Remaining defaults are single-quoted, so abc becomes
                                        // default 'abc'.
                                        retval = retval + " default '" + c.getColumnDefault() + "' ";
                                    }
                                }
                            }
                        }
                    } else {
                        // nextval defaults need both seqSchema and seqName plus a matching
                        // sequence job. The default then names the job's destination sequence with
                        // .NEXTVAL, for example "app"."orders_seq".NEXTVAL. With no match nothing
                        // is written, and the column has no default.
                        if (StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())) {
                            HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
                            if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                                retval = retval + " default " + "\"" + hoJobTmp.getDestSchemaName() + "\"" + "." + "\"" + hoJobTmp.getDestObjectName() + "\"" + ".NEXTVAL";
                            }
                        }
                    }
                }
            }
            // A comment containing a single quote has each quote doubled inside single quotes,
            // so it's becomes comment 'it''s'.
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                if (c.getColumnComment().contains("'")) {
                    retval = retval + " comment '" + c.getColumnComment().replace("'", "''") + "'";
                } else {
                    retval = retval + " comment '" + c.getColumnComment() + "'";
                }
            }
        }
        // All column text accumulates in retval and is appended once; the statement is then closed
        // with ); and formatted.
        sb.append(retval);
        sb.append(");");
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * 将数组类型列的类型信息追加到DDL字符串。
     *
     * @param c           包含列数据的ColumnMetaDataPojo对象
     * @param retval      DDL字符串的初始内容
     * @param columnDataType 记录列数据类型的可选字符串
     * @param isNum       是否为数值类型
     * @return 追加了列类型的DDL字符串
     */
    public String getArrayType(ColumnMetaDataPojo c, String retval, String columnDataType, boolean isNum) {
        // The caller passes an empty columnDataType and its own isNum. Java passes these by value,
        // so only the returned string and the setDestDataType call carry results back. arrayType
        // must be set, because a switch on a null String throws NullPointerException; the column
        // must therefore have been enriched by getColunmInfo.
        String replaceType = c.getArrayType();
        String length = null;
        // attndims of 0 or 1 both give [], and 2 gives [][].
        if (c.getArrayDimension() == 1 || c.getArrayDimension() == 0) {
            length = "[]";
        } else if (c.getArrayDimension() == 2) {
            length = "[][]";
        }
        switch (replaceType) {
            case "xml":
            case "varchar":
            case "character varying":
            case "jsonpath":
                // The length follows the brackets, so a varchar array with length 20 becomes
                // varchar[](20).
                retval = retval + "varchar" + length;
                columnDataType = "varchar" + length;
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                }
                break;
            case "char":
            case "character":
            case "bpchar":
                retval = retval + "char" + length;
                columnDataType = "char" + length;
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                }
                break;
            case "json":
            case "jsonb":
                retval = retval + "json" + length;
                columnDataType = "json" + length;
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                }
                break;
            case "smallint":
                retval = retval + "smallint" + length;
                columnDataType = "smallint" + length;
                isNum = true;
                break;
            case "int":
            case "int2":
            case "int4":
            case "integer":
                retval = retval + "int" + length;
                // Prefixed with the caller's empty columnDataType, this yields int[] for a
                // one-dimensional array.
                columnDataType = columnDataType + "int" + length;
                isNum = true;
                break;
            case "bigint":
            case "int8":
                retval = retval + "bigint" + length;
                columnDataType = "bigint" + length;
                isNum = true;
                break;
            case "float":
            case "float4":
            case "float8":
            case "real":
                retval = retval + "float" + length;
                columnDataType = "float" + length;
                isNum = true;
                break;
            case "double":
            case "double precision":
                retval = retval + "double" + length;
                columnDataType = "double" + length;
                isNum = true;
                break;
            // money arrays map to numeric here, whereas a scalar money column maps to varchar in
            // getDDLByMetaData. Precision is capped at 38 and appended after the brackets, giving
            // for example numeric[](10,2).
            case "numeric":
            case "money":
                retval = retval + "numeric" + length;
                columnDataType = "numeric" + length;
                if (StringUtils.isNotBlank(c.getNumericPrecision())) {
                    retval = retval + "(";
                    if (Integer.parseInt(c.getNumericPrecision()) >= 38) {
                        retval = retval + "38";
                    } else {
                        retval = retval + c.getNumericPrecision();
                    }
                    retval = retval + "," + c.getNumericScale() + ")";
                }
                isNum = true;
                break;
            case "date":
                retval = retval + "date" + length;
                columnDataType = "date" + length;
                break;
            case "time":
            case "time without time zone":
                retval = retval + "time" + length;
                columnDataType = "time" + length;
                break;
            // Zone-aware time and timestamp arrays get no bracket suffix, in either the DDL or
            // destDataType.
            case "time with time zone":
            case "timetz":
                retval = retval + "time with time zone";
                columnDataType = "time with time zone";
                break;
            case "timestamp":
            case "timestamp without time zone":
                retval = retval + "timestamp" + length;
                columnDataType = "timestamp" + length;
                break;
            case "datetime with time zone":
            case "timestamp with time zone":
            case "timestamptz":
                retval = retval + "datetime with time zone";
                columnDataType = "datetime with time zone";
                break;
            case "clob":
            case "text":
                retval = retval + "clob" + length;
                columnDataType = "clob" + length;
                break;
            case "binary":
            case "bytea":
                retval = retval + "binary" + length;
                columnDataType = "binary" + length;
                break;
            case "boolean":
            case "bool":
                retval = retval + "boolean" + length;
                columnDataType = "boolean" + length;
                break;
            case "guid":
            case "uuid":
                retval = retval + "guid" + length;
                columnDataType = "guid" + length;
                break;
            // Interval arrays get no bracket suffix. A blank intervalType gives bare interval
            // rather than the day to second fallback used for scalar columns.
            case "interval":
                if (StringUtils.isNotBlank(c.getIntervalType())) {
                    retval = retval + "interval " + c.getIntervalType().toLowerCase();
                    columnDataType = "interval " + c.getIntervalType().toLowerCase();
                } else {
                    retval = retval + "interval";
                    columnDataType = "interval";
                }
                break;
            case "geometry":
                retval = retval + "geometry" + length;
                columnDataType = "geometry" + length;
                if (!"GEOMETRY".equals(c.getNumericPrecision())) {
                    retval = retval + "(";
                    retval = retval + c.getNumericPrecision();
                    retval = retval + "," + c.getNumericScale() + ")";
                }
                break;
            case "geography":
                retval = retval + "geography" + length;
                columnDataType = "geography" + length;
                if (!"Geometry".equals(c.getNumericPrecision())) {
                    retval = retval + "(";
                    retval = retval + c.getNumericPrecision();
                    retval = retval + "," + c.getNumericScale() + ")";
                }
                break;
            // A one-bit array becomes boolean with brackets. Otherwise the length goes before the
            // brackets, as in bit(8)[], and destDataType records plain bit.
            case "bit":
                if ("1".equals(c.getNumericPrecision()) || "1".equals(c.getCharacterMaximumLength())) {
                    retval = retval + "boolean" + length;
                    columnDataType = "boolean" + length;
                } else {
                    retval = retval + "bit";
                    if (c.getNumericPrecision() == null) {
                        retval = retval + "(" + c.getCharacterMaximumLength() + ")" + length;
                    } else {
                        retval = retval + "(" + c.getNumericPrecision() + ")" + length;
                    }
                    columnDataType = "bit";
                }
                break;
            // Unmatched element types append the column's data type, not the element type.
            default:
                retval = retval + c.getDataType();
                break;
        }
        c.setDestDataType(columnDataType);
        return retval;
    }

    /**
     * 获取特定表的主键、唯一和检查约束信息。
     *
     * @param connection  数据库连接对象
     * @param srcSchemaName 源数据模式名
     * @param srcObjectName 源数据表名
     * @return 表的约束信息列表
     */
    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        // Combines primary and unique rows, then check rows, in that order; foreign keys are not
        // included. An SQLException from either helper, already rewrapped with a message, surfaces
        // as RuntimeException.
        List<ConstraintPojo> constraintList = new ArrayList<>();
        try {
            List<ConstraintPojo> primaryAndUniqueKeys = getPrimaryAndUniqueKeysForPG(connection, srcSchemaName, srcObjectName);
            constraintList.addAll(primaryAndUniqueKeys);
            List<ConstraintPojo> checkConstraints = getCheckConstraints4Constraint(connection, srcSchemaName, srcObjectName);
            constraintList.addAll(checkConstraints);
            return constraintList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询指定列的最大值、平均值和最小值，用于源数据库和目标数据库之间的比较。
     *
     * @param srcBasicsCoulmn 要比较的列名
     * @param connSrc       源数据库连接对象
     * @param srcSchemaName 源数据库模式名
     * @param srcObjectName 源数据库表名
     * @return 最大值、平均值和最小值的列表
     */
    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        StringBuffer souBuffer = new StringBuffer();
        // Every identifier goes through addQuotation, so column, schema and table names are
        // escaped. The query returns one row of three values.
        String ddl = souBuffer.append("select  ").
                append("MAX(").append(addQuotation(srcBasicsCoulmn)).append("),").
                append("ROUND(AVG(").append(addQuotation(srcBasicsCoulmn)).append("),2), ").
                append("MIN(").append(addQuotation(srcBasicsCoulmn)).append(") ").
                append("FROM ").append(addQuotation(srcSchemaName)).append(".").append(addQuotation(srcObjectName)).toString();
        Statement statement = null;
        ResultSet res = null;
        try {
            statement = connSrc.createStatement();
            statement.execute(ddl);
            res = statement.getResultSet();
            List<BigDecimal> resultList = new ArrayList<>();
            ResultSetMetaData metaData = res.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Each value is rescaled to two places with HALF_UP, so a MAX of 10 becomes 10.00 and
            // an AVG already rounded by SQL to 2.35 stays 2.35. The list order is MAX, AVG, MIN.
            while (res.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    BigDecimal value = res.getBigDecimal(i);
                    resultList.add(value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
            // 返回保存结果数据的列表
            return resultList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // Errors while closing are printed and swallowed, so they never replace the method's
            // result or its exception.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 统计源数据库表的行数，用于比较源数据库和目标数据库中相同表的数据量。
     *
     * @param connSrc        源数据库连接对象
     * @param srcSchemaName 源数据库模式名
     * @param srcObjectName 源数据库表名
     * @return 表的行数
     */
    @Override
    public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {
        // count(*) always returns exactly one row, so the null return is reached only if that row
        // is missing.
        String sql = "SELECT count(*) from " + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try (PreparedStatement statement = connSrc.prepareStatement(sql)) {
            // 执行查询
            ResultSet resultSet = statement.executeQuery();
            // 获取结果
            if (resultSet.next()) {
                return resultSet.getLong(1); // 索引值为1的列是count值
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return null;
    }


    /**
     * 根据 Schema、Table 和约束信息列表获取约束定义（Constraint）。
     *
     * @param conn                  数据库连接对象
     * @param shemaNameList         要查询的 Schema列表
     * @param tableNameList         要查询的表名列表
     * @return 包含约束定义的 SQL 语句
     */
    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // Same constraint query as QUERY_TABLE_CONSTRAINT_INFO, except that schema and table
        // filters are IN lists, numbered like those in assembleIndexBySchemaList. Rows are grouped
        // by schema, table and constraint name, and each group produces one HoJobTmp whose type
        // comes from BaseEnum.JobTmpType.getCodeByNickName. UNIQUE constraints yield empty DDL and
        // are skipped.
        StringBuilder sqlBuilder = new StringBuilder("select temp.tableSchema as schemaName,temp.constraintName, \n" +
                "temp.referencedTableSchema, \n" +
                "temp.tableName, \n" +
                "temp.referencedTableName, \n" +
                "temp.constraintType, \n" +
                "temp.autoIncrement, \n" +
                "temp.updateRule, \n" +
                "temp.deleteRule, \n" +
                "isc.column_name as columnName, \n" +
                "risc.column_name as referencedColumnName,\n" +
                "temp.checkWhere, \n" +
                "isc.data_type as constraintType \n" +
                "from( \n" +
                "select pco.conname as constraintName, \n" +
                "pn.nspname as tableSchema, \n" +
                "rpn.nspname as referencedTableSchema, \n" +
                "(select relname from pg_class sc where sc.oid=pco.conrelid) AS tableName, \n" +
                "(select relname from pg_class sc where sc.oid=pco.confrelid) AS referencedTableName, \n" +
                "CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' " +
                "ELSE null END AS constraintType, \n" +
                "'' AS autoIncrement, \n" +
                "CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' " +
                "WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
                "CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' " +
                "WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
                "pg_get_constraintdef(pco.oid) AS checkWhere, \n" +
                "UNNEST(pco.conkey) AS attnum, \n" +
                "UNNEST(pco.confkey) AS referencedattnum, \n" +
                "generate_subscripts(pco.conkey, 1) AS keyPosition \n" +
                "from pg_constraint pco \n" +
                "left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey \n" +
                "left join pg_namespace pn on pco.connamespace =pn.oid \n" +
                "left join pg_namespace rpn on rpco.connamespace =rpn.oid \n" +
                ")temp \n" +
                "left join information_schema.columns isc on temp.tableName =isc.table_name and temp.tableSchema = isc.table_schema  and  temp.attnum = isc.ordinal_position \n" +
                "left join information_schema.columns risc on temp.referencedTableSchema = risc.table_schema and temp.referencedTableName=risc.table_name and temp.referencedattnum = risc.ordinal_position \n" +
                "where temp.tableSchema in (");
        StringBuilder inShemaName = new StringBuilder();
        for (int i = 0; i < shemaNameList.size(); i++) {
            if (i == 0) {
                inShemaName.append("?");
            } else {
                inShemaName.append(",?");
            }
        }
        StringBuilder inTableName = new StringBuilder();
        for (int i = 0; i < tableNameList.size(); i++) {
            if (i == 0) {
                inTableName.append("?");
            } else {
                inTableName.append(",?");
            }
        }
        // Ordering by keyPosition makes multi-column primary and foreign keys list their
        // columns in key order after grouping.
        String sql = sqlBuilder.append(inShemaName).append(") ").append("AND temp.tableName in (").append(inTableName).append(")")
                        .append("ORDER BY temp.keyPosition asc").toString();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < shemaNameList.size(); i++) {
                statement.setString(i + 1, shemaNameList.get(i));
            }
            for (int i = 0; i < tableNameList.size(); i++) {
                statement.setString(i + shemaNameList.size() + 1, tableNameList.get(i));
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> pojoList = ConstraintPojo.getConstraintPojo(resultSet, 3);
            Map<String, List<ConstraintPojo>> schemaNameMap = pojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getSchemaName, Collectors.toList()));
            for (Map.Entry<String, List<ConstraintPojo>> schemaNameEntry : schemaNameMap.entrySet()) {
                String schemaName = schemaNameEntry.getKey();
                List<ConstraintPojo> schemaPojoList = schemaNameEntry.getValue();
                Map<String, List<ConstraintPojo>> tableNameMap = schemaPojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getTableName, Collectors.toList()));
                for (Map.Entry<String, List<ConstraintPojo>> tableNameEntry : tableNameMap.entrySet()) {
                    String tableName = tableNameEntry.getKey();
                    List<ConstraintPojo> tablePojoList = tableNameEntry.getValue();
                    Map<String, List<ConstraintPojo>> constraintNameMap = tablePojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName, Collectors.toList()));
                    for (Map.Entry<String, List<ConstraintPojo>> constraintNameEntry : constraintNameMap.entrySet()) {
                        String constraintName = constraintNameEntry.getKey();
                        List<ConstraintPojo> value = constraintNameEntry.getValue();
                        String constraintType = value.get(0).getConstraintType();
                        String constraintDDl = getDDLByConstraintInfo(value, schemaName, tableName);
                        if (ObjectUtil.isEmpty(constraintDDl)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
                        s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
                        s.setSrcObjectNameSub(constraintName);
                        s.setSrcDdl(constraintDDl);
                        s.setSrcField(JSONObject.toJSONString(value));
                        s.setDestObjectNameSub(constraintName);
                        s.setDestField(JSONObject.toJSONString(value));
                        s.setDestDdl(constraintDDl);
                        s.setTag(true);
                        jobTmpList.add(s);
                    }
                }
            }
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取相应表的 Constraint 和 Index 总数列表。
     *
     * @param connection    数据源连接对象
     * @param shemaNameList 要查询的 Schema 列表
     * @param tableNameList 要查询的表名列表
     * @return 包含总数信息的 TotalInfo 列表
     */
    @Override
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
        // Always returns an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * 检查数据库连接的权限信息
     *
     * @param connection 数据库连接对象
     * @param type       权限检查类型，为 1 时解析非超级用户的具体权限
     * @return 表示数据库连接权限的 UserPermission 对象
     */
    @Override
    public Object checkPermission(Connection connection, Integer type) {
        // A superuser gets every flag set at once. Anyone else runs CHECK_PERMISSION, and flags
        // are set only when type equals Constant.Number.INT_1. For any other type, or when no role
        // privileges are found, the pojo comes back with its flags untouched.
        UserPermission pojo = new UserPermission();
        try (PreparedStatement statementAdmin = connection.prepareStatement(QUERY_ADMIN)) {
            ResultSet result = statementAdmin.executeQuery();
            Object isAdmin = null;
            while (result.next()) {
                isAdmin = result.getString("rolsuper");
            }
            // rolsuper is compared as text. Objects.equals keeps a missing row, where isAdmin
            // stays null, on the non-superuser path.
            if(Objects.equals(isAdmin, "t")){
                pojo.setMetadata(true);
                pojo.setView(true);
                pojo.setTrigger(true);
                pojo.setExecute(true);
                pojo.setEvent(true);
                pojo.setSequence(true);
                pojo.setIndex(true);
            }else{
                try (PreparedStatement statement = connection.prepareStatement(CHECK_PERMISSION)) {
                    ResultSet resultSet = statement.executeQuery();
                    List<UserPermissionPojo> userPermissions = UserPermissionPojo.getUserPojo(resultSet, 2);
                    if (CollectionUtil.isNotEmpty(userPermissions) && Objects.equals(type, Constant.Number.INT_1)) {
                        // SELECT turns on metadata, sequence and index together. SHOW_VIEW,
                        // TRIGGER, EXECUTE and EVENT each turn on one flag. Privilege names for
                        // which getEnumByName returns null change nothing.
                        Map<String, UserPermissionPojo> map = userPermissions.stream().collect(Collectors.toMap(UserPermissionPojo::getPrivilegeType, Function.identity()));
                        for (Map.Entry<String, UserPermissionPojo> entry : map.entrySet()) {
                            BaseEnum.MysqlUserPermission enumByName = BaseEnum.MysqlUserPermission.getEnumByName(entry.getKey());
                            if (enumByName != null) {
                                if (enumByName.equals(BaseEnum.MysqlUserPermission.SELECT)) {
                                    pojo.setMetadata(true);
                                    pojo.setSequence(true);
                                    pojo.setIndex(true);
                                }
                                if (enumByName.equals(BaseEnum.MysqlUserPermission.SHOW_VIEW)) {
                                    pojo.setView(true);
                                }
                                if (enumByName.equals(BaseEnum.MysqlUserPermission.TRIGGER)) {
                                    pojo.setTrigger(true);
                                }
                                if (enumByName.equals(BaseEnum.MysqlUserPermission.EXECUTE)) {
                                    pojo.setExecute(true);
                                }
                                if (enumByName.equals(BaseEnum.MysqlUserPermission.EVENT)) {
                                    pojo.setEvent(true);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    throw new RuntimeException(e);
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        return pojo;
    }


    /**
     * 获取指定数据库中表的数量。
     *
     * @param connection 数据库连接对象
     * @return 表的数量
     */
    @Override
    public int getTableCount(Connection connection) {
        // Returns 0 without querying; the other count methods that follow do the same.
        return 0;
    }

    /**
     * 获取指定数据库中分区表的数量。
     *
     * @param connection 数据库连接对象
     * @return 分区表的数量
     */
    @Override
    public int getTablePartitionCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中视图的数量。
     *
     * @param connection 数据库连接对象
     * @return 视图的数量
     */
    @Override
    public int getViewCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中触发器的数量。
     *
     * @param connection 数据库连接对象
     * @return 触发器的数量
     */
    @Override
    public int getTriggerCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中存储过程的数量。
     *
     * @param connection 数据库连接对象
     * @return 存储过程的数量
     */
    @Override
    public int getProcedureCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中函数的数量。
     *
     * @param connection 数据库连接对象
     * @return 函数的数量
     */
    @Override
    public int getFunctionCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中索引的数量。
     *
     * @param connection 数据库连接对象
     * @return 索引的数量
     */
    @Override
    public int getIndexCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中约束的数量。
     *
     * @param connection 数据库连接对象
     * @return 约束的数量
     */
    @Override
    public int getConstraintCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库中事件的数量。
     *
     * @param connection 数据库连接对象
     * @return 事件的数量
     */
    @Override
    public int getEventCount(Connection connection) {
        return 0;
    }

    /**
     * 获取指定数据库的表空间使用情况。
     *
     * @param connection 数据库连接对象
     * @return 表空间使用情况的字符串表示
     */
    @Override
    public String getTableSpaceSize(Connection connection) {
        // Returns an empty string without querying the server.
        return "";
    }

    /**
     * 选择源数据库中同步对象的 DDL (Data Definition Language) 脚本。
     *
     * @param conn        源数据库连接对象
     * @param srcSchemaName 源数据库模式名
     * @param srcObjectName 源数据对象名
     * @param type        JobTmpType
     * @return 同步对象的 DDL 脚本
     */
    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
        // Chooses an instance SQL template by type: 11 picks tableSql, 12 viewSql, 13 seqSql, 15
        // proSql, 16 trigSql, and any other value falls back to tableSql. Every template binds
        // schema then object name and exposes table_ddl, so only the first row's table_ddl is
        // returned, or an empty string when nothing matches. A null type throws
        // NullPointerException when the switch unboxes it.
        String ddl = null;
        switch (type) {
            case 11:
                ddl = tableSql;
                break;
            case 12:
                ddl = viewSql;
                break;
            case 13:
                ddl = seqSql;
                break;
            case 15:
                ddl = proSql;
                break;
            case 16:
                ddl = trigSql;
                break;
            default:
                ddl = tableSql;
        }

        try (PreparedStatement statement = conn.prepareStatement(ddl)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getString("table_ddl") : "";
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 执行语句获取结果集
     *
     * @param conn        数据库连接
     * @param sql         执行语句
     * @param type        为 1 时不读取结果，直接返回空列表
     * @return 结果集列表
     */
    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
        // Runs caller-supplied SQL as is. When type is 1 the query still executes, but an empty
        // list is returned without reading rows; a null type throws NullPointerException on
        // unboxing. Otherwise each row becomes a LinkedHashMap in column order, keyed by the
        // lower-cased column label, so two columns with the same label keep only the later value.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // type 为 1 时直接返回空的结果集
            if (type == 1) {
                return rows;
            }
            ResultSetMetaData md = resultSet.getMetaData();
            int count = md.getColumnCount();
            Map<String, Object> row;
            String colName;
            Object value;

            while (resultSet.next()) {
                row = new LinkedHashMap<>(count);
                for (int i = 1; i <= count; i++) {
                    colName = md.getColumnLabel(i).toLowerCase();
                    // Check if the column type is BYTEA or TEXT
                    switch (md.getColumnTypeName(i).toUpperCase()) {
                        case "TEXT":
                            value = "TEXT Data";
                            break;
                        case "BYTEA":
                            value = "BYTEA Data";
                            break;
                        default:
                            value = resultSet.getObject(i);
                            break;
                    }

                    row.put(colName, value);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 执行语句获取结果集数
     *
     * @param conn        数据库连接
     * @param sql         执行语句
     * @return 结果集数
     */
    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql) {
        // Returns the first column of the first row as an int, or 0 when the query returns no
        // rows, so a SELECT count(*) yields its count.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // 检查是否有结果返回
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        // Returns an immutable empty list; the methods that follow likewise return empty
        // collections or 0 without touching the connection.
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
        return Collections.emptyMap();
    }

    @Override
    public List<SysUsers> getUserAndRole(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public int getDbId(Connection connection, String dbName) {
        return 0;
    }

    /**
     * 获取表的所有约束信息。
     *
     * @param conn        数据库连接对象
     * @param tableSchema 源数据模式名
     * @param tableName   源数据表名
     * @return 表的约束信息列表
     */
    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
        // Single-table form of getConstraintBySchemaList: groups rows by constraint name only and
        // leaves schema and table names off the jobs. UNIQUE and any unrecognized type produce
        // empty DDL and are skipped.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 3);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                Map<String, List<ConstraintPojo>> collect = constraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
                for (Map.Entry<String, List<ConstraintPojo>> entry : collect.entrySet()) {
                    String constraintName = entry.getKey();
                    List<ConstraintPojo> value = entry.getValue();
                    String constraintType = value.get(0).getConstraintType();
                    String constraintDDl = getDDLByConstraintInfo(value, tableSchema, tableName);
                    if (ObjectUtil.isEmpty(constraintDDl)) {
                        continue;
                    }
                    HoJobTmp s = new HoJobTmp();
                    s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
                    s.setSrcObjectNameSub(constraintName);
                    s.setSrcDdl(constraintDDl);
                    s.setSrcField(JSONObject.toJSONString(value));
                    s.setDestObjectNameSub(constraintName);
                    s.setDestField(JSONObject.toJSONString(value));
                    s.setDestDdl(constraintDDl);
                    s.setTag(true);
                    jobTmpList.add(s);
                }
            }
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取表的 Primary 和 Unique 约束信息。
     *
     * @param conn        数据库连接对象
     * @param schemaName 源数据模式名
     * @param tableName   源数据表名
     * @return 表的 Primary 和 Unique 约束信息列表
     */
    private List<ConstraintPojo> getPrimaryAndUniqueKeysForPG(Connection conn, String schemaName, String tableName) throws SQLException {
        // Rows are ordered by ordinal_position, so composite keys list their columns in key
        // order. PRIMARY KEY and UNIQUE rows carry their constraint_type text directly,
        // matching the words getDDLByConstraintInfo compares.
        String query = "SELECT " +
                "    tc.constraint_name, " +
                "    tc.constraint_type, " +
                "    kcu.column_name, " +
                "    c.data_type AS column_data_type, " +
                "    tc.table_schema AS schema_name, " +
                "    tc.table_name " +
                "FROM " +
                "    information_schema.table_constraints tc " +
                "JOIN " +
                "    information_schema.key_column_usage kcu " +
                "    ON tc.constraint_name = kcu.constraint_name " +
                "    and tc.table_schema =  kcu.table_schema " +
                "JOIN " +
                "    information_schema.columns c " +
                "    ON kcu.table_name = c.table_name " +
                "    AND kcu.column_name = c.column_name " +
                "    and kcu.table_schema = c.table_schema " +
                "WHERE " +
                "    tc.table_schema = ? " +
                "    AND tc.constraint_type IN ('PRIMARY KEY', 'UNIQUE') " +
                "    AND tc.table_name = ? " +
                "ORDER BY kcu.ordinal_position";
        List<ConstraintPojo> constraints = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Only name, type, column and data type are filled; table and schema are not set
                // on these pojos.
                ConstraintPojo constraintPojo = new ConstraintPojo();
                constraintPojo.setConstraintName(rs.getString("constraint_name"));
                constraintPojo.setConstraintType(rs.getString("constraint_type"));
                constraintPojo.setColumnName(rs.getString("column_name"));
                constraintPojo.setBaseColumnName(rs.getString("column_name"));
                constraintPojo.setDataType(rs.getString("column_data_type"));
                constraints.add(constraintPojo);
            }
            return constraints;
        }catch (SQLException e) {
            // The SQLException is rewrapped with a message and rethrown, and getALLConstraintInfo
            // turns it into a RuntimeException.
            throw new SQLException("主键或唯一约束查询失败", e);
        }
    }

    /**
     * 获取表的 Check 约束信息。
     *
     * @param conn        数据库连接对象
     * @param schemaName 源数据模式名
     * @param tableName   源数据表名
     * @return 表的 Check 约束信息列表
     */
    private List<ConstraintPojo> getCheckConstraints4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
        // Finds the check constraints of one table by the schema's oid and by conrelid among the
        // pg_class rows carrying the table name.
        String query = "   SELECT \n" +
                "    conname AS constraint_name,   \n" +
                "    pg_get_constraintdef(oid) AS check_expression  \n" +
                "FROM \n" +
                "    pg_constraint\n" +
                "WHERE \n" +
                "    contype = 'c'  \n" +
                "    AND connamespace = (\n" +
                "        SELECT oid \n" +
                "        FROM pg_namespace \n" +
                "        WHERE nspname = ? \n" +
                "    )\n" +
                "    AND conrelid IN (SELECT oid FROM pg_class WHERE relname = ?);\n";
        List<ConstraintPojo> constraints = new ArrayList<>();
        // Loads the column list through getColunmInfo first, including its array and GIS lookups,
        // because each check definition is matched against every column name.
        List<ColumnMetaDataPojo> columNameList = getColunmInfo(conn, schemaName, tableName);
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String define = rs.getString("check_expression");
                String constraintName = rs.getString("constraint_name");
                for (ColumnMetaDataPojo columNamePojo : columNameList) {
                    String columnName = columNamePojo.getColumnName();
                    // This is a substring test, and one pojo is made per column whose name occurs
                    // in the definition text. CHECK ((qty > 0)) on columns id and qty yields one
                    // pojo for qty, and a check naming two columns yields two pojos sharing the
                    // constraint name. A definition that names no column yields none.
                    if (define.contains(columnName)) {
                        ConstraintPojo newConstraintPojo = new ConstraintPojo();
                        newConstraintPojo.setColumnName(columnName);
                        newConstraintPojo.setBaseColumnName(columnName);
                        newConstraintPojo.setCheckWhere(define);
                        newConstraintPojo.setConstraintName(constraintName);
                        newConstraintPojo.setBaseCheckWhere(define);
                        newConstraintPojo.setConstraintType("CHECK");
                        constraints.add(newConstraintPojo);
                    }
                }
            }
            return constraints;
        }catch (SQLException e) {
            throw new SQLException("查询检查约束出错", e);
        }
    }

    /**
     * 获取表的外键约束信息。
     *
     * @param conn        数据库连接对象
     * @param schemaName 源数据模式名
     * @param tableName   源数据表名
     * @return 表的外键约束信息列表
     */
    private List<ConstraintPojo> getForeignKeys4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
        // Pairs each foreign-key column with its referenced column through the key_column_usage
        // rows of both constraints, joined on equal ordinal_position. update_rule and delete_rule
        // come from referential_constraints as text such as CASCADE.
        String query = "SELECT " +
                "    fk.constraint_name AS fk_constraint_name," +
                "    fkcu.column_name AS fk_column_name," +
                "    pk.table_schema AS pk_schema_name," +
                "    pk.table_name AS pk_table_name," +
                "    pkcu.column_name AS pk_column_name," +
                "    rc.update_rule AS update_rule," +
                "    rc.delete_rule AS delete_rule " +
                "FROM " +
                "    information_schema.referential_constraints rc " +
                "JOIN " +
                "    information_schema.table_constraints fk " +
                "    ON rc.constraint_name = fk.constraint_name " +
                "    and rc.constraint_schema = fk.constraint_schema " +
                "JOIN " +
                "    information_schema.key_column_usage fkcu " +
                "    ON fk.constraint_name = fkcu.constraint_name " +
                "    and fk.constraint_schema = fkcu.constraint_schema "+
                "JOIN " +
                "    information_schema.table_constraints pk " +
                "    ON rc.unique_constraint_name = pk.constraint_name " +
                "    and rc.constraint_schema = pk.constraint_schema " +
                "JOIN " +
                "    information_schema.key_column_usage pkcu " +
                "    ON pk.constraint_name = pkcu.constraint_name " +
                "    and pk.constraint_schema = pkcu.constraint_schema " +
                "WHERE " +
                "    fk.table_schema = ?" +
                "    AND fk.table_name = ? " +
                "    AND fkcu.ordinal_position = pkcu.ordinal_position";
        List<ConstraintPojo> constraints = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Each pojo carries the type FOREIGN KEY plus both the local and referenced
                // columns, the shape getDDLByConstraintInfo expects for a foreign key.
                ConstraintPojo newConstraintPojo = new ConstraintPojo();
                newConstraintPojo.setColumnName(rs.getString("fk_column_name"));
                newConstraintPojo.setBaseColumnName(rs.getString("fk_column_name"));
                newConstraintPojo.setConstraintName(rs.getString("fk_constraint_name"));
                newConstraintPojo.setConstraintType("FOREIGN KEY");
                newConstraintPojo.setReferencedTableSchema(rs.getString("pk_schema_name"));
                newConstraintPojo.setReferencedTableName(rs.getString("pk_table_name"));
                newConstraintPojo.setReferencedColumnName(rs.getString("pk_column_name"));
                newConstraintPojo.setBaseReferencedColumnName(rs.getString("pk_column_name"));
                newConstraintPojo.setUpdateRule(rs.getString("update_rule"));
                newConstraintPojo.setDeleteRule(rs.getString("delete_rule"));
                constraints.add(newConstraintPojo);
            }
            return constraints;
        }catch (SQLException e) {
            throw new SQLException("查询外键约束出错", e);
        }
    }


    /**
     * 查询表的行数。
     *
     * @param connection 数据库连接对象
     * @param schemaName 表所属的模式名
     * @param tableName  表名
     * @return 表的行数
     */

    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        int count = 0;
        // Example: schema app and table orders give SELECT count(*) FROM "app"."orders".
        String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
        try(Statement st = connection.createStatement()) {
            ResultSet resultSet = st.executeQuery(queryString);
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
            return count;
        }catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询表的列元数据。
     *
     * @param connection 数据库连接对象
     * @param schemaName 表所属的模式名
     * @param tableName  表名
     * @return 列的描述信息列表
     */

    // 通过查询select语句获取表的所有字段
    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {

        // Gets column types by running the parent's field query through querySelectSqlColumnMeta,
        // then fills remarks and default values from DatabaseMetaData.getColumns. Columns are
        // matched by exact name; a metadata row with no matching description changes nothing.
        String sql = getTableFieldsQuerySQL(schemaName, tableName);
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // schemaName is passed as the schema pattern with a null catalog, and
            // tableName is used as the table name pattern.
            try (ResultSet columns = metaData.getColumns(null, schemaName, tableName, null)) {
                while (columns.next()) {
                    String columnName = columns.getString("COLUMN_NAME");
                    String remarks = columns.getString("REMARKS");
                    String columnDefault = columns.getString("COLUMN_DEF");
                    for (ColumnDescription cd : ret) {
                        if (columnName.equals(cd.getFieldName())) {
                            cd.setRemarks(remarks);
                            cd.setDefaultValue(columnDefault);
                        }
                    }
                }
                return ret;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询查询SQL的列元数据信息
     *
     * @param connection 数据库连接
     * @param sql        sql
     * @return 列元数据信息
     */
    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        // Every semicolon is removed, even inside string literals, and LIMIT 0 is appended so the
        // query returns column metadata but no rows; select * from t; becomes " select * from t
        // LIMIT 0 ".
        String querySQL = String.format(" %s LIMIT 0 ", sql.replace(";", ""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    /**
     * 检查模式是否存在。
     *
     * @param connection 数据库连接对象
     * @param schemaName 模式名
     * @return 模式检查数据对象
     */
    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        // Returns a fresh SchemaCheckData without querying the server.
        return new SchemaCheckData();
    }

    /**
     * 在数据库中创建模式。
     *
     * @param connection 数据库连接对象
     * @param schemaName 模式名
     */
    @Override
    public void schemaCreate(Connection connection, String schemaName) {
    }


    /**
     * Runs three lookups for one partition: the partitioning method of parentOid, the bound of
     * oid, and the partition key columns of parentOid.
     */
    private TablePartitionPojo getPartitionInfo(Connection conn, List<TablePartitionPojo> partitionList, String shema, String tableName, long parentOid, long oid, String name, Boolean isSub) throws SQLException {
        List<String> tmpList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionDescription).collect(Collectors.toList());
        TablePartitionPojo tablePartitionPojo = new TablePartitionPojo();
        tablePartitionPojo.setSubPartition(isSub);
        tablePartitionPojo.setTableSchema(shema);
        tablePartitionPojo.setTableName(tableName);
        tablePartitionPojo.setPartitionName(name);
        // Maps pg_partitioned_table.partstrat codes h, r and l to HASH, RANGE and LIST. A parent
        // without a pg_partitioned_table row returns no rows, and the method stays unset.
        String methodSql = "SELECT CASE WHEN ppp.partstrat = 'h' THEN 'HASH' WHEN ppp.partstrat = 'r' THEN 'RANGE' WHEN ppp.partstrat = 'l' THEN 'LIST' ELSE 'Unknown'  END AS partition_method FROM pg_class JOIN pg_catalog.pg_partitioned_table ppp on ppp.partrelid = oid WHERE oid = ?;";
        // 查询父分区表的分区方式、分区的范围或值以及分区列
        try (PreparedStatement st = conn.prepareStatement(methodSql)) {
            st.setLong(1, parentOid);
            st.setQueryTimeout(30);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                tablePartitionPojo.setPartitionMethod(rs.getString("partition_method"));
            }
        }
        // pg_get_expr renders relpartbound as text such as FOR VALUES FROM (1) TO (100), read back
        // under its default column name pg_get_expr.
        String descriptionSql = "SELECT pg_get_expr(relpartbound, oid) FROM pg_class WHERE oid = ?;";
        try (PreparedStatement st = conn.prepareStatement(descriptionSql)) {
            st.setLong(1, oid);
            st.setQueryTimeout(30);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String description = rs.getString("pg_get_expr");
                // Keeps the text after the six-letter word VALUES, so FOR VALUES FROM (1) TO (100)
                // gives FROM (1) TO (100) and FOR VALUES IN ('a') gives IN ('a'). A DEFAULT bound
                // has no VALUES and is kept as it is.
                int valuesIndex = description.indexOf("VALUES");
                if (valuesIndex >= 0) {
                    description = description.substring(valuesIndex + 6).trim();
                }
                tablePartitionPojo.setPartitionDescription(description);
            }
        }
        // attnum > 0 drops key entries of 0, so expression keys are absent and only plain columns
        // are listed, joined with commas (for example region,created_at) in server row order.
        String columnSql = "SELECT a.attname AS column_name, a.attnum AS column_num FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON a.attrelid = c.oid JOIN pg_catalog.pg_partitioned_table ppt ON ppt.partrelid = c.oid and a.attnum = ANY(ppt.partattrs) WHERE c.oid = ? AND a.attnum > 0;";
        try (PreparedStatement st = conn.prepareStatement(columnSql)) {
            st.setLong(1, parentOid);
            st.setQueryTimeout(30);
            ResultSet rs = st.executeQuery();
            List<String> columnList = new ArrayList<>();
            while (rs.next()) {
                columnList.add(rs.getString("column_name"));
            }
            tablePartitionPojo.setPartitionExpression(String.join(",", columnList));
        }
        return tablePartitionPojo;
    }


}
