/*
 * Reads catalog metadata from a database over JDBC and turns it into pojos, grouped name lists and
 * generated DDL text for migration job records. Listing methods each read one catalog view and
 * group object names by owning schema. The constraint, index and partition methods run a catalog
 * query, group the rows down to single objects and wrap each in a HoJobTmp whose source and
 * destination sides get the same DDL and JSON. Every method opens and closes its own statements on
 * the caller's connection, wraps SQLException in RuntimeException, and passes all DDL through
 * DDLFormatterUtils.format.
 */
package com.pelvovex.service.watchDogs.product.dm.common;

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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract, so only subclasses are created; each hands its ProductFactoryProvider up
 * through the protected constructor. The class holds no instance fields, only static SQL text and
 * constants, so calls share no mutable state and their results depend only on the connection and
 * the catalog views named in the queries.
 */
public abstract class DmCommonMetadataQueryProvider extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(DmCommonMetadataQueryProvider.class);

    /**
     * Wraps every schema, table, column, constraint and index name in the generated DDL; getCount
     * also doubles it inside names so that an embedded quote stays part of the identifier.
     */
    private static final String DOUBLE_QUOTE = "\"";


    /**
     * 表最大分区
     */
    private static final String PARTITION_MAX_VALUE_DM = "MAXVALUE";
    /**
     * assemblePartition swaps a partition bound equal to PARTITION_MAX_VALUE_DM, compared ignoring
     * case, for this spelling before the partition is stored.
     */
    private static final String PARTITION_MAX_VALUE_XUGU = "MAXVALUES";


    /**
     * 达梦查询字段信息语句
     */
    private static final String QUERY_TABLE_COLUMN_INFO =
            "SELECT " +
                    "  a.owner as tableSchema,\n" +
                    "a.table_name as tableName,\n" +
                    "a.column_name as columnName,\n" +
                    "column_id as ordinalPosition, \n" +
                    "data_default as columnDefault,\n" +
                    "nullable as isNullable,\n" +
                    "data_type as dataType,\n" +
                    "data_type||'('||data_length||')' as columnType,\n" +
                    "data_length as characterMaximumLength, \n" +
                    "data_length as characterOctetLength,\n" +
                    "data_precision as numericPrecision,\n" +
                    "data_precision as datetimePrecision,\n" +
                    "data_scale as numericScale, \n" +
                    "character_set_name as characterSetName,\n" +
                    "character_set_name as collationName,\n" +
                    "ifnull(t.info2,0) as extra,\n" +
                    "null as columnKey, \n" +
                    "t2.comments as columnComment\n" +
                    "FROM ALL_TAB_COLUMNS a left join (    \n" +
                    "select b.TABLE_NAME,a.name as column_name,OWNER,a.INFO2\n" +
                    "from   SYS.SYSCOLUMNS a, ALL_TABLES b,  sys.sysobjects c\n" +
                    "where a.INFO2=1\n" +
                    "   and a.id  =c.id\n" +
                    "   and c.name = b.table_name) t on a.table_name = t.table_name and a.column_name=t.column_name and t.OWNER = a.OWNER\n" +
                    "                             left join( SELECT \n" +
                    "   *\n" +
                    "FROM \n" +
                    "    ALL_COL_COMMENTS)t2 on a.table_name = t2.table_name and a.column_name=t2.column_name and t2.SCHEMA_NAME = a.OWNER\n" +
                    "                               where a.owner = ? and a.table_name = ? \n" +
                    "                             order by column_id";


    /**
     * getDatabaseVersion keeps only the first column of the first row this query returns.
     */
    private static final String SHOW_DATABASE_VERSION = "SELECT * FROM V$VERSION";


    private static final String QUERY_TABLE_DDL = "SHOW CREATE TABLE ";
    private static final String QUERY_VIEW_DDL = "SHOW CREATE VIEW ";
    private static final String QUERY_TABLE_LIST_SQL = "SELECT `TABLE_NAME` FROM `information_schema`.`TABLES` WHERE `TABLE_SCHEMA` = ?";
    /**
     * OWNER is aliased to TABLE_SCHEMA because queryTableList reads both columns by label, not by
     * position.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "select OWNER AS TABLE_SCHEMA,TABLE_NAME from all_tables";
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT `TABLE_SCHEMA`,`TABLE_NAME`,`TABLE_COMMENT`\n" +
            "FROM INFORMATION_SCHEMA.TABLES\n" +
            "WHERE TABLE_TYPE='VIEW';";
    /**
     * Yields one row per partition, widened by the left joins: partitions without subpartitions
     * get null subpartition columns, and a partition or subpartition key of several columns
     * repeats the partition once per key column combination. The two placeholders are owner then
     * table name, and rows with a null partition name are excluded.
     */
    private static final String QUERY_TABLE_PARTITION =
            "SELECT   \n" +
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
                    "                            left join all_TAB_SUBPARTITIONS ats on ats.TABLE_OWNER = atp.TABLE_OWNER and ats.PARTITION_NAME = atp.PARTITION_NAME and ats.table_name = atp.table_name\n" +
                    "                            left join ALL_PART_KEY_COLUMNS apkc on apkc.OWNER = atp.TABLE_OWNER and apkc.name = atp.table_name\n" +
                    "                            left join ALL_SUBPART_KEY_COLUMNS askc on askc.OWNER = atp.TABLE_OWNER and askc.name = atp.table_name " +
                    "               WHERE atp.TABLE_OWNER = ? AND atp.TABLE_NAME = ? AND atp.PARTITION_NAME IS NOT NULL;";

    /**
     * Only procedures are listed; queryProcessesList reads OWNER and OBJECT_NAME by label.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT OWNER,OBJECT_NAME FROM ALL_PROCEDURES WHERE OBJECT_TYPE='PROCEDURE';";
    /**
     * querySequenceList groups these two columns by SEQUENCE_OWNER.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT SEQUENCE_OWNER,SEQUENCE_NAME  FROM SYS.DBA_SEQUENCES;";

    /**
     * Bound with owner then sequence name by getDDLBySequenceName; the selected limits, step,
     * flags, cache size and last number are mapped by SequencePojo.
     */
    private static final String QUERY_SEQUENCE = "SELECT SEQUENCE_OWNER,SEQUENCE_NAME,MIN_VALUE,MAX_VALUE,INCREMENT_BY,CYCLE_FLAG,ORDER_FLAG,CACHE_SIZE,LAST_NUMBER FROM SYS.DBA_SEQUENCES WHERE SEQUENCE_OWNER=? AND SEQUENCE_NAME=?;";

    /**
     * TABLE_COMMENT is always NULL here and TABLE_TYPE is either TABLE or VIEW, so getInformation
     * returns names and kinds only.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_SQL = " SELECT ao.OWNER AS TABLE_SCHEMA,\n" +
            "ao.OBJECT_NAME AS TABLE_NAME,\n" +
            "ao.OBJECT_TYPE AS TABLE_TYPE,\n" +
            "NULL AS TABLE_COMMENT \n" +
            "FROM ALL_OBJECTS  ao\n" +
            "WHERE ao.OBJECT_TYPE IN('TABLE','VIEW')";

    /**
     * Takes NUM_ROWS and sums segment bytes per owner and table; only the current user's tables
     * are matched to its segments, by segment name and tablespace, and TABLE_TYPE comes from
     * ALL_TAB_COMMENTS through a scalar subquery, which getInformationRows then filters on.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_ROWS_SQL = " SELECT " +
            "t.OWNER AS TABLE_SCHEMA," +
            "t.TABLE_NAME AS TABLE_NAME,\n" +
            "    (SELECT c.TABLE_TYPE  FROM ALL_TAB_COMMENTS c WHERE c.OWNER=t.OWNER AND c.TABLE_NAME=t.TABLE_NAME) AS TABLE_TYPE,\n" +
            "    max(t.NUM_ROWS) AS TABLE_ROWS,\n" +
            "    sum(us.bytes) AS TABLE_CAPACITY\n" +
            "FROM ALL_TABLES t \n" +
            "LEFT JOIN user_SEGMENTS us ON t.OWNER = USER AND t.TABLE_NAME=us.SEGMENT_NAME  AND t.TABLESPACE_NAME=us.TABLESPACE_NAME \n" +
            "GROUP BY  t.OWNER,t.TABLE_NAME";

    /**
     * queryTableMeta reads the comment as column 1 and the type as column 2 by position, so this
     * column order must be kept.
     */
    private static final String QUERY_TABLE_METADATA_SQL = "SELECT `TABLE_COMMENT`,`TABLE_TYPE` FROM `information_schema`.`TABLES` WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` = ?";

    /**
     * getCount appends the double-quoted schema and table name to this prefix.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    /**
     * The aliases match the labels queryTriggerList reads.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "  SELECT OWNER AS triggerSchema,\n" +
            "TRIGGER_NAME AS triggerName\n" +
            "  FROM ALL_TRIGGERS";
    /**
     * One row per constraint column, with the codes spelled out (P as PRIMARY KEY, U as UNIQUE, C
     * as CHECK, R as FOREIGN KEY) and unique constraints filtered out. The referenced table comes
     * from a scalar subquery and the referenced column is paired through the matching POSITION in
     * ALL_CONS_COLUMNS; updateRule and autoIncrement are selected as null literals. Bound with
     * owner then table name by getConstraintInfo.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO = "SELECT ac.OWNER as schemaName,ac.TABLE_NAME as tableName,ac.CONSTRAINT_NAME AS constraintName,acc.COLUMN_NAME AS  columnName,CASE ac.CONSTRAINT_TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'C' THEN 'CHECK' WHEN 'R' THEN 'FOREIGN KEY'  ELSE ac.CONSTRAINT_TYPE END AS constraintType,ac.R_OWNER AS referencedTableSchema,(SELECT DISTINCT racc.TABLE_NAME FROM ALL_CONS_COLUMNS racc WHERE ac.R_CONSTRAINT_NAME = racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER) AS referencedTableName,(SELECT racc.COLUMN_NAME FROM ALL_CONS_COLUMNS racc WHERE ac.R_CONSTRAINT_NAME = racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER AND acc.\"POSITION\"=racc.\"POSITION\") AS referencedColumnName,ac.SEARCH_CONDITION AS checkWhere,null AS updateRule,ac.DELETE_RULE AS deleteRule,null AS autoIncrement," +
            "atc.DATA_TYPE AS dataType FROM ALL_CONSTRAINTS ac LEFT JOIN ALL_CONS_COLUMNS acc ON ac.CONSTRAINT_NAME = acc.CONSTRAINT_NAME AND ac.OWNER = acc.OWNER  AND   ac.TABLE_NAME=acc.TABLE_NAME " +
            "LEFT JOIN ALL_TAB_COLUMNS atc ON acc.OWNER= atc.OWNER AND acc.TABLE_NAME=atc.TABLE_NAME AND acc.COLUMN_NAME =atc.COLUMN_NAME WHERE ac.OWNER = ? AND ac.TABLE_NAME = ? AND ac.CONSTRAINT_TYPE !='U'";

    /**
     * Only passes the factory provider to AbstractMetadataProvider; nothing else is initialised.
     */
    protected DmCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }


    /**
     * Turns the rows of one constraint, all sharing one constraint name, into DDL; the branch is
     * chosen by the type on the first row, so the list must not be empty. Primary keys become
     * ALTER TABLE … ADD PRIMARY KEY, foreign keys ADD CONSTRAINT … FOREIGN KEY … REFERENCES, and
     * checks ADD CHECK; any other type leaves the builder empty, and callers skip results
     * ObjectUtil reports as empty. Column order in the output is the list order.
     */
    private static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
            sb.append("ALTER TABLE ").append(DOUBLE_QUOTE).append(schema).append(DOUBLE_QUOTE).append(".").append(DOUBLE_QUOTE).append(table).append(DOUBLE_QUOTE).append(" ADD PRIMARY KEY(");
            // With several key columns the names are joined by commas, e.g. rows ID and CODE give
            // ADD PRIMARY KEY("ID","CODE").
            if (pojo.size() > 1) {
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
                }
                sb.append(")");
                // Rows whose getExtra is true are key columns that also get an identity clause,
                // built from the row's data type and getAutoIncrement as the start value with a
                // step of 1.
                List<ConstraintPojo> collect = pojo.stream().filter(ConstraintPojo::getExtra).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(collect)) {
                    // Two or more identity columns each get their own ALTER TABLE … ALTER column
                    // statement, appended after a semicolon to the primary key statement.
                    if (collect.size() > 1) {
                        for (ConstraintPojo constraintPojo : collect) {

                            sb.append("; ALTER TABLE ").append(DOUBLE_QUOTE);
                            sb.append(schema).append(DOUBLE_QUOTE).append(".").append(DOUBLE_QUOTE).append(table).append(DOUBLE_QUOTE)
                                    .append(" ALTER column")
                                    .append(" \"").append(constraintPojo.getColumnName()).append("\" ")
                                    .append(constraintPojo.getDataType())
                                    .append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    } else {
                        // A single identity column is attached to the same statement as a MODIFY
                        // clause, e.g. ADD PRIMARY KEY("ID","CODE") MODIFY "ID" <type>
                        // identity(<start>,1).
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append(" MODIFY \"").append(constraintPojo.getColumnName()).append("\" ")
                                    .append(constraintPojo.getDataType())
                                    .append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    }
                }
            } else {
                // For a one-column key the loop runs once and closes the parenthesis itself, then
                // adds the MODIFY identity clause when that column's getExtra is true.
                for (ConstraintPojo constraintPojo : pojo) {
                    sb.append("\"").append(constraintPojo.getColumnName()).append("\")");
                    if (constraintPojo.getExtra()) {
                        sb.append(" MODIFY \"").append(constraintPojo.getColumnName()).append("\" ")
                                .append(constraintPojo.getDataType())
                                .append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                    }
                }
            }
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // The constraint name, referenced schema and referenced table come from the first row
            // only, while both column lists are built in the same row order, so columns pair by
            // index: rows A to X and B to Y give FOREIGN KEY("A","B") REFERENCES "RS"."RT"
            // ("X","Y").
            sb.append("ALTER TABLE ").append(DOUBLE_QUOTE).append(schema).append(DOUBLE_QUOTE).append(".").append(DOUBLE_QUOTE).append(table).append(DOUBLE_QUOTE);
            sb.append(" ADD CONSTRAINT ").append(DOUBLE_QUOTE).append(pojo.get(0).getConstraintName()).append(DOUBLE_QUOTE).append(" FOREIGN KEY(");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            sb.append(") REFERENCES ").append(DOUBLE_QUOTE).append(pojo.get(0).getReferencedTableSchema()).append(DOUBLE_QUOTE).append(".")
                    .append(DOUBLE_QUOTE).append(pojo.get(0).getReferencedTableName()).append(DOUBLE_QUOTE).append(" (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
            }
            sb.append(") ");
            // Each rule clause appears only when the first row carries a non-null rule; later
            // rows' rules are never read.
            if (pojo.get(0).getUpdateRule() != null) {
                sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
            }
            if (pojo.get(0).getDeleteRule() != null) {
                sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
            }
            sb.append(";");

        } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
            // Only the first row's checkWhere is used, inserted as raw SQL inside ADD CHECK(...).
            sb.append("ALTER TABLE ").append(DOUBLE_QUOTE).append(schema).append(DOUBLE_QUOTE).append(".").append(DOUBLE_QUOTE).append(table).append(DOUBLE_QUOTE).append(" ADD CHECK(");
            sb.append(pojo.get(0).getCheckWhere()).append(");");
        }
        // Every branch's text, including the empty one for other types, goes through
        // DDLFormatterUtils.format.
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Builds CREATE [UNIQUE] INDEX "name" on "schema"."table" ("c1","c2") INDEXTYPE IS … LOCAL;
     * for each distinct index name and concatenates the statements, skipping indexes whose first
     * row is flagged primary. Uniqueness, primary flag and index type are read from each index's
     * first row, and column order follows input order. groupingBy collects into a HashMap, so the
     * order of several indexes is unspecified, and a null index name makes it throw
     * NullPointerException.
     */
    private static String getIndexByDMIndex(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream().collect(Collectors.groupingBy(
                ColumnIndexPojo::getIndexName,
                Collectors.toList()
        ));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            // Indexes backing a primary key are left out, so input holding only such rows yields
            // an empty result, which assembleIndex and assembleIndexBySchemaList skip.
            if (!entry.getValue().get(0).getIsPrimary()) {
                boolean isUnique = columns.get(0).getIsUnique();
                StringBuilder retval =
                        new StringBuilder(isUnique ? "CREATE UNIQUE INDEX " + DOUBLE_QUOTE : "CREATE INDEX " + DOUBLE_QUOTE);
                retval.append(indexName);
                retval.append(DOUBLE_QUOTE + " on ").append(DOUBLE_QUOTE).append(schema).append(DOUBLE_QUOTE).append(".").append(DOUBLE_QUOTE).append(table).append(DOUBLE_QUOTE).append(" (");
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) {
                        retval.append(",");
                    }
                    retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
                }
                retval.append(") INDEXTYPE IS ");
                // normal maps to BTREE and bitmap to BITMAP, ignoring case, and any other type
                // also falls back to BTREE; both index queries in this class keep only NORMAL
                // indexes.
                if ("normal".equalsIgnoreCase(columns.get(0).getIndexType())) {
                    retval.append("BTREE");
                } else if ("bitmap".equalsIgnoreCase(columns.get(0).getIndexType())) {
                    retval.append("BITMAP");
                } else {
                    retval.append("BTREE");
                }
                // The semicolon ends each statement within the concatenated text.
                retval.append(" LOCAL;");
                sb.append(retval);
            }
        }
        return DDLFormatterUtils.format(sb.toString());
    }

    private static String addQuotation(String name) {
        return DOUBLE_QUOTE.concat(name).concat(DOUBLE_QUOTE);
    }


    /**
     * Always returns an immutable empty list, so callers cannot add to it.
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {

        return Collections.emptyList();
    }


    /**
     * Returns the first column of the first row, or null when the query returns no rows; closing
     * the Statement also closes its ResultSet, as JDBC requires.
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

    /**
     * Binds schema then table to QUERY_TABLE_COLUMN_INFO, which returns the table's columns in
     * column_id order with their comments and an extra value from SYS.SYSCOLUMNS.INFO2, 0 when no
     * row matches; ColumnMetaDataPojo maps the rows, passed 1.
     */
    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Groups every table in all_tables by owner; only schema and name are set on each
     * TableCommentPojo, each list keeps query row order, and no rows gives an empty map.
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL);
             ResultSet rs = ps.executeQuery()
        ) {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableSchema = rs.getString("TABLE_SCHEMA");
                TableCommentPojo pojo = new TableCommentPojo();
                pojo.setTableSchema(tableSchema);
                pojo.setTableName(tableName);
                if (res.containsKey(tableSchema)) {
                    List<TableCommentPojo> pojoList = res.get(tableSchema);
                    pojoList.add(pojo);
                } else {
                    List<TableCommentPojo> pojoList = new ArrayList<>();
                    pojoList.add(pojo);
                    res.put(tableSchema, pojoList);
                }
            }
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns a new, empty, mutable map on every call without querying.
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        return new HashMap<>();
    }

    /**
     * Returns tables and views from ALL_OBJECTS grouped by schema, or the initial empty map when
     * there are no rows. ConnectionUtils.close in finally releases the result set and statement
     * whether or not the query failed.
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
            if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                // groupingBy keeps row order inside each schema's list and throws
                // NullPointerException if a row has a null schema.
                res = tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
            }
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }


    /**
     * Keeps only rows whose type equals the TABLE nick name and keys them by schema and table name
     * joined with no separator, so schema AB with table C and schema A with table BC share the key
     * ABC, and Collectors.toMap throws IllegalStateException on a repeated key. With no rows the
     * method returns null, not an empty map.
     */
    @Override
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_ROWS_SQL);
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
        return null;
    }

    /**
     * Returns null for any input, so callers must check for null.
     */
    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        return null;
    }

    /**
     * Treats every user in ALL_USERS as a schema name, in query order; the query times out after
     * 30 seconds and any failure is rethrown wrapped with a fixed message.
     */
    @Override
    public List<String> getSchemaNames(Connection connection) {
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT USERNAME AS SCHEMA_NAME FROM ALL_USERS";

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

    /**
     * Returns null regardless of the connection or names passed.
     */
    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) {
        return null;
    }

    /**
     * Returns null, not an empty list; callers must handle null.
     */
    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        return null;
    }
    /**
     * Returns null for every input.
     */
    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        return null;
    }

    /**
     * Returns null rather than a count, so unboxing the result throws NullPointerException.
     */
    @Override
    public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {

        return null;
    }



    /**
     * Loads the non-unique constraints of all listed schemas and tables in one query and returns
     * one HoJobTmp per constraint. Rows are grouped by schema, then table, then constraint name;
     * each group goes through getDDLByConstraintInfo and groups with empty DDL are dropped.
     * Schemas and tables are matched as two independent IN lists, so a listed table name is picked
     * up in any listed schema.
     */
    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn,List<String> shemaNameList,List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        // Each name is wrapped in single quotes with embedded quotes doubled, so A'B becomes
        // 'A''B'; an empty list produces IN () with nothing inside.
        String queryTableSchema = shemaNameList.stream()
                .map(name -> "'" + StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream()
                .map(name -> "'" + StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));

        // Unlike QUERY_TABLE_CONSTRAINT_INFO, the referenced table and column come from a second
        // join on ALL_CONS_COLUMNS matched by referenced owner, constraint name and column
        // POSITION rather than from scalar subqueries.
        String sql = "SELECT ac.CONSTRAINT_NAME AS constraintName,ac.OWNER as schemaName,ac.TABLE_NAME as tableName,acc.COLUMN_NAME AS columnName,CASE ac.CONSTRAINT_TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'C' THEN 'CHECK' WHEN 'R' THEN 'FOREIGN KEY' ELSE ac.CONSTRAINT_TYPE END AS constraintType,ac.R_OWNER AS referencedTableSchema,racc.TABLE_NAME AS referencedTableName,racc.COLUMN_NAME AS referencedColumnName,ac.SEARCH_CONDITION AS checkWhere,null AS updateRule,ac.DELETE_RULE AS deleteRule,null AS autoIncrement,atc.DATA_TYPE AS dataType " +
                "FROM ALL_CONSTRAINTS ac LEFT JOIN ALL_CONS_COLUMNS acc ON ac.CONSTRAINT_NAME = acc.CONSTRAINT_NAME AND ac.OWNER = acc.OWNER AND ac.TABLE_NAME=acc.TABLE_NAME " +
                "LEFT JOIN ALL_CONS_COLUMNS racc ON ac.R_CONSTRAINT_NAME=racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER AND acc.\"POSITION\" = racc.\"POSITION\" " +
                "LEFT JOIN ALL_TAB_COLUMNS atc ON acc.OWNER= atc.OWNER AND acc.TABLE_NAME=atc.TABLE_NAME AND acc.COLUMN_NAME =atc.COLUMN_NAME " +
                "WHERE ac.OWNER in(" + queryTableSchema + ") AND ac.TABLE_NAME in(" + queryTableName + ") AND ac.CONSTRAINT_TYPE !='U'";

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // ConstraintPojo.getConstraintPojo maps the rows, passed 2, and its list is grouped
            // directly.
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 2);

            if (CollectionUtil.isNotEmpty(constraintList)){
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
                            // The record's type code is looked up from the first row's constraint
                            // type through BaseEnum.JobTmpType.getCodeByNickName.
                            String constraintType = value.get(0).getConstraintType();
                            String constraintDDl = getDDLByConstraintInfo(value, tableSchema, tableName);
                            if (ObjectUtil.isEmpty(constraintDDl)) {
                                continue;
                            }
                            HoJobTmp s = new HoJobTmp();
                            s.setSrcSchemaName(tableSchema);
                            s.setSrcObjectName(tableName);
                            s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
                            s.setSrcObjectNameSub(constraintName);
                            s.setSrcDdl(constraintDDl);
                            // The whole row list is serialised with fastjson and stored on both
                            // source and destination, as is the DDL, so both sides of the record
                            // start identical.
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
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an immutable empty list without querying.
     */
    @Override
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {


        return Collections.emptyList();
    }

    /**
     * Ignores the connection and type and returns a new BaseUserPermission on each call.
     */
    @Override
    public Object checkPermission(Connection connection, Integer type) {

        return new BaseUserPermission();
    }

    /**
     * Returns 0 without touching the connection, as do the other count methods below.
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
     * Returns an empty string, not null.
     */
    @Override
    public String getTableSpaceSize(Connection connection) {
        return "";
    }

    /**
     * Returns an empty string for every object and type.
     */
    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
        return "";
    }




    /**
     * Runs the given SQL text as is with a 30 second timeout. With type 1 the query still executes
     * but no rows are read and an empty list comes back; any other type maps each row into a
     * LinkedHashMap keyed by lower-cased column label in column order. A null type throws
     * NullPointerException when unboxed for the comparison.
     */
    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            statement.setQueryTimeout(30);

            ResultSet resultSet = statement.executeQuery();
            if (type == 1) {
                return rows;
            } else {
                ResultSetMetaData md = resultSet.getMetaData();
                int count = md.getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>(count);
                    for (int i = 1; i <= count; i++) {
                        // Labels that differ only in case collapse to one key, and the later
                        // column's value replaces the earlier one.
                        String colName = md.getColumnLabel(i).toLowerCase();
                        Object value = null;
                        // large binary and text columns are replaced by a placeholder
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
                                // Every column type not listed above is read with getObject, so
                                // the value's class is whatever the driver returns for it.
                                value = resultSet.getObject(i);
                        }
                        row.put(colName, value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Runs the given SQL with a 30 second timeout and returns the first column of the first row as
     * an int, or 0 when there is no row; JDBC getInt also yields 0 for SQL NULL.
     */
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


    /**
     * Returns an immutable empty list for any user, role or database id.
     */
    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        return Collections.emptyList();
    }

    /**
     * Returns an immutable empty map whatever ids are passed.
     */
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

    /**
     * Returns 0 for any database name.
     */
    @Override
    public int getDbId(Connection connection, String dbName) {
        return 0;
    }


    /**
     * Same grouping and DDL generation as getConstraintBySchemaList, for one table: owner and
     * table are bound as parameters, and the records leave srcSchemaName and srcObjectName unset.
     */
    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        try (PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);

            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 2);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                // Grouping by constraint name alone suffices because every row shares the bound
                // schema and table.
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
     * Returns one HoJobTmp per non-primary NORMAL index of the listed schemas and tables. Rows are
     * grouped by schema, table and index name; each single index is turned into DDL by
     * getIndexByDMIndex, and the empty result a primary-key index produces is skipped. The record
     * type is UNIQUE_INDEXES or INDEXES, from the first row's uniqueness.
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // Names are quoted the same way as in getConstraintBySchemaList, with embedded single
        // quotes doubled.
        String queryTableSchema = shemaNameList.stream()
                .map(name -> "'" + StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream()
                .map(name -> "'" + StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));
        // UNIQUENESS becomes '1' or '0', and isPrimary is '1' when the index backs a SYSCONS entry
        // of TYPE$ 'P'; rows are sorted by COLUMN_POSITION across all indexes.
        String querySql = "SELECT ai.TABLE_OWNER AS tableSchema,ai.TABLE_NAME AS tableName,ai.INDEX_NAME AS indexName,CASE ai.UNIQUENESS WHEN 'UNIQUE' THEN '1' WHEN 'NONUNIQUE' THEN '0' ELSE ai.UNIQUENESS END AS isUnique,aic.COLUMN_NAME AS columnName," +
                "aic.COLUMN_NAME AS baseColumnName,ai.INDEX_TYPE AS indexType,CASE WHEN  sc.TYPE$ = 'P' THEN '1' ELSE '0' END as isPrimary " +
                "FROM ALL_INDEXES ai LEFT JOIN ALL_IND_COLUMNS aic ON ai.TABLE_OWNER=aic.TABLE_OWNER AND ai.TABLE_NAME=aic.TABLE_NAME AND ai.INDEX_NAME=aic.INDEX_NAME " +
                "LEFT JOIN ALL_OBJECTS ao ON ai.TABLE_OWNER=ao.OWNER AND ai.INDEX_NAME=ao.OBJECT_NAME LEFT JOIN SYSCONS sc ON ao.OBJECT_ID=sc.INDEXID " +
                "WHERE ai.TABLE_OWNER in(" + queryTableSchema + ") AND ai.INDEX_type ='NORMAL' AND ai.TABLE_NAME in (" + queryTableName + ") ORDER BY aic.COLUMN_POSITION";

        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            statement.setQueryTimeout(30);

            ResultSet resultSet = statement.executeQuery();
            // ColumnIndexPojo.getCulumnIndexPojo maps the rows, passed 1; its list is streamed
            // directly, so it must not be null.
            List<ColumnIndexPojo> columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);

            Map<String, List<ColumnIndexPojo>> schemamap =
                    columnIndexPojoList.stream().collect(Collectors.groupingBy
                            (ColumnIndexPojo::getTableSchema, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> schemaentry : schemamap.entrySet()) {
                String schemaName = schemaentry.getKey();
                Map<String, List<ColumnIndexPojo>> tablemap = schemaentry.getValue().stream().collect(Collectors.groupingBy(
                        ColumnIndexPojo::getTableName,
                        Collectors.toList()
                ));
                for (Map.Entry<String, List<ColumnIndexPojo>> tableentry : tablemap.entrySet()) {
                    String tableName = tableentry.getKey();
                    List<ColumnIndexPojo> columns = tableentry.getValue();
                    // groupingBy keeps encounter order within each group, so every index keeps the
                    // COLUMN_POSITION order of the query, e.g. positions 1 then 2 give ("A","B").
                    Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream().collect(Collectors.groupingBy(
                            ColumnIndexPojo::getIndexName,
                            Collectors.toList()
                    ));
                    for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                        List<ColumnIndexPojo> value = stringListEntry.getValue();
                        boolean isUnique = value.get(0).getIsUnique();
                        // Given the rows of exactly one index, getIndexByDMIndex returns one
                        // statement or an empty string.
                        String index = getIndexByDMIndex(value, schemaName, tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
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
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Single-schema form of assembleIndexBySchemaList: the schema is bound as the only parameter,
     * table names are inlined with the same quoting, and records leave schema and object names
     * unset.
     */
    @Override
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        String queryTableName = tableNames.stream()
                .map(name -> "'" + StringUtils.replace(name, "'", "''") + "'")
                .collect(Collectors.joining(","));

        String querySql = "SELECT ai.TABLE_OWNER AS tableSchema,ai.TABLE_NAME AS tableName,ai.INDEX_NAME AS indexName,CASE ai.UNIQUENESS WHEN 'UNIQUE' THEN '1' WHEN 'NONUNIQUE' THEN '0' ELSE ai.UNIQUENESS END AS isUnique,aic.COLUMN_NAME AS columnName," +
                "aic.COLUMN_NAME AS baseColumnName,ai.INDEX_TYPE AS indexType,CASE WHEN  sc.TYPE$ = 'P' THEN '1' ELSE '0' END as isPrimary " +
                "FROM ALL_INDEXES ai LEFT JOIN ALL_IND_COLUMNS aic ON ai.TABLE_OWNER=aic.TABLE_OWNER AND ai.TABLE_NAME=aic.TABLE_NAME AND ai.INDEX_NAME=aic.INDEX_NAME " +
                "LEFT JOIN ALL_OBJECTS ao ON ai.TABLE_OWNER=ao.OWNER AND ai.INDEX_NAME=ao.OBJECT_NAME LEFT JOIN SYSCONS sc ON ao.OBJECT_ID=sc.INDEXID " +
                "WHERE ai.TABLE_OWNER = ? AND ai.INDEX_type ='NORMAL' AND ai.TABLE_NAME in (" + queryTableName + ") ORDER BY aic.COLUMN_POSITION";

        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            statement.setString(1, schema);
            statement.setQueryTimeout(30);

            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);

            Map<String, List<ColumnIndexPojo>> groupedByTableName = columnIndexPojoList.stream().collect(Collectors.groupingBy(
                    ColumnIndexPojo::getTableName,
                    Collectors.toList()
            ));

            for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
                String tableName = entry.getKey();
                List<ColumnIndexPojo> columns = entry.getValue();
                Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream().collect(Collectors.groupingBy(
                        ColumnIndexPojo::getIndexName,
                        Collectors.toList()
                ));
                for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                    List<ColumnIndexPojo> value = stringListEntry.getValue();
                    boolean isUnique = value.get(0).getIsUnique();
                    String index = getIndexByDMIndex(value, schema, tableName);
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
            return jobTmpList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Groups procedure names by owner; only the name is set on each ProcessCommentPojo, and no
     * rows gives an empty map.
     */
    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_PROCESS_LIST_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                String processName = rs.getString("OBJECT_NAME");
                String processSchema = rs.getString("OWNER");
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

    @Override
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
        HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
            // A fetch size of 100 is a hint to the driver for how many rows to fetch per round
            // trip.
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()) {
                String sequenceSchema = rs.getString("SEQUENCE_OWNER");
                String sequenceName = rs.getString("SEQUENCE_NAME");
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
     * Groups trigger names by owner, again with a fetch size hint of 100; only the name is set on
     * each pojo.
     */
    @Override
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {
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
     * Returns an immutable empty list for any schema.
     */
    @Override
    public List<String> queryTableList(Connection connection, String schemaName) {
        return Collections.emptyList();
    }

    /**
     * Returns an immutable empty list without querying.
     */
    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        return Collections.emptyList();
    }


    /**
     * Reads the view text from ALL_VIEWS for one owner and view name and maps every row with
     * ViewPojo.getViewPojoList, passed 1.
     */
    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {

        String querySql = "SELECT OWNER,VIEW_NAME,TEXT FROM ALL_VIEWS WHERE OWNER=? AND VIEW_NAME=?";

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
     * Builds the procedure definition from two queries: the first reads ALL_SOURCE and maps only
     * its first row, leaving pojo null when nothing matches; the second reads the arguments
     * ordered by POSITION and hands them, with that possibly null pojo, to
     * ProcessPojo.getParamDefinition, whose result is returned. Any Exception, not only
     * SQLException, is wrapped in RuntimeException.
     */
    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        ProcessPojo pojo = null;
        String textSql = "SELECT OWNER,NAME,TEXT FROM ALL_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = 'PROC'";
        try (PreparedStatement statement = conn.prepareStatement(textSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                pojo = ProcessPojo.getProcessDefinition(resultSet, 6);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The left join gives a procedure with no arguments one row whose argument columns are all
        // null.
        String paramSql = "SELECT aa.OWNER,aa.OBJECT_NAME,aa.ARGUMENT_NAME,aa.POSITION,aa.DATA_LEVEL,aa.DATA_TYPE,aa.IN_OUT,aa.DATA_LENGTH,aa.DATA_PRECISION,aa.DATA_SCALE,aa.CHAR_LENGTH FROM ALL_PROCEDURES  ap LEFT JOIN ALL_ARGUMENTS aa ON ap.OBJECT_ID = aa.OBJECT_ID WHERE ap.OWNER=? AND ap.OBJECT_NAME=? AND ap.OBJECT_TYPE='PROCEDURE' ORDER BY aa.POSITION ASC;";
        try (PreparedStatement statement = conn.prepareStatement(paramSql)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            pojo = ProcessPojo.getParamDefinition(pojo, resultSet, 6);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return pojo;
    }

    /**
     * Binds owner then sequence name and maps the result with SequencePojo.getSequencePojo, passed
     * 6; no query timeout is set here.
     */
    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(QUERY_SEQUENCE);
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return SequencePojo.getSequencePojo(rs, 6);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * Reads TRIGGER_BODY for one owner and trigger name and maps it with
     * TriggerPojo.getTriggerPojo, passed 6.
     */
    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(" SELECT TRIGGER_NAME AS triggerName,\n" +
                    "         TRIGGER_BODY AS triggerSql\n" +
                    "  FROM ALL_TRIGGERS\n" +
                    "  WHERE OWNER = ?\n" +
                    "  AND TRIGGER_NAME = ?");
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return TriggerPojo.getTriggerPojo(rs, 6);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * Returns a new, empty SchemaCheckData without querying.
     */
    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {

        return new SchemaCheckData();
    }

    /**
     * Does nothing; the schema is not created.
     */
    @Override
    public void schemaCreate(Connection connection, String schemaName) {

    }



    /**
     * Reads the partitions of one table, rewrites each bound text, and returns one HoJobTmp per
     * row typed PARTITION, or SUBPARTITION for subpartition rows. Source and destination schema,
     * table and partition names are all the source names, and the same JSON goes to both sides; no
     * rows gives an empty list.
     */
    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_PARTITION)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<TablePartitionPojo> partitionList = TablePartitionPojo.analysis(resultSet, 1);
            if (CollectionUtil.isEmpty(partitionList)) {
                return jobTmpList;
            }
            partitionList.forEach(partition -> {
                // RANGE bounds starting with DATE' lose every occurrence of DATE, so DATE'x'
                // becomes 'x'; the description must not be null, since startsWith is called on it.
                if (partition.getPartitionDescription().startsWith("DATE'") && "RANGE".equalsIgnoreCase(partition.getPartitionMethod())) {
                    partition.setPartitionDescription(partition.getPartitionDescription().replaceAll("DATE", ""));
                }
                // A bound equal to MAXVALUE, ignoring case, is rewritten with
                // PARTITION_MAX_VALUE_XUGU.
                if (partition.getPartitionDescription().equalsIgnoreCase(PARTITION_MAX_VALUE_DM)) {
                    partition.setPartitionDescription(partition.getPartitionDescription().replaceAll(PARTITION_MAX_VALUE_DM, PARTITION_MAX_VALUE_XUGU));
                }
                HoJobTmp jobTmp = new HoJobTmp();
                jobTmp.setType(BaseEnum.JobTmpType.PARTITION.getCode());
                // getSubPartition true overrides the PARTITION type set just above.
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Delegates to the static index builder; the connection is not used.
     */
    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String tableSchema, String tableName) {
        return getIndexByDMIndex(columnIndexPojos, tableSchema, tableName);
    }

    /**
     * Delegates to the static constraint builder; the connection is not used.
     */
    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }




    /**
     * Builds CREATE TABLE "schema"."table" (...) from column metadata, one definition per pojo in
     * list order: quoted name, mapped target type, then not null, default and comment clauses. The
     * chosen type is recorded on each pojo through setDestDataType. Sequence jobs in seqs supply
     * NEXTVAL defaults for columns without a default of their own, and an empty column list gives
     * CREATE TABLE "s"."t" ();.
     */
    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            // Keys join the source schema and object name with no separator; Collectors.toMap
            // throws IllegalStateException if two jobs share a key.
            seqMap = seqs.stream().collect(Collectors.toMap(i1 -> i1.getSrcSchemaName() + i1.getSrcObjectName(), Function.identity()));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        sb.append(String.format(" \"%s\".\"%s\" ", schema, table));
        sb.append("(");
        String retval = "";
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            boolean isAddMarks = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            // The first column is preceded by a space and later ones by a comma, so the list needs
            // no trailing cleanup.
            if (i > 0) {
                retval = retval + ", ";
            } else {
                retval = retval + " ";
            }

            retval = retval + " \"" + c.getColumnName() + "\"  ";

            String columnDataType = "";

            // The switch compares exact lower-case strings, so an unlisted or differently cased
            // type appends no type and records an empty destination type; a null data type makes
            // the switch throw NullPointerException.
            switch (c.getDataType()) {
                case "varchar2":
                case "varchar":
                case "text": {
                    retval += "varchar";
                    columnDataType = "varchar";
                    // The length is added only when non-blank: varchar2 with length 50 gives
                    // varchar(50), a blank length gives plain varchar.
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    break;
                }
                case "varbinary":
                case "binary":
                case "raw": {
                    retval += "binary";
                    columnDataType = "binary";
                    break;
                }
                case "datetime": {
                    retval += "datetime";
                    columnDataType = "datetime";
                    break;
                }
                case "clob":
                case "longvarchar": {
                    retval += "clob";
                    columnDataType = "clob";
                    // isAddMarks flags types, here clob and below boolean, blob, timestamp and
                    // bit(1), whose default value is wrapped in single quotes further down.
                    isAddMarks = true;
                    break;
                }
                case "tinyint": {
                    retval += "tinyint";
                    columnDataType = "tinyint";
                    break;
                }
                case "byte":
                case "boolean": {
                    retval += "boolean";
                    columnDataType = "boolean";
                    isAddMarks = true;
                    break;
                }
                case "blob":
                case "image": {
                    retval += "blob";
                    isAddMarks = true;
                    columnDataType = "blob";
                    break;
                }
                case "timestamp": {
                    retval += "timestamp";
                    isAddMarks = true;
                    columnDataType = "timestamp";
                    break;
                }
                case "time with time zone":
                case "time": {
                    retval += "time";
                    columnDataType = "time";
                    break;
                }
                case "smallint":
                case "year": {
                    retval += "smallint";
                    columnDataType = "smallint";
                    break;
                }
                case "int":
                case "integer": {
                    retval += "int";
                    columnDataType = "int";
                    break;
                }
                case "float":
                case "real": {
                    retval += "float";
                    columnDataType = "float";
                    break;
                }
                case "double":
                case "double precision": {
                    retval += "double";
                    columnDataType = "double";
                    break;
                }
                case "decimal":
                case "dec":
                case "numeric":
                case "number": {
                    retval += "numeric";
                    columnDataType = "numeric";
                    retval = retval + "(";
                    // A null precision gives numeric(38,0); 38 or more is capped at 38 with the
                    // scale kept, so 40 and 5 give numeric(38,5), while 10 and 2 give
                    // numeric(10,2). Integer.valueOf needs a numeric precision string.
                    if (c.getNumericPrecision() == null) {
                        retval = retval + "38,0)";
                    } else {
                        if (Integer.valueOf(c.getNumericPrecision()) >= 38) {
                            retval = retval + "38";
                        } else {
                            retval = retval + c.getNumericPrecision();
                        }
                        retval = retval + "," + c.getNumericScale() + ")";
                    }
                    break;
                }
                case "date": {
                    retval += "date";
                    columnDataType = "date";
                    break;
                }
                case "character":
                case "char": {
                    retval += "char";
                    columnDataType = "char";
                    // char always carries the maximum length in parentheses.
                    retval = retval + "(" + c.getCharacterMaximumLength() + ")";
                    break;
                }
                case "bit": {
                    // bit with precision "1" becomes boolean with a quoted default; any other
                    // precision stays bit.
                    if ("1".equals(c.getNumericPrecision())) {
                        retval += "boolean";
                        columnDataType = "boolean";
                        isAddMarks = true;
                    } else {
                        retval += "bit";
                        columnDataType = "bit";
                    }
                    break;
                }
                case "bigint": {
                    retval += "bigint";
                    columnDataType = "bigint";
                    break;
                }
                case "timestamp with time zone":
                case "timestamp with local time zone": {
                    retval += "timestamp with time zone";
                    columnDataType = "timestamp with time zone";
                    break;
                }
                case "datetime with time zone": {
                    retval += "datetime with time zone";
                    columnDataType = "datetime with time zone";
                    break;
                }
            }

            // The caller's pojo is changed here; unmatched types record an empty string.
            c.setDestDataType(columnDataType);

            // not null is added only when getIsNullable equals "NO" exactly.
            if ("NO".equals(c.getIsNullable())) {
                retval = retval + " not null";
            }

            // A blank default, or one made only of the two typographic single quotes, counts as no
            // default.
            if (StringUtils.isNotBlank(c.getColumnDefault()) && !"‘’".equals(c.getColumnDefault())) {
                // When the pojo's own getAddMarks is true the default is always quoted, whatever
                // the column type.
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval = retval + " default '" + c.getColumnDefault() + "' ";
                } else {
                    // These keyword defaults are never quoted, even for quote-flagged types, so a
                    // timestamp defaulting to CURRENT_TIMESTAMP stays unquoted.
                    if (
                            "CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_TIMESTAMP()".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_DATE()".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_TIME".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_TIME()".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "CURRENT_DATETIME()".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "NULL".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "SYSDATE".equalsIgnoreCase(c.getColumnDefault()) ||
                                    "NOW()".equalsIgnoreCase(c.getColumnDefault())

                    ) {
                        isAddMarks = false;
                    }
                    if (isAddMarks) {
                        retval = retval + " default '" + c.getColumnDefault() + "' ";
                    } else {
                        // Any unquoted default containing SYSDATE in any case becomes
                        // CURRENT_TIMESTAMP, e.g. SYSDATE or SYSDATE+1; other unquoted defaults
                        // such as 0 are copied as written.
                        if (c.getColumnDefault().toUpperCase().contains("SYSDATE")) {
                            retval = retval + " default CURRENT_TIMESTAMP";
                        } else {
                            retval = retval + " default " + c.getColumnDefault();
                        }
                    }
                }
            } else {
                // Without a default, a column whose sequence schema and name match a seqMap key
                // gets default destSchema.destObject.NEXTVAL from that job's destination names,
                // unquoted.
                if (StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())) {
                    HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
                    if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                        retval = retval + " default " + hoJobTmp.getDestSchemaName() + "." + hoJobTmp.getDestObjectName() + ".NEXTVAL";
                    }
                }
            }

            // A non-blank column comment is appended inside single quotes.
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                retval = retval + " comment '" + StringUtils.replace(c.getColumnComment(), "'", "''") + "'";
            }

        }
        sb.append(retval);
        sb.append(");");
        // The whole statement is formatted once after all columns are joined.
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Returns null when the schema and table have no row; otherwise the comment becomes the
     * remarks and the type is VIEW when it equals VIEW ignoring case, TABLE for anything else. A
     * null type value throws NullPointerException at equalsIgnoreCase.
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
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses a plain Statement because identifiers cannot be bound as parameters; each name is
     * double-quoted with embedded double quotes doubled, so a"b becomes "a""b". Returns 0 when no
     * row comes back.
     */
    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        String queryString = QUERY_TABLE_COUNT_SQL.concat(DOUBLE_QUOTE)
                .concat(StringUtils.replace(schemaName, DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE)
                .concat(".").concat(DOUBLE_QUOTE)
                .concat(StringUtils.replace(tableName, DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE);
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
     * Takes column descriptions from a one-row probe of getTableFieldsQuerySQL, then overwrites
     * remarks and defaults from DatabaseMetaData.getColumns, matching exact column names; columns
     * the metadata does not report keep the probe's values. A null catalog and schemaName as the
     * schema pattern are passed, and tableName is a LIKE pattern, so _ and % in it act as
     * wildcards.
     */
    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        String sql = getTableFieldsQuerySQL(schemaName, tableName);
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);

        //column remark and default value fix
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
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every semicolon anywhere in the text and appends LIMIT 0,1, so at most one row is
     * fetched while getSelectSqlColumnMeta reads the column metadata; select * from t; becomes
     * select * from t LIMIT 0,1.
     */
    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        String querySQL = String.format(" %s LIMIT 0,1", sql.replace(";", ""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }


    /**
     * Reads key columns through DatabaseMetaData.getPrimaryKeys, again with a null catalog and
     * schemaName as the schema; JDBC orders these rows by COLUMN_NAME, and distinct drops repeats
     * while keeping first-seen order.
     */
    @Override
    public List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName) {
        List<String> ret = new ArrayList<>();
        try (ResultSet primaryKeys = connection.getMetaData().getPrimaryKeys(null, schemaName, tableName)) {
            while (primaryKeys.next()) {
                ret.add(primaryKeys.getString("COLUMN_NAME"));
            }
            return ret.stream().distinct().collect(Collectors.toList());

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
