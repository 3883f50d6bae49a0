/*
 * Reads catalog metadata from a Kingbase database over JDBC and turns it into grouped name lists,
 * DDL text and HoJobTmp job records for tables, constraints, indexes, partitions, views,
 * sequences, procedures and triggers. Each public method takes the caller's Connection, prepares
 * one of the static SQL strings or a string built in place, binds schema and object names, and
 * maps rows inline or through pojo factory methods. Constraint and index rows are grouped by
 * schema, table and object name. Each group goes through a private builder that writes quoted DDL
 * and passes it to DDLFormatterUtils.format. No state is shared between calls, and several
 * overrides return fixed empty, zero or null results without querying.
 */
package com.pelvovex.service.watchDogs.product.kingbase.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.ConnectionUtils;
import com.pelvovex.service.watchDogs.common.util.DDLFormatterUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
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
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.BaseUserPermission;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Subclasses pass their ProductFactoryProvider through the protected constructor. Every query here
 * runs on the Connection the caller hands in, and no method closes that connection; only
 * statements and result sets are closed.
 */
public abstract class KingbaseCommonMetadataQueryProvider extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(KingbaseCommonMetadataQueryProvider.class);

    /**
     * Builds the CREATE TABLE text inside the database, with one string_agg entry per live column
     * holding its formatted type, NOT NULL and DEFAULT expression. attnum > 0 drops system columns
     * and NOT attisdropped drops removed ones. relkind 'r' or 'p' admits ordinary and partitioned
     * tables, and GROUP BY yields one row per table. Parameters are schema then table. The
     * aggregate orders entries by attnum, so columns keep their table order. Example: table s.t
     * with id integer not null gives 'CREATE TABLE s.t (    id integer NOT NULL);'.
     */
    public static final String QUERY_TABLE_DDL_SQL = "SELECT \n" +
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
            "        E',' ORDER BY a.attnum\n" +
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
     * Identifier quote used by addQuotation, both to wrap a name and, doubled, to escape quotes
     * inside it.
     */
    private static final String DOUBLE_QUOTE = "\"";

    /**
     * Upper-bound keyword as it appears in a RANGE partition bound; getPartitionInfo compares
     * against it case-insensitively.
     */
    private static final String PARTITION_MAX_VALUE_KB = "MAXVALUE";

    /**
     * Replacement written into the partition description when a RANGE upper bound is MAXVALUE.
     */
    private static final String PARTITION_MAX_VALUE_XUGU = "MAXVALUES";

    /**
     * Column metadata for getColunmInfo: one row per column, ordered by ordinal_position, with
     * schema and table as the two parameters. data_type fills both dataType and columnType,
     * columnKey is always null, and extra carries is_identity. The comment comes from
     * col_description on a regclass built by joining the quote_ident forms of schema and table
     * with a dot, so mixed-case and special names resolve as written.
     */
    private static final String QUERY_TABLE_COLUMN_INFO = "SELECT table_schema as tableSchema, table_name as tableName, column_name as columnName, \n" +
            "                                                 ordinal_position as ordinalPosition,  \n" +
            "                                                 column_default as columnDefault,  \n" +
            "                                                 is_nullable as isNullable,  \n" +
            "                                                 data_type as dataType, \n" +
            "                                                 character_maximum_length as characterMaximumLength, \n" +
            "                                                 character_octet_length as characterOctetLength, \n" +
            "                                                 numeric_precision as numericPrecision, \n" +
            "                                                 numeric_scale as numericScale,  \n" +
            "                                                 datetime_precision as datetimePrecision, \n" +
            "                                                 character_set_name as characterSetName,  \n" +
            "                                                 collation_name as collationName, \n" +
            "                                                 data_type as columnType, \n" +
            "                                                 null as columnKey, \n" +
            "                                                 is_identity as extra,\n" +
            "                                                 domain_name as domainName,\n" +
            "                                                 col_description((quote_ident(table_schema)||'.'||quote_ident(table_name))::regclass, ordinal_position) as columnComment \n" +
            "                                                 FROM INFORMATION_SCHEMA.columns   \n" +
            "                                                 where table_schema = ? and table_name = ?  \n" +
            "                                                 order by ordinal_position\n";


    /**
     * The first column of the single row is the server version string that getDatabaseVersion
     * reads.
     */
    private static final String SHOW_DATABASE_VERSION = "SELECT version()";

    private static final String QUERY_TABLE_DDL = "SHOW CREATE TABLE ";

    private static final String QUERY_VIEW_DDL = "select pg_get_viewdef('\"%s\".\"%s\"') as view_ddl";

    private static final String QUERY_TABLE_LIST_SQL = "SELECT `TABLE_NAME` FROM `information_schema`.`TABLES` WHERE `TABLE_SCHEMA` = ?";


    /**
     * Lists every relation in information_schema.tables for queryTableList, sorted by schema then
     * name. The pg_description join keeps objsubid = 0, which is the comment on the relation
     * itself rather than on one of its columns. TABLE_COMMENT is null wherever no such comment row
     * joins.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,description AS TABLE_COMMENT FROM information_schema.tables info\n" +
            "LEFT JOIN pg_namespace ns ON info.table_schema = ns.nspname\n" +
            "LEFT JOIN pg_class cls ON ns.oid = cls.relnamespace AND info.table_name = cls.relname\n" +
            "LEFT JOIN pg_description des ON cls.oid = des.objoid AND des.objsubid = 0\n" +
            "ORDER BY TABLE_SCHEMA ASC, TABLE_NAME ASC;";

    /**
     * Lists views for queryViewList. The comment column is a constant null, so every view pojo
     * gets a null comment.
     */
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT TABLE_SCHEMA,TABLE_NAME,null as TABLE_COMMENT\n" +
            "FROM INFORMATION_SCHEMA.VIEWS";
    /**
     * Selects the key columns of the constraint named after the table plus _pkey, the default
     * primary key name; parameters are schema then table.
     */
    private static final String CONSTRAINT_NAME = "SELECT COLUMN_NAME as defaultColumnName\n" +
            "        FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE\n" +
            "        where table_schema = ? and table_name = ? AND constraint_name = table_name||'_pkey'";

    private static final String QUERY_TABLE_PARTITION = "SELECT   \n" +
            "                            atp.TABLE_OWNER AS TABLE_SCHEMA, \n" +
            "                            atp.TABLE_NAME, \n" +
            "                            atp.PARTITION_NAME, \n" +
            "                            atp.PARTITION_POSITION AS PARTITION_ORDINAL_POSITION, \n" +
            "                            apt.PARTITIONING_TYPE AS PARTITION_METHOD, \n" +
            "                            apkc.column_name AS PARTITION_EXPRESSION,  \n" +
            "                            atp.HIGH_VALUE AS PARTITION_DESCRIPTION, \n" +
            "                            ats.SUBPARTITION_NAME,  \n" +
            "                             ats.SUBPARTITION_POSITION AS SUBPARTITION_ORDINAL_POSITION, \n" +
            "                             apt.SUBPARTITIONING_TYPE AS SUBPARTITION_METHOD, \n" +
            "                             askc.column_name AS SUBPARTITION_EXPRESSION   \n" +
            "                            FROM  all_tab_partitions atp  \n" +
            "                            left join  all_part_tables apt on atp.TABLE_OWNER = apt.owner and atp.table_name = apt.table_name \n" +
            "                            left join all_TAB_SUBPARTITIONS ats on ats.PARTITION_NAME = atp.PARTITION_NAME and ats.table_name = atp.table_name\n" +
            "                            left join ALL_PART_KEY_COLUMNS apkc on apkc.OWNER = atp.TABLE_OWNER and apkc.name = atp.table_name\n" +
            "                            left join ALL_SUBPART_KEY_COLUMNS askc on askc.OWNER = atp.TABLE_OWNER and askc.name = atp.table_name" +
            "                WHERE atp.TABLE_OWNER = ? AND atp.TABLE_NAME = ? AND atp.PARTITION_NAME IS NOT NULL;";

    /**
     * Only routines of type PROCEDURE are returned, so functions are left out. Overloaded
     * procedures return one row per signature under the same name, and queryProcessesList
     * collapses them.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "select routine_catalog,routine_schema,routine_name FROM information_schema.routines WHERE routine_type = 'PROCEDURE'";

    /**
     * Schema and name of every sequence, read by querySequenceList with no parameters.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT sequence_schema,sequence_name FROM information_schema.sequences;";


    /**
     * Settings of one sequence from pg_sequences, with parameters schema then sequence name;
     * getDDLBySequenceName maps the rows.
     */
    private static final String QUERY_SEQUENCE = " select schemaname,sequencename,start_value,min_value,max_value,increment_by,cycle,cache_size,last_value from pg_sequences where schemaname=? and sequencename=?";

    /**
     * Relation inventory for getInformation and getInformationRows. TABLE_TYPE rewrites 'BASE
     * TABLE' to TABLE and 'SYSTEM VIEW' to VIEW and passes other values through. TABLE_ROWS is
     * pg_class.reltuples, the planner's row estimate. TABLE_CAPACITY is pg_total_relation_size,
     * which also counts indexes and TOAST data. Excluding every inhrelid found in pg_inherits
     * drops partitions and inheritance children, so only their parents are listed.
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

    private static final String QUERY_ALL_INFORMATION_LIST_ROWS_SQL = " SELECT t.OWNER AS TABLE_SCHEMA,t.TABLE_NAME AS TABLE_NAME,\n" +
            "    (SELECT c.TABLE_TYPE  FROM ALL_TAB_COMMENTS c WHERE c.OWNER=t.OWNER AND c.TABLE_NAME=t.TABLE_NAME) AS TABLE_TYPE,\n" +
            "    sum(t.NUM_ROWS) AS TABLE_ROWS,\n" +
            "    sum(us.bytes) AS TABLE_CAPACITY\n" +
            "FROM ALL_TABLES t \n" +
            "LEFT JOIN user_SEGMENTS us ON t.TABLE_NAME=us.SEGMENT_NAME  AND t.TABLESPACE_NAME=us.TABLESPACE_NAME \n" +
            "GROUP BY  t.OWNER,t.TABLE_NAME";

    /**
     * Takes two parameters, schema then table. queryTableMeta reads column 1 as the remarks and
     * column 2 as the table type.
     */
    private static final String QUERY_TABLE_METADATA_SQL = "SELECT `TABLE_COMMENT`,`TABLE_TYPE` FROM `information_schema`.`TABLES` WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` = ?";

    /**
     * Prefix only; getCount appends the quoted schema and table names.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    /**
     * information_schema.triggers has one row per triggering event, so a trigger fired on INSERT
     * and UPDATE comes back twice. queryTriggerList keeps every row.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT trigger_schema AS triggerSchema ,trigger_name as triggerName FROM information_schema.triggers; ";

    /**
     * Constraint rows for one table, with parameters schema then table and one row per constrained
     * column. The two UNNEST calls in one select list expand together, pairing the n-th local
     * column with the n-th referenced column. For constraints other than foreign keys, confkey is
     * null, so referencedColumnName is null. constraintType and the update and delete rules are
     * spelled out from their catalog letters. autoIncrement is 1 on primary key rows and 0
     * otherwise, and checkWhere is the full pg_get_constraintdef text. Example: FOREIGN KEY (a,b)
     * REFERENCES r(x,y) gives rows a→x and b→y.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO = "select info.* FROM( \n" +
            "                         select temp.constraintName, \n" +
            "                                temp.tableSchema as schemaName, \n" +
            "                                temp.referencedTableSchema, \n" +
            "                                temp.tableName, \n" +
            "                                temp.referencedTableName, \n" +
            "                                temp.constraintType, \n" +
            "                                temp.autoIncrement, \n" +
            "                                temp.updateRule, \n" +
            "                                temp.deleteRule, \n" +
            "                                sa.attname as columnName, \n" +
            "                                rsa.attname as referencedColumnName, \n" +
            "                                temp.checkWhere, \n" +
            "                                (select typname from sys_type st where st.oid=sa.atttypid )as dataType \n" +
            "                                from( \n" +
            "                                     select sco.conname as constraintName, \n" +
            "                                            sn.nspname as tableSchema, \n" +
            "                                            fsn.nspname as referencedTableSchema, \n" +
            "                                            sc.relname as tableName, \n" +
            "                                            fsc.relname as referencedTableName, \n" +
            "                                            CASE sco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' ELSE null END AS constraintType, \n" +
            "                                            IF(sco.contype='p',1,0) AS autoIncrement, \n" +
            "                                            CASE sco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
            "                                            CASE sco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
            "                                            sco.confmatchtype, \n" +
            "                                             pg_get_constraintdef(sco.oid) AS checkWhere, \n" +
            "                                            UNNEST(sco.conkey) AS attnum, \n" +
            "                                            UNNEST(sco.confkey) AS referencedattnum, \n" +
            "                                            sco.conrelid, \n" +
            "                                            sco.confrelid \n" +
            "                                            from sys_constraint sco \n" +
            "                                            left join sys_class sc on sco.conrelid = sc.oid \n" +
            "                                            left join sys_namespace sn on sc.relnamespace = sn.oid \n" +
            "                                            left join sys_class fsc on sco.confrelid = fsc.oid \n" +
            "                                            left join sys_namespace fsn on fsc.relnamespace = fsn.oid \n" +
            "                               )temp \n" +
            "                               left join sys_attribute sa on sa.attnum >0 and temp.conrelid=sa.attrelid and sa.attnum = temp.attnum \n" +
            "                               left join sys_attribute rsa on rsa.attnum >0 and temp.confrelid=rsa.attrelid and rsa.attnum =temp.referencedattnum \n" +
            "                         )info where info.schemaName= ? and info.tableName= ? ";


    // 查询视图DDL的SQL
    private static final String QUERY_VIEW_DDL_SQL = "SELECT \n" +
            "    'CREATE OR REPLACE VIEW ' || n.nspname || '.' || c.relname || ' AS' ||\n" +
            "    pg_get_viewdef(c.oid, true)  as table_ddl\n" +
            "FROM pg_class c\n" +
            "JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
            "WHERE c.relkind = 'v'\n" +
            "    AND n.nspname = ?\n" +
            "    AND c.relname = ?";

    // 查询序列DDL的SQL
    private static final String QUERY_SEQUENCE_DDL_SQL = "SELECT \n" +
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

    // 查询存储过程DDL的SQL
    private static final String QUERY_PROCEDURE_DDL_SQL = "SELECT \n" +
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

    // 查询触发器DDL的SQL
    private static final String QUERY_TRIGGER_DDL_SQL = " SELECT \n" +
            "      pg_get_triggerdef(t.oid)  AS table_ddl \n" +
            "   FROM \n" +
            "       pg_trigger t \n" +
            "   JOIN \n" +
            "       pg_class c ON t.tgrelid = c.oid \n" +
            "   JOIN \n" +
            "       pg_namespace n ON c.relnamespace = n.oid \n" +
            "   WHERE \n" +
            "       n.nspname = ?\n" +
            "   and t.tgname = ?";


    /**
     * Hands the factory provider to AbstractMetadataProvider; nothing else is set up here.
     */
    protected KingbaseCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Turns index-column rows into CREATE INDEX statements, one per index name. Any index whose
     * first row is flagged primary is skipped, so primary keys come only from the constraint path.
     * Rows within an index keep their list order. Statements are concatenated with no separator
     * and then formatted. Example: rows (idx_a,a) and (idx_a,b), not unique, type BTREE, on s.t
     * give CREATE INDEX "idx_a" on "s"."t" ("a","b") INDEXTYPE IS BTREE LOCAL;
     */
    private static String getIndexDdl(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        // Grouping goes into a HashMap, so when one list holds several indexes the order of their
        // statements is not fixed.
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            // The primary and unique flags are read from the first row only. In the index queries
            // here, all rows of one index come from the same pg_index row and carry the same
            // flags.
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
                // The index type is taken from the first row; both index queries in this class
                // always emit the literal 'BTREE'.
                retval.append(") INDEXTYPE IS ");
                retval.append(columns.get(0).getIndexType());
                retval.append(" LOCAL;");
                sb.append(retval);
            }
        }
        // All statements go through a single format call. When every index was primary, nothing
        // was appended, and callers test the result with ObjectUtil.isEmpty.
        return DDLFormatterUtils.format(sb.toString());

    }

    /**
     * Builds the ALTER TABLE text for a single constraint from its per-column rows. Every row must
     * belong to the same constraint and the list must be non-empty, because type, name, referenced
     * table and rules are all read from element 0. PRIMARY KEY, FOREIGN KEY and CHECK are handled.
     * Any other type, such as UNIQUE, appends nothing, and callers skip the empty result.
     */
    private static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        // The type text is compared with the enum nickname, so it must match the constraintType
        // spelling that the catalog query produces.
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\".").append("\"").append(table).append("\" " + "ADD PRIMARY KEY(");
            // A composite key lists every column in row order; the single-column branch below
            // closes the parenthesis itself.
            if (pojo.size() > 1) {
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
                }
                sb.append(")");
                // Columns whose getExtra flag is true get an identity clause, using their
                // autoIncrement value as the start and 1 as the step.
                List<ConstraintPojo> collect = pojo.stream().filter(ConstraintPojo::getExtra).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(collect)) {
                    // With several flagged columns, each becomes its own statement after a '; '
                    // separator, e.g. '; ALTER TABLE "s"."t" ALTER column "id" int4
                    // identity(1,1)'. With exactly one, the MODIFY clause is appended straight
                    // onto the ADD PRIMARY KEY statement.
                    if (collect.size() > 1) {
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append("; ALTER TABLE ").append("\"").append(schema).append("\".").append("\"").append(table).append("\"").append(" ALTER column ").append("\"").append(constraintPojo.getColumnName()).append("\" ").append(constraintPojo.getDataType()).append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    } else {
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append(" MODIFY ").append("\"").append(constraintPojo.getColumnName()).append("\" ").append(constraintPojo.getDataType()).append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    }
                }
            } else {
                // For a single-column key the loop runs once and closes the list, giving ALTER
                // TABLE "s"."t" ADD PRIMARY KEY("id").
                for (ConstraintPojo constraintPojo : pojo) {
                    sb.append("\"").append(constraintPojo.getColumnName()).append("\")");
                    // getExtra can be null on this path, so it is compared with null before being
                    // unboxed.
                    if (!Objects.equals(null, constraintPojo.getExtra()) && constraintPojo.getExtra()) {
                        sb.append(" MODIFY ").append("\"").append(constraintPojo.getColumnName()).append("\" ").append(constraintPojo.getDataType()).append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                    }
                }
            }
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // A foreign key keeps its own constraint name. Local columns are listed in row order
            // so they line up with the referenced columns listed below, which the query's UNNEST
            // pairing placed on the same rows.
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\".").append("\"").append(table).append("\"").append(" ADD CONSTRAINT ").append("\"").append(pojo.get(0).getConstraintName()).append("\"").append(" FOREIGN KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            // The referenced schema and table come from the first row; all rows of one foreign key
            // point at the same table.
            sb.append(") REFERENCES ").append("\"").append(pojo.get(0).getReferencedTableSchema()).append("\".").append("\"").append(pojo.get(0).getReferencedTableName()).append("\"").append(" (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
            }
            // The trailing space lets 'ON UPDATE' follow the closing parenthesis, and a null rule
            // leaves its clause out. Example: ... REFERENCES "s"."r" ("x") ON UPDATE NO ACTION ON
            // DELETE CASCADE;
            sb.append(")").append(" ");
            if (pojo.get(0).getUpdateRule() != null) {
                sb.append("ON UPDATE").append(" ").append(pojo.get(0).getUpdateRule());
            }
            if (pojo.get(0).getDeleteRule() != null) {
                sb.append(" ON DELETE").append(" ").append(pojo.get(0).getDeleteRule());
            }
            sb.append(";");
        } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
            // checkWhere is the full constraint definition, such as CHECK ((qty > 0)), placed
            // after ADD without a constraint name. A check over several columns yields several
            // rows carrying the same text, and only the first row's text is used.
            sb.append("ALTER TABLE ").append("\"").append(schema).append("\".").append("\"").append(table).append("\"").append(" ADD ").append(pojo.get(0).getCheckWhere()).append(";");

        }
        return DDLFormatterUtils.format(sb.toString());
    }


    /**
     * Wraps a name in double quotes and doubles any quote inside it, e.g. a"b becomes "a""b". A
     * null name throws NullPointerException from replace.
     */
    private static String addQuotation(String name) {
        return DOUBLE_QUOTE.concat(name.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE);
    }


    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        return Collections.emptyList();
    }

    /**
     * Runs SELECT version() and returns the first column of the first row, or null if no row comes
     * back. The result set is closed when try-with-resources closes the statement, and SQL errors
     * are rethrown unchecked.
     */
    @Override
    public String getDatabaseVersion(Connection connection) {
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

    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 8);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();

        try (PreparedStatement ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_TABLE_LIST_SQL)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String tableSchema = rs.getString("TABLE_SCHEMA");
                    String tableComment = rs.getString("TABLE_COMMENT");
                    // The first row seen for a schema creates its list, and later rows append to
                    // it.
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
     * Same schema-to-list grouping as queryTableList but over views. The statement and result set
     * are closed in finally through ConnectionUtils.close, even when the query fails.
     */
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_VIEW_LIST_SQL);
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

    @Override

    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        Map<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
            // A null or empty pojo list returns the empty, mutable HashMap created above.
            if (!CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return res;
            }
            return tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            com.pelvovex.service.watchDogs.common.util.ConnectionUtils.close(rs, ps);
        }
    }

    @Override

    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojoRows(rs);
            if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return tableCommentPojo.stream().filter(i -> BaseEnum.JobTmpType.TABLE.getNickName().equals(i.getTableType())).collect(Collectors.toMap(j -> j.getTableSchema() + j.getTableName(), Function.identity()));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            com.pelvovex.service.watchDogs.common.util.ConnectionUtils.close(rs, ps);
        }
        return Collections.emptyMap();
    }

    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        return null;
    }

    @Override
    public List<String> getSchemaNames(Connection connection) {
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT nspname AS SCHEMA_NAME FROM pg_namespace WHERE nspname NOT LIKE 'pg_%' AND nspname != 'information_schema'";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            // 设置查询的超时时间，单位为秒
            statement.setQueryTimeout(30);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String schemaName = resultSet.getString("SCHEMA_NAME");
                    schemaNames.add(schemaName);
                }
            } catch (SQLException e) {
                throw new RuntimeException("查询模式名出错", e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错", e);
        }

        return schemaNames;
    }

    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
        // Each type name is wrapped in single quotes, giving 'integer','bigint',... for the IN
        // list. These are constants, so only schema and table are bound as parameters.
        List<String> type = Arrays.asList("integer", "bigint", "smallint", "double precision", "numeric", "real").stream().map(s -> "'" + s + "'").collect(Collectors.toList());
        String inClause = String.join(",", type.stream().map(Object::toString).toArray(String[]::new));
        String souDDL = new StringBuffer("select COLUMN_NAME from ")
                .append("INFORMATION_SCHEMA.COLUMNS ")
                .append(" WHERE TABLE_SCHEMA = ?")
                .append(" AND TABLE_NAME = ?")
                .append(" AND DATA_TYPE IN ")
                .append("(")
                .append(inClause)
                .append(")")
                .append(";")
                .toString();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
        statement = connSrc.prepareStatement(souDDL);
        statement.setString(1, srcSchemaName);
        statement.setString(2, srcObjectName);
        statement.execute();
        res = statement.getResultSet();
        Map<String, String> map = new HashMap<>();
        while (res.next()) {
            map.put(res.getString("COLUMN_NAME").toUpperCase(), res.getString("COLUMN_NAME"));
        }
        statement.close();

        return map;
        } finally {
            ConnectionUtils.close(res, statement);
        }
    }

    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        return null;
    }

    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        String column = addQuotation(srcBasicsCoulmn);
        String ddl = new StringBuffer("select  ")
                .append("MAX(")
                .append(column)
                .append("),")
                .append("ROUND(AVG(")
                .append(column)
                .append("),2), ")
                .append("MIN(")
                .append(column)
                .append(") ")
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
            int columnCount = metaData.getColumnCount();
            while ((res.next())) {
                for (int i = 1; i <= columnCount; i++) {
                    BigDecimal value = res.getBigDecimal(i);
                    resultList.add(value == null ? null : value.setScale(2, RoundingMode.HALF_UP));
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
        return 0L;
    }

    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // One placeholder per name. They are bound below with schemas first and then tables, which
        // is their order in the WHERE clause.
        String queryTableSchema = shemaNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));
        String sql = " select info.* FROM( \n" +
                "   select temp.constraintName, \n" +
                "temp.tableSchema AS schemaName, \n" +
                "temp.referencedTableSchema, \n" +
                "                                temp.tableName, \n" +
                "                                temp.referencedTableName, \n" +
                "                                temp.constraintType, \n" +
                "                                temp.autoIncrement, \n" +
                "                                temp.updateRule, \n" +
                "                                temp.deleteRule, \n" +
                "                                sa.attname as columnName, \n" +
                "                                rsa.attname as referencedColumnName, \n" +
                "                                temp.checkWhere, \n" +
                "                                (select typname from sys_type st where st.oid=sa.atttypid )as dataType \n" +
                "                                from( \n" +
                "                                     select sco.conname as constraintName, \n" +
                "                                            sn.nspname as tableSchema, \n" +
                "                                            fsn.nspname as referencedTableSchema, \n" +
                "                                            sc.relname as tableName, \n" +
                "                                            fsc.relname as referencedTableName, \n" +
                "                                            CASE sco.contype WHEN 'p' THEN 'PRIMARY KEY' WHEN 'u' THEN 'UNIQUE' WHEN 'c' THEN 'CHECK' WHEN 'f' THEN 'FOREIGN KEY' ELSE null END AS constraintType, \n" +
                "                                            IF(sco.contype='p',1,0) AS autoIncrement, \n" +
                "                                            CASE sco.confupdtype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS updateRule, \n" +
                "                                            CASE sco.confdeltype WHEN 'a' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'c' THEN 'CASCADE' WHEN 'n' THEN 'SET NULL' WHEN 'd' THEN 'SET DEFAULT' ELSE null END AS deleteRule, \n" +
                "                                            sco.confmatchtype, \n" +
                "                                             pg_get_constraintdef(sco.oid) AS checkWhere, \n" +
                "                                            UNNEST(sco.conkey) AS attnum, \n" +
                "                                            UNNEST(sco.confkey) AS referencedattnum, \n" +
                "                                            sco.conrelid, \n" +
                "                                            sco.confrelid \n" +
                "                                            from sys_constraint sco \n" +
                "                                            left join sys_class sc on sco.conrelid = sc.oid \n" +
                "                                            left join sys_namespace sn on sc.relnamespace = sn.oid \n" +
                "                                            left join sys_class fsc on sco.confrelid = fsc.oid \n" +
                "                                            left join sys_namespace fsn on fsc.relnamespace = fsn.oid   \n" +
                "                               )temp \n" +
                "                               left join sys_attribute sa on sa.attnum >0 and temp.conrelid=sa.attrelid and sa.attnum = temp.attnum \n" +
                "                               left join sys_attribute rsa on rsa.attnum >0 and temp.confrelid=rsa.attrelid and rsa.attnum =temp.referencedattnum \n" +
                "                         )info where info.schemaName in(" + queryTableSchema + ") and info.tableName in (" + queryTableName + ")";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            int paramIndex = 1;
            for (String name : shemaNameList) {
                statement.setString(paramIndex++, name);
            }
            for (String name : tableNameList) {
                statement.setString(paramIndex++, name);
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // ConstraintPojo.getConstraintPojo maps the rows, with the 6 passed as it stands.
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 6);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                // Rows are grouped by schema, then table, then constraint name. Each final group
                // therefore holds the per-column rows of exactly one constraint, as
                // getDDLByConstraintInfo requires.
                Map<String, List<ConstraintPojo>> schemaMap = constraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getSchemaName));
                for (Map.Entry<String, List<ConstraintPojo>> schemaentry : schemaMap.entrySet()) {
                    String tableSchema = schemaentry.getKey();
                    Map<String, List<ConstraintPojo>> tablemap = schemaentry.getValue().stream().collect(Collectors.groupingBy(ConstraintPojo::getTableName, Collectors.toList()));
                    for (Map.Entry<String, List<ConstraintPojo>> tableentry : tablemap.entrySet()) {
                        String tableName = tableentry.getKey();
                        List<ConstraintPojo> constraintPojosList = tableentry.getValue();
                        Map<String, List<ConstraintPojo>> collect = constraintPojosList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName, Collectors.toList()));
                        for (Map.Entry<String, List<ConstraintPojo>> entry : collect.entrySet()) {
                            String constraintName = entry.getKey();
                            List<ConstraintPojo> value = entry.getValue();
                            String constraintType = value.get(0).getConstraintType();
                            // Resolves to the static three-argument builder, not the overload that
                            // takes a Connection.
                            String constraintDDl = this.getDDLByConstraintInfo(value, tableSchema, tableName);
                            // An empty DDL, as produced for types the builder does not handle,
                            // creates no job.
                            if (ObjectUtil.isEmpty(constraintDDl)) {
                                continue;
                            }
                            // Source and destination get the same constraint name, DDL and row
                            // JSON. Source schema and table are set, but destination schema and
                            // table are not.
                            HoJobTmp s = new HoJobTmp();
                            s.setSrcSchemaName(tableSchema);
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
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    @Override
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {

        return Collections.emptyList();
    }

    @Override
    public Object checkPermission(Connection connection, Integer type) {

        return new BaseUserPermission();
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
        String ddl = "";
        BaseEnum.JobTmpType typeEnum = BaseEnum.JobTmpType.getEnumByCode(type);
        if (Objects.isNull(typeEnum)) {
            return ddl;
        }
        switch (typeEnum) {
            case TABLE:
                ddl = QUERY_TABLE_DDL_SQL;
                break;
            case VIEW:
                ddl = QUERY_VIEW_DDL_SQL;
                break;
            case SEQUENCE:
                ddl = QUERY_SEQUENCE_DDL_SQL;
                break;
            case PROCEDURE:
                ddl = QUERY_PROCEDURE_DDL_SQL;
                break;
            case FLIP_FLOP:
                ddl = QUERY_TRIGGER_DDL_SQL;
                break;
            default:
                ddl = QUERY_TABLE_DDL_SQL;
                break;
        }
        try (
                PreparedStatement statement = conn.prepareStatement(ddl);) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            try (ResultSet rs = statement.executeQuery();) {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return "";
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            List<Map<String, Object>> list = new ArrayList<>();
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            if (type == 1) {
                return list;
            }
            ResultSetMetaData md = resultSet.getMetaData();
            int count = md.getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>(count);
                for (int i = 1; i <= count; i++) {
                    String colName = md.getColumnLabel(i).toLowerCase();
                    Object value = null;
                    // 根据字段类型处理值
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
                list.add(row);
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql) {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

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

    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO);) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 6);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                Map<String, List<ConstraintPojo>> collect = constraintList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
                for (Map.Entry<String, List<ConstraintPojo>> entry : collect.entrySet()) {
                    String constraintName = entry.getKey();
                    List<ConstraintPojo> value = entry.getValue();
                    String constraintType = value.get(0).getConstraintType();
                    String constraintDDl = this.getDDLByConstraintInfo(value, tableSchema, tableName);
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }


    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_PROCESS_LIST_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                String processName = rs.getString("routine_name");
                String processSchema = rs.getString("routine_schema");
                ProcessCommentPojo p = new ProcessCommentPojo();
                p.setProcessName(processName);
                if (res.containsKey(processSchema)) {
                    List<ProcessCommentPojo> pojos = res.get(processSchema);
                    if (pojos.stream().map(ProcessCommentPojo::getProcessName).collect(Collectors.toList()).contains(processName)) {
                        continue;
                    }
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
        HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_SEQUENCE_LIST_SQL);
            ps.setFetchSize(100);

            rs = ps.executeQuery();

            while (rs.next()) {
                String sequenceSchema = rs.getString("sequence_schema");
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


    @Override
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {

        HashMap<String, List<TriggerCommentPojo>> res = new HashMap<>();


        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(KingbaseCommonMetadataQueryProvider.QUERY_ALL_TRIGGER_LIST_SQL);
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

    @Override
    public List<String> queryTableList(Connection connection, String schemaName) {
        return Collections.emptyList();
    }

    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        return Collections.emptyList();
    }


    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        String querySql = "select schemaname as tableSchema, viewname as tableName, definition as viewDefinition from pg_views\n" +
                "WHERE schemaname = ? \n" +
                "    AND viewname =?;";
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

    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        ProcessPojo pojo = null;
        String textSql = "select routine_schema,routine_name,routine_definition FROM information_schema.routines WHERE routine_type = 'PROCEDURE' and routine_schema=? and routine_name=?;";

        try (PreparedStatement statement = conn.prepareStatement(textSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                pojo = ProcessPojo.getProcessDefinition(resultSet, 7);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String paramSql = "SELECT ir.routine_catalog,ir.routine_schema,ir.routine_name,ip.parameter_mode,ip.parameter_name,ip.data_type FROM information_schema.parameters ip left join information_schema.routines ir on ir.specific_name = ip.specific_name WHERE ir.routine_schema=? and ir.routine_name = ? ORDER BY ordinal_position;";
        try (PreparedStatement statement = conn.prepareStatement(paramSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            ProcessPojo.getParamDefinition(pojo, resultSet, 7);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return pojo;
    }


    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(QUERY_SEQUENCE);
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return SequencePojo.getSequencePojo(rs, 7);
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

    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        return new SchemaCheckData();
    }

    @Override
    public void schemaCreate(Connection connection, String schemaName) {

    }


    /**
     * Reads the columns of every index on the named tables in one schema and returns one HoJobTmp
     * per non-primary index, typed UNIQUE_INDEXES or INDEXES. The index type is always the literal
     * BTREE, and rows are sorted by key position, so columns come out in index key order. Index keys
     * that are expressions have no matching attribute and add no row. tableNames must be
     * non-empty; otherwise the IN list is empty.
     */
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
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
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        // Example: two tables give 'in (?, ?) ORDER BY ...', with the schema bound at 1 and the
        // tables at 2 and 3.
        querySql = querySql + inClause.toString() + ") ORDER BY n.nspname,t.relname,c.relname,array_position(i.indkey::int2[], a.attnum)";
        // assemble DDL
        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            // The schema takes parameter 1, so table i is bound at i + 2.
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> list = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
            // Rows are split per table and then per index, so each builder call sees the rows of a
            // single index.
            Map<String, List<ColumnIndexPojo>> groupedByTableName = list.stream()
                    .collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
                String tableName = entry.getKey();
                List<ColumnIndexPojo> columns = entry.getValue();
                Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream()
                        .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));

                for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                    List<ColumnIndexPojo> value = stringListEntry.getValue();
                    // The index's unique flag picks the job type. Primary key indexes are unique
                    // too, but they produce no DDL and are skipped just below.
                    boolean isUnique = value.get(0).getIsUnique();
                    String index = this.getIndexDdl(value, schema, tableName);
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream()
                .map(name -> "?")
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
                "   AND n.nspname in(" + queryTableSchema + ") AND t.relname in (" + queryTableName + ")";

        querySql = querySql + " ORDER BY n.nspname,t.relname,c.relname,array_position(i.indkey::int2[], a.attnum)";
        // assemble DDL
        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            // Placeholders are bound in SQL order: schemas first, then tables.
            int paramIndex = 1;
            for (String name : shemaNameList) {
                statement.setString(paramIndex++, name);
            }
            for (String name : tableNameList) {
                statement.setString(paramIndex++, name);
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> list = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
            // Grouping by schema, then table, then index name keeps same-named tables in different
            // schemas apart.
            Map<String, List<ColumnIndexPojo>> schemamap = list.stream()
                    .collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> schemaentry : schemamap.entrySet()) {
                String tableSchema = schemaentry.getKey();
                Map<String, List<ColumnIndexPojo>> tablemap = schemaentry.getValue().stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
                for (Map.Entry<String, List<ColumnIndexPojo>> tableentry : tablemap.entrySet()) {
                    String tableName = tableentry.getKey();
                    List<ColumnIndexPojo> columns = tableentry.getValue();
                    Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream()
                            .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                    for (Map.Entry<String, List<ColumnIndexPojo>> indexEntry : groupedByIndexName.entrySet()) {
                        List<ColumnIndexPojo> value = indexEntry.getValue();
                        boolean isUnique = value.get(0).getIsUnique();
                        String index = this.getIndexDdl(value, tableSchema, tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setSrcSchemaName(tableSchema);
                        s.setSrcObjectName(tableName);
                        s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        List<TablePartitionPojo> partitionList = new ArrayList<>();

        long parentOid = 0;
        String parentOidSql = "SELECT pc.oid FROM pg_class pc JOIN pg_namespace pn " +
                "ON pc.relnamespace = pn.oid where pn.nspname = ? and relname = ?;";
        // 获取父表ID
        try (PreparedStatement statement = conn.prepareStatement(parentOidSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet rs = statement.executeQuery();
            // pg_class allows one relation per name and namespace, so at most one row comes back
            // here.
            while (rs.next()) {
                parentOid = rs.getLong("oid");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // A table that was not found leaves parentOid at 0, which no relation has, and yields an
        // empty list.
        if (parentOid == 0) {
            return jobTmpList;
        }
        // Lists the parent's direct children by name. The join requires child and parent to share
        // the schema, so partitions placed in another schema are not found.
        String partitionSql = "SELECT c.oid,c.relname " +
                "FROM pg_class c " +
                "JOIN pg_inherits i ON c.oid = i.inhrelid " +
                "JOIN pg_class p ON i.inhparent = p.oid " +
                "JOIN pg_namespace n ON c.relnamespace = n.oid and p.relnamespace = n.oid " +
                "WHERE n.nspname = ? " +
                "AND p.relname = ?;";

        try (PreparedStatement statement = conn.prepareStatement(partitionSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet partitionRS = statement.executeQuery();
            while (partitionRS.next()) {

                long oid = partitionRS.getLong("oid");
                String name = partitionRS.getString("relname");

                // The list collected so far is passed in so getPartitionInfo can drop a bound
                // already used by a collected sub-partition. A null result means the partition was
                // dropped.
                TablePartitionPojo mainPartitionInfo = getPartitionInfo(conn, partitionList, srcSchemaName, srcObjectName, parentOid, oid, name, false);
                if (mainPartitionInfo != null) {
                    partitionList.add(mainPartitionInfo);
                }
                // 获取子分区
                String subPartitionSql = "SELECT c.oid,c.relname " +
                        "FROM pg_class c " +
                        "JOIN pg_inherits i ON c.oid = i.inhrelid " +
                        "JOIN pg_class p ON i.inhparent = p.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid and p.relnamespace = n.oid " +
                        "WHERE n.nspname = ? " +
                        "AND p.oid = ?;";
                // Children of this partition become sub-partitions, and the partition's oid is
                // passed as their parent, so their method and key come from the partition's own
                // partitioning.
                try (PreparedStatement subStatement = conn.prepareStatement(subPartitionSql)) {
                    subStatement.setString(1, srcSchemaName);
                    subStatement.setLong(2, oid);
                    subStatement.setQueryTimeout(30);
                    ResultSet subPartitionRS = subStatement.executeQuery();
                    while (subPartitionRS.next()) {
                        long subOid = subPartitionRS.getLong("oid");
                        String subName = subPartitionRS.getString("relname");

                        TablePartitionPojo partitionInfo = getPartitionInfo(conn, partitionList, srcSchemaName, srcObjectName, oid, subOid, subName, true);
                        if (partitionInfo != null) {
                            partitionList.add(partitionInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one raised inside getPartitionInfo, is printed and rethrown
            // unchecked.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // If nothing was collected, or every entry was dropped, the list comes back empty.
        if (CollectionUtil.isEmpty(partitionList)) {
            return jobTmpList;
        }

        partitionList.forEach(partition -> {
            HoJobTmp jobTmp = new HoJobTmp();
            jobTmp.setType(BaseEnum.JobTmpType.PARTITION.getCode());
            // Sub-partitions override the type set just above.
            if (partition.getSubPartition()) {
                jobTmp.setType(BaseEnum.JobTmpType.SUBPARTITION.getCode());
            }
            jobTmp.setSrcSchemaName(srcSchemaName);
            jobTmp.setSrcObjectName(srcObjectName);
            // Source and destination share schema, table and partition names. No DDL is set, so
            // the pojo JSON is the only description the job carries.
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
     * Fills a TablePartitionPojo for one partition, reading the strategy and key columns from
     * parentOid and the bound from oid. It returns null when a non-DEFAULT RANGE bound has no TO part, or when
     * the bound text equals the description of a sub-partition already collected; the caller then
     * drops the entry.
     */
    private TablePartitionPojo getPartitionInfo(Connection conn, List<TablePartitionPojo> partitionList, String shema, String tableName, long parentOid, long oid, String name, Boolean isSub) throws SQLException {
        List<String> tmpList = Lists.newArrayList();
        // Only descriptions of entries flagged as sub-partitions are compared.
        if (!CollectionUtils.isEmpty(partitionList)) {
            tmpList = partitionList.stream()
                    .filter(TablePartitionPojo::getSubPartition)
                    .map(TablePartitionPojo::getPartitionDescription)
                    .collect(Collectors.toList());
        }
        TablePartitionPojo tablePartitionPojo = new TablePartitionPojo();
        tablePartitionPojo.setSubPartition(isSub);
        tablePartitionPojo.setTableSchema(shema);
        tablePartitionPojo.setTableName(tableName);
        tablePartitionPojo.setPartitionName(name);
        // 获取分区方式
        String methodSql = "SELECT CASE WHEN ppp.partstrat = 'h' THEN 'HASH' WHEN ppp.partstrat = 'r' THEN 'RANGE' WHEN " +
                "ppp.partstrat = 'l' THEN 'LIST' ELSE 'Unknown'  END AS partition_method FROM pg_class JOIN " +
                "pg_catalog.pg_partitioned_table ppp on ppp.partrelid = oid WHERE oid = ?;";
        // pg_partitioned_table has a row only when parentOid is itself partitioned. Its strategy
        // letter h, r or l becomes HASH, RANGE or LIST, and any other letter becomes Unknown. With
        // no row the method stays null, and the RANGE handling below is not applied.
        try (PreparedStatement st = conn.prepareStatement(methodSql)) {
            st.setLong(1, parentOid);
            st.setQueryTimeout(30);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                tablePartitionPojo.setPartitionMethod(rs.getString("partition_method"));
            }
        }

        // 获取分区描述
        String descriptionSql = "SELECT pg_get_expr(relpartbound, oid) FROM pg_class WHERE oid = ?;";
        // Reads relpartbound as text, e.g. FOR VALUES FROM (1) TO (100). The text after the word
        // VALUES is kept and trimmed, giving FROM (1) TO (100), or IN (1, 2) for a list partition.
        try (PreparedStatement st1 = conn.prepareStatement(descriptionSql)) {
            st1.setLong(1, oid);
            st1.setQueryTimeout(30);
            ResultSet rs = st1.executeQuery();
            while (rs.next()) {
                String description = rs.getString("pg_get_expr");
                if (StringUtils.isNotBlank(description)) {
                    // default 分区描述为 DEFAULT ; list & range 截取 values 之后的值，并替换 maxvalue
                    description = description.contains("VALUES") ? description.substring(description.indexOf("VALUES") + 6).trim() : description.trim();
                    // Non-RANGE bounds are stored as that trimmed text.
                    String result = description;
                    if ("RANGE".equals(tablePartitionPojo.getPartitionMethod()) && !"DEFAULT".equals(description)) {
                        // For RANGE, the upper bound is kept. Splitting FROM (1) TO (100) at TO
                        // gives ' (100)', and the text between the first '(' and the last ')' is
                        // 100. split takes a regular expression, here the plain letters TO.
                        String[] split = description.split("TO");
                        if (split.length <= 1) {
                            return null;
                        }
                        String value = split[1].trim();
                        result = value.substring(value.indexOf("(") + 1, value.lastIndexOf(")"));
                        // MAXVALUE in any letter case becomes MAXVALUES, e.g. FROM (100) TO
                        // (MAXVALUE) stores MAXVALUES.
                        if (result.equalsIgnoreCase(PARTITION_MAX_VALUE_KB)) {
                            result = PARTITION_MAX_VALUE_XUGU;
                        }
                    }
                    // A bound equal to one already recorded for a sub-partition drops this entry.
                    if (tmpList.contains(result)) {
                        return null;
                    }
                    tablePartitionPojo.setPartitionDescription(result);
                }
            }
        }
        // 获取分区键
        String columnSql = "SELECT a.attname AS column_name, a.attnum AS column_num FROM pg_catalog.pg_attribute a " +
                "JOIN pg_catalog.pg_class c ON a.attrelid = c.oid JOIN pg_catalog.pg_partitioned_table ppt ON " +
                "ppt.partrelid = c.oid and a.attnum = ANY(ppt.partattrs) WHERE c.oid = ? AND a.attnum > 0;";
        // Key columns come from the partitioned table parentOid. attnum > 0 leaves out expression
        // keys, and the names are joined with commas, e.g. region,year.
        try (PreparedStatement st2 = conn.prepareStatement(columnSql)) {
            st2.setLong(1, parentOid);
            st2.setQueryTimeout(30);
            ResultSet rs = st2.executeQuery();
            List<String> columnList = new ArrayList<>();
            while (rs.next()) {
                columnList.add(rs.getString("column_name"));
            }
            tablePartitionPojo.setPartitionExpression(String.join(",", columnList));
        }

        return tablePartitionPojo;
    }

    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String schema, String tableName) {
        return this.getIndexDdl(columnIndexPojos, schema, tableName);
    }

    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        return this.getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            // Sequence jobs are keyed by source schema plus source name with no separator, e.g.
            // public + order_seq gives publicorder_seq. toMap throws IllegalStateException on
            // duplicate keys.
            seqMap = seqs.stream().collect(Collectors.toMap(i -> i.getSrcSchemaName() + i.getSrcObjectName(), Function.identity()));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        sb.append(String.format(" \"%s\".\"%s\" ", schema, table));
        sb.append("(");
        // retval collects the column list. The first column is preceded by a space and each later
        // one by ', ', so columns keep the input list order.
        String retval = "";
        Map<String, String> checkResult = new HashMap<>();
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            // isAddMarks marks types whose default must be single-quoted. It is reset for every
            // column and consulted only when the pojo's own getAddMarks is not true.
            boolean isAddMarks = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            if (i > 0) {
                retval += ", ";
            } else {
                retval += " ";
            }
            retval += " \"" + c.getColumnName() + "\"  ";
            String columnDataType = "";
            // Array columns are rendered by getArrayType, which also records their target type.
            // The boolean passed there is copied, so isAddMarks stays false for arrays.
            if (c.getDataType().equals("array")) {
                retval = getArrayType(c, retval, columnDataType, isAddMarks);
            } else {
                switch (c.getDataType()) {
                    // Character, interval-text and user-defined types all become varchar, with a
                    // length only when a maximum length is known. text has none, so it becomes
                    // plain varchar.
                    case "varchar2":
                    case "varchar":
                    case "nvarchar2":
                    case "yminterval":
                    case "dsinterval":
                    case "user-defined":
                    case "text":
                        retval += "varchar";
                        columnDataType = "varchar";
                        if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                            retval += "(" + c.getCharacterMaximumLength() + ")";
                        }
                        break;
                    // Binary types become binary with no length.
                    case "varbinary":
                    case "binary":
                    case "raw":
                        retval += "binary";
                        columnDataType = "binary";
                        break;
                    case "datetime":
                        retval += "datetime";
                        columnDataType = "datetime";
                        isAddMarks = true;
                        break;
                    case "clob":
                    case "nclob":
                    case "tinytext":
                    case "mediumtext":
                    case "longtext":
                        retval += "clob";
                        columnDataType = "clob";
                        isAddMarks = true;
                        break;
                    case "tinyint":
                        retval += "tinyint";
                        columnDataType = "tinyint";
                        break;
                    // byte, boolean and int1 all map to boolean and are marked for quoted
                    // defaults.
                    case "byte":
                    case "boolean":
                    case "int1":
                        retval += "boolean";
                        columnDataType = "boolean";
                        isAddMarks = true;
                        break;
                    case "blob":
                    case "image":
                    case "bfile":
                    case "bytea":
                        retval += "blob";
                        columnDataType = "blob";
                        isAddMarks = true;
                        break;
                    case "timestamp":
                    case "timestamp without time zone":
                        retval += "timestamp";
                        columnDataType = "timestamp";
                        isAddMarks = true;
                        break;
                    case "time with time zone":
                    case "time without time zone":
                    case "time":
                        retval += "time";
                        columnDataType = "time";
                        isAddMarks = true;
                        break;
                    case "json":
                    case "jsonb":
                        retval += "json";
                        columnDataType = "json";
                        isAddMarks = true;
                        break;
                    // year and int2 map to smallint.
                    case "smallint":
                    case "year":
                    case "int2":
                        retval += "smallint";
                        columnDataType = "smallint";
                        break;
                    // Serial types map to plain int; their nextval defaults are handled in the
                    // default section below.
                    case "int":
                    case "integer":
                    case "smallserial":
                    case "serial":
                    case "bigserial":
                    case "middleint":
                    case "mediumint":
                    case "int3":
                    case "int4":
                        retval += "int";
                        columnDataType = "int";
                        break;
                    case "float":
                    case "real":
                    case "float4":
                        retval += "float";
                        columnDataType = "float";
                        break;
                    case "double":
                    case "double precision":
                    case "float8":
                        retval += "double";
                        columnDataType = "double";
                        break;
                    // Numeric types get an explicit precision and scale. No precision gives
                    // numeric(38,0), and a precision of 38 or more is capped at 38. Example:
                    // precision 50 with scale 4 gives numeric(38,4), and precision 10 with scale 2
                    // gives numeric(10,2). The precision text must parse as an integer for
                    // Integer.valueOf.
                    case "decimal":
                    case "dec":
                    case "numeric":
                    case "number":
                    case "fixed":
                        retval += "numeric";
                        columnDataType = "numeric";
                        retval += "(";
                        if (c.getNumericPrecision() == null) {
                            retval += "38,0)";
                        } else {
                            if (Integer.valueOf(c.getNumericPrecision()) >= 38) {
                                retval += "38";
                            } else {
                                retval += c.getNumericPrecision();
                            }
                            retval += "," + c.getNumericScale() + ")";
                        }
                        break;
                    // The interval type text is lower-cased and appended directly after 'interval
                    // second' with no space. Without it, the type is plain 'interval second'.
                    case "interval":
                    case "pg_catalog.interval":
                        if (StringUtils.isNotBlank(c.getIntervalType())) {
                            retval += "interval second" + c.getIntervalType().toLowerCase();
                            columnDataType = "interval second" + c.getIntervalType().toLowerCase();
                        } else {
                            retval += "interval second";
                            columnDataType = "interval second";
                        }
                        break;
                    case "date":
                        retval += "date";
                        columnDataType = "date";
                        isAddMarks = true;
                        break;
                    // Fixed-length character types always get the maximum length in parentheses,
                    // e.g. char(10).
                    case "character":
                    case "char":
                    case "nchar":
                    case "bpchar":
                        retval += "char";
                        columnDataType = "char";
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                        break;
                    // A one-wide bit becomes boolean. Wider bit types keep their width, taken from
                    // numeric precision or, when that is null, from the character length, e.g.
                    // bit(8).
                    case "bit":
                        if ("1".equals(c.getNumericPrecision()) || "1".equals(c.getCharacterMaximumLength())) {
                            retval += "boolean";
                            columnDataType = "boolean";
                        } else {
                            retval += "bit";
                            if (c.getNumericPrecision() == null) {
                                retval += "(" + c.getCharacterMaximumLength() + ")";
                            } else {
                                retval += "(" + c.getNumericPrecision() + ")";
                            }
                            columnDataType = "bit";
                        }
                        break;
                    case "bigint":
                    case "int8":
                        retval += "bigint";
                        columnDataType = "bigint";
                        break;
                    case "oid":
                    case "xid":
                        /**
                         * 忽略 kingbase oid 和xid 的特性
                         */
                        retval += "bigint";
                        columnDataType = "bigint";
                        // oid and xid become bigint, and a check that the value is at least zero
                        // is recorded under the column name and appended after the column list.
                        checkResult.put(c.getColumnName(), ">=0");
                        break;
                    // Both zoned timestamp spellings map to timestamp with time zone.
                    case "timestamp with time zone":
                    case "timestamp with local time zone":
                        retval += "timestamp with time zone";
                        columnDataType = "timestamp with time zone";
                        break;

                    case "datetime with time zone":
                        retval += "datetime with time zone";
                        columnDataType = "datetime with time zone";
                        break;


                    // Geometric types pass through under the same name.
                    case "point":
                        retval += "point";
                        columnDataType = "point";
                        break;
                    case "line":
                        retval += "line";
                        columnDataType = "line";
                        break;
                    case "lseg":
                        retval += "lseg";
                        columnDataType = "lseg";
                        break;
                    case "box":
                        retval += "box";
                        columnDataType = "box";
                        break;
                    case "path":
                        retval += "path";
                        columnDataType = "path";
                        break;

                    case "polygon":
                        retval += "polygon";
                        columnDataType = "polygon";
                        break;
                    case "circle":
                        retval += "circle";
                        columnDataType = "circle";
                        break;
                    // money is written as varchar with no length.
                    case "money":
                        retval += "varchar";
                        columnDataType = "varchar";
                        break;
                    // Range and multirange types are written under their source name and record an
                    // empty target type.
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
                        retval += c.getDataType();

                        break;

                    // Unlisted types are also copied by name and record an empty target type.
                    default:
                        retval += c.getDataType();
                        break;
                }
                // Records the mapped type on the pojo; for the pass-through cases this is an empty
                // string.
                c.setDestDataType(columnDataType);
            }
            // Only the exact text NO adds not null. Any other value, including null, leaves the
            // column nullable.
            if ("NO".equals(c.getIsNullable())) {
                retval += " not null";
            }
            // Defaults are processed unless they are blank or equal to a pair of typographic
            // quotes.
            if (StringUtils.isNotBlank(c.getColumnDefault()) && !"‘’".equals(c.getColumnDefault())) {
                // Strips the first cast but keeps a following closing parenthesis and whatever
                // follows it. 'abc'::character varying becomes 'abc', and nextval('s.q'::regclass)
                // becomes nextval('s.q'). The stripped value is written back onto the pojo.
                c.setColumnDefault(c.getColumnDefault().replaceFirst("::[^)]*(\\).*)?", "$1"));
                // A pojo already flagged for quoting always gets its default wrapped in single
                // quotes, whatever its type.
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval += " default '" + c.getColumnDefault() + "' ";
                } else {
                    // Known function and keyword defaults are never quoted, even on quoting types.
                    // For example, a timestamp default of now() is written as default now().
                    if ("CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_TIMESTAMP()".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_DATE()".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_TIME".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_TIME()".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_DATETIME()".equalsIgnoreCase(c.getColumnDefault())
                            || "NULL".equalsIgnoreCase(c.getColumnDefault())
                            || "SYSDATE".equalsIgnoreCase(c.getColumnDefault())
                            || "NOW()".equalsIgnoreCase(c.getColumnDefault())
                    ) {
                        isAddMarks = false;
                    }
                    // Quoting types get their default in single quotes, e.g. a boolean default
                    // true gives default 'true'.
                    if (isAddMarks) {
                        retval += " default '" + c.getColumnDefault() + "' ";
                    } else {
                        // Any default that mentions SYSDATE, in any letter case, becomes
                        // CURRENT_TIMESTAMP.
                        if (c.getColumnDefault().toUpperCase().contains("SYSDATE")) {
                            retval += " default CURRENT_TIMESTAMP";
                        } else {
                            // A nextval default is pointed at the target sequence. The text
                            // between the first and last single quote is the sequence name, split
                            // on dots. A bare name is looked up under public and a qualified one
                            // under its first two parts. Example: nextval('app.order_seq') looks
                            // up apporder_seq and writes default "destSchema"."destName".NEXTVAL.
                            // If the lookup finds nothing, no default is written.
                            if (c.getColumnDefault().contains("nextval('")) {
                                String KBSeqName = c.getColumnDefault().substring(c.getColumnDefault().indexOf("\'") + 1, c.getColumnDefault().lastIndexOf("\'"));
                                String[] split = KBSeqName.split("\\.");
                                if (split.length == 1) {
                                    HoJobTmp hoJobTmp = seqMap.get("public" + split[0]);
                                    if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                                        retval += " default \"" + hoJobTmp.getDestSchemaName() + "\"." + "\"" + hoJobTmp.getDestObjectName() + "\"" + ".NEXTVAL";
                                    }
                                }
                                if (split.length > 1) {
                                    HoJobTmp hoJobTmp = seqMap.get(split[0] + split[1]);
                                    if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                                        retval += " default \"" + hoJobTmp.getDestSchemaName() + "\"." + "\"" + hoJobTmp.getDestObjectName() + "\"" + ".NEXTVAL";
                                    }
                                }
                            } else {
                                // Any other default, such as 0, is copied unquoted.
                                retval += " default " + c.getColumnDefault();
                            }
                        }
                    }
                }
            } else if (StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())) {
                // A column without a default that names its sequence schema and sequence name is
                // matched to a target sequence by the same key.
                HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
                if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                    retval += " default \"" + hoJobTmp.getDestSchemaName() + "\"." + "\"" + hoJobTmp.getDestObjectName() + "\"" + ".NEXTVAL";
                }
            }
            // The column comment is added in single quotes after the column.
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                retval += " comment '" + c.getColumnComment().replace("'", "''") + "'";
            }
        }
        sb.append(retval);

        // Formatting runs before the CHECK clauses and the closing ');' are added, so those parts
        // are appended to the formatted text as they are.
        String format = DDLFormatterUtils.format(sb.toString());
        if (checkResult.size() > 0) {
            for (Map.Entry<String, String> entry : checkResult.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Each check becomes ',\n CHECK ("ref">=0)' for an oid or xid column named ref.
                format = format + "," + "\n CHECK (\"" + key + "\"" + value + ")";
            }
        }

        format += ");";
        return format;
    }

    /**
     * Renders an array column by mapping the element type from getArrayType much as in the scalar
     * cases. The type is followed by [] for dimension 0 or 1, or [][] for dimension 2, and
     * appended to retval, which is returned. The target type is recorded on the pojo with
     * setDestDataType. columnDataType and isNum are local copies, so changing them does not reach
     * the caller. Examples: int4 with dimension 1 gives int[], and varchar of length 20 with
     * dimension 2 gives varchar[][](20), with the suffix before the length.
     */
    public String getArrayType(ColumnMetaDataPojo c, String retval, String columnDataType, boolean isNum) {
        String replaceType = c.getArrayType();
        String arraySuffix = null;
        if (c.getArrayDimension() == 1 || c.getArrayDimension() == 0) {
            arraySuffix = "[]";
        } else if (c.getArrayDimension() == 2) {
            arraySuffix = "[][]";
        }
        // A switch on a String throws NullPointerException when getArrayType returns null, so the
        // element type must be set.
        switch (replaceType) {
            case "char":
            case "character":
                retval += "char" + arraySuffix;
                columnDataType = "char" + arraySuffix;
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval += "(" + c.getCharacterMaximumLength() + ")";
                }

                break;
            case "json":
            case "jsonb":
                retval += "json" + arraySuffix;
                columnDataType = "json" + arraySuffix;
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval += "(" + c.getCharacterMaximumLength() + ")";
                }
                break;
            case "xml":
            case "varchar":
            case "character varying":
            case "jsonpath":
                retval += "varchar" + arraySuffix;
                columnDataType = "varchar" + arraySuffix;
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval += "(" + c.getCharacterMaximumLength() + ")";
                }
                break;
            case "smallint":
                retval += "smallint" + arraySuffix;
                columnDataType = "smallint" + arraySuffix;
                isNum = true;
                break;

            case "int":
            case "int2":
            case "int4":
            case "integer":
                retval += "int" + arraySuffix;
                // columnDataType arrives as the caller's empty string, so += yields the same int[]
                // text as the other cases.
                columnDataType += ("int" + arraySuffix);
                isNum = true;
                break;

            case "bigint":
                retval += "bigint" + arraySuffix;
                columnDataType = "bigint" + arraySuffix;
                isNum = true;
                break;


            case "float":
            case "float4":
            case "float8":
            case "real":
                retval += "float" + arraySuffix;
                columnDataType = "float" + arraySuffix;
                isNum = true;
                break;
            case "double":
            case "double precision":
                retval += "double" + arraySuffix;
                columnDataType = "double" + arraySuffix;
                isNum = true;
                break;
            // money arrays become numeric. Precision and scale are added only when a precision is
            // given, capped at 38 as in the scalar case, e.g. numeric[](10,2).
            case "numeric":
            case "money":
                retval += "numeric" + arraySuffix;
                columnDataType = "numeric" + arraySuffix;
                if (StringUtils.isNotBlank(c.getNumericPrecision())) {
                    retval += "(";
                    if (Integer.parseInt(c.getNumericPrecision()) >= 38) {
                        retval += "38";
                    } else {
                        retval += (c.getNumericPrecision());
                    }
                    retval += ("," + c.getNumericScale() + ")");
                }
                isNum = true;
                break;
            case "date":
                retval += "date" + arraySuffix;
                columnDataType = "date" + arraySuffix;
                break;

            case "time":
            case "time without time zone":
                retval += "time" + arraySuffix;
                columnDataType = "time" + arraySuffix;

                break;

            case "timestamp":
            case "timestamp without time zone":

                retval += "timestamp" + arraySuffix;
                columnDataType = "timestamp" + arraySuffix;
                break;

            // Zoned time and timestamp arrays get no [] suffix, and both zoned timestamp spellings
            // map to datetime with time zone.
            case "time with time zone":
                retval += "time with time zone";
                columnDataType = "time with time zone";
                break;
            case "datetime with time zone":
            case "timestamp with time zone":
                retval += "datetime with time zone";
                columnDataType = "datetime with time zone";
                break;

            case "clob":
            case "text":
                retval += "clob" + arraySuffix;
                columnDataType = "clob" + arraySuffix;
                break;

            case "binary":
            case "bytea":
                retval += "binary" + arraySuffix;
                columnDataType = "binary" + arraySuffix;
                break;


            case "boolean":
                retval += "boolean" + arraySuffix;
                columnDataType = "boolean" + arraySuffix;
                break;


            case "guid":
            case "uuid":
                retval += "guid" + arraySuffix;
                columnDataType = "guid" + arraySuffix;
                break;

            // interval arrays take the interval type text after a space and get no [] suffix.
            case "interval":
                if (StringUtils.isNotBlank(c.getIntervalType())) {
                    retval += "interval " + c.getIntervalType().toLowerCase();
                    columnDataType = "interval " + c.getIntervalType().toLowerCase();

                } else {
                    retval += "interval";
                    columnDataType = "interval";
                }
                break;

            case "geometry":
                retval += "geometry" + arraySuffix;
                columnDataType = "geometry" + arraySuffix;
                // Precision and scale are appended unless the precision is exactly GEOMETRY; the
                // geography case below compares against Geometry instead.
                if (!"GEOMETRY".equals(c.getNumericPrecision())) {
                    retval += "(";
                    retval += c.getNumericPrecision();
                    retval += ("," + c.getNumericScale() + ")");
                }
                break;

            case "geography":
                retval += "geography" + arraySuffix;
                columnDataType = "geography" + arraySuffix;
                if (!"Geometry".equals(c.getNumericPrecision())) {
                    retval += "(";
                    retval += c.getNumericPrecision();
                    retval += ("," + c.getNumericScale() + ")");
                }
                break;

            case "bit":
                // Follows the same one-wide rule as the scalar bit case, but the suffix comes
                // after the width, e.g. bit(8)[], while the recorded type is plain bit.
                if ("1".equals(c.getNumericPrecision()) || "1".equals(c.getCharacterMaximumLength())) {
                    retval += "boolean" + arraySuffix;
                    columnDataType = "boolean" + arraySuffix;
                } else {
                    retval += "bit";
                    if (c.getNumericPrecision() == null) {
                        retval += "(" + c.getCharacterMaximumLength() + ")" + arraySuffix;
                    } else {
                        retval += "(" + c.getNumericPrecision() + ")" + arraySuffix;
                    }
                    columnDataType = "bit";
                }
                break;
            default:
                // This method is reached only when the data type is array, so an unlisted element
                // type writes the word array and keeps the caller's target type text.
                retval += c.getDataType();
                break;
        }
        c.setDestDataType(columnDataType);
        return retval;
    }


    /**
     * Reads the remarks and type of one table. A type of VIEW in any letter case is reported as
     * VIEW and everything else as TABLE. Returns null when no row matches.
     */
    @Override
    public TableDescription queryTableMeta(Connection connection, String schemaName, String tableName) {
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_METADATA_SQL)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    TableDescription td = new TableDescription();
                    td.setSchemaName(schemaName);
                    td.setTableName(tableName);
                    td.setRemarks(rs.getString(1));
                    String tableType = rs.getString(2);
                    if (tableType.equalsIgnoreCase("VIEW")) {
                        td.setTableType("VIEW");
                    } else {
                        td.setTableType("TABLE");
                    }
                    return td;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Counts rows with SELECT count(*) FROM "schema"."table", quoting both names through
     * addQuotation, e.g. my"s gives "my""s". Returns 0 if no row comes back, and reads the count
     * with getInt.
     */
    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
        try (Statement st = connection.createStatement()) {
            ResultSet resultSet = st.executeQuery(queryString);
            int count = 0;
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
            return count;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Gets column shapes by running the superclass's field query through querySelectSqlColumnMeta.
     * It then fills each description's remarks and default from DatabaseMetaData.getColumns,
     * matching by exact column name. schemaName is passed as the schema pattern with a null
     * catalog. Columns without a metadata match keep what the first step produced.
     */
    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        String sql = getTableFieldsQuerySQL(schemaName, tableName);

        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);

        try (ResultSet columns = connection.getMetaData().getColumns(null, schemaName, tableName, null)) {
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return ret;
    }

    /**
     * Strips every semicolon and appends LIMIT 0,1 so the superclass reads column metadata from at
     * most one row. Example: 'select * from t;' becomes ' select * from t LIMIT 0,1'.
     */
    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        String querySQL = String.format(" %s LIMIT 0,1", sql.replace(";", ""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    /**
     * Lists primary key column names from DatabaseMetaData.getPrimaryKeys, with schemaName in the
     * schema position. distinct removes repeats while keeping first-seen order.
     */
    @Override
    public List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName) {
        List<String> ret = new ArrayList<>();

        try (ResultSet primaryKeys = connection.getMetaData().getPrimaryKeys(null, schemaName, tableName)) {
            while (primaryKeys.next()) {
                ret.add(primaryKeys.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return ret.stream().distinct().collect(Collectors.toList());
    }


}
