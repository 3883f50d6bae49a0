/*
 * Reads catalog metadata from the database's ALL_, SYS_ and dba_ views over a JDBC Connection and
 * turns it into the pojos and HoJobTmp records the AbstractMetadataProvider methods return, plus a
 * few live-data probes such as row counts and MAX/AVG/MIN samples. Most methods stand alone: each
 * prepares one query, binds schema and object names, maps the ResultSet through a pojo factory and
 * rethrows SQLException as RuntimeException. Index and constraint methods pass their rows to
 * DatabaseDataUtils to build DDL, and the constraint methods first merge auto-increment data from
 * getAutoList through updateConstraintInfo. listObjectName switches the connection's current
 * database with USE, so later calls on that connection run against the last database it visited.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.ConnectionUtils;
import com.pelvovex.service.watchDogs.common.util.DDLFormatterUtils;
import com.pelvovex.service.watchDogs.common.util.HashUtils;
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
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.utils.DatabaseDataUtils;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.UserPermission;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 元数据信息提供者
 */
public abstract class  XuguCommonMetadataQueryProvider extends AbstractMetadataProvider {
    /**
     * Used only by selectSrcBasicsCoulmn, which logs the schema and object name before scanning
     * their columns.
     */
    private static final Logger log = LoggerFactory.getLogger(XuguCommonMetadataQueryProvider.class);

    /**
     * The quote character that addQuotation puts around identifiers and doubles when it appears
     * inside them.
     */
    private static final  String DOUBLE_QUOTE =  "\"";

    /**
     * Returns the current session user's USER_ID and IS_SYS flag; checkPermission treats IS_SYS
     * equal to "T" as full access and otherwise passes USER_ID into CHECK_PERMISSION_BY_USERID.
     */
    private static final String CHECK_PERMISSION = "SELECT USER_ID,IS_SYS FROM ALL_USERS WHERE USER_NAME = current_user";

    /**
     * One row per ACL entry granted to the bound user ID; AUTHORITY is an integer bit mask that
     * getSecValue splits into single-bit hex strings, and OBJECT_TYPE selects the permission
     * category.
     */
    private static final String CHECK_PERMISSION_BY_USERID ="SELECT OBJECT_TYPE , AUTHORITY FROM ALL_ACLS WHERE GRANTEE_ID =?";

    /**
     * getDatabaseVersion runs this statement first and reaches SHOW_DATABASE_VERSION2 only if this
     * one throws SQLException.
     */
    private static final String SHOW_DATABASE_VERSION ="SHOW db_kernel;";
    private  static final String SHOW_DATABASE_VERSION2 ="SHOW build_time;";

    /**
     * Resolves the schema name to SCHEMA_ID and then the table name to TABLE_ID through nested
     * scalar subqueries, so the bind order is schema first, table second; if either name has no
     * match the result set is empty.
     */
    private static  final String QUERY_ALL_TABLE_COL_NAME = "SELECT COL_NAME as columnName FROM all_columns WHERE TABLE_ID =(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  =(SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?)";

    private  static  final  String  QUERY_TABLE_Default_COL_NAME = "SELECT DEFINE FROM  all_constraints WHERE TABLE_ID=(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  = (SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?) AND CONS_TYPE='p'";
    /**
     * Same schema and table lookup as QUERY_ALL_TABLE_COL_NAME, narrowed to integer, floating and
     * NUMERIC column types; selectSrcBasicsCoulmn uses it to pick the columns that
     * selectCompareValue later aggregates.
     */
    private static  final  String  QUERY_ALL_BAS_TABLE_COL_NAME ="SELECT COL_NAME as columnName FROM all_columns WHERE TABLE_ID =(SELECT TABLE_ID FROM all_tables  WHERE SCHEMA_ID  =(SELECT SCHEMA_ID FROM all_schemas WHERE SCHEMA_NAME=?) AND TABLE_NAME=?) AND TYPE_NAME IN ('INTEGER','SMALLINT', 'BIGINT','FLOAT', 'DOUBLE','NUMERIC')";
    /**
     * Lists every visible table with its schema name and comment; queryTableList groups these rows
     * into one list per SCHEMA_NAME.
     */
    private static  final  String  QUERY_ALL_TABLE_LIST_SQL = " SELECT s.SCHEMA_NAME,t.TABLE_NAME,t.COMMENTS\n" +
            " FROM ALL_TABLES t\n" +
            " JOIN ALL_SCHEMAS s \n" +
            " ON t.SCHEMA_ID = s.SCHEMA_ID";

    /**
     * Ends with a space so getCount can append the quoted schema, a dot and the quoted table
     * directly after FROM.
     */
    private static  final  String  QUERY_TABLE_COUNT_SQL = "SELECT count(*) FROM ";

    // 查询Schema和用户
    private static final String QUERY_SCHEMA_INFO_DBA =
            "SELECT dd.DB_NAME as db_name, du.USER_NAME as user_name, ds.SCHEMA_NAME as schema_name FROM dba_schemas ds \n" +
                    "LEFT JOIN dba_databases dd ON ds.DB_ID = dd.DB_ID\n" +
                    "LEFT JOIN dba_users du ON ds.USER_ID = du.USER_ID WHERE ds.SCHEMA_NAME = ?;";
    /**
     * Fallback used by schemaCheck when the dba_ query throws; it reads the same database, owner
     * and schema name from the all_ views, and both queries take the schema name as their only
     * parameter.
     */
    private static final String QUERY_SCHEMA_INFO_ALL =
            "SELECT ad.DB_NAME, au.USER_NAME, alla.SCHEMA_NAME FROM all_schemas alla\n" +
                    "LEFT JOIN all_databases ad ON alla.DB_ID = ad.DB_ID\n" +
                    "LEFT JOIN all_users au ON alla.USER_ID = au.USER_ID WHERE alla.SCHEMA_NAME = ?;";
    /**
     * schemaCreate appends the double-quoted schema name to this prefix, so the name is used
     * exactly as given, including its case.
     */
    private static final String SCHEMA_CREATE = "CREATE SCHEMA ";
    /**
     * 约束信息
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO = "SELECT s.SCHEMA_NAME AS schemaName,t.TABLE_NAME AS tableName,c.CONS_NAME AS constraintName," +
            "tem.TABLE_NAME AS referencedTableName,tem.SCHEMA_NAME AS referencedTableSchema," +
            "CASE c.CONS_TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'C' THEN 'CHECK' WHEN 'F' THEN 'FOREIGN KEY' " +
            " ELSE c.CONS_TYPE END AS constraintType," +
            "CASE c.UPDATE_ACTION WHEN 'c' THEN 'CASCADE' WHEN 'u' THEN 'SET NULL' WHEN 'n' THEN 'NO ACTION' WHEN 'r' THEN " +
            "'RESTRICT' WHEN 'd' THEN 'SET DEFAULT' ELSE c.UPDATE_ACTION END AS updateRule," +
            "CASE c.DELETE_ACTION WHEN 'c' THEN 'CASCADE' WHEN 'u' THEN 'SET NULL' WHEN 'n' THEN 'NO ACTION' WHEN 'r' THEN" +
            " 'RESTRICT' WHEN 'd' THEN 'SET DEFAULT' ELSE c.DELETE_ACTION END AS deleteRule," +
            "c.DEFINE,IFNULL((SELECT au.IS_SERIAL FROM ALL_COLUMNS au WHERE au.TABLE_ID=t.TABLE_ID AND au.IS_SERIAL=1 GROUP BY au.TABLE_ID,au.IS_SERIAL),0) AS extra FROM ALL_CONSTRAINTS c " +
            "LEFT JOIN ALL_TABLES t ON c.TABLE_ID = t.TABLE_ID " +
            "LEFT JOIN ALL_SCHEMAS s ON S.SCHEMA_ID = t.SCHEMA_ID " +
            "LEFT JOIN (SELECT ret.TABLE_ID,ret.TABLE_NAME,res.SCHEMA_NAME FROM ALL_COLUMNS ac " +
            "LEFT JOIN ALL_TABLES ret ON ac.TABLE_ID=ret.TABLE_ID LEFT JOIN ALL_SCHEMAS res ON res.SCHEMA_ID = ret.SCHEMA_ID " +
            "GROUP BY ret.TABLE_ID,ret.TABLE_NAME,res.SCHEMA_NAME)tem ON c.REF_TABLE_ID=tem.TABLE_ID ";


    /**
     * Joins each column to its sequence through SERIAL_ID to read the sequence's current value and
     * step; there is no WHERE and the text ends with a space because getAutoList appends a filter
     * for IS_SERIAL=1 columns of the requested schemas and tables.
     */
    private static final String QUERY_AUTO_INFO ="SELECT t.TABLE_NAME AS tableName,sc.SCHEMA_NAME as schemaName,c.COL_NAME AS columnName,C.TYPE_NAME as dataType," +
            "s.CURR_VAL as autoIncrement,s.STEP_VAL AS stepValue FROM ALL_COLUMNS c " +
            "LEFT JOIN ALL_SEQUENCES s ON c.SERIAL_ID = s.SEQ_ID " +
            "LEFT JOIN ALL_TABLES t ON c.TABLE_ID = t.TABLE_ID " +
            "LEFT JOIN ALL_SCHEMAS sc ON t.SCHEMA_ID = sc.SCHEMA_ID ";

    /**
     * 表字段信息
     */
    private static final String QUERY_TABLE_COLUMN_INFO = "SELECT " +
            "s.`SCHEMA_NAME` AS tableSchema," +  // 库名
            "t.`TABLE_NAME` AS tableName," +  // 表名
            "c.COL_NAME AS columnName," +  // 字段名
            "c.COL_NO AS ordinalPosition," +  // 序号
            "c.DEF_VAL AS columnDefault," +  // 默认值
            "CASE WHEN c.NOT_NULL='true' THEN 'NO'  ELSE 'YES' END AS isNullable," +  // 是否可空
            // 字段类型
            "c.TYPE_NAME AS dataType," +
            "c.SCALE AS characterMaximumLength," +
            "CASE WHEN c.TYPE_NAME='NUMERIC' THEN SHR(c.scale,16) ELSE 0 END AS numericPrecision," +
            "CASE WHEN c.TYPE_NAME='NUMERIC' THEN MOD(c.SCALE, 65536) ELSE 0 END AS numericScale," +
            "NULL AS characterOctetLength," +  // 字符长度(BINARY)
            "CASE WHEN c.TYPE_NAME='DATETIME' THEN c.SCALE ELSE NULL END AS datetimePrecision," + // 日期时间精度
            "NULL AS characterSetName," +  // 字符集
            "NULL AS collationName," +  // 校验字符
            "NULL AS columnType," +  // 字段类型（完整）
            "NULL AS columnKey," +   // 主键类型
            "c.IS_SERIAL AS extra," +  // 自增标识
            "c.`VARYING` AS varFlag," +  // 变长标识
            "c.COMMENTS AS columnComment " +  // 字段注解
            "FROM ALL_COLUMNS c " +
            "JOIN ALL_TABLES t ON c.TABLE_ID = t.TABLE_ID " +
            "JOIN ALL_SCHEMAS s ON t.SCHEMA_ID = s.SCHEMA_ID " +
            "WHERE t.TABLE_NAME = ? AND s.SCHEMA_NAME = ? " +
            "ORDER BY c.COL_NO";

    /**
     * Union of tables and views in one shape; views carry TABLE_ID 0, and both kinds start with
     * TABLE_ROWS and TABLE_CAPACITY 0, which getInformation then fills from the SYS_GSTORES and
     * SYS_STORES queries.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_SQL_FOR_TABLES = "SELECT s.SCHEMA_NAME AS TABLE_SCHEMA,\n" +
            "t.TABLE_ID AS TABLE_ID,\n" +
            "                    t.TABLE_NAME AS TABLE_NAME,  \n" +
            "                    t.COMMENTS AS TABLE_COMMENT,  \n" +
            "                    'TABLE' AS TABLE_TYPE,  \n" +
            "                    0 AS TABLE_ROWS,  \n" +
            "                    0 AS TABLE_CAPACITY  \n" +
            "                    FROM ALL_TABLES t  \n" +
            "                    JOIN ALL_SCHEMAS s ON t.SCHEMA_ID = s.SCHEMA_ID \n" +
            "                    UNION  \n" +
            "                    SELECT s.SCHEMA_NAME AS TABLE_SCHEMA,  \n" +
            "                    0 AS TABLE_ID,\n" +
            "                    v.VIEW_NAME AS TABLE_NAME,  \n" +
            "                    v.COMMENTS AS TABLE_COMMENT,  \n" +
            "                    'VIEW' AS TABLE_TYPE,  \n" +
            "                    0 AS TABLE_ROWS,  \n" +
            "                    0 AS TABLE_CAPACITY  \n" +
            "                    FROM ALL_VIEWS v  \n" +
            "                    JOIN ALL_SCHEMAS s ON s.SCHEMA_ID = v.SCHEMA_ID";

    /**
     *查询容量总和
     */
    private static final String QUERY_ALL_V11INFORMATION_LIST_SQL_FOR_TABLES = "SELECT count(*) AS parti_cnt, gs.OBJ_ID AS TABLE_ID FROM SYS_GSTORES gs\n" +
            "WHERE gs.OBJ_ID IN  (SELECT t.TABLE_ID FROM sys_tables t JOIN sys_schemas s ON\n" +
            "t.schema_id = s.schema_id) \n" +
            "GROUP BY gs.OBJ_ID ";

    /**
     *查询行数
     */
    private static final String QUERY_ALL_V11INFOROW_LIST_SQL_FOR_TABLES = "SELECT b.GSTO_NO,b.OBJ_ID,b.TABLE_NAME,b.SCHEMA_NAME,SS.ROW_NUM FROM SYS_STORES ss\n" +
            "LEFT JOIN \n" +
            "(SELECT GSTO_NO,OBJ_ID,TABLE_NAME,SCHEMA_NAME FROM SYS_GSTORES sg \n" +
            "LEFT JOIN \n" +
            "(SELECT\n" +
            "\tDISTINCT t.TABLE_ID,t.table_name,s.schema_name\n" +
            "FROM\n" +
            "\tsys_tables t\n" +
            "JOIN sys_schemas s ON\n" +
            "\tt.schema_id = s.schema_id\n" +
            "\tAND s.db_id = s.db_id) a\n" +
            "ON sg.OBJ_ID=a.TABLE_ID) b\n" +
            "ON ss.GSTO_NO=b.GSTO_NO";

    /**
     * INDEX_TYPE codes are mapped to names in SQL and any other code becomes an empty string; the
     * text ends with a space and has no WHERE because assembleIndex and assembleIndexBySchemaList
     * append their own filters.
     */
    private static final String QUERY_TABLE_INDEX_INFO = "SELECT\n" +
            "\ts.SCHEMA_NAME AS tableSchema,\n" +
            "\tt.TABLE_NAME AS tableName,\n" +
            "\ti.INDEX_NAME AS indexName,\n" +
            "\ti.KEYS AS columnName,\n" +
            "\ti.IS_UNIQUE AS isUnique,\n" +
            "\ti.IS_PRIMARY AS isPrimary,\n" +
            "\tCASE\n" +
            "\t\ti.INDEX_TYPE WHEN 0 THEN 'BTREE'\n" +
            "\t\tWHEN 1 THEN 'RTREE'\n" +
            "\t\tWHEN 2 THEN 'FULLTEXT'\n" +
            "\t\tWHEN 3 THEN 'BITMAP'\n" +
            "\t\tWHEN 4 THEN 'UNION'\n" +
            "\t\tELSE ''\n" +
            "\tEND AS INDEXTYPE,\n" +
            "\ti.IS_LOCAL AS isLocal,\n" +
            "\ti.PARTI_TYPE AS PARTI_TYPE,\n" +
            "\ti.PARTI_NUM AS PARTI_NUM,\n" +
            "\ti.PARTI_KEY AS PARTI_KEY,\n" +
            "\ti.SUBPARTI_TYPE AS SUBPARTI_TYPE,\n" +
            "\ti.SUBPARTI_NUM AS SUBPARTI_NUM,\n" +
            "\ti.SUBPARTI_KEY AS SUBPARTI_KEY\n" +
            "FROM\n" +
            "\tALL_INDEXES i\n" +
            "LEFT JOIN ALL_TABLES t ON\n" +
            "\tt.TABLE_ID = i.TABLE_ID\n" +
            "LEFT JOIN ALL_SCHEMAS s ON\n" +
            "\ts.SCHEMA_ID = t.SCHEMA_ID ";
    /**
     * 存储过程
     */
    private static final String QUERY_ALL_PROCESS_LIST_SQL = "SELECT s.SCHEMA_NAME,p.PROC_NAME,p.COMMENTS\n" +
            "FROM ALL_PROCEDURES p\n" +
            "JOIN ALL_SCHEMAS s ON p.SCHEMA_ID = s.SCHEMA_ID\n" +
            "WHERE RET_TYPE IS NULL;";
    /**
     * 序列
     */
    private static final String QUERY_ALL_SEQUENCE_LIST_SQL = "SELECT s.SCHEMA_NAME,sq.SEQ_NAME\n" +
            "FROM ALL_SEQUENCES sq\n" +
            "JOIN ALL_SCHEMAS s ON sq.SCHEMA_ID = s.SCHEMA_ID\n" +
            "WHERE sq.SEQ_NAME NOT LIKE '$SYS%' ";
    /**
     * 触发器
     */
    private static final String QUERY_ALL_TRIGGER_LIST_SQL = "SELECT S.SCHEMA_NAME AS triggerSchema,T.TRIG_NAME AS triggerName\n" +
            "FROM ALL_TRIGGERS T\n" +
            "JOIN ALL_SCHEMAS S ON T.SCHEMA_ID = S.SCHEMA_ID";

    /**
     * 序列信息
     */
    private static final String QUERY_SEQUENCE = "SELECT \n" +
            "    s.SCHEMA_NAME AS tableSchema, \n" +
            "    se.SEQ_NAME AS sequenceName, \n" +
            "    MIN_VAL AS sequenceMinValue, \n" +
            "    MAX_VAL AS sequenceMaxValue, \n" +
            "    STEP_VAL AS incrementBy, \n" +
            "    IS_CYCLE AS cycleFlag, \n" +
            "    IS_ORDER AS orderFlag,\n" +
            "    CACHE_VAL AS cacheSize, \n" +
            "    CURR_VAL AS lastNumber\n" +
            "FROM all_sequences se\n" +
            "JOIN all_schemas s ON s.SCHEMA_ID = se.SCHEMA_ID\n" +
            "WHERE SEQ_NAME = ? \n" +
            "AND SCHEMA_NAME = ?;  ";

    private static final String QUERY_TABLE_COUNT = "SELECT count(*) from ";

    /**
     * 表DDL
     */
    private static final String QUERY_TABLE_SQL = "SELECT UTL_RAW.CAST_TO_VARCHAR2(\n" +
            "            DBMS_METADATA.GET_DDL('TABLE',?, ?)\n" +
            "       ) AS DEFINE\n" +
            "    FROM dual;";
    /**
     * 视图DDL
     */
    private static final String QUERY_VIEW_SQL = "SELECT av.DEFINE FROM ALL_VIEWS av LEFT JOIN  ALL_SCHEMAS a ON av.SCHEMA_ID=a.SCHEMA_ID\n" +
            "WHERE av.VIEW_NAME=?  AND a.SCHEMA_NAME=?";
    /**
     * 存储过程DDL
     */
    private static final String QUERY_PRO_SQL = "SELECT ap.DEFINE FROM ALL_PROCEDURES ap LEFT JOIN  ALL_SCHEMAS a ON ap.SCHEMA_ID=a.SCHEMA_ID\n" +
            "WHERE ap.PROC_NAME=?AND  a.SCHEMA_NAME=?";
    /**
     * 触发器DDL
     */
    private static final String QUERY_TRIG_SQL = "SELECT att.DEFINE from ALL_TRIGGERS att LEFT JOIN  ALL_SCHEMAS a ON att.SCHEMA_ID=a.SCHEMA_ID\n" +
            "WHERE  att.TRIG_NAME=? AND  a.SCHEMA_NAME=?";

    /**
     * Subclasses supply the factory provider, which is handed unchanged to
     * AbstractMetadataProvider.
     */
    protected XuguCommonMetadataQueryProvider(ProductFactoryProvider factoryProvider) {

        super(factoryProvider);
    }

    /**
     * Builds a quoted identifier by doubling embedded double quotes and wrapping the result, so
     * a"b becomes "a""b" and is read as one identifier; getCount, schemaCreate, selectCompareValue
     * and countExecutor build their SQL with it.
     */
    private static String addQuotation(String name) {
        // 标识符内的双引号需转义
        return  DOUBLE_QUOTE.concat(StringUtils.replace(name, DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE)).concat(DOUBLE_QUOTE);
    }

    /**
     * Returns a flat list ordered as all databases first, then for each database its users,
     * schemas and tables; each entry is tagged with a JobTmpType and the database ID, and the
     * connection's current database is changed along the way.
     */
    @Override
    public List<ObjectNamePojo> listObjectName(Connection connection) {
        List<ObjectNamePojo> objectList = new ArrayList<>();
        // 切换系统
        try(Statement st = connection.createStatement()) {
            // The session is switched to SYSTEM before ALL_DATABASES is read; every later query in
            // this method runs against whatever database the most recent USE selected.
            st.execute("USE SYSTEM");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // 获取库信息
        List<ObjectNamePojo> dbs = new ArrayList<>();
        try(Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("SELECT DB_ID,DB_NAME FROM ALL_DATABASES")) {
            // Database entries go both into dbs and into objectList; dbs exists so the loop below
            // visits only databases and not the users, schemas and tables appended to objectList
            // afterwards.
            while (rs.next()) {
                long dbId = rs.getLong("DB_ID");
                String dbName = rs.getString("DB_NAME");
                dbs.add(new ObjectNamePojo(BackupEnum.JobTmpType.DATABASE,dbId, null,null, dbName));
                objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.DATABASE,dbId, null,null, dbName));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // 获取用户，Schema，表信息
        for (int i = 0; i < dbs.size(); i++) {
            // 切换到指定库
            try(Statement stDB = connection.createStatement()) {
                // Each iteration first switches the session into that database, and after the loop
                // the connection stays on the last database in the list.
                stDB.execute("USE " + dbs.get(i).getName());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // 获取当前库的用户信息
            try (PreparedStatement psUser = connection.prepareStatement("SELECT USER_ID,USER_NAME FROM all_users WHERE DB_ID=?")) {
                // Users are filtered by DB_ID and fill the user ID slot of ObjectNamePojo, leaving
                // the schema ID slot null.
                psUser.setLong(1, dbs.get(i).getDbId());
                ResultSet rsUser = psUser.executeQuery();
                while (rsUser.next()) {
                    objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.USER,dbs.get(i).getDbId(),
                            rsUser.getLong("USER_ID"), null, rsUser.getString("USER_NAME")));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // 获取当前库的schema信息
            try (PreparedStatement psSchema = connection.prepareStatement("SELECT SCHEMA_ID,SCHEMA_NAME FROM ALL_SCHEMAS WHERE DB_ID=?")) {
                // Schema entries carry their own SCHEMA_ID in the schema ID slot and null for the
                // user ID.
                psSchema.setLong(1, dbs.get(i).getDbId());
                ResultSet rsSchema = psSchema.executeQuery();
                while (rsSchema.next()) {
                    objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.SCHEMA, dbs.get(i).getDbId(), null, rsSchema.getLong("SCHEMA_ID"), rsSchema.getString("SCHEMA_NAME")));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // 获取当前库的表信息
            try (PreparedStatement psTable = connection.prepareStatement("SELECT  SCHEMA_ID,TABLE_NAME FROM ALL_TABLES WHERE DB_ID=?")) {
                // Table entries also fill the schema ID slot with their owning SCHEMA_ID, so a
                // table is identified by database ID, schema ID and name rather than by a table
                // ID.
                psTable.setLong(1, dbs.get(i).getDbId());
                ResultSet rsTable = psTable.executeQuery();
                while (rsTable.next()) {
                    objectList.add(new ObjectNamePojo(BackupEnum.JobTmpType.TABLE, dbs.get(i).getDbId(), null, rsTable.getLong("SCHEMA_ID"), rsTable.getString("TABLE_NAME")));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return objectList;
    }


    /**
     * 获取数据库版本
     * @param connection 连接信息
     * @return 数据库版本
     */
    @Override
    public String getDatabaseVersion(Connection connection) {
        // 依次尝试各版本查询
        String[] queries = {SHOW_DATABASE_VERSION,SHOW_DATABASE_VERSION2};

        // The loop returns on the first statement that runs without SQLException, even when it
        // yields no row and version stays null; only a thrown error moves on to the next query.
        for (String query : queries) {
            try (Statement st = connection.createStatement();
                 ResultSet resultSet = st.executeQuery(query)) {

                String version = null;
                if (resultSet.next()) {
                    version = resultSet.getString(1);  // 这里通过索引提取列值
                }
                return version;
            } catch (SQLException e) {
                // 处理异常，记录错误信息，继续尝试其他查询
                System.err.println("执行查询 " + query + " 时出错: " + e.getMessage());
            }
        }
        // Reached only when every query in the array threw SQLException; each failure was printed
        // to standard error above.
        throw new RuntimeException("无法获取数据库版本号");
    }

    /**
     * 获取表结构信息
     * @param connection 连接信息
     * @param schema 数据库
     * @param table 表名
     * @return 表结构信息
     */
    @Override
    public List<ColumnMetaDataPojo> getColunmInfo(Connection connection, String schema, String table) {
        // Table name binds first and schema second, matching WHERE t.TABLE_NAME = ? AND
        // s.SCHEMA_NAME = ?; rows arrive ordered by COL_NO, so the returned list follows column
        // order.
        try(PreparedStatement ps = connection.prepareStatement(QUERY_TABLE_COLUMN_INFO)) {
            ps.setString(1, table);
            ps.setString(2, schema);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 5);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取索引信息
     * @param conn 连接信息
     * @param schema 数据库
     * @param tableNames 表名集合
     * @return 索引信息集合
     */
    @Override
    public List<HoJobTmp> assembleIndex(Connection conn, String schema, List<String> tableNames) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();
        // Each name is wrapped in single quotes with embedded quotes doubled, so O'Neil becomes
        // 'O''Neil', and the results are joined with commas into an IN list; the list is compared
        // with both TABLE_NAME and UPPER(TABLE_NAME), so an upper-case name also matches a table
        // stored in mixed case.
        String queryTableName = tableNames.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder(QUERY_TABLE_INDEX_INFO);
        sql.append("WHERE s.SCHEMA_NAME =? AND EXISTS (SELECT 1 FROM ALL_TABLES t1 WHERE t1.TABLE_ID = t.TABLE_ID " +
                "AND(t1.TABLE_NAME IN(" + queryTableName +") OR UPPER(t1.TABLE_NAME) IN(" + queryTableName +")))");
        try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            statement.setString(1, schema);
            // Caps the catalog query at 30 seconds; the schema name is the only bound parameter
            // because the table names are inlined above.
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // No index rows means an empty, modifiable list is returned and DatabaseDataUtils is not
        // called.
        if (CollectionUtil.isEmpty(columnIndexPojoList)) {
            return jobTmpList;
        }

        // Hands the rows to processGroupedData with schema, table and index-name key extractors, a
        // type supplier that always yields the INDEXES code, and a DDL builder that reads schema
        // and table from the first row of each group; results are appended to jobTmpList.
        DatabaseDataUtils.processGroupedData(columnIndexPojoList,ColumnIndexPojo::getTableSchema, ColumnIndexPojo::getTableName,ColumnIndexPojo::getIndexName,
                (pojos) -> BaseEnum.JobTmpType.getCodeByNickName("INDEXES"),
                (pojos) -> DatabaseDataUtils.getXGDDLIndexInfo(pojos,pojos.get(0).getTableSchema(),pojos.get(0).getTableName()),
                jobTmpList);
        return jobTmpList;
    }

    /**
     * Same flow as assembleIndex, except that schema names are also inlined as a quoted IN list
     * matched as given and upper-cased, so nothing is bound as a parameter.
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> schemaNames, List<String> tableNames) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();
        String querySchemaName = schemaNames.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        String queryTableName = tableNames.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder(QUERY_TABLE_INDEX_INFO);
        sql.append("WHERE (s.SCHEMA_NAME IN(" + querySchemaName + ") or UPPER(s.SCHEMA_NAME) IN(" + querySchemaName + "))" +
                " AND EXISTS (SELECT 1 FROM ALL_TABLES t1 WHERE t1.TABLE_ID = t.TABLE_ID AND(t1.TABLE_NAME IN("+queryTableName+") " +
                "OR UPPER(t1.TABLE_NAME) IN(" + queryTableName + ")))");
        try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (CollectionUtil.isEmpty(columnIndexPojoList)) {
            return jobTmpList;
        }

        DatabaseDataUtils.processGroupedData(columnIndexPojoList,ColumnIndexPojo::getTableSchema, ColumnIndexPojo::getTableName,ColumnIndexPojo::getIndexName,
                (pojos) -> BaseEnum.JobTmpType.getCodeByNickName("INDEXES"),
                (pojos) -> DatabaseDataUtils.getXGDDLIndexInfo(pojos,pojos.get(0).getTableSchema(),pojos.get(0).getTableName()),
                jobTmpList);
        return jobTmpList;
    }
    /**
     * 分区信息
     * @param conn 连接信息
     * @param srcSchemaName 库
     * @param srcObjectName 表名
     * @return 分区信息集合
     */

    @Override
    public List<HoJobTmp> assemblePartition(Connection conn, String srcSchemaName, String srcObjectName) {
        // Builds one HoJobTmp per partition or subpartition row of a single table; source and
        // destination names are the same, since this method only describes the source.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        // Partition method codes 0 to 3 are mapped to names in SQL and anything else becomes
        // UNKNOWN; the subpartition join matches on TABLE_ID alone, so a table with 2 partitions
        // and 3 subpartitions yields 2 × 3 = 6 rows.
        String querySql = "SELECT s.SCHEMA_NAME AS TABLE_SCHEMA, " +
                "t.TABLE_NAME AS TABLE_NAME, " +
                "p.PARTI_NAME AS PARTITION_NAME, " +
                "p.PARTI_NO AS PARTITION_ORDINAL_POSITION, " +
                "CASE WHEN t.PARTI_TYPE = 0 THEN 'NONE' " +
                "WHEN t.PARTI_TYPE = 1 THEN 'RANGE' " +
                "WHEN t.PARTI_TYPE = 2 THEN 'LIST' " +
                "WHEN t.PARTI_TYPE = 3 THEN 'HASH' " +
                "ELSE 'UNKNOWN' END AS PARTITION_METHOD, " +
                "t.PARTI_KEY AS PARTITION_EXPRESSION, " +
                "p.PARTI_VAL AS PARTITION_DESCRIPTION, " +
                "CASE WHEN t.SUBPARTI_TYPE = 0 THEN 'NONE' " +
                "WHEN t.SUBPARTI_TYPE = 1 THEN 'RANGE' " +
                "WHEN t.SUBPARTI_TYPE = 2 THEN 'LIST' " +
                "WHEN t.SUBPARTI_TYPE = 3 THEN 'HASH' " +
                "ELSE 'UNKNOWN' END AS SUBPARTITION_METHOD, " +
                "t.SUBPARTI_KEY AS SUBPARTITION_EXPRESSION, " +
                "sp.SUBPARTI_NAME AS SUBPARTITION_NAME, " +
                "sp.SUBPARTI_NO AS SUBPARTITION_ORDINAL_POSITION, " +
                "sp.SUBPARTI_VAL AS SUBPARTITION_PARTITION_DESCRIPTION " +
                "FROM ALL_PARTIS p " +
                "JOIN ALL_TABLES t ON p.TABLE_ID = t.TABLE_ID " +
                "JOIN ALL_SCHEMAS s ON s.SCHEMA_ID = t.SCHEMA_ID " +
                "LEFT JOIN ALL_SUBPARTIS sp ON sp.TABLE_ID = t.TABLE_ID AND sp.SUBPARTI_NAME IS NOT NULL " +
                "WHERE p.PARTI_NAME IS NOT NULL " +
                "AND s.SCHEMA_NAME = ? AND t.TABLE_NAME = ?";

        try (PreparedStatement statement = conn.prepareStatement(querySql);) {
            statement.setString(1, srcSchemaName);
            statement.setString(2, srcObjectName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // TablePartitionPojo.analysis turns the rows into pojos; an empty result returns the
            // empty list before any HoJobTmp is built.
            List<TablePartitionPojo> partitionList = TablePartitionPojo.analysis(resultSet, 4);
            if (CollectionUtil.isEmpty(partitionList)) {
                return jobTmpList;
            }
            // Each pojo starts as PARTITION and is switched to SUBPARTITION when getSubPartition
            // is true; the whole pojo is serialized with fastjson into both srcField and
            // destField, and tag is set to true.
            partitionList.forEach(p -> {
                HoJobTmp jobTmp = new HoJobTmp();
                jobTmp.setType(BaseEnum.JobTmpType.PARTITION.getCode());
                if (p.getSubPartition()) {
                    jobTmp.setType(BaseEnum.JobTmpType.SUBPARTITION.getCode());
                }
                jobTmp.setSrcSchemaName(srcSchemaName);
                jobTmp.setSrcObjectName(srcObjectName);
                jobTmp.setSrcObjectNameSub(p.getPartitionName());
                jobTmp.setDestSchemaName(srcSchemaName);
                jobTmp.setDestObjectName(srcObjectName);
                jobTmp.setDestObjectNameSub(p.getPartitionName());
                jobTmp.setSrcField(JSONObject.toJSONString(p));
                jobTmp.setDestField(JSONObject.toJSONString(p));
                jobTmp.setTag(true);
                jobTmpList.add(jobTmp);
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobTmpList;
    }

    /**
     * 索引结构字符获取
     * @param conn 连接信息
     * @param columnIndexPojos
     * @param tableSchema
     * @param tableName
     * @return
     */
    @Override
    public String getDDLByIndex(Connection conn,List<ColumnIndexPojo> columnIndexPojos,String tableSchema,String tableName) {
        // Delegates to the same builder that assembleIndex uses, so both paths produce identical
        // index DDL for the same rows.
        return DatabaseDataUtils.getXGDDLIndexInfo(columnIndexPojos,tableSchema,tableName);
    }

    /**
     * 约束结构字符获取
     * @param conn
     * @param constraintPojos
     * @param tableSchema
     * @param tableName
     * @return
     */
    @Override
    public String getDDLByConstraintInfo(Connection conn,List<ConstraintPojo> constraintPojos,String tableSchema,String tableName){
        // Delegates to DatabaseDataUtils.getDDLByConstraintInfo, the same builder that
        // getConstraintInfo passes to processGroupedData.
        return DatabaseDataUtils.getDDLByConstraintInfo(constraintPojos,tableSchema,tableName);
    }

    /**
     * 字段结构字符获取
     * @param columnMetaDataPojos
     * @param schema
     * @param table
     * @param seqs
     * @return
     */
    @Override
    public String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojos,String schema,String table,List<HoJobTmp> seqs) {
        // Maps schema plus sequence name to its HoJobTmp so that nextval defaults can be
        // redirected to the destination sequence; the key is the two strings concatenated with no
        // separator, matching the seqSchema + seqName lookup below.
        Map<String, HoJobTmp> seqMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(seqs)) {
            // Collectors.toMap throws IllegalStateException if two entries in seqs produce the
            // same schema-plus-name key.
            seqMap = seqs.stream().collect(Collectors.toMap(i -> i.getSrcSchemaName() + i.getSrcObjectName(),Function.identity()));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        // Schema and table are wrapped in double quotes verbatim, without the quote doubling that
        // addQuotation does.
        sb.append(String.format(" \"%s\".\"%s\" ", schema, table));
        sb.append("(");
        String retval = "";
        for (int i = 0; i < columnMetaDataPojos.size(); i++) {
            // Marks whether this column's type takes a quoted default; the default-value logic
            // below reads it after the keyword check may clear it.
            boolean isAddMarks = false;//是否需要增加引号
            ColumnMetaDataPojo c = columnMetaDataPojos.get(i);
            // The first column gets a leading space and each later one a comma, so the column list
            // has no trailing comma.
            if (i > 0) {
                retval += ", ";
            } else {
                retval += " ";
            }
            retval += " \"" + c.getColumnName() + "\"  ";
            String columnDataType = "";
            // Maps source type names to target types; the labels are lower case, so a name such as
            // VARCHAR falls through to default and is copied verbatim.
            switch (c.getDataType()) {
                case "varchar":
                    retval += "varchar";
                    columnDataType="varchar";
                    // A length of "-1" or a blank length omits the size, so a varchar with length
                    // 255 becomes varchar(255) and one with -1 becomes bare varchar.
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        if(!"-1".equals(c.getCharacterMaximumLength())) {
                            retval += "(" + c.getCharacterMaximumLength() + ")";
                        }
                    }
                    isAddMarks = true;
                    break;
                // Both varbinary and binary become binary and take the length rule of varchar;
                // their defaults are not quoted because isAddMarks stays false.
                case "varbinary":
                case "binary":
                    retval += "binary";
                    columnDataType = "binary";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        if(!"-1".equals(c.getCharacterMaximumLength())){
                            retval += "(" + c.getCharacterMaximumLength() + ")";
                        }
                    }
                    break;
                case "datetime":
                    retval += "datetime";
                    columnDataType = "datetime";
                    // For datetime the characterMaximumLength value, when present, is written as
                    // the precision, e.g. datetime(3), with no -1 check.
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    isAddMarks = true;
                    break;
                // All text variants collapse to clob and all blob variants below to blob, losing
                // the size distinction between them.
                case "tinytext":
                case "mediumtext":
                case "longtext":
                case "text":
                case "clob":
                    retval += "clob";
                    columnDataType="clob";
                    isAddMarks = true;
                    break;
                case "boolean":
                    retval += "boolean";
                    columnDataType="boolean";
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
                    columnDataType="timestamp";
                    isAddMarks = true;
                    break;
                case "time":
                    retval += "time";
                    columnDataType = "time";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength())) {
                        retval += "(" + c.getCharacterMaximumLength() + ")";
                    }
                    isAddMarks = true;
                    break;
                // year is carried as smallint, and mediumint below as int.
                case "smallint":
                case "year":
                    retval += "smallint";
                    columnDataType="smallint";
                    break;
                case "mediumint":
                case "int":
                    retval += "int";
                    columnDataType="int";
                    break;
                case "json":
                    retval += "json";
                    columnDataType="json";
                    isAddMarks = true;
                    break;
                case "float":
                    retval += "float";
                    columnDataType = "float";
                    break;
                case "double":
                    retval += "double";
                    columnDataType = "double";
                    break;
                case "decimal":
                case "numeric":
                    retval += "numeric";
                    columnDataType="numeric";
                    retval += "(";
                    // Precision is capped at 38 while scale is kept, so precision 65 with scale 30
                    // becomes numeric(38,30); Integer.valueOf throws NumberFormatException if the
                    // precision is null or not a number.
                    if (Integer.valueOf(c.getNumericPrecision()) >= 38) {
                        retval += "38";
                    } else {
                        retval += c.getNumericPrecision();
                    }
                    retval += "," + c.getNumericScale() + ")";
                    break;
                case "date":
                    retval += "date";
                    columnDataType="date";
                    isAddMarks = true;
                    break;
                case "char":
                    // A char column whose varFlag is set is emitted as varchar; otherwise it stays
                    // char, and both apply the same blank and -1 length rule.
                    if(c.getVarFlag()) {
                        retval += "varchar";
                        columnDataType ="varchar";
                        if (StringUtils.isNotBlank(c.getCharacterMaximumLength()))
                            if(!"".equals(c.getCharacterMaximumLength())) {
                            if(!"-1".equals(c.getCharacterMaximumLength())) {
                                retval += "(" + c.getCharacterMaximumLength() + ")";
                            }
                        }
                    } else {
                    retval += "char";
                    columnDataType="char";
                    if (StringUtils.isNotBlank(c.getCharacterMaximumLength()))
                        if(!"".equals(c.getCharacterMaximumLength())) {
                        if(!"-1".equals(c.getCharacterMaximumLength())) {
                            retval += "(" + c.getCharacterMaximumLength() + ")";
                        }
                    }
                    }

                    break;
                case "bit":
                    // A bit column with precision "1" becomes boolean and takes quoted-default
                    // handling; any other precision stays bit with no size.
                    if("1".equals(c.getNumericPrecision())){
                        retval += "boolean";
                        columnDataType = "boolean";
                        isAddMarks = true;
                    }else {
                        retval+="bit";
                        columnDataType="bit";
                    }
                    break;
                // enum and set both map to bigint, so only numeric default values survive for them
                // unchanged.
                case "enum":
                case "set":
                case "bigint":
                    retval += "bigint";
                    columnDataType="bigint";
                    break;
                case "tinyint":
                    retval += "tinyint";
                    columnDataType="tinyint";
                    break;
                // Unknown types, including upper-case names, are written as received and recorded
                // as the destination type.
                default:
                    columnDataType = c.getDataType();
                    retval += c.getDataType();
                    break;
            }
            // Writes the chosen target type back into the caller's pojo, so the input list is
            // changed by this method.
            c.setDestDataType(columnDataType);
            // Only the exact string "NO" adds not null; QUERY_TABLE_COLUMN_INFO produces "NO" when
            // NOT_NULL is 'true'.
            if ("NO".equals(c.getIsNullable())) {
                retval += " not null";
            }
            // Defaults that are blank, or that reduce to a pair of typographic single quotes once
            // double quotes are removed, produce no default clause.
            if (StringUtils.isNotBlank(c.getColumnDefault()) && !"\u2018\u2019".equals(c.getColumnDefault().replace("\"", ""))) {
                // When the pojo's own addMarks flag is set, the default is wrapped in single
                // quotes without any of the keyword or type checks below.
                if (c.getAddMarks() != null && c.getAddMarks()) {
                    retval += " default '" + c.getColumnDefault() + "' ";
                }else if(!c.getColumnDefault().toLowerCase().contains(".\"nextval\"")) {
                    // Known date and null keywords, compared after removing double quotes and
                    // ignoring case, clear isAddMarks so they are emitted unquoted, e.g. sysdate
                    // stays default sysdate.
                    if ("CURRENT_TIMESTAMP".equalsIgnoreCase(c.getColumnDefault().replace("\"","")) ||
                            "CURRENT_DATE".equalsIgnoreCase(c.getColumnDefault().replace("\"","")) ||
                            "CURRENT_DATETIME".equalsIgnoreCase(c.getColumnDefault().replace("\"","")) ||
                            "NULL".equalsIgnoreCase(c.getColumnDefault().replace("\"","")) ||
                            "SYSDATE".equalsIgnoreCase(c.getColumnDefault().replace("\"","")) ||
                            "NOW()".equalsIgnoreCase(c.getColumnDefault().replace("\"","")) ||
                            "CURRENT_TIME".equalsIgnoreCase(c.getColumnDefault().replace("\"",""))){
                        isAddMarks = false;
                    }
                    if (isAddMarks) {
                        // A bit column reaches this branch only when mapped to boolean; b'1'
                        // becomes default 1 and any other value default 0.
                        if("bit".equals(c.getDataType())){
                            if("b'1'".equals(c.getColumnDefault())){
                                retval += " default 1";
                            }else {
                                retval += " default 0";
                            }
                        } else if(c.getColumnDefault().contains("CURRENT_TIMESTAMP")){
                            retval += " default CURRENT_TIMESTAMP";
                        }else if(c.getColumnDefault().contains("\'")){
                            retval += " default " + c.getColumnDefault();
                        }else {
                            retval += " default '" + c.getColumnDefault() + "' ";
                        }
                    } else {
                        // Non-quoted types and keyword defaults are written exactly as stored.
                        retval += " default " + c.getColumnDefault();
                    }
                }else {
                    // For a nextval default the source sequence is looked up by schema plus name
                    // and replaced by the destination schema.object.NEXTVAL; if no matching
                    // HoJobTmp exists, the column gets no default.
                    if(StringUtils.isNotBlank(c.getSeqName()) && StringUtils.isNotBlank(c.getSeqSchema())){
                        HoJobTmp hoJobTmp = seqMap.get(c.getSeqSchema() + c.getSeqName());
                        if(ObjectUtil.isNotEmpty(hoJobTmp)){
                            retval += " default " + hoJobTmp.getDestSchemaName() + "." + hoJobTmp.getDestObjectName() + ".NEXTVAL";
                        }
                    }
                }
            }
            // The comment is placed inside single quotes, with any single quote it contains doubled.
            if (StringUtils.isNotBlank(c.getColumnComment())) {
                retval += " comment '" + StringUtils.replace(c.getColumnComment(), "'", "''") + "'";
            }

        }
        sb.append(retval);
        sb.append(");");
        // The column list is closed with ");" and the whole statement is passed through
        // DDLFormatterUtils.format before returning.
        return DDLFormatterUtils.format(sb.toString());
    }



    /**
     * 获取约束信息
     * @param conn 连接信息
     * @param tableSchema
     * @param tableName
     * @return
     */
    @Override
    public List<HoJobTmp> getConstraintInfo(Connection conn, String tableSchema,String tableName) {
        // Returns one HoJobTmp per named constraint of one table; serial-column data is merged in
        // first so the DDL builder can see auto-increment values.
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList = new ArrayList<>();
        StringBuilder sql = new StringBuilder(QUERY_TABLE_CONSTRAINT_INFO);
        // QUERY_TABLE_CONSTRAINT_INFO ends with a space, so this WHERE clause attaches directly;
        // schema binds first and table second.
        sql.append("WHERE s.SCHEMA_NAME = ? AND t.TABLE_NAME = ? ");
        try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 9);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (CollectionUtil.isEmpty(constraintList)) {
            // Returns the immutable Collections.emptyList, unlike the index methods, so callers
            // must not add to an empty result.
            return Collections.emptyList();
        }
        // extra comes from the IFNULL subquery and is set on every constraint of a table that has
        // any IS_SERIAL=1 column, so a single flagged row means the table has a serial column.
        Optional<ConstraintPojo> first = constraintList.stream().filter(ConstraintPojo::getExtra).findFirst();
        if (first.isPresent()) {
            // The singleton lists reuse getAutoList's IN-list query for one schema and one table.
            List<ConstraintPojo> autoVo = getAutoList(conn, Collections.singletonList(tableSchema), Collections.singletonList(tableName));//自增处理
            updateConstraintInfo(autoVo,constraintList);
        }
        // Groups by schema, table and constraint name; the JobTmpType code is looked up from the
        // constraint type name produced by the SQL CASE, such as PRIMARY KEY or FOREIGN KEY.
        DatabaseDataUtils.processGroupedData(constraintList,ConstraintPojo::getSchemaName, ConstraintPojo::getTableName,ConstraintPojo::getConstraintName,
                (pojos) -> BaseEnum.JobTmpType.getCodeByNickName(pojos.get(0).getConstraintType()),
                (pojos) -> DatabaseDataUtils.getDDLByConstraintInfo(pojos,pojos.get(0).getSchemaName(),pojos.get(0).getTableName()),
                jobTmpList);
        return jobTmpList;
    }

    /**
     * Multi-table version of getConstraintInfo: schemas and tables are inlined as quoted IN lists,
     * matched as given and upper-cased, and the same lists are reused for the auto-increment
     * lookup.
     */
    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> pojoTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder(QUERY_TABLE_CONSTRAINT_INFO);
        sql.append("WHERE (s.SCHEMA_NAME IN(" + queryTableSchema + ") OR (UPPER(s.SCHEMA_NAME) IN (" + queryTableSchema + ")))" +
                " AND EXISTS (" +
                "  SELECT 1 FROM ALL_TABLES t1 WHERE t1.TABLE_ID = t.TABLE_ID and (t1.TABLE_NAME IN("+queryTableName+") " +
                "or (UPPER(t1.TABLE_NAME) IN (" + queryTableName + "))))");
        try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 9);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (CollectionUtil.isEmpty(constraintList)) {
            return Collections.emptyList();
        }

        Optional<ConstraintPojo> first = constraintList.stream().filter(ConstraintPojo::getExtra).findFirst();
        if (first.isPresent()) {
            List<ConstraintPojo> autoList = getAutoList(conn, shemaNameList, tableNameList);//自增处理
            updateConstraintInfo(autoList,constraintList);
        }

        DatabaseDataUtils.processGroupedData(constraintList,ConstraintPojo::getSchemaName, ConstraintPojo::getTableName,ConstraintPojo::getConstraintName,
                (pojos) -> BaseEnum.JobTmpType.getCodeByNickName(pojos.get(0).getConstraintType()),
                (pojos) -> DatabaseDataUtils.getDDLByConstraintInfo(pojos,pojos.get(0).getSchemaName(),pojos.get(0).getTableName()),
                pojoTmpList);
        return pojoTmpList;
    }


    /**
     * Returns one pojo per IS_SERIAL=1 column in the requested schemas and tables, carrying its
     * data type and its sequence's current value and step; this query runs without a timeout.
     */
    private  List<ConstraintPojo> getAutoList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<ConstraintPojo> autoList = new ArrayList<>();
        String queryTableSchema = shemaNameList.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "'" + StringUtils.replace(name, "'", "''") + "'").collect(Collectors.joining(","));
        StringBuilder autoSql = new StringBuilder(QUERY_AUTO_INFO);
        autoSql.append("WHERE c.IS_SERIAL=1 AND (sc.SCHEMA_NAME IN(" + queryTableSchema + ") OR (UPPER(sc.SCHEMA_NAME) IN (" +
                queryTableSchema + ")))AND EXISTS (" +
                "  SELECT 1 FROM ALL_TABLES t1 WHERE t1.TABLE_ID = t.TABLE_ID and (t1.TABLE_NAME IN(" + queryTableName + ") or (UPPER(t1.TABLE_NAME) IN (" +queryTableName + "))))");
        try (PreparedStatement psIncrement = conn.prepareStatement(autoSql.toString())) {
            ResultSet rsIncrement = psIncrement.executeQuery();
            while (rsIncrement.next()) {
                ConstraintPojo vo = new ConstraintPojo();
                vo.setSchemaName(rsIncrement.getString("schemaName"));
                vo.setTableName(rsIncrement.getString("tableName"));
                vo.setColumnName(rsIncrement.getString("columnName"));
                vo.setDataType(rsIncrement.getString("dataType"));
                // Sequences are joined with LEFT JOIN, and getLong returns 0 for SQL NULL, so a
                // serial column without a matching sequence gets 0 for both values.
                vo.setAutoIncrement(rsIncrement.getLong("autoIncrement"));
                vo.setStepValue(rsIncrement.getLong("stepValue"));
                autoList.add(vo);
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return autoList;
    }


    /**
     * Copies serial-column data onto the constraint pojos of the same schema and table; the pojos
     * are changed in place, and that is how the caller's list sees the result.
     */
    private void updateConstraintInfo(List<ConstraintPojo> autoList,List<ConstraintPojo> constraintList) {
            if (CollectionUtil.isEmpty(autoList)) {
                return;
            }
            if (CollectionUtil.isEmpty(constraintList)) {
                return ;
            }
        // Collectors.toMap throws IllegalStateException when one schema and table has two serial
        // columns, since both produce the same key.
        Map<String, ConstraintPojo> automap = autoList.stream()
                .collect(Collectors.toMap(i -> getHashCode(i.getSchemaName(), i.getTableName()), Function.identity()));
        // groupingBy keeps the original pojo references, so setting fields on a grouped element
        // changes the element in the caller's list.
        Map<String, List<ConstraintPojo>> constraintMap = constraintList.stream()
                .collect(Collectors.groupingBy(i -> getHashCode(i.getSchemaName(), i.getTableName())));

            // Within a table that has serial data, a flagged constraint on the serial column
            // receives its data type, current value and step, and any other flagged constraint has
            // extra cleared; for example, with serial column ID, a primary key on ID keeps extra
            // and a unique key on CODE loses it.
            for (Map.Entry<String, List<ConstraintPojo>> entry : constraintMap.entrySet()) {
                ConstraintPojo pojo = automap.get(entry.getKey());
                if (ObjectUtil.isNotEmpty(pojo)) {
                    List<ConstraintPojo> value = entry.getValue();
                    for (ConstraintPojo constraintPojo : value) {
                        if (constraintPojo.getExtra()){
                            if (ObjectUtil.equals(constraintPojo.getColumnName(),pojo.getColumnName())) {
                                constraintPojo.setDataType(pojo.getDataType());
                                constraintPojo.setAutoIncrement(pojo.getAutoIncrement());
                                constraintPojo.setStepValue(pojo.getStepValue());
                            }else {
                                constraintPojo.setExtra(false);
                            }
                        }
                    }
                }
            }
            constraintList = constraintMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }


    /**
     * Hashing schema and table separately before joining them keeps, for example, schema "ab" with
     * table "c" apart from schema "a" with table "bc"; a missing SHA-256 provider becomes a
     * RuntimeException.
     */
    private String getHashCode(String schemaName, String tableName) {
        try {
            return HashUtils.digestBySHA256(schemaName) + HashUtils.digestBySHA256(tableName);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getCount(Connection connection,String schemaName,String tableName) {
        // For schema S and table T the query is SELECT count(*) FROM "S"."T"; a missing row
        // returns 0, and the count is read as int.
        String queryString = QUERY_TABLE_COUNT_SQL.concat(addQuotation(schemaName)).concat(".").concat(addQuotation(tableName));
        try(Statement st = connection.createStatement()) {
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
    public List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql) {
        // Every semicolon is removed, including any inside string literals, before the statement
        // is passed to the inherited getSelectSqlColumnMeta.
        String querySQL = String.format("%s",sql.replace(";",""));
        return getSelectSqlColumnMeta(connection, querySQL);
    }

    @Override
    public HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection) {
        // Builds a map from schema name to its tables, each pojo holding the table name and
        // comment in result-set order.
        HashMap<String, List<TableCommentPojo>> res = new HashMap<>();
        try(PreparedStatement ps = connection.prepareStatement(QUERY_ALL_TABLE_LIST_SQL)) {
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String tableSchema = rs.getString("SCHEMA_NAME");
                    String tableComment = rs.getString("COMMENTS");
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

    @Override
    public HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection) {
        return null;
    }

    @Override
    public HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection) {
        // Groups procedures by schema; RET_TYPE IS NULL in the query keeps only routines without a
        // return type, so functions are left out.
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

                if(res.containsKey(processSchema)) {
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
            // Both the ResultSet and the statement are closed through ConnectionUtils in finally,
            // on success and on failure.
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
            // The query drops sequences whose names start with $SYS; the fetch size of 100 is a
            // batching hint for the driver and does not limit the result.
            ps = connection.prepareStatement(QUERY_ALL_SEQUENCE_LIST_SQL);
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()) {
                String sequenceSchema = rs.getString("SCHEMA_NAME");
                String sequenceName = rs.getString("SEQ_NAME");
                SequenceCommentPojo pojo = new SequenceCommentPojo();
                pojo.setSequenceName(sequenceName);
                if(res.containsKey(sequenceSchema)) {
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
            // Groups triggers by schema with only the trigger name filled in; the query's column
            // aliases triggerSchema and triggerName are the labels read below.
            ps = connection.prepareStatement(QUERY_ALL_TRIGGER_LIST_SQL);
            ps.setFetchSize(100);
            rs = ps.executeQuery();
            while (rs.next()) {
                String triggerSchema = rs.getString("triggerSchema");
                String triggerName = rs.getString("triggerName");
                TriggerCommentPojo pojo = new TriggerCommentPojo();
                pojo.setTriggerName(triggerName);
                if(res.containsKey(triggerSchema)) {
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
     * 组装视图，此处返回空集合
     * @param conn 连接信息
     * @param schema 库
     * @param tableNames 视图名集合
     * @return 空集合
     */
    @Override
    public List<SourceTargetTemp> assembleView(Connection conn, String schema, List<String> tableNames) {
        return Collections.emptyList();
    }


    /**
     * 获取视图DDL
     * @param conn 连接信息
     * @param tableSchema 库
     * @param tableName 视图名
     * @return
     */
    @Override
    public List<ViewPojo> getDDLByViewName(Connection conn, String tableSchema, String tableName) {
        // REGEXP_REPLACE strips a leading CREATE [OR REPLACE] VIEW "name"("columns") AS header so
        // only the view's query body is returned as viewDefinition.
        String querySql = "SELECT \n" +
                "    s.SCHEMA_NAME AS tableSchema,\n" +
                "    v.VIEW_NAME AS tableName,\n" +
                "    REGEXP_REPLACE(v.DEFINE, '^CREATE (OR REPLACE )?VIEW \".*?\"\\(\".*?\"\\)\\s+AS\\s+', '') AS viewDefinition \n" +
                "FROM \n" +
                "    ALL_VIEWS v\n" +
                "JOIN \n" +
                "    ALL_SCHEMAS s ON v.SCHEMA_ID = s.SCHEMA_ID\n" +
                "WHERE \n" +
                "    s.SCHEMA_NAME =  ?\n" +
                "    AND v.VIEW_NAME IN (?)";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, tableSchema);
            // IN (?) with one placeholder matches a single view name, the same as an equality
            // test.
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
     * 获取process的DDL
     * @param conn 连接信息
     * @param srcSchemaName 库
     * @param srcObjectName 存储过程名
     * @return
     */
    @Override
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        // SUBSTRING from the first '(' drops everything before the parameter list, so the returned
        // definition starts at the parameters.
        String querySql = "SELECT s.SCHEMA_NAME AS ROUTINE_SCHEMA,\n" +
                "PROC_NAME AS ROUTINE_NAME, VALID, \n" +
                "SUBSTRING(p.DEFINE, LOCATE('(', p.DEFINE)) AS ROUTINE_DEFINITION \n" +
                "FROM ALL_PROCEDURES p\n" +
                "JOIN ALL_SCHEMAS s ON p.SCHEMA_ID = s.SCHEMA_ID\n" +
                "WHERE RET_TYPE IS NULL \n" +
                "AND SCHEMA_NAME = ?\n" +
                "AND PROC_NAME = ?";

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // 查询存储过程定义
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1, srcSchemaName);
            statement.setString(2,srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            ProcessPojo processPojo = null;
            // Each row overwrites processPojo, so the last row wins; with no rows the method
            // returns null.
            while (resultSet.next()) {
                processPojo = ProcessPojo.getProcessDefinition(resultSet, 4);
            }
            return processPojo;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(resultSet,statement);
        }
    }

    /**
     * 获取序列信息
     * @param conn 连接信息
     * @param srcSchemaName 库
     * @param srcObjectName 序列名
     * @return
     */
    @Override
    public SequencePojo getDDLBySequenceName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Sequence name binds first and schema second, matching WHERE SEQ_NAME = ? AND SCHEMA_NAME
        // = ?.
        String querySql = "SELECT \n" +
                "    s.SCHEMA_NAME AS tableSchema, \n" +
                "    se.SEQ_NAME AS sequenceName, \n" +
                "    MIN_VAL AS sequenceMinValue, \n" +
                "    MAX_VAL AS sequenceMaxValue, \n" +
                "    STEP_VAL AS incrementBy, \n" +
                "    IS_CYCLE AS cycleFlag, \n" +
                "    IS_ORDER AS orderFlag,\n" +
                "    CACHE_VAL AS cacheSize, \n" +
                "    CURR_VAL AS lastNumber\n" +
                "FROM all_sequences se\n" +
                "JOIN all_schemas s ON s.SCHEMA_ID = se.SCHEMA_ID\n" +
                "WHERE SEQ_NAME = ? \n" +
                "AND SCHEMA_NAME = ?;  ";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(querySql);
            ps.setString(1,srcObjectName);
            ps.setString(2,srcSchemaName);
            rs = ps.executeQuery();
            return SequencePojo.getSequencePojo(rs, 4);
        } catch (SQLException e) {
             throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    /**
     * 获取触发器信息
     * @param conn 连接信息
     * @param srcSchemaName 库
     * @param srcObjectName
     * @return
     */
    @Override
    public TriggerPojo getDDLByTriggerName(Connection conn, String srcSchemaName, String srcObjectName) {
        // Schema binds first and trigger name second; TriggerPojo.getTriggerPojo builds the result
        // from the triggerName and triggerSql columns.
        String querySql = "SELECT    \n" +
                "    t.TRIG_NAME AS triggerName,\n" +
                "    t.DEFINE AS triggerSql\n" +
                "FROM ALL_TRIGGERS t\n" +
                "JOIN ALL_SCHEMAS s ON t.SCHEMA_ID = s.SCHEMA_ID\n" +
                "WHERE \n" +
                "    s.SCHEMA_NAME = ?\n" +
                "    AND t.TRIG_NAME = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(querySql);
            ps.setString(1,srcSchemaName);
            ps.setString(2,srcObjectName);
            rs = ps.executeQuery();
            return TriggerPojo.getTriggerPojo(rs, 4);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionUtils.close(rs, ps);
        }
    }

    @Override
    public SchemaCheckData schemaCheck(Connection connection, String schemaName) {
        // Tries the dba_ views first; success sets DBA to true whether or not the schema exists,
        // and only the existing case fills the schema, database and owner names.
        try(PreparedStatement ps = connection.prepareStatement(QUERY_SCHEMA_INFO_DBA)){
            ps.setString(1, schemaName);
            try(ResultSet rs = ps.executeQuery()){
                SchemaCheckData schemaCheckData = new SchemaCheckData();
                if (rs.next()) {
                    schemaCheckData.setDBA(true);
                    schemaCheckData.setExist(true);
                    schemaCheckData.setSchemaName(rs.getString("schema_name"));
                    schemaCheckData.setDb(rs.getString("db_name"));
                    schemaCheckData.setUser(rs.getString("user_name"));
                    return schemaCheckData;
                }else {
                    schemaCheckData.setDBA(true);
                    schemaCheckData.setExist(false);
                    return schemaCheckData;
                }
            }
        }catch (SQLException e){
            // Any SQLException from the dba_ attempt, for any cause, falls back to the all_ views
            // and sets DBA to false; an error here ends the call with RuntimeException.
            try(PreparedStatement ps = connection.prepareStatement(QUERY_SCHEMA_INFO_ALL)){
                ps.setString(1, schemaName);
                try (ResultSet rs = ps.executeQuery()) {
                    SchemaCheckData schemaCheckData = new SchemaCheckData();
                    if (rs.next()) {
                        schemaCheckData.setDBA(false);
                        schemaCheckData.setExist(true);
                        schemaCheckData.setSchemaName(rs.getString("schema_name"));
                        schemaCheckData.setDb(rs.getString("db_name"));
                        schemaCheckData.setUser(rs.getString("user_name"));
                        return schemaCheckData;
                    } else {
                        schemaCheckData.setDBA(false);
                        schemaCheckData.setExist(false);
                        return schemaCheckData;
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void schemaCreate(Connection connection, String schemaName) {
        // The name is double-quoted by addQuotation, so embedded quotes are doubled and the case
        // is kept.
        String querySql = SCHEMA_CREATE.concat(addQuotation(schemaName));
        try(Statement statement = connection.createStatement()){
            statement.execute(querySql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        // Runs three queries in order: the table and view list, then per-table storage counts,
        // then per-store row counts; the last two only enrich the first and are skipped when it is
        // empty.
        List<TableCommentPojo> tableList = new ArrayList<>();
        Map<String, List<TableCommentPojo>> tablesBySchema = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL_FOR_TABLES)) {
            try (ResultSet rs = ps.executeQuery()) {
                tableList = TableCommentPojo.getTableXGCommentPojo(rs);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Counts SYS_GSTORES rows per OBJ_ID; each count is matched to a table by TABLE_ID in a
        // nested loop over tables and count rows.
        try (PreparedStatement pscapacity = connection.prepareStatement(QUERY_ALL_V11INFORMATION_LIST_SQL_FOR_TABLES)) {
            try (ResultSet rscapacity = pscapacity.executeQuery()) {
                if (CollectionUtil.isNotEmpty(tableList)) {
                    List<TableCommentPojo> tableCapacityList = TableCommentPojo.getTableV11CommentPojoRows(rscapacity);
                    tableList.stream().forEach(table -> {
                        tableCapacityList.stream().forEach(tableCapacity -> {
                            if (table.getTableId().equals(tableCapacity.getTableId())) {
                                // Each store counts as 8 MiB, so 3 stores give 3 × 8 × 1024 × 1024
                                // = 25165824 bytes.
                                table.setTableCapacity(tableCapacity.getTableCapacity()*8L*1024L*1024L);
                            }
                        });
                    });
                }
            }
        } catch (Exception e) {
            // A failure whose message contains the privilege-shortage text leaves capacity at 0
            // and continues; any other failure is rethrown.
            if(!e.getMessage().contains("权限不够")){
                throw new RuntimeException(e);
            }
        }

        // Reads the row count of each SYS_STORES entry along with the table and schema that own
        // its store.
        try (PreparedStatement pscapacity = connection.prepareStatement(QUERY_ALL_V11INFOROW_LIST_SQL_FOR_TABLES)) {
            try (ResultSet rscapacity = pscapacity.executeQuery()) {
                if (CollectionUtil.isNotEmpty(tableList)) {
                    List<TableCommentPojo> tableRowCapacityList = TableCommentPojo.getTableV11ROWCommentPojoRows(rscapacity);
                    tableList.stream().forEach(table -> {
                        tableRowCapacityList.stream().forEach(tableRowCapacity -> {
                            if (table.getTableName().equals(tableRowCapacity.getTableName()) && table.getTableSchema().equals(tableRowCapacity.getTableSchema()) ) {
                                // Matched by table name and schema rather than by ID, and added to
                                // the running total, so two stores holding 100 and 50 rows give
                                // the table 150.
                                table.setTableRows(tableRowCapacity.getTableRows() + table.getTableRows());
                            }
                        });
                    });
                }
            }
        } catch (Exception e) {
            if(!e.getMessage().contains("权限不够")){
                throw new RuntimeException(e);
            }
        }
        // The final map is keyed by schema and holds both tables and views.
        tablesBySchema = tableList.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
        return tablesBySchema;
    }

    @Override
    public Map<String, TableCommentPojo> getInformationRows(Connection connection) {
        return Collections.emptyMap();
    }

    @Override
    public List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String destSchemaName, String destObjectName) {
        String queryString = QUERY_ALL_TABLE_COL_NAME;
        // Returns column names only; the schema binds first and table second, as
        // QUERY_ALL_TABLE_COL_NAME requires.
        try (PreparedStatement ps = connection.prepareStatement(queryString)) {
            ps.setString(1, destSchemaName);
            ps.setString(2, destObjectName);
            ResultSet rs = ps.executeQuery();
            return ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 4);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, String> selectSrcBasicsCoulmn(Connection connSrc, String schemaName, String objectName) throws SQLException {
        PreparedStatement statement = null;
        ResultSet res = null;
        log.info("schemaName = {}, ObjectName = {}", schemaName, objectName);
        // The query keeps only numeric-typed columns; SQLException is not wrapped here and reaches
        // the caller directly.
        try {
        statement = connSrc.prepareStatement(QUERY_ALL_BAS_TABLE_COL_NAME);
        statement.setString(1,schemaName);
        statement.setString(2,objectName);
        res = statement.executeQuery();
        Map<String, String> map = new HashMap<>();
        while (res.next()) {
            // Keys are upper-cased names mapped to the stored name; if two columns differ only in
            // case, the later row replaces the earlier one.
            map.put(res.getString("columnName").toUpperCase(),res.getString("columnName"));
        }
        return map;
        } finally {
            ConnectionUtils.close(res, statement);
        }
    }

    @Override
    public List<ConstraintPojo> getALLConstraintInfo(Connection conn, String tableSchema, String tableName) {
        // Same query and binding as getConstraintInfo, but the raw pojos are returned with no
        // auto-increment merge and no grouping into HoJobTmp.
        StringBuilder sql = new StringBuilder(QUERY_TABLE_CONSTRAINT_INFO);
        sql.append("WHERE s.SCHEMA_NAME = ? AND t.TABLE_NAME = ? ");
        try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            statement.setString(1, tableSchema);
            statement.setString(2, tableName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
           return ConstraintPojo.getConstraintPojo(resultSet, 9);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BigDecimal> selectCompareValue(String srcBasicsCoulmn, Connection connSrc, String srcSchemaName, String srcObjectName) {
        // Produces one row of MAX, AVG rounded to 2 places, and MIN for one column, with column,
        // schema and table each double-quoted.
        String ddl = new StringBuffer("select ")
                .append(" ")
                .append("MAX(")
                .append(addQuotation(srcBasicsCoulmn))
                .append("),")
                .append("ROUND(AVG(")
                .append(addQuotation(srcBasicsCoulmn))
                .append("),2), ")
                .append("MIN(")
                .append(addQuotation(srcBasicsCoulmn))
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
            while (res.next()){
                for (int i = 1 ; i <= columnCount;i++) {
                    // Each value is set to 2 decimals with half-up rounding, so a maximum of 7.125
                    // becomes 7.13; the list order is max, average, min.
                    BigDecimal value = res.getBigDecimal(i);
                    resultList.add(value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
            return resultList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // Only the statement is closed here; a failure while closing is printed and does not
            // replace the returned result.
            if(statement != null){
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
        // Returns the row count as Long for the double-quoted schema and table.
        String sql = "SELECT count(*) from " + addQuotation(srcSchemaName) + "." + addQuotation(srcObjectName);
        try(PreparedStatement statement = connSrc.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Reached only when the count query returns no row, in which case the result is null
        // rather than 0.
        return null;
    }
        /**
         * 约束与索引统计，此处返回空集合
         * @param connection 连接信息
         * @param shemaNameList 库名集合
         * @param tableNameList 表名集合
         * @return 空集合
         */
    @Override
    public List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> shemaNameList, List<String> tableNameList) {
        return Collections.emptyList();
    }

    @Override
    public UserPermission checkPermission(Connection connection, Integer type) {
        // Fills a UserPermission from the current user's system flag or, for non-system users,
        // from their ACL entries interpreted by getValue.
        UserPermission pojo = new UserPermission();
        Map<Integer, List<String>> secValueType = new HashMap<>();
        try(PreparedStatement statement = connection.prepareStatement(CHECK_PERMISSION)) {
            ResultSet resultSet = statement.executeQuery();
            Object isSys = null;
            Object userId = null;
            // If the query returned several rows, the last row's values win; with no rows both
            // stay null and the ACL branch binds a null user ID.
            while (resultSet.next()) {
                isSys = resultSet.getString("IS_SYS");
                userId = resultSet.getString("USER_ID");
            }
            // A system user gets every flag set, including trigger and event, which the ACL path
            // through getValue never sets.
            if(Objects.equals(isSys,"T")){
                pojo.setMetadata(true);
                pojo.setView(true);
                pojo.setTrigger(true);
                pojo.setExecute(true);
                pojo.setEvent(true);
                pojo.setSequence(true);
                pojo.setIndex(true);
            }else {
                try(PreparedStatement statement1 = connection.prepareStatement(CHECK_PERMISSION_BY_USERID)) {
                    statement1.setObject(1,userId);
                    ResultSet resultSet1 = statement1.executeQuery();
                    while (resultSet1.next()) {
                        int  authority = resultSet1.getInt("AUTHORITY");
                        int object_type = resultSet1.getInt("OBJECT_TYPE");
                        List<String> secValue = getSecValue(authority);
                        BaseEnum.XgUserPermissionType enumByName = BaseEnum.XgUserPermissionType.getEnumByName(object_type);
                        // Entries are keyed by the permission-type code, so a later ACL row of the
                        // same object type replaces the earlier row's bit list.
                        secValueType.put(enumByName.getCode(),secValue);
                    }
                    getValue(secValueType, pojo, type);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return pojo;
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
        String ddl = null;
        // 11 picks table DDL, 12 view, 13 sequence, 15 procedure and 16 trigger; any other value
        // falls back to table DDL.
        switch (type) {
            case 11:
                ddl = QUERY_TABLE_SQL;
                break;
            case 12:
                ddl = QUERY_VIEW_SQL;
                break;
            case 13:
                ddl = QUERY_SEQUENCE;
                break;
            case 15:
                ddl = QUERY_PRO_SQL;
                break;
            case 16:
                ddl = QUERY_TRIG_SQL;
                break;
            default:
                ddl = QUERY_TABLE_SQL;
                break;
        }
        try (PreparedStatement statement = conn.prepareStatement(ddl)) {
            // Object name binds first and schema second; every selectable query was written with
            // that parameter order, e.g. GET_DDL('TABLE', name, schema).
            statement.setString(1, srcObjectName);
            statement.setString(2, srcSchemaName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // Sequences have no stored DEFINE, so their DDL is built by SequencePojo from the
            // attribute columns.
            if (type.equals(13)) {
                SequencePojo sequencePojo = SequencePojo.getSequencePojo(resultSet, 4);
                return sequencePojo.getDDl();
            }
            // Other types read DEFINE from the first row, and an empty string is returned when no
            // object matched.
            return resultSet.next() ? resultSet.getString("DEFINE") : "";
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Map<String, Object>> selectValue(Connection conn, String sql, Integer type) {
        // Runs arbitrary SQL and returns up to all rows as ordered maps, with large binary and
        // text columns replaced by placeholders.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            List<Map<String, Object>> list = new ArrayList<>();
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // With type 1 the query is executed only for its side effects or errors, and an empty
            // list is returned without reading rows.
            if (type == 1) return list;
            ResultSetMetaData md = resultSet.getMetaData();
            int count = md.getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>(count);
                for (int i = 1; i <= count; i++) {
                    // Keys use the lower-cased column label, so aliases take effect and two labels
                    // differing only in case overwrite each other within a row.
                    String colName = md.getColumnLabel(i).toLowerCase();
                    Object value = null;
                    // Listed binary and long-text types are replaced by a placeholder naming the
                    // type, so their content is never read; every other type goes through
                    // getObject.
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
                        case "CLOB":
                            value = "CLOB Data";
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

    @Override
    public Integer getSqlExecuteRow(Connection conn, String sql) {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // Returns the first column of the first row as int, or 0 when the query yields no row.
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

    private List<String> getSecValue(int num){
        List<String> listResult = new ArrayList<>();
        // Turns each set bit of the mask into a hex power of two, lowest bit first; for 5 (binary
        // 101) the result is ["0x1", "0x4"].
        String binary = Integer.toBinaryString(num);
        // 遍历二进制字符串中的 1
        IntStream.range(0, binary.length())
                .filter(i -> binary.charAt(binary.length() - 1 - i) == '1')
                .forEach(i -> {
                    // 将 2 的幂次转换为 0x 格式的十六进制
                    String paddedBinary = "1" + new String(new char[i]).replace("\0", "0");
                    // The string is "1" followed by i zeros, i.e. 2 to the power i, so i = 3 gives
                    // 1000, which is 8 and becomes "0x8"; for a negative mask bit 31 is set and
                    // parseInt throws NumberFormatException on 2 to the power 31.
                    int decimal = Integer.parseInt(paddedBinary, 2);
                    String hex = Integer.toHexString(decimal).toUpperCase();
                    listResult.add("0x" + hex);
                });
        return listResult;
    }

    /**
     * 验证权限
     * @param data
     * @param pojo
     * @param type
     */
    private void getValue(Map<Integer, List<String>> data , UserPermission pojo,Integer type){
        // With type 1, metadata is granted outright and view, execute, sequence and index are
        // granted when their category key appears at all, whatever its bits are.
        if(type==1){
            pojo.setMetadata(true);
            for (Map.Entry<Integer, List<String>> entry : data.entrySet()) {
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.VIEW.getCode())){
                        pojo.setView(true);
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.FUNTION.getCode())){
                    pojo.setExecute(true);
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.SEQUENCE.getCode())){
                    pojo.setSequence(true);
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.INDEX.getCode())){
                    pojo.setIndex(true);
                }
            }
        }else {
            // Otherwise each flag needs an ACL_CRE_ANY bit within its own category key; key 5
            // controls metadata, and trigger and event are never set on this path.
            for (Map.Entry<Integer, List<String>> entry : data.entrySet()) {
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.TABLE.getCode())) {
                    for (String s : entry.getValue()) {
                        BaseEnum.XgUserPermission enumByName = BaseEnum.XgUserPermission.getEnumByName(s);
                        if (enumByName.getName().equals("ACL_CRE_ANY")) {
                            pojo.setMetadata(true);
                        }

                    }
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.VIEW.getCode())){
                    for (String s : entry.getValue()) {
                        BaseEnum.XgUserPermission enumByName = BaseEnum.XgUserPermission.getEnumByName(s);
                        if (enumByName.getName().equals("ACL_CRE_ANY")) {
                            pojo.setView(true);
                        }
                    }
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.FUNTION.getCode())){
                    for (String s : entry.getValue()) {
                        BaseEnum.XgUserPermission enumByName = BaseEnum.XgUserPermission.getEnumByName(s);
                        if (enumByName.getName().equals("ACL_CRE_ANY")) {
                            pojo.setExecute(true);
                        }
                    }
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.SEQUENCE.getCode())){
                    for (String s : entry.getValue()) {
                        BaseEnum.XgUserPermission enumByName = BaseEnum.XgUserPermission.getEnumByName(s);
                        if (enumByName.getName().equals("ACL_CRE_ANY")) {
                            pojo.setSequence(true);
                        }
                    }
                }
                if (entry.getKey().equals(BaseEnum.XgUserPermissionType.INDEX.getCode())){
                    for (String s : entry.getValue()) {
                        BaseEnum.XgUserPermission enumByName = BaseEnum.XgUserPermission.getEnumByName(s);
                        if (enumByName.getName().equals("ACL_CRE_ANY")) {
                            pojo.setIndex(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<String> getSchemaNames(Connection connection)  {
        // Returns every schema name visible through ALL_SCHEMAS in result-set order, with a
        // 30-second query timeout.
        List<String> schemaNames = new ArrayList<>();
        String query = "SELECT SCHEMA_NAME FROM ALL_SCHEMAS";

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
