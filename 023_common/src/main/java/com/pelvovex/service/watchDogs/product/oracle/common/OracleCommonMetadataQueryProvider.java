/*
 * Reads Oracle data-dictionary views over a JDBC connection that the caller supplies and turns the
 * rows into pojos, schema-keyed maps and HoJobTmp records that carry generated DDL. Constraint and
 * index rows are grouped by schema, table and object name. Each group then goes to the static
 * builders getDDLByConstraintInfo and getIndexByIndex, which assemble ALTER TABLE and CREATE INDEX
 * text and pass it through DDLFormatterUtils.format. getDDLByMetaData maps Oracle column types
 * onto a target type set to build CREATE TABLE. No mutable state is kept: each method opens and
 * closes its own statements, never closes the connection, and rethrows SQLException as
 * RuntimeException.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract, with only a protected constructor, so a product-specific subclass must be created to
 * get an instance; every query here runs against whatever connection is passed in.
 */
public abstract class OracleCommonMetadataQueryProvider extends AbstractMetadataProvider {
    private static final Logger log = LoggerFactory.getLogger(OracleCommonMetadataQueryProvider.class);
    private static final String DOUBLE_QUOTE = "\"";
    /**
     * Unions the current user's direct system privileges with those received through granted
     * roles, reporting the grantee as the current user for both halves. UNION drops rows that are
     * identical in all three columns, so a privilege granted both directly and via a role with the
     * same admin option appears once. checkPermission reads the privilegeType and isGrant aliases.
     */
    private static final String CHECK_PERMISSION = "SELECT USERNAME AS grantee,PRIVILEGE as privilegeType,ADMIN_OPTION AS isGrant FROM USER_sys_privs WHERE USERNAME = (SELECT USER FROM DUAL) UNION SELECT (SELECT USER FROM DUAL) AS grantee,PRIVILEGE as privilegeType,ADMIN_OPTION AS  isGrant FROM ROLE_SYS_PRIVS WHERE ROLE IN (SELECT GRANTED_ROLE FROM USER_ROLE_PRIVS)";
    /**
     * Bind order is owner, then table name. Rows come back in COLUMN_ID order, and NULLABLE is
     * decoded from N/Y to NO/YES, which getDDLByMetaData compares against "NO" to emit not null.
     */
    private static final String QUERY_TABLE_COLUMN_INFO = "SELECT OWNER as tableSchema, TABLE_NAME as tableName, COLUMN_NAME as columnName,\n" +
                                                          "COLUMN_ID as ordinalPosition, DATA_DEFAULT as columnDefault, DECODE(NULLABLE, 'N', 'NO', 'Y', 'YES') as isNullable,\n" +
                                                          "DATA_TYPE as dataType, DATA_LENGTH as characterMaximumLength, DATA_PRECISION as numericPrecision,\n" +
                                                          "DATA_SCALE as numericScale\n" +
                                                          "FROM ALL_TAB_COLUMNS\n" +
                                                          "WHERE OWNER = ? AND TABLE_NAME = ?order by COLUMN_ID";
    /**
     * Produces one row per constraint column; for a foreign key, the referenced table comes from
     * R_CONSTRAINT_NAME and the referenced column is matched on POSITION, so composite key columns
     * pair up by ordinal. UNIQUE constraints are excluded, and CHECK constraints are kept only
     * when they are not system-named, while every other type passes. updateRule and autoIncrement
     * are always null, and rows are sorted by key position.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO = " SELECT ac.OWNER as schemaName,ac.TABLE_NAME as tableName,ac.CONSTRAINT_NAME AS constraintName,\n" +
                                                              "acc.COLUMN_NAME AS  columnName,\n" +//判断具体哪个字段，大于一个就为组合约束
                                                              "CASE ac.CONSTRAINT_TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'C' THEN 'CHECK' WHEN 'R' THEN 'FOREIGN KEY'  ELSE ac.CONSTRAINT_TYPE END AS constraintType,\n" +//约束类型
                                                              "ac.R_OWNER AS referencedTableSchema,\n" +
                                                              "(SELECT DISTINCT racc.TABLE_NAME FROM ALL_CONS_COLUMNS racc WHERE ac.R_CONSTRAINT_NAME = racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER) AS referencedTableName,\n" +//关联表
                                                              "(SELECT racc.COLUMN_NAME FROM ALL_CONS_COLUMNS racc WHERE ac.R_CONSTRAINT_NAME = racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER AND acc.\"POSITION\"=racc.\"POSITION\") AS referencedColumnName,\n" +//关联字段
                                                              "ac.SEARCH_CONDITION AS checkWhere,\n" +//Check脚本
                                                              "null AS updateRule,\n" +//更新规则
                                                              "ac.DELETE_RULE AS deleteRule,\n" +//删除规则
                                                              "null AS autoIncrement,\n" +
                                                              "atc.DATA_TYPE AS constraintType\n" +
                                                              "FROM ALL_CONSTRAINTS ac \n" +
                                                              "LEFT JOIN ALL_CONS_COLUMNS acc ON ac.CONSTRAINT_NAME = acc.CONSTRAINT_NAME AND ac.OWNER = acc.OWNER  AND   ac.TABLE_NAME=acc.TABLE_NAME\n" +
                                                              "LEFT JOIN ALL_TAB_COLUMNS atc ON acc.OWNER= atc.OWNER AND acc.TABLE_NAME=atc.TABLE_NAME AND acc.COLUMN_NAME =atc.COLUMN_NAME\n" +
                                                              "WHERE ac.OWNER = ? AND ac.TABLE_NAME = ? AND (ac.GENERATED != 'GENERATED NAME' or ac.CONSTRAINT_TYPE !='C') AND ac.CONSTRAINT_TYPE !='U' ORDER BY acc.POSITION";
    private static final String QUERY_TABLE_COMMENT = "SELECT COLUMN_NAME, COMMENTS\n" +
                                                      "FROM ALL_COL_COMMENTS\n" +
                                                      "WHERE OWNER = ? AND TABLE_NAME = ?";
    /**
     * Fetches the attributes of one sequence, bound as owner then sequence name;
     * getDDLBySequenceName hands the rows to SequencePojo.
     */
    private static final String QUERY_SEQUENCE = "SELECT SEQUENCE_OWNER AS tableSchema, SEQUENCE_NAME AS sequenceName, MIN_VALUE AS sequenceMinValue, MAX_VALUE AS sequenceMaxValue, INCREMENT_BY AS incrementBy, CYCLE_FLAG AS cycleFlag, ORDER_FLAG AS orderFlag, CACHE_SIZE AS cacheSize, LAST_NUMBER AS lastNumber FROM all_sequences WHERE SEQUENCE_OWNER = ? AND SEQUENCE_NAME = ?";
    //主键
    private static final String QUERY_TABLE_PK = "SELECT\n" +
                                                 "\tcols.column_name\n" +
                                                 "FROM\n" +
                                                 "\tall_constraints cons,\n" +
                                                 "\tall_cons_columns cols\n" +
                                                 "WHERE\n" +
                                                 "\tcols.owner = ?\n" +
                                                 "\tAND cols.table_name = ?\n" +
                                                 "\tAND cons.constraint_type = 'P'\n" +
                                                 "\tAND cons.constraint_name = cols.constraint_name\n" +
                                                 "\tAND cons.owner = cols.owner\n" +
                                                 "ORDER BY\n" +
                                                 "\tcols.table_name,\n" +
                                                 "\tcols.position";
    /**
     * getDatabaseVersion keeps only the first column of the first row this returns.
     */
    private static final String SHOW_DATABASE_VERSION = "SELECT * FROM v$version";
    private static final String QUERY_TABLE_DDL = "SELECT DBMS_METADATA.GET_DDL('TABLE','%s','%s') FROM DUAL ";
    private static final String QUERY_VIEW_DDL = "SELECT DBMS_METADATA.GET_DDL('VIEW','%s','%s') FROM DUAL ";
    private static final String QUERY_TABLE_LIST_SQL = "SELECT `TABLE_NAME` FROM `information_schema`.`TABLES` WHERE `TABLE_SCHEMA` = ?";
    /**
     * The inner join to all_tab_comments means a table appears only if it has a matching comments
     * row; queryTableList groups the result by TABLE_SCHEMA.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT t.owner as TABLE_SCHEMA, t.table_name as TABLE_NAME, c.comments as TABLE_COMMENT \n" +
                                                           "FROM ALL_TABLES t\n" +
                                                           "JOIN all_tab_comments c ON t.owner = c.owner AND t.table_name = c.table_name";
    //查询表信息以及行数、容量
    private static final String QUERY_ALL_INFORMATION_LIST_SQL = "SELECT\n" +
                                                                 "  t.OWNER AS TABLE_SCHEMA,\n" +
                                                                 "  t.TABLE_NAME AS TABLE_NAME,\n" +
                                                                 "  'TABLE' AS TABLE_TYPE,\n" +
                                                                 "  c.COMMENTS AS TABLE_COMMENT,\n" +
                                                                 "  NVL(t.NUM_ROWS,0) AS TABLE_ROWS,\n" +
                                                                 "  NVL(s.data_bytes,0) AS TABLE_CAPACITY \n" +
                                                                 "FROM\n" +
                                                                 "  ALL_TABLES t\n" +
                                                                 "  LEFT JOIN ALL_TAB_COMMENTS c ON c.OWNER = t.OWNER \n" +
                                                                 "  AND c.TABLE_NAME = t.TABLE_NAME\n" +
                                                                 "  LEFT JOIN ( SELECT OWNER, SEGMENT_NAME, SUM( bytes ) AS data_bytes FROM DBA_SEGMENTS GROUP BY OWNER, SEGMENT_NAME ) s ON t.OWNER = s.OWNER \n" +
                                                                 "  AND t.TABLE_NAME = s.SEGMENT_NAME \n" +
                                                                 "UNION ALL\n" +
                                                                 "SELECT\n" +
                                                                 "  v.OWNER AS TABLE_SCHEMA,\n" +
                                                                 "  v.VIEW_NAME AS TABLE_NAME,\n" +
                                                                 "  'VIEW' AS TABLE_TYPE,\n" +
                                                                 "  c.COMMENTS AS TABLE_COMMENT,\n" +
                                                                 "  NULL AS TABLE_ROWS,\n" +
                                                                 "  NULL AS TABLE_CAPACITY \n" +
                                                                 "FROM\n" +
                                                                 "  ALL_VIEWS v\n" +
                                                                 "  LEFT JOIN ALL_TAB_COMMENTS c ON c.OWNER = v.OWNER \n" +
                                                                 "  AND c.TABLE_NAME = v.VIEW_NAME";
    /**
     * QUERY_ALL_INFORMATION_LIST_SQL for an account that cannot read DBA_SEGMENTS: capacities come
     * from the login user's own segments, so other owners' tables report 0.
     */
    private static final String QUERY_USER_INFORMATION_LIST_SQL = QUERY_ALL_INFORMATION_LIST_SQL.replace(
            "SELECT OWNER, SEGMENT_NAME, SUM( bytes ) AS data_bytes FROM DBA_SEGMENTS GROUP BY OWNER, SEGMENT_NAME",
            "SELECT USER AS OWNER, SEGMENT_NAME, SUM( bytes ) AS data_bytes FROM USER_SEGMENTS GROUP BY SEGMENT_NAME");
    /**
     * Groups by owner and table so each table yields one row; its type comes from a scalar
     * subquery on ALL_TAB_COMMENTS and its capacity from the current user's segments matched on
     * segment name and tablespace.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_ROWS_SQL = " SELECT t.OWNER AS TABLE_SCHEMA,t.TABLE_NAME AS TABLE_NAME,\n" +
                                                                      "    (SELECT c.TABLE_TYPE  FROM ALL_TAB_COMMENTS c WHERE c.OWNER=t.OWNER AND c.TABLE_NAME=t.TABLE_NAME) AS TABLE_TYPE,\n" +
                                                                      "    max(t.NUM_ROWS) AS TABLE_ROWS,\n" +
                                                                      "    sum(us.bytes) AS TABLE_CAPACITY\n" +
                                                                      "FROM ALL_TABLES t \n" +
                                                                      "LEFT JOIN user_SEGMENTS us ON t.OWNER = USER AND t.TABLE_NAME=us.SEGMENT_NAME  AND t.TABLESPACE_NAME=us.TABLESPACE_NAME \n" +
                                                                      "GROUP BY  t.OWNER,t.TABLE_NAME";

    /**
     * Inner join to all_tab_comments, so only views with a comments row are returned;
     * queryViewList groups the result by owner.
     */
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT t.owner as TABLE_SCHEMA,t.view_name as TABLE_NAME, c.comments as TABLE_COMMENT\n" +
                                                          "FROM ALL_VIEWS t\n" +
                                                          "JOIN all_tab_comments c ON t.owner = c.owner AND t.view_name = c.table_name";
    /**
     * Lists every procedure object visible to the session, one row per owner and name.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT OWNER,OBJECT_NAME FROM ALL_OBJECTS  WHERE OBJECT_TYPE='PROCEDURE'";
    private static final String QUERY_ALL_BAS_TABLE_COL_NAME = "SELECT COL_NAME as columnName FROM all_columns WHERE TABLE_ID =(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  =(SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?) AND TYPE_NAME IN ('LONG','FLOAT','NUMBER')";
    /**
     * Lists owner and name for every visible sequence; querySequenceList groups by owner.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT SEQUENCE_OWNER,SEQUENCE_NAME FROM ALL_SEQUENCES";
    private static final String QUERY_TABLE_METADATA_SQL = "SELECT `TABLE_COMMENT`,`TABLE_TYPE` FROM `information_schema`.`TABLES` WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` = ?";
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";
    private static final String SELECT_TRIGGER_SQL = "SELECT TRIGGER_NAME AS triggerName, TRIGGER_TYPE AS actionTiming, TRIGGERING_EVENT AS eventType,\n" +
                                                     "        TABLE_OWNER AS tableSchema, TABLE_NAME AS tableName,REFERENCING_NAMES AS referencingNames,\n" +
                                                     "        WHEN_CLAUSE AS whenAction, TRIGGER_BODY AS actionStatement\n" +
                                                     "        FROM all_triggers\n" +
                                                     "        WHERE TABLE_OWNER = ? AND (TABLE_NAME IN (";
    /**
     * Lists every visible trigger as name and owning schema, read back by queryTriggerList through
     * these aliases.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT TRIGGER_NAME AS triggerName,OWNER AS triggerSchema\n" +
                                                             "FROM ALL_TRIGGERS";
    /**
     * Prefix only: countExecutor appends the quoted schema and table to complete the statement.
     */
    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    /**
     * Passes the factory provider up to AbstractMetadataProvider, which keeps it; this class adds
     * no fields of its own.
     */
    protected OracleCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * 包名，表名，字段名 不转大写，加引号，为了区分大小写
     **/
    private static String addQuotation(String key) {
        // Doubling each embedded double quote escapes it inside an Oracle quoted identifier; for
        // example, a"b becomes "a""b". Because quoted identifiers keep their case, callers must
        // pass names exactly as the dictionary stores them.
        return "\"".concat(key.replace("\"", "\"\"")).concat("\"");
    }

    //拼出DDL返回
    private static String getDDLByConstraintInfo(List<ConstraintPojo> list, String tableSchema, String tableName) {
        // Precondition: list is non-empty and holds the rows of a single constraint, because only
        // list.get(0) decides the branch and supplies the constraint name, referenced table and
        // rules. A type matching none of the three branches leaves the builder empty, so the
        // formatted result is empty and callers skip it.
        StringBuilder ddlRetGenerate = new StringBuilder();
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(list.get(0).getConstraintType())) {
            //有一个字段为主键
            ddlRetGenerate.append("ALTER TABLE ")
                          .append("\"")
                          .append(tableSchema)
                          .append("\"")
                          .append(".")
                          .append("\"")
                          .append(tableName)
                          .append("\"")
                          .append(" ADD PRIMARY KEY(");
            // With several rows, the key is composite: every column is listed in list order,
            // separated by commas, and the parenthesis is closed once after the loop.
            if (list.size() > 1) {
                //如果复合主键
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) ddlRetGenerate.append(",");
                    ddlRetGenerate.append("\"").append(list.get(i).getColumnName()).append("\"");
                }
                ddlRetGenerate.append(")");
                // Identity clauses are emitted only for rows whose getExtra flag is set. If two or
                // more are flagged, each one becomes a separate ALTER TABLE statement joined with
                // "; ". If exactly one is flagged, a MODIFY clause is appended to the primary-key
                // statement. Example: columns A and B with only B flagged, type NUMBER and
                // autoIncrement 1 gives ALTER TABLE "S"."T" ADD PRIMARY KEY("A","B") MODIFY "B"
                // NUMBER identity(1,1).
                List<ConstraintPojo> collect = list.stream().filter(ConstraintPojo::getExtra).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(collect)) {
                    if (collect.size() > 1) {
                        //主键为组合主键，但是不止指定一个字段为自增
                        for (ConstraintPojo constraintPojo : collect) {
                            ddlRetGenerate.append("; ")
                                          .append("ALTER TABLE ")
                                          .append("\"")
                                          .append(tableSchema)
                                          .append("\"")
                                          .append(".")
                                          .append("\"")
                                          .append(tableName)
                                          .append("\"")
                                          .append(" ALTER column ")
                                          .append("\"")
                                          .append(constraintPojo.getColumnName())
                                          .append("\"")
                                          .append(" ")
                                          .append(constraintPojo.getDataType())
                                          .append(" identity(")
                                          .append(constraintPojo.getAutoIncrement())
                                          .append(",1)");
                        }
                    } else {
                        for (ConstraintPojo constraintPojo : collect) {
                            ddlRetGenerate.append(" MODIFY ")
                                          .append("\"")
                                          .append(constraintPojo.getColumnName())
                                          .append("\"")
                                          .append(" ")
                                          .append(constraintPojo.getDataType())
                                          .append(" identity(")
                                          .append(constraintPojo.getAutoIncrement())
                                          .append(",1)");
                        }
                    }
                }
            } else {
                // Single-column key: the loop runs once, and the closing parenthesis is appended
                // together with the column name because the composite branch's closing step is not
                // reached here.
                for (ConstraintPojo constraintPojo : list) {
                    ddlRetGenerate.append("\"").append(constraintPojo.getColumnName()).append("\")");

                    if (constraintPojo.getExtra()) {
                        //判断自增属性
                        ddlRetGenerate.append(" MODIFY ")
                                      .append("\"")
                                      .append(constraintPojo.getColumnName())
                                      .append("\"")
                                      .append(" ")
                                      .append(constraintPojo.getDataType())
                                      .append(" identity(")
                                      .append(constraintPojo.getAutoIncrement())
                                      .append(",1)");
                    }
                }
            }
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(list.get(0).getConstraintType())) {
            //有一个字段为外键
            ddlRetGenerate.append("ALTER TABLE ")
                          .append("\"")
                          .append(tableSchema)
                          .append("\"")
                          .append(".\"")
                          .append(tableName)
                          .append("\"")
                          .append(" ADD CONSTRAINT ")
                          .append("\"")
                          .append(list.get(0).getConstraintName())
                          .append("\"")
                          .append(" FOREIGN KEY(");
            // Local key columns are written in list order; the referenced columns below use the
            // same order, so element i on each side forms one pair of the key.
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) ddlRetGenerate.append(",");
                ddlRetGenerate.append("\"").append(list.get(i).getColumnName()).append("\"");
            }
            ddlRetGenerate.append(")").append(" REFERENCES ").append("\"");

            // Referenced schema and table are taken from the first row only, since every row of
            // one foreign key points at the same parent table.
            ddlRetGenerate.append(list.get(0).getReferencedTableSchema())
                          .append("\"")
                          .append(".")
                          .append("\"")
                          .append(list.get(0).getReferencedTableName())
                          .append("\"")
                          .append(" ")
                          .append("(");

            // Example: rows (A→X) and (B→Y) yield FOREIGN KEY("A","B") REFERENCES "RS"."RT"
            // ("X","Y"), with each row's referencedColumnName coming from the POSITION match in
            // the query.
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) ddlRetGenerate.append(",");
                ddlRetGenerate.append("\"").append(list.get(i).getReferencedColumnName()).append("\"");
            }

            ddlRetGenerate.append(")")
                          .append(" ");
            // The constraint queries in this class always select null for updateRule, so for them
            // ON UPDATE is never emitted; the delete rule is appended as the dictionary reports
            // it.
            if (list.get(0).getUpdateRule() != null)
                ddlRetGenerate.append("ON UPDATE ").append(list.get(0).getUpdateRule());
            if (list.get(0).getDeleteRule() != null)
                ddlRetGenerate.append(" ON DELETE ").append(list.get(0).getDeleteRule());
            ddlRetGenerate.append(";");

        } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(list.get(0).getConstraintType())) {
            // A CHECK constraint is rebuilt from the first row's search condition alone, because
            // every row of the same constraint carries the same condition text.
            ddlRetGenerate.append("ALTER TABLE ")
                          .append("\"")
                          .append(tableSchema)
                          .append("\"")
                          .append(".")
                          .append("\"")
                          .append(tableName)
                          .append("\"")
                          .append(" ADD CHECK(")
                          .append(list.get(0).getCheckWhere())
                          .append(");");
        }
        // Whatever branch ran, the text is normalised by DDLFormatterUtils.format; an unmatched
        // constraint type gives it an empty string.
        return DDLFormatterUtils.format(ddlRetGenerate.toString());
    }

    /**
     * Groups the rows by index name and emits one CREATE INDEX statement per group, skipping the
     * index named pKName and any group whose first row is flagged primary. Callers in this class
     * pass the rows of one index, so the map usually has a single entry. Example: a non-unique
     * NORMAL index IDX1 on S.T with columns C1 and C2 gives CREATE INDEX "IDX1" on "S"."T"
     * ("C1","C2") INDEXTYPE IS BTREE LOCAL;
     */
    private static String getIndexByIndex(String pKName, List<ColumnIndexPojo> list, String schema, String tableName) {
        Map<String, List<ColumnIndexPojo>> indexNameMap = list.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
        StringBuilder finalIndexDdl = new StringBuilder();
        //根据索引名称分割
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : indexNameMap.entrySet()) {
            String indexName = entry.getKey();
            // StringUtils.equals handles null; pKName is the empty string when the table has no
            // primary key, so no real index name matches it.
            if (StringUtils.equals(indexName, pKName)) {
                continue;
            }
            List<ColumnIndexPojo> columns = entry.getValue();
            Boolean primary = entry.getValue().get(0).getIsPrimary();
            if (primary) {
                //主键索引直接跳过
                continue;
            }
            // Uniqueness, index type and primary flag are read from the first row only, because
            // every row of one index carries the same index-level attributes.
            boolean isUnique = columns.get(0).getIsUnique();
            StringBuilder retval = new StringBuilder();

            if (isUnique) {
                retval.append("CREATE UNIQUE INDEX \"");
            } else {
                retval.append("CREATE INDEX \"");
            }
            retval.append(indexName).append("\" on ")
                  .append("\"")
                  .append(schema)
                  .append("\"")
                  .append(".")
                  .append("\"")
                  .append(tableName)
                  .append("\"");

            retval.append(" (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    retval.append(",");
                }
                // The first row's index type decides for the whole index: a function-based index
                // lists each row's column expression verbatim, and any other index lists each
                // column name in double quotes.
                if (columns.get(0).getIndexType().equalsIgnoreCase("FUNCTION-BASED NORMAL")) {
                    retval.append(columns.get(i).getColumnExpression());
                } else {
                    retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
                }
            }
            retval.append(")");
            if ("FUNCTION-BASED NORMAL".equalsIgnoreCase(columns.get(0).getIndexType())) {
                retval.append(" LOCAL;");
                finalIndexDdl.append(retval);
                continue;
            }
            // Index-type mapping: NORMAL becomes BTREE, BITMAP becomes BITMAP, and any other type
            // also falls back to BTREE. Every statement ends with LOCAL and a semicolon, and
            // statements for several indexes are concatenated.
            retval.append(" INDEXTYPE IS ");

            if ("normal".equalsIgnoreCase(columns.get(0).getIndexType())) {
                retval.append("BTREE");
            } else if ("bitmap".equalsIgnoreCase(columns.get(0).getIndexType())) {
                retval.append("BITMAP");
            } else {
                retval.append("BTREE");
            }
            retval.append(" LOCAL;");
            finalIndexDdl.append(retval);
        }
        return DDLFormatterUtils.format(finalIndexDdl.toString());
    }

    /**
     * Returns an empty list for this product without querying the connection.
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        return Collections.emptyList();
    }

    /**
     * Closing the statement through try-with-resources also closes its result set. The method
     * returns the first column of the first v$version row, or null when the view returns no rows.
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
     * Binds owner and table into QUERY_TABLE_COLUMN_INFO and hands the result set to
     * ColumnMetaDataPojo for mapping. The finally block releases the result set and statement even
     * when the query throws.
     */
    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String tableName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO);
            ps.setString(1, schema);
            ps.setString(2, tableName);
            rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * Builds a map from schema to its tables with comments. The first row seen for a schema
     * creates that schema's list, and later rows append to it. Because the query has no ORDER BY,
     * the order of tables inside a list follows whatever order the database returns.
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL);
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
     * Same grouping as queryTableList but over ALL_VIEWS, so each map value lists the views of one
     * owner together with their comments.
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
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
     * Groups procedure names by owner; a fetch size of 100 asks the driver to pull rows in batches
     * of that size per round trip.
     */
    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_PROCESS_LIST_SQL);
            ps.setFetchSize(100);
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

    /**
     * Groups sequence names by owner, creating the list on the first sequence seen for each
     * schema.
     */
    @Override
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
        HashMap<String, List<SequenceCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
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
     * Groups trigger names by owning schema, reading the columns through the triggerSchema and
     * triggerName aliases set in QUERY_ALL_TRIGGER_LIST_SQL.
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
     * Loads the definitions of several views in one schema with a single query and wraps each in a
     * SourceTargetTemp holding the pojo as JSON and a CREATE VIEW statement. tableNames must be
     * non-empty because each name contributes one placeholder. Example: [V1, V2] gives IN (?, ?),
     * with the schema bound at index 1, V1 at 2 and V2 at 3.
     */
    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        List<SourceTargetTemp> sourceTargetTempList = new ArrayList<>();
        String querySql = "SELECT OWNER as tableSchema, VIEW_NAME as tableName, TEXT as viewDefinition\n"
                          +
                          "FROM ALL_VIEWS\n"
                          +
                          "WHERE OWNER = ? AND VIEW_NAME in (";
        StringBuilder inClause = new StringBuilder();
        // 判断一下，如果不是第一个元素，就要先加个逗号，拼接前面第一个元素，和后面的元素，然后依次继续拼接其余的元素
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        querySql = querySql + inClause.toString() + ")";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            // Every query built here is given a 30-second timeout, after which the driver aborts
            // it with an SQLException that is rethrown as RuntimeException.
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            List<ViewPojo> viewPojoList = ViewPojo.getViewPojoList(resultSet, 1);

            viewPojoList.forEach(viewPojo -> {
                SourceTargetTemp s = new SourceTargetTemp();
                s.setSchemaName(schema);
                s.setTableName(viewPojo.getTableName());
                s.setSource(JSON.toJSONString(viewPojo));
                // Schema and view name are quoted with addQuotation while the dictionary TEXT is
                // inserted unchanged; for example, HR and V give CREATE VIEW "HR"."V" AS <text>;
                String ddl = String.format("CREATE VIEW %s.%s AS %s;",
                        addQuotation(schema),
                        addQuotation(viewPojo.getTableName()),
                        viewPojo.getViewDefinition());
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
     * Fetches one view's definition and then has getAlias attach that view's column names to the
     * first pojo before returning the list.
     */
    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        String querySql = "SELECT OWNER as tableSchema, VIEW_NAME as tableName, TEXT as viewDefinition\n"
                          +
                          "FROM ALL_VIEWS\n"
                          +
                          "WHERE OWNER = ? AND VIEW_NAME in (?)";
        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<ViewPojo> viewPojos = ViewPojo.getViewPojoList(resultSet, 1);
                return getAlias(conn, tableSchema, tableName, viewPojos);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Views appear in ALL_TAB_COLUMNS, so this query returns the view's column names; only the
     * first pojo receives them, which matches callers that look up a single view. No ORDER BY is
     * used, so column order is whatever the database returns.
     */
    private List<ViewPojo> getAlias(Connection conn, String tableSchema, String tableName, List<ViewPojo> viewPojos) {
        String querySql = "SELECT COLUMN_NAME as columnName \n" +
                          "                    FROM ALL_TAB_COLUMNS \n" +
                          "                    WHERE OWNER = ? AND TABLE_NAME in (?)";
        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<String> viewColumn = new ArrayList<>();
                while (resultSet.next()) {
                    viewColumn.add(resultSet.getString("columnName"));
                }
                if (CollectionUtil.isNotEmpty(viewPojos)) {
                    viewPojos.get(0).setViewColumn(viewColumn);
                }
                return viewPojos;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ALL_SOURCE stores a procedure one line per row; ordering by LINE lets ProcessPojo receive
     * the lines in source order. Note the bind order here is name first, then owner.
     */
    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        String querySql = "SELECT OWNER,NAME,TEXT,TYPE FROM ALL_SOURCE WHERE TYPE='PROCEDURE' AND NAME = ? AND OWNER = ? ORDER BY LINE ASC";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcObjectName);
            statement.setString(2, srcSchemaName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            return ProcessPojo.getProcessDefinition(resultSet, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
    }

    /**
     * Binds owner then sequence name into QUERY_SEQUENCE and lets SequencePojo read the single
     * matching row.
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
            return SequencePojo.getSequencePojo(rs, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * Reads the trigger's source rows from all_source, bound as owner then trigger name, and
     * passes them to TriggerPojo.
     */
    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT * FROM all_source WHERE TYPE='TRIGGER' AND OWNER=? AND NAME=?");
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return TriggerPojo.getTriggerPojo(rs, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * Groups tables and views by schema. When the query returns no rows the method returns null
     * rather than an empty map, so callers must check for null.
     */
    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        try {
            return getInformation(connection, QUERY_ALL_INFORMATION_LIST_SQL);
        } catch (SQLException e) {
            // ORA-00942: the account cannot read DBA_SEGMENTS, so its own segments are read.
            if (e.getErrorCode() != 942) {
                throw new RuntimeException(e);
            }
        }
        try {
            return getInformation(connection, QUERY_USER_INFORMATION_LIST_SQL);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, List<TableCommentPojo>> getInformation(Connection connection, String sql) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
                if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                    return tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
                }
            }
        }
        return null;
    }


    /**
     * Keeps only rows whose type equals the TABLE nick name and keys them by schema concatenated
     * with table name with no separator, for example HR and EMP give HREMP. Collectors.toMap
     * throws IllegalStateException if two rows produce the same key. Returns null when no rows
     * come back.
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
     * Returns null for this product instead of a column list.
     */
    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        return null;
    }


    //查询模式名
    @Override
    public List<String> getSchemaNames(Connection connection) {
        // Treats every database user listed in ALL_USERS as a schema, because an Oracle schema is
        // the set of objects owned by one user.
        List<String> schemaNames = new ArrayList<>();
        String query="SELECT USERNAME AS SCHEMA_NAME FROM ALL_USERS";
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

    //查询表中字段类型为以下的字段名
    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
        // Each type name is wrapped in single quotes and joined into a literal IN list, NUMBER and
        // FLOAT giving 'NUMBER','FLOAT'. The map returned goes from upper-cased column name to the
        // name as stored, so callers can look columns up without regard to case. SQLException
        // propagates here rather than being wrapped.
        List<String> type = Arrays.asList("NUMBER", "FLOAT")
                .stream()
                .map(s -> "'" + s + "'")
                .collect(Collectors.toList());
        String inClause = String.join(",", type.stream().map(Object::toString).toArray(String[]::new));
        String souDDL = new StringBuffer("select column_name from ")
                .append("all_tab_columns ")
                .append(" WHERE owner = ?")
                .append(" AND table_name = ?")
                .append(" AND data_type IN ").append("(").append(inClause).append(")").toString();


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
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // A row is flagged primary when its index is unique and its name contains PK;
        // getIndexByIndex also skips the index whose name matches the table's primary key.
        String querySql = "SELECT\n" +
                          "i.table_owner AS tableSchema,\n" +
                          "i.table_name AS tableName,\n" +
                          "i.index_name AS indexName,\n" +
                          "aic.column_name AS columnName,\n" +
                          "i.index_type AS indexType,\n" +
                          "CASE i.uniqueness WHEN 'UNIQUE' THEN '1' WHEN 'NONUNIQUE' THEN '0' ELSE i.uniqueness END AS isUnique,\n" +
                          "CASE WHEN (i.uniqueness = 'UNIQUE' AND INSTR(i.index_name, 'PK')>0 ) THEN 'true' ELSE 'false' END AS isPrimary,\n" +
                          "ie.column_expression AS columnExpression\n" +
                          "FROM\n" +
                          "ALL_INDEXES i\n" +
                          "LEFT JOIN ALL_IND_COLUMNS aic ON\n" +
                          "i.table_owner = aic.table_owner\n" +
                          "AND i.table_name = aic.table_name\n" +
                          "AND i.index_name = aic.index_name\n" +
                          "LEFT JOIN ALL_IND_EXPRESSIONS ie ON\n" +
                          "i.owner = ie.index_owner\n" +
                          "AND i.index_name = ie.index_name\n" +
                          "AND aic.column_position = ie.column_position\n" +
                          "WHERE\n" +
                          "i.table_owner = ?\n" +

                          "AND i.table_name in (";
        StringBuilder inClause = new StringBuilder();
        // 判断一下，如果不是第一个元素，就要先加个逗号，拼接前面第一个元素，和后面的元素，然后依次继续拼接其余的元素
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                inClause.append(", ");
            }
            inClause.append("?");
        }
        // Ordering by column position matters because groupingBy keeps encounter order within each
        // list, so the columns of every index group come out in their key order.
        querySql = querySql + inClause.append(")") +
                   " ORDER BY aic.COLUMN_POSITION";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            List<ColumnIndexPojo> culumnIndexPojo = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 4);
            Map<String, List<ColumnIndexPojo>> tableIndexMap = culumnIndexPojo.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> entry : tableIndexMap.entrySet()) {
                String tableName = entry.getKey();
                List<ColumnIndexPojo> columns = entry.getValue();
                //key为索引名称
                Map<String, List<ColumnIndexPojo>> stringListMap = columns.stream().collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                //每个索引遍历
                for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : stringListMap.entrySet()) {
                    List<ColumnIndexPojo> value = stringListEntry.getValue();
                    boolean isUnique = value.get(0).getIsUnique();
                    // getIndexPK issues a JDBC metadata lookup each time it is called, so this
                    // costs one extra round trip per index.
                    String indexPK = getIndexPK(conn, schema, tableName);
                    String index = getIndexByIndex(indexPK, value, schema, tableName);
                    if (ObjectUtil.isEmpty(index)) {
                        continue;
                    }
                    HoJobTmp s = new HoJobTmp();
                    // Source and destination fields hold the same DDL and JSON, so the destination
                    // starts as a copy of the source. The record type is UNIQUE_INDEXES or INDEXES
                    // depending on the first row's uniqueness.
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
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
        return jobTmpList;
    }

    /**
     * 用模式集查索引信息
     *
     * @param conn          连接对象
     * @param shemaNameList 模式集合
     * @param tableNameList 表名集合
     * @return HoJobTmp实体对象集合
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        // Same output as assembleIndex, but across a list of schemas and tables at once: the query
        // matches any listed table under any listed schema. Schema values are bound at indexes
        // 1..m and table names at m+1..m+n; with two schemas and three tables, schemas take 1 and
        // 2 and tables take 3 to 5. Both lists must be non-empty because each contributes an IN
        // list.
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        StringBuilder sqlBuilder = new StringBuilder("SELECT\n" +
                "    i.table_owner AS tableSchema,\n" +
"    i.table_name AS tableName,\n" +
"    i.index_name AS indexName,\n" +
"    aic.column_name AS columnName, \n" +
"    i.index_type AS indexType,\n" +
"    CASE i.uniqueness WHEN 'UNIQUE' THEN '1' WHEN 'NONUNIQUE' THEN '0' ELSE i.uniqueness END AS isUnique,\n" +
"    CASE WHEN (i.uniqueness = 'UNIQUE' AND INSTR(i.index_name, 'PK')>0 ) THEN 'true' ELSE 'false' END AS isPrimary,\n" +
"    aic.column_position, \n" +
"    ie.column_expression AS columnExpression\n" +
"FROM\n" +
"    ALL_INDEXES i\n" +
"LEFT JOIN ALL_IND_COLUMNS aic ON\n" +
"    i.owner = aic.index_owner \n" +
"    AND i.index_name = aic.index_name\n" +
"LEFT JOIN ALL_IND_EXPRESSIONS ie ON \n" +
"    i.owner = ie.index_owner\n" +
"    AND i.index_name = ie.index_name\n" +
"    AND aic.column_position = ie.column_position \n" +
"WHERE\n" +
"    i.table_owner in (");
        StringBuilder inShemaName = new StringBuilder();

        // 判断一下，如果不是第一个元素，就要先加个逗号，拼接前面第一个元素，和后面的元素，然后依次继续拼接其余的元素
        for(int i=0;i<shemaNameList.size();i++){
            if(i==0){
                inShemaName.append("?");
            }else{
                inShemaName.append(",?");
            }
        }
        StringBuilder inTableName=new StringBuilder();
        for(int i=0;i<tableNameList.size();i++){
            if(i==0){
                inTableName.append("?");
            }else{
                inTableName.append(",?");
            }
        }
        String sql=sqlBuilder.append(inShemaName)
                .append(") ")
                .append("AND i.table_name in (")
                .append(inTableName)
                .append(") ORDER BY aic.COLUMN_POSITION")
                .toString();
        // The extra join to ALL_IND_EXPRESSIONS on index owner, index name and column position
        // fills columnExpression for function-based index columns; for ordinary columns it stays
        // null.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            //拼接查询条件的参数
            for(int i=0;i<shemaNameList.size();i++){
                statement.setString(i+1,shemaNameList.get(i));
            }
            for(int i=0;i<tableNameList.size();i++){
                statement.setString(i+shemaNameList.size()+1,tableNameList.get(i));
            }
            statement.setQueryTimeout(30);
            try(ResultSet resultSet = statement.executeQuery();) {
                List<ColumnIndexPojo>pojoList=ColumnIndexPojo.getCulumnIndexPojo(resultSet,4);
                //拼装HoJobTmp对象
                //根据模式名分类
                Map<String,List<ColumnIndexPojo>> schemaNameMap=pojoList.stream()
                        .collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema,Collectors.toList()));
                // Grouping is nested schema, then table, then index name, so every HoJobTmp
                // describes one index and can be given its schema and table, which assembleIndex
                // does not set.
                for (Map.Entry<String, List<ColumnIndexPojo>> schemaNameEntry : schemaNameMap.entrySet()) {
                    String schemaName = schemaNameEntry.getKey();
                    List<ColumnIndexPojo>pojoListBySchemaName=schemaNameEntry.getValue();
                    //根据表名分类
                    Map<String,List<ColumnIndexPojo>> tableNameMap=pojoListBySchemaName.stream()
                            .collect(Collectors.groupingBy(ColumnIndexPojo::getTableName,Collectors.toList()));
                    //遍历表名分组
                    for (Map.Entry<String, List<ColumnIndexPojo>> tableNameEntry : tableNameMap.entrySet()) {
                        String tableName = tableNameEntry.getKey();
                        List<ColumnIndexPojo> pojoListByTableName = tableNameEntry.getValue();
                        //根据索引名分类
                        Map<String,List<ColumnIndexPojo>> indexNameMap = pojoListByTableName.stream()
                                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName,Collectors.toList()));
                        //遍历索引名分组
                        for (Map.Entry<String, List<ColumnIndexPojo>> indexNameEntry : indexNameMap.entrySet()) {
                            List<ColumnIndexPojo> value = indexNameEntry.getValue();
                            Boolean isUnique = value.get(0).getIsUnique();
                            String indexPK = getIndexPK(conn, schemaName, tableName);
                            String index = getIndexByIndex(indexPK, value, schemaName, tableName);
                            if (ObjectUtil.isEmpty(index)) {
                                continue;
                            }
                            HoJobTmp s =new HoJobTmp();
                            s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode() : BaseEnum.JobTmpType.INDEXES.getCode());
                            s.setSrcObjectNameSub(indexNameEntry.getKey());
                            s.setSrcDdl(index);
                            s.setSrcField(JSONObject.toJSONString(value));
                            s.setDestObjectNameSub(indexNameEntry.getKey());
                            s.setDestField(JSONObject.toJSONString(value));
                            s.setDestDdl(index);
                            s.setTag(true);
                            s.setSrcSchemaName(schemaName);
                            s.setSrcObjectName(tableName);
                            jobTmpList.add(s);
                        }
                    }
                }
            }
        }catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    /**
     * Each partition row is multiplied by its subpartitions and by the partition and subpartition
     * key columns joined in, so one partition can yield several rows before
     * TablePartitionPojo.analysis processes them. Each resulting pojo becomes a HoJobTmp typed
     * PARTITION, switched to SUBPARTITION when the pojo reports a subpartition, with destination
     * names copied from the source.
     */
    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String querySql = "SELECT \n" +
                          "    dtp.TABLE_OWNER AS TABLE_SCHEMA,\n" +
                          "    dtp.TABLE_NAME,\n" +
                          "    dtp.PARTITION_NAME,\n" +
                          "    dtp.PARTITION_POSITION AS PARTITION_ORDINAL_POSITION,\n" +
                          "    dpt.PARTITIONING_TYPE AS PARTITION_METHOD,\n" +
                          "    apkc.COLUMN_NAME AS PARTITION_EXPRESSION,\n" +
                          "    dtp.HIGH_VALUE AS PARTITION_DESCRIPTION,\n" +
                          "    dts.SUBPARTITION_NAME,\n" +
                          "    dts.SUBPARTITION_POSITION AS SUBPARTITION_ORDINAL_POSITION,\n" +
                          "    dpt.SUBPARTITIONING_TYPE AS SUBPARTITION_METHOD,\n" +
                          "    dskc.COLUMN_NAME AS SUB_PARTITION_EXPRESSION,\n" +
                          "    dts.HIGH_VALUE AS SUB_PARTITION_DESCRIPTION\n" +
                          "FROM \n" +
                          "    ALL_TAB_PARTITIONS dtp\n" +
                          "LEFT JOIN \n" +
                          "    ALL_PART_TABLES dpt \n" +
                          "    ON dtp.TABLE_NAME = dpt.TABLE_NAME \n" +
                          "    AND dtp.TABLE_OWNER = dpt.OWNER\n" +
                          "LEFT JOIN \n" +
                          "    ALL_PART_KEY_COLUMNS apkc \n" +
                          "    ON apkc.NAME = dtp.TABLE_NAME \n" +
                          "    AND apkc.OWNER = dtp.TABLE_OWNER\n" +
                          "LEFT JOIN \n" +
                          "    ALL_SUBPART_KEY_COLUMNS dskc \n" +
                          "    ON dskc.NAME = dtp.TABLE_NAME \n" +
                          "    AND dskc.OWNER = dtp.TABLE_OWNER\n" +
                          "LEFT JOIN \n" +
                          "    ALL_TAB_SUBPARTITIONS dts \n" +
                          "    ON dtp.TABLE_NAME = dts.TABLE_NAME \n" +
                          "    AND dtp.PARTITION_NAME = dts.PARTITION_NAME\n" +
                          "    AND dtp.TABLE_OWNER = dts.TABLE_OWNER\n" +
                          "WHERE \n" +
                          "    dtp.TABLE_OWNER=?  and dtp.TABLE_NAME = ?";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            List<TablePartitionPojo> partitionList = TablePartitionPojo.analysis(resultSet, 2);
            // A table with no partitions returns the empty list straight away, before any HoJobTmp
            // is built.
            if (CollectionUtil.isEmpty(partitionList)) {
                return jobTmpList;
            }
            partitionList.stream().forEach(partition -> {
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
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet, statement);
        }
        return jobTmpList;
    }

    /**
     * Looks up the table's primary key name first so that the index backing the primary key is
     * left out of the generated DDL.
     */
    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String schema, String tableName) {
        String indexPK = getIndexPK(conn, schema, tableName);
        return getIndexByIndex(indexPK, columnIndexPojos, schema, tableName);
    }

    /**
     * Instance form of the static builder; the connection is not used because the DDL comes
     * entirely from the pojos.
     */
    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    //将JDBC中获取的PK_NAME作为索引名称
    private String getIndexPK(Connection connection, String schema, String tableName) {
        // Every row of the JDBC primary-key result for one table carries the same PK_NAME, so
        // keeping the last value is the same as keeping the first. When the table has no primary
        // key the result is the empty string.
        try {
            String res = "";
            try (ResultSet resultSet = connection.getMetaData().getPrimaryKeys(connection.getCatalog(), schema, tableName)) {
                while (resultSet.next()) {
                    res = resultSet.getString("PK_NAME");
                }
            }
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the raw constraint rows of one table without grouping or DDL; the result set is
     * closed when the statement closes at the end of try-with-resources.
     */
    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        try (PreparedStatement statement = connection.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return ConstraintPojo.getConstraintPojo(resultSet, 2);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one query computing MAX, the average rounded to 2 places, and MIN of the quoted
     * column, then rescales each value to scale 2 with HALF_UP. The result list is therefore max,
     * average, min. Example: values 1, 2 and 4 give 4.00, 2.33 and 1.00.
     */
    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        String quotedColumn = addQuotation(srcBasicsCoulmn);
        String ddl = new StringBuffer("select  ").append("MAX(").append(quotedColumn).append("),")
                .append("ROUND(AVG(").append(quotedColumn).append("),2), ")
                .append("MIN(").append(quotedColumn).append(") ")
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
            while (res.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    BigDecimal value = res.getBigDecimal(i);
                    BigDecimal row = value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP);
                    resultList.add(row);
                }
            }
            return resultList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (statement != null) try {
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Counts rows of the quoted schema.table; COUNT(*) always returns one row, so the null initial
     * value is replaced whenever the query succeeds.
     */
    @Override
    public Long countExecutor(Connection connSrc, String srcSchemaName, String srcObjectName) {
        String sql = QUERY_TABLE_COUNT + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try (PreparedStatement statement = connSrc.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            Long count = null;
            if (resultSet.next()) {
                count = resultSet.getLong(1);
            }
            return count;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }




    /**
     * Schema-and-table-list version of getConstraintInfo: it binds schemas at 1..m and table names
     * at m+1..m+n, then groups rows by schema, table and constraint name. Each group that yields
     * DDL becomes a HoJobTmp. Unlike QUERY_TABLE_CONSTRAINT_INFO there is no GENERATED filter, so
     * system-named CHECK constraints are kept.
     */
    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn,List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();

        StringBuilder sqlBuilder = new StringBuilder(" SELECT ac.OWNER AS schemaName, ac.TABLE_NAME AS tableName, ac.CONSTRAINT_NAME AS constraintName,\n" +
                "acc.COLUMN_NAME AS  columnName,\n" +//判断具体哪个字段，大于一个就为组合约束
                "CASE ac.CONSTRAINT_TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'C' THEN 'CHECK' WHEN 'R' THEN 'FOREIGN KEY'  ELSE ac.CONSTRAINT_TYPE END AS constraintType,\n" +//约束类型
                "ac.R_OWNER AS referencedTableSchema,\n" +
                "(SELECT DISTINCT racc.TABLE_NAME FROM ALL_CONS_COLUMNS racc WHERE ac.R_CONSTRAINT_NAME = racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER) AS referencedTableName,\n" +//关联表
                "(SELECT racc.COLUMN_NAME FROM ALL_CONS_COLUMNS racc WHERE ac.R_CONSTRAINT_NAME = racc.CONSTRAINT_NAME AND ac.R_OWNER = racc.OWNER AND acc.\"POSITION\"=racc.\"POSITION\") AS referencedColumnName,\n" +//关联字段
                "ac.SEARCH_CONDITION AS checkWhere,\n" +//Check脚本
                "null AS updateRule,\n" +//更新规则
                "ac.DELETE_RULE AS deleteRule,\n" +//删除规则
                "null AS autoIncrement,\n" +
                "atc.DATA_TYPE AS constraintType\n" +
                "FROM ALL_CONSTRAINTS ac \n" +
                "LEFT JOIN ALL_CONS_COLUMNS acc ON ac.CONSTRAINT_NAME = acc.CONSTRAINT_NAME AND ac.OWNER = acc.OWNER  AND   ac.TABLE_NAME=acc.TABLE_NAME\n" +
                "LEFT JOIN ALL_TAB_COLUMNS atc ON acc.OWNER= atc.OWNER AND acc.TABLE_NAME=atc.TABLE_NAME AND acc.COLUMN_NAME =atc.COLUMN_NAME\n" +
                "WHERE ac.OWNER in (");
        StringBuilder inShemaName = new StringBuilder();
        // 判断一下，如果不是第一个元素，就要先加个逗号，拼接前面第一个元素，和后面的元素，然后依次继续拼接其余的元素
        for(int i=0;i<shemaNameList.size();i++){
            if(i==0){
                inShemaName.append("?");
            }else{
                inShemaName.append(",?");
            }
        }
        StringBuilder inTableName=new StringBuilder();
        for(int i=0;i<tableNameList.size();i++){
            if(i==0){
                inTableName.append("?");
            }else{
                inTableName.append(",?");
            }
        }
        String sql=sqlBuilder.append(inShemaName)
                .append(") ")
                .append("AND ac.TABLE_NAME IN (")
                .append(inTableName)
                .append(") AND ac.CONSTRAINT_TYPE !='U'")
                .append(" ORDER BY acc.POSITION ASC")
                .toString();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            //拼接查询条件的参数
            for(int i=0;i<shemaNameList.size();i++){
                statement.setString(i+1,shemaNameList.get(i));
            }
            for(int i=0;i<tableNameList.size();i++){
                statement.setString(i+shemaNameList.size()+1,tableNameList.get(i));
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> pojoList=ConstraintPojo.getConstraintPojo(resultSet,2);
            if(CollectionUtil.isEmpty(pojoList)){
                return jobTmpList;
            }
            //根据模式分组
            Map<String,List<ConstraintPojo>> schemaNameMap=pojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getSchemaName));
            //遍历
            for (Map.Entry<String, List<ConstraintPojo>> schemaNameEntry : schemaNameMap.entrySet()) {
                String schemaName = schemaNameEntry.getKey();
                List<ConstraintPojo> schemaPojoList = schemaNameEntry.getValue();
                //根据表名分组
                Map<String,List<ConstraintPojo>> tableNameMap=schemaPojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getTableName));
                //遍历
                for (Map.Entry<String, List<ConstraintPojo>> tableNameEntry : tableNameMap.entrySet()) {
                    String tableName = tableNameEntry.getKey();
                    List<ConstraintPojo> tablePojoList = tableNameEntry.getValue();
                    //根据约束名分组
                    Map<String,List<ConstraintPojo>> constraintMap=tablePojoList.stream().collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
                    //遍历
                    for (Map.Entry<String, List<ConstraintPojo>> constraintEntry : constraintMap.entrySet()) {
                        String constraintName = constraintEntry.getKey();
                        List<ConstraintPojo> constraintPojoList=constraintEntry.getValue();
                        String constraintType=constraintPojoList.get(0).getConstraintType();
                        String constraintDDl = getDDLByConstraintInfo(constraintPojoList, schemaName, tableName);
                        if(ObjectUtil.isEmpty(constraintDDl)){
                            continue;
                        }
                        HoJobTmp s=new HoJobTmp();
                        // The HoJobTmp type code is looked up from the first row's constraint
                        // label, so one record type covers the whole constraint.
                        s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
                        s.setSrcSchemaName(schemaName);
                        s.setSrcObjectName(tableName);
                        s.setSrcObjectNameSub(constraintName);
                        s.setSrcDdl(constraintDDl);
                        s.setSrcField(JSONObject.toJSONString(constraintPojoList));
                        s.setDestObjectNameSub(constraintName);
                        s.setDestField(JSONObject.toJSONString(constraintPojoList));
                        s.setDestDdl(constraintDDl);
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

    /**
     * Returns an empty list for this product without querying.
     */
    @Override
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
        return  Collections.emptyList();
    }

    /**
     * Privilege flags are set only when type equals Constant.Number.INT_1; any other type returns
     * a UserPermission with no flags set by this method. Rows are keyed by privilege name, and
     * when one privilege appears twice the later row wins. Names that OracleUserPermission does
     * not recognise map to null and are ignored. Each flag is set by either the plain or the ANY
     * variant of a CREATE privilege, except index, which needs CREATE ANY INDEX.
     */
    @Override
    public Object checkPermission(Connection conn, Integer type) {
        UserPermission pojo = new UserPermission();
        try(PreparedStatement statement = conn.prepareStatement(CHECK_PERMISSION)){
            ResultSet resultSet = statement.executeQuery();
            List<UserPermissionPojo> userPermissions = UserPermissionPojo.getUserPojo(resultSet,1);
            if(CollectionUtil.isNotEmpty(userPermissions)&&Objects.equals(type,Constant.Number.INT_1)){
                Map<String, UserPermissionPojo> map = userPermissions.stream().collect(Collectors.toMap(UserPermissionPojo::getPrivilegeType, Function.identity(), (oldValue, newValue) -> newValue));
                for (Map.Entry<String, UserPermissionPojo> entry : map.entrySet()) {
                    BaseEnum.OracleUserPermission enumByName = BaseEnum.OracleUserPermission.getEnumByName(entry.getKey());
                    if(enumByName!=null){
                        if(enumByName.equals(BaseEnum.OracleUserPermission.CREATE_TABLE)||enumByName.equals(BaseEnum.OracleUserPermission.CREATE_ANY_TABLE)){
                            pojo.setMetadata(true);
                        }
                        if(enumByName.equals(BaseEnum.OracleUserPermission.CREATE_VIEW)||enumByName.equals(BaseEnum.OracleUserPermission.CREATE_ANY_VIEW)){
                            pojo.setView(true);
                        }
                        if(enumByName.equals(BaseEnum.OracleUserPermission.CREATE_TRIGGER)||enumByName.equals(BaseEnum.OracleUserPermission.CREATE_ANY_TRIGGER)){
                            pojo.setTrigger(true);
                        }
                        if(enumByName.equals(BaseEnum.OracleUserPermission.CREATE_PROCEDURE)||enumByName.equals(BaseEnum.OracleUserPermission.CREATE_ANY_PROCEDURE)){
                            pojo.setExecute(true);
                        }
                        if(enumByName.equals(BaseEnum.OracleUserPermission.CREATE_SEQUENCE)||enumByName.equals(BaseEnum.OracleUserPermission.CREATE_ANY_SEQUENCE)){
                            pojo.setSequence(true);
                        }
                        if(enumByName.equals(BaseEnum.OracleUserPermission.CREATE_ANY_INDEX)){
                            pojo.setIndex(true);
                        }
                    }
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        return pojo;
    }

    /**
     * Returns 0 rather than counting tables for this product; the following count and size methods
     * likewise return fixed defaults.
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

    @Override
    public String getTableSpaceSize(Connection connection) {
        return "";
    }

    /**
     * 查询源和目标
     *
     * @param conn          连接对象
     * @param srcSchemaName 模式
     * @param srcObjectName 表名
     * @param type          类型
     * @return 返回DDL脚本
     */
    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
        // The type code selects the object kind passed to DBMS_METADATA.GET_DDL: 11 is TABLE, 12
        // VIEW, 13 SEQUENCE, 15 PROCEDURE and 16 TRIGGER. The object name is bound before the
        // schema to match GET_DDL's argument order of kind, name, schema. The create_stmt column
        // is read with getString, and an empty string is returned when no row comes back.
        String ddl = null;

        switch (type) {
            case 11:
                ddl = "SELECT DBMS_METADATA.GET_DDL('TABLE',?,?) AS create_stmt FROM  DUAL";
                break;
            case 12:
                ddl = "SELECT DBMS_METADATA.GET_DDL('VIEW',?,?) AS create_stmt FROM  DUAL";
                break;
            case 13:
                ddl = "SELECT DBMS_METADATA.GET_DDL('SEQUENCE',?,?) AS create_stmt FROM  DUAL";
                break;
            case 15:
                ddl = "SELECT DBMS_METADATA.GET_DDL('PROCEDURE',?,?) AS create_stmt FROM  DUAL";
                break;
            case 16:
                ddl = "SELECT DBMS_METADATA.GET_DDL('TRIGGER',?,?) AS create_stmt FROM  DUAL";
                break;
            default:
                ddl = new StringBuffer("SHOW CREATE TABLE ")
                        .append(addQuotation(srcSchemaName)).append(".")
                        .append(addQuotation(srcObjectName)).toString();
                break;
        }
        try (PreparedStatement statement = conn.prepareStatement(ddl)) {
            statement.setString(1, srcObjectName);
            statement.setString(2, srcSchemaName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getString("create_stmt") : "";
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * 根据SQL 查询返回结果
     */
    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
        // Runs arbitrary SQL and returns each row as a LinkedHashMap keyed by the lower-cased
        // column label, so keys keep select-list order. When two columns share a label, the later
        // one overwrites the earlier. When type is 1 the query is executed but no rows are read.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            List<Map<String, Object>> rows = new ArrayList<>();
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
                    String colName = md.getColumnLabel(i).toLowerCase();
                    Object value = null;
                    // Binary and LOB types are not read; the value becomes the type name followed
                    // by " Data", for example "CLOB Data". TIMESTAMP columns go through
                    // getTimestamp, and every other type uses getObject.
                    switch (md.getColumnTypeName(i).toUpperCase()) {
                        case "RAW":
                        case "LONG RAW":
                        case "BLOB":
                        case "CLOB":
                        case "NCLOB":
                        case "BFILE":
                            value = md.getColumnTypeName(i).toUpperCase() + " Data";
                            break;
                        case "TIMESTAMP":
                            value = resultSet.getTimestamp(i);
                            break;
                        default:
                            value = resultSet.getObject(i);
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
     * Returns the first column of the first row as an int, or 0 when the query returns no rows;
     * the SQL is expected to be a count-style query.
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
     * Returns empty results or 0 for this product; the same holds for queryObjectInfos,
     * getUserAndRole, getUserRoles and getDbId below.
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
     * Groups one table's constraint rows by constraint name and builds DDL for each group,
     * skipping any group whose DDL is empty. Unlike getConstraintBySchemaList, the HoJobTmp
     * records here carry no schema or table name, only the constraint name as the sub-object.
     */
    @Override
    public List<HoJobTmp> getConstraintInfo(Connection connection, String tableSchema, String tableName) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet, 2);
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
     * Builds a CREATE TABLE statement from column metadata, translating each Oracle type to a
     * target type and recording it in destDataType on the pojo, which the method mutates. seqs
     * supplies the target names for sequence-backed defaults.
     */
    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        // Sequence jobs are keyed by source schema concatenated with source object name; toMap
        // throws IllegalStateException if two jobs share a key.
        Map<String, HoJobTmp> seqsTmp = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            seqsTmp = seqs.stream().collect(Collectors.toMap(i -> i.getSrcSchemaName() + i.getSrcObjectName(), Function.identity()));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        // The schema is escaped with addQuotation, but the table name is only wrapped in double
        // quotes.
        sb.append(String.format(" %s.\"%s\" ", addQuotation(schema), table));
        sb.append("(");
        String retval = "";
        // The first column is preceded by a space and every later column by a comma and space,
        // giving a single comma-separated column list inside the parentheses.
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            if (i > 0) {
                retval += ", ";
            } else {
                retval += " ";
            }
            retval += " \"" + c.getColumnName() + "\"  ";
            String columnDataType = "";
            switch (c.getDataType().toLowerCase()) {
                case "nvarchar2":
                case "varchar":
                case "varchar2":
                case "bfile":
                    // 只解析变长字符域
                    retval += "varchar";
                    columnDataType = "varchar";
                    // Length is appended only when present; for example VARCHAR2 with length 50
                    // becomes varchar(50).
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    break;
                case "char":
                case "nchar":
                    // 定长字符域
                    retval += "char";
                    columnDataType = "char";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    break;
                case "numeric":
                case "number":
                    //有些number类型没有指定精度，ddl导出会变成number(*,*)
                    retval += "numeric";
                    columnDataType = "numeric";
                    retval += "(";
                    // Precision defaults and caps at 38, and scale defaults to 2. Example: NUMBER
                    // with neither value gives numeric(38,2), NUMBER(10,0) gives numeric(10,0). A
                    // precision that is not an integer makes Integer.valueOf throw
                    // NumberFormatException.
                    if (StringUtils.isBlank(c.getNumericPrecision())) {
                        retval += "38";
                    } else if (Integer.valueOf(c.getNumericPrecision()) < 38) {
                        retval += c.getNumericPrecision();
                    } else {
                        retval += "38";
                    }
                    //有些number类型输出了精度没有输出小数点，ddl导出会变成number(1)
                    if (StringUtils.isBlank(c.getNumericScale())) {
                        retval += ",2";
                    } else {
                        retval += "," + c.getNumericScale();
                    }
                    retval += ")";
                    break;
                case "float":
                case "binary_float":
                    //浮点型处理
                    retval += "float";
                    columnDataType = "float";
                    break;
                case "double":
                case "binary_double":
                    //浮点型处理
                    retval += "double";
                    columnDataType = "double";
                    break;
                case "date":
                    // 日期型处理
                    retval += "datetime";
                    columnDataType = "datetime";
                    break;
                case "raw":
                case "binary":
                case "long raw":
                    // 定长二进制域 变长二进制域
                    retval += "binary";
                    columnDataType = "binary";
                    break;
                case "rowid":
                case "urowid":
                    // ROWID型
                    retval += "rowid";
                    columnDataType = "rowid";
                    break;
                case "nclob":
                case "clob":
                case "long":
                    retval += "clob";
                    columnDataType = "clob";
                    break;
                case "blob":
                    retval += "blob";
                    columnDataType = "blob";
                    break;
                case "xmltype":
                case "xml":
                    retval += "xml";
                    columnDataType = "xml";
                    break;
                case "interval year to month":
                    // 日期型处理
                    if (StringUtils.isNotBlank(c.getNumericPrecision())) {
                        if (!c.getNumericPrecision().equals("0")) {
                            if (Integer.parseInt(c.getNumericPrecision()) > 8) {
                                retval += "interval year(8) to month";
                                columnDataType += "interval year(8) to month";
                            } else {
                                retval += "interval year(" + c.getNumericPrecision() + ") to month";
                                columnDataType += "interval year(" + c.getNumericPrecision() + ") to month";
                            }
                        }
                    } else {
                        retval += "interval year to month";
                        columnDataType += "interval year to month";
                    }
                    break;
                case "interval day to second":
                    // 日期型处理
                    if (StringUtils.isNotBlank(c.getNumericPrecision())) {
                        if (!c.getNumericPrecision().equals("0")) {
                            if (Integer.parseInt(c.getNumericPrecision()) > 6) {
                                retval += "interval day(6) to second";
                                columnDataType += "interval day(6) to second";
                            } else {
                                retval += "interval day(" + c.getNumericPrecision() + ") to second";
                                columnDataType += "interval day(" + c.getNumericPrecision() + ") to second";
                            }
                        }
                    } else {
                        retval += "interval day to second";
                        columnDataType += "interval day to second";
                    }
                    if (StringUtils.isNotBlank(c.getNumericScale()) && !c.getNumericScale().equals("0")) {
                        if (Integer.parseInt(c.getNumericScale()) > 6) {
                            retval += "(6)";
                            columnDataType += "(6)";
                        } else {
                            retval += "(" + c.getNumericScale() + ")";
                            columnDataType += "(" + c.getNumericScale() + ")";
                        }

                    }

                    break;
                default:
                    //时间戳的情况，可能存在time_stamp不同的类型，可能存在小于9的情况
                    if (c.getDataType().toLowerCase().startsWith("timestamp")) {
                        if (c.getDataType().toLowerCase().contains("with time zone")) {
                            retval += "timestamp with time zone";
                            columnDataType = "timestamp with time zone";
                        } else {
                            retval += "timestamp";
                            columnDataType = "timestamp";
                            if (StringUtils.isNotBlank(c.getColumnDefault()) && c.getColumnDefault().replaceAll("\\s+", "").equalsIgnoreCase("SYSTIMESTAMP")) {
                                c.setColumnDefault("CURRENT_TIMESTAMP()");
                            }
                        }
                        break;
                    }
                    // 其他类型输出其原有类型
                    retval += c.getDataType();
                    break;
            }
            c.setDestDataType(columnDataType);
            // not null
            if ("NO".equals(c.getIsNullable())) {
                retval += " not null";
            }

            // default
            if (StringUtils.isNotBlank(c.getColumnDefault())) {
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval += " default '" + c.getColumnDefault() + "' ";
                } else {
                    // Defaults that do not reference a nextval are copied as they are.
                    // Sequence-based defaults are rebuilt only when the column names its sequence
                    // and seqs holds a matching job, and are dropped otherwise. Example: seqSchema
                    // HR and seqName S1 look up key HRS1; a job whose destination is X.S1 gives
                    // default X.S1.NEXTVAL.
                    if (!c.getColumnDefault().toLowerCase().contains(".\"nextval\"")) {
                        retval +=  " default " + c.getColumnDefault();
                    } else {
                        if (StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())) {
                            HoJobTmp hoJobTmp = seqsTmp.get(c.getSeqSchema() + c.getSeqName());
                            if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                                retval += " default " + hoJobTmp.getDestSchemaName() + "." + hoJobTmp.getDestObjectName() + ".NEXTVAL";
                            }
                        }
                    }
                }
            }

            // comment
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                // Column comments are written inline after the column definition, wrapped in
                // single quotes with any embedded single quote doubled.
                retval += " comment '" + c.getColumnComment().replace("'", "''") + "'";
            }
        }
        sb.append(retval);
        sb.append(");");
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Uses a plain Statement because identifiers cannot be bound as parameters; both names are
     * escaped with addQuotation. Returns 0 only if no row comes back.
     */
    @Override
    public int getCount(Connection connection, String schemaName, String name) {
        String queryString = QUERY_TABLE_COUNT_SQL
                             .concat(addQuotation(schemaName))
                             .concat(".")
                             .concat(addQuotation(name));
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
     * Takes column types from running the table's field query with a one-row limit, then copies
     * remarks and default values from JDBC column metadata onto the entries whose field name
     * matches exactly, case included. Entries with no matching metadata row keep the values they
     * already had.
     */
    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        String sql = getTableFieldsQuerySQL(schemaName, tableName);
        //获取查询语句的元数据
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);
        //获取表的基本元数据
        try (ResultSet columns = connection.getMetaData().getColumns(null, schemaName, tableName, null)) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                String remarks = columns.getString("REMARKS");
                String columnDefault = columns.getString("COLUMN_DEF");

                //把备注加到上面的结果里
                for (ColumnDescription cd : ret) {
                    if (columnName.equals(cd.getFieldName())) {
                        cd.setRemarks(remarks);

                        //从metadata中取到的默认值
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
     * Semicolons are stripped because the SQL is nested as a subquery, and ROWNUM<=1 limits the
     * fetch to one row since only the result metadata is needed. For example, select a from t;
     * becomes SELECT * from (select a from t) tmp where ROWNUM<=1.
     */
    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        String querySQL = String.format("SELECT * from (%s) tmp where ROWNUM<=1 ", sql.replace(";", ""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    /**
     * Only an enabled primary key counts. Names are collected in a HashSet to remove duplicates,
     * so the returned list does not follow key column order.
     */
    @Override
    public List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName) {
        Set<String> ret = new HashSet<>();
        String sql = "SELECT col.COLUMN_NAME FROM all_cons_columns col INNER JOIN all_constraints con \n" +
                     "ON col.constraint_name=con.constraint_name AND col.OWNER =con.OWNER  AND col.TABLE_NAME =con.TABLE_NAME \n" +
                     "WHERE con.constraint_type = 'P' and con.STATUS='ENABLED' and con.owner=? AND con.table_name=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(rs.getString("COLUMN_NAME"));
            }
            return new ArrayList<>(ret);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * Returns a fresh SchemaCheckData without querying the database.
     */
    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        return new SchemaCheckData();
    }

    /**
     * Does nothing for this product; no schema is created.
     */
    @Override
    public void schemaCreate(Connection connection, String schemaName) {

    }

}
