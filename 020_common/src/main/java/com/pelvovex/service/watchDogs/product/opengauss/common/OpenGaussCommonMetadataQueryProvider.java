/*
 * Reads schema metadata from an openGauss database over JDBC, from information_schema views and
 * pg_* catalogs, and turns it into pojos, per-schema name maps, HoJobTmp job rows and DDL text.
 * The list methods run one catalog query and group the rows by schema. The assemble and constraint
 * methods query rows, group them by schema, table and object name, and pass each group to the
 * static builders getIndexDdl or getDDLByConstraintInfo, which format their output with
 * DDLFormatterUtils. No mutable state is shared between calls. Each method closes the statements
 * it opens, never the Connection passed in, and wraps SQLException in RuntimeException.
 */
package com.pelvovex.service.watchDogs.product.opengauss.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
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
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.BaseUserPermission;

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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract base for openGauss metadata providers. Subclasses only pass a ProductFactoryProvider up
 * to AbstractMetadataProvider, and every query and DDL builder they use is inherited from here.
 */
public abstract class OpenGaussCommonMetadataQueryProvider extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(OpenGaussCommonMetadataQueryProvider.class);

    /**
     * Quote character used by addQuotation and by the index DDL builder. Every identifier these
     * builders emit is wrapped in it.
     */
    private static final String DOUBLE_QUOTE = "\"";

    // 根据schemaname和tablename查出所有的字段信息--start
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
            "interval_type as intervalType\n\n" +
            " from INFORMATION_SCHEMA.columns  where table_schema =? and table_name = ? order by ordinal_position";
    // 根据schemaname和tablename查出所有的字段信息--end


    // 根据schemaname和tablename查出约束--start
    private static final String QUERY_TABLE_CONSTRAINT_INFO = "select temp.tableSchema as schemaName," +
            "temp.constraintName, \n" +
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
            "CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' WHEN 's' THEN 'PRIMARY KEY' ELSE null END AS constraintType, \n" +
            "'' AS autoIncrement, \n" +
            "CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
            "CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
            "pg_get_constraintdef(pco.oid) AS checkWhere, \n" +

            "CASE \n" +
            "    WHEN pco.conkey IS NOT NULL THEN UNNEST(pco.conkey)\n" +
            "    ELSE NULL \n" +
            "END AS attnum," +
            "CASE \n" +
            "    WHEN pco.confkey IS NOT NULL THEN UNNEST(pco.confkey)\n" +
            "    ELSE NULL \n" +
            "END AS referencedattnum \n" +

            "from pg_constraint pco \n" +
            "left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey \n" +
            "left join pg_namespace pn on pco.connamespace =pn.oid \n" +
            "left join pg_namespace rpn on rpco.connamespace =rpn.oid \n" +
            ")temp \n" +
            "left join information_schema.columns isc on temp.tableName =isc.table_name and temp.tableSchema = isc.table_schema  and  temp.attnum = isc.ordinal_position \n" +
            "left join information_schema.columns risc on temp.referencedTableSchema = risc.table_schema and temp.referencedTableName=risc.table_name and temp.referencedattnum = risc.ordinal_position \n" +
            "where temp.tableSchema = ? and  temp.tableName =?"
            ;
    /**
     * Same shape as the per-table constraint query above, but filtered on schema alone through its
     * single placeholder, and it unnests the key arrays with if(... notnull ...) rather than CASE.
     * In both queries UNNEST in the select list gives one row per key column, so a composite
     * constraint comes back as several rows that share a constraint name. That is why every caller
     * groups rows by constraint name before building DDL.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO_BY_SCHEMA = "select temp.tableSchema as schemaName," +
            "temp.constraintName, \n" +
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
            "CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' WHEN 's' THEN 'PRIMARY KEY' ELSE null END AS constraintType, \n" +
            "'' AS autoIncrement, \n" +
            "CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
            "CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
            "pg_get_constraintdef(pco.oid) AS checkWhere, \n" +
            "if(pco.conkey notnull,UNNEST(pco.conkey),null) AS attnum, \n" +
            "if(pco.confkey notnull,UNNEST(pco.confkey),null) AS referencedattnum \n" +

            "from pg_constraint pco \n" +
            "left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey \n" +
            "left join pg_namespace pn on pco.connamespace =pn.oid \n" +
            "left join pg_namespace rpn on rpco.connamespace =rpn.oid \n" +
            ")temp \n" +
            "left join information_schema.columns isc on temp.tableName =isc.table_name and temp.tableSchema = isc.table_schema  and  temp.attnum = isc.ordinal_position \n" +
            "left join information_schema.columns risc on temp.referencedTableSchema = risc.table_schema and temp.referencedTableName=risc.table_name and temp.referencedattnum = risc.ordinal_position \n" +
            "where temp.tableSchema = ?"
    ;
    // 根据schemaname和tablename查出约束--end

    // 获取所有字段信息的GIS信息
    private static final String QUERY_GEOMETRY_INFO = "SELECT f_table_catalog as fTableCatalog,\n" +
            "f_table_schema as fTableSchema,\n" +
            "f_table_name as fTableName,\n" +
            "f_geometry_column as fColumnName,\n" +
            "coord_dimension as coordDimension,\n" +
            "srid as srid,\n" +
            "type as type\n" +
            "FROM geometry_columns WHERE f_table_schema = ? AND f_table_name = ? AND f_geometry_column in (";
    // 获取所有字段信息的GIS信息
    private static final String QUERY_GEOGRAPHY_INFO = "SELECT f_table_catalog as fTableCatalog,\n" +
            "f_table_schema as fTableSchema,\n" +
            "f_table_name as fTableName,\n" +
            "f_geography_column as fColumnName,\n" +
            "coord_dimension as coordDimension,\n" +
            "srid as srid,\n" +
            "type as type\n" +
            "FROM geography_columns WHERE f_table_schema = ? AND f_table_name = ? AND f_geography_column in (";

    // 展示版本
    private static final String SHOW_DATABASE_VERSION = "SELECT version();";

    // 查询表
    private static final String QUERY_TABLE_LIST_SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.tables WHERE TABLE_SCHEMA = ?";

    /**
     * Lists every relation visible in information_schema with its comment, row estimate and size.
     * BASE TABLE is relabelled TABLE and SYSTEM VIEW becomes VIEW, and other types pass through
     * unchanged. reltuples is the planner's row estimate, not an exact count, and
     * pg_total_relation_size includes indexes and TOAST data. Children of inheritance or partition
     * hierarchies are dropped by the pg_inherits filter, so only top-level relations are listed.
     * Read by getInformation and getInformationRows.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_SQL = " SELECT \n" +
            "    info.table_schema AS TABLE_SCHEMA,\n" +
            "    info.table_name AS TABLE_NAME,\n" +
            "    CASE info.TABLE_TYPE \n" +
            "        WHEN 'BASE TABLE' THEN 'TABLE' \n" +
            "        WHEN 'SYSTEM VIEW' THEN 'VIEW' \n" +
            "        ELSE info.TABLE_TYPE \n" +
            "    END AS TABLE_TYPE,\n" +
            "    des.description AS TABLE_COMMENT,\n" +
            "    cls.reltuples AS TABLE_ROWS,\n" +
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

    // 查询所有表
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT FROM information_schema.tables info\n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname\n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname\n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0\n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";

    // 查询所有视图
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT FROM information_schema.tables info \n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname \n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname \n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0 \n" +
            "WHERE table_type ='VIEW' \n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";


    /**
     * Has no schema filter, so functions from every schema come back. queryProcessesList groups
     * them by routine_schema afterwards.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT routine_schema ,routine_name ,routine_type ,routine_definition \n" +
            "FROM information_schema.routines  \n" +
            "WHERE routine_type = 'FUNCTION' ";

    /**
     * relkind 'S' selects sequences. The two built-in catalog schemas are excluded here, but
     * pg_toast is not named in this filter.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT n.nspname AS schema_name,c.relname AS sequence_name FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind = 'S' AND n.nspname NOT IN ('pg_catalog', 'information_schema'); ";

    /**
     * Only a prefix: getCount appends the escaped, quoted "schema"."table" pair before it runs.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    /**
     * Left open after "IN (" with two parentheses unclosed. Whoever completes it must append one
     * placeholder per table name and then close both the IN list and the outer group. Parameter 1
     * is the schema and the table names follow from index 2.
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
     * Takes a trigger name and the owning table's oid, because pg_trigger names are unique only
     * per table. pg_get_triggerdef rebuilds the CREATE TRIGGER text.
     */
    private static final String SELECT_TRIGGER_ALL_SQL = "SELECT pg_get_triggerdef(oid) AS trigger_definition\n" +
            "FROM pg_trigger\n" +
            "WHERE tgname = ? AND tgrelid = ?";

    /**
     * Unfiltered trigger listing read by queryTriggerList. information_schema.triggers holds one
     * row per triggering event, so a trigger on INSERT and UPDATE appears twice.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT trigger_schema AS triggerSchema ,trigger_name as triggerName FROM information_schema.triggers; ";

    /**
     * Same text as QUERY_TABLE_COUNT_SQL.
     */
    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    /**
     * Source array for systemSchemas. Field initializers run in declaration order, so this must
     * stay above systemSchemas or Arrays.asList would receive null and construction would throw.
     */
    String[] systemSchemaNames = new String[]{"information_schema", "pg_catalog", "pg_toast"};

    /**
     * The three names from systemSchemaNames as a HashSet, built once per instance when it is constructed.
     */
    private final Set<String> systemSchemas = new HashSet<>(Arrays.asList(systemSchemaNames));

    /**
     * Subclasses supply the factory provider, which is handed straight to
     * AbstractMetadataProvider.
     */
    protected OpenGaussCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Doubles every embedded double quote and then wraps the result in quotes, so my"tab becomes
     * "my""tab" and is read back as one identifier. A null name throws NullPointerException from
     * replace.
     */
    private static String addQuotation(String name) {
        // 转义标识符中的双引号
        return DOUBLE_QUOTE.concat(name.replace(DOUBLE_QUOTE, "\"\"")).concat(DOUBLE_QUOTE);
    }

    /**
     * 通过查询出来的约束信息，拼接主键、外键、检查约束的DDL
     *
     * @param pojo        约束信息
     * @param schema      模式
     * @param table       表
     */
    private static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        // Builds one ALTER TABLE statement for one constraint. Every row in pojo must belong to
        // the same constraint, which the callers ensure by grouping on constraint name, and there
        // is one row per key column.
        StringBuilder sb = new StringBuilder();

        // The branch is chosen from the first row only, and an empty list throws
        // IndexOutOfBoundsException here. A type with no branch below, such as UNIQUE, leaves the
        // builder empty, so only an empty string reaches DDLFormatterUtils.format.
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // Primary key case. Rows for columns a and b of table s.t produce ALTER TABLE "s"."t"
            // ADD PRIMARY KEY("a","b").
            sb.append("ALTER TABLE " + "\"").append(schema).append("\"" + "." + "\"")
                    .append(table).append("\"" + " ADD PRIMARY KEY(");
            // Columns are comma-joined in the order the rows arrived, which is the key order the
            // query returned.
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(")");
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // Foreign key case. The constraint name is taken from the first row and kept, unlike
            // the primary key case, which names no constraint.
            sb.append("ALTER TABLE " + "\"").append(schema).append("\"" + "." + "\"").append(table)
                    .append("\"" + " ADD CONSTRAINT " + "\"").append(pojo.get(0).getConstraintName()).append("\"" + " FOREIGN KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            // The referenced schema and table come from the first row. Referenced columns are
            // listed in the same row order as the local columns, so row i pairs local column i
            // with referenced column i. For example, fk1 on (a,b) referencing r.p(x,y) yields
            // FOREIGN KEY("a","b") REFERENCES "r"."p" ("x","y").
            sb.append(")" + " REFERENCES " + "\"").append(pojo.get(0).getReferencedTableSchema()).append("\"" + "."
                    + "\"").append(pojo.get(0).getReferencedTableName()).append("\"" + " (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
            }
            sb.append(")");
            // The constraint queries map unknown action codes to null, so a rule clause is
            // appended only when a known action came back.
            if (pojo.get(0).getUpdateRule() != null) {
                sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
            }
            if (pojo.get(0).getDeleteRule() != null) {
                sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
            }
            // Only the foreign key form gets its terminating semicolon here. The primary key form
            // ends at its closing parenthesis, and the check form appends ";" itself.
            sb.append(";");
        } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
            //checkWhere
            sb.append("ALTER TABLE " + "\"").append(schema).append("\"" + "." + "\"").append(table)
                    .append("\"" + " ADD ").append(pojo.get(0).getCheckWhere()).append(";");

        }
        // The check branch above appends checkWhere after ADD exactly as stored on the first row;
        // the catalog text already starts with CHECK. Every branch then goes through the same formatter.
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * 通过索引名获取索引信息，拼接DDL
     *
     * @param columnIndexPojos 索引信息
     * @param schema           模式
     * @param table            表
     */
    private static String getIndexDdl(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        // Groups rows by index name. The result is a HashMap, so when several indexes are passed
        // their statements are concatenated in no fixed order. groupingBy keeps encounter order
        // inside each list, so each index keeps the column order the query returned. The callers
        // here pass one index's rows at a time.
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(
                        ColumnIndexPojo::getIndexName,
                        Collectors.toList()
                ));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            // Indexes that back a primary key produce no text; primary keys are emitted by
            // getDDLByConstraintInfo instead. When that was the only index, the result is empty,
            // and assembleIndex then skips it.
            if (entry.getValue().get(0).getIsPrimary()) {
                continue;
            }
            // Uniqueness is read from the first row and auto-unboxed, so a null isUnique throws
            // NullPointerException.
            boolean isUnique = columns.get(0).getIsUnique();
            // For a unique index idx on s.t(a,b) the finished text is CREATE UNIQUE INDEX "idx" on
            // "s"."t" ("a","b") INDEXTYPE IS BTREE LOCAL.
            StringBuilder retval = new StringBuilder(isUnique ? "CREATE UNIQUE INDEX " + DOUBLE_QUOTE : "CREATE INDEX " + DOUBLE_QUOTE);
            retval.append(indexName).append("\" on " + DOUBLE_QUOTE)
                    .append(schema).append("\"" + "." + "\"")
                    .append(table).append("\"" + " (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    retval.append(",");
                }
                retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
            }
            // The suffix is a constant. The index queries also report 'BTREE' as a literal rather
            // than reading the real access method.
            retval.append(")" + " " + "INDEXTYPE IS BTREE" + " LOCAL");
            sb.append(retval);
        }

        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Returns an empty list without querying.
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        return Collections.emptyList();
    }

    /**
     * 获取高斯DB版本
     *
     * @param connection DB连接
     * @return 版本
     */
    @Override
    public String getDatabaseVersion(Connection connection) {
        // try-with-resources closes the Statement, and per JDBC that also closes its ResultSet.
        // With no row the method returns null, and the full version() banner is returned unparsed.
        try (Statement st = connection.createStatement()) {
            ResultSet resultSet = st.executeQuery(SHOW_DATABASE_VERSION);
            String version = null;
            if (resultSet.next()) {
                version = resultSet.getString(1);
            }
            return version;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取字段信息
     *
     * @param connection 连接
     * @param schema     模式
     * @param table      表
     * @return 结果
     */
    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        // Loads the columns of one table in ordinal order, then enriches the user-defined columns
        // with spatial details from getGisInfo.
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            // Rows are already sorted by ordinal_position, so res keeps table column order. The
            // getDDLByMetaData builder relies on that order.
            final List<ColumnMetaDataPojo> res = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 3);
            //获取Gis信息
            List<ColumnMetaDataPojo> gisRes = res.stream().filter(t -> "USER-DEFINED".equals(t.getDataType())).collect(Collectors.toList());
            // Only columns reported as USER-DEFINED are treated as spatial candidates. When there
            // are none, the two spatial queries are skipped entirely.
            if (!CollectionUtils.isEmpty(gisRes)) {
                List<ColumnMetaDataGisPojo> gisInfo = getGisInfo(connection, schema, table, gisRes);
                for (ColumnMetaDataPojo pojo : res) {
                    if ("USER-DEFINED".equals(pojo.getDataType())) {
                        // The spatial row is matched by exact column name. When none matches, the
                        // column keeps the values the catalog reported. The lines
                        // below repurpose fields: numericPrecision carries the geometry type,
                        // numericScale carries the SRID and dataType becomes the geo type. The
                        // geometry and geography cases of getDDLByMetaData read these fields back.
                        ColumnMetaDataGisPojo c = gisInfo.stream().filter(t -> t.getFColumnName().equals(pojo.getColumnName())).findFirst().orElse(null);
                        if (c == null) {
                            continue;
                        }
                        //参数 = 几何类型
                        pojo.setNumericPrecision(c.getType());
                        //取参数 = 坐标系ID
                        pojo.setNumericScale(c.getSrid());
                        //类型geometry或geography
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
     * Runs two queries, one against geometry_columns and one against geography_columns. Each has
     * one IN placeholder per candidate column, with schema at index 1, table at 2 and column names
     * from 3. With two candidates the clause reads in (?, ?) and the names bind to indexes 3 and
     * 4. Geometry rows come first in the returned list, then geography rows.
     */
    private List<ColumnMetaDataGisPojo> getGisInfo(Connection connection, String schema, String table, List<ColumnMetaDataPojo> gisRes) {
        List<ColumnMetaDataGisPojo> res = new ArrayList<>();
        PreparedStatement statement = null;
        try {
            String querySql = QUERY_GEOMETRY_INFO;
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < gisRes.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                inClause.append("?");
            }
            querySql += inClause.toString() + ")";
            statement = connection.prepareStatement(querySql);
            statement.setString(1, schema);
            statement.setString(2, table);
            for (int i = 0; i < gisRes.size(); i++) {
                statement.setString(i + 3, gisRes.get(i).getColumnName());
            }
            // Each spatial lookup is capped at 30 seconds. A timeout, or any other failure such as
            // the view not existing, surfaces as a RuntimeException out of getColunmInfo.
            statement.setQueryTimeout(30);
            ResultSet geometryRs = statement.executeQuery();
            res.addAll(ColumnMetaDataGisPojo.getColumnMetaDataGisPojoList(geometryRs, 1));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(null, statement);
        }

        // The second lookup rebuilds its own placeholder list and prepares into the same statement
        // variable. Its rows are appended after the geometry rows before res is returned.
        try {
            String querySql = QUERY_GEOGRAPHY_INFO;
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < gisRes.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                inClause.append("?");
            }
            querySql += inClause.toString() + ")";
            statement = connection.prepareStatement(querySql);
            statement.setString(1, schema);
            statement.setString(2, table);
            for (int i = 0; i < gisRes.size(); i++) {
                statement.setString(i + 3, gisRes.get(i).getColumnName());
            }
            statement.setQueryTimeout(30);
            ResultSet geographyRs = statement.executeQuery();
            res.addAll(ColumnMetaDataGisPojo.getColumnMetaDataGisPojoList(geographyRs, 2));
            return res;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(null, statement);
        }
    }

    /**
     * 查询当前连接下所有的表与注释内容
     *
     * @param connection 连接
     * @return 查询结果
     */
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        // Groups every table and view name with its comment under its schema. Within a schema the
        // list follows the query's ORDER BY TABLE_SCHEMA, TABLE_NAME. There is no schema filter,
        // so system schemas appear as keys too.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL)) {
            // The nested try-with-resources closes the ResultSet before the PreparedStatement,
            // even when a row read throws.
            try (ResultSet rs = ps.executeQuery()) {
                String tableName = null;
                String tableSchema = null;
                String tableComment = null;
                while (rs.next()) {
                    tableName = rs.getString("TABLE_NAME");
                    tableSchema = rs.getString("TABLE_SCHEMA");
                    tableComment = rs.getString("TABLE_COMMENT");
                    // The first row of a schema creates its list and later rows append to it, so
                    // each key maps to one list.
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return res;
    }

    /**
     * Same grouping as queryTableList, restricted to rows whose table_type is VIEW. Resources are
     * released in finally through ConnectionUtils.close, so they are freed on failure too.
     */
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_VIEW_LIST_SQL);
            rs = ps.executeQuery();
            String tableName = null;
            String tableSchema = null;
            String tableComment = null;
            while (rs.next()) {
                tableName = rs.getString("TABLE_NAME");
                tableSchema = rs.getString("TABLE_SCHEMA");
                tableComment = rs.getString("TABLE_COMMENT");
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
     * Keeps only each function's name per schema; routine_type and routine_definition are fetched
     * but not stored. Overloaded functions share routine_name, so one name can appear several
     * times in a schema's list.
     */
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_PROCESS_LIST_SQL);
            rs = ps.executeQuery();
            String processName = null;
            String processSchema = null;
            while (rs.next()) {
                processName = rs.getString("routine_name");
                processSchema = rs.getString("routine_schema");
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
     * Groups sequence names per schema. The fetch size of 100 is a row-batching hint to the driver
     * and does not limit the result.
     */
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
        HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            String sequenceName = null;
            String sequenceSchema = null;
            while (rs.next()) {
                sequenceSchema = rs.getString("schema_name");
                sequenceName = rs.getString("sequence_name");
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
     * Groups trigger names per schema. Because the view has one row per triggering event, a
     * trigger that fires on several events is listed once per event.
     */
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {
        HashMap<String, List<TriggerCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_TRIGGER_LIST_SQL);
            ps.setFetchSize(100); //设置获取行的数量大小
            rs = ps.executeQuery();
            String triggerName = null;
            String triggerSchema = null;
            while (rs.next()) {
                triggerSchema = rs.getString("triggerSchema");
                triggerName = rs.getString("triggerName");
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
     * 根据名称，获取视图，及视图相关的DDL
     *
     * @param conn        连接
     * @param schema      模式名称
     * @param tableNames  视图名称集合
     * @return 返回值
     */
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        // For each named view in schema, builds a SourceTargetTemp whose source is the ViewPojo as
        // JSON and whose target DDL is a CREATE VIEW statement. One placeholder is generated per
        // name, so three names give IN (?, ?, ?). An empty list yields IN (), which the database
        // rejects, and that surfaces as RuntimeException.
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
            // Placeholder 1 is the schema, so view names bind from index 2 onward.
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            List<ViewPojo> viewPojoList = ViewPojo.getViewPojoList(resultSet, 1);
            // Names that match no view produce no entry. For schema s, view v and definition d the
            // DDL is CREATE VIEW "s"."v" AS d; with both identifiers escaped by addQuotation and
            // the definition inserted verbatim.
            viewPojoList.forEach(viewPojo -> {
                SourceTargetTemp s = new SourceTargetTemp();
                // The schema comes from the argument rather than the row; the WHERE clause makes
                // the two equal.
                s.setSchemaName(schema);
                s.setTableName(viewPojo.getTableName());
                s.setSource(JSON.toJSONString(viewPojo));
                String ddl = String.format("CREATE VIEW %s.%s AS %s;",
                        addQuotation(schema), addQuotation(viewPojo.getTableName()), viewPojo.getViewDefinition());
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
     * 根据名称、schema，获取视图，及视图相关的DDL
     *
     * @param conn        连接
     * @param tableSchema 模式名称
     * @param tableName   视图名称
     * @return 返回值
     */
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        // An IN with one placeholder behaves as equality, so the returned list holds at most the
        // one view with that schema and name, and is empty when none exists.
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

    /*
     * 获取函数相关DDL
     *
     * */
    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Two round trips: the first reads the function's definition row and the second adds its
        // parameters to the same ProcessPojo. Both filter on the same schema and routine name.
        String querySql = "SELECT routine_schema ,routine_name ,routine_type ,data_type ,routine_definition FROM information_schema.routines " +
                "WHERE specific_schema = ? and routine_name = ? and routine_type = 'FUNCTION';";

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        ProcessPojo pojo = new ProcessPojo();
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            // When several overloads share the name, each row replaces pojo, so the last one
            // returned wins. With no rows, pojo stays the empty instance created above.
            while (resultSet.next()) {
                pojo = ProcessPojo.getProcessDefinition(resultSet, 3);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
        // Parameters are joined to routines through specific_name and filtered by routine_name, so
        // parameters of every same-named function in the schema come back together.
        querySql = "SELECT p.specific_name AS procedure_name, p.parameter_mode AS parameter_mode,p.parameter_name AS parameter_name,p.data_type AS parameter_type,p.character_maximum_length AS character_max_length FROM information_schema.parameters p JOIN information_schema.routines r ON p.specific_name = r.specific_name AND p.specific_schema = r.specific_schema WHERE r.routine_type = 'FUNCTION' AND r.specific_schema = ? AND r.routine_name = ?; ";
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            // getParamDefinition receives the pojo built by the first query and returns the result
            // that is handed back to the caller.
            return ProcessPojo.getParamDefinition(pojo, resultSet, 3);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // The first statement was already closed in its own finally before the variables were
            // reused, so each statement is released exactly once.
            ConnectionUtils.close(resultSet, statement);
        }
    }

    /**
     * Reads the sequence relation itself with SELECT *, which returns its state as a single row.
     * SequencePojo.getSequencePojo turns that row into the pojo, and the schema name is filled in
     * afterwards.
     */
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The identifiers are inlined rather than bound, so each has its embedded double
            // quotes doubled before being wrapped. Schema s and sequence my"seq become
            // "s"."my""seq".
            String sequenceCommentSql = "SELECT * FROM \"" + org.apache.commons.lang3.StringUtils.replace(srcSchemaName, "\"", "\"\"")
                    + "\".\"" + org.apache.commons.lang3.StringUtils.replace(srcObjectName, "\"", "\"\"") + "\"";
            ps = conn.prepareStatement(sequenceCommentSql);
            rs = ps.executeQuery();
            SequencePojo sequencePojo = SequencePojo.getSequencePojo(rs, 8);
            sequencePojo.setTableSchema(srcSchemaName);
            return sequencePojo;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /*
     * 获取触发器相关DDL
     *
     * */
    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Trigger names are unique only within a table, so the same name on two tables of one
        // schema returns two rows. TriggerPojo.getTriggerPojo decides what to do with them.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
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
     * Groups the QUERY_ALL_INFORMATION_LIST_SQL rows by schema. An empty result returns the empty
     * HashMap created above.
     */
    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        Map<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
            // The double negation reads as "is empty": nothing to group, so return early.
            if (!CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return res;
            }
            // Collectors.groupingBy rejects null keys, so a row without a schema would throw
            // NullPointerException here.
            res = tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }

        return res;
    }

    /**
     * 查询数据库下所有表的信息，以模式名+表名为键
     */
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        // Same query as getInformation, but it keeps only rows labelled TABLE and keys them by
        // schema and name joined with no separator, so public and orders give publicorders.
        // Collectors.toMap throws IllegalStateException if two rows produce the same key. With no
        // rows an empty map is returned.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojoRows(rs);
            if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return tableCommentPojo.stream().filter(i -> BaseEnum.JobTmpType.TABLE.getNickName().equals(i.getTableType())).
                        collect(Collectors.toMap(j -> j.getTableSchema() + j.getTableName(), Function.identity()));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return Collections.emptyMap();
    }

    /**
     * Returns null rather than an empty list, so callers must null-check the result.
     */
    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        return null;
    }


    /**
     * Returns user schema names. LIKE 'pg_%' treats the underscore as a one-character wildcard, so
     * besides pg_ schemas any name starting with pg plus at least one more character, such as
     * pgdata, is also excluded.
     */
    public List<String> getSchemaNames(Connection connection) {
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT nspname AS SCHEMA_NAME FROM pg_namespace WHERE nspname NOT LIKE 'pg_%' AND nspname != 'information_schema'";
        try {
            PreparedStatement statement = connection.prepareStatement(query);
            try {
                statement.setQueryTimeout(30);  // set timeout to 30 sec.

                ResultSet resultSet = statement.executeQuery();
                try {
                    while (resultSet.next()) {
                        String schemaName = resultSet.getString("SCHEMA_NAME");
                        schemaNames.add(schemaName);
                    }
                } finally {
                    // The nested finally blocks close the result set and then the statement,
                    // whether the read succeeds or throws.
                    if (resultSet != null) resultSet.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错", e);
        }
        return schemaNames;
    }

    /**
     * 查询原表是否有类型为数字的列
     *
     * @param connSrc       连接
     * @param srcSchemaName 模式
     * @param srcObjectName 表/视图
     * @return 列名
     * @throws SQLException
     */
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
        // Maps each numeric column of one table, keyed by its upper-cased name, to its real name.
        // Unlike most methods here, SQLException propagates to the caller rather than being
        // wrapped. The type names are wrapped as SQL literals, giving 'integer','bigint',… for the
        // IN list.
        List<String> type = Arrays.asList("integer", "bigint", "smallint", "int16", "mediumint", "numeric")
                .stream().map(s -> "'" + s + "'").collect(Collectors.toList()
                );
        String inClause = String.join(",", type.stream().map(Object::toString).toArray(String[]::new));
        // Names are inlined as string literals with each single quote doubled, so o'brien becomes
        // 'o''brien'.
        String souDDL = new StringBuffer("select COLUMN_NAME from ")
                .append("INFORMATION_SCHEMA.COLUMNS ")
                .append(" WHERE TABLE_SCHEMA = ")
                .append("'").append(org.apache.commons.lang3.StringUtils.replace(srcSchemaName, "'", "''")).append("'")
                .append(" AND TABLE_NAME = ")
                .append("'").append(org.apache.commons.lang3.StringUtils.replace(srcObjectName, "'", "''")).append("'")
                .append(" AND DATA_TYPE IN ")
                .append("(").append(inClause).append(")")
                .append(";").toString();
        Statement statement = null;
        ResultSet res = null;
        try {
        statement = connSrc.createStatement();
        statement.execute(souDDL);
        res = statement.getResultSet();
        Map<String, String> map = new HashMap<>();
        // Keys are upper-cased, so two columns differing only in case, such as Id and ID, collapse
        // into one entry and the later row wins.
        while (res.next()) {
            map.put(res.getString("COLUMN_NAME").toUpperCase(), res.getString("COLUMN_NAME"));
        }
        statement.close();
        return map;
        } finally {
            ConnectionUtils.close(res, statement);
        }
    }

    /**
     * 根据名称，获取索引，及索引相关的SQL
     *
     * @param conn        连接
     * @param schema      模式名称
     * @param tableNames  表集合
     * @return 返回值
     */
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        // Builds index job rows for the listed tables of one schema. Rows are grouped by table and
        // then by index name, and each index gets one CREATE INDEX statement from
        // getIndexDdl.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // Each index column is found by matching the table's attributes against ANY(indkey). An
        // expression key has attribute number 0 and matches no column, so it contributes no row.
        // Ordering by position in indkey puts each index's columns in index key order.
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
        // One placeholder per table name, with schema bound at index 1. An empty tableNames gives
        // IN (), which the database rejects.
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        querySql += inClause.toString() + ") ORDER BY n.nspname,t.relname,c.relname,(SELECT min(k) FROM generate_series(0, i.indnatts - 1) k WHERE i.indkey[k] = a.attnum)";
        try {
            PreparedStatement statement = conn.prepareStatement(querySql);
            try {
                statement.setString(1, schema);
                for (int i = 0; i < tableNames.size(); i++) {
                    statement.setString(i + 2, tableNames.get(i));
                }
                statement.setQueryTimeout(30);
                ResultSet resultSet = statement.executeQuery();
                // The returned rows are first grouped per table name; the schema is the single
                // argument, so no schema level is needed.
                List<ColumnIndexPojo> list = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
                Map<String, List<ColumnIndexPojo>> groupedByTableName = list.stream()
                        .collect(Collectors.groupingBy(
                                ColumnIndexPojo::getTableName,
                                Collectors.toList()
                        ));
                for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
                    String tableName = entry.getKey();
                    List<ColumnIndexPojo> columns = entry.getValue();
                    Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream()
                            .collect(Collectors.groupingBy(
                                    ColumnIndexPojo::getIndexName,
                                    Collectors.toList()
                            ));
                    for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                        List<ColumnIndexPojo> value = stringListEntry.getValue();
                        // Uniqueness comes from the index's first row, which is valid because
                        // every row of one index carries the same indisunique.
                        boolean isUnique = value.get(0).getIsUnique();
                        // Primary-key indexes come back empty from getIndexDdl and are
                        // skipped by the check that follows, so they never become job rows.
                        String index = getIndexDdl(value, schema, tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        // Source and destination get the same DDL and the same column JSON, and
                        // the row is tagged true. This variant sets no source schema name; the
                        // schema-list variant below does.
                        HoJobTmp s = new HoJobTmp();
                        s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                        s.setSrcObjectName(tableName);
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
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }


    /**
     * Same output as assembleIndex, but for several schemas at once. Any listed table name matches
     * in any listed schema, so schemas [a,b] with tables [t,u] also return b.t if it exists. The
     * schema is recorded on every job row.
     */
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // Names are inlined as literals with single quotes doubled, so o'x becomes 'o''x'. An
        // empty list produces in(), which the database rejects.
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + org.apache.commons.lang3.StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + org.apache.commons.lang3.StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));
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
                "    AND n.nspname in(" + queryTableSchema + ") AND t.relname in (" + queryTableName + ")";
        querySql += " ORDER BY n.nspname,t.relname,c.relname,(SELECT min(k) FROM generate_series(0, i.indnatts - 1) k WHERE i.indkey[k] = a.attnum)";

        try {
            PreparedStatement statement = conn.prepareStatement(querySql);
            try {
                statement.setQueryTimeout(30);
                ResultSet resultSet = statement.executeQuery();
                List<ColumnIndexPojo> list = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
                // Three levels of grouping, schema then table then index name, so each
                // getIndexDdl call sees exactly one index of one table.
                Map<String, List<ColumnIndexPojo>> schemamap = list.stream()
                        .collect(Collectors.groupingBy(
                                ColumnIndexPojo::getTableSchema,
                                Collectors.toList()
                        ));
                for (Map.Entry<String, List<ColumnIndexPojo>> schemaentry : schemamap.entrySet()) {
                    String schemaName = schemaentry.getKey();
                    Map<String, List<ColumnIndexPojo>> tablemap = schemaentry.getValue()
                            .stream()
                            .collect(Collectors.groupingBy(
                                    ColumnIndexPojo::getTableName,
                                    Collectors.toList()
                            ));
                    for (Map.Entry<String, List<ColumnIndexPojo>> tableentry : tablemap.entrySet()) {
                        String tableName = tableentry.getKey();
                        List<ColumnIndexPojo> columns = tableentry.getValue();
                        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream()
                                .collect(Collectors.groupingBy(
                                        ColumnIndexPojo::getIndexName,
                                        Collectors.toList()
                                ));
                        for (Map.Entry<String, List<ColumnIndexPojo>> indexEntry : groupedByIndexName.entrySet()) {
                            List<ColumnIndexPojo> value = indexEntry.getValue();
                            // A boxed Boolean that the ternary below unboxes, so a null value
                            // throws NullPointerException.
                            Boolean isUnique = value.get(0).getIsUnique();
                            String index = getIndexDdl(value, schemaName, tableName);
                            if (ObjectUtil.isEmpty(index)) {
                                continue;
                            }
                            HoJobTmp s = new HoJobTmp();
                            s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                            s.setSrcSchemaName(schemaName);
                            s.setSrcObjectName(tableName);
                            s.setSrcObjectNameSub(indexEntry.getKey());
                            s.setSrcDdl(index);
                            s.setSrcField(JSONObject.toJSONString(value));
                            s.setDestObjectNameSub(indexEntry.getKey());
                            s.setDestField(JSONObject.toJSONString(value));
                            s.setDestDdl(index);
                            s.setTag(true);
                            jobTmpList.add(s);
                        }
                    }
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    /**
     * 根据名称，获取分区，及分区相关的DDL
     *
     * @param conn          连接
     * @param srcSchemaName 模式名称
     * @param srcObjectName 表名称
     * @return 返回值
     */
    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        // Reads openGauss partition metadata for one table in three steps. First it finds the
        // table's oid, then the partition key column from the row with a negative partitionno, and
        // then the first-level partitions with their second-level ones. Each partition becomes a
        // PARTITION or SUBPARTITION job row. An empty list means the table is missing or not
        // partitioned.
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        List<TablePartitionPojo> partitionList = new ArrayList<>();
        // Stays 0 when no relation matches, and then the following queries find no rows for oid 0.
        long oid = 0L;
        String sql = "SELECT pc.oid FROM pg_class pc JOIN pg_namespace pn ON pc.relnamespace = pn.oid where pn.nspname = ? and relname = ?;";
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                statement.setString(1, srcSchemaName);
                statement.setString(2, srcObjectName);
                statement.setQueryTimeout(30);
                ResultSet rs = statement.executeQuery();
                // relname is unique within a namespace in pg_class, so at most one row is
                // expected. A returned oid of 0 ends the method early with an empty list.
                while (rs.next()) {
                    oid = rs.getLong("oid");
                    if (oid == 0L) {
                        return jobTmpList;
                    }
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String partitionExpression = "";
        sql = "select pp.partkey[0],a.attname AS column_name, a.attnum AS column_num \n" +
                "from pg_partition pp \n" +
                "left join pg_catalog.pg_attribute a on a.attrelid=pp.parentid and a.attnum=pp.partkey[0]\n" +
                "left JOIN pg_catalog.pg_class c ON a.attrelid = c.oid  \n" +
                "where pp.parentid = ? and pp.partitionno<0";
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                statement.setLong(1, oid);
                statement.setQueryTimeout(30);
                ResultSet rs = statement.executeQuery();
                // Keeps the column name of the last row. A null column name leaves the expression
                // null, which the emptiness check below also treats as not partitioned.
                while (rs.next()) {
                    partitionExpression = rs.getString("column_name");
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // No partition key column means the table is not partitioned, so there is nothing to emit.
        if (StringUtils.isEmpty(partitionExpression)) {
            return jobTmpList;
        }

        // Rows with a positive partitionno are the first-level partitions of the table.
        sql = "select oid,relname,parentId,parttype,partkey,boundaries,partstrategy,partitionno,subpartitionno from pg_partition pp where parentid = ? and partitionno>0;";
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                statement.setLong(1, oid);
                statement.setQueryTimeout(30);
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    TablePartitionPojo pojo = new TablePartitionPojo();
                    pojo.setSubPartition(false);
                    pojo.setTableSchema(srcSchemaName);
                    pojo.setTableName(srcObjectName);
                    pojo.setPartitionName(rs.getString("relname"));
                    pojo.setPartitionOrdinalPosition(rs.getString("partitionno"));
                    pojo.setPartitionExpression(partitionExpression);
                    // Strips the braces of an array literal, then one pair of surrounding double
                    // quotes, then wraps the value in single quotes. {10} becomes '10', {"x y"}
                    // becomes 'x y' and {a,b} becomes 'a,b'. A value without braces is stored
                    // unchanged.
                    String boundaries = rs.getString("boundaries");
                    if (boundaries.startsWith("{") && boundaries.endsWith("}")) {
                        boundaries = boundaries.substring(1);//去除第一个字符
                        boundaries = boundaries.substring(0, boundaries.length() - 1);//去除最后一个字符

                        if (boundaries.startsWith("\"") && boundaries.endsWith("\"")) {
                            boundaries = boundaries.substring(1);
                            boundaries = boundaries.substring(0, boundaries.length() - 1);
                        }

                        boundaries = "'" + boundaries + "'";
                    }

                    pojo.setPartitionDescription(boundaries);
                    // Strategy codes l, r and h become LIST, RANGE and HASH; any other code is
                    // kept as the raw letter.
                    String method = rs.getString("partstrategy");
                    if ("l".equals(method)) {
                        method = "LIST";
                    } else if ("r".equals(method)) {
                        method = "RANGE";
                    } else if ("h".equals(method)) {
                        method = "HASH";
                    }
                    pojo.setPartitionMethod(method);
                    partitionList.add(pojo);

                    // This partition's own oid becomes the parent filter for its second-level
                    // partitions further down.
                    long partitionOid = rs.getLong("oid");
                    String subPartitionExpression = "";
                    // Repeats the key-column lookup, this time over rows with a positive
                    // partitionno, binding the table oid. It runs once per first-level partition,
                    // and the last row's column name wins. An empty result means no second level,
                    // so the loop continues to the next partition.
                    String sqlAttNum = "select pp.partkey[0],a.attname AS column_name, a.attnum AS column_num \n" +
                            "from pg_partition pp \n" +
                            "left join pg_catalog.pg_attribute a on a.attrelid=pp.parentid and a.attnum=pp.partkey[0]\n" +
                            "left JOIN pg_catalog.pg_class c ON a.attrelid = c.oid  \n" +
                            "where pp.parentid = ? and pp.partitionno>0";
                    PreparedStatement subExpSt = conn.prepareStatement(sqlAttNum);
                    try {
                        subExpSt.setLong(1, oid);
                        subExpSt.setQueryTimeout(30);
                        ResultSet subExpRs = subExpSt.executeQuery();
                        while (subExpRs.next()) {
                            subPartitionExpression = subExpRs.getString("column_name");
                        }
                    } finally {
                        if (subExpSt != null) subExpSt.close();
                    }
                    if (StringUtils.isEmpty(subPartitionExpression)) {
                        continue;
                    }

                    // 二级分区
                    sql = "select oid,relname,parentId,parttype,partkey,boundaries,partstrategy,partitionno,subpartitionno from pg_partition pp where parentid = ? and subpartitionno>0;";
                    // The sub-partition query is bound to this partition's oid and keeps rows with
                    // a positive subpartitionno. Reassigning sql does not affect the outer
                    // statement, which was already prepared.
                    PreparedStatement subStatement = conn.prepareStatement(sql);
                    try {
                        subStatement.setLong(1, partitionOid);
                        subStatement.setQueryTimeout(30);
                        ResultSet subRs = subStatement.executeQuery();
                        while (subRs.next()) {

                            TablePartitionPojo subPojo = new TablePartitionPojo();
                            subPojo.setSubPartition(true);
                            subPojo.setTableSchema(srcSchemaName);
                            subPojo.setTableName(srcObjectName);
                            subPojo.setPartitionName(subRs.getString("relname"));
                            subPojo.setPartitionOrdinalPosition(subRs.getString("subpartitionno"));
                            subPojo.setPartitionExpression(subPartitionExpression);
                            // Same boundary cleanup as for first-level partitions: braces, then
                            // one pair of double quotes, then single-quote wrapping.
                            String subBoundaries = subRs.getString("boundaries");
                            if (subBoundaries.startsWith("{") && subBoundaries.endsWith("}")) {
                                subBoundaries = subBoundaries.substring(1);//去除第一个字符
                                subBoundaries = subBoundaries.substring(0, subBoundaries.length() - 1);//去除最后一个字符

                                if (subBoundaries.startsWith("\"") && subBoundaries.endsWith("\"")) {
                                    subBoundaries = subBoundaries.substring(1);
                                    subBoundaries = subBoundaries.substring(0, subBoundaries.length() - 1);
                                }

                                subBoundaries = "'" + subBoundaries + "'";
                            }
                            subPojo.setPartitionDescription(subBoundaries);
                            String subMethod = subRs.getString("partstrategy");
                            if ("l".equals(subMethod)) {
                                subMethod = "LIST";
                            } else if ("r".equals(subMethod)) {
                                subMethod = "RANGE";
                            } else if ("h".equals(subMethod)) {
                                subMethod = "HASH";
                            }
                            subPojo.setPartitionMethod(subMethod);
                            // Deduplication is by ordinal position across every sub-partition
                            // collected so far, whichever parent it came from. A sub-partition is
                            // added only if no earlier one has the same subpartitionno, so the list
                            // keeps one parent's sub-partitions: the template that
                            // TablePartitionPojo.getDDL writes once for every partition.
                            List<String> postionList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionOrdinalPosition).collect(Collectors.toList());
                            if (!postionList.contains(subPojo.getPartitionOrdinalPosition())) {
                                partitionList.add(subPojo);
                            }
                        }
                    } finally {
                        if (subStatement != null) subStatement.close();
                    }
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Guards the conversion below. An empty list returns the empty job list.
        if (CollectionUtil.isEmpty(partitionList)) {
            return jobTmpList;
        }

        // Each partition pojo becomes one job row. The type starts as PARTITION and is overwritten
        // with SUBPARTITION for second-level entries. Source and destination names and JSON are
        // identical, and no DDL text is set.
        partitionList.forEach(partition -> {
            HoJobTmp jobTmp = new HoJobTmp();
            // table partition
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
        });

        return jobTmpList;
    }

    /**
     * Public entry point for the static index builder; the connection is not used.
     */
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String schema, String tableName) {
        return getIndexDdl(columnIndexPojos, schema, tableName);
    }

    /**
     * Public entry point for the static constraint builder; the connection is not used.
     */
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    /**
     * 根据字段信息拼接建表DDL
     *
     * @param columnMetaDataPojo 字段信息
     * @param schema             模式
     * @param table              表
     * @param seqs               序列信息
     * @return 建表DDL
     */
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        // The sequence map is keyed by source schema and object name joined with no separator,
        // matching the seqSchema plus seqName lookup further down. Collectors.toMap throws
        // IllegalStateException if two job rows give the same key.
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            seqMap = seqs.stream()
                    .collect(Collectors.toMap(seq -> seq.getSrcSchemaName() + seq.getSrcObjectName(), Function.identity()));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        // Schema s and table t give CREATE TABLE "s"."t" (. The schema is escaped with
        // addQuotation, while the table name is inserted between quotes as it is.
        sb.append(String.format(" %s.\"%s\" ", addQuotation(schema), table));
        sb.append("(");
        List<String> tmpColumnList = new ArrayList<>();
        // 匹配自增序列默认值
        String regex = "nextval\\('([^']+)'::regclass\\)";
        // Column definitions accumulate here and are appended after the opening parenthesis once
        // the loop ends.
        String retval = "";
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            boolean isNum = false;
            boolean isTime = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            // Only the first row of a repeated column name is used, so duplicate rows from joined
            // metadata produce one column definition.
            if (tmpColumnList.contains(c.getColumnName())) {
                continue;
            }
            tmpColumnList.add(c.getColumnName());
            // Separators come from the list index, so the first row gets a leading space and every
            // later kept column is preceded by a comma.
            if (i > 0) {
                retval += ", ";
            } else {
                retval += " ";
            }
            retval += " \"" + c.getColumnName() + "\"  ";
            String columnDataType = "";
            // Maps the source type name to a target type and records the mapped name in
            // columnDataType, which is stored as destDataType below. The default case appends the
            // raw type but leaves columnDataType empty. A null data type throws
            // NullPointerException in this String switch.
            switch (c.getDataType()) {
                case "char":
                case "character":
                    retval += "char";
                    columnDataType = "char";
                    // A length suffix is added only when characterMaximumLength is present.
                    // char(10) stays char(10), and a char with no length stays bare char.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    break;
                // xml, json and text all become varchar. text reports no maximum length, so it
                // stays an unbounded varchar.
                case "xml":
                case "json":
                case "varchar":
                case "text":
                case "character varying":
                    retval += "varchar";
                    columnDataType = "varchar";
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    break;
                case "smallint":
                    retval += "smallint";
                    columnDataType = "smallint";
                    // isNum marks types whose default value is emitted without quotes further
                    // down.
                    isNum = true;
                    break;
                case "int":
                case "integer":
                    retval += "int";
                    columnDataType = "int";
                    isNum = true;
                    break;
                case "bigint":
                    retval += "bigint";
                    columnDataType = "bigint";
                    isNum = true;
                    break;
                case "float":
                case "real":
                    retval += "float";
                    columnDataType = "float";
                    isNum = true;
                    break;
                case "double":
                case "double precision":
                    retval += "double";
                    columnDataType = "double";
                    isNum = true;
                    break;
                // Precision is capped at 38 and the scale is copied as it is. numeric(50,10)
                // becomes numeric(38,10), numeric(10,2) is unchanged and a null precision gives
                // bare numeric. A non-integer precision string throws NumberFormatException.
                case "numeric":
                    retval += "numeric";
                    columnDataType = "numeric";
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getNumericPrecision())) {
                        retval += "(";
                        if (Integer.parseInt(c.getNumericPrecision()) >= 38) {
                            retval += "38";
                        } else {
                            retval += c.getNumericPrecision();
                        }
                        retval += "," + c.getNumericScale() + ")";
                    }
                    isNum = true;
                    break;
                case "date":
                    retval += "date";
                    columnDataType = "date";
                    break;
                case "time":
                case "time without time zone":
                    retval += "time";
                    columnDataType = "time";
                    break;
                case "timestamp":
                case "timestamp without time zone":
                    retval += "timestamp";
                    columnDataType = "timestamp";
                    // isTime suppresses the whole default clause below for timestamp columns.
                    isTime = true;
                    break;
                case "time with time zone":
                    retval += "time with time zone";
                    columnDataType = "time with time zone";
                    break;
                // Both zoned timestamp spellings map to datetime with time zone.
                case "datetime with time zone":
                case "timestamp with time zone":
                    retval += "datetime with time zone";
                    columnDataType = "datetime with time zone";
                    break;
                case "clob":
                    retval += "clob";
                    columnDataType = "clob";
                    break;
                case "binary":
                case "bytea":
                    retval += "binary";
                    columnDataType = "binary";
                    break;
                case "boolean":
                    retval += "boolean";
                    columnDataType = "boolean";
                    break;
                case "guid":
                case "uuid":
                    retval += "guid";
                    columnDataType = "guid";
                    break;
                // When the interval qualifier is known it is lowercased and appended, so DAY TO
                // SECOND becomes interval day to second. Otherwise the type is plain interval.
                case "interval":
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getIntervalType())) {
                        retval += "interval " + c.getIntervalType().toLowerCase();
                        columnDataType = "interval " + c.getIntervalType().toLowerCase();
                        break;
                    }
                    retval += "interval";
                    columnDataType = "interval";
                    break;
                // Reads the fields getColunmInfo repurposed: precision holds the geometry type and
                // scale holds the SRID. A type of POINT with SRID n gives geometry(POINT,n), while
                // the generic type GEOMETRY is emitted bare.
                case "geometry":
                    retval += "geometry";
                    columnDataType = "geometry";
                    if (!"GEOMETRY".equals(c.getNumericPrecision())) {
                        retval += "(";
                        retval += c.getNumericPrecision();
                        retval += "," + c.getNumericScale() + ")";
                    }
                    break;
                // The same pattern for geography, except the bare form is chosen only when the
                // stored type equals Geometry in that exact casing.
                case "geography":
                    retval += "geography";
                    columnDataType = "geography";
                    if (!"Geometry".equals(c.getNumericPrecision())) {
                        retval += "(";
                        retval += c.getNumericPrecision();
                        retval += "," + c.getNumericScale() + ")";
                    }
                    break;
                // A bit column of length 1 or no length becomes boolean. Any other width
                // becomes bit, without the width.
                case "bit":
                    if (!"1".equals(c.getCharacterMaximumLength()) && c.getCharacterMaximumLength() != null) {
                        retval += "bit";
                        columnDataType = "bit";
                        break;
                    }
                    retval += "boolean";
                    columnDataType = "boolean";
                    break;
                default:
                    retval += c.getDataType();
                    break;
            }
            c.setDestDataType(columnDataType);
            // Only the information_schema value NO adds a not null clause; a null or YES value
            // leaves the column nullable.
            if ("NO".equals(c.getIsNullable())) {
                retval += " not null";
            }
            // A default is considered only when it is non-blank, is not the pair of typographic
            // single quotes, and the column is not a timestamp.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getColumnDefault())
                    && !"\u2018\u2019".equalsIgnoreCase(c.getColumnDefault()) && !isTime) {
                // addMarks forces the default into single quotes as it is, bypassing all other
                // handling.
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval += " default '" + c.getColumnDefault() + "' ";
                } else {
                    // The bpchar null cast is rewritten to plain NULL on the caller's pojo itself,
                    // and isNum makes sure it is emitted unquoted.
                    if ("NULL::bpchar".equalsIgnoreCase(c.getColumnDefault())) {
                        isNum = true;
                        c.setColumnDefault("NULL");
                    }
                    // Defaults containing nextval, in any case, take the sequence branch instead.
                    if (!c.getColumnDefault().toLowerCase().contains("nextval")) {
                        // Function-like keywords and NULL are marked isNum so they are emitted as
                        // expressions rather than quoted text.
                        if ("CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault())
                                || "CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault())
                                || "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault())
                                || "NULL".equalsIgnoreCase(c.getColumnDefault())
                                || "NOW()".equalsIgnoreCase(c.getColumnDefault())) {
                            isNum = true;
                        }
                        if (!c.getColumnDefault().matches(regex)) {
                            // In order: numeric and keyword defaults go in raw; bit defaults of
                            // '1' or its bit cast become 1 and every other bit default becomes 0;
                            // anything containing CURRENT_TIMESTAMP is normalised to it; text that
                            // already contains quotes, such as 'x'::character varying, goes in as
                            // it is; and a bare value abc becomes 'abc'.
                            if (isNum) {
                                retval += " default " + c.getColumnDefault();
                            } else if ("bit".equals(c.getDataType())) {
                                String def = "'1'::\"bit\"";
                                if (!"'1'".equals(c.getColumnDefault()) && !def.equals(c.getColumnDefault())) {
                                    retval += " default 0";
                                } else {
                                    retval += " default 1";
                                }
                            } else if (c.getColumnDefault().contains("CURRENT_TIMESTAMP")) {
                                retval += " default CURRENT_TIMESTAMP";
                            } else if (c.getColumnDefault().contains("'")) {
                                retval += " default " + c.getColumnDefault();
                            } else {
                                retval += " default '" + c.getColumnDefault() + "' ";
                            }
                        }
                    } else if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getSeqName())
                            && org.apache.commons.lang3.StringUtils.isNotBlank(c.getSeqSchema())) {
                        // The sequence is looked up by seqSchema plus seqName in the map built
                        // from seqs, and the default becomes "destSchema"."destName".NEXTVAL.
                        // Without a matching job row, or when the column has no sequence names, no
                        // default is written at all.
                        HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
                        if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                            retval += " default \"" + hoJobTmp.getDestSchemaName() + "\".\""
                                    + hoJobTmp.getDestObjectName() + "\".NEXTVAL";
                        }
                    }
                }
            }
            // A blank comment adds nothing. A comment containing an apostrophe has each quote
            // doubled, so it's becomes comment 'it''s'. Otherwise it is single-quoted.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(c.getColumnComment())) {
                if (c.getColumnComment().contains("'")) {
                    retval += " comment '" + c.getColumnComment().replace("'", "''") + "'";
                } else {
                    retval += " comment '" + c.getColumnComment() + "'";
                }
            }
        }
        // All column definitions go in at once, then the closing parenthesis and semicolon, and
        // the formatter tidies the whole statement.
        sb.append(retval);
        sb.append(");");
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Collects primary and unique key rows first, then check constraint rows, in that order.
     * Either helper's SQLException is rethrown as RuntimeException.
     */
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        List<ConstraintPojo> constraintList = new ArrayList<>();
        try {
            List<ConstraintPojo> primaryAndUniqueKeys = getPrimaryAndUniqueKeysForPG(connection, srcSchemaName, srcObjectName);
            constraintList.addAll(primaryAndUniqueKeys);
            // The check helper calls getColunmInfo itself, so this step adds the column query and
            // any spatial queries to the cost.
            List<ConstraintPojo> checkConstraints = getCheckConstraints4Constraint(connection, srcSchemaName, srcObjectName);
            constraintList.addAll(checkConstraints);
            return constraintList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询原表数字列的最大值/平均值/最小值
     *
     * @param srcBasicsCoulmn 列名
     * @param connSrc         原连接
     * @param srcSchemaName   原表模式
     * @param srcObjectName   原表名称
     * @return 原表数字列最大值/平均值/最小值
     */
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        // The column name has its double quotes doubled before being quoted, and schema and table
        // go through addQuotation. The query returns MAX, AVG rounded to 2 places, and MIN of that
        // column.
        String quotedColumn = org.apache.commons.lang3.StringUtils.replace(srcBasicsCoulmn, "\"", "\"\"");
        String ddl = new StringBuffer("select  ")
                .append("MAX(\"").append(quotedColumn).append("\")").append(",")
                .append("ROUND(AVG(\"").append(quotedColumn).append("\"),2), ")
                .append("MIN(\"").append(quotedColumn).append("\") ")
                .append("FROM ")
                .append(addQuotation(srcSchemaName))
                .append(".")
                .append(addQuotation(srcObjectName))
                .toString();
        Statement statement = null;
        ResultSet res = null;
        try {
            statement = connSrc.createStatement();
            statement.execute(ddl);
            res = statement.getResultSet();
            List<BigDecimal> resultList = new ArrayList<>();
            ResultSetMetaData metaData = res.getMetaData();
            // The query has three select items, so each row adds three values in the order max,
            // average, min.
            int columnCount = metaData.getColumnCount();

            while (res.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    // Each value is rescaled to two decimals with HALF_UP, so 10, 3.456 and 1
                    // become 10.00, 3.46 and 1.00.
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
                    // A failure to close is only printed, so the result or the original exception
                    // still reaches the caller.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 查询表的总行数
     *
     * @param connSrc       原连接
     * @param srcSchemaName 原表模式
     * @param srcObjectName 原表名称
     * @return 行数
     */
    public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {
        // Counts rows exactly with count(*) on the escaped, quoted "schema"."table". The result is
        // returned as a Long, and null is returned only if no row comes back.
        String sql = "SELECT count(*) from " + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try {
            PreparedStatement statement = connSrc.prepareStatement(sql);
            try {
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    /**
     * 根据表名获取约束，及约束相关的DDL
     *
     * @param conn            连接
     * @param shemaNameList   模式集合
     * @param tableNameList   表集合
     * @return 返回值
     */
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        // Builds constraint job rows for several schemas and tables in one query. Names are
        // inlined with single quotes doubled, and any listed table name matches in any listed
        // schema. Empty lists produce in(), which the database rejects.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + org.apache.commons.lang3.StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + org.apache.commons.lang3.StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));

        // The same constraint query as QUERY_TABLE_CONSTRAINT_INFO, with list filters in place of
        // placeholders. It yields one row per key column, and the self-join to pg_constraint
        // supplies the namespace of the referenced table for foreign keys.
        String sql = " select temp.constraintName, \n" +
                "temp.tableSchema AS schemaName, \n" +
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
                "CASE pco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' WHEN 's' THEN 'PRIMARY KEY' ELSE null END AS constraintType, \n" +
                "'' AS autoIncrement, \n" +
                "CASE pco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
                "CASE pco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
                "pg_get_constraintdef(pco.oid) AS checkWhere, \n" +

                "CASE \n" +
                "    WHEN pco.conkey IS NOT NULL THEN UNNEST(pco.conkey)\n" +
                "    ELSE NULL \n" +
                "END AS attnum," +
                "CASE \n" +
                "    WHEN pco.confkey IS NOT NULL THEN UNNEST(pco.confkey)\n" +
                "    ELSE NULL \n" +
                "END AS referencedattnum \n" +

                "from pg_constraint pco \n" +
                "left join pg_constraint rpco on pco.confrelid= rpco.conrelid and pco.confkey=rpco.conkey \n" +
                "left join pg_namespace pn on pco.connamespace =pn.oid \n" +
                "left join pg_namespace rpn on rpco.connamespace =rpn.oid \n" +
                ")temp \n" +
                "left join information_schema.columns isc on temp.tableName =isc.table_name and temp.tableSchema = isc.table_schema  and  temp.attnum = isc.ordinal_position \n" +
                "left join information_schema.columns risc on temp.referencedTableSchema = risc.table_schema and temp.referencedTableName=risc.table_name and temp.referencedattnum = risc.ordinal_position \n" +
                "where temp.tableSchema in(" + queryTableSchema + ") and  temp.tableName in (" + queryTableName + ")";
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                statement.setQueryTimeout(30);
                ResultSet resultSet = statement.executeQuery();
                List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 3);
                // Grouped by schema, then table, then constraint name, so each DDL call gets the
                // rows of exactly one constraint. groupingBy rejects null keys, so a row without a
                // schema name would throw NullPointerException.
                Map<String, List<ConstraintPojo>> schemaMap = constraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getSchemaName));
                for (Map.Entry<String, List<ConstraintPojo>> schemaentry : schemaMap.entrySet()) {
                    String tableSchema = schemaentry.getKey();
                    Map<String, List<ConstraintPojo>> tablemap = schemaentry.getValue()
                            .stream()
                            .collect(Collectors.groupingBy(
                                    ConstraintPojo::getTableName,
                                    Collectors.toList()
                            ));
                    for (Map.Entry<String, List<ConstraintPojo>> tableentry : tablemap.entrySet()) {
                        String tableName = tableentry.getKey();
                        List<ConstraintPojo> constraintPojosList = tableentry.getValue();
                        Map<String, List<ConstraintPojo>> collect = constraintPojosList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName, Collectors.toList()));
                        for (Map.Entry<String, List<ConstraintPojo>> entry : collect.entrySet()) {
                            String constraintName = entry.getKey();
                            List<ConstraintPojo> value = entry.getValue();
                            String constraintType = value.get(0).getConstraintType();
                            // A constraint type with no branch in getDDLByConstraintInfo produces
                            // no statement text. When the formatted result is empty, that
                            // constraint is skipped.
                            String constraintDDl = getDDLByConstraintInfo(value, tableSchema, tableName);
                            if (ObjectUtil.isEmpty(constraintDDl)) {
                                continue;
                            }
                            HoJobTmp s = new HoJobTmp();
                            s.setSrcSchemaName(tableSchema);
                            s.setSrcObjectName(tableName);
                            // The job type is looked up from the constraint type text, such as
                            // PRIMARY KEY or FOREIGN KEY, through BaseEnum.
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
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    /**
     * 约束、索引数量比较
     */
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
        // Returns an empty list without querying.
        return Collections.emptyList();
    }

    @Override
    public Object checkPermission(Connection connection, Integer type) {
        // Returns a new BaseUserPermission for every type without touching the connection.
        return new BaseUserPermission();
    }

    /**
     * Returns 0 without querying; the partition, view, trigger, procedure, function, index,
     * constraint and event counts below do the same.
     */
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

    /**
     * Returns an empty string without querying; selectSrcDDL below also returns an empty string.
     */
    @Override
    public String getTableSpaceSize(Connection connection) {
        return "";
    }

    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
        return "";
    }

    /**
     * Executes caller-supplied SQL as it is, so the caller owns its correctness. Type 1 runs the
     * query but returns no rows. Otherwise each row becomes a LinkedHashMap in column order keyed
     * by the lowercased column label, and a repeated label keeps the later column's value.
     */
    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                List<Map<String, Object>> rows = new ArrayList<>();
                statement.setQueryTimeout(30);  // set timeout to 30 sec.
                ResultSet resultSet = statement.executeQuery();
                // type is unboxed here, so it must not be null.
                if (type == 1){
                    return rows;
                }
                ResultSetMetaData md = resultSet.getMetaData();
                int count = md.getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>(count);
                    for (int i = 1; i <= count; i++) {
                        String colName = md.getColumnLabel(i).toLowerCase();

                        Object value = null;
                        // Columns whose database type name matches one of these labels are
                        // replaced by a placeholder string instead of being read. A PostgreSQL
                        // text column reports text, which uppercases to TEXT, so it comes back as
                        // TEXT Data.
                        switch (md.getColumnTypeName(i).toUpperCase()) {
                            case "BINARY":
                                value = "BINARY Data";
                                break;
                            case "VARBINARY":
                                value = "VARBINARY Data";
                                break;
                            case "TINYBLOB":
                                value = "TINYBLOB Data";
                                break;
                            case "BLOB":
                                value = "BLOB Data";
                                break;
                            case "LONGBLOB":
                                value = "LONGBLOB Data";
                                break;
                            case "TINYTEXT":
                                value = "TINYTEXT Data";
                                break;
                            case "MEDIUMTEXT":
                                value = "MEDIUMTEXT Data";
                                break;
                            case "TEXT":
                                value = "TEXT Data";
                                break;
                            case "LONGTEXT":
                                value = "LONGTEXT Data";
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
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query returns no rows.
     */
    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql) {
        try {
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                statement.setQueryTimeout(30);  // set timeout to 30 sec.
                ResultSet resultSet = statement.executeQuery();
                return resultSet.next() ? resultSet.getInt(1) : 0;
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns an empty list without querying; the object-info, user, role and database-id methods
     * below likewise return empty results or 0.
     */
    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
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
     * 对单个表进行约束查询
     *
     * @param conn        连接
     * @param tableSchema 模式
     * @param tableName   表
     * @return 返回值
     */
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
        // Constraint job rows for one table, using the per-table constraint query. Rows are
        // grouped by constraint name and each group becomes one ALTER TABLE statement. No source
        // schema name is set on these rows, and empty DDL results are skipped.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        try {
            PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO);
            try {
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
            } finally {
                if (statement != null) statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    /**
     * 获取指定表的主键与唯一约束
     */
    private List<ConstraintPojo> getPrimaryAndUniqueKeysForPG(Connection conn, String schemaName, String tableName) throws SQLException {
        // Joins table_constraints to key_column_usage on constraint name and schema, then to
        // columns to get the data type. Each row is one key column, so a composite key yields
        // several pojos with the same constraint name. Rows are sorted by key position.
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
        try {
            PreparedStatement ps = conn.prepareStatement(query);
            try {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    ConstraintPojo constraintPojo = new ConstraintPojo();
                    constraintPojo.setConstraintName(rs.getString("constraint_name"));
                    constraintPojo.setConstraintType(rs.getString("constraint_type"));

                    constraintPojo.setColumnName(rs.getString("column_name"));
                    constraintPojo.setBaseColumnName(rs.getString("column_name"));
                    constraintPojo.setDataType(rs.getString("column_data_type"));
                    constraints.add(constraintPojo);
                }
            } finally {
                if (ps != null) ps.close();
            }

        } catch (SQLException e) {
            // Wraps the failure in a new SQLException carrying the original as its cause, for
            // getALLConstraintInfo to convert.
            throw new SQLException("主键或唯一约束查询失败", e);
        }
        return constraints;

    }

    /**
     * 查询指定表的检查约束
     */
    private List<ConstraintPojo> getCheckConstraints4Constraint(Connection conn, String schemaName, String tableName) throws SQLException {
        // The table is matched by relation name through pg_class, within the schema's namespace.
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
        // The table's columns are loaded first; each check expression is later tested against
        // every column name.
        List<ColumnMetaDataPojo> columNameList = getColunmInfo(conn, schemaName, tableName);

        try {
            PreparedStatement ps = conn.prepareStatement(query);
            try {
                ps.setString(1, schemaName);
                ps.setString(2, tableName);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String define = rs.getString("check_expression");
                    String constraintName = rs.getString("constraint_name");
                    for (ColumnMetaDataPojo columNamePojo : columNameList) {
                        String columnName = columNamePojo.getColumnName();
                        // A column counts as used when its name occurs anywhere in the expression
                        // text. One check therefore yields one CHECK pojo per column name found,
                        // each carrying the full expression, and a check matching no column name
                        // yields none.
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
            } finally {
                if (ps != null) ps.close();
            }
        } catch (SQLException e) {
            // As in the key query, the failure is rethrown as SQLException with the original as
            // its cause.
            throw new SQLException("查询检查约束出错", e);
        }
        return constraints;
    }

    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        // For schema s and table t the statement is SELECT count(*) FROM "s"."t", with both names
        // escaped by addQuotation.
        String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
        try (Statement st = connection.createStatement()) {
            ResultSet resultSet = st.executeQuery(queryString);
            int count = 0;
            // count(*) always returns one row; the int read here is returned, and 0 is kept only
            // if no row arrives.
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
            return count;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        // Column types come from running the inherited field query with LIMIT 0, so only result
        // metadata is fetched. Comments and defaults are then filled in from JDBC
        // DatabaseMetaData.
        String sql = getTableFieldsQuerySQL(schemaName, tableName);
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);
        try {
            // Per JDBC, the table argument of getColumns is a LIKE pattern, so underscores and
            // percent signs in tableName act as wildcards. Each returned column updates every
            // description with exactly the same field name, and a later metadata row overwrites an
            // earlier one.
            ResultSet columns = connection.getMetaData().getColumns(null, schemaName, tableName, null);
            try {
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
            } finally {
                if (columns != null) columns.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ret;
    }

    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        // Removes every semicolon, including any inside string literals, and appends LIMIT 0.
        // SELECT * FROM t; becomes " SELECT * FROM t LIMIT 0 ", which returns column metadata and
        // no rows.
        String querySQL = String.format(" %s LIMIT 0 ", sql.replace(";", ""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        // Returns a new empty SchemaCheckData without querying; schemaCreate below does nothing.
        return new SchemaCheckData();
    }

    @Override
    public void schemaCreate(Connection connection, String schemaName) {

    }

    /**
     * 进行分区信息查询
     */
    private TablePartitionPojo getPartitionInfo(Connection conn, List<TablePartitionPojo> partitionList, String shema, String tableName, long parentOid, long oid, String name, Boolean isSub) throws SQLException {
        // Builds one partition pojo from three catalog queries: the strategy of the parent, the
        // bound of this partition and the parent's key columns. The descriptions of sub-partitions
        // already in partitionList are collected first so that a duplicate bound can be detected.
        List<String> tmpList = partitionList.stream().filter(TablePartitionPojo::getSubPartition).map(TablePartitionPojo::getPartitionDescription).collect(Collectors.toList());
        TablePartitionPojo tablePartitionPojo = new TablePartitionPojo();
        tablePartitionPojo.setSubPartition(isSub);
        tablePartitionPojo.setTableSchema(shema);
        tablePartitionPojo.setTableName(tableName);
        tablePartitionPojo.setPartitionName(name);
        // Strategy codes h, r and l are turned into HASH, RANGE and LIST inside SQL, anything else
        // becomes Unknown. With no row the method stays unset.
        String methodSql = "SELECT CASE WHEN ppp.partstrat = 'h' THEN 'HASH' WHEN ppp.partstrat = 'r' THEN 'RANGE' WHEN ppp.partstrat = 'l' THEN 'LIST' ELSE 'Unknown'  END AS partition_method FROM pg_class JOIN pg_catalog.pg_partitioned_table ppp on ppp.partrelid = oid WHERE oid = ?;";
        PreparedStatement st = conn.prepareStatement(methodSql);
        try {
            st.setLong(1, parentOid);
            st.setQueryTimeout(30);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                tablePartitionPojo.setPartitionMethod(rs.getString("partition_method"));
            }
        } finally {
            if (st != null) st.close();
        }
        String descriptionSql = "SELECT pg_get_expr(relpartbound, oid) FROM pg_class WHERE oid = ?;";
        PreparedStatement st1 = conn.prepareStatement(descriptionSql);
        try {
            st1.setLong(1, oid);
            st1.setQueryTimeout(30);
            ResultSet rs = st1.executeQuery();
            while (rs.next()) {
                // An unaliased function call takes the function name as its column label, so the
                // bound text is read back as pg_get_expr.
                String description = rs.getString("pg_get_expr");
                // Keeps the text after the word VALUES, so FOR VALUES FROM (1) TO (10) becomes
                // FROM (1) TO (10). A DEFAULT bound has no VALUES and is kept as it is.
                description = description.contains("VALUES") ? description.substring(description.indexOf("VALUES") + 6).trim() : description.trim();
                // A bound already held by a collected sub-partition returns null, telling the
                // caller to drop this entry; no further queries run.
                if (tmpList.contains(description)) {
                    return null;
                }
                tablePartitionPojo.setPartitionDescription(description);
            }
        } finally {
            if (st1 != null) st1.close();
        }
        // Key columns come from partattrs, and attnum > 0 excludes system columns and expression
        // keys. A key on (a, b) produces the expression a,b.
        String columnSql = "SELECT a.attname AS column_name, a.attnum AS column_num FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON a.attrelid = c.oid JOIN pg_catalog.pg_partitioned_table ppt ON ppt.partrelid = c.oid and a.attnum = ANY(ppt.partattrs) WHERE c.oid = ? AND a.attnum > 0;";
        PreparedStatement st2 = conn.prepareStatement(columnSql);
        try {
            st2.setLong(1, parentOid);
            st2.setQueryTimeout(30);
            ResultSet rs = st2.executeQuery();
            List<String> columnList = new ArrayList<>();
            while (rs.next()) {
                columnList.add(rs.getString("column_name"));
            }
            tablePartitionPojo.setPartitionExpression(String.join(",", columnList));
        } finally {
            if (st2 != null) st2.close();
        }
        return tablePartitionPojo;
    }
}
