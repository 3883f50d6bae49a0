/*
 * Reads DB2 catalog metadata (SYSCAT and SYSIBMADM views, plus a few INFORMATION_SCHEMA views)
 * over a caller-supplied JDBC connection and turns it into the platform's pojos, schema-keyed name
 * maps and generated DDL text. The listing methods group catalog rows into maps keyed by schema.
 * The index and constraint methods fetch one row per key column, group the rows by schema, table
 * and object name, and pass each group to the private builders getIndexByDB2Index or
 * getDDLByConstraintInfo; each result is wrapped in a HoJobTmp whose source and destination DDL
 * are the same string. getDDLByMetaData assembles a CREATE TABLE from column rows such as
 * getColunmInfo returns, resolving identity-sequence defaults from the HoJobTmp list it receives.
 * Apart from constants the class holds no state, every SQLException except in
 * selectSrcBasicsCoulmn is rethrown as RuntimeException, and many overrides return fixed empty
 * values.
 */
package com.pelvovex.service.watchDogs.product.db2.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with only a protected constructor, so a concrete DB2 provider subclass has to supply
 * the ProductFactoryProvider; every query and DDL builder below is shared by those subclasses.
 */
public abstract class Db2CommonMetadataQueryProvider extends AbstractMetadataProvider {
    private static final Logger log = LoggerFactory.getLogger(Db2CommonMetadataQueryProvider.class);

    /**
     * Holds a double-quote character. addQuotation uses it both as the identifier delimiter and,
     * doubled, as the escape for quotes inside a name.
     */
    private static final String BACK_QUOTE = "\"";
    /**
     * Left joins keep every column of the table even when it has no identity attribute or
     * sequence, so seqSchema and seqName are non-null only for columns backed by an identity
     * sequence; getDDLByMetaData uses exactly those two values to find a NEXTVAL default. Both
     * characterMaximumLength and numericPrecision come from LENGTH, and several columns are NULL
     * literals. Ordering by COLNO keeps generated DDL in the table's column order.
     */
    private static final String QUERY_TABLE_COLUMN_INFO =
            "SELECT sc.TABSCHEMA AS tableSchema,sc.TABNAME AS tableName,sc.COLNAME AS columnName,sc.COLNO AS ordinalPosition," +
            "ss.SEQSCHEMA AS seqSchema,ss.SEQNAME AS seqName,sc.DEFAULT AS columnDefault," +
            "NULLS AS isNullable,sc.TYPENAME AS dataType," +
            "sc.LENGTH AS characterMaximumLength,NULL AS characterOctetLength," +
            "sc.LENGTH AS numericPrecision,sc.SCALE AS numericScale,NULL AS datetimePrecision,NULL AS characterSetName,sc.IDENTITY AS extra,sc.REMARKS AS columnComment " +
            "FROM SYSCAT.COLUMNS sc " +
              "LEFT JOIN SYSCAT.COLIDENTATTRIBUTES cts ON sc.COLNAME =cts.COLNAME  AND sc.TABSCHEMA =cts.TABSCHEMA AND sc.TABNAME =cts.TABNAME LEFT JOIN SYSCAT.SEQUENCES ss ON cts.SEQID =ss.SEQID AND cts.TABSCHEMA = sc.TABSCHEMA AND cts.TABNAME = sc.TABNAME WHERE sc.TABSCHEMA =? AND sc.TABNAME = ? ORDER BY COLNO";
    private static final String QUERY_TABLE_FOREIGN_KEY_INFO =
            "SELECT kcu.TABLE_SCHEMA AS tableSchema,kcu.TABLE_NAME AS tableName,kcu.COLUMN_NAME AS columnName,kcu.CONSTRAINT_NAME AS constraintName,tc.CONSTRAINT_TYPE AS constraintType,kcu.REFERENCED_TABLE_SCHEMA AS referencedTableSchema,kcu.REFERENCED_TABLE_NAME AS referencedTableName," +
                "kcu.REFERENCED_COLUMN_NAME AS referencedColumnName FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu" +
                " LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc ON kcu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME AND kcu.TABLE_SCHEMA = tc.TABLE_SCHEMA" +
                " WHERE kcu.TABLE_SCHEMA = ? AND kcu.TABLE_NAME = ? AND tc.CONSTRAINT_TYPE='FOREIGN KEY'";

    /**
     * Yields one row per constraint column: TABCONST for the constraint, KEYCOLUSE for its
     * columns, COLUMNS for the data type, a derived table of referenced-key columns matched on
     * COLSEQ for foreign keys, and CHECKS for check text. The one-letter TYPE and rule codes are
     * turned into words (P to PRIMARY KEY, F to FOREIGN KEY, A to NO ACTION and so on), and
     * getDDLByConstraintInfo compares that text with BaseEnum.JobTmpType nick names. Sorting by
     * COLSEQ keeps each constraint's columns in key order once they are grouped.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO =
            "SELECT st.CONSTNAME AS constraintName,st.TABSCHEMA AS schemaName,"+
                    "st.TABNAME AS tableName,sk.COLNAME AS columnName,ree.REFCOLNAME AS referencedColumnName,"+
                    "ree.REFTABSCHEMA AS referencedTableSchema,ree.REFTABNAME AS referencedTableName,"+
                    "CASE st.TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'K' THEN 'CHECK' WHEN 'F' THEN 'FOREIGN KEY' ELSE st.TYPE END AS constraintType," +
                    "ch.TEXT AS checkWhere," +
                    "CASE ree.UPDATERULE  WHEN 'A' THEN 'NO ACTION' WHEN 'R' THEN 'RESTRICT' WHEN 'C' THEN 'CASCADE' ELSE ree.UPDATERULE END AS updateRule," +
                    "CASE ree.DELETERULE  WHEN 'A' THEN 'NO ACTION' WHEN 'R' THEN 'RESTRICT' WHEN 'C' THEN 'CASCADE' ELSE ree.DELETERULE END AS deleteRule," +
                    "NULL AS autoIncrement,sc.TYPENAME AS dataType " +
            "FROM SYSCAT.TABCONST st " +
            "LEFT JOIN SYSCAT.KEYCOLUSE sk ON st.CONSTNAME = sk.CONSTNAME AND st.TABSCHEMA = sk.TABSCHEMA AND st.TABNAME = sk.TABNAME " +
              "LEFT JOIN SYSCAT.COLUMNS sc ON st.TABSCHEMA = sc.TABSCHEMA AND st.TABNAME = sc.TABNAME AND sk.COLNAME = sc.COLNAME " +
            "LEFT JOIN (SELECT  rsk.TABSCHEMA AS REFTABSCHEMA," +
              "rsk.TABNAME AS REFTABNAME,rsk.COLNAME AS REFCOLNAME,rsk.COLSEQ,sr.UPDATERULE ,sr.DELETERULE,sr.CONSTNAME " +
              "FROM SYSCAT.KEYCOLUSE rsk LEFT JOIN SYSCAT.REFERENCES sr ON sr.REFKEYNAME =rsk.CONSTNAME)" +
              "ree ON ree.COLSEQ=sk.COLSEQ AND ree.CONSTNAME=st.CONSTNAME " +
            "LEFT JOIN SYSCAT.CHECKS ch ON st.CONSTNAME = ch.CONSTNAME AND st.TABSCHEMA = ch.TABSCHEMA AND st.TABNAME = ch.TABNAME " +
            "WHERE st.TABSCHEMA = ? AND st.TABNAME = ? order by sk.COLSEQ";

    private static final String CONSTRAINT_NAME =
    "SELECT COLUMN_NAME as defaultColumnName \n" +
            "        FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE\n" +
            "        where table_schema = ? and table_name = ? AND CONSTRAINT_NAME = 'PRIMARY'";

    /**
     * DB2 upper-cases the table name before matching, but the schema is compared exactly as given.
     * queryTableColumnMeta reads COLNAME, REMARKS and DEFAULT by name from t.*, so the extra
     * leading alias is not what it reads.
     */
    private static final String QUERY_COLUMN_INFO ="select t.Remarks as 注释,t.* from syscat.COLUMNS t  where tabschema=? and tabname=upper(?) ";
    
    /**
     * Only the SERVICE_LEVEL of the first returned row is used by getDatabaseVersion.
     */
    private static final String SHOW_DATABASE_VERSION = "SELECT SERVICE_LEVEL \n" + "FROM SYSIBMADM.ENV_INST_INFO ";

    private static final String QUERY_TABLE_DDL = "SHOW CREATE TABLE ";

    private static final String QUERY_VIEW_DDL = "SHOW CREATE VIEW ";

    /**
     * The view and column names are in double quotes, so the database matches them with exactly
     * this case, lower-case information_schema included.
     */
    private static final String QUERY_TABLE_LIST_SQL = "SELECT \"TABLE_NAME\" FROM \"information_schema\".\"TABLES\" WHERE \"TABLE_SCHEMA\" = ?";


    /**
     * Has no TYPE filter, so views and every other object kind in SYSCAT.TABLES are listed next to
     * tables. The view query below, by contrast, keeps only TYPE 'V'.
     */
    private static final String QUERY_ALL_TABLE_LIST_SQL = "SELECT TABSCHEMA AS TABLE_SCHEMA,TABNAME AS TABLE_NAME,REMARKS AS TABLE_COMMENT\n" +
            " FROM SYSCAT.TABLES";
    private static final String QUERY_ALL_VIEW_LIST_SQL = "SELECT TABSCHEMA AS TABLE_SCHEMA,TABNAME AS TABLE_NAME,REMARKS AS TABLE_COMMENT\n" +
            "FROM SYSCAT.TABLES\n" +
            "WHERE TYPE='V'";
    /**
     * Keeps only routines of type 'P' and sorts by schema and then name, so each per-schema list
     * built by queryProcessesList comes out sorted by name.
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT ROUTINESCHEMA AS SCHEMA_NAME,ROUTINENAME AS PROCEDURE_NAME FROM SYSCAT.ROUTINES WHERE ROUTINETYPE = 'P' ORDER BY ROUTINESCHEMA, ROUTINENAME";
    /**
     * Has no ORDER BY, so sequence names within a schema come back in whatever order DB2 returns
     * them.
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT SEQSCHEMA AS SCHEMA_NAME,SEQNAME AS SEQ_NAME FROM SYSCAT.SEQUENCES";


    /**
     * Reads exactly one sequence by schema and name. getDDLBySequenceName then seeds the pojo's
     * last number from sequenceMinValue, because no current value is selected here.
     */
    private static final String QUERY_SEQUENCE = "SELECT SEQSCHEMA AS tableSchema,SEQNAME AS sequenceName, MINVALUE AS sequenceMinValue, MAXVALUE AS sequenceMaxValue, INCREMENT AS incrementBy," +
            "CYCLE AS cycleFlag, ORDER AS orderFlag, CACHE AS cacheSize FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA = ? AND SEQNAME = ?";

    // 查询所有TABSCHEMA和TABNAME在一起的结果
    private static final String QUERY_ALL_INFORMATION_LIST_SQL =
            "SELECT \n" +
                    "    T.TABSCHEMA AS TABLE_SCHEMA,      \n" +
                    "    T.TABNAME AS TABLE_NAME,                \n" +
                    "    T.CARD AS TABLE_ROWS,                   \n" +
                    "    S.TOTAL_SIZE AS TABLE_CAPACITY,  \n" +
                    "    CASE \n" +
                    "        WHEN T.TYPE = 'T' THEN 'TABLE'\n" +
                    "        WHEN T.TYPE = 'V' THEN 'VIEW'\n" +
                    "        ELSE T.TYPE\n" +
                    "    END AS TABLE_TYPE,\n" +
                    "    T.REMARKS AS TABLE_COMMENT             \n" +
                    "FROM \n" +
                    "    SYSCAT.TABLES T\n" +
                    "LEFT JOIN \n" +
                    "    (SELECT \n" +
                    "        TABSCHEMA, TABNAME, \n" +
                    "        SUM(DATA_OBJECT_P_SIZE + INDEX_OBJECT_P_SIZE) AS TOTAL_SIZE\n" +
                    "     FROM SYSIBMADM.ADMINTABINFO\n" +
                    "     GROUP BY TABSCHEMA, TABNAME\n" +
                    "    ) S \n" +
                    "ON T.TABSCHEMA = S.TABSCHEMA AND T.TABNAME = S.TABNAME\n" +
                    "ORDER BY \n" +
                    "    T.TABSCHEMA, T.TABNAME";

    /**
     * queryTableMeta reads these two columns by position, comment first and type second, so
     * reordering the select list changes what it reports.
     */
    private static final String QUERY_TABLE_METADATA_SQL =
            "SELECT \"TABLE_COMMENT\",\"TABLE_TYPE\" FROM \"information_schema\".\"TABLES\" WHERE \"TABLE_SCHEMA\" = ? AND \"TABLE_NAME\" = ?";

    /**
     * Used only as a prefix: getCount appends the schema and table, each passed through
     * addQuotation and joined by a dot.
     */
    private static final String QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    private static final String SELECT_TRIGGER_SQL = "SELECT  TRIGGER_NAME AS triggerName, ACTION_TIMING AS actionTiming,EVENT_MANIPULATION AS eventType,\n" +
            "         ACTION_ORIENTATION AS actionOrientation, EVENT_OBJECT_SCHEMA AS tableSchema, EVENT_OBJECT_TABLE AS tableName,\n" +
            "        ACTION_STATEMENT AS actionStatement\n" +
            "        FROM information_schema.triggers\n" +
            "        WHERE EVENT_OBJECT_SCHEMA = ? AND (EVENT_OBJECT_TABLE IN (";
    private static final String SELECT_INDEX_SQL = "";

    private static final String SELECT_TRIGGER_ALL_SQL = "SHOW CREATE TRIGGER ?;";

    /**
     * The aliases triggerSchema and triggerName are the labels queryTriggerList reads, so renaming
     * them breaks that lookup.
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL =
            "     SELECT TRIGSCHEMA AS triggerSchema,\n" +
                    "           TRIGNAME AS triggerName\n" +
                    "    FROM SYSCAT.TRIGGERS ";

    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    String[] systemSchemaNames = {"db2", "information_schema", "performance_schema", "sys"};

    private final Set<String> systemSchemas = new HashSet<>(Arrays.asList(systemSchemaNames));

    /**
     * Keeps no state of its own; the factory provider goes straight to AbstractMetadataProvider.
     */
    protected Db2CommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    // Quotes an identifier, doubling any embedded double quote
    private static String addQuotation(String name ){
        // Example: the name my"tab becomes "my""tab", so the embedded quote stays part of the
        // identifier in the SQL. A null name throws NullPointerException from replace.
        return BACK_QUOTE.concat(name.replace(BACK_QUOTE, BACK_QUOTE + BACK_QUOTE)).concat(BACK_QUOTE);
    }
    /**
     * Builds one CREATE [UNIQUE] INDEX statement for each index name among the rows, joins them
     * and passes the text to DDLFormatterUtils.format. The unique, primary and type flags are read
     * from the first row of each group, so all rows of one index must agree. Column order follows
     * row order within the group: groupingBy keeps encounter order, and both index queries sort by
     * COLSEQ. Indexes are visited in HashMap order, so with several indexes the order of the
     * statements is unspecified.
     */
    private static String getIndexByDB2Index(List<ColumnIndexPojo> columnIndexPojos, String schema, String table) {
        Map<String, List<ColumnIndexPojo>> groupedByIndexName = columnIndexPojos.stream()
                .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByIndexName.entrySet()) {
            String indexName = entry.getKey();
            List<ColumnIndexPojo> columns =  entry.getValue();
            // Primary-key indexes produce no statement here; getDDLByConstraintInfo writes the ADD
            // PRIMARY KEY form instead. A list holding only a primary index therefore sends an
            // empty string to the formatter, and the assemble methods skip results that
            // ObjectUtil.isEmpty reports as empty.
            if (entry.getValue().get(0).getIsPrimary()) {
                continue;
            }
            boolean isUnique = columns.get(0).getIsUnique();
            //create [unique] index 索引名 on 表名 (字段1,字段2 ...)[索引类型 BTREE/BITMAP]
            StringBuilder retval = new StringBuilder(isUnique ? "CREATE UNIQUE INDEX \"": "CREATE INDEX \"");
            retval.append(indexName);
            retval.append("\" on ").append("\"").append(schema).append("\".\"").append(table).append("\"").append(" (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0)
                    retval.append(",");
                retval.append("\"").append(columns.get(i).getColumnName()).append("\"");
            }

            retval.append(") INDEXTYPE IS ");
            // Only bitmap, compared ignoring case, gives BITMAP. Both normal and every
            // unrecognised or null type fall back to BTREE, so a new index kind will not fail
            // here; it will be written as BTREE.
            if ("normal".equalsIgnoreCase(columns.get(0).getIndexType())) {
                retval.append("BTREE");
            } else if ("bitmap".equalsIgnoreCase(columns.get(0).getIndexType())) {
                retval.append("BITMAP");
            } else {
                retval.append("BTREE");
            }
            // Each statement ends with a semicolon so that several indexes can be joined into one
            // string for the formatter.
            retval.append(" LOCAL;");
            sb.append(retval);
        }
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * Writes the DDL for one constraint from all of its rows, one row per column, and takes the
     * constraint type from the first row. Primary keys become ALTER TABLE ADD PRIMARY KEY, with
     * optional identity clauses; foreign keys become ADD CONSTRAINT ... FOREIGN KEY ... REFERENCES
     * with ON UPDATE and ON DELETE; checks become ADD CHECK with the stored text. Any other type,
     * UNIQUE for instance, leaves the builder empty, and callers skip the empty result. An empty
     * list throws IndexOutOfBoundsException at pojo.get(0).
     */
    private static String getDDLByConstraintInfo(List<ConstraintPojo> pojo, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        if (BaseEnum.JobTmpType.PRIMARY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // --ALTER TABLE table_name ADD PRIMARY KEY (column1,column2);
            sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\"")
                    .append(" ADD PRIMARY KEY(");
            // For a multi-column key the quoted columns are joined by commas and the parenthesis
            // is closed afterwards. Example: ID and CODE give ALTER TABLE "S"."T" ADD PRIMARY
            // KEY("ID","CODE"). Rows whose getExtra is true then add identity text: two or more
            // such columns each get a separate ALTER column statement after a semicolon, while
            // exactly one gets a MODIFY clause appended to the same statement.
            if (pojo.size() > 1) {
                for (int i = 0; i < pojo.size(); i++) {
                    if (i > 0)
                        sb.append(",");
                    sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
                }
                sb.append(")");
                List<ConstraintPojo> collect = pojo.stream().filter(ConstraintPojo::getExtra)
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(collect)) {
                    if (collect.size() > 1) {
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append("; ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\"").append(" ALTER column \"")
                                    .append(constraintPojo.getColumnName()).append("\" ")
                                    .append(constraintPojo.getDataType()).append(" identity(")
                                    .append(constraintPojo.getAutoIncrement())
                                    .append(",1)");
                        }
                    } else {
                        for (ConstraintPojo constraintPojo : collect) {
                            sb.append(" MODIFY \"")
                                    .append(constraintPojo.getColumnName()).append("\" ")
                                    .append(constraintPojo.getDataType()).append(" identity(")
                                    .append(constraintPojo.getAutoIncrement())
                                    .append(",1)");
                        }
                    }
                }
            } else {
                // A single-column key runs this loop once. It writes the quoted column together
                // with the closing parenthesis, because the closing append of the multi-column
                // branch is never reached. Example: ID gives ADD PRIMARY KEY("ID"), followed by a
                // MODIFY identity clause only when getExtra is true.
                for (ConstraintPojo constraintPojo : pojo) {
                    sb.append("\"").append(constraintPojo.getColumnName()).append("\")");
                    if (constraintPojo.getExtra()) {
                        sb.append(" MODIFY \"").append(constraintPojo.getColumnName()).append("\" ")
                                .append(constraintPojo.getDataType()).append(" identity(")
                                .append(constraintPojo.getAutoIncrement())
                                .append(",1)");
                    }
                }
            }
        } else if (BaseEnum.JobTmpType.FOREIGN_KEY.getNickName().equals(pojo.get(0).getConstraintType())) {
            // ALTER TABLE Orders ADD FOREIGN KEY (CustomerID) REFERENCES Customers(CustomerID);
            sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\"")
                    .append(" ADD CONSTRAINT \"").append(pojo.get(0).getConstraintName()).append("\"")
                    .append(" FOREIGN KEY(");
            // Local columns and referenced columns are both written in row order, so the n-th
            // local column pairs with the n-th referenced one. The constraint queries keep that
            // pairing by joining referenced keys on COLSEQ and sorting by it. The referenced
            // schema and table are taken from the first row only.
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0)
                    sb.append(",");
                sb.append("\"").append(pojo.get(i).getColumnName()).append("\"");
            }
            // Example: FK1 on ORD.CUST_ID referencing S.CUST.ID, with rules NO ACTION and CASCADE,
            // gives ALTER TABLE "S"."ORD" ADD CONSTRAINT "FK1" FOREIGN KEY("CUST_ID") REFERENCES
            // "S"."CUST" ("ID") ON UPDATE NO ACTION ON DELETE CASCADE;
            sb.append(") REFERENCES \"").append(pojo.get(0).getReferencedTableSchema()).append("\".")
                    .append("\"").append(pojo.get(0).getReferencedTableName()).append("\" (");
            for (int i = 0; i < pojo.size(); i++) {
                if (i > 0)
                    sb.append(",");
                sb.append("\"").append(pojo.get(i).getReferencedColumnName()).append("\"");
            }
            sb.append(") ");
            // A rule is written only when it is non-null, so a row whose reference join found
            // nothing ends at the closing parenthesis and the semicolon.
            if (pojo.get(0).getUpdateRule() != null) {
                sb.append("ON UPDATE ").append(pojo.get(0).getUpdateRule());
            }
            if (pojo.get(0).getDeleteRule() != null) {
                sb.append(" ON DELETE ").append(pojo.get(0).getDeleteRule());
            }
            sb.append(";");
        }
        // This is a separate if rather than part of the chain above. Because the type text can
        // match only one nick name, at most one of the three branches ever writes. Only the first
        // row's check text is used, and it is inserted exactly as stored.
        if (BaseEnum.JobTmpType.CHECK.getNickName().equals(pojo.get(0).getConstraintType())) {
            // ALTER TABLE column_ado_id ADD CHECK (column_ado_id >= 500);
            sb.append("ALTER TABLE \"").append(schema).append("\".\"").append(table).append("\"")
                    .append(" ADD CHECK").append("(").append(pojo.get(0).getCheckWhere()).append(");");
        }
        return DDLFormatterUtils.format(sb.toString());
    }

    /**
     * DB2 lists no object names here; callers always get the immutable empty list.
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        return Collections.emptyList();
    }

    /**
     * Returns the service level from the first row, or null when the view returns no rows.
     */
    @Override
    public String getDatabaseVersion(Connection connection) {
        String version = null;
        try (Statement st = connection.createStatement()) {
            try(ResultSet resultSet = st.executeQuery(SHOW_DATABASE_VERSION)) {
                if (resultSet.next()) {
                    version = resultSet.getString(1);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return version;
    }

    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        // JDBC closes the result set together with the statement at the end of this try, so the
        // pojo list has to be built inside the block, before the rows become unreadable.
        try(PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)){
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 6);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        // Groups every SYSCAT.TABLES row under its schema as a pojo holding the name and comment.
        // A schema with no rows never appears as a key. The containsKey/put branches do what
        // computeIfAbsent would do, creating each list on the first row for its schema.
        HashMap<String,List<TableCommentPojo>> res =new HashMap<>();
        try(PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL)) {
            try(ResultSet rs = ps.executeQuery()) {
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
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return res;
    }

    /**
     * Uses the same grouping as queryTableList, limited to views. The statement and result set are
     * handed to ConnectionUtils.close in finally, so they are passed there even when reading a row
     * throws.
     */
    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        HashMap<String,List<TableCommentPojo>> res =new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_VIEW_LIST_SQL);
            rs = ps.executeQuery();
            while (rs.next()){
                String tableName = rs.getString("TABLE_NAME");
                String tableSchema = rs.getString("TABLE_SCHEMA");
                String tableComment = rs.getString("TABLE_COMMENT");
                if(res.containsKey(tableSchema)){
                    List<TableCommentPojo> pojos = res.get(tableSchema);
                    TableCommentPojo p = new TableCommentPojo();
                    p.setTableComment(tableComment);
                    p.setTableName(tableName);
                    pojos.add(p);
                }else {
                    List<TableCommentPojo> pojos = new ArrayList<>();
                    TableCommentPojo p = new TableCommentPojo();
                    p.setTableComment(tableComment);
                    p.setTableName(tableName);
                    pojos.add(p);
                    res.put(tableSchema,pojos);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(rs,ps);
        }
        return res;
    }

    /**
     * Produces schema → table entries carrying row count, size, type and comment. TABLE_CAPACITY
     * is the sum of data and index physical sizes from SYSIBMADM.ADMINTABINFO, and it is null for
     * objects without a matching row because of the LEFT JOIN. groupingBy throws
     * NullPointerException if any pojo's schema is null.
     */
    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection){
        Map<String,List<TableCommentPojo>> res = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL);
            rs = ps.executeQuery();
            List<TableCommentPojo> tableCommentPojo = TableCommentPojo.getTableCommentPojo(rs);
            // The negated isNotEmpty covers both a null and an empty list; either one returns the
            // new empty HashMap.
            if (!CollectionUtil.isNotEmpty(tableCommentPojo)) {
                return res;
            }
            return tableCommentPojo.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
        }catch (SQLException e){
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(rs,ps);
        }
    }

    @Override
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        // Row counts are not collected for DB2; callers always get the immutable empty map.
        return Collections.emptyMap();
    }

    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public List<String> getSchemaNames(Connection connection) {
        // Lists every schema in syscat.schemata, system schemas included, and gives the query 30
        // seconds. A failure is rethrown with a fixed message that wraps the SQLException.
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT schemaname AS SCHEMA_NAME FROM syscat.schemata";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(30);
            try (ResultSet resultSet = statement.executeQuery()) {
                while(resultSet.next()){
                    String schemaName = resultSet.getString("SCHEMA_NAME");
                    schemaNames.add(schemaName);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("查询模式名出错",e);
        }
        return schemaNames;
    }

    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String srcSchemaName, String srcObjectName) throws SQLException {
        // The type names are turned into quoted literals, so the IN list becomes
        // 'INTEGER','SMALLINT','BIGINT','DOUBLE','DECIMAL'. Only the schema and the table are
        // bound parameters. Unlike most methods here, a SQLException reaches the caller unwrapped,
        // as the throws clause declares.
        List<String> type = Arrays.asList("INTEGER", "SMALLINT", "BIGINT", "DOUBLE","DECIMAL").stream().map(s -> "'" + s + "'")
                .collect(Collectors.toList());
        String inClause = String.join(",", type.stream().map(Object::toString).toArray(String[]::new));

        String souDDL = "select COLNAME AS COLUMN_NAME from SYSCAT.COLUMNS" + "  " + "WHERE TABSCHEMA = ?"
                + " AND TABNAME = ? AND TYPENAME IN (" + inClause + ")";
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
        statement = connSrc.prepareStatement(souDDL);
        statement.setString(1, srcSchemaName);
        statement.setString(2, srcObjectName);
        statement.execute();
        // 获取结果集
        res = statement.getResultSet();
        Map<String, String> map = new HashMap<>();
        while (res.next()) {
            // The map key is the upper-cased name and the value is the name as stored. Two columns
            // that differ only in case share one key, and HashMap.put keeps the last one read.
            map.put(res.getString("COLUMN_NAME").toUpperCase(), res.getString("COLUMN_NAME"));
        }
        // Closing the statement also closes res under JDBC. The finally block below closes both
        // if an exception is thrown before this line.
        statement.close();
        return map;
        } finally {
            ConnectionUtils.close(res, statement);
        }
    }


    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection){
        // Has no parameters, so a plain Statement is used. Only the procedure name goes on each
        // pojo; the schema exists only as the map key.
        HashMap<String,List<ProcessCommentPojo>> res =new HashMap<>();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = connection.createStatement();
            rs = st.executeQuery(QUERY_ALL_PROCESS_LIST_SQL);
            while (rs.next()){
                String processName = rs.getString("PROCEDURE_NAME");
                String processSchema = rs.getString("SCHEMA_NAME");
                ProcessCommentPojo p = new ProcessCommentPojo();
                p.setProcessName(processName);
                if(res.containsKey(processSchema)){
                    List<ProcessCommentPojo> pojos = res.get(processSchema);
                    pojos.add(p);
                }else {
                    List<ProcessCommentPojo> pojos = new ArrayList<>();
                    pojos.add(p);
                    res.put(processSchema,pojos);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(rs,st);
        }
        return res;
    }

    @Override
    public HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection){
        HashMap<String,List<SequenceCommentPojo>> res =new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
            // A fetch size of 100 asks the driver to fetch rows in batches of that size, reducing
            // round trips for large catalogs without changing the result.
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()){
                String sequenceSchema = rs.getString("SCHEMA_NAME");
                String sequenceName = rs.getString("SEQ_NAME");
                SequenceCommentPojo pojo = new SequenceCommentPojo();
                pojo.setSequenceName(sequenceName);
                if(res.containsKey(sequenceSchema)){
                    List<SequenceCommentPojo> pojoList = res.get(sequenceSchema);
                    pojoList.add(pojo);
                }else {
                    List<SequenceCommentPojo> pojoList = new ArrayList<>();
                    pojoList.add(pojo);
                    res.put(sequenceSchema,pojoList);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(rs,ps);
        }
        return res;
    }

    @Override
    public HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection){
        // Same schema-keyed grouping as the sequence list, reading the alias labels defined in
        // QUERY_ALL_TRIGGER_LIST_SQL.
        HashMap<String,List<TriggerCommentPojo>> res =new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_ALL_TRIGGER_LIST_SQL);
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()){
                String triggerSchema = rs.getString("triggerSchema");
                String triggerName = rs.getString("triggerName");
                TriggerCommentPojo pojo = new TriggerCommentPojo();
                pojo.setTriggerName(triggerName);

                if(res.containsKey(triggerSchema)){
                    List<TriggerCommentPojo> pojoList = res.get(triggerSchema);
                    pojoList.add(pojo);
                }else {
                    List<TriggerCommentPojo> pojoList = new ArrayList<>();
                    pojoList.add(pojo);
                    res.put(triggerSchema,pojoList);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(rs,ps);
        }
        return res;
    }

    @Override
    public List<String> queryTableList(Connection connection, String schemaName){
        // Names are returned in the order the view returns them. The schema is the only bound
        // parameter.
        List<String> result = new ArrayList<>();
        try(PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_LIST_SQL)) {
            ps.setString(1, schemaName);
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    result.add(tableName);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema,List<String> tableNames){
        // Makes one bound placeholder per view name: three names give table_name IN (?, ?, ?),
        // with the schema bound at index 1 and the names from index 2. With an empty list the
        // parentheses stay empty. Views not found in information_schema.views simply produce no
        // entry.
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
        querySql += inClause + ")";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i+2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            List<ViewPojo> viewPojoList = ViewPojo.getViewPojoList(resultSet, 1);
            viewPojoList.forEach(viewPojo -> {
                SourceTargetTemp s = new SourceTargetTemp();
                s.setSchemaName(schema);
                s.setTableName(viewPojo.getTableName());
                s.setSource(JSON.toJSONString(viewPojo));
                // The schema and the view name are wrapped in double quotes and the definition is
                // inserted as stored. Example: schema S, view V and definition SELECT 1 FROM T
                // give CREATE VIEW "S"."V" AS SELECT 1 FROM T; and the pojo itself is kept as JSON
                // in the source field.
                String ddl = String.format("CREATE VIEW %s.%s AS %s;","\"" + schema + "\"","\"" + viewPojo.getTableName() + "\"",viewPojo.getViewDefinition());
                s.setTargetDdl(ddl);
                sourceTargetTempList.add(s);
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(resultSet,statement);
        }

        return sourceTargetTempList;
    }

    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        // Binds the single name into IN (?), which matches only that exact view name. The list is
        // empty when the view does not exist.
        String querySql = "SELECT VIEWSCHEMA as tableSchema, VIEWNAME as tableName, TEXT as viewDefinition\n" +
                "        FROM SYSCAT.VIEWS\n" +
                "        WHERE VIEWSCHEMA = ? AND VIEWNAME IN (?)";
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
        }finally {
            ConnectionUtils.close(resultSet,statement);
        }
    }

    @Override
    public ProcessPojo getDDLByProcessName(Connection conn,String srcSchemaName,String srcObjectName){
        String querySql = "SELECT PROCSCHEMA,PROCNAME,TEXT FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA = ? AND PROCNAME = ?";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            // next() runs here, before the pojo builder, so getProcessDefinition receives a result
            // set already on its first row; a missing procedure returns null rather than throwing.
            if (!resultSet.next()) {
                return null;
            }
            return ProcessPojo.getProcessDefinition(resultSet,5);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(resultSet,statement);
        }

    }

    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName,String srcObjectName){
        // Catches Exception rather than only SQLException, so a failure inside
        // SequencePojo.getSequencePojo or setLastNumber, a NullPointerException included, is
        // wrapped in the same way. The result set is closed together with the statement.
        try(PreparedStatement ps = conn.prepareStatement(QUERY_SEQUENCE)){
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            ResultSet rs = ps.executeQuery();
            SequencePojo sequencePojo = SequencePojo.getSequencePojo(rs,5);
            sequencePojo.setLastNumber(sequencePojo.getSequenceMinValue());
            return sequencePojo;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName,String srcObjectName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT TRIGNAME AS triggerName,\n" +
                    "           TEXT AS triggerSql\n" +
                    "    FROM SYSCAT.TRIGGERS\n" +
                    "    WHERE TRIGSCHEMA = ?\n" +
                    "    AND TRIGNAME = ?");
            ps.setString(1, srcSchemaName);
            ps.setString(2, srcObjectName);
            rs = ps.executeQuery();
            // Unlike getDDLByProcessName, the result set is passed on without a next() call, so
            // moving to the first row is left to TriggerPojo.getTriggerPojo.
            return TriggerPojo.getTriggerPojo(rs,5);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(rs,ps);
        }
    }

    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        // Returns a new, unpopulated SchemaCheckData without querying the connection.
        return new SchemaCheckData();
    }

    @Override
    public void schemaCreate(Connection connection, String schemaName) {

    }

    @Override
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        // Loads index-column rows for the listed tables of one schema, groups them first by table
        // and then by index name, and adds one HoJobTmp per non-primary index. Source and
        // destination DDL and JSON are identical in each record. Unlike assembleIndexBySchemaList,
        // the source schema and object name are not set on these records.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // one placeholder per table name
        String formattedString = tableNames.stream().map(name -> "?").collect(Collectors.joining(","));
        // This local string hides the class constant of the same name; only the local text is
        // prepared here. UNIQUERULE 'U' and 'P' become 1 or 0 flags, and sorting by COLSEQ puts
        // each index's columns in key order before grouping.
        String SELECT_INDEX_SQL = "SELECT index.TABSCHEMA AS tableSchema,index.TABNAME AS tableName," +
                "index.INDNAME AS indexName,c.COLNAME AS columnName,index.INDEXTYPE AS indexType," +
                "CASE WHEN index.UNIQUERULE = 'U' THEN 1 ELSE 0 END AS isUnique," +
                "CASE WHEN index.UNIQUERULE = 'P' THEN 1 ELSE 0 END AS isPrimary " +
                "FROM SYSCAT.INDEXES index " +
                "LEFT JOIN SYSCAT.INDEXCOLUSE c ON index.INDNAME = c.INDNAME AND index.INDSCHEMA = c.INDSCHEMA " +
                "WHERE index.TABSCHEMA = ? AND index.TABNAME IN (" + formattedString + ") ORDER BY c.COLSEQ ";
        try(PreparedStatement statement = conn.prepareStatement(SELECT_INDEX_SQL)){
            statement.setString(1, schema);
            for (int i = 0; i < tableNames.size(); i++) {
                statement.setString(i + 2, tableNames.get(i));
            }
            statement.setQueryTimeout(30);
            // The result set is not closed on its own; JDBC closes it when the statement closes at
            // the end of the try, so it must be fully read inside the block.
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet,1);
            Map<String, List<ColumnIndexPojo>> groupedByTableName = columnIndexPojoList.stream()
                    .collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> entry : groupedByTableName.entrySet()) {
                String tableName = entry.getKey();
                List<ColumnIndexPojo> columns= entry.getValue();
                Map<String, List<ColumnIndexPojo>> groupedByIndexName = columns.stream()
                        .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                    List<ColumnIndexPojo> value = stringListEntry.getValue();
                    // The unique flag of the first row decides the record type: UNIQUE_INDEXES
                    // when it is set, INDEXES otherwise.
                    boolean isUnique = value.get(0).getIsUnique();
                    String index = getIndexByDB2Index(value, schema, tableName);
                    // Primary-key indexes come back from the builder with no statement and are
                    // dropped here, so they never produce a record.
                    if (ObjectUtil.isEmpty(index)) {
                        continue;
                    }
                    HoJobTmp s = new HoJobTmp();
                    s.setType(isUnique?BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode():BaseEnum.JobTmpType.INDEXES.getCode());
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
    public List<HoJobTmp> assembleIndexBySchemaList(Connection connection,List<String> shemaNameList, List<String> tableNameList) {
        // The schema list and the table list become two independent IN lists, so every listed
        // table name is matched in every listed schema. Example: schemas S1 and S2 with table T1
        // return the indexes of both S1.T1 and S2.T1, whichever exist. An empty list on either
        // side leaves its parentheses empty.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        String sql = "SELECT index.TABSCHEMA AS tableSchema,index.TABNAME AS tableName,"
                    + "index.INDNAME AS indexName,c.COLNAME AS columnName,index.INDEXTYPE AS indexType,"
                    + "CASE WHEN index.UNIQUERULE = 'U' THEN 1 ELSE 0 END AS isUnique,"
                    + "CASE WHEN index.UNIQUERULE = 'P' THEN 1 ELSE 0 END AS isPrimary "
                    + "FROM SYSCAT.INDEXES index "
                    + "LEFT JOIN SYSCAT.INDEXCOLUSE c ON index.INDNAME = c.INDNAME AND index.INDSCHEMA = c.INDSCHEMA "
                    + "WHERE index.TABSCHEMA in(" + queryTableSchema + ")"
                    + " AND index.TABNAME IN (" + queryTableName + ") ORDER BY c.COLSEQ ";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // schema names first, then table names
            int paramIndex = 1;
            for (String name : shemaNameList) {
                statement.setString(paramIndex++, name);
            }
            for (String name : tableNameList) {
                statement.setString(paramIndex++, name);
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ColumnIndexPojo> columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet,1);
            // Rows are grouped by schema, then table, then index name, so an index name shared by
            // two tables or schemas still yields one record for each. Each record also carries its
            // source schema and object name.
            Map<String, List<ColumnIndexPojo>> schemaMap = columnIndexPojoList.stream()
                    .collect(Collectors.groupingBy(ColumnIndexPojo::getTableSchema, Collectors.toList()));
            for (Map.Entry<String, List<ColumnIndexPojo>> schemaentry : schemaMap.entrySet()) {
                String schema = schemaentry.getKey();
                Map<String, List<ColumnIndexPojo>> tablemap = schemaentry.getValue().stream()
                                    .collect(Collectors.groupingBy(ColumnIndexPojo::getTableName, Collectors.toList()));
                for (Map.Entry<String, List<ColumnIndexPojo>> tableentry : tablemap.entrySet()) {
                    String tableName = tableentry.getKey();
                    List<ColumnIndexPojo> list = tableentry.getValue();
                    Map<String, List<ColumnIndexPojo>> groupedByIndexName = list.stream()
                                        .collect(Collectors.groupingBy(ColumnIndexPojo::getIndexName, Collectors.toList()));
                    for (Map.Entry<String, List<ColumnIndexPojo>> stringListEntry : groupedByIndexName.entrySet()) {
                        List<ColumnIndexPojo> value = stringListEntry.getValue();
                        boolean isUnique = value.get(0).getIsUnique();
                        String index = getIndexByDB2Index(value, schema,tableName);
                        if (ObjectUtil.isEmpty(index)) {
                            continue;
                        }
                        HoJobTmp s = new HoJobTmp();
                        s.setSrcSchemaName(schema);
                        s.setSrcObjectName(tableName);
                        s.setType(isUnique ? BaseEnum.JobTmpType.UNIQUE_INDEXES.getCode()
                                : BaseEnum.JobTmpType.INDEXES.getCode());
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;

    }

    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        // Partitions are not collected for DB2; callers get a new empty mutable list.
        return new ArrayList<>();
    }

    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String tableSchema, String tableName) {
        // Hands the rows to the static builder; primary-key rows produce no text there.
        return getIndexByDB2Index(columnIndexPojos, tableSchema,tableName);
    }

    @Override
    public String getDDLByConstraintInfo(Connection conn, List<ConstraintPojo> constraintPojos, String tableSchema, String tableName) {
        // Calls the static overload of the same name; the rows must all belong to one constraint,
        // as described there.
        return getDDLByConstraintInfo(constraintPojos, tableSchema, tableName);
    }

    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection connection, String srcSchemaName, String srcObjectName) {
        // Returns the raw rows, one per constraint column, without grouping them by constraint
        // name. The result set is read before the statement closes.
        try(PreparedStatement statement = connection.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)){
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return ConstraintPojo.getConstraintPojo(resultSet,5);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        // Selects MAX, AVG and MIN of the quoted column from the quoted table. Each value is then
        // scaled to two places with HALF_UP, so 12.345 becomes 12.35, and the list holds them in
        // MAX, AVG, MIN order. A null aggregate, as on an empty table, makes getBigDecimal return
        // null, and that null is added to the list unscaled.
        String ddl = "select  MAX(" + "\"" + srcBasicsCoulmn + "\"" + "),AVG(CAST(" + "\"" + srcBasicsCoulmn + "\"" + " AS DOUBLE))," +
                "MIN(" + "\"" + srcBasicsCoulmn + "\"" + ") FROM " + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        Statement statement = null;
        ResultSet res = null;

        try {
            // 创建Statement对象并执行查询
            statement = connSrc.createStatement();
            statement.execute(ddl);
            // 获取结果集
            res = statement.getResultSet();
            List<BigDecimal> resultList = new ArrayList<>();
            ResultSetMetaData metaData = res.getMetaData();
            int columnCount = metaData.getColumnCount();
            while(res.next()){
                for (int i = 1; i <= columnCount; i++) {
                    BigDecimal value = res.getBigDecimal(i);
                    resultList.add(value == null ? null : value.setScale(2, RoundingMode.HALF_UP));
                }
            }
            return resultList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // 关闭Statement对象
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
        // Unlike getCount, the count is returned as a Long, and null is returned when the query
        // yields no row.
        String sql = "SELECT count(*) from " + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try(PreparedStatement statement = connSrc.prepareStatement(sql)){
            try(ResultSet resultSet = statement.executeQuery()){
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
        // Uses the same two independent IN lists and bind order as assembleIndexBySchemaList, then
        // groups rows by schema, table and constraint name. One HoJobTmp is made per constraint
        // whose DDL is non-empty, so UNIQUE and other unhandled types are dropped. Sorting by
        // COLSEQ before grouping keeps every constraint's column list in key order, since
        // groupingBy preserves encounter order.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        String sql = "SELECT st.CONSTNAME AS constraintName,st.TABSCHEMA AS schemaName," +
                "st.TABNAME AS tableName,sk.COLNAME AS columnName,ree.REFCOLNAME AS referencedColumnName," +
                "ree.REFTABSCHEMA AS referencedTableSchema," +
                "ree.REFTABNAME AS referencedTableName," +
                "CASE st.TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'K' THEN 'CHECK' WHEN 'F' " +
                "THEN 'FOREIGN KEY' ELSE st.TYPE END AS constraintType," +
                "ch.TEXT AS checkWhere," +
                "CASE ree.UPDATERULE  WHEN 'A' THEN 'NO ACTION' WHEN 'R' THEN 'RESTRICT' WHEN 'C' THEN 'CASCADE' ELSE ree.UPDATERULE END AS updateRule," +
                "CASE ree.DELETERULE  WHEN 'A' THEN 'NO ACTION' WHEN 'R' THEN 'RESTRICT' WHEN 'C' THEN 'CASCADE' ELSE ree.DELETERULE END AS deleteRule," +
                "NULL AS autoIncrement,sc.TYPENAME AS dataType " +
                "FROM SYSCAT.TABCONST st " +
                "LEFT JOIN SYSCAT.KEYCOLUSE sk ON st.CONSTNAME = sk.CONSTNAME AND st.TABSCHEMA = sk.TABSCHEMA AND st.TABNAME = sk.TABNAME " +
                "LEFT JOIN SYSCAT.COLUMNS sc ON st.TABSCHEMA = sc.TABSCHEMA AND st.TABNAME = sc.TABNAME AND sk.COLNAME = sc.COLNAME " +
                "LEFT JOIN (SELECT rsk.TABSCHEMA AS REFTABSCHEMA,rsk.TABNAME AS REFTABNAME,rsk.COLNAME AS REFCOLNAME," +
                "rsk.COLSEQ,sr.UPDATERULE,sr.DELETERULE,sr.CONSTNAME " +
                "FROM SYSCAT.KEYCOLUSE rsk LEFT JOIN SYSCAT.REFERENCES sr ON sr.REFKEYNAME =rsk.CONSTNAME)" +
                "ree ON ree.COLSEQ=sk.COLSEQ AND ree.CONSTNAME=st.CONSTNAME " +
                "LEFT JOIN SYSCAT.CHECKS ch ON st.CONSTNAME = ch.CONSTNAME AND st.TABSCHEMA = ch.TABSCHEMA " +
                "AND st.TABNAME = ch.TABNAME WHERE st.TABSCHEMA in( " + queryTableSchema + ") "+ "AND st.TABNAME IN( " + queryTableName + ") order by sk.COLSEQ";
        try (PreparedStatement statement = connection.prepareStatement(sql)){
            // schema names first, then table names
            int paramIndex = 1;
            for (String name : shemaNameList) {
                statement.setString(paramIndex++, name);
            }
            for (String name : tableNameList) {
                statement.setString(paramIndex++, name);
            }
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet,5);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                Map<String, List<ConstraintPojo>> schemamap = constraintList.stream()
                        .collect(Collectors.groupingBy(ConstraintPojo::getSchemaName, Collectors.toList()));
                for (Map.Entry<String, List<ConstraintPojo>> schema : schemamap.entrySet()) {
                    String schemaName = schema.getKey();
                    List<ConstraintPojo> value = schema.getValue();
                    Map<String, List<ConstraintPojo>> tablemap = value.stream()
                        .collect(Collectors.groupingBy(ConstraintPojo::getTableName, Collectors.toList()));
                    for (Map.Entry<String, List<ConstraintPojo>> table : tablemap.entrySet()) {
                        String tableName = table.getKey();
                        List<ConstraintPojo> constraintPojosList = table.getValue();
                            Map<String, List<ConstraintPojo>> collect = constraintPojosList.stream()
                        .collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
                        for (Map.Entry<String, List<ConstraintPojo>> entry : collect.entrySet()) {
                            String constraintName = entry.getKey();
                            List<ConstraintPojo> constraintPojos = entry.getValue();
                            String constraintType = constraintPojos.get(0).getConstraintType();
                            String constraintDDl = getDDLByConstraintInfo(constraintPojos, schemaName, tableName);
                            if (ObjectUtil.isEmpty(constraintDDl)) {
                                continue;
                            }
                            HoJobTmp s = new HoJobTmp();
                            // The record type is found from the constraint's type text through
                            // BaseEnum.JobTmpType.getCodeByNickName, the same text the DDL builder
                            // compares against.
                            s.setType(BaseEnum.JobTmpType.getCodeByNickName(constraintType));
                            s.setSrcSchemaName(schemaName);
                            s.setSrcObjectName(tableName);
                            s.setSrcObjectNameSub(constraintName);
                            s.setSrcDdl(constraintDDl);
                            s.setSrcField(JSONObject.toJSONString(constraintPojos));
                            s.setDestObjectNameSub(constraintName);
                            s.setDestField(JSONObject.toJSONString(constraintPojos));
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
        // Totals are not computed for DB2; the immutable empty list is always returned.
        return Collections.emptyList();
    }

    @Override
    public Object checkPermission(Connection connection, Integer type){
        // Returns a new default BaseUserPermission whatever the type, without querying the
        // connection.
        return new BaseUserPermission();
    }

    @Override
    public int getTableCount(Connection connection) {
        // This count and the other object counters below return 0 for DB2 without issuing any
        // query.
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
    public int getEventCount(Connection connection){
        return 0;
    }

    @Override
    public String getTableSpaceSize(Connection connection){
        // Returns an empty string as the tablespace size, without querying.
        return "";
    }

    @Override
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type){
        // Returns an empty string for every object type, so no DDL is read from the source here.
        return "";
    }
    /**
     *
     * * 根据sql语句执行select语句
     */
    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type){

        // Runs the caller's SQL unchanged with a 30-second timeout. When type is 1 it returns an
        // empty list right after execution, so the query still runs but no row is read. A null
        // type throws NullPointerException when it is unboxed for the comparison. Otherwise each
        // row becomes an insertion-ordered map from lower-cased column label to value.
        try(PreparedStatement statement = conn.prepareStatement(sql)){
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
                    // Labels are lower-cased, so two columns whose labels differ only in case
                    // share one key, and the later column overwrites the earlier one in the row
                    // map.
                    String colName = md.getColumnLabel(i).toLowerCase();
                    Object value = null;
                    // The type name is upper-cased, so these cases match in any case. Binary, blob
                    // and large-text types are replaced by a fixed text such as BLOB Data instead
                    // of being read; every other type goes through getObject.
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
                list.add(row);
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * * 查询执行sql 复制的变化行数
     */
    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql){
        // Executes through executeQuery, so the SQL must return a result set. The value is the
        // first column of the first row as an int, or 0 when there is no row.
        try(PreparedStatement statement = conn.prepareStatement(sql)){
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId){
        // This and the user, role, object-info and database-id lookups below return empty
        // collections or 0 for DB2 without touching the connection.
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId){
        return Collections.emptyMap();
    }

    @Override
    public List<SysUsers> getUserAndRole(Connection connection, int dbId){
        return Collections.emptyList();
    }

    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId){
        return Collections.emptyList();
    }

    @Override
    public int getDbId(Connection connection, String dbName){
        return 0;
    }

    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn,String tableSchema,String tableName){
        // Single-table form of getConstraintBySchemaList: rows for one table are grouped only by
        // constraint name, and each non-empty DDL becomes a HoJobTmp. The source schema and object
        // name are not set on these records.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        try(PreparedStatement statement = conn.prepareStatement(QUERY_TABLE_CONSTRAINT_INFO)){
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            List<ConstraintPojo> constraintList = ConstraintPojo.getConstraintPojo(resultSet,5);
            if (CollectionUtil.isNotEmpty(constraintList)) {
                Map<String, List<ConstraintPojo>> collect = constraintList.stream()
                        .collect(Collectors.groupingBy(ConstraintPojo::getConstraintName));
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
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String schema, String table, List<HoJobTmp> seqs) {
        // Sequence jobs are keyed by srcSchemaName and srcObjectName joined with no separator.
        // Example: schema S and sequence Q give the key SQ, the same key a column with seqSchema S
        // and seqName Q looks up. Two jobs with the same joined key make Collectors.toMap throw
        // IllegalStateException.
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            seqMap = seqs.stream().collect(Collectors.toMap(i -> {
                return i.getSrcSchemaName() + i.getSrcObjectName();
            }, Function.identity()));
        }
        StringBuilder sb = new StringBuilder();
        // CREATE TABLE "demo"."CUSTOMER" ( "ID" int not null "AGE" int, "NAME" varchar(20) ,
        // "DUTY" varchar(100), "BIRTHDAY" date , "COMMENTS" text, "ISBN" clob);
        sb.append("CREATE TABLE");
        // Example: schema S and table T start the text as CREATE TABLE "S"."T" (, followed by the
        // column list and ); at the end.
        sb.append(String.format(" \"%s\".\"%s\" ", schema, table));
        sb.append("(");
        String retval = "";
        for (int i = 0; i < columnMetaDataPojo.size(); i++) {
            // 是否需要添加单引号 主要是判断默认值
            boolean isAddMarks = false;
            ColumnMetaDataPojo c = columnMetaDataPojo.get(i);
            // The first column is preceded by a space and every later one by a comma, so no
            // trailing separator needs to be removed after the loop.
            if (i > 0)
                retval += ", ";
            else
                retval += " ";
            retval += " " + "\"" + c.getColumnName() + "\"" + "  ";
            String columnDataType = "";
            // Matching is exact and case-sensitive on lower-case names. A type that no case
            // matches is written exactly as stored and leaves destDataType as an empty string. A
            // null dataType throws NullPointerException at the switch.
            switch (c.getDataType()) {
            case "varchar":
            case "graphic":
            case "text":
                retval += "varchar";
                columnDataType = "varchar";
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval += "(" + c.getCharacterMaximumLength() + ")";
                }
                // isAddMarks marks types whose literal defaults need single quotes. It is cleared
                // later for function-like defaults such as CURRENT_DATE.
                isAddMarks = true;
                break;
            case "varbinary":
            case "binary":
                retval += "binary";
                columnDataType = "binary";
                isAddMarks = true;
                break;
            case "datetime":
                retval += "datetime";
                columnDataType = "datetime";
                isAddMarks = true;
                break;
            case "tinytext":
            case "vargraphic":
            case "mediumtext":
            case "longtext":
            case "dbclob":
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
            case "tinyblob":
            case "mediumblob":
            case "longblob":
            case "blob":
                retval += "blob";
                columnDataType = "blob";
                isAddMarks = true;
                break;
            case "timestamp":
                retval += "timestamp";
                columnDataType = "timestamp";
                isAddMarks = true;
                break;
            case "time":
                retval += "time";
                columnDataType = "time";
                isAddMarks = true;
                break;
            case "smallint":
            case "year":
                retval += "smallint";
                columnDataType = "smallint";
                break;
            case "mediumint":
            case "integer":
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
                retval += "float";
                columnDataType = "float";
                break;
            case "real":
                retval += "real";
                columnDataType = "real";
                break;
            case "double":
                retval += "double";
                columnDataType = "double";
                break;
            case "decimal":
            case "numeric":
                retval += "numeric";
                columnDataType = "numeric";
                retval += "(";
                // Precision is capped at 38. Precision 40 with scale 2 gives numeric(38,2), while
                // 10 with scale 2 gives numeric(10,2). A non-numeric or null precision makes
                // Integer.valueOf throw NumberFormatException.
                if (Integer.valueOf(c.getNumericPrecision()) >= 38) {
                    retval += "38";
                } else {
                    retval += c.getNumericPrecision();
                }
                retval += "," + c.getNumericScale() + ")";
                break;
            case "date":
                retval += "date";
                columnDataType = "date";
                isAddMarks = true;
                break;
            case "char":
            case "character":
                retval += "char";
                columnDataType = "char";
                if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                    retval += "(" + c.getCharacterMaximumLength() + ")";
                }
                break;
            case "bit":
                // A bit column of precision 1 becomes a quoted boolean; any other width stays bit
                // and gets unquoted defaults. Its dataType is still bit, so the b'1' default
                // handling below applies only to width 1.
                if ("1".equals(c.getNumericPrecision())) {
                    retval += "boolean";
                    columnDataType = "boolean";
                    isAddMarks = true;
                } else {
                    retval += "bit";
                    columnDataType = "bit";
                }
                    break;
            case "enum":
            // enum, set and bigint all map to bigint, so their defaults are written without
            // quotes.
            case "set":
            case "bigint":
                retval += "bigint";
                columnDataType = "bigint";
                break;
            case "tinyint":
                retval += "tinyint";
                columnDataType = "tinyint";
                break;
            default:
                retval += c.getDataType();
                break;
            }
            // The chosen target type is recorded on the column pojo itself, so the caller's list
            // is changed as a side effect of building the DDL.
            c.setDestDataType(columnDataType);
            // Only the exact text NO or N adds not null; any other value, null included, leaves the
            // column nullable in the generated DDL.
            if ("NO".equals(c.getIsNullable()) || "N".equals(c.getIsNullable())) {
                retval += " not null";
            }
            // A blank default, or one equal to the two-character curly-quote string, counts as no
            // default and falls through to the identity-sequence branch.
            if (StringUtils.isNotBlank(c.getColumnDefault()) && !"‘’".equals(c.getColumnDefault())) {
                // A true addMarks flag on the pojo forces a quoted default whatever the type.
                // Example: default abc gives default 'abc' with a trailing space.
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval += " default '" + c.getColumnDefault() + "' ";
                } else {
                    // These function-like or NULL defaults clear the quoting flag, so they reach
                    // the unquoted branch and are never written as string literals.
                    if ("CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT TIMESTAMP".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT DATE".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault())
                            || "CURRENT TIME".equalsIgnoreCase(c.getColumnDefault())
                            || "NULL".equalsIgnoreCase(c.getColumnDefault())
                            || "NOW()".equalsIgnoreCase(c.getColumnDefault())) {
                        isAddMarks = false;
                    }
                    // For quoting types, bit turns b'1' into default 1 and any other value into
                    // default 0. A default that already contains a single quote is written as it
                    // is, so 'Y' stays 'Y', while Y becomes default 'Y'.
                    if (isAddMarks) {
                        if ("bit".equals(c.getDataType())) {
                            if ("b'1'".equals(c.getColumnDefault())) {
                                retval += " default 1";
                            } else {
                                retval += " default 0";
                            }
                        } else {
                            if (c.getColumnDefault().contains("'")) {
                                retval += " default " + c.getColumnDefault();
                            } else {
                                retval += " default '" + c.getColumnDefault() + "' ";
                            }
                        }

                    } else {
                        // Spaced register names are rewritten in underscore form, for example
                        // CURRENT TIMESTAMP to CURRENT_TIMESTAMP. CURRENT TIMESTAMP must be tested
                        // before CURRENT TIME, because it contains that text; with the order
                        // reversed, timestamp defaults would become CURRENT_TIME.
                        if (c.getColumnDefault().toUpperCase().contains("CURRENT TIMESTAMP")) {
                            retval += " default CURRENT_TIMESTAMP";
                        } else if (c.getColumnDefault().toUpperCase().contains("CURRENT DATE")) {
                            retval += " default CURRENT_DATE";
                        } else if (c.getColumnDefault().toUpperCase().contains("CURRENT TIME")) {
                            retval += " default CURRENT_TIME";
                        } else {
                            retval += " default " + c.getColumnDefault();
                        }
                    }
                }
            } else {
                // With no explicit default, an identity column whose sequence has a job in seqMap
                // gets that job's destination names. Example: a job whose destination is D.Q2
                // gives default D.Q2.NEXTVAL, without quotes. With no matching job, no default is
                // written.
                if (StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())) {
                    HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
                    if (ObjectUtil.isNotEmpty(hoJobTmp)) {
                        retval += " default " + hoJobTmp.getDestSchemaName() + "."
                                + hoJobTmp.getDestObjectName() + ".NEXTVAL";
                    }
                }
            }
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                // A comment that contains a single quote has each inner quote doubled and is
                // wrapped in one single quote on each side.
                if (c.getColumnComment().contains("'")) { // $NON-NLS-1$
                    retval += " comment '" + c.getColumnComment().replace("'", "''") + "'"; // $NON-NLS-1$
                } else {
                    retval += " comment '" + c.getColumnComment() + "'";
                }
            }
        }
        // All column clauses go in at once. Keys, indexes and checks are not part of this
        // statement; they come from the constraint and index builders.
        sb.append(retval);
        sb.append(");");
        return DDLFormatterUtils.format(sb.toString());
    }

    @Override
    public TableDescription queryTableMeta(Connection connection, String schemaName, String tableName) {
        // Returns null when the view has no row for the table. Any type other than VIEW, compared
        // ignoring case, is reported as TABLE, null included.
        try(PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_METADATA_SQL)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try(ResultSet rs = ps.executeQuery()){
                if(rs.next()){
                    TableDescription td = new TableDescription();
                    td.setSchemaName(schemaName);
                    td.setTableName(tableName);
                    td.setRemarks(rs.getString(1));
                    String tableType = rs.getString(2);
                    if("VIEW".equalsIgnoreCase(tableType)){
                        td.setTableType("VIEW");
                    }else{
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

    @Override
    public int getCount(Connection connection, String schemaName, String tableName) {
        // Both names go through addQuotation, so mixed-case names and embedded quotes keep their
        // exact spelling. The count is read as an int, and 0 is returned when there is no row.
        String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
        try(Statement st = connection.createStatement()) {
            try(ResultSet resultSet = st.executeQuery(queryString)) {
                int count = 0;
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
                return count;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        // The column list and types come from the SELECT that the inherited getTableFieldsQuerySQL
        // builds. Catalog rows then fill in remarks and defaults only for fields whose name equals
        // COLNAME exactly; fields with no match keep what the metadata query gave them.
        String sql = getTableFieldsQuerySQL(schemaName, tableName);
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, sql);
        // 追加注释
        try(PreparedStatement statement = connection.prepareStatement(QUERY_COLUMN_INFO)) {
            statement.setString(1,schemaName);
            statement.setString(2,tableName);
            ResultSet columns = statement.executeQuery();
            while (columns.next()){
                String columnName = columns.getString("COLNAME");
                String remarks = columns.getString("REMARKS");
                String columnDefault = columns.getString("DEFAULT");
                // Each catalog row is compared with every field, so the work grows with the square
                // of the column count. A name that appears twice in ret gets the same remarks on
                // both.
                for(ColumnDescription cd :ret){
                    if(columnName.equals(cd.getFieldName())){
                        cd.setRemarks(remarks);
                        cd.setDefaultValue(columnDefault);
                    }
                }
            }
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
        return ret;
    }

    @Override
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        // Every semicolon in the text is removed, not only a trailing one, and a one-row limit is
        // appended. Example: SELECT * FROM T; becomes " SELECT * FROM T LIMIT 0,1", which the
        // inherited getSelectSqlColumnMeta then runs.
        String querySQL = String.format(" %s LIMIT 0,1", sql.replace(";",""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    @Override
    public List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName) {
        List<String> ret = new ArrayList<>();
        // null is passed as the catalog of DatabaseMetaData.getPrimaryKeys and schemaName as the
        // schema, with tableName as the table; the result set is closed by
        // try-with-resources.
        try(ResultSet primaryKeys = connection.getMetaData().getPrimaryKeys(null, schemaName, tableName)) {
            while (primaryKeys.next()) {
                ret.add(primaryKeys.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // distinct keeps the first occurrence of each column name and drops repeats, so the list
        // keeps the order in which the driver reported the key columns.
        return ret.stream().distinct().collect(Collectors.toList());
    }

}
