/*
 * Reads SQL Server catalog metadata over JDBC and turns it into DDL text and HoJobTmp job records
 * for tables, indexes, constraints, partitions, sequences, triggers, views and procedures. Each
 * public method takes a Connection from the caller and runs one or more catalog queries. It maps
 * the rows through the pojos' static factory methods and groups them by schema, table and object
 * name with streams. The groups go to the private DDL builders, which quote identifiers and pass
 * the text through DDLFormatterUtils.format. No mutable state is kept between calls; only
 * listObjectName changes the connection itself, leaving it on the last database it switched to.
 */
package com.pelvovex.service.watchDogs.product.sqlServer.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
import com.pelvovex.service.watchDogs.common.util.ConnectionUtils;
import com.pelvovex.service.watchDogs.common.util.DDLFormatterUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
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
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the shared query and DDL logic; being abstract, it is instantiated through a subclass,
 * which supplies the ProductFactoryProvider through the protected constructor.
 */
public abstract class SqlServerCommonMetadataQueryProvider extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(SqlServerCommonMetadataQueryProvider.class);

    /**
     * Identifier quote character used by addQuotation, which doubles every occurrence inside a
     * name so the name stays one quoted identifier.
     */
    private static final String DOUBLE_QUOTE = "\"";

    /**
     * Tried first by getDatabaseVersion; it returns the full version banner as a single one-column
     * row.
     */
    private static final String SHOW_DATABASE_VERSION = "SELECT @@VERSION";

    /**
     * Lists the current login's server-level permissions, one row per permission, with the login
     * name as grantee; isGrant is '0' when the state is GRANT and '1' for any other state.
     */
    private static final String CHECK_PERMISSION = "SELECT SUSER_NAME() as grantee,permission_name as privilegeType,CASE state_desc WHEN 'GRANT' THEN '0' ELSE '1' END AS isGrant FROM sys.server_permissions WHERE grantee_principal_id=SUSER_ID()";


    /**
     * Second choice for getDatabaseVersion, used only when the first query raises SQLException; it
     * returns just the product version number.
     */
    private static final String SHOW_DATABASE_VERSION2 = "SELECT SERVERPROPERTY('ProductVersion')";


    /**
     * One row per column of one table in ORDINAL_POSITION order, with schema and table bound as
     * the two parameters and the catalog names aliased to camelCase; columnType repeats DATA_TYPE,
     * and columnKey, extra and columnComment are selected as NULL, so this query supplies no key,
     * extra or comment values.
     */
    private static final String QUERY_TABLE_COLUMN_INFO = " SELECT TABLE_SCHEMA as tableSchema,TABLE_NAME as tableName,COLUMN_NAME as columnName,COLUMN_DEFAULT as columnDefault,ORDINAL_POSITION as ordinalPosition,IS_NULLABLE as isNullable,DATA_TYPE as dataType,CHARACTER_MAXIMUM_LENGTH as characterMaximumLength,CHARACTER_OCTET_LENGTH as characterOctetLength,NUMERIC_PRECISION as numericPrecision,NUMERIC_SCALE as numericScale,DATETIME_PRECISION as datetimePrecision,CHARACTER_SET_NAME as characterSetName,COLLATION_NAME as collationName,DATA_TYPE as columnType,null as columnKey,null as extra,null as columnComment from INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? and TABLE_NAME = ? order by ORDINAL_POSITION";


    /**
     * Base query for getConstraintInfo and getConstraintBySchemaList, which append their own WHERE
     * and ORDER BY, hence the trailing space. It yields one row per constraint column:
     * KEY_COLUMN_USAGE gives the column, REFERENTIAL_CONSTRAINTS and a second KEY_COLUMN_USAGE
     * give the referenced column matched on ORDINAL_POSITION, so the second column of a composite
     * foreign key pairs with the second referenced column, and sys.columns.is_identity arrives as
     * extra.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO = "select c.CONSTRAINT_NAME AS constraintName,c.TABLE_SCHEMA AS schemaName,c.TABLE_NAME AS tableName,c.CONSTRAINT_TYPE AS constraintType,kc.COLUMN_NAME AS columnName,rkc.TABLE_SCHEMA AS referencedTableSchema,rkc.TABLE_NAME AS referencedTableName,rkc.COLUMN_NAME AS referencedColumnName,rc.UPDATE_RULE AS updateRule,rc.DELETE_RULE AS deleteRule,sc.is_identity AS extra,co.DATA_TYPE AS dataType from INFORMATION_SCHEMA.TABLE_CONSTRAINTS c LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kc ON c.CONSTRAINT_NAME = kc.CONSTRAINT_NAME and c.TABLE_SCHEMA = kc.TABLE_SCHEMA and c.TABLE_NAME = kc.TABLE_NAME LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc ON c.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA and c.CONSTRAINT_NAME = rc.CONSTRAINT_NAME LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE rkc on rc.UNIQUE_CONSTRAINT_NAME = rkc.CONSTRAINT_NAME AND kc.ORDINAL_POSITION = rkc.ORDINAL_POSITION LEFT JOIN INFORMATION_SCHEMA.COLUMNS co ON kc.TABLE_SCHEMA = co.TABLE_SCHEMA AND kc.TABLE_NAME = co.TABLE_NAME AND kc.COLUMN_NAME = co.COLUMN_NAME LEFT JOIN sys.columns sc ON sc.object_id = OBJECT_ID(c.TABLE_SCHEMA + '.' + c.TABLE_NAME) AND sc.name = kc.COLUMN_NAME ";
    /**
     * Base index query; callers append WHERE and ORDER BY after the trailing space. It returns one
     * row per key column of an index, leaving out INCLUDE columns, and indexType is always NULL, so
     * getIndexBySqlserverIndex writes BTREE for every index built from it.
     */
    private static final String QUERY_ALL_INDEX_INFO = "SELECT SCHEMA_NAME(o.schema_id) AS tableSchema,o.name AS tableName,i.name AS indexName,null AS indexType,c.name AS columnName,i.is_unique AS isUnique,i.is_primary_key AS isPrimary FROM sys.indexes i JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id AND ic.is_included_column = 0 JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id JOIN sys.objects o ON i.object_id = o.object_id ";

    /**
     * User-defined triggers only; the schema reported is that of the table the trigger sits on,
     * because sys.schemas is joined through the parent object rather than the trigger itself.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT s.name AS triggerSchema,t.name AS triggerName,OBJECT_NAME(t.parent_id) AS tableName FROM sys.triggers t JOIN sys.objects o ON t.parent_id = o.object_id JOIN sys.schemas s ON o.schema_id = s.schema_id WHERE t.is_ms_shipped = 0";

    /**
     * Column names of one table looked up through the ALL_COLUMNS, ALL_TABLES and ALL_SCHEMAS
     * views, with schema name then table name as the two parameters; getTargetcolumnName reads it.
     */
    private static final String QUERY_ALL_TABLE_COL_NAME = "SELECT COL_NAME as columnName FROM all_columns WHERE TABLE_ID =(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  =(SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?)";
    private static final String QUERY_TABLE_Default_COL_NAME = "SELECT DEFINE FROM  all_constraints WHERE TABLE_ID=(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  = (SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?) AND CONS_TYPE='p'";

    /**
     * Same lookup as QUERY_ALL_TABLE_COL_NAME but limited to the numeric type names in the IN
     * clause; selectSrcBasicsCoulmn reads it.
     */
    private static final String QUERY_ALL_BAS_TABLE_COL_NAME = "SELECT COL_NAME as columnName FROM all_columns WHERE TABLE_ID =(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  =(SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?) AND TYPE_NAME IN ('INTEGER','SMALLINT', 'BIGINT','FLOAT', 'DOUBLE','NUMERIC')";
    /**
     * Every table with its schema name and comment through ALL_TABLES joined to ALL_SCHEMAS;
     * queryTableList groups the rows by SCHEMA_NAME.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = " SELECT s.SCHEMA_NAME,t.TABLE_NAME,t.COMMENTS\n" +
            " FROM ALL_TABLES t\n" +
            " JOIN ALL_SCHEMAS s \n" +
            " ON t.SCHEMA_ID = s.SCHEMA_ID";


    private static final String QUERY_TABLE_ID = "SELECT t.`TABLE_ID` as table_id FROM ALL_TABLES t INNER JOIN ALL_SCHEMAS s ON s.`schema_id` = t.`schema_id` WHERE s.`schema_name` = ? AND t.table_name = ?";

    private static final String QUERY_SEQ_NAME = "select s.`SEQ_NAME` as seq_name from ALL_SEQUENCES s INNER JOIN ALL_COLUMNS c ON c.SERIAL_ID = s.SEQ_ID WHERE c.TABLE_ID = ? AND c.SERIAL_ID != 0;";

    /**
     * Prefix for getCount; the quoted schema and table are appended straight after it, so the
     * trailing space is needed.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    private static final String RESETTING_SEQ = "alter sequence %s start with %s;";


    /**
     * Tried first by schemaCheck; any SQLException from it, such as missing access to the dba_
     * views, sends schemaCheck to QUERY_SCHEMA_INFO_ALL instead. The LEFT JOINs keep the schema
     * row even when its database or user row is missing, leaving those columns NULL.
     */
    private static final String QUERY_SCHEMA_INFO_DBA = "SELECT dd.DB_NAME as db_name, du.USER_NAME as user_name, ds.SCHEMA_NAME as schema_name FROM dba_schemas ds \n" +
            "LEFT JOIN dba_databases dd ON ds.DB_ID = dd.DB_ID\n" +
            "LEFT JOIN dba_users du ON ds.USER_ID = du.USER_ID WHERE ds.SCHEMA_NAME = ?;";
    /**
     * Fallback for schemaCheck through the all_ views; a row found here is reported with the DBA
     * flag false.
     */
    private static final String QUERY_SCHEMA_INFO_ALL = "SELECT ad.DB_NAME, au.USER_NAME, alla.SCHEMA_NAME FROM all_schemas alla\n" +
            "LEFT JOIN all_databases ad ON alla.DB_ID = ad.DB_ID\n" +
            "LEFT JOIN all_users au ON alla.USER_ID = au.USER_ID WHERE alla.SCHEMA_NAME = ?;";

    /**
     * Prefix for schemaCreate; the quoted schema name follows the trailing space.
     */
    private static final String SCHEMA_CREATE = "CREATE SCHEMA ";

    /**
     * Rebuilds a CREATE TABLE statement on the server for one base table, with schema and name
     * bound as parameters. Each column becomes CRLF, the bracketed name and a type: character
     * types get their length or (MAX) for -1, decimal and numeric get (precision,scale), datetime2
     * and time get their precision, and any other type is written upper-cased alone. For example a
     * nullable nvarchar(50) column without default gives [name] NVARCHAR(50) NULL. The pieces are
     * joined with FOR XML PATH and read back with value(); STUFF with start 1 and length 0 deletes
     * nothing.
     */
    private static final String QUERY_TABLE_DDL_SQL = "SELECT " +
            "     'CREATE TABLE [' + TABLE_SCHEMA + '].[' + TABLE_NAME + '] (' + CHAR(13) + CHAR(10) + " +
            "    STUFF(" +
            "        (" +
            "        SELECT " +
            "             CHAR(13) + CHAR(10) + '[' + COLUMN_NAME + '] ' + " +
            "            CASE " +
            "                 WHEN DATA_TYPE IN ('nvarchar', 'varchar', 'char', 'nchar') THEN " +
            "                    UPPER(DATA_TYPE) +  " +
            "                     CASE WHEN CHARACTER_MAXIMUM_LENGTH = -1 THEN '(MAX)' " +
            "                         WHEN CHARACTER_MAXIMUM_LENGTH IS NOT NULL THEN '(' + CAST(CHARACTER_MAXIMUM_LENGTH AS VARCHAR) + ')' " +
            "                         ELSE '' " +
            "                    END " +
            "                WHEN DATA_TYPE IN ('decimal', 'numeric') THEN " +
            "                    UPPER(DATA_TYPE) + '(' + CAST(NUMERIC_PRECISION AS VARCHAR) + ',' + CAST(NUMERIC_SCALE AS VARCHAR) + ')' " +
            "                WHEN DATA_TYPE IN ('datetime2', 'time') THEN " +
            "                    UPPER(DATA_TYPE) + '(' + CAST(DATETIME_PRECISION AS VARCHAR) + ')' " +
            "                ELSE UPPER(DATA_TYPE) " +
            "             END + " +
            "             CASE WHEN IS_NULLABLE = 'NO' THEN ' NOT NULL' ELSE ' NULL' END + " +
            "             CASE WHEN COLUMN_DEFAULT IS NOT NULL THEN ' DEFAULT ' + COLUMN_DEFAULT ELSE '' END + " +
            // 跳过最后一列的逗号
            "            CASE WHEN ORDINAL_POSITION <> (" +
            "                SELECT MAX(ORDINAL_POSITION)  " +
            "                FROM INFORMATION_SCHEMA.COLUMNS C2 " +
            "                 WHERE C2.TABLE_SCHEMA = C.TABLE_SCHEMA AND C2.TABLE_NAME = C.TABLE_NAME" +
            "             ) THEN ',' ELSE '' END" +
            "         FROM INFORMATION_SCHEMA.COLUMNS C" +
            "         WHERE C.TABLE_SCHEMA = T.TABLE_SCHEMA AND C.TABLE_NAME = T.TABLE_NAME" +
            "         ORDER BY ORDINAL_POSITION" +
            "         FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)')" +
            "         , 1, 0, '') +" +
            "     CHAR(13) + CHAR(10) + ')'" +
            "    AS TableDDL " +
            " FROM INFORMATION_SCHEMA.TABLES T " +
            " WHERE TABLE_TYPE = 'BASE TABLE' " +
            "     AND TABLE_SCHEMA = ? " +
            "     AND TABLE_NAME = ? ;";
    /**
     * Rebuilds a CREATE SEQUENCE statement from sys.sequences, one line per clause: AS type, START
     * WITH, INCREMENT BY, MINVALUE or NO MINVALUE when the bound is NULL, MAXVALUE or NO MAXVALUE,
     * and CYCLE or NO CYCLE. The cache clause also ends the statement: a cached sequence with
     * cache_size 50 ends in CACHE 50;, a cached one without a positive size ends in CACHE ; and an
     * uncached one in NO CACHE;.
     */
    private static final String QUERY_SEQUENCE_DDL_SQL = "SELECT " +
            "     'CREATE SEQUENCE [' + SCHEMA_NAME(schema_id) + '].[' + name + ']' + CHAR(13) + CHAR(10) + " +
            "    '    AS ' + TYPE_NAME(system_type_id) + CHAR(13) + CHAR(10) + " +
            "    '    START WITH ' + CAST(start_value AS NVARCHAR(50)) + CHAR(13) + CHAR(10) + " +
            "    '    INCREMENT BY ' + CAST(increment AS NVARCHAR(50)) + CHAR(13) + CHAR(10) + " +
            "    CASE WHEN minimum_value IS NOT NULL " +
            "         THEN '    MINVALUE ' + CAST(minimum_value AS NVARCHAR(50)) + CHAR(13) + CHAR(10) " +
            "        ELSE '    NO MINVALUE' + CHAR(13) + CHAR(10) " +
            "    END + " +
            "    CASE WHEN maximum_value IS NOT NULL " +
            "         THEN '    MAXVALUE ' + CAST(maximum_value AS NVARCHAR(50)) + CHAR(13) + CHAR(10) " +
            "        ELSE '    NO MAXVALUE' + CHAR(13) + CHAR(10) " +
            "    END + " +
            "    CASE WHEN is_cycling = 1 " +
            "         THEN '    CYCLE' + CHAR(13) + CHAR(10) " +
            "        ELSE '    NO CYCLE' + CHAR(13) + CHAR(10) " +
            "    END + " +
            "    CASE WHEN is_cached = 1 AND cache_size > 0 " +
            "        THEN '    CACHE ' + CAST(cache_size AS NVARCHAR(50)) + ';' " +
            "        WHEN is_cached = 1 AND (cache_size IS NULL OR cache_size <= 0) " +
            "        THEN '    CACHE ;' " +
            "        ELSE '    NO CACHE;' " +
            "    END AS SequenceDDL " +
            "FROM sys.sequences " +
            "WHERE SCHEMA_NAME(schema_id) = ? " +
            "    AND name = ?; ";

    /**
     * Rebuilds a CREATE TRIGGER statement for a trigger on a user table, found by the table's
     * schema and the trigger name; INSTEAD OF or AFTER is taken from is_instead_of_trigger. With
     * INSERT and UPDATE events the joined text is ", INSERT, UPDATE", which STUFF turns into
     * INSERT, UPDATE. The body is the stored definition after the first AS standing as a word of
     * its own in its upper-cased text, so an AS inside a name such as LAST is passed over, trimmed
     * on the left; a definition without such an AS gives an empty body.
     */
    private static final String QUERY_TRIGGER_DDL_SQL = "SELECT " +
            "     'CREATE TRIGGER [' + SCHEMA_NAME(tbl.schema_id) + '].[' + tr.name + ']' + CHAR(13) + CHAR(10) + " +
            "    '    ON [' + SCHEMA_NAME(tbl.schema_id) + '].[' + tbl.name + ']' + CHAR(13) + CHAR(10) + " +
            "    '    ' + CASE WHEN tr.is_instead_of_trigger = 1 THEN 'INSTEAD OF' ELSE 'AFTER' END + ' ' + " +
            "    STUFF(" +
            "        (" +
            "            SELECT ', ' + UPPER(te.type_desc) " +
            "            FROM sys.trigger_events te " +
            "            WHERE te.object_id = tr.object_id " +
            "              AND te.type_desc IN ('INSERT','UPDATE','DELETE')" +
            "            FOR XML PATH(''), TYPE" +
            "        ).value('.', 'NVARCHAR(MAX)')" +
            "        ,1, 2, '') + " +  //1, 2, '')去掉最左边的逗号和空格
            "    CHAR(13) + CHAR(10) + " +
            "    'AS ' + " +
            "     CASE " +
            "         WHEN PATINDEX('%[^A-Z0-9_@#$]AS[^A-Z0-9_@#$]%', UPPER(m.definition)) > 0 " +
            "         THEN LTRIM(" +
            "                REPLACE(" +
            "                    SUBSTRING(m.definition, PATINDEX('%[^A-Z0-9_@#$]AS[^A-Z0-9_@#$]%', UPPER(m.definition)) + 3, LEN(m.definition))," +

            "                    CHAR(13)+CHAR(10)+CHAR(13)+CHAR(10), " + // 将\r\n\r\n替换为\r\n
            "                    CHAR(13)+CHAR(10)" +
            "                )" +
            "             )" +
            "        ELSE ''" +
            "     END AS TriggerDDL " +
            "FROM sys.triggers tr " +
            "JOIN sys.sql_modules m ON tr.object_id = m.object_id " +
            "JOIN sys.tables tbl ON tr.parent_id = tbl.object_id " +
            "WHERE SCHEMA_NAME(tbl.schema_id) = ? AND tr.name = ?;";

    /**
     * User procedures with their schema names; COMMENTS is always NULL, so queryProcessesList
     * stores no comment text for any procedure.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT p.name AS PROC_NAME," +
            "sch.name AS SCHEMA_NAME ," +
            "null as COMMENTS from sys.PROCEDURES p\n" +
            "LEFT JOIN sys.schemas sch ON p.schema_id = sch.schema_id\n" +
            "WHERE is_ms_shipped =0";

    /**
     * Names and schemas of user sequences for querySequenceList; system-shipped sequences are
     * excluded.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT s.name AS SEQ_NAME,\n" +
            "sch.name AS SCHEMA_NAME\n" +
            "FROM sys.sequences s\n" +
            "JOIN sys.schemas sch ON s.schema_id = sch.schema_id\n" +
            "WHERE s.is_ms_shipped = 0;";
    /**
     * One sequence's settings by schema name then sequence name for getDDLBySequenceName;
     * current_value is returned under the alias lastValue and is_cycling under cycleFlag.
     */
    private static final String QUERY_SEQUENCE = "SELECT" +
            " s.name AS sequenceName," +
            "sch.name AS schemaName," +
            "s.minimum_value as sequenceMinValue," +
            "s.maximum_value as sequenceMaxValue," +
            "s.[increment] as incrementBy," +
            "s.start_value as startValue," +
            "s.current_value as lastValue," +
            "s.is_cycling as cycleFlag," +
            "s.cache_size as cacheSize " +
            "FROM sys.sequences s " +
            "JOIN sys.schemas sch ON s.schema_id = sch.schema_id " +
            "WHERE s.is_ms_shipped = 0 and sch.name=? and s.name=? ";

    /**
     * One row per table or view in INFORMATION_SCHEMA.TABLES, with BASE TABLE reported as TABLE
     * and the MS_Description extended property as the comment. Rows and capacity add up only the
     * index_id 0 or 1 partitions, so a table's nonclustered indexes are not counted twice; 10 data
     * pages and 2 LOB pages give a capacity of 12 × 8192 = 98304 bytes. A view finds no sys.tables
     * row, so every CASE falls to 0 and both sums come out 0.
     */
    private final static String QUERY_ALL_INFORMATION_TABLES = "	SELECT \n" +
            "    t.TABLE_SCHEMA,\n" +
            "    t.TABLE_NAME,\n" +
            "    CASE \n" +
            "        WHEN  t.TABLE_TYPE = 'BASE TABLE' THEN 'TABLE'\n" +
            "        ELSE t.TABLE_TYPE\n" +
            "    END AS TABLE_TYPE,\n" +
            "    ep.value AS TABLE_COMMENT, -- 表注释（如果有扩展属性）\n" +
            "    SUM(CASE WHEN i.index_id IN (0,1) AND a.type = 1 THEN p.rows ELSE 0 END) AS TABLE_ROWS ,-- 只算堆或聚集索引，每个分区只算一次\n" +
            "    SUM(CASE WHEN i.index_id IN (0,1) AND a.type IN (1,2,3) -- 1=数据/聚集页 2=LOB页 3=行溢出页\n" +
            "        THEN a.total_pages ELSE 0 END) * 8192 AS TABLE_CAPACITY \n" +
            "FROM \n" +
            "    INFORMATION_SCHEMA.TABLES t\n" +
            "LEFT JOIN \n" +
            "    sys.schemas s ON s.name = t.TABLE_SCHEMA\n" +
            "LEFT JOIN \n" +
            "    sys.tables st ON st.name = t.TABLE_NAME AND st.schema_id = s.schema_id\n" +
            "LEFT JOIN \n" +
            "    sys.indexes i ON i.object_id = st.object_id\n" +
            "LEFT JOIN \n" +
            "    sys.partitions p ON p.object_id = st.object_id AND p.index_id = i.index_id\n" +
            "LEFT JOIN \n" +
            "    sys.allocation_units a ON a.container_id = p.partition_id\n" +
            "LEFT JOIN \n" +
            "    sys.extended_properties ep ON ep.major_id = st.object_id \n" +
            "                               AND ep.minor_id = 0 \n" +
            "                               AND ep.name = 'MS_Description'\n" +
            "GROUP BY \n" +
            "    t.TABLE_SCHEMA, t.TABLE_NAME, t.TABLE_TYPE, ep.value\n" +
            "ORDER BY \n" +
            "    t.TABLE_SCHEMA, t.TABLE_NAME";


    private final static String QUERY_ALL_INFORMATION_LIST_SQL_FOR_VIEWS = "SELECT s.SCHEMA_NAME AS TABLE_SCHEMA,\n" +
            "       v.VIEW_NAME AS TABLE_NAME,\n" +
            "       v.COMMENTS AS TABLE_COMMENT,\n" +
            "       'VIEW' AS TABLE_TYPE,\n" +
            "       0 AS TABLE_ROWS,\n" +
            "       0 AS TABLE_CAPACITY\n" +
            "       \n" +
            "FROM ALL_VIEWS v\n" +
            "JOIN ALL_SCHEMAS s ON s.SCHEMA_ID = v.SCHEMA_ID";


    /**
     * Prefix for countExecutor; the quoted schema and table are appended after the trailing space.
     */
    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    /**
     * Hands the factory provider to AbstractMetadataProvider; no other state is set up here.
     */
    protected SqlServerCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    String systemSchemaNames[] = new String[]{"mysql", "information_schema", "performance_schema", "sys"};
    private final Set<String> systemSchemas = new HashSet<String>(Arrays.asList(systemSchemaNames));


    /**
     * Wraps a name in double quotes and doubles every quote inside it, so a"b becomes "a""b"; a
     * null name throws NullPointerException from replace.
     */
    private static String addQuotation(String name) {
        return DOUBLE_QUOTE.concat(name.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE);
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeLiteral(String value) {
        // Doubling each quote keeps the value a single literal, so O'Brien becomes O''Brien;
        // String.valueOf turns a null value into the four letters null instead of throwing, and
        // callers add the surrounding quotes themselves.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 通过约束表信息拼接出ddl
     */
    private static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        // Builds one ALTER TABLE statement from all rows of a single constraint, one row per
        // column. The first row decides the kind and supplies the name, referenced table and
        // rules, so an empty list throws IndexOutOfBoundsException. PRIMARY KEY and UNIQUE list
        // the quoted column names in row order, and a kind that matches none of the four branches
        // leaves the text empty before formatting.
        StringBuilder sb = new StringBuilder();
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"")
                    .append(".").append("\"").append(table).append("\"").append(" ADD PRIMARY KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(")");
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"")
                    .append(".").append("\"").append(table).append("\"")
                    .append(" ADD CONSTRAINT").append(" \"").append(pojo.get(0).getConstraintName()).append("\"")
                    .append(" FOREIGN KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(")").append(" REFERENCES \"").append(pojo.get(0).getReferencedTableSchema()).append("\".\"")
                    .append(pojo.get(0).getReferencedTableName()).append("\" (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
            }
            sb.append(") ");
            // ON UPDATE and ON DELETE are written only when the first row's rule is non-null, so a
            // foreign key whose rules came back NULL gets neither clause.
            if (pojo.get(0).getUpdateRule() != null) {
                sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
            }
            if (pojo.get(0).getDeleteRule() != null) {
                sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
            }
            sb.append(";");
        } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
            // The stored check text is appended after ADD with no quoting or wrapping; for rows
            // from getCheckConstraints4Constraint that text is the DEFINE column.
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"")
                    .append(".").append("\"").append(table).append("\"").append(" ADD ")
                    .append(pojo.get(0).getCheckWhere());
        } else if (BaseEnum.JobTmpType.UNIQUE.getNickName().equals(pojo.get(0).getConstraintType())) {
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\"")
                    .append(".").append("\"").append(table).append("\"").append(" ADD UNIQUE (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(")");
        }
        return DDLFormatterUtils.format(sb.toString());
    }


    /**
     * Walks the server catalog through the ALL_DATABASES, all_users, ALL_SCHEMAS and ALL_TABLES
     * views and flattens it into one list: for each database a DATABASE entry, then its users,
     * schemas and tables, each tagged with the database id. The current database is switched with
     * USE before the per-database queries, so after the call the connection stays on the last
     * database read. A failing USE or query stops the walk with RuntimeException.
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        List<ObjectNamePojo> objectList = new ArrayList<>();
        try (Statement st = connection.createStatement()) {
            // Moving to SYSTEM first means the database list is read there, whatever database the
            // caller left the connection on.
            st.execute("USE SYSTEM");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        //获取数据库列表
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT DB_ID,DB_NAME FROM ALL_DATABASES")) {
            while (rs.next()) {
                long dbId = rs.getLong("DB_ID");
                String dbName = rs.getString("DB_NAME");
                objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.DATABASE, dbId, null, null, dbName));
                //切换到该数据库上下文
                try (Statement stDB = connection.createStatement()) {
                    // Switching context lets the following queries read this database's views
                    // while the outer database result set is still being iterated on the same
                    // connection.
                    stDB.execute("USE " + dbName);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                //获取该数据库下的用户列表
                try (PreparedStatement psUser = connection.prepareStatement("SELECT USER_ID,USER_NAME FROM all_users WHERE DB_ID=?")) {
                    psUser.setLong(1, dbId);
                    // Each inner ResultSet is closed together with its PreparedStatement when the
                    // try block ends, since closing a JDBC Statement closes its current ResultSet.
                    ResultSet rsUser = psUser.executeQuery();
                    while (rsUser.next()) {
                        objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.USER, dbId,
                                rsUser.getLong("USER_ID"), null, rsUser.getString("USER_NAME")));
                    }
                }
                //获取该数据库下的schema列表
                try (PreparedStatement psSchema = connection.prepareStatement("SELECT SCHEMA_ID,SCHEMA_NAME FROM ALL_SCHEMAS WHERE DB_ID=?")) {
                    psSchema.setLong(1, dbId);
                    ResultSet rsSchema = psSchema.executeQuery();
                    while (rsSchema.next()) {
                        objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.SCHEMA, dbId,
                                null, rsSchema.getLong("SCHEMA_ID"), rsSchema.getString("SCHEMA_NAME")));
                    }
                }
                //获取该数据库下的所有表列表
                try (PreparedStatement psTable = connection.prepareStatement("SELECT  SCHEMA_ID,TABLE_NAME FROM ALL_TABLES WHERE DB_ID=?")) {
                    psTable.setLong(1, dbId);
                    ResultSet rsTable = psTable.executeQuery();
                    while (rsTable.next()) {
                        // Table entries carry only the schema id, not a schema name, so they link
                        // to the SCHEMA entries through DB_ID and SCHEMA_ID alone.
                        objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.TABLE, dbId, null,
                                rsTable.getLong("SCHEMA_ID"), rsTable.getString("TABLE_NAME")));
                    }
                }

            }
            return objectList;
        } catch (SQLException e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * Returns the result of the first version query that executes, even when it yields no row, in
     * which case the result is null. The second query is reached only when the first raises
     * SQLException.
     */
    @Override
    public String getDatabaseVersion(Connection connection) {

        String[] queries = {SHOW_DATABASE_VERSION, SHOW_DATABASE_VERSION2};
        for (String query : queries) {
            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery(query)) {
                String version = null;
                if (rs.next()) {
                    version = rs.getString(1);
                }
                return version;
            } catch (SQLException e) {
                // 记录错误但继续尝试下一个查询
                System.err.println("执行查询 " + query + " 时出错: " + e.getMessage());
            }
        }

        // 如果所有查询都失败
        throw new RuntimeException("无法获取数据库版本号");

    }

    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        // Binds schema then table and lets ColumnMetaDataPojo build the list, so columns come back
        // in ordinal order; getCheckConstraints4Constraint also calls this method for the column
        // names it matches against.
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 7);
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
    }

    /**
     * 获取索引数据 拼接ddl
     */
    @Override
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        // Turns every named index on the given tables of one schema into a HoJobTmp carrying its
        // CREATE INDEX text. Table names go into the IN list as escaped literals, so A and B'C
        // give 'A','B''C', while the schema is a bound parameter. Rows come ordered by
        // index_column_id, and groupingBy keeps encounter order within each list, so each index's
        // columns reach getIndexBySqlserverIndex in key order. Primary-key indexes produce empty
        // DDL and are skipped.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String queryTableName = tableNames.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder(QUERY_ALL_INDEX_INFO);
        sql.append("WHERE o.type = 'U' and SCHEMA_NAME(o.schema_id) = ? and OBJECT_NAME(o.object_id) in (" + queryTableName + ") and i.name is not NULL " +
                "ORDER BY o.schema_id, o.name, i.name, ic.index_column_id");
        try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            // The driver is asked to give up after 30 seconds; the resulting SQLException is
            // rethrown as RuntimeException like any other failure.
            statement.setQueryTimeout(30);
            statement.setString(1, schema);
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> pojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
            Map<String, List<ColumnIndexPojo>> schemaMap = pojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> entry : schemaMap.entrySet()) {
                String schemaName = entry.getKey();  // 模式名称
                List<ColumnIndexPojo> tablePojoList = entry.getValue();  // 获取该模式下的所有表信息及其对应的索引
                Map<String, List<ColumnIndexPojo>> tableMap = tablePojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));

                for (Map.Entry<String, List<ColumnIndexPojo>> entryTable : tableMap.entrySet()) {
                    String tableName = entryTable.getKey();  // 表名称
                    List<ColumnIndexPojo> columns = entryTable.getValue();  // 当前表的所有索引列信息
                    Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream()
                            .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                    for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                        List<ColumnIndexPojo> value = stringListEntry.getValue();
                        // All rows of one index share the uniqueness flag, so the first row
                        // decides between the UNIQUE_INDEXES and INDEXES job codes.
                        Boolean isUnique = value.get(0).getIsUnique();
                        String index = getIndexBySqlserverIndex(value, schemaName, tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                        s.setSrcObjectNameSub(stringListEntry.getKey());
                        s.setSrcDdl(index);
                        // The index's column rows are serialized with fastjson into both srcField
                        // and destField, and the same DDL goes into srcDdl and destDdl, so source
                        // and destination start out identical.
                        s.setSrcField(JSONObject.toJSONString(value));
                        s.setDestObjectNameSub(stringListEntry.getKey());
                        s.setDestField(JSONObject.toJSONString(value));
                        s.setDestDdl(index);
                        s.setTag(true);
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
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
     * @param shemaNameList     需要获取的srcSchema的集合
     * @param tableNameList     需要获取的srcobjectName的集合
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        // Same grouping and job building as assembleIndex, but schemas and tables are both inlined
        // as escaped literals and nothing is bound. Every listed schema combines with every listed
        // table name, so schemas a and b with table t select both a.t and b.t.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));

        String sql = "SELECT SCHEMA_NAME(o.schema_id) AS tableSchema,OBJECT_NAME(o.object_id) AS tableName,i.name AS indexName,null AS indexType,c.name AS columnName,i.is_unique AS isUnique,i.is_primary_key AS isPrimary FROM sys.indexes i JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id AND ic.is_included_column = 0 JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id JOIN sys.objects o ON i.object_id = o.object_id JOIN sys.schemas sch ON o.schema_id = sch.schema_id WHERE o.type = 'U' and SCHEMA_NAME(o.schema_id) in (" + queryTableSchema + ") and OBJECT_NAME(o.object_id) in (" + queryTableName + ") and i.name is not NULL ORDER BY o.schema_id, o.name, i.name, ic.index_column_id";
        try (PreparedStatement statement = conn.prepareStatement(sql);) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> pojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);

            // An empty result set gives an empty map here, and the method then returns an empty
            // list.
            Map<String, List<ColumnIndexPojo>> schemaMap =
                    Optional.of(pojoList)
                            .map(list -> list.stream()
                                    .collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema, Collectors.toList())))
                            .orElse(Collections.emptyMap());

            for (Map.Entry<String, List<ColumnIndexPojo>> entry : schemaMap.entrySet()) {
                String schemaName = entry.getKey();  // 模式名称
                List<ColumnIndexPojo> tablePojoList = entry.getValue();  // 获取该模式下的所有表信息及其对应的索引
                Map<String, List<ColumnIndexPojo>> tableMap = tablePojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));

                for (Map.Entry<String, List<ColumnIndexPojo>> entryTable : tableMap.entrySet()) {
                    String tableName = entryTable.getKey();  // 表名称
                    List<ColumnIndexPojo> columns = entryTable.getValue();  // 当前表的所有索引列信息
                    Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                    for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                        List<ColumnIndexPojo> value = stringListEntry.getValue();
                        Boolean isUnique = value.get(0).getIsUnique();
                        String index = getIndexBySqlserverIndex(value, schemaName, tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                        s.setSrcObjectNameSub(stringListEntry.getKey());
                        s.setSrcDdl(index);
                        s.setSrcField(JSONObject.toJSONString(value));
                        s.setDestObjectNameSub(stringListEntry.getKey());
                        s.setDestField(JSONObject.toJSONString(value));
                        s.setDestDdl(index);
                        s.setTag(true);
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
                        jobTmpList.add(s);
                    }
                }
            }
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void processResultSet(ResultSet resultSet, List<HoJobTmp> jobTmpList, String schema) throws SQLException {
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();

        while (resultSet.next()) {
            String tableSchema = resultSet.getString("tableSchema");
            String tableName = resultSet.getString("tableName");
            String indexName = resultSet.getString("indexName");
            String columnNames = resultSet.getString("columnName");
            String indexType = resultSet.getString("indexType");
            Boolean isPrimary = resultSet.getBoolean("isPrimary");
            Boolean isUnique = resultSet.getBoolean("isUnique");

            if (StringUtils.isNotBlank(columnNames)) {
                String[] columns = columnNames.split(",");
                for (String column : columns) {
                    ColumnIndexPojo columnIndexPojo = new ColumnIndexPojo();
                    columnIndexPojo.setTableSchema(tableSchema);
                    columnIndexPojo.setTableName(tableName);
                    columnIndexPojo.setIndexName(indexName);
                    columnIndexPojo.setBaseColumnName(column.trim());
                    columnIndexPojo.setColumnName(column.trim());
                    columnIndexPojo.setIndexType(indexType);
                    columnIndexPojo.setIsPrimary(isPrimary);
                    columnIndexPojo.setIsUnique(isUnique);
                    columnIndexPojoList.add(columnIndexPojo);
                }
            }
        }

        // Group by table name
        Map<String, List<ColumnIndexPojo>> groupedByTableName =
                columnIndexPojoList.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));

        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
            String tableName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                List<ColumnIndexPojo> value = stringListEntry.getValue();
                boolean isUnique = value.get(0).getIsUnique();
                String index = getIndexBySqlserverIndex(value, schema, tableName);
                if (ObjectUtil.isEmpty(index)) {
                    continue;
                }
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

    }


    /**
     * 通过索引表信息拼接出ddl
     */
    private String getIndexBySqlserverIndex(List<ColumnIndexPojo> columnIndexPojos, String schema, String tableName) {
        // Groups the rows by index name again, so it accepts the rows of one index or of a whole
        // table, and writes one statement per non-primary index, all concatenated before
        // formatting. Rows of a non-unique index ix on columns a and b of dbo.t give CREATE INDEX
        // "ix" on "dbo"."t" ("a","b") INDEXTYPE IS BTREE LOCAL;. When every index in the input is
        // a primary key, the formatted empty text is returned.
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            // Primary keys are not written as indexes here; getConstraintInfo emits them as ADD
            // PRIMARY KEY through getDDLByConstraintInfo.
            if (entry.getValue().get(0).getIsPrimary()) {
                continue;
            }
            Boolean isUnique = columns.get(0).getIsUnique();

            StringBuilder retval = new StringBuilder(isUnique ? "CREATE UNIQUE INDEX \"" : "CREATE INDEX \"");
            retval.append(indexName);
            retval.append("\" on ").append("\"").append(schema).append("\"")
                    .append(".").append("\"").append(tableName).append("\"").append(" (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    retval.append(",");
                }
                retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
            }
            retval.append(") INDEXTYPE IS ");
            // A null indexType, which every row from QUERY_ALL_INDEX_INFO has, is written as
            // BTREE; LOCAL follows in every case.
            retval.append(columns.get(0).getIndexType() == null ? "BTREE" : columns.get(0).getIndexType());
            retval.append(" LOCAL;");
            sb.append(retval);
        }
        return DDLFormatterUtils.format(sb.toString());
    }

    // 将TYPE的值映射为名称的函数
    private String getIndexTypeName(String indexTypeValue) {
        switch (indexTypeValue) {
            case "0":
                return "BTREE";
            case "1":
                return "RTREE";
            case "2":
                return "FULLTEXT";
            case "3":
                return "BITMAP";
            case "4":
                return "UNION";
            default:
                return null;
        }
    }

    /**
     * 处理查询出的分区数据
     */
    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        // Reads the partition layout of one table and emits one PARTITION job per
        // TablePartitionPojo, named after the partition scheme, with the pojo serialized into both
        // field columns and no DDL set. The query keeps the table's indexes on a data space above
        // 1 and joins their scheme, function and range boundaries; DISTINCT folds the repeats
        // coming from sys.partitions. The expression is the partitioning column's name, or the
        // computed column's definition when one is joined.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String querySql = "select DISTINCT SCHEMA_NAME(o.schema_id)tableSchema,OBJECT_NAME(o.object_id) as tableName,ps.name as partitionName,CASE WHEN cc.object_id is null THEN c.name\n" +
                " ELSE cc.definition END AS partitionExpression,pf.type_desc as partitionMethod,pf.boundary_value_on_right AS leftOnRight,prv.value as partitionDescription,prv.boundary_id as boundaryNum from sys.partitions p LEFT join sys.objects o on p.object_id\n" +
                " =o.object_id INNER join sys.indexes i on i.object_id=o.object_id and o.object_id =i.object_id and i.data_space_id>1 LEFT join sys.computed_columns cc on o.object_id\n" +
                " =o.object_id and i.object_id=cc.object_id LEFT join sys.index_columns ic on ic.object_id =o.object_id and partition_ordinal >= 1 LEFT join sys.columns\n" +
                " c on ic.column_id =c.column_id and ic.object_id =c.object_id LEFT join sys.partition_schemes ps on i.data_space_id = ps.data_space_id LEFT join\n" +
                " sys.partition_functions pf on ps.function_id = pf.function_id LEFT join sys.partition_range_values prv on pf.function_id = prv.function_id\n where SCHEMA_NAME(o.schema_id) = ? " +
                " AND OBJECT_NAME(o.object_id) = ? ";

        try (PreparedStatement statement = conn.prepareStatement(querySql);) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<TablePartitionPojo> partitionList = TablePartitionPojo.analysis(resultSet, 9);
            // A table with no partitioned index yields no rows, and the empty job list is returned
            // at once.
            if (CollectionUtil.isEmpty(partitionList)) {
                return jobTmpList;
            }
            for (TablePartitionPojo pojo : partitionList) {
                HoJobTmp jobTmp = new HoJobTmp();
                jobTmp.setType(BaseEnum.JobTmpType.PARTITION.getCode());
                jobTmp.setSrcSchemaName(srcSchemaName);
                jobTmp.setSrcObjectName(srcObjectName);
                jobTmp.setSrcObjectNameSub(pojo.getPartitionName());
                jobTmp.setDestSchemaName(srcSchemaName);
                jobTmp.setDestObjectName(srcObjectName);
                jobTmp.setDestObjectNameSub(pojo.getPartitionName());
                jobTmp.setSrcField(JSONObject.toJSONString(pojo));
                jobTmp.setDestField(JSONObject.toJSONString(pojo));
                jobTmp.setTag(true);
                jobTmpList.add(jobTmp);
            }
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String tableSchema, String tableName) {
        // Builds index DDL from rows the caller already holds; the connection is not used.
        return getIndexBySqlserverIndex(columnIndexPojos, tableSchema, tableName);
    }

    /**
     * 获取约束拼接的DDL
     */
    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema,
                                         String tableName) {
        // Delegates to the static builder with the caller's rows; the connection is not used, and
        // all rows must belong to one constraint since the first row decides the kind.
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    /**
     * 组装DDL
     */
    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        // Writes one CREATE TABLE "schema"."table" statement from column metadata, mapping each
        // source type to a target type and recording that target on each pojo through
        // setDestDataType, so the caller's list is changed. Per column it appends the quoted name,
        // the type, AUTO UPDATE, not null, a default and a comment in that order. Column pieces
        // are joined with ", ", and the first one gets a single leading space instead.
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        // When seqs is not empty, no two jobs may share the same schema and object name, since
        // toMap throws IllegalStateException on a duplicate key.
        if (CollectionUtil.isNotEmpty(seqs)) {
            seqMap = seqs.stream().collect(Collectors.toMap(i -> i.getSrcSchemaName() + i.getSrcObjectName(), Function.identity()));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        sb.append(String.format(" \"%s\".\"%s\" ", schema, table));
        sb.append("(");
        String retval = "";
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            boolean isAddMarks = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            if (i > 0) {
                retval += ", ";
            } else {
                retval += " ";
            }
            /**
             *   column_name
             */
            retval += " \"" + c.getColumnName() + "\"  ";

            String columnDataType = "";
            /**
             * 数据类型替换
             *  boolean      bit
             */
            switch (c.getDataType()) {
                case "enum":
                case "varchar":
                case "text":
                case "nvarchar":
                    retval += "varchar";
                    columnDataType = "varchar";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        // A length is written only when it lies between Constant.Number.INT_1 and
                        // Constant.Number.INT_60000 inclusive; a MAX column, reported as -1, falls
                        // outside and becomes plain varchar. A length that is not an integer makes
                        // parseInt throw NumberFormatException.
                        if (Constant.Number.INT_1 <= Integer.parseInt(c.getCharacterMaximumLength()) && Integer.parseInt(c.getCharacterMaximumLength()) <= Constant.Number.INT_60000) {
                            retval += "(" + c.getCharacterMaximumLength() + ")";
                        }
                    }
                    isAddMarks = true;
                    break;
                case "varbinary":
                case "binary":
                    retval += "binary";
                    columnDataType = "binary";
                    isAddMarks = true;
                    break;
                case "datetime":
                case "datetime2":
                case "smalldatetime":
                    retval += "datetime";
                    columnDataType = "datetime";
                    isAddMarks = true;
                    break;
                case "tinytext":
                case "mediumtext":
                case "longtext":
                case "ntext":
                case "clob":
                    retval += "clob";
                    columnDataType = "clob";
                    isAddMarks = true;
                    break;
                case "boolean":
                    retval += "boolean";
                    columnDataType = "boolean";
                    isAddMarks = true;
                    break;
                case "uniqueidentifier":
                    retval += "guid";
                    columnDataType = "guid";
                    break;
                case "tinyblob":
                case "mediumblob":
                case "longblob":
                case "blob":
                case "image":
                    retval += "blob";
                    columnDataType = "blob";
                    isAddMarks = true;
                    break;
                // SQL Server timestamp is a row-version binary value, so it maps to binary rather
                // than to a date type.
                case "timestamp":
                    retval += "binary";
                    columnDataType = "binary";
                    isAddMarks = true;
                    break;
                case "time":
                    retval += "time";
                    columnDataType = "time";
                    isAddMarks = true;
                    break;
                case "datetimeoffset":
                    retval += "datetime with time zone";
                    columnDataType = "datetime with time zone";
                    isAddMarks = true;
                    break;
                case "smallint":
                    retval += "smallint";
                    columnDataType = "smallint";
                    break;
                case "mediumint":
                case "int":
                    retval += "int";
                    columnDataType = "int";
                    break;
                case "json":
                    retval += "json";
                    columnDataType = "json";
                    isAddMarks = true;
                    break;
                case "float":
                    // Precision above 24 becomes double: float(53) reports 53 and becomes double,
                    // while real reports 24 and stays float.
                    if ((Integer.parseInt(c.getNumericPrecision()) > 24)) {
                        retval += "double";
                        columnDataType = "double";
                    } else {
                        retval += "float";
                        columnDataType = "float";
                    }
                    break;
                case "double":
                    retval += "double";
                    columnDataType = "double";
                    break;
                case "decimal":
                case "numeric":
                case "smallmoney":
                case "money":
                    retval += "numeric";
                    columnDataType = "numeric";
                    retval += "(";
                    // Precision is capped at 38 and the scale copied, so money, which reports
                    // precision 19 and scale 4, becomes numeric(19,4).
                    if (Integer.valueOf(c.getNumericPrecision()) >= 38) {
                        retval += "38";
                    } else {
                        retval += c.getNumericPrecision();
                    }
                    retval += "," + c.getNumericScale() + ")";
                    break;
                case "date":
                case "year":
                    retval += "date";
                    columnDataType = "date";
                    isAddMarks = true;
                    break;
                case "char":
                case "nchar":
                    retval += "char";
                    columnDataType = "char";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        // Unlike varchar, the char length is written without a range check
                        // whenever it is present.
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    isAddMarks = true;
                    break;
                case "bit":
                    retval += "boolean";
                    columnDataType = "boolean";
                    isAddMarks = true;
                    break;
                case "set":
                case "bigint":
                    retval += "bigint";
                    columnDataType = "bigint";
                    break;
                case "tinyint":
                    // tinyint holds 0 to 255, so it widens to smallint rather than to a signed
                    // one-byte type.
                    retval += "smallint";
                    columnDataType = "smallint";
                    break;
                case "point":
                case "linestring":
                case "polygon":
                case "multipoint":
                case "multilinestring":
                case "multipolygon":
                case "geometrycollection":
                case "geometry":
                    retval += "geometry";
                    columnDataType = "geometry";
                    break;
                default:
                    // Types not listed, such as xml, are written under their source name and
                    // recorded as the destination type unchanged.
                    retval += c.getDataType();
                    columnDataType = c.getDataType();
            }
            c.setDestDataType(columnDataType);
            /**
             * 自动更新
             */
            if (StringUtils.isNotBlank(c.getExtra()) && "on update CURRENT_TIMESTAMP".equalsIgnoreCase(c.getExtra())) {
                retval += " AUTO UPDATE";
            }

            /**
             * 是否非空
             */
            if ("NO".equals(c.getIsNullable())) {
                retval += " not null";
            }
            /**
             * 默认值
             */
            if (StringUtils.isNotBlank(c.getColumnDefault()) && !"\u2018\u2019".equalsIgnoreCase(c.getColumnDefault())) {
                // A pojo whose addMarks flag is true has its default quoted as it stands,
                // bypassing every rewrite below; the local isAddMarks applies only when that flag
                // is null or false.
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval += " default '" + c.getColumnDefault() + "' ";
                } else {
                    /**
                     * 字符串类型需要转换
                     */
                    if ((("CURRENT_DATE").equalsIgnoreCase(c.getColumnDefault())
                            || ("CURRENT_DATETIME").equalsIgnoreCase(c.getColumnDefault())
                            || ("NULL").equalsIgnoreCase(c.getColumnDefault())
                            || ("NOW()").equalsIgnoreCase(c.getColumnDefault())
                            || ("(NULL)").equalsIgnoreCase(c.getColumnDefault()))) {
                        isAddMarks = false;
                    }
                    if (isAddMarks) {


                        // bit defaults stored as ((1)) or ((0)) become 1 or 0; any other bit
                        // default text is written unchanged.
                        if (("bit").equals(c.getDataType()) || "boolean".equals(c.getDataType())) {
                            if ("((1))".equals(c.getColumnDefault())) {
                                retval += " default " + 1;
                            } else if ("((0))".equals(c.getColumnDefault())) {
                                retval += " default " + 0;
                            } else {
                                retval += " default " + c.getColumnDefault();
                            }
                        } else {
                            // getdate(), sysdatetime() or any default containing CURRENT_TIMESTAMP
                            // becomes CURRENT_TIMESTAMP, unless extra is the auto-update text, in
                            // which case no default is written at all.
                            if (c.getColumnDefault().contains("CURRENT_TIMESTAMP") || (c.getColumnDefault().equals("sysdatetime()") || c.getColumnDefault().equals("getdate()"))) {
                                if (!StringUtils.isNotBlank(c.getExtra()) || !"on update CURRENT_TIMESTAMP".equalsIgnoreCase(c.getExtra())) {
                                    retval += " default " + "CURRENT_TIMESTAMP";
                                }
                                /***
                                 * suser_sname()	返回用户的登录名
                                 * getutcdate()  返回当前的UTC日期和时间
                                 */
                            } else if (c.getColumnDefault().equals("suser_sname()")) {
                                // The login-name and UTC-time functions are rewritten as
                                // CURRENT_USER and CLOCK_TIMESTAMP() on the target.
                                retval += " default " + "CURRENT_USER";
                            } else if (c.getColumnDefault().equals("getutcdate()")) {
                                retval += " default " + "CLOCK_TIMESTAMP()";
                            } else {
                                //对于单引号问题进行处理
                                if (c.getColumnDefault().contains("\'")) {
                                    retval += " default " + c.getColumnDefault();
                                } else {
                                    retval += " default '" + c.getColumnDefault() + "' ";
                                }
                            }

                        }
                    } else {
                        //对$美元符号处理
                        if (c.getColumnDefault().contains("$")) {
                            c.setColumnDefault(c.getColumnDefault().replace("$", ""));
                        }

                        retval += " default " + c.getColumnDefault();
                    }

                }
            }
            // CR and LF are first turned into the two-character sequences \r and \n. Every single
            // quote is then doubled in the literal only, so it's becomes 'it''s' while the pojo
            // keeps it's; the text is wrapped in one quote on each side.
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                //sqlServer会存在\r\n
                escape(c);
                if (c.getColumnComment().contains("\'")) {
                    retval += " comment " + "'" + c.getColumnComment().replace("\'", "\'\'") + "'";
                } else {
                    retval += " comment " + "'" + c.getColumnComment() + "'";
                }
            }
        }
        // All column pieces are appended at once, then the list is closed and the whole statement
        // formatted.
        sb.append(retval);
        sb.append(");");
        return DDLFormatterUtils.format(sb.toString());
    }

    private void escape(ColumnMetaDataPojo c) {
        // Rewrites the pojo's comment in place; a second call changes nothing more because no CR
        // or LF remains, and a null comment would throw, which the isNotBlank guard in the caller
        // prevents.
        c.setColumnComment(c.getColumnComment().replace("\r", "\\r").replace("\n", "\\n"));
    }

    /**
     * 获取约束拼接成ddl
     */
    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
        // Returns one job per named constraint on one table, each with the DDL from
        // getDDLByConstraintInfo. The WHERE tests kc columns, so only constraints that have
        // KEY_COLUMN_USAGE rows survive the LEFT JOIN, and ORDER BY ORDINAL_POSITION hands a composite
        // constraint's columns to the DDL builder in key order. Identity columns among the rows
        // get their current identity value before grouping.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList;
        StringBuilder sql = new StringBuilder(QUERY_TABLE_CONSTRAINT_INFO);
        sql.append("where kc.TABLE_SCHEMA = ? AND kc.TABLE_NAME = ? ORDER BY kc.ORDINAL_POSITION");

        try (PreparedStatement statement = conn.prepareStatement(sql.toString());) {

            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 1);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                for (ConstraintPojo constrain : constraintList) {
                    // For each identity-column row a separate batch asks IDENT_CURRENT for the
                    // QUOTENAME-built table name, with schema and table escaped into literals; a
                    // NULL result reads as 0 through getLong, and each such row costs one extra
                    // round trip.
                    if (constrain.getExtra()) {
                        try (PreparedStatement psIncrement =
                                     conn.prepareStatement("DECLARE @SchemaName NVARCHAR(128) ='" + escapeLiteral(constrain.getSchemaName()) + "';\n" +
                                             "DECLARE @TableName NVARCHAR(128) ='" + escapeLiteral(constrain.getTableName()) + "';\n" +
                                             "-- 构建完整的表名\n" +
                                             "DECLARE @FullTableName NVARCHAR(256) = QUOTENAME(@SchemaName) + '.' + QUOTENAME(@TableName);\n" +
                                             "-- 查询自增列的当前值\n" +
                                             "SELECT IDENT_CURRENT(@FullTableName) AS autoIncrement;  "
                                     );) {
                            ResultSet rsIncrement = psIncrement.executeQuery();
                            if (rsIncrement.next()) {
                                constrain.setAutoIncrement(rsIncrement.getLong("autoIncrement"));
                            }
                        }
                    }

                }
            }
            if (CollectionUtil.isNotEmpty(constraintList)) {
                // Grouping by constraint name alone is enough here because every row belongs to
                // the same table; the job type code is looked up from the constraint type text,
                // such as PRIMARY KEY.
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
                    s.setSrcSchemaName(tableSchema);
                    s.setSrcObjectName(tableName);
                    jobTmpList.add(s);
                }

            }
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
        return jobTmpList;
    }

    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        // Batch form of getConstraintInfo over several schemas and tables, with both lists inlined
        // as escaped literals, so schemas a and b with table t read constraints of a.t and b.t.
        // Rows are grouped by schema, then table, then constraint name before DDL is built. A
        // query with no rows returns Collections.emptyList(), which cannot be added to, while any
        // other outcome returns a new ArrayList.
        List<HoJobTmp> pojoTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder(QUERY_TABLE_CONSTRAINT_INFO);
        sql.append("where kc.TABLE_SCHEMA in (" + queryTableSchema + ") AND kc.TABLE_NAME in (" + queryTableName + ") ORDER BY kc.ORDINAL_POSITION");

        try (PreparedStatement statement = conn.prepareStatement(sql.toString());) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 1);
            if (CollectionUtil.isEmpty(constraintList)) {
                return Collections.emptyList();
            }
            if (CollectionUtil.isNotEmpty(constraintList)) {
                for (ConstraintPojo constrain : constraintList) {
                    if (constrain.getExtra()) {
                        try (PreparedStatement psIncrement =
                                     conn.prepareStatement("DECLARE @SchemaName NVARCHAR(128) ='" + escapeLiteral(constrain.getSchemaName()) + "';\n" +
                                             "DECLARE @TableName NVARCHAR(128) ='" + escapeLiteral(constrain.getTableName()) + "';\n" +
                                             "-- 构建完整的表名\n" +
                                             "DECLARE @FullTableName NVARCHAR(256) = QUOTENAME(@SchemaName) + '.' + QUOTENAME(@TableName);\n" +
                                             "-- 查询自增列的当前值\n" +
                                             "SELECT IDENT_CURRENT(@FullTableName) AS autoIncrement;  "
                                     );) {
                            ResultSet rsIncrement = psIncrement.executeQuery();
                            if (rsIncrement.next()) {
                                constrain.setAutoIncrement(rsIncrement.getLong("autoIncrement"));
                            }
                        }
                    }

                }
            }
            // Grouping starts at the schema because the IN lists can return the same table name
            // from several schemas, and constraint names are grouped only within one table.
            Map<String, List<ConstraintPojo>> schemaMap = constraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getSchemaName));
            for (Map.Entry<String, List<ConstraintPojo>> entry : schemaMap.entrySet()) {
                String schemaName = entry.getKey();  // 模式名称
                List<ConstraintPojo> tableConstraintList = entry.getValue();  // 获取该模式下的所有约束信息
                Map<String, List<ConstraintPojo>> tableMap = tableConstraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getTableName, Collectors.toList()));
                for (Map.Entry<String, List<ConstraintPojo>> tableEntry : tableMap.entrySet()) {
                    String tableName = tableEntry.getKey();  // 表名称
                    List<ConstraintPojo> list = tableEntry.getValue();
                    Map<String, List<ConstraintPojo>> collect = list.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
                    for (Map.Entry<String, List<ConstraintPojo>> collectEntry : collect.entrySet()) {
                        String constraintName = collectEntry.getKey();
                        List<ConstraintPojo> value = collectEntry.getValue();
                        String constraintType = value.get(0).getConstraintType();
                        String constraintDDl = getDDLByConstraintInfo(value, schemaName, tableName);
                        if (ObjectUtil.isEmpty(constraintDDl)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
                        s.setSrcObjectNameSub(constraintName);
                        s.setSrcDdl(constraintDDl);
                        s.setSrcField(JSONObject.toJSONString(value));
                        s.setDestObjectNameSub(constraintName);
                        s.setDestField(JSONObject.toJSONString(value));
                        s.setDestDdl(constraintDDl);
                        s.setTag(true);
                        pojoTmpList.add(s);
                    }
                }
            }
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
        return pojoTmpList;
    }

    private List<ConstraintPojo> addColumnInfo4Constraint(Connection conn, String schemaName, String tableName, List<ConstraintPojo> constraints) throws SQLException {
        String sql = "SELECT C.COL_NAME AS columnName, C.IS_SERIAL AS extra, C.TYPE_NAME AS dataType " +
                "FROM ALL_COLUMNS C " +
                "JOIN ALL_TABLES T ON C.TABLE_ID = T.TABLE_ID " +
                "JOIN ALL_SCHEMAS S ON S.SCHEMA_ID = T.SCHEMA_ID " +
                "WHERE S.SCHEMA_NAME = ? AND T.TABLE_NAME = ?";
        try (PreparedStatement statement = conn.prepareStatement(sql);) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                String columnName = rs.getString("columnName");
                boolean isExtra = rs.getBoolean("extra");
                String dataType = rs.getString("dataType");

                for (ConstraintPojo constraintPojo : constraints) {
                    if (columnName.equals(constraintPojo.getColumnName())) {
                        constraintPojo.setExtra(isExtra);
                        constraintPojo.setDataType(dataType);

                    }
                }
            }

            return getAutoIncrementInfo4Constraint(conn, schemaName, tableName, constraints);
        } catch (SQLException e) {
            throw new SQLException("查询列名信息出错", e);
        }
    }

    private List<ConstraintPojo> getPrimaryAndUniqueKeys4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
        // Reads primary-key and unique constraints of one table through ALL_CONSTRAINTS,
        // translating the type codes P and U into PRIMARY KEY and UNIQUE, and emits one pojo per
        // column listed in DEFINE. Rows are ordered by DEFINE, and each pojo gets the same text as
        // column name and base column name.
        String query = "SELECT C.DEFINE AS define,\n" +
                "       C.CONS_NAME AS constraintName,\n" +
                "       CASE \n" +
                "           WHEN C.CONS_TYPE = 'P' THEN 'PRIMARY KEY'\n" +
                "           WHEN C.CONS_TYPE = 'U' THEN 'UNIQUE'\n" +
                "           ELSE C.CONS_TYPE \n" +
                "       END AS constraintType\n" +
                "FROM ALL_CONSTRAINTS C\n" +
                "JOIN ALL_TABLES T ON C.TABLE_ID = T.TABLE_ID\n" +
                "JOIN ALL_SCHEMAS S ON S.SCHEMA_ID = T.SCHEMA_ID\n" +
                "WHERE S.SCHEMA_NAME = ?\n" +
                "  AND T.TABLE_NAME = ?\n" +
                "  AND C.CONS_TYPE IN ('P', 'U') ORDER BY C.DEFINE";

        List<ConstraintPojo> constraints = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String define = rs.getString("define");
                // Quotes are stripped before the split, so a DEFINE of "ID","CODE" yields ID then
                // CODE; spaces around names are kept, and a blank DEFINE adds nothing.
                if (StringUtils.isNotBlank(define)) {
                    define = define.replace("\"", "");
                    List<String> defineColumns = new ArrayList<>(Arrays.asList(define.split(",")));
                    if (CollectionUtil.isNotEmpty(defineColumns)) {
                        for (String column : defineColumns) {
                            ConstraintPojo newConstraintPojo = new ConstraintPojo();
                            newConstraintPojo.setConstraintName(rs.getString("constraintName"));
                            newConstraintPojo.setConstraintType(rs.getString("constraintType"));
                            newConstraintPojo.setColumnName(column);
                            newConstraintPojo.setBaseColumnName(column);
                            constraints.add(newConstraintPojo);
                        }

                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLException("查询主键和唯一键出错", e);
        }
        return constraints;
    }

    private List<ConstraintPojo> getCheckConstraints4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
        // Reads the table's CHECK constraints through ALL_CONSTRAINTS, after loading its column
        // names through getColunmInfo. Matching is a plain substring test, so each check yields
        // one pojo per column whose name occurs anywhere in DEFINE, all sharing the constraint
        // name and holding the full DEFINE as both checkWhere and baseCheckWhere. A check naming
        // two columns therefore gives two rows with identical text, and one naming none gives no
        // row.
        String query = "SELECT C.DEFINE AS define,\n" +
                "       C.CONS_NAME AS constraintName\n" +
                "FROM ALL_CONSTRAINTS C\n" +
                "JOIN\n" +
                "    ALL_TABLES T ON C.TABLE_ID = T.TABLE_ID\n" +
                "JOIN\n" +
                "    ALL_SCHEMAS S ON S.SCHEMA_ID = T.SCHEMA_ID\n" +
                "WHERE \n" +
                "    S.SCHEMA_NAME = ?\n" +
                "    AND  T.TABLE_NAME = ?\n" +
                "    AND C.CONS_TYPE = 'C'";

        List<ConstraintPojo> constraints = new ArrayList<>();
        List<ColumnMetaDataPojo> columNameList = getColunmInfo(conn, schemaName, tableName);
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String define = rs.getString("define");
                String constraintName = rs.getString("constraintName");
                for (ColumnMetaDataPojo columNamePojo : columNameList) {
                    String columnName = columNamePojo.getColumnName();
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
        } catch (SQLException e) {
            throw new SQLException("查询检查约束出错", e);
        }
        return constraints;
    }

    private List<ConstraintPojo> getForeignKeys4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
        String query = "SELECT \n" +
                "    C.CONS_NAME AS constraintName,\n" +
                "    RT.TABLE_NAME AS referencedTableName,\n" +
                "    RS.SCHEMA_NAME AS referencedTableSchema,\n" +
                "    C.CONS_TYPE AS constraintType,\n" +
                "    CASE \n" +
                "        WHEN C.UPDATE_ACTION = 'c' THEN 'CASCADE'\n" +
                "        WHEN C.UPDATE_ACTION = 'u' THEN 'SET NULL'\n" +
                "        WHEN C.UPDATE_ACTION = 'n' THEN 'NO ACTION'\n" +
                "        WHEN C.UPDATE_ACTION = 'r' THEN 'RESTRICT'\n" +
                "        WHEN C.UPDATE_ACTION = 'd' THEN 'SET DEFAULT'\n" +
                "        ELSE C.UPDATE_ACTION\n" +
                "    END AS updateRule,\n" +
                "    CASE \n" +
                "        WHEN C.DELETE_ACTION = 'c' THEN 'CASCADE'\n" +
                "        WHEN C.DELETE_ACTION = 'u' THEN 'SET NULL'\n" +
                "        WHEN C.DELETE_ACTION = 'n' THEN 'NO ACTION'\n" +
                "        WHEN C.DELETE_ACTION = 'r' THEN 'RESTRICT'\n" +
                "        WHEN C.DELETE_ACTION = 'd' THEN 'SET DEFAULT'\n" +
                "        ELSE C.DELETE_ACTION\n" +
                "    END AS deleteRule,\n" +
                "    C.DEFINE \n" +
                "FROM\n" +
                "    ALL_CONSTRAINTS C\n" +
                "JOIN\n" +
                "    ALL_TABLES T ON C.TABLE_ID = T.TABLE_ID\n" +
                "JOIN\n" +
                "    ALL_SCHEMAS S ON S.SCHEMA_ID = T.SCHEMA_ID\n" +
                "JOIN\n" +
                "    ALL_TABLES RT ON C.REF_TABLE_ID = RT.TABLE_ID\n" +
                "JOIN\n" +
                "    ALL_SCHEMAS RS ON RS.SCHEMA_ID = RT.SCHEMA_ID\n" +
                "WHERE \n" +
                "    S.SCHEMA_NAME = ?\n" +
                "    AND T.TABLE_NAME = ?";


        List<ConstraintPojo> constraints = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String define = rs.getString("DEFINE");
                if (StringUtils.isNotBlank(define)) {
                    String[] parts = define.split("\\)\\(");
                    if (parts.length > 1) {
                        String[] currentColumns = parts[0].replace("(", "").replace("\"", "").split(",");
                        List<String> foreignKeysColumns = new ArrayList<String>(Arrays.asList(currentColumns));

                        String[] referencedColumns = parts[1].replace(")", "").replace("\"", "").split(",");
                        List<String> referencedColumnNames = new ArrayList<String>(Arrays.asList(referencedColumns));

                        if (CollectionUtil.isNotEmpty(foreignKeysColumns) && CollectionUtil.isNotEmpty(referencedColumnNames)) {


                            if (foreignKeysColumns.size() == referencedColumnNames.size()) {
                                for (int i = 0; i < foreignKeysColumns.size(); i++) {
                                    ConstraintPojo newConstraintPojo = new ConstraintPojo();
                                    newConstraintPojo.setColumnName(foreignKeysColumns.get(i));
                                    newConstraintPojo.setBaseColumnName(foreignKeysColumns.get(i));
                                    newConstraintPojo.setConstraintName(rs.getString("constraintName"));
                                    newConstraintPojo.setConstraintType("FOREIGN KEY");
                                    newConstraintPojo.setReferencedColumnName(referencedColumnNames.get(i));
                                    newConstraintPojo.setBaseReferencedColumnName(foreignKeysColumns.get(i));

                                    newConstraintPojo.setReferencedTableName(rs.getString("referencedTableName"));
                                    newConstraintPojo.setReferencedTableSchema(rs.getString("referencedTableSchema"));
                                    newConstraintPojo.setUpdateRule(rs.getString("updateRule"));
                                    newConstraintPojo.setDeleteRule(rs.getString("deleteRule"));
                                    constraints.add(newConstraintPojo);

                                }
                            }
                        }

                    }
                }

            }
        } catch (SQLException e) {
            throw new SQLException("查询外键约束出错", e);
        }
        return constraints;
    }

    private List<ConstraintPojo> getAutoIncrementInfo4Constraint(Connection conn, String schemaName, String tableName, List<ConstraintPojo> constraints) throws SQLException {
        String query = "SELECT C.COL_NAME, SE.CURR_VAL, SE.STEP_VAL " +
                "FROM ALL_SEQUENCES SE " +
                "JOIN ALL_COLUMNS C ON C.SERIAL_ID = SE.SEQ_ID " +
                "JOIN ALL_TABLES T ON T.TABLE_ID = C.TABLE_ID " +
                "JOIN ALL_SCHEMAS S ON S.SCHEMA_ID = T.SCHEMA_ID " +
                "WHERE S.SCHEMA_NAME = ? AND T.TABLE_NAME = ?";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String colName = rs.getString("COL_NAME");
                for (ConstraintPojo constraintPojo : constraints) {
                    if (colName.equals(constraintPojo.getColumnName()) && constraintPojo.getExtra()) {
                        constraintPojo.setAutoIncrement(rs.getLong("CURR_VAL"));
                        constraintPojo.setStepValue(rs.getLong("STEP_VAL"));
                    }
                }
            }
            return constraints;
        } catch (SQLException e) {
            throw new SQLException("查询自增信息出错", e);
        }
    }

    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        // Identifiers cannot be bound, so both names go through addQuotation and are concatenated:
        // dbo and t give SELECT count(*) FROM "dbo"."t". The result is 0 when no row comes back.
        String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
        try (Statement st = connection.createStatement();
             ResultSet resultSet = st.executeQuery(queryString);
        ) {
            int count = 0;
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
            return count;
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
    }


    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        // Every semicolon is removed, including any inside string literals, before the inherited
        // getSelectSqlColumnMeta reads the column metadata; the %s format leaves the text
        // otherwise unchanged.
        String querySQL = String.format("%s", sql.replace(";", ""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        // Groups table names and comments by schema in result order, creating a schema's list on
        // its first table, so the map holds only schemas that own at least one table.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String tableSchema = rs.getString("SCHEMA_NAME");
                    String tableComment = rs.getString("COMMENTS");
                    if (res.containsKey(tableSchema)) {
                        //添加到当前数据库的List集合中并更新
                        List<TableCommentPojo> pojos = res.get(tableSchema);
                        TableCommentPojo p = new TableCommentPojo();
                        p.setTableComment(tableComment);
                        p.setTableName(tableName);
                        pojos.add(p);
                    } else {
                        //创建当前的List并更新
                        List<TableCommentPojo> pojos = new ArrayList<>();
                        TableCommentPojo p = new TableCommentPojo();
                        p.setTableComment(tableComment);
                        p.setTableName(tableName);
                        pojos.add(p);
                        res.put(tableSchema, pojos);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return res;
    }

    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        return null;
    }

    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        // Groups user procedure names by schema the same way as queryTableList; the statement and
        // result set are handed to ConnectionUtils.close in finally, whether the loop completes or
        // throws.
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_PROCESS_LIST_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                String processName = rs.getString("PROC_NAME");
                String processSchema = rs.getString("SCHEMA_NAME");
                String processComment = rs.getString("COMMENTS");
                ProcessCommentPojo p = new ProcessCommentPojo();
                p.setProcessComment(processComment);
                p.setProcessName(processName);
                if (res.containsKey(processSchema)) {
                    //添加到当前数据库的List集合中并更新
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

    @Override
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
        // Groups user sequence names by schema; the pojos carry only the name, and a sequence list
        // is created the first time its schema appears.
        HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
            // The fetch size asks the driver to pull 100 rows per round trip; it does not limit
            // the number of rows returned.
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()) {
                String sequenceSchema = rs.getString("SCHEMA_NAME");
                String sequenceName = rs.getString("SEQ_NAME");
                SequenceCommentPojo pojo= new SequenceCommentPojo();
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

    @Override
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {
        // Groups trigger names by the schema of the table each trigger sits on; database-level
        // triggers have parent_id 0, match no sys.objects row in the inner join and so never
        // appear.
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
                TriggerCommentPojo pojo= new TriggerCommentPojo();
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

    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        return Collections.emptyList();
    }

    /**
     * 获取视图的DDL
     */
    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        // Reads one view's definition from information_schema.views by schema and name and lets
        // ViewPojo build the list; an unknown view gives whatever ViewPojo returns for an empty
        // result.
        String querySql = "SELECT table_schema as tableSchema, table_name as tableName, view_definition as viewDefinition\n" +
                "        FROM information_schema.views\n" +
                "        WHERE table_schema = ? AND table_name = ? ";

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            return ViewPojo.getViewPojoList(resultSet, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
    }

    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Reads a procedure's text from INFORMATION_SCHEMA.ROUTINES by schema and name; the loop
        // keeps only the pojo built from the last row, and null is returned when no procedure
        // matches.
        String querySql = "SELECT ROUTINE_SCHEMA,ROUTINE_NAME,ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE' and ROUTINE_SCHEMA=? and ROUTINE_NAME=?;";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            ProcessPojo processPojo = null;
            while (resultSet.next()) {
                processPojo = ProcessPojo.getProcessDefinition(resultSet, 8);
            }
            return processPojo;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
    }

    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
            // Binds schema then sequence name to QUERY_SEQUENCE and lets SequencePojo build the
            // result; unlike most queries here no timeout is set.
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = conn.prepareStatement(QUERY_SEQUENCE);
                ps.setString(1, srcSchemaName);
                ps.setString(2, srcObjectName);
                rs = ps.executeQuery();
                return SequencePojo.getSequencePojo(rs, 10);
            }  catch (SQLException e) {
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
                // Left-joining trigger_events gives one row per event, so a trigger fired on
                // INSERT and DELETE returns two rows with the same definition. The trigger is
                // matched on its own schema and name, while tableSchema reports the schema of its
                // parent table.
                ps = conn.prepareStatement("select OBJECT_NAME(s.object_id) AS triggerName,sch.name AS schema_name," +
                        "OBJECT_NAME(s.parent_id) AS table_name,psch.name AS tableSchema,tn.type_desc AS eventType," +
                        "CASE WHEN s.is_instead_of_trigger = 1 THEN 'INSTEAD OF' ELSE 'AFTER' END AS actionTiming," +
                        "sqlm.definition as triggerSql from sys.triggers s " +
                        "left join sys.objects ao on s.object_id =ao.object_id " +
                        "left JOIN sys.schemas sch ON ao.schema_id = sch.schema_id " +
                        "left join sys.all_objects pao on ao.parent_object_id   =pao.object_id " +
                        "left JOIN sys.schemas psch ON pao.schema_id = psch.schema_id " +
                        "left JOIN sys.trigger_events  tn on s.object_id =tn.object_id " +
                        "left JOIN sys.sql_modules  sqlm on s.object_id =sqlm.object_id " +
                        "WHERE s.is_ms_shipped = 0 and sch.name = ? AND ao.name = ?");
                ps.setString(1, srcSchemaName);
                ps.setString(2, srcObjectName);
                rs = ps.executeQuery();
                return TriggerPojo.getTriggerPojo(rs, 9);
            }  catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                ConnectionUtils.close(rs, ps);
            }
    }

    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        // Checks whether a schema exists, first through the DBA views and, on any SQLException
        // there, through the ALL views; isDBA records which set answered. A found schema also
        // carries its database and owning user names; a missing one has only the flags set. An
        // error from the fallback query is rethrown as RuntimeException.
        try (PreparedStatement ps = connection.prepareStatement(QUERY_SCHEMA_INFO_DBA)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                SchemaCheckData schemaCheckData = new SchemaCheckData();
                if (rs.next()) {
                    schemaCheckData.setDBA(true);
                    schemaCheckData.setExist(true);
                    schemaCheckData.setSchemaName(rs.getString("schema_name"));
                    schemaCheckData.setDb(rs.getString("db_name"));
                    schemaCheckData.setUser(rs.getString("user_name"));
                } else {
                    schemaCheckData.setDBA(true);
                    schemaCheckData.setExist(false);
                }
                return schemaCheckData;
            }
        } catch (SQLException e) {
            try (PreparedStatement ps = connection.prepareStatement(QUERY_SCHEMA_INFO_ALL)) {
                ps.setString(1, schemaName);
                try (ResultSet rs = ps.executeQuery()) {
                    SchemaCheckData schemaCheckData = new SchemaCheckData();
                    if (rs.next()) {
                        schemaCheckData.setDBA(false);
                        schemaCheckData.setExist(true);
                        schemaCheckData.setSchemaName(rs.getString("schema_name"));
                        schemaCheckData.setDb(rs.getString("db_name"));
                        schemaCheckData.setUser(rs.getString("user_name"));
                    } else {
                        schemaCheckData.setDBA(false);
                        schemaCheckData.setExist(false);
                    }
                    return schemaCheckData;
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void schemaCreate(Connection connection, String schemaName) {
        // The name goes through addQuotation, so sales gives CREATE SCHEMA "sales"; an existing
        // schema makes the server raise an error, which is rethrown as RuntimeException.
        String querySql = SCHEMA_CREATE.concat(addQuotation(schemaName));
        try (Statement statement = connection.createStatement()) {
            statement.execute(querySql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {

        // Maps each schema to its tables and views with comment, row count and byte capacity from
        // QUERY_ALL_INFORMATION_TABLES; an empty result leaves the map empty rather than null.
        Map<String, List<TableCommentPojo>> tablesBySchema = new HashMap<>();
        // 使用PreparedStatement代替Statement
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_INFORMATION_TABLES)) {
            try (ResultSet rs = ps.executeQuery();) {
                List<TableCommentPojo> tableList = TableCommentPojo.getTableCommentPojo(rs);
                if (CollectionUtil.isNotEmpty(tableList)) {
                    tablesBySchema = tableList.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
                }

            }
            return tablesBySchema;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        return Collections.emptyMap();
    }

    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        // Lists the destination table's column names through QUERY_ALL_TABLE_COL_NAME; any
        // exception, including one from the pojo mapping, becomes RuntimeException.
        List<ColumnMetaDataPojo> columnList = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_COL_NAME);) {
            ps.setString(1, destSchemaName);
            ps.setString(2, destObjectName);
            ResultSet rs = ps.executeQuery();
            columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 4);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return columnList;
    }

    /**
     * Maps each numeric column's upper-cased name to its stored name, so Price gives the key PRICE
     * and the value Price; two names that differ only in case keep the later one. SQLException
     * reaches the caller unwrapped, and the inputs are logged at info level first.
     */
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String schemaName, String objectName) throws SQLException {
        PreparedStatement statement = null;
        ResultSet res = null;
        log.info("schemaName = {}, ObjectName = {}", schemaName, objectName);

        try {
        statement = connSrc.prepareStatement(QUERY_ALL_BAS_TABLE_COL_NAME);
        statement.setString(1, schemaName);
        statement.setString(2, objectName);
        res = statement.executeQuery();
        Map<String, String> map = new HashMap<>();
        while (res.next()) {
            map.put(res.getString("columnName").toUpperCase(), res.getString("columnName"));
        }
        return map;
        } finally {
            ConnectionUtils.close(res, statement);
        }
    }


    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {

        // Collects primary-key and unique rows first, then check rows, into one list; an
        // SQLException from either helper stops the whole call with RuntimeException.
        List<ConstraintPojo> constraintList = new ArrayList<>();
        try {
            List<ConstraintPojo> primaryAndUniqueKeys = getPrimaryAndUniqueKeys4Constraint(connection, srcSchemaName, srcObjectName);
            constraintList.addAll(primaryAndUniqueKeys);

            List<ConstraintPojo> checkConstraints = getCheckConstraints4Constraint(connection, srcSchemaName, srcObjectName);
            constraintList.addAll(checkConstraints);
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错", e);
        }
        return constraintList;
    }

    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {

        // Builds a one-row query over one numeric column: MAX, AVG rounded to 2 places on the
        // server, and MIN, with column, schema and table quoted by addQuotation. Each value is
        // then set to scale 2 with HALF_UP, so the list holds max, average and min in that order;
        // values 10.5, 3.333 and 1 come back as 10.50, 3.33 and 1.00.
        String quotedColumn = addQuotation(srcBasicsCoulmn);
        String ddl = new StringBuffer("select  ").append("MAX(").append(quotedColumn).append("),").append("ROUND(AVG(").append(quotedColumn).append("),2), ")
                .append("MIN(").append(quotedColumn).append(") ")
                .append("FROM ").append(addQuotation(srcSchemaName)).append(".").append(addQuotation(srcObjectName))
                .toString();
        Statement statement = null;
        ResultSet res = null;
        try {
            statement = connSrc.createStatement();
            statement.execute(ddl);
            res = statement.getResultSet();
            List<BigDecimal> resultList = new ArrayList<>();
            ResultSetMetaData metaData = res.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (res.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    BigDecimal value = res.getBigDecimal(i);
                    resultList.add(value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
            return resultList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {
        // Counts rows with the quoted schema and table appended to the prefix; the ResultSet
        // closes with its statement, and null is returned only when the query yields no row.
        String sql = QUERY_TABLE_COUNT + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try (PreparedStatement statement = connSrc.prepareStatement(sql);) {
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // 直接获取第一列的结果，不需要使用别名
                return resultSet.getLong(1);
            }
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
        return null;
    }

    @Override
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
        // Counts constraints and indexes per table for the listed schemas and tables, both inlined
        // as escaped literals. COUNT(DISTINCT i.name) ignores the unnamed heap entry, and COALESCE
        // turns a missing index count into 0. The outer query starts from ConstraintCounts, so a
        // table without any constraint gets no row even when it has indexes; a table with 2
        // constraints and no index gives constraintTotal 2 and indexTotal 0.
        List<TotalInfo> list = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + escapeLiteral(name) + "'").collect(Collectors.joining(","));

        String sql = "WITH IndexCounts AS (" +
                "SELECT s.name AS sName,o.name AS iName,COUNT(DISTINCT i.name) AS total2" +
                " FROM sys.indexes i LEFT JOIN sys.objects o ON i.object_id = o.object_id" +
                " LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id" +
                " WHERE s.name in (" + queryTableSchema + ") and o.name in(" + queryTableName + ")" +

                " GROUP BY s.name, o.name" +
                "), " +
                "ConstraintCounts AS (" +
                "SELECT TABLE_SCHEMA,TABLE_NAME,COUNT(DISTINCT CONSTRAINT_NAME) AS constraint_total" +
                " FROM information_schema.TABLE_CONSTRAINTS" +
                " WHERE TABLE_SCHEMA in (" + queryTableSchema + ") and TABLE_NAME in(" + queryTableName + ")" +
                " GROUP BY TABLE_SCHEMA, TABLE_NAME" +

                ") " +
                "SELECT cc.TABLE_SCHEMA as schemaName,cc.TABLE_NAME as tableName,cc.constraint_total as constraintTotal,COALESCE(ic.total2, 0) AS indexTotal" +
                " FROM ConstraintCounts cc LEFT JOIN IndexCounts ic ON ic.sName = cc.TABLE_SCHEMA AND ic.iName = cc.TABLE_NAME;";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                TotalInfo pojo = new TotalInfo();
                pojo.setTableSchema(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintTotal(resultSet.getLong("constraintTotal"));
                pojo.setIndexTotal(resultSet.getLong("indexTotal"));
                list.add(pojo);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    @Override
    public Object checkPermission(Connection conn,Integer type) {
        // Sets UserPermission flags from the login's server permissions, only when type equals
        // Constant.Number.INT_1 and at least one permission row exists; otherwise the pojo keeps
        // its default flags. SELECT turns every flag on, CREATE TABLE sets metadata, CREATE VIEW
        // sets view, VIEW DEFINITION sets trigger, sequence and index, and CREATE PROCEDURE sets
        // execute. Permission names with no matching enum constant are ignored.
        UserPermission pojo = new UserPermission();
        //判断用户权限
        try (PreparedStatement statement = conn.prepareStatement(CHECK_PERMISSION);) {
            ResultSet resultSet = statement.executeQuery();
            List<UserPermissionPojo> userPermissions = UserPermissionPojo.getUserPojo(resultSet, 1);
            if (CollectionUtil.isNotEmpty(userPermissions) && Objects.equals(type, Constant.Number.INT_1)) {
                // Permissions are keyed by privilege type, and toMap throws IllegalStateException
                // if the same privilege type arrives twice.
                Map<String, UserPermissionPojo> map = userPermissions.stream().collect(Collectors.toMap(UserPermissionPojo::getPrivilegeType, Function.identity()));
                for (Map.Entry<String, UserPermissionPojo> entry : map.entrySet()) {
                    BaseEnum.SqlserverUserPermission enumByName = BaseEnum.SqlserverUserPermission.getEnumByName(entry.getKey());
                    if (enumByName != null) {
                        if(enumByName.equals(BaseEnum.SqlserverUserPermission.CREATE_TABLE) || enumByName.equals(BaseEnum.SqlserverUserPermission.SELECT)){
                            pojo.setMetadata(true);
                        }
                        if(enumByName.equals(BaseEnum.SqlserverUserPermission.CREATE_VIEW) || enumByName.equals(BaseEnum.SqlserverUserPermission.SELECT)){
                            pojo.setView(true);
                        }
                        if(enumByName.equals(BaseEnum.SqlserverUserPermission.VIEW_DEFINITION)|| enumByName.equals(BaseEnum.SqlserverUserPermission.SELECT)){
                            pojo.setTrigger(true);
                            pojo.setSequence(true);
                            pojo.setIndex(true);
                        }
                        if (enumByName.equals(BaseEnum.SqlserverUserPermission.CREATE_PROCEDURE)|| enumByName.equals(BaseEnum.SqlserverUserPermission.SELECT)) {
                            pojo.setExecute(true);
                        }
                    }

                }
            }
            return pojo;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getTableCount(Connection connection) {
        return 0;
    }

    @Override
    public int getTablePartitionCount(Connection connection) {
        return 0;
    }

    @Override
    public int getViewCount(Connection connection) {
        return 0;
    }

    @Override
    public int getTriggerCount(Connection connection) {
        return 0;
    }

    @Override
    public int getProcedureCount(Connection connection) {
        return 0;
    }

    @Override
    public int getFunctionCount(Connection connection) {
        return 0;
    }

    @Override
    public int getIndexCount(Connection connection) {
        return 0;
    }

    @Override
    public int getConstraintCount(Connection connection) {
        return 0;
    }

    @Override
    public int getEventCount(Connection connection) {
        return 0;
    }

    @Override
    public String getTableSpaceSize(Connection connection) {
        return "";
    }

    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
        // Picks the server-side DDL query for the object type and returns the first column of its
        // first row, or an empty string when no row comes back. Unknown type codes return an empty
        // string without querying, and enum members not listed fall back to the table query;
        // FLIP_FLOP reads trigger DDL. Every query binds schema then object name, and VIEW and
        // PROCEDURE join them as schema.name, so dbo and v1 look up dbo.v1.
        String ddl = "";
        /**
         * 根据不同的类型查询不同的信息
         */
        BaseEnum.JobTmpType typeEnum = BaseEnum.JobTmpType.getEnumByCode(type);
        if (Objects.isNull(typeEnum)) {
            return ddl;
        }
        switch(typeEnum){
            case TABLE:
                ddl = QUERY_TABLE_DDL_SQL;
                break;
            case VIEW:
                ddl = "SELECT OBJECT_DEFINITION(OBJECT_ID(CONCAT(?, '.', ?), 'V')) AS ViewDDL;";
                break;
            case SEQUENCE:
                ddl = QUERY_SEQUENCE_DDL_SQL;
                break;
            case PROCEDURE:
                ddl =  "SELECT OBJECT_DEFINITION(OBJECT_ID(CONCAT(?, '.', ?), 'P')) AS ProcedureDDL;";
                break;
            case FLIP_FLOP:
                ddl = QUERY_TRIGGER_DDL_SQL;
                break;
            default:
                ddl = QUERY_TABLE_DDL_SQL;
                break;
        }
        try (PreparedStatement statement = conn.prepareStatement(ddl);) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return "";
    }

    @Override
    public List<Map<String,Object>> selectValue(Connection conn, String sql,Integer type) {
        // Runs arbitrary SQL and returns each row as a map of lower-cased column label to value,
        // keeping column order through LinkedHashMap. With type 1 the query is executed but no row
        // is read, so an empty list only shows the SQL ran within the 30-second limit.
        List<Map<String, Object>> rows ;
        try (PreparedStatement statement = conn.prepareStatement(sql);){
            rows = new ArrayList<>();
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            if (type == 1) {
                return rows;
            }
            ResultSetMetaData md = resultSet.getMetaData();
            int count = md.getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>(count);
                for (int i = 1; i <= count; i++) {
                    // Labels are lower-cased, so columns ID and id collide and the later value
                    // overwrites the earlier one in the same map slot.
                    String colName = md.getColumnLabel(i).toLowerCase();
                    Object value = null;
                    // Binary, image and legacy text columns get fixed placeholder text instead of
                    // being read, so their content is never loaded; every other type comes from
                    // getObject.
                    switch (md.getColumnTypeName(i).toUpperCase()) {
                        case "VARBINARY":
                            value = "VARBINARY Data";
                            break;
                        case "BINARY":
                            value = "BINARY Data";
                            break;
                        case "IMAGE":
                            value = "IMAGE Data";
                            break;
                        case "TEXT":
                            value = "TEXT Data";
                            break;
                        case "NTEXT":
                            value = "NTEXT Data";
                            break;
                        default:
                            value = resultSet.getObject(i);
                            break;
                    }

                    row.put(colName, value);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return rows;

    }

    /**
     * 拼接sql获取总的数据总行
     */
    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql){
        // Returns the first column of the first row as an int, or 0 when the query yields no rows,
        // so the SQL passed in is expected to be a count query.
        try (PreparedStatement statement = conn.prepareStatement(sql);){
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询原始权限（DB_ROLE或DB_USER）
     */
    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        return Collections.emptyList();
    }

    /**
     * 查询对象信息
     */
    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
        return Collections.emptyMap();
    }

    /**
     * 查询用户信息
     */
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


    @Override
    public List<String> getSchemaNames(Connection connection) {
        // Lists every schema in sys.schemas, the built-in ones such as dbo and sys included, in
        // the order the server returns them.
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT name AS SCHEMA_NAME FROM sys.schemas";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(30);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String schemaName = resultSet.getString("SCHEMA_NAME");
                    schemaNames.add(schemaName);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错", e);
        }
        return schemaNames;
    }


}
