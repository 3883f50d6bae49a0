/*
 * Reads MySQL metadata over a caller-supplied JDBC connection, mostly from INFORMATION_SCHEMA, and
 * turns it into POJOs, counts and CREATE/ALTER statements written with double-quoted identifiers
 * for a target dialect. Query methods bind schema and table names as parameters and hand each
 * result set to a static parser on the matching POJO class. They then group the rows by schema, or
 * by constraint or index name. Constraint and index rows go to
 * DatabaseDataUtils.processGroupedData, which receives the DDL builders here as callbacks and
 * fills HoJobTmp lists. SQL failures are rethrown as unchecked RuntimeException. No method closes
 * or commits the connection it is given; only statements and result sets are released.
 */
package com.pelvovex.service.watchDogs.product.mysql.common;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.utils.DatabaseDataUtils;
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses pass their ProductFactoryProvider up and must implement assembleIndexBySchemaList,
 * the one abstract member declared here; every other override has a body they may replace.
 */
public abstract class MysqlCommonMetadataQueryProvider extends AbstractMetadataProvider {
    private static final Logger log = LoggerFactory.getLogger(MysqlCommonMetadataQueryProvider.class);
    /**
     * Identifier quote character; addQuotation wraps names in it, doubling any occurrence inside,
     * before they are spliced into literal SQL text such as COUNT, SHOW CREATE and the MAX/AVG/MIN
     * query.
     */
    private static final String BACK_QUOTE = "`";
    /**检查用户权限*/
    private static final String CHECK_PERMISSION = "SELECT GRANTEE as grantee, PRIVILEGE_TYPE as privilegeType," +
            "IF(IS_GRANTABLE='YES',1,0)as isGrant" +
            " FROM information_schema.USER_PRIVILEGES" +
            " WHERE REPLACE(GRANTEE, '\\'', '') = CURRENT_USER();";

    /***查询表信息*/
    private static final String QUERY_TABLE_COLUMN_INFO =
            "SELECT table_schema as tableSchema, table_name as tableName, column_name as columnName,\n" +
            "        ordinal_position as ordinalPosition, column_default as columnDefault, is_nullable as isNullable, data_type as dataType,\n" +
            "        character_maximum_length as characterMaximumLength, character_octet_length as characterOctetLength,\n" +
            "        numeric_precision as numericPrecision,numeric_scale as numericScale,\n" +
            "        character_set_name as characterSetName, collation_name as collationName,column_type as columnType,\n" +
            "        column_key as columnKey, extra as extra, column_comment as columnComment\n" +
            "        FROM INFORMATION_SCHEMA.COLUMNS\n" +
            "        where table_schema = ? and table_name = ?          order by ordinal_position";

    /**
     * Returns one row per key column of every constraint on one table, joined to its constraint
     * type, any foreign key rules and the column's data type. The WHERE clause demands a non-null
     * t.TABLE_NAME, so key-usage rows without a TABLE_CONSTRAINTS match are dropped even though
     * the join is LEFT. Ordering by ORDINAL_POSITION keeps the columns of a composite key in key
     * order, which getDDLByConstraintInfo relies on when it lists them. extra is 1 only for
     * auto_increment columns.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO =
            "SELECT \n" +
            "    k.table_schema as schemaName,k.table_name as tableName,k.CONSTRAINT_NAME AS constraintName,\n" +
            "    k.COLUMN_NAME AS columnName,\n" +
            "    t.CONSTRAINT_TYPE AS constraintType,\n" +
            "    k.REFERENCED_TABLE_SCHEMA as referencedTableSchema,\n" +
            "    k.REFERENCED_TABLE_NAME AS referencedTableName,\n" +
            "    k.REFERENCED_COLUMN_NAME AS referencedColumnName,\n" +
            "    rc.UPDATE_RULE AS updateRule,\n" +
            "    rc.DELETE_RULE AS deleteRule,\n" +
            "    IF(c.EXTRA = 'auto_increment', 1, 0) AS extra,\n" +
            "    c.DATA_TYPE AS dataType\n" +
            "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k\n" +
            "LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON k.CONSTRAINT_NAME = t.CONSTRAINT_NAME AND k.TABLE_SCHEMA = t.TABLE_SCHEMA AND t.TABLE_NAME = k.TABLE_NAME\n" +
            "LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc ON k.TABLE_SCHEMA = rc.CONSTRAINT_SCHEMA AND k.TABLE_NAME = rc.TABLE_NAME AND t.CONSTRAINT_NAME = rc.CONSTRAINT_NAME\n" +
            "LEFT JOIN INFORMATION_SCHEMA.COLUMNS c ON k.TABLE_SCHEMA = c.TABLE_SCHEMA AND k.TABLE_NAME = c.TABLE_NAME AND k.COLUMN_NAME = c.COLUMN_NAME\n" +
            "WHERE k.table_schema = ? AND k.table_name = ? and k.TABLE_NAME is not null and t.TABLE_NAME is not null ORDER BY k.ORDINAL_POSITION";


    private static final String CONSTRAINT_NAME =
            "SELECT COLUMN_NAME as defaultColumnName\n" +
            "        FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE\n" +
            "        where table_schema = ? and table_name = ? AND CONSTRAINT_NAME = 'PRIMARY'";

    /***查询版本信息*/
    private static final String SHOW_DATABASE_VERSION = "SELECT CONCAT(@@version_comment, ' - ', @@version)";
    private static final String QUERY_TABLE_LIST_SQL = "SELECT `TABLE_NAME` " +
            "FROM `information_schema`.`TABLES` " +
            "WHERE `TABLE_SCHEMA` = ?";
    /**
     * No WHERE clause, so rows cover every schema the account can see, including mysql and
     * information_schema, and views as well as base tables; queryTableList groups them by
     * TABLE_SCHEMA.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT `TABLE_SCHEMA`,`TABLE_NAME`,`TABLE_COMMENT`\n" +
            "FROM INFORMATION_SCHEMA.TABLES;";

    /**
     * Same three columns as the full table list but limited to TABLE_TYPE 'VIEW', so
     * information_schema's own views, typed 'SYSTEM VIEW', are not returned.
     */
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT `TABLE_SCHEMA`,`TABLE_NAME`,`TABLE_COMMENT`\n" +
            "FROM INFORMATION_SCHEMA.TABLES\n" +
            "WHERE TABLE_TYPE='VIEW';";

    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT `ROUTINE_SCHEMA`,`ROUTINE_NAME`,`ROUTINE_COMMENT` " +
            "FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE';";

    /**
     * Normalizes TABLE_TYPE so 'BASE TABLE' comes back as 'TABLE' and 'SYSTEM VIEW' as 'VIEW',
     * leaving other types unchanged. TABLE_CAPACITY is data plus index length in bytes, e.g. 16384
     * + 32768 = 49152. TABLE_ROWS is the server's estimate, not an exact count.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_SQL = "SELECT `TABLE_SCHEMA`,`TABLE_NAME`,\n" +
            "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' WHEN 'SYSTEM VIEW' THEN 'VIEW' ELSE TABLE_TYPE END AS TABLE_TYPE,`TABLE_COMMENT`,`TABLE_ROWS`,(DATA_LENGTH + INDEX_LENGTH) AS TABLE_CAPACITY\n" +
            "FROM INFORMATION_SCHEMA.TABLES";

    /**
     * Only schema and name are selected; trigger bodies are read one at a time by
     * getDDLByTriggerName.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT TRIGGER_SCHEMA as triggerSchema,TRIGGER_NAME as triggerName\n" +
            "FROM INFORMATION_SCHEMA.TRIGGERS";

    /***查询表元数据*/
    private static final String QUERY_TABLE_METADATA_SQL = "SELECT `TABLE_COMMENT`,`TABLE_TYPE` " +
            "FROM `information_schema`.`TABLES` " +
            "WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` = ?";

    /**
     * Prefix for getCount; schema and table are appended already wrapped by addQuotation, which is
     * why the text ends with a space after FROM.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    /**
     * Prefix for countExecutor, which returns the count as a Long where getCount returns an int.
     */
    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    private static final String SELECT_INDEX_SQL = "";

    private static final String SELECT_TRIGGER_ALL_SQL = "SHOW CREATE TRIGGER ?;";

    public ConcurrentHashMap<String, Object> tableDdlMap = new ConcurrentHashMap<>();
    /**
     * Must stay declared above systemSchemas, because instance field initializers run in textual
     * order and Java rejects reading a field in an initializer before its declaration.
     */
    String[] systemSchemaNames = {"mysql", "information_schema", "performance_schema", "sys"};
    // 将数组转换为 Set
    private final Set<String> systemSchemas = new HashSet<>(Arrays.asList(systemSchemaNames));



    /**
     * Passes the factory provider to AbstractMetadataProvider; no other state is set up beyond the
     * field initializers above.
     */
    protected MysqlCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }
    /**
     * 用反引号包裹对象名称，名称中的反引号会被转义
     */
    private static String addQuotation(String name){
        // Doubles every back quote in the name and then wraps it in back quotes, e.g. my`tab
        // becomes `my``tab`, so the inner quote is read as part of the name. A null name throws
        // NullPointerException from replace.
        return BACK_QUOTE.concat(name.replace(BACK_QUOTE, BACK_QUOTE + BACK_QUOTE)).concat(BACK_QUOTE);
    }

    /**
     * Builds CREATE INDEX statements from per-column index rows of one table, one statement per
     * index name, using double-quoted identifiers and the source index_type after INDEXTYPE IS.
     * Primary key groups are skipped; the primary key is produced by getDDLByConstraintInfo as an
     * ADD PRIMARY KEY statement.
     */
    private static String getIndexByMysqlIndex(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {

        // groupingBy collects into a HashMap, so statements come out in hash order of index names,
        // not in the order the rows arrived; columns inside each group keep their arrival order.
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns = entry.getValue();
            if (entry.getValue().get(0).getIsPrimary()) {
                continue;
            }
            Boolean isUnique = columns.get(0).getIsUnique();
            if (isUnique) {
                break;
            }

            // For index idx_ab on columns a then b of s.t with index_type BTREE, this builds
            // CREATE INDEX "idx_ab" on "s"."t" ("a","b") INDEXTYPE IS BTREE LOCAL; and all
            // statements are concatenated before formatting.
            StringBuilder retval = new StringBuilder("CREATE INDEX \"");
            retval.append(indexName);
            retval.append("\" on \"").append(schema).append("\".\"").append(table).append("\" (");

            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    retval.append(",");
                }
                retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
            }
            retval.append(") INDEXTYPE IS ");
            retval.append(columns.get(0).getIndexType());
            retval.append(" LOCAL;");
            sb.append(retval);
        }

        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Turns the rows of one constraint into a single DDL string. The caller must pass a non-empty
     * list, with all rows belonging to the same constraint and ordered by key position, because
     * type, names and rules are read from row 0 only. Foreign keys and checks become ALTER TABLE
     * ... ADD CONSTRAINT. Primary and unique keys become ADD PRIMARY KEY or ADD UNIQUE, with
     * identity clauses for auto-increment columns. Any other type leaves the builder empty, so the
     * result is only the terminating semicolon after formatting.
     */
    protected static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        // The type is compared with the nick names of BaseEnum.JobTmpType, so constraintType
        // values from the query must match those names exactly, including case, for any branch to
        // apply.
        if (!BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType()) && !BaseEnum.JobTmpType.UNIQUE.getNickName().equals(pojo.get(0).getConstraintType())) {
            if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
                // Local columns are listed from every row in order. The referenced-column loop
                // below walks the same rows, so position i on both sides pairs the local and
                // referenced column of one key part.
                sb.append("ALTER TABLE \"").append(schema).append("\".\"")
                        .append(table).append("\" ADD CONSTRAINT \"")
                        .append(pojo.get(0).getConstraintName())
                        .append("\" FOREIGN KEY(");
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
                }
                // For a two-column key (a,b) on s.child referencing p.parent(x,y) this yields
                // ALTER TABLE "s"."child" ADD CONSTRAINT "fk1" FOREIGN KEY("a","b") REFERENCES
                // "p"."parent" ("x","y") ON UPDATE CASCADE ON DELETE RESTRICT; where the
                // referenced schema and table come from row 0 only.
                sb.append(") REFERENCES \"")
                        .append(pojo.get(0).getReferencedTableSchema())
                        .append("\".\"")
                        .append(pojo.get(0).getReferencedTableName()).append("\" (");

                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
                }
                sb.append(") ");
                // Rules come from the LEFT JOIN to REFERENTIAL_CONSTRAINTS and are appended only
                // when non-null. The ON DELETE text carries its own leading space, so either
                // clause can appear alone.
                if (pojo.get(0).getUpdateRule() !=null) {
                    sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
                }
                if (pojo.get(0).getDeleteRule() !=null) {
                    sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
                }

            } else if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
                // The constraint name is emitted without double quotes here, unlike the other
                // branches. The body is whatever getCheckWhere holds, wrapped in parentheses.
                sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\"")
                        .append(" ADD CONSTRAINT ").append(pojo.get(0).getConstraintName())
                        .append(" CHECK (")
                        .append(pojo.get(0).getCheckWhere())
                        .append(")");
            }
        } else {
            //主键属性，以及索引属性

            if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
                // Primary and unique keys share the column-listing code below; only the opening
                // keyword differs.
                sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\" ADD PRIMARY KEY(");
            } else {
                sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\" ADD UNIQUE(");
            }

            // Composite path: every column is listed, the parenthesis is closed here, and then
            // auto-increment columns are handled. The single-column path further down closes the
            // parenthesis inside its loop instead.
            if (pojo.size() > 1) {
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
                }
                sb.append(")");

                //如果主键是组合主键，则自增主键不能分开写。
                List<ConstraintPojo> collect = pojo.stream().filter(ConstraintPojo::getExtra).collect(Collectors.toList());
                // Only key columns flagged extra (auto_increment) get identity clauses. With two
                // or more, each gets its own statement joined by "; ", e.g. ADD PRIMARY
                // KEY("a","b"); ALTER TABLE "s"."t" ALTER column "a" int identity(101,1). With
                // exactly one, a MODIFY clause is appended to the key statement itself.
                if (CollectionUtil.isNotEmpty(collect)) {
                    if (collect.size() > 1) {
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append("; ")
                                    .append("ALTER TABLE \"")
                                    .append(schema)
                                    .append("\".\"")
                                    .append(table).append("\"")
                                    .append(" ALTER column \"")
                                    .append(constraintPojo.getColumnName()).append("\" ")
                                    .append(constraintPojo.getDataType()).append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    } else {
                        // The identity start is the AUTO_INCREMENT value that getConstraintInfo or
                        // getConstraintBySchemaList set on the row, and the step is always 1.
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append(" MODIFY \"").append(constraintPojo.getColumnName()).append("\" ").append(constraintPojo.getDataType()).append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    }
                }
            } else {
                // Single-column path: the list holds one row, so the loop emits that column and
                // closes the key's parenthesis, e.g. ADD PRIMARY KEY("id").
                for (ConstraintPojo constraintPojo : pojo) {
                    sb.append("\"").append(constraintPojo.getColumnName()).append("\")");
                    if (constraintPojo.getExtra()) {
                        if (BaseEnum.JobTmpType.UNIQUE.getNickName().equals(pojo.get(0).getConstraintType())) {
                            // For a unique key on an auto-increment column the builder is
                            // replaced. The ADD UNIQUE text is dropped and only an ALTER identity
                            // statement remains, e.g. ALTER TABLE "s"."t" ALTER "code" int
                            // identity(1,1).
                            sb = new StringBuilder();
                            sb.append("ALTER TABLE \"").append(schema).append("\".\"")
                                    .append(table).append("\"");
                            sb.append(" ALTER \"").append(constraintPojo.getColumnName())
                                    .append("\" ")
                                    .append(constraintPojo.getDataType())
                                    .append(" identity(")
                                    .append(constraintPojo.getAutoIncrement())
                                    .append(",1)");
                        } else {
                            // For a single-column primary key on an auto-increment column the
                            // identity clause rides on the same statement: ALTER TABLE "s"."t" ADD
                            // PRIMARY KEY("id") MODIFY "id" int identity(101,1);
                            sb.append(" MODIFY \"").append(constraintPojo.getColumnName()).append("\" ").append(constraintPojo.getDataType()).append(" identity(").append(constraintPojo.getAutoIncrement()).append(",1)");
                        }
                    }
                }
            }
        }

        // Every branch ends with this one semicolon. A multi-statement result built with "; "
        // separators therefore gets its last statement terminated here.
        sb.append(";");

        return DDLFormatterUtils.format(sb.toString());
    }

    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        // Returns an empty list without querying; MySQL object names are gathered by the per-type
        // list methods instead.
        return Collections.emptyList();
    }

    @Override
    public String getDatabaseVersion(Connection connection) {
        // Returns @@version_comment and @@version joined by " - ", or null if the query yields no
        // row.
        try (Statement st = connection.createStatement()){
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
        // Binds schema then table, reads rows in ordinal_position order and lets
        // ColumnMetaDataPojo map the aliased columns. JDBC closes the result set together with the
        // statement when the try block ends.
        try (PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1,schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        // Groups every table and view name with its comment under its schema. The map and lists
        // are new on each call, and list order follows the server's row order because the query
        // has no ORDER BY.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL);
             ResultSet rs = ps.executeQuery()){
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableSchema = rs.getString("TABLE_SCHEMA");
                String tableComment = rs.getString("TABLE_COMMENT");
                // The first row for a schema creates its list and puts it in the map; later rows
                // for that schema append to the same list.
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
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }
    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        // Same grouping as queryTableList, for views only. Here the statement and result set go to
        // ConnectionUtils.close in finally, so that step runs whether the loop finishes or throws.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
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
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }

    }
    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        // Groups all objects by schema after TableCommentPojo parses the normalized type, row
        // estimate and capacity columns.
        Map<String, List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
            // The negated isNotEmpty returns the empty HashMap for both a null and an empty parse
            // result. Otherwise groupingBy builds a fresh map keyed by schema.
            if (!CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return res;
            }
           return tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    @Override
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        // Keeps only rows whose normalized type equals the TABLE nick name of BaseEnum.JobTmpType.
        // Keys join schema and table with no separator, e.g. db1 and orders give db1orders.
        // Collectors.toMap throws IllegalStateException if two rows produce the same key. An empty
        // or null parse result falls through to the empty map at the end.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojoRows(rs);
            if (CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return tableCommentPojo.stream()
                        .filter(i -> BaseEnum.JobTmpType.TABLE.getNickName().equals(i.getTableType()))
                        .collect(Collectors.toMap(j -> j.getTableSchema() + j.getTableName(), Function.identity()));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
        return Collections.emptyMap();
    }

    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        // Returns null rather than an empty list, so callers have to check before iterating.
        return null;
    }

    @Override
    public List<String> getSchemaNames(Connection connection) {
        // Lists every schema in server order, including system ones such as information_schema.
        // The 30-second timeout bounds the query, and a failure is rethrown with a message
        // attached.
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(30);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String schemaName = resultSet.getString("SCHEMA_NAME");
                    schemaNames.add(schemaName);
                }
            }
            return schemaNames;
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错", e);
        }
    }

    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String schemaName, String ObjectName) throws SQLException {
        // Fixed list of numeric data types. Each is wrapped in single quotes so the joined text,
        // 'int','smallint',...,'decimal', can be inlined as literals into the IN list; only schema
        // and table are bound as parameters.
        List<String> type = Arrays.asList("int",
                "smallint",
                "mediumint",
                "bigint",
                "float",
                "double",
                "decimal").stream().map(s -> "'" + s + "'").collect(Collectors.toList());
        // map(Object::toString) leaves the strings unchanged; the join produces the
        // comma-separated literal list.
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
        // The statement is prepared in a try block without catch and SQLException is declared, so
        // errors reach the caller unwrapped, unlike the other methods here.
        try {
            statement = connSrc.prepareStatement(souDDL);
            statement.setString(1, schemaName);
            statement.setString(2, ObjectName);
            statement.execute();
            res = statement.getResultSet();
            Map<String, String> map = new HashMap<>();
            while (res.next()) {
                // Keys are upper-cased names and values are the names as stored, e.g. a column Price
                // gives PRICE -> Price, so a lookup can ignore case and still return the real
                // spelling.
                map.put(res.getString("COLUMN_NAME").toUpperCase(), res.getString("COLUMN_NAME"));
            }
            statement.close();
            return map;
        } finally {
            ConnectionUtils.close(res, statement);
        }
    }

    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        // The SQL text is the same as QUERY_ALL_PROCESS_LIST_SQL written inline. Procedures are
        // grouped by ROUTINE_SCHEMA with name and comment; functions are excluded by ROUTINE_TYPE.
        HashMap<String, List<ProcessCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = connection.prepareStatement("SELECT `ROUTINE_SCHEMA`,`ROUTINE_NAME`,`ROUTINE_COMMENT` FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE';");
            rs = ps.executeQuery();
            while (rs.next()) {
                String processName = rs.getString("ROUTINE_NAME");
                String processSchema = rs.getString("ROUTINE_SCHEMA");
                String processComment = rs.getString("ROUTINE_COMMENT");
                ProcessCommentPojo p = new ProcessCommentPojo();
                p.setProcessComment(processComment);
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
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }
    @Override
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection) {
        // Returns null without querying, so callers receive no map at all, not an empty one.
        return null;
    }
    @Override
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection) {
        HashMap<String, List<TriggerCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            // A fetch size of 100 is a hint to the driver about rows per round trip. Only trigger
            // names are kept, grouped by schema.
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
            return res;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }
    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        // Reads the stored definitions of the named views in one schema and pairs each with a
        // CREATE VIEW statement for the target. The SELECT gets one ? per name. An empty
        // tableNames list leaves IN (), which the server rejects, and that surfaces as a
        // RuntimeException.
        List<SourceTargetTemp> sourceTargetTempList = new ArrayList<>();
        String querySql = "SELECT table_schema as tableSchema, table_name as tableName, view_definition as viewDefinition\n" +
                "        FROM information_schema.views\n" +
                "        WHERE table_schema = ? AND table_name IN (";
        StringBuilder inClause = new StringBuilder();
        // For three names the loop yields ?, ?, ? so the query ends with IN (?, ?, ?).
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
            // Parameter 1 is the schema, so the i-th name binds at position i + 2.
            for (int i = 0; i < tableNames.size(); i++) {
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
                // Each view keeps its source row as JSON and gets a target statement such as
                // CREATE VIEW "s"."v" AS select ...; where the body is view_definition exactly as
                // the server stores it, with its own back-quoted names left as they are.
                String ddl =String.format("CREATE VIEW %s.%s AS %s;", "\"" + schema + "\"", "\"" + viewPojo.getTableName() + "\"",  viewPojo.getViewDefinition());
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
    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        // Single-view form of the view query: IN (?) with one value acts as equality, and the list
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

    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Reads a procedure in three steps. It detects the server version, fetches the routine
        // body from INFORMATION_SCHEMA.ROUTINES, then fetches its parameters from
        // information_schema.PARAMETERS on 5.7 or later, or from mysql.proc otherwise. All steps
        // share the resultSet variable, and each closes its own statement and result set in
        // finally before the next one starts.
        Boolean than5_7 = false;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.createStatement();
            String query = "SELECT VERSION()";
            resultSet = statement.executeQuery(query);
            if (resultSet.next()) {
                String version = resultSet.getString(1);
                if (StringUtils.isNotBlank(version)) {
                    // Major and minor come from the first two dot-separated parts. A version
                    // starting 5.7 sets than5_7, 5.6 does not, and any major above 5 does without
                    // parsing the minor part.
                    String[] vs = version.split("\\.");
                    if (Integer.parseInt(vs[0]) > 5 || (Integer.parseInt(vs[0]) == 5 && Integer.parseInt(vs[1]) >= 7)) {
                        than5_7 = true;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ProcessPojo processPojo = new ProcessPojo();
        String querySql = "SELECT `ROUTINE_SCHEMA`,`ROUTINE_NAME`,`ROUTINE_DEFINITION` FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE' and ROUTINE_SCHEMA=? and ROUTINE_NAME=?;";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(querySql);
            preparedStatement.setString(1, srcSchemaName);
            preparedStatement.setString(2, srcObjectName);
            preparedStatement.setQueryTimeout(30);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                // Each row replaces processPojo, and a schema holds one procedure per name, so at
                // most one row arrives. With no row, the fresh ProcessPojo created above is passed
                // on to the parameter step.
                processPojo = ProcessPojo.getProcessDefinition(resultSet, 1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (than5_7) {
            querySql = "SELECT SPECIFIC_NAME,PARAMETER_MODE,PARAMETER_NAME,DTD_IDENTIFIER FROM information_schema.PARAMETERS WHERE SPECIFIC_SCHEMA = ? AND SPECIFIC_NAME = ?;";

            preparedStatement = null;
            try {
                preparedStatement = conn.prepareStatement(querySql);
                preparedStatement.setString(1, srcSchemaName);
                preparedStatement.setString(2, srcObjectName);
                preparedStatement.setQueryTimeout(30);
                resultSet = preparedStatement.executeQuery();
                // getParamDefinition receives the pojo built so far and its return value replaces
                // it. The last argument is 1 for the PARAMETERS column layout here and 0 for the
                // mysql.proc layout below.
                processPojo = ProcessPojo.getParamDefinition(processPojo, resultSet, 1);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            querySql = "SELECT db,name,type,param_list FROM mysql.proc WHERE db = ? AND name = ? AND type = 'PROCEDURE';   ";
            preparedStatement = null;
            try {
                preparedStatement = conn.prepareStatement(querySql);
                preparedStatement.setString(1, srcSchemaName);
                preparedStatement.setString(2, srcObjectName);
                preparedStatement.setQueryTimeout(30);
                resultSet = preparedStatement.executeQuery();
                processPojo = ProcessPojo.getParamDefinition(processPojo, resultSet, 0);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        return processPojo;
    }

    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Returns null without querying.
        return null;
    }

    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Selects one trigger's timing, event, target table and body. The CASE turns
        // ACTION_ORIENTATION into the clause text FOR EACH ROW or FOR STATEMENT, and into the
        // string 'NULL' for anything else. TriggerPojo.getTriggerPojo builds the result from these
        // aliases.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT TRIGGER_SCHEMA as triggerSchema,\n" +
                    "       TRIGGER_NAME as triggerName,\n" +
                    "       ACTION_TIMING as actionTiming,\n" +
                    "       EVENT_MANIPULATION as eventType,\n" +
                    "       EVENT_OBJECT_SCHEMA as tableSchema,\n" +
                    "       EVENT_OBJECT_TABLE as tableName,\n" +
                    "       CASE \n" +
                    "        WHEN ACTION_ORIENTATION = 'ROW' THEN 'FOR EACH ROW'\n" +
                    "        WHEN ACTION_ORIENTATION = 'STATEMENT' THEN 'FOR STATEMENT'\n" +
                    "       ELSE 'NULL' \n" +
                    "    END AS triggerType,\n" +
                    "       ACTION_STATEMENT as triggerBody\n" +
                    "        \n" +
                    "FROM INFORMATION_SCHEMA.TRIGGERS\n" +
                    "where TRIGGER_SCHEMA = ?\n" +
                    "and TRIGGER_NAME = ?\n");

            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            return TriggerPojo.getTriggerPojo(rs, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        // Returns a new, empty SchemaCheckData without querying. schemaCreate below has an empty
        // body, so neither method touches the database.
        return new SchemaCheckData();
    }

    @Override
    public void schemaCreate(Connection connection, String schemaName) {

    }

    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        // Lists the partitions of one table. The PARTITION_NAME IS NOT NULL filter drops the
        // single row that information_schema.PARTITIONS holds for an unpartitioned table, so such
        // a table yields an empty list.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String querySql = "SELECT TABLE_SCHEMA," +
                "TABLE_NAME," +
                "PARTITION_NAME," +
                "PARTITION_ORDINAL_POSITION," +
                "PARTITION_METHOD," +
                "PARTITION_EXPRESSION," +
                "PARTITION_DESCRIPTION," +
                "SUBPARTITION_NAME,  " +
                "SUBPARTITION_ORDINAL_POSITION," +
                "SUBPARTITION_METHOD," +
                "SUBPARTITION_EXPRESSION FROM  information_schema.PARTITIONS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND PARTITION_NAME IS NOT NULL;";
        try (PreparedStatement statement = conn.prepareStatement(querySql)) {
            statement.setString(1 , srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<TablePartitionPojo> partitionList = TablePartitionPojo.analysis(resultSet, 1);

            if (CollectionUtil.isEmpty(partitionList)) {
                return jobTmpList;
            }
            partitionList.forEach(partition->{
                HoJobTmp jobTmp = new HoJobTmp();
                // Each partition row becomes a job entry typed PARTITION, switched to SUBPARTITION
                // when the row is a subpartition. Source and destination names are identical, e.g.
                // s.t partition p0 maps to s.t partition p0. Both field columns carry the same
                // JSON of the partition, and tag is true for every entry.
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
        }
        return jobTmpList;
    }

    @Override
    public List<HoJobTmp> assembleIndex(Connection conn,
                                        String schema,
                                        List<String> tableNames) {
        // One ? per table name follows the schema parameter. STATISTICS returns one row per index
        // column; isUnique is 1 when non_unique is 0, and isPrimary is the string 'true' only for
        // the index named PRIMARY.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();
        String formattedString = tableNames.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));

        String SELECT_INDEX_SQL = "SELECT " +
                "    table_schema as tableSchema, " +
                "    table_name as tableName, " +
                "    index_name as indexName, " +
                "    IF(non_unique=0,1,0) AS isUnique, " +
                "    column_name as columnName, " +
                "    column_name as baseColumnName, " +
                "    index_type as indexType, " +
                "    CASE WHEN index_name = 'PRIMARY' THEN 'true' ELSE 'false' END as isPrimary " +
                "FROM " +
                "    INFORMATION_SCHEMA.STATISTICS " +
                "WHERE " +
                "    table_schema = ? AND table_name IN (" + formattedString + ")";

        try (PreparedStatement statement = conn.prepareStatement(SELECT_INDEX_SQL)) {
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // The result set is not closed explicitly; JDBC closes it together with the statement
            // when the try block ends, after the parser has read it.
            columnIndexPojoList =  ColumnIndexPojo.getCulumnIndexPojo(resultSet, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (CollectionUtil.isEmpty(columnIndexPojoList)) {
            return jobTmpList;
        }

        // Rows are grouped by schema, table and index name. Each group gets the type code for nick
        // name INDEXES and DDL from DatabaseDataUtils.getDDLIndexInfo, using the schema and table
        // of its first row, and the entries land in jobTmpList.
        DatabaseDataUtils.processGroupedData(columnIndexPojoList,
                ColumnIndexPojo::getTableSchema,
                ColumnIndexPojo::getTableName,
                ColumnIndexPojo::getIndexName,
                pojos -> BaseEnum.JobTmpType.getCodeByNickName(BaseEnum.JobTmpType.INDEXES.getNickName()),
                pojos -> DatabaseDataUtils.getDDLIndexInfo(pojos, pojos.get(0).getTableSchema(), pojos.get(0).getTableName()),
                jobTmpList);

        return jobTmpList;
    }

    /**
     * Redeclared abstract, so every concrete subclass must supply its own multi-schema index
     * query.
     */
    @Override
    public abstract List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> schemaNames, List<String> tableNames);

    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema, String tableName) {
        // Reads one table's constraint rows and attaches the table's AUTO_INCREMENT to rows of
        // auto-increment columns. It then groups the rows per constraint and builds one DDL string
        // for each.
        List<HoJobTmp> pojoTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 1);

            if (CollectionUtil.isNotEmpty(constraintList)) {
                for (ConstraintPojo constrain : constraintList) {
                    if (constrain.getExtra()) {
                        // Runs once per auto-increment row, and all rows of one table read the
                        // same AUTO_INCREMENT. That is the next value the table would assign, e.g.
                        // 101 after ids 1 to 100, which later becomes identity(101,1). The step is
                        // always 1.
                        try (PreparedStatement psIncrement = conn.prepareStatement("SELECT AUTO_INCREMENT as autoIncrement FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?;")) {
                            psIncrement.setString(1, tableSchema);
                            psIncrement.setString(2, tableName);
                            ResultSet rsIncrement = psIncrement.executeQuery();
                            if (rsIncrement.next()) {
                                constrain.setAutoIncrement(rsIncrement.getLong("autoIncrement"));
                                constrain.setStepValue(1L);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // An empty or null parse result returns an immutable empty list instead of the mutable
        // pojoTmpList.
        if (CollectionUtil.isEmpty(constraintList)) {
            return Collections.emptyList();
        }

        // The grouping key is schema, table and constraint name. The job type comes from the first
        // row's constraintType nick name, and the DDL from the static getDDLByConstraintInfo.
        DatabaseDataUtils.processGroupedData(constraintList,
                ConstraintPojo::getSchemaName,
                ConstraintPojo::getTableName,
                ConstraintPojo::getConstraintName,
                pojos -> BaseEnum.JobTmpType.getCodeByNickName(pojos.get(0).getConstraintType()),
                pojos -> getDDLByConstraintInfo(pojos, pojos.get(0).getSchemaName(), pojos.get(0).getTableName()),
                pojoTmpList);



        return pojoTmpList;
    }

    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        // Multi-table form of getConstraintInfo: one query over all listed schemas and tables,
        // then one query for every listed table's AUTO_INCREMENT.
        List<HoJobTmp> pojoTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList = new ArrayList<>();

        String queryTableSchema = shemaNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));

        String queryTableName = tableNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));

        // Schema and table lists are matched independently, so schemas [a, b] and tables [x]
        // select a.x and b.x where they exist. Unlike QUERY_TABLE_CONSTRAINT_INFO, this also
        // requires a matching COLUMNS row. An empty list in either argument leaves an empty IN ()
        // that the server rejects.
        String sql = "SELECT k.table_schema AS schemaName,k.table_name AS tableName,k.CONSTRAINT_NAME AS constraintName,k.COLUMN_NAME AS columnName,t.CONSTRAINT_TYPE AS constraintType,k.REFERENCED_TABLE_SCHEMA as referencedTableSchema,k.REFERENCED_TABLE_NAME AS referencedTableName,k.REFERENCED_COLUMN_NAME AS referencedColumnName,rc.UPDATE_RULE AS updateRule,rc.DELETE_RULE AS deleteRule,IF(c.EXTRA = 'auto_increment', 1, 0) AS extra,c.DATA_TYPE AS dataType FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON k.CONSTRAINT_NAME = t.CONSTRAINT_NAME AND k.TABLE_SCHEMA = t.TABLE_SCHEMA AND t.TABLE_NAME = k.TABLE_NAME AND t.TABLE_SCHEMA in (" + queryTableSchema + ") AND t.TABLE_NAME in (" + queryTableName + ")" +
                "LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc ON k.TABLE_SCHEMA = rc.CONSTRAINT_SCHEMA AND k.TABLE_NAME = rc.TABLE_NAME AND t.CONSTRAINT_NAME = rc.CONSTRAINT_NAME AND rc.CONSTRAINT_SCHEMA in (" + queryTableSchema + ") AND rc.TABLE_NAME in (" + queryTableName + ")" +
                "LEFT JOIN INFORMATION_SCHEMA.COLUMNS c ON k.TABLE_SCHEMA = c.TABLE_SCHEMA AND k.TABLE_NAME = c.TABLE_NAME AND k.COLUMN_NAME = c.COLUMN_NAME AND c.TABLE_SCHEMA in (" + queryTableSchema + ") AND c.TABLE_NAME in (" + queryTableName + ")" +
                "WHERE k.table_schema in (" + queryTableSchema + ") and k.table_name in (" + queryTableName + ")and t.TABLE_NAME is not null and k.TABLE_NAME is not null and c.TABLE_NAME is not null ORDER BY k.ORDINAL_POSITION ASC";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            // 四组 IN 条件，每组依次绑定模式名和表名
            int index = 1;
            // Placeholders appear four times in SQL order: TABLE_CONSTRAINTS,
            // REFERENTIAL_CONSTRAINTS, COLUMNS, then the WHERE, each time schemas before tables.
            // With 2 schemas and 3 tables that is 4 × 5 = 20 parameters, and reordering the IN
            // clauses requires changing this loop.
            for (int round = 0; round < 4; round++) {
                for (String name : shemaNameList) {
                    statement.setString(index++, name);
                }
                for (String name : tableNameList) {
                    statement.setString(index++, name);
                }
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (CollectionUtil.isEmpty(constraintList)) {
            return Collections.emptyList();
        }

        // Every constraint row of a returned table gets that table's value, whether or not its
        // column is auto-increment. getLong turns a NULL AUTO_INCREMENT into 0. The scan compares
        // each table row with every constraint row.
        String sqlAutoIncrement = "SELECT TABLE_SCHEMA,TABLE_NAME,AUTO_INCREMENT as autoIncrement FROM information_schema.TABLES WHERE TABLE_SCHEMA in (" + queryTableSchema + ") and TABLE_NAME in (" + queryTableName + ")";

        try (PreparedStatement statement = conn.prepareStatement(sqlAutoIncrement)) {
            int index = 1;
            for (String name : shemaNameList) {
                statement.setString(index++, name);
            }
            for (String name : tableNameList) {
                statement.setString(index++, name);
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Long autoIncrement = resultSet.getLong("autoIncrement");
                String schemaName = resultSet.getString("TABLE_SCHEMA");
                String tableName = resultSet.getString("TABLE_NAME");
                for (ConstraintPojo constraintPojo : constraintList) {
                    if (Objects.equals(schemaName, constraintPojo.getSchemaName())
                            && Objects.equals(tableName, constraintPojo.getTableName())) {
                        constraintPojo.setAutoIncrement(autoIncrement);
                        constraintPojo.setStepValue(1L);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        DatabaseDataUtils.processGroupedData(constraintList,
                ConstraintPojo::getSchemaName,
                ConstraintPojo::getTableName,
                ConstraintPojo::getConstraintName,
                pojos -> BaseEnum.JobTmpType.getCodeByNickName(pojos.get(0).getConstraintType()),
                pojos -> getDDLByConstraintInfo(pojos, pojos.get(0).getSchemaName(), pojos.get(0).getTableName()),
                pojoTmpList);
        return pojoTmpList;
    }

    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String tableSchema, String tableName) {
        // Delegates to DatabaseDataUtils.getDDLIndexInfo; the connection is not used.
        return DatabaseDataUtils.getDDLIndexInfo(columnIndexPojos, tableSchema, tableName);
    }

    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        // Calls the static three-argument overload, not itself; the connection is not used.
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        // Same query as getConstraintInfo, but returns the raw rows without AUTO_INCREMENT values
        // or DDL.
        try (PreparedStatement statement = connection.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return ConstraintPojo.getConstraintPojo(resultSet, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        // The column name, schema and table all go through addQuotation. For column price of
        // db.t the text is select
        // MAX(`price`),ROUND(AVG(`price`),2), MIN(`price`) FROM `db`.`t`, giving one row of three
        // values.
        String ddl = new StringBuffer("select ")
                .append(" ")
                .append("MAX(")
                .append(addQuotation(srcBasicsCoulmn))
                .append(")")
                .append(",")
                .append("ROUND(AVG(")
                .append(addQuotation(srcBasicsCoulmn))
                .append("),")
                .append("2)")
                .append(", ")
                .append("MIN(")
                .append(addQuotation(srcBasicsCoulmn))
                .append(") ")
                .append("FROM ")
                .append(addQuotation(srcSchemaName))
                .append(".")
                .append(addQuotation(srcObjectName)).toString();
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
                for(int i = 1; i <= columnCount; i++) {
                    // Each value is rescaled to two decimals with half-up rounding, e.g. 12.345
                    // becomes 12.35 and 7 becomes 7.00. The list holds max, rounded average and
                    // min in that order.
                    BigDecimal value = res.getBigDecimal(i);
                    resultList.add(value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP) );
                }
            }
            return resultList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // Only the statement is closed here; JDBC closes its result set with it.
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
        // COUNT(*) returns one row even for an empty table, giving 0. The null branch is reached
        // only if the driver returns no row.
        String sql = QUERY_TABLE_COUNT + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try (PreparedStatement statement = connSrc.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()){
                return resultSet.getLong(1);
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts constraints and distinct indexes per listed table in one query. Each inner SELECT
     * emits a row per table with its own count and 0 for the other, and the outer SUM merges them.
     * For example, 3 constraints and 2 indexes give rows (3,0) and (0,2), summed to (3,2). Tables
     * with neither constraints nor indexes do not appear.
     */
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList,
                                                          List<String> tableNameList) {
        List<TotalInfo> list = new ArrayList<>();

        String queryTableSchema = shemaNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));

        String queryTableName = tableNameList.stream()
                .map(name -> "?")
                .collect(Collectors.joining(","));

        String sql = "SELECT TABLE_SCHEMA,TABLE_NAME,SUM(constraint_total) AS constraint_total,SUM(index_total) AS index_total FROM (\n" +
                "-- 约束统计\n" +
                "    SELECT tc.table_schema, tc.TABLE_NAME,COUNT(1) AS constraint_total,0 AS index_total " +
                "    FROM information_schema.TABLE_CONSTRAINTS tc " +
                "    WHERE tc.table_schema IN (" + queryTableSchema + ") AND tc.table_name IN (" + queryTableName + ") GROUP BY tc.table_schema, tc.TABLE_NAME UNION ALL \n" +
                "-- 索引统计 \n" +
                "SELECT st.table_schema,st.TABLE_NAME,0 AS constraint_total,COUNT(DISTINCT st.INDEX_NAME) AS index_total FROM information_schema.statistics st WHERE st.table_schema IN (" + queryTableSchema + ") AND st.table_name IN (" + queryTableName + ") GROUP BY st.table_schema, st.TABLE_NAME)temp GROUP BY table_schema, TABLE_NAME;";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // 两组 IN 条件，每组依次绑定模式名和表名
            int index = 1;
            // Placeholders come twice, once in the constraint part and once in the index part,
            // each time schemas then tables. One schema and four tables means 10 parameters.
            for (int round = 0; round < 2; round++) {
                for (String name : shemaNameList) {
                    statement.setString(index++, name);
                }
                for (String name : tableNameList) {
                    statement.setString(index++, name);
                }
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                TotalInfo pojo = new TotalInfo();
                pojo.setTableSchema(resultSet.getString("TABLE_SCHEMA"));
                pojo.setTableName(resultSet.getString("TABLE_NAME"));
                pojo.setConstraintTotal(resultSet.getLong("constraint_total"));
                pojo.setIndexTotal(resultSet.getLong("index_total"));
                list.add(pojo);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return list;
    }

    @Override
    public Object checkPermission(Connection conn, Integer type) {
        BaseUserPermission pojo = new BaseUserPermission();
        // CHECK_PERMISSION strips single quotes from GRANTEE, turning 'u'@'%' into u@%, so it can
        // equal CURRENT_USER(). USER_PRIVILEGES holds only global privileges, so schema-level
        // grants are not seen. Flags are filled only when rows exist and type equals
        // Constant.Number.INT_1; otherwise the returned object keeps its defaults.
        try (PreparedStatement statement = conn.prepareStatement(CHECK_PERMISSION)) {
            ResultSet resultSet = statement.executeQuery();
            List<UserPermissionPojo> userPermissions = UserPermissionPojo.getUserPojo(resultSet, 1);
            if (CollectionUtil.isNotEmpty(userPermissions) && Objects.equals(type, Constant.Number.INT_1)) {
                // Rows are keyed by privilege type; toMap throws IllegalStateException if one type
                // appears twice.
                Map<String, UserPermissionPojo> map = userPermissions.stream()
                        .collect(Collectors.toMap(UserPermissionPojo::getPrivilegeType, Function.identity()));
                for (Map.Entry<String, UserPermissionPojo> entry : map.entrySet()) {
                    BaseEnum.MysqlUserPermission enumByName = BaseEnum.MysqlUserPermission.getEnumByName(entry.getKey());
                    if (enumByName != null) {
                        // SELECT alone sets metadata, view, trigger and index. SHOW VIEW, TRIGGER
                        // and INDEX each set only their own flag, and EXECUTE and EVENT set
                        // execute and event. Names without a MysqlUserPermission entry are
                        // ignored.
                        if (enumByName.equals(BaseEnum.MysqlUserPermission.SELECT)) {
                            pojo.setMetadata(true);
                        }

                        if (enumByName.equals(BaseEnum.MysqlUserPermission.SHOW_VIEW) || enumByName.equals(BaseEnum.MysqlUserPermission.SELECT)) {
                            pojo.setView(true);
                        }

                        if (enumByName.equals(BaseEnum.MysqlUserPermission.TRIGGER) || enumByName.equals(BaseEnum.MysqlUserPermission.SELECT)) {
                            pojo.setTrigger(true);
                        }

                        if (enumByName.equals(BaseEnum.MysqlUserPermission.EXECUTE)) {
                            pojo.setExecute(true);
                        }

                        if (enumByName.equals(BaseEnum.MysqlUserPermission.EVENT)) {
                            pojo.setEvent(true);
                        }

                        if (enumByName.equals(BaseEnum.MysqlUserPermission.INDEX) || enumByName.equals(BaseEnum.MysqlUserPermission.SELECT)) {
                            pojo.setIndex(true);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Every exception, including one from toMap, is rethrown wrapped.
            throw new RuntimeException(e);
        }
        return pojo;
    }

    @Override
    public int getTableCount(Connection conn) {
        // Counts base tables in all schemas, leaving out any whose name appears among partitioned
        // tables. The match is by name only, so a table that shares a name with a partitioned
        // table in another schema is also left out.
        String sql = "SELECT count(0) " +
                        "FROM INFORMATION_SCHEMA.TABLES " +
                        "WHERE TABLE_TYPE ='BASE TABLE' " +
                        "and TABLE_NAME not in (" +
                        "SELECT TABLE_NAME " +
                        "FROM  information_schema.PARTITIONS " +
                        "WHERE PARTITION_NAME IS NOT NULL " +
                        "group by TABLE_NAME);";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }



    @Override
    public int getTablePartitionCount(Connection conn) {
        // Groups by TABLE_NAME alone and counts the returned rows on the client, so same-named
        // partitioned tables in different schemas count once.
        String sql = "SELECT TABLE_NAME FROM  information_schema.PARTITIONS WHERE PARTITION_NAME IS NOT NULL group by TABLE_NAME;";
        int count = 0;
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                count++;
            }
            return count;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    @Override
    public int getViewCount(Connection conn) {
        // Counts both VIEW and SYSTEM VIEW, so information_schema's own views are included.
        String sql = "SELECT count(0) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE ='SYSTEM VIEW' OR TABLE_TYPE ='VIEW';";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public int getTriggerCount(Connection conn) {
        // Counts triggers in every schema visible to the account.
        String sql = " SELECT COUNT(0) FROM INFORMATION_SCHEMA.TRIGGERS;";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public int getProcedureCount(Connection conn) {
        // Procedures only; getFunctionCount below counts ROUTINE_TYPE FUNCTION the same way.
        String sql = "SELECT COUNT(0)  FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE';";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public int getFunctionCount(Connection conn) {
        String sql = "SELECT COUNT(0)  FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION';";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public int getIndexCount(Connection conn) {
        // Grouping by schema, table and index name counts each index once, however many columns it
        // has. A two-column index contributes two STATISTICS rows but only one group.
        String sql = "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.STATISTICS s group by TABLE_SCHEMA,TABLE_NAME,INDEX_NAME;";
        int count = 0;
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                count++;
            }
            return count;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public int getConstraintCount(Connection conn) {
        // Counts only constraints that have key columns. KEY_COLUMN_USAGE has no rows for CHECK
        // constraints, so those are not counted.
        String sql = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE  group by TABLE_SCHEMA,TABLE_NAME,CONSTRAINT_NAME;";
        int count = 0;
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                count++;
            }
            return count;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getEventCount(Connection conn) {
        // Counts scheduled events in every schema visible to the account.
        String sql = "SELECT COUNT(0) FROM information_schema.EVENTS;";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public String getTableSpaceSize(Connection conn) {
        // Sums data and index bytes of all tables and converts them to megabytes with two
        // decimals. For example, 1572864 bytes gives 1.5 and the string 1.5MB. A NULL sum reads as
        // 0.0 through getDouble.
        String sql = "SELECT ROUND(SUM(DATA_LENGTH + INDEX_LENGTH) / 1024 / 1024, 2) FROM information_schema.TABLES;";
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                return rs.getDouble(1) + "MB";
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return "0MB";
    }

    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        // Builds a CREATE TABLE statement for the target from MySQL column rows. Each column's
        // data_type is mapped to a target type, default and comment, and the mapped type is
        // written back through setDestDataType. Unsigned and enum columns add CHECK clauses after
        // the column list. The pojos are modified in place: zero-date defaults are replaced and
        // comments are escaped.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        sb.append(String.format(" \"%s\".\"%s\" ", schema, table));
        sb.append("(");

        // All column clauses accumulate in retval and join the builder once after the loop.
        // enumResult and checkResult collect CHECK text that is appended after formatting.
        String retval ="";
        Map<String, String> enumResult = new HashMap<>();
        Map<String, String> checkResult = new HashMap<>();

        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            boolean isAddMarks = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            // A comma precedes every column except the first, which gets a space instead.
            if (i > 0) {
                retval+=(", ");
            } else {
                retval+=(" ");
            }
            retval+=(" \"" + c.getColumnName() + "\"  ");

            String columnDataType = "";

            // Matches MySQL's lower-case data_type names. isAddMarks marks types whose literal
            // defaults need single quotes, and columnDataType records the target type.
            switch (c.getDataType()) {
                // No break: enum falls through to the varchar case, so the column becomes varchar.
                // column_type with the word enum removed, e.g. enum('a','b') giving ('a','b'), is
                // kept for a CHECK ("col" IN ('a','b')) clause.
                case "enum":
                    enumResult.put(c.getColumnName(), c.getColumnType().replace("enum", ""));
                case "varchar":
                case "set":
                    retval+=("varchar");
                    columnDataType = "varchar";
                    // A length is written only when character_maximum_length lies between
                    // Constant.Number.INT_1 and INT_60000 inclusive; otherwise a bare varchar is
                    // emitted. set columns share this path and get no CHECK.
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength()) && Constant.Number.INT_1 <= Integer.parseInt(c.getCharacterMaximumLength()) && Integer.parseInt(c.getCharacterMaximumLength()) <= Constant.Number.INT_60000) {
                        retval+=("(" + c.getCharacterMaximumLength() + ")");
                    }
                    isAddMarks = true;
                    break;

                // Both binary and varbinary become binary with no length.
                case "varbinary":
                case "binary":
                    retval+=("binary");
                    columnDataType = "binary";
                    isAddMarks = true;
                    break;
                // A datetime whose extra is exactly on update CURRENT_TIMESTAMP, ignoring case,
                // becomes timestamp and later gets AUTO UPDATE.
                case "datetime":
                    if (StringUtils.isNotBlank(c.getExtra()) && "on update CURRENT_TIMESTAMP".equalsIgnoreCase(c.getExtra())) {
                        retval+=("timestamp");
                        columnDataType = "timestamp";
                    } else {
                        retval+=("datetime");
                        columnDataType = "datetime";
                    }
                    isAddMarks = true;
                    break;
                case "tinytext":
                case "mediumtext":
                case "longtext":
                case "clob":
                case "text":
                    retval+=("clob");
                    columnDataType = "clob";
                    isAddMarks = true;
                    break;
                case "boolean":
                    retval+=("boolean");
                    columnDataType = "boolean";
                    isAddMarks = true;
                    break;

                case "tinyblob":
                case "mediumblob":
                case "longblob":
                case "blob":
                    retval+=("blob");
                    columnDataType = "blob";
                    isAddMarks = true;
                    break;
                case "timestamp":
                    retval+=("timestamp");
                    columnDataType = "timestamp";
                    isAddMarks = true;
                    break;
                case "time":
                    retval+=("time");
                    columnDataType = "time";
                    isAddMarks = true;
                    break;
                // Unsigned integers are widened one step with a >=0 CHECK: smallint unsigned
                // becomes int, int unsigned becomes bigint, and tinyint unsigned becomes smallint.
                // mediumint always becomes int and bigint stays bigint, each with the CHECK when
                // unsigned.
                case "smallint":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                        retval+="int";
                        columnDataType = "int";
                    }else {
                        retval+=("smallint");
                        columnDataType = "smallint";
                    }
                    break;
                case "mediumint":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                    }
                    retval+=("int");
                    columnDataType = "int";
                    break;
                case "int":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                        retval+=("bigint");
                        columnDataType = "bigint";
                    }else {
                        retval+=("int");
                        columnDataType = "int";
                    }
                    break;

                case "json":
                    retval+=("json");
                    columnDataType = "json";
                    isAddMarks = true;
                    break;
                case "float":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                    }
                    retval+=("float");
                    columnDataType = "float";
                    break;
                // No break: an unsigned double adds its CHECK and falls through to the real and
                // double precision case, giving double. decimal below falls through to numeric the
                // same way.
                case "double":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                    }
                case "real":
                case "double precision":
                    retval+="double";
                    columnDataType = "double";
                    break;
                case "decimal":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                    }
                case "numeric":
                    retval+="numeric";
                    columnDataType = "numeric";
                    retval+="(";
                    // Precision is capped at 38 and the scale kept, e.g. decimal(65,10) becomes
                    // numeric(38,10) and decimal(10,2) stays numeric(10,2). Integer.valueOf throws
                    // if numeric_precision is not a number.
                    if (Integer.valueOf(c.getNumericPrecision()) >= 38) {
                        retval+="38";
                    } else {
                        retval+=(c.getNumericPrecision());
                    }
                    retval+=("," + c.getNumericScale() + ")");
                    break;
                case "date":
                    retval+="date";
                    columnDataType = "date";
                    isAddMarks = true;
                    break;
                // year maps to INTERVAL YEAR, and its default is quoted.
                case "year":
                    retval+="INTERVAL YEAR";
                    columnDataType = "INTERVAL YEAR";
                    isAddMarks = true;
                    break;
                case "char":
                    retval+=("char");
                    columnDataType = "char";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval+=("(" + c.getCharacterMaximumLength() + ")");
                    }
                    isAddMarks = true;
                    break;
                // bit(1) becomes boolean with quoted-default handling; wider bit columns keep
                // their width, e.g. bit(8) stays bit(8).
                case "bit":
                    if ("1".equals(c.getNumericPrecision())) {
                        retval+=("boolean");
                        columnDataType = "boolean";
                        isAddMarks = true;
                    } else {
                        retval+=("bit(" + c.getNumericPrecision() + ")");
                        columnDataType = "bit(" + c.getNumericPrecision() + ")";
                    }
                    break;
                case "bigint":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                    }
                    retval+=("bigint");
                    columnDataType = "bigint";
                    break;
                case "tinyint":
                    if (c.getColumnType().contains("unsigned")) {
                        checkResult.put(c.getColumnName(), ">=0");
                        retval+="smallint";
                        columnDataType = "smallint";
                    } else {
                        retval+="tinyint";
                        columnDataType = "tinyint";
                    }
                    break;
                case "point":
                case "linestring":
                case "polygon":
                case "multipoint":
                case "multilinestring":
                case "multipolygon":
                case "geometrycollection":
                // All spatial subtypes collapse to geometry.
                case "geometry":
                    retval+=("geometry");
                    columnDataType = "geometry";
                    break;
                // Any other data_type is written as-is and leaves columnDataType empty, so
                // setDestDataType receives an empty string.
                default:
                    retval+=(c.getDataType());
            }
            c.setDestDataType(columnDataType);

            // An on-update column also gets AUTO UPDATE, and its CURRENT_TIMESTAMP default is
            // suppressed further down.
            if (StringUtils.isNotBlank(c.getExtra()) && "on update CURRENT_TIMESTAMP".equalsIgnoreCase(c.getExtra())) {
                retval+=(" AUTO UPDATE");
            }
            if ("NO".equals(c.getIsNullable())) {
                retval+=(" not null");
            }
            // Zero-date defaults are rewritten to 1970-01-01 on the pojo itself, so the caller
            // also sees the changed default.
            if ("0000-00-00".equalsIgnoreCase(c.getColumnDefault())) {
                c.setColumnDefault("1970-01-01");
            }
            if ("0000-00-00 00:00:00".equalsIgnoreCase(c.getColumnDefault())) {
                c.setColumnDefault("1970-01-01 00:00:00");
            }
            // Defaults are emitted only when non-blank and not equal to the pair of typographic
            // quotes checked here. When the pojo's getAddMarks is true the default is always
            // quoted. Otherwise the local isAddMarks decides, and the keyword defaults
            // CURRENT_DATE, CURRENT_DATETIME, NULL and NOW() stay unquoted.
            if (StringUtils.isNotBlank(c.getColumnDefault()) && !"‘’".equalsIgnoreCase(c.getColumnDefault())) {
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval+=(" default '" + c.getColumnDefault() + "' ");
                } else {
                    if ("CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault()) ||
                            "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault()) ||
                            "NULL".equalsIgnoreCase(c.getColumnDefault()) || "NOW()".equalsIgnoreCase(c.getColumnDefault())) {
                        isAddMarks = false;
                    }
                    if (isAddMarks) {
                        if (!"bit".equals(c.getDataType()) && !"boolean".equals(c.getDataType())) {
                            // Any default containing CURRENT_TIMESTAMP, e.g. CURRENT_TIMESTAMP(3),
                            // is written as plain CURRENT_TIMESTAMP. Nothing is written when the
                            // column is the on-update kind.
                            if (c.getColumnDefault().contains("CURRENT_TIMESTAMP")) {

                                if (!StringUtils.isNotBlank(c.getExtra()) || !"on update CURRENT_TIMESTAMP".equalsIgnoreCase(c.getExtra())) {
                                    retval+=(" default CURRENT_TIMESTAMP");
                                }

                            } else if ("'".equals(c.getColumnDefault())) {
                                // A default that is a lone quote becomes a quoted escaped quote. A
                                // default that already contains quotes is passed through, and
                                // anything else is wrapped, e.g. abc becomes 'abc'.
                                retval+=(" default ''''");
                            } else if (c.getColumnDefault().contains("'")) {
                                retval+=(" default " + c.getColumnDefault());
                            } else {
                                retval+=(" default '" + c.getColumnDefault() + "' ");
                            }
                        } else {
                            // For bit and boolean columns, b'1' and b'0' become 1 and 0; other
                            // values pass through unchanged.
                            if ("b'1'".equals(c.getColumnDefault())){
                                retval+=(" default " + 1);
                            }else if ("b'0'".equals(c.getColumnDefault())){
                                retval+=(" default " + 0);
                            }else {
                                retval+=(" default " + c.getColumnDefault());
                            }
                        }
                    } else {
                        // Types without quoting, such as the numeric ones, take the default raw,
                        // e.g. int default 0.
                        retval+=(" default " + c.getColumnDefault());
                    }
                }
            }

            // Line breaks in the comment first become the two-character sequences \r and \n. An
            // odd count of single quotes doubles every quote, e.g. it's becomes comment 'it''s'.
            // An even count doubles every quote the same way, so 'x' becomes comment '''x'''.
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                escape(c);
                if (c.getColumnComment().contains("'")) {
                    long count = c.getColumnComment().chars().filter(ch -> ch == '\'').count();
                    if ((count & 1) == 1) {
                        c.setColumnComment(c.getColumnComment().replace("'", "''"));
                        retval+=(" comment '" + c.getColumnComment() + "'");
                    } else {
                        c.setColumnComment(c.getColumnComment().replace("'", "''"));
                        retval+=(" comment '" + c.getColumnComment() + "'");
                    }
                } else {
                    retval+=(" comment '" + c.getColumnComment() + "'");
                }
            }
        }
        sb.append(retval);
        // Formatting runs on the statement before the CHECK clauses and the closing parenthesis
        // are added. Those are appended afterwards in HashMap order, then ");" ends the statement.
        // For an unsigned int id the tail is ,\n CHECK ("id">=0));
        String format = DDLFormatterUtils.format(sb.toString());

        if (enumResult.size() > 0) {
            for (Map.Entry<String, String> entry : enumResult.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                format += "," + "\n CHECK (\"" + key + "\" IN " + value + ")";
            }
        }
        if (checkResult.size() > 0) {
            for (Map.Entry<String, String> entry : checkResult.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                format += "," + "\n CHECK (\"" + key + "\"" + value + ")";
            }
        }
        format += ");";
        return format;
    }

    /**
     * Replaces real CR and LF characters with backslash-r and backslash-n text, so the comment
     * stays on one line inside its quoted literal.
     */
    private void escape(ColumnMetaDataPojo c) {
        c.setColumnComment(c.getColumnComment()
                .replace("\r", "\\r")
                .replace("\n", "\\n"));
    }

    @Override
    public TableDescription queryTableMeta(Connection connection, String schemaName, String tableName) {
        // Returns null when the table is absent. Otherwise remarks come from TABLE_COMMENT, and
        // any type other than VIEW, including SYSTEM VIEW and BASE TABLE, is reported as TABLE.
        try( PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_METADATA_SQL)) {
            ps.setString( 1, schemaName);
            ps.setString( 2, tableName);
            try( ResultSet rs = ps.executeQuery()){
                if( rs.next()){
                    TableDescription td = new TableDescription();
                    td.setSchemaName( schemaName);
                    td.setTableName( tableName);
                    td.setRemarks( rs.getString(1));
                    String tableType = rs.getString( 2);
                    if( "VIEW".equalsIgnoreCase( tableType)){
                        td.setTableType( "VIEW");
                    }else{
                        td.setTableType( "TABLE");
                    }
                    return td;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        // Builds SELECT count(*) FROM `schema`.`table` as literal SQL, because identifiers cannot
        // be bound as parameters; an empty result leaves 0.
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

    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        // Column types come from running the inherited getTableFieldsQuerySQL text through
        // querySelectSqlColumnMeta. Remarks and defaults are then copied from
        // DatabaseMetaData.getColumns, which gets the schema name as its catalog argument,
        // matching columns by exact name.
        String sql = getTableFieldsQuerySQL(schemaName, tableName);
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);
        try (ResultSet columns = connection.getMetaData().getColumns( schemaName, null, tableName, null)){
            while( columns.next()){
                String columnName = columns.getString( "COLUMN_NAME");
                String remarks = columns.getString( "REMARKS");
                String columnDefault = columns.getString( "COLUMN_DEF");
                for( ColumnDescription cd:ret){
                    if( columnName.equals( cd.getFieldName())){
                        cd.setRemarks( remarks);
                        cd.setDefaultValue( columnDefault);
                    }
                }
            }
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        // Every semicolon is removed, including any inside string literals, and LIMIT 0,1 is
        // appended so at most one row is fetched. For example, select * from t; becomes " select *
        // from t LIMIT 0,1".
        String querySQL = String.format( " %s LIMIT 0,1", sql.replace(";",""));
        return getSelectSqlColumnMeta( connection, querySQL);
    }

    @Override
    public List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName) {
        List<String> ret = new ArrayList<>();
        // The schema goes in the catalog slot as in queryTableColumnMeta; distinct removes
        // repeated column names and keeps first-seen order.
        try (ResultSet primaryKeys = connection.getMetaData().getPrimaryKeys( schemaName, null, tableName)){
            while( primaryKeys.next()){
                ret.add(primaryKeys.getString( "COLUMN_NAME"));
            }
            return ret.stream().distinct().collect(Collectors.toList());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {
        String ddl = null;
        String typeName = null;
        // The code maps 11, 12, 15 and 16 to SHOW CREATE TABLE, VIEW, PROCEDURE and TRIGGER, each
        // paired with the result column that holds the statement text. Any other value falls back
        // to the table form.
        switch (type) {
            case 11:
                ddl = new StringBuffer("SHOW CREATE TABLE ").append(addQuotation(srcSchemaName))
                        .append(".")
                        .append(addQuotation(srcObjectName)).toString();
                typeName = "Create Table";
                break;
            case 12:
                ddl = new StringBuffer("SHOW CREATE VIEW ").append(addQuotation(srcSchemaName))
                        .append(".")
                        .append(addQuotation(srcObjectName)).toString();
                typeName = "Create View";
                break;
            case 15:
                ddl = new StringBuffer("SHOW CREATE PROCEDURE ").append(addQuotation(srcSchemaName))
                        .append(".")
                        .append(addQuotation(srcObjectName)).toString();
                typeName = "Create Procedure";
                break;
            case 16:
                ddl = new StringBuffer("SHOW CREATE TRIGGER ").append(addQuotation(srcSchemaName))
                        .append(".")
                        .append(addQuotation(srcObjectName)).toString();
                typeName = "SQL Original Statement";
                break;
            default:
                ddl = new StringBuffer("SHOW CREATE TABLE ").append(addQuotation(srcSchemaName))
                        .append(".")
                        .append(addQuotation(srcObjectName)).toString();
                typeName = "Create Table";
                break;
        }
        try (PreparedStatement statement = conn.prepareStatement(ddl)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // An empty string, not null, is returned when SHOW CREATE yields no row.
            return resultSet.next() ? resultSet.getString(typeName) : "";
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
        // Runs the caller's SQL as given. Type 1 executes the query but returns an empty list, so
        // only success or failure is observed. Other types return each row as a LinkedHashMap in
        // column order, keyed by the lower-cased column label.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            List<Map<String, Object>> list = new ArrayList<>();
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            if (type.intValue() == 1) {
                return list;
            }else {
                ResultSetMetaData md = resultSet.getMetaData();
                int count = md.getColumnCount();
                while (resultSet.next()){
                    Map<String, Object> row = new LinkedHashMap<String, Object>(count);
                    for (int i = 1; i <= count; i++) {
                        String colName = md.getColumnLabel(i).toLowerCase();
                        Object value = null;
                        // Binary, blob and text columns are replaced by a label such as BLOB Data
                        // instead of their content; every other type goes through getObject.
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
                            case "MEDIUMBLOB":
                                value = "MEDIUMBLOB Data";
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
                    list.add(row);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql) {
        // Returns the first column of the first row as an int, or 0 when there is no row.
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
        // Like the user, role and database-id methods below, this returns an empty result or 0
        // without running any query.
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
}
