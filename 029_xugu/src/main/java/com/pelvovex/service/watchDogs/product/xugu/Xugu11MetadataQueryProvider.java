/*
 * Reads Xugu system catalogs over a JDBC connection that the caller supplies, and turns the rows
 * into metadata objects. These cover constraint and index DDL jobs, object DDL text, per-schema
 * table listings with capacity and row counts, users, role memberships and resolved privileges.
 * Most constraint and index methods take a static query text, append a WHERE clause built from the
 * requested names, and run it with a 30-second timeout; the rows then go to pojo factories and
 * DatabaseDataUtils. The privilege path has two steps: queryRawPrivileges reads grant rows from
 * SYS_ACLS, and queryObjectInfos sorts object ids by sign and low bits and looks each group up in
 * the schema, user, object or column catalogs. No state is kept between calls, and the connection
 * stays open; statements are closed per call.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.metadata.IndexMeta;
import com.pelvovex.parser.ObjectParsing;
import com.pelvovex.parser.Parsing;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.util.ConnectionUtils;
import com.pelvovex.service.watchDogs.common.util.HashUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.model.ColumnInfo;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.utils.DatabaseDataUtils;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonMetadataQueryProvider;
import com.pelvovex.service.watchDogs.service.horse.core.PermissionResolver;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides catalog queries of XuguCommonMetadataQueryProvider and adds privilege lookup helpers.
 * The only fields are static, and every method takes the connection as an argument, so one
 * instance can serve many connections.
 */
public class Xugu11MetadataQueryProvider extends XuguCommonMetadataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Xugu11MetadataQueryProvider.class);

    /**
     * Selects every constraint with its single-letter type and action codes expanded to SQL
     * keywords by CASE; for example CONS_TYPE 'F' becomes FOREIGN KEY and DELETE_ACTION 'c'
     * becomes CASCADE. The extra column is 1 when the owning table has any IS_SERIAL=1 column and
     * null otherwise. The referenced table and schema come from a grouped subquery joined on
     * REF_TABLE_ID. The text ends with a space and no WHERE, so callers append their own filter.
     */
    private static final String QUERY_TABLE_CONSTRAINT_INFO =
                          "SELECT s.SCHEMA_NAME AS schemaName,"
                        + "t.TABLE_NAME AS tableName,"
                        + "c.CONS_NAME AS constraintName,"
                        + "tem.TABLE_NAME AS referencedTableName,"
                        + "tem.SCHEMA_NAME AS referencedTableSchema,"
                        + "CASE c.CONS_TYPE WHEN 'P' THEN 'PRIMARY KEY' WHEN 'U' THEN 'UNIQUE' WHEN 'C' THEN 'CHECK' WHEN 'F' THEN 'FOREIGN KEY'  ELSE c.CONS_TYPE END AS constraintType,"
                        + "CASE c.UPDATE_ACTION WHEN 'c' THEN 'CASCADE' WHEN 'u' THEN 'SET NULL' WHEN 'n' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'd' THEN 'SET DEFAULT' ELSE c.UPDATE_ACTION END AS updateRule,"
                        + "CASE c.DELETE_ACTION WHEN 'c' THEN 'CASCADE' WHEN 'u' THEN 'SET NULL' WHEN 'n' THEN 'NO ACTION' WHEN 'r' THEN 'RESTRICT' WHEN 'd' THEN 'SET DEFAULT' ELSE c.DELETE_ACTION END AS deleteRule,"
                        + "c.DEFINE,"
                        + "(SELECT au.IS_SERIAL FROM ALL_COLUMNS au WHERE au.TABLE_ID=t.TABLE_ID AND au.IS_SERIAL=1 GROUP BY au.TABLE_ID,au.IS_SERIAL) AS extra "
                        + "FROM ALL_CONSTRAINTS c "
                        + "LEFT JOIN ALL_TABLES t ON c.TABLE_ID = t.TABLE_ID "
                        + "LEFT JOIN ALL_SCHEMAS s ON S.SCHEMA_ID = t.SCHEMA_ID "
                        + "LEFT JOIN (SELECT ret.TABLE_ID,ret.TABLE_NAME,res.SCHEMA_NAME FROM ALL_COLUMNS ac "
                        + "LEFT JOIN ALL_TABLES ret ON ac.TABLE_ID=ret.TABLE_ID LEFT JOIN ALL_SCHEMAS res ON res.SCHEMA_ID = ret.SCHEMA_ID "
                        + "GROUP BY ret.TABLE_ID,ret.TABLE_NAME,res.SCHEMA_NAME)tem ON c.REF_TABLE_ID=tem.TABLE_ID ";


    /**
     * Joins serial columns to their sequence through SERIAL_ID, giving the current value as
     * autoIncrement and the step as stepValue. It has no WHERE; getAutoList appends IS_SERIAL=1
     * and the schema/table filter.
     */
    private static final String QUERY_AUTO_INFO=
            "SELECT t.TABLE_NAME AS tableName,"
            +"sc.SCHEMA_NAME as schemaName,"
            +"c.COL_NAME AS columnName,"
            + "C.TYPE_NAME as dataType,"
            +"s.CURR_VAL as autoIncrement,"
            +"s.STEP_VAL AS stepValue "
            + "FROM ALL_COLUMNS c "
            +"LEFT JOIN ALL_SEQUENCES s ON c.SERIAL_ID = s.SEQ_ID "
            + "LEFT JOIN ALL_TABLES t ON c.TABLE_ID = t.TABLE_ID "
            +"LEFT JOIN ALL_SCHEMAS sc ON t.SCHEMA_ID = sc.SCHEMA_ID ";

    /**
     * Reads the attributes of one sequence. Parameter 1 is the sequence name and parameter 2 the
     * schema name, which matches selectSrcDDL binding the object name first.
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
        /**
         * Asks DBMS_METADATA.GET_DDL for a table's DDL and casts the raw value to VARCHAR2. The
         * first placeholder is the object name and the second the schema, and the result is read
         * back through the DEFINE alias like the other DDL queries.
         */
        private static final String QUERY_TABLE_SQL="SELECT UTL_RAW.CAST_TO_VARCHAR2(\n" +
            "            DBMS_METADATA.GET_DDL('TABLE',?, ?)\n" +
            "       ) AS DEFINE\n" +
            "    FROM dual;";

    /**
     * Reads a view definition; parameter 1 is the view name and parameter 2 the schema name.
     */
    private static final String QUERY_VIEW_SQL="SELECT av.DEFINE FROM ALL_VIEWS av LEFT JOIN  ALL_SCHEMAS a ON av.SCHEMA_ID=a.SCHEMA_ID\n" +
            "WHERE av.VIEW_NAME=?  AND a.SCHEMA_NAME=?";
    /**
     * Reads a procedure definition, with the procedure name first and the schema name second.
     */
    private static final String QUERY_PRO_SQL = "SELECT ap.DEFINE FROM ALL_PROCEDURES ap LEFT JOIN  ALL_SCHEMAS a ON ap.SCHEMA_ID=a.SCHEMA_ID\n" +
            "WHERE ap.PROC_NAME=?AND  a.SCHEMA_NAME=?" ;

    /**
     * Reads a trigger definition, with the trigger name first and the schema name second.
     */
    private static final String QUERY_TRIG_SQL = "SELECT att.DEFINE from ALL_TRIGGERS att LEFT JOIN  ALL_SCHEMAS a ON att.SCHEMA_ID=a.SCHEMA_ID\n" +
            "WHERE  att.TRIG_NAME=? AND  a.SCHEMA_NAME=?";

    /**
     * Lists every table and view with its schema and comment. Views get TABLE_ID 0, and both
     * branches start with zero rows and zero capacity, which getInformation fills in later from
     * the store catalogs. UNION drops rows that are identical in every column.
     */
    private static final String QUERY_ALL_INFORMATION_LIST_SQL_FOR_TABLES="SELECT s.SCHEMA_NAME AS TABLE_SCHEMA,\n" +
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
     * Counts SYS_GSTORES entries per object id, limited to ids found in sys_tables. getInformation
     * scales this count into a capacity value.
     */
    private static final String QUERY_ALL_V11INFORMATION_LIST_SQL_FOR_TABLES ="SELECT count(*) AS parti_cnt, gs.OBJ_ID AS TABLE_ID FROM SYS_GSTORES gs\n" +
            "WHERE gs.OBJ_ID IN  (SELECT t.TABLE_ID FROM sys_tables t JOIN sys_schemas s ON\n" +
            "t.schema_id = s.schema_id) \n" +
            "GROUP BY gs.OBJ_ID";

    /**
     * Returns one row per SYS_STORES entry with its ROW_NUM, tagged with the owning table's name
     * and schema through GSTO_NO and OBJ_ID. A table spread over several stores appears once per
     * store, which is why getInformation adds these rows up.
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
     * Selects index rows and turns INDEX_TYPE codes 0 to 4 into names by CASE; any other code
     * becomes an empty string. Partition and subpartition settings come along.
     * assembleIndexBySchemaList builds the same select text itself before appending its filter.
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
            "\ti.SUBPARTI_KEY AS SUBPARTI_KEY" +
            "\nFROM\n\tALL_INDEXES i\n" +
            "LEFT JOIN ALL_TABLES t ON\n" +
            "\tt.TABLE_ID = i.TABLE_ID\n" +
            "LEFT JOIN ALL_SCHEMAS s ON\n" +
            "\ts.SCHEMA_ID = t.SCHEMA_ID ";

    /**
     * Selects raw ACL rows for one grantee in one database; parameter 1 is the grantee id and
     * parameter 2 the database id.
     */
    private static final String QUERY_RAW_PRIVILEGES =
            "SELECT a.AUTHORITY, a.OBJECT_TYPE, a.OBJECT_ID " +
                    "                                 FROM SYS_ACLS a " +
                    "                                 WHERE a.GRANTEE_ID = ? " +
                    "                                   AND a.DB_ID = ? ";

    /**
     * Hands the factory provider to the common superclass; this class declares no instance fields
     * of its own.
     */
    public Xugu11MetadataQueryProvider(Xugu11FactoryProvider factoryProvider) {
        super(factoryProvider);
    }


    /**
     * Returns one HoJobTmp per constraint of the named tables, or an empty list when none match.
     * Names are inlined as quoted literals with embedded quotes doubled, so O'Neil becomes
     * 'O''Neil'. A stored name matches if it equals an input value as written, or if its UPPER
     * form does, so input ORDERS also finds a table stored as orders. If any row has extra set,
     * the serial columns of the same tables are fetched and merged in before grouping. A
     * SQLException is rethrown as RuntimeException.
     */
    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> pojoTmpList = new ArrayList<>();
        List<ConstraintPojo> constraintList = new ArrayList<>();
        String queryTableSchema =shemaNameList.stream().map(s -> "'"+String.valueOf(s).replace("'", "''")+"'").collect(Collectors.joining(","));
        String queryTableName=tableNameList.stream().map(s->"'"+String.valueOf(s).replace("'", "''")+"'").collect(Collectors.joining(","));
        String sql = QUERY_TABLE_CONSTRAINT_INFO + "WHERE (s.SCHEMA_NAME IN(" + queryTableSchema +
                ") OR (UPPER(s.SCHEMA_NAME) IN (" + queryTableSchema + "))) AND EXISTS (" +
                "  SELECT 1 " +
                "FROM ALL_TABLES t1 " +
                "WHERE t1.TABLE_ID = t.TABLE_ID and (t1.TABLE_NAME IN("
                + queryTableName + ") or (UPPER(t1.TABLE_NAME) IN ("+queryTableName+"))))";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            // The factory reads the rows while the statement is still open, with the literal 9 as
            // its second argument; the try block closes the statement right after.
            constraintList = ConstraintPojo.getConstraintPojo(resultSet, 9);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // No matching constraint returns the immutable empty list rather than pojoTmpList.
        if (CollectionUtil.isEmpty(constraintList)){
            return Collections.emptyList();
        }
        // The serial-column query runs only when at least one constraint row belongs to a table
        // that has a serial column.
        Optional<ConstraintPojo> first = constraintList.stream().filter(ConstraintPojo::getExtra).findFirst();
        if (first.isPresent()){
            List<ConstraintPojo> autoList = getAutoList(conn, shemaNameList, tableNameList);
            // updateConstraintInfo changes the ConstraintPojo objects held in constraintList in
            // place, and that list is what the grouping below reads.
            updateConstraintInfo(autoList,constraintList);
        }
        // processGroupedData gets schema, table and constraint name as key functions. Per group,
        // the job type comes from the first row's constraintType text and the DDL from all rows of
        // the group. Results are appended to pojoTmpList.
        DatabaseDataUtils.processGroupedData(constraintList,
                ConstraintPojo::getSchemaName,
                ConstraintPojo::getTableName,
                ConstraintPojo::getConstraintName,
                pojos -> BaseEnum.JobTmpType.getCodeByNickName(pojos.get(0).getConstraintType()),
                pojos -> DatabaseDataUtils.getDDLByConstraintInfo(pojos, pojos.get(0).getSchemaName(), pojos.get(0).getTableName()),
                pojoTmpList);
        return pojoTmpList;
    }

    /**
     * Reads every SYS_ACLS row granted to one user or role id in one database. Each AUTHORITY,
     * OBJECT_TYPE and OBJECT_ID triple is converted with PermissionResolver.resolve, in the order
     * the rows arrive. An empty list means no grant rows; a SQLException becomes a
     * RuntimeException whose message carries the driver's text.
     */
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        List<ResolvedPermission> resolvedPermissions = new ArrayList<>();
        String sql = "SELECT a.AUTHORITY, a.OBJECT_TYPE, a.OBJECT_ID " +
                "                                 FROM SYS_ACLS a " +
                "                                 WHERE a.GRANTEE_ID = ? " +
                "                                   AND a.DB_ID = ? ";
        try (PreparedStatement statement = connection.prepareStatement(sql);) {
            statement.setInt(1, userOrRoleId);
            statement.setInt(2, dbId);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                long authority = resultSet.getLong("AUTHORITY");
                int objectType = resultSet.getInt("OBJECT_TYPE");
                int objectId = resultSet.getInt("OBJECT_ID");
                ResolvedPermission resolvedPermission = PermissionResolver.resolve(authority, objectType, objectId);
                resolvedPermissions.add(resolvedPermission);
            }
            return resolvedPermissions;
        } catch (SQLException e) {
            throw new RuntimeException("查询原始权限失败: " + e.getMessage(), e);
        }
    }

    /**
     * 查询对象详细信息
     *
     * @param connection 数据库连接
     * @param objectIds  对象ID列表
     * @param dbId       数据库ID
     * @return 对象信息映射
     */
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {

        // Null or empty input returns an immutable empty map. Otherwise the result holds an entry
        // only for ids that a catalog lookup resolved; ids found nowhere are simply absent.
        if (objectIds == null || objectIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Integer> tableObjectIds = new ArrayList<>();
        List<Integer> columnObjectIds = new ArrayList<>();
        List<Integer> schemaObjectIds = new ArrayList<>(); // 存储模式对象ID
        List<Integer> userObjectIds = new ArrayList<>(); // 存储用户对象ID
        // Sorts each id by sign and low bits. For example, -7 goes to both the schema and the user
        // list as 7, and 0 is dropped. 5121 has low 10 bits 1 and goes to the table list, and to
        // the column list only if no object has that id, while 5120 has low 10 bits 0 and goes to
        // the column list.
        for (Integer objId : objectIds) {
            if (objId < 0) {
                // 负数ID：模式或用户，去掉符号后存储
                int absId = Math.abs(objId);
                schemaObjectIds.add(absId); // 可能是模式
                userObjectIds.add(absId);   // 也可能是用户
            } else if (objId == 0) {
                // ID为0时跳过
                continue;
            } else {
                // 0x3FF = 1023 = 二进制的最后10位都是1
                if ((objId & 0x3FF) != 0) {
                    // 最后10位不为0，作为表对象
                    tableObjectIds.add(objId);
                } else {
                    // 否则作为列对象
                    columnObjectIds.add(objId);
                }
            }
        }

        // All lookups fill one map. Schema and user entries use the negative id as key and table
        // and column entries the positive id, so the two groups cannot overwrite each other.
        Map<Integer, ObjectInfo> result = new HashMap<>();
        // 先查询已知的模式信息
        if (!schemaObjectIds.isEmpty()) {
            Map<Integer, ObjectInfo> schemaInfos = querySchemaInfos(connection, schemaObjectIds, dbId);
            result.putAll(schemaInfos);
        }

        // 检查哪些负数ID还没有被识别为模式，需要作为用户查询
        Set<Integer> missingIds = new HashSet<>();
        // Schemas are looked up first, so a negative id naming a schema is not also looked up as a
        // user. For -7, querySchemaInfos stores key -7 when schema 7 exists; only otherwise is 7
        // passed to queryUserInfos. If the schema query fails it returns what it has read so far,
        // and the unresolved negative ids are then tried as users.
        for (Integer objId : objectIds) {
            if (objId < 0 && !result.containsKey(objId)) {
                missingIds.add(Math.abs(objId));
            }
        }

        // 查询用户信息
        if (!missingIds.isEmpty()) {
            // missingIds is a set, so a negative id repeated in the input is queried only once.
            Map<Integer, ObjectInfo> userInfos = queryUserInfos(connection, new ArrayList<>(missingIds), dbId);
            result.putAll(userInfos);
        }

        // 查询表对象信息
        if (!tableObjectIds.isEmpty()) {
            // Unlike the schema and user lookups, the table and column lookups rethrow
            // SQLException as RuntimeException.
            Map<Integer, ObjectInfo> tableInfos = queryTableObjectInfos(connection, tableObjectIds, dbId);
            result.putAll(tableInfos);
            // An id that names no object is a column other than the first (table id << 10 | index).
            tableObjectIds.stream().filter(id -> !tableInfos.containsKey(id)).forEach(columnObjectIds::add);
        }

        // 查询列对象信息
        if (!columnObjectIds.isEmpty()) {
            Map<Integer, ObjectInfo> columnInfos = queryColumnObjectInfos(connection, columnObjectIds, dbId);
            result.putAll(columnInfos);
        }

        return result;

    }

    /**
     * 查询模式对象信息
     */
    private Map<Integer, ObjectInfo> querySchemaInfos(Connection connection, List<Integer> schemaIds, int dbId) {
        // Looks up positive schema ids in SYS_SCHEMAS for one database. Each entry gets object
        // type 4, schema id 0 and an empty schema name, and is keyed by the negated id. A
        // SQLException is logged as a warning and the entries read before it are returned.
        Map<Integer, ObjectInfo> result = new HashMap<>();

        if (schemaIds.isEmpty()) {
            return result;
        }

        String schemaSql = buildSchemaQuerySql(schemaIds);
        // Placeholders 1..n take the ids in list order and n+1 takes dbId, matching the IN list
        // followed by DB_ID = ? from buildSchemaQuerySql. For ids [3, 9] the bound values are 3,
        // 9, dbId.
        try (PreparedStatement stmt = connection.prepareStatement(schemaSql)) {
            // 设置参数
            for (int i = 0; i < schemaIds.size(); i++) {
                stmt.setInt(i + 1, schemaIds.get(i));
            }
            stmt.setInt(schemaIds.size() + 1, dbId);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                int schemaId = rs.getInt("SCHEMA_ID");
                String schemaName = rs.getString("SCHEMA_NAME");
                // 创建负数ID
                ObjectInfo schemaInfo = new ObjectInfo(
                        -schemaId,  // 负数
                        schemaName,
                        4,  // OBJ_TYPE = 4 表示模式
                        0,  // 模式本身的schemaId为0
                        "",  // 模式本身没有所属模式
                        rs.getBoolean("IS_SYS")
                );
                // The negated key lets queryObjectInfos find the entry by the negative id it
                // received.
                result.put(-schemaId, schemaInfo);
                System.out.println("DEBUG: 查询到模式信息: ID=" + (-schemaId) + ", 名称=" + schemaName);
            }

        } catch (SQLException e) {
            log.warn("查询模式信息失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 查询用户对象信息
     */
    private Map<Integer, ObjectInfo> queryUserInfos(Connection connection, List<Integer> userIds, int dbId) {
        // Works like the schema lookup, but against SYS_USERS with IS_ROLE = FALSE, so role ids
        // produce no entry. Entries get object type 16 and are keyed by the negated user id. A SQL
        // error is logged and the rows already read are kept.
        Map<Integer, ObjectInfo> result = new HashMap<>();

        if (userIds.isEmpty()) {
            return result;
        }

        String userSql = buildUserQuerySql(userIds);
        try (PreparedStatement stmt = connection.prepareStatement(userSql)) {
            // 设置参数
            for (int i = 0; i < userIds.size(); i++) {
                stmt.setInt(i + 1, userIds.get(i));
            }
            stmt.setInt(userIds.size() + 1, dbId);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                int userId = rs.getInt("USER_ID");
                String userName = rs.getString("USER_NAME");
                // 创建负数ID
                ObjectInfo userInfo = new ObjectInfo(
                        -userId,  // 负数
                        userName,
                        16,  // OBJ_TYPE = 16 表示用户/角色
                        0,   // 用户本身的schemaId为0
                        "",  // 用户本身没有所属模式
                        rs.getBoolean("IS_SYS")
                );
                // A negative key matches the form of id that queryObjectInfos checks.
                result.put(-userId, userInfo);
                System.out.println("DEBUG: 查询到用户信息: ID=" + (-userId) + ", 名称=" + userName);
            }

        } catch (SQLException e) {
            log.warn("查询用户信息失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 构建模式查询SQL
     */
    private String buildSchemaQuerySql(List<Integer> schemaIds) {
        // Emits one '?' per id, so three ids give IN (?,?,?); the ids are bound later and never
        // inlined into the text.
        String placeholders = schemaIds.stream().map(id -> "?").collect(Collectors.joining(","));

        return "SELECT s.SCHEMA_ID, s.SCHEMA_NAME, s.IS_SYS " +
                "FROM SYS_SCHEMAS s " +
                "WHERE s.SCHEMA_ID IN (" + placeholders + ") " +
                "  AND s.DB_ID = ?";
    }

    /**
     * 构建用户查询SQL
     */
    private String buildUserQuerySql(List<Integer> userIds) {
        // Uses the same placeholder scheme as the schema query, with the trailing DB_ID = ? as
        // parameter n+1.
        String placeholders = userIds.stream().map(id -> "?").collect(Collectors.joining(","));

        return "SELECT u.USER_ID, u.USER_NAME, u.IS_SYS " +
                "FROM SYS_USERS u " +
                "WHERE u.USER_ID IN (" + placeholders + ") " +
                "  AND u.DB_ID = ? " +
                "  AND u.IS_ROLE = FALSE";
    }

    /**
     * 查询表对象信息
     */
    private Map<Integer, ObjectInfo> queryTableObjectInfos(Connection connection, List<Integer> tableObjectIds, int dbId) {
        // Looks up positive ids in SYS_OBJECTS through buildObjectQuerySql and keys each entry by
        // the OBJECT_ID returned. Ids that are dropped, belong to system objects or sit in another
        // database get no entry.
        Map<Integer, ObjectInfo> result = new HashMap<>();
        if (!tableObjectIds.isEmpty()) {
            String tableSql = buildObjectQuerySql(tableObjectIds);
            try (PreparedStatement stmt = connection.prepareStatement(tableSql)) {
                // 设置参数
                for (int i = 0; i < tableObjectIds.size(); i++) {
                    stmt.setInt(i + 1, tableObjectIds.get(i));
                }
                stmt.setInt(tableObjectIds.size() + 1, dbId);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    ObjectInfo objInfo = new ObjectInfo(
                            rs.getInt("OBJECT_ID"),
                            rs.getString("OBJ_NAME"),
                            rs.getInt("OBJ_TYPE"),
                            rs.getInt("SCHEMA_ID"),
                            rs.getString("SCHEMA_NAME"),
                            rs.getBoolean("IS_SYS")
                    );
                    result.put(objInfo.getObjectId(), objInfo);
                }
            } catch (SQLException e) {
                throw new RuntimeException("查询表对象信息失败", e);
            }
        }
        return result;
    }

    /**
     * 查询列对象信息
     * 列对象ID是通过表ID<<10|列索引计算的复合值
     */
    private Map<Integer, ObjectInfo> queryColumnObjectInfos(Connection connection, List<Integer> columnObjectIds, int dbId) {
        // Resolves column ids in three steps: split each id into a table id (the bits above the
        // low 10) and a column index (the low 10 bits), fetch those tables from SYS_OBJECTS in one
        // query, then read each column name. For 5120, tableId is 5120 >> 10 = 5 and columnIndex
        // is 5120 & 0x3FF = 0. A column whose table is not returned gets no entry, and a failing
        // table query is rethrown as RuntimeException.
        Map<Integer, ObjectInfo> result = new HashMap<>();
        if (!columnObjectIds.isEmpty()) {
            // 先提取每个列ID对应的表ID，然后查询表信息，最后查询列名

            // 第一步：提取所有关联的表ID
            Set<Integer> tableIdsFromColumns = new HashSet<>();
            Map<Integer, Integer> columnObjToTableId = new HashMap<>();  // 列对象ID -> 表ID
            Map<Integer, Integer> columnObjToColumnIndex = new HashMap<>();  // 列对象ID -> 列索引

            // Equal table ids collapse in the set, so several columns of one table need only one
            // table lookup.
            for (Integer columnObjId : columnObjectIds) {
                int tableId = columnObjId >> 10;  // 右移10位得到表ID
                int columnIndex = columnObjId & 0x3FF;  // 与0x3FF相与得到列索引（低10位）
                tableIdsFromColumns.add(tableId);
                columnObjToTableId.put(columnObjId, tableId);
                columnObjToColumnIndex.put(columnObjId, columnIndex);
            }

            // 第二步：批量查询这些表的信息
            List<Integer> tableIdList = new ArrayList<>(tableIdsFromColumns);
            if (!tableIdList.isEmpty()) {
                String tableSqlForColumns = buildObjectQuerySql(tableIdList);
                Map<Integer, ObjectInfo> tableInfos = new HashMap<>();

                try (PreparedStatement stmt = connection.prepareStatement(tableSqlForColumns)) {
                    for (int i = 0; i < tableIdList.size(); i++) {
                        stmt.setInt(i + 1, tableIdList.get(i));
                    }
                    stmt.setInt(tableIdList.size() + 1, dbId);
                    ResultSet rs = stmt.executeQuery();

                    while (rs.next()) {
                        ObjectInfo tableInfo = new ObjectInfo(
                                rs.getInt("OBJECT_ID"),
                                rs.getString("OBJ_NAME"),
                                rs.getInt("OBJ_TYPE"),
                                rs.getInt("SCHEMA_ID"),
                                rs.getString("SCHEMA_NAME"),
                                rs.getBoolean("IS_SYS")
                        );
                        tableInfos.put(tableInfo.getObjectId(), tableInfo);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("查询列权限关联表信息失败", e);
                }

                // 第三步：为每个列创建ObjectInfo
                for (Integer columnObjId : columnObjectIds) {
                    int tableId = columnObjToTableId.get(columnObjId);
                    int columnIndex = columnObjToColumnIndex.get(columnObjId);

                    ObjectInfo tableInfo = tableInfos.get(tableId);
                    if (tableInfo != null) {
                        // 查询实际列名
                        String columnName = "";

                        // Object type 5 sends the name lookup to SYS_COLUMNS; any other type looks
                        // in ALL_VIEW_COLUMNS by view id.
                        if (tableInfo.getObjType() == 5) {
                            columnName = queryColumnName(connection, dbId, tableId, columnIndex);
                        } else {
                            columnName = queryColumnNameView(connection, dbId, tableId, columnIndex);
                        }

                        // Both name helpers return COLUMN_<index> when there is no row or the
                        // query fails. columnName is null only when the stored COL_NAME itself is
                        // null.
                        if (columnName != null) {
                            // The entry keeps the original column id as both key and object id,
                            // takes the table name as object name, and carries the column's
                            // position and name in the embedded ColumnInfo.
                            ColumnInfo columnInfo = new ColumnInfo(
                                    tableId,
                                    columnIndex,
                                    columnName,
                                    tableInfo.getObjectName(),
                                    tableInfo.getSchemaName()
                            );

                            // 创建列对象的ObjectInfo，但objectId保持原始列ID
                            // 同时嵌入ColumnInfo
                            ObjectInfo columnObjInfo = new ObjectInfo(
                                    columnObjId,  // 保持原始列ID
                                    tableInfo.getObjectName(),  // 对象名称使用表名
                                    5,  // OBJ_TYPE = 5 表示列
                                    tableInfo.getSchemaId(),
                                    tableInfo.getSchemaName(),
                                    tableInfo.isSystem(),
                                    columnInfo  // 嵌入列信息
                            );
                            result.put(columnObjId, columnObjInfo);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns every non-system user and role of one database from SYS_USERS, with account fields
     * such as lock, expiry and quotas. IS_ROLE tells a role from a user. The list is empty when
     * there are none, and a SQLException is rethrown unchecked.
     */
    @Override
    public List<SysUsers> getUserAndRole(Connection connection,int dbId) {
        List<SysUsers> list = new ArrayList<SysUsers>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM SYS_USERS WHERE DB_ID = ? AND IS_SYS = false;");){
            ps.setInt(1,dbId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()){
                SysUsers sysUsers = new SysUsers();
                sysUsers.setDbId(rs.getInt("DB_ID"));
                sysUsers.setUserId(rs.getInt("USER_ID"));
                sysUsers.setUserName(rs.getString("USER_NAME"));
                sysUsers.setRole(rs.getBoolean("IS_ROLE"));
                sysUsers.setUntilTime(rs.getDate("UNTIL_TIME"));
                sysUsers.setLocked(rs.getBoolean("LOCKED"));
                sysUsers.setExpired(rs.getBoolean("EXPIRED"));
                sysUsers.setAlias(rs.getString("ALIAS"));
                sysUsers.setCursorQuota(rs.getInt("CURSOR_QUOTA"));
                sysUsers.setSessionQuota(rs.getInt("SESSION_QUOTA"));
                list.add(sysUsers);
            }
            return list;
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建对象查询SQL
     */
    private String buildObjectQuerySql(List<Integer> ids) {
        // Builds the SYS_OBJECTS lookup for n ids: parameters 1..n are the ids and n+1 is the
        // database id. Only objects that are neither dropped nor system objects are returned. The
        // schema name comes from a LEFT JOIN on both schema id and database id, so a missing
        // schema row yields a null SCHEMA_NAME instead of dropping the object.
        String placeholders = ids.stream().map(id -> "?").collect(Collectors.joining(","));
        return "SELECT o.OBJ_ID AS OBJECT_ID,\n" +
                "       o.OBJ_NAME,\n" +
                "       o.OBJ_TYPE,\n" +
                "       o.SCHEMA_ID,\n" +
                "       s.SCHEMA_NAME,\n" +
                "       o.IS_SYS\n" +
                "FROM SYS_OBJECTS o\n" +
                "LEFT JOIN SYS_SCHEMAS s ON o.SCHEMA_ID = s.SCHEMA_ID AND o.DB_ID = s.DB_ID\n" +
                "WHERE o.OBJ_ID IN (" + placeholders + ")\n" +
                "  AND o.DB_ID = ?\n" +
                "  AND o.DROPED = FALSE\n" +
                "  AND o.IS_SYS = FALSE";
    }

    /**
     * 查询列名
     */
    private String queryColumnName(Connection connection, int dbId, int tableId, int columnIndex) {
        // Returns the name of column number columnIndex of one table in one database. When no row
        // matches or the query fails it returns COLUMN_<index>, so index 0 with no match gives
        // COLUMN_0. Errors go to standard error and are not thrown, so the caller always gets a
        // value.
        String sql = "SELECT COL_NAME FROM SYS_COLUMNS WHERE TABLE_ID = ? AND COL_NO = ? AND DB_ID = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, tableId);
            stmt.setInt(2, columnIndex);
            stmt.setInt(3, dbId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString("COL_NAME");
            }
        } catch (SQLException e) {
            // 列名查询失败，使用默认名称
            System.err.println("查询列名失败: " + e.getMessage());
        }
        return "COLUMN_" + columnIndex;
    }

    /**
     * 查询视图列名
     */
    private String queryColumnNameView(Connection connection, int dbId, int viewId, int columnIndex) {
        // Follows the same contract as queryColumnName, but reads ALL_VIEW_COLUMNS by VIEW_ID.
        String sql = "SELECT COL_NAME FROM ALL_VIEW_COLUMNS WHERE VIEW_ID = ? AND COL_NO = ? AND DB_ID = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, viewId);
            stmt.setInt(2, columnIndex);
            stmt.setInt(3, dbId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString("COL_NAME");
            }
        } catch (SQLException e) {
            // 列名查询失败，使用默认名称
            System.err.println("查询列名失败: " + e.getMessage());
        }
        return "COLUMN_" + columnIndex;
    }

    /**
     * Returns the role memberships of one database whose role is a non-system entry in SYS_USERS.
     * The join on ROLE_ID and DB_ID drops memberships whose role row is missing, and DISTINCT
     * removes duplicate rows. Each entry keeps only DB_ID, ROLE_ID and USER_ID.
     */
    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
        List<SysRoleMembers> list = new ArrayList<SysRoleMembers>();
        try (PreparedStatement ps = connection.prepareStatement("    SELECT DISTINCT rm.*\n" +
                "    FROM SYS_ROLE_MEMBERS rm\n" +
                "    JOIN SYS_USERS ru ON rm.ROLE_ID = ru.USER_ID AND ru.DB_ID = rm.DB_ID\n" +
                "    WHERE rm.DB_ID = ?\n" +
                "      AND ru.IS_SYS = FALSE;");){
            ps.setInt(1,dbId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()){
                SysRoleMembers sysRoleMembers = new SysRoleMembers();
                sysRoleMembers.setDbId(rs.getInt("DB_ID"));
                sysRoleMembers.setRoleId(rs.getInt("ROLE_ID"));
                sysRoleMembers.setUserId(rs.getInt("USER_ID"));
                list.add(sysRoleMembers);
            }
            return list;
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the DB_ID of the first row whose DB_NAME equals dbName, or 0 when no row matches. A
     * SQLException is rethrown unchecked.
     */
    @Override
    public int getDbId(Connection connection,String dbName) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT DB_ID FROM ALL_DATABASES WHERE DB_NAME = ?;");){

            ps.setString(1,dbName);
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                return rs.getInt("DB_ID");
            }

        }catch (SQLException e){
            throw new RuntimeException(e);
        }
        return 0;
    }

    /**
     * Fetches the serial columns of the named tables with their sequence's current value and step.
     * It uses the same quoted-literal and exact-or-UPPER matching as getConstraintBySchemaList, so
     * both queries select the same tables. Each row becomes a ConstraintPojo holding only schema,
     * table, column, data type, autoIncrement and stepValue. getLong turns a SQL NULL from the
     * LEFT JOIN to ALL_SEQUENCES into 0.
     */
    private List<ConstraintPojo> getAutoList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<ConstraintPojo> autoList = new ArrayList<>();
        String queryTableSchema =shemaNameList.stream().map(s -> "'"+String.valueOf(s).replace("'", "''")+"'").collect(Collectors.joining(","));
        String queryTableName=tableNameList.stream().map(s->"'"+String.valueOf(s).replace("'", "''")+"'").collect(Collectors.joining(","));
        //自增列
        String autoSql=QUERY_AUTO_INFO+ "WHERE c.IS_SERIAL=1 AND (sc.SCHEMA_NAME IN(" + queryTableSchema +
                ") OR (UPPER(sc.SCHEMA_NAME) IN (" + queryTableSchema + ")))AND EXISTS (" +
                "  SELECT 1 " +
                "FROM ALL_TABLES t1 " +
                "WHERE t1.TABLE_ID = t.TABLE_ID and (t1.TABLE_NAME IN("
                + queryTableName + ") or (UPPER(t1.TABLE_NAME) IN ("+queryTableName+"))))";
        try (PreparedStatement psIncrement = conn.prepareStatement(autoSql)){
            ResultSet rsIncrement = psIncrement.executeQuery();
            while (rsIncrement.next()) {
                ConstraintPojo vo = new ConstraintPojo();
                vo.setSchemaName(rsIncrement.getString("schemaName"));
                vo.setTableName(rsIncrement.getString("tableName"));
                vo.setColumnName(rsIncrement.getString("columnName"));
                vo.setDataType(rsIncrement.getString("dataType"));
                vo.setAutoIncrement(rsIncrement.getLong("autoIncrement"));
                vo.setStepValue(rsIncrement.getLong("stepValue"));
                autoList.add(vo);
            }
            return autoList;

        }catch (SQLException e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads the definition of one routine whose RET_TYPE is NULL, found by schema and name. When
     * several rows match the last one wins, and null is returned when none does. The result set
     * and statement are closed in finally through ConnectionUtils.close, also when the query
     * throws.
     */
    public ProcessPojo getDDLByProcessName(Connection conn, String srcSchemaName, String srcObjectName) {
        String querySql = "SELECT s.SCHEMA_NAME AS ROUTINE_SCHEMA,\n" +
                "PROC_NAME AS ROUTINE_NAME, VALID, \n" +
                "p.DEFINE ROUTINE_DEFINITION \n" +
                "FROM ALL_PROCEDURES p\n" +
                "JOIN ALL_SCHEMAS s ON p.SCHEMA_ID = s.SCHEMA_ID\n" +
                "WHERE RET_TYPE IS NULL \n" +
                "AND SCHEMA_NAME = ?\n" +
                "AND PROC_NAME = ?";
        PreparedStatement statement = null;
        ProcessPojo processPojo;

        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(querySql);
            statement.setString(1,srcSchemaName);
            statement.setString(2,srcObjectName);
            statement.setQueryTimeout(30);
            resultSet = statement.executeQuery();
            processPojo=null;
            while (resultSet.next()) {
                processPojo= ProcessPojo.getProcessDefinition(resultSet,9);
            }
            return processPojo;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }finally {
            ConnectionUtils.close(resultSet, statement);
        }
    }

    /**
     * Returns the DDL text of one object, choosing the source by type. 12 reads a view definition,
     * 13 builds a sequence statement through SequencePojo, 15 reads a procedure and 16 a trigger
     * definition. 11 goes to Parsing.getObjectDDL with kind TABLE, and any other value uses the
     * DBMS_METADATA query. type must not be null, because the switch unboxes it. For queries read
     * through DEFINE, an empty string comes back when no row matches.
     */
    public String selectSrcDDL(Connection conn, String srcSchemaName, String srcObjectName, Integer type) {

        String ddl = null;
        switch (type) {
            case 12:
                ddl = QUERY_VIEW_SQL;
                break;
            case 13:
                ddl = QUERY_SEQUENCE;
                break;
            case 15:
                ddl=QUERY_PRO_SQL;
                break;
            case 16:
                ddl=QUERY_TRIG_SQL;
                break;
            default:
                ddl = QUERY_TABLE_SQL;
                break;
        }
        // Type 11 returns here, so the query picked for it by the default branch is never run.
        if (type.intValue() == 11){
            Parsing parsing=new Parsing();
            String table = parsing.getObjectDDL(conn, srcSchemaName,srcObjectName, "TABLE");
            log.info("table:{}",table);
            return table;
        }
        String objectDdl;
        try (PreparedStatement statement = conn.prepareStatement(ddl)) {
            // Every query chosen above takes the object name as parameter 1 and the schema name as
            // parameter 2.
            statement.setString(1,srcObjectName);
            statement.setString(2,srcSchemaName);
            statement.setQueryTimeout(30);
            ResultSet resultSet = statement.executeQuery();
            if (type.equals(13)){
                // Sequence rows go to SequencePojo with the literal 4, and its getDDl result is
                // returned unchanged.
                SequencePojo sequencePojo = SequencePojo.getSequencePojo(resultSet,4);
                objectDdl=sequencePojo.getDDl();
                return objectDdl;
            }
            objectDdl ="";
            if (resultSet.next()) {
                objectDdl = resultSet.getString("DEFINE");
            }
            return objectDdl;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the per-schema listing of tables and views in three passes over one list. The first
     * query creates the TableCommentPojo objects, the second sets capacities by table id, and the
     * third adds row counts matched by name and schema. The first query must succeed. A failure in
     * either later pass is ignored when its message contains 权限不够, leaving the zero values from
     * the first query. The result maps each schema name to its objects and is empty when there are
     * none.
     */
    @Override
    public Map<String, List<TableCommentPojo>> getInformation(Connection connection) {
        List<TableCommentPojo> tableList = new ArrayList<>();

        Map<String, List<TableCommentPojo>> tablesBySchema = new HashMap<>();
        try(PreparedStatement ps = connection.prepareStatement(QUERY_ALL_INFORMATION_LIST_SQL_FOR_TABLES);){

            ResultSet rs = ps.executeQuery();
            tableList = TableCommentPojo.getTableXGCommentPojo(rs);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        try (PreparedStatement pscapacity = connection.prepareStatement(QUERY_ALL_V11INFORMATION_LIST_SQL_FOR_TABLES);){
            ResultSet rscapacity = pscapacity.executeQuery();
            if (CollectionUtil.isNotEmpty(tableList)){
                List<TableCommentPojo> tableCapacityList =TableCommentPojo.getTableV11CommentPojoRows(rscapacity);
                tableList.stream().forEach(table -> {
                    tableCapacityList.stream().forEach(tableCapacity -> {
                        if (table.getTableId().equals(tableCapacity.getTableId())){
                            // The value read for a table is multiplied by 8 * 1024 * 1024, so 3
                            // becomes 25165824; the L suffixes keep the product in long
                            // arithmetic.
                            table.setTableCapacity(tableCapacity.getTableCapacity() * 8L * 1024L * 1024L);
                        }
                    });
                });
            }
        }catch (Exception e){
            if (!e.getMessage().contains("权限不够")){
                throw new RuntimeException(e);
            }
        }
        try (PreparedStatement pscapacity = connection.prepareStatement(QUERY_ALL_V11INFOROW_LIST_SQL_FOR_TABLES);){
            ResultSet rscapacity = pscapacity.executeQuery();
            if (CollectionUtil.isNotEmpty(tableList)){
                List<TableCommentPojo> tableRowCapacityList =TableCommentPojo.getTableV11ROWCommentPojoRows(rscapacity);
                tableList.stream().forEach(table -> {
                    tableRowCapacityList.stream().forEach(tableRowCapacity -> {
                        if (table.getTableName().equals(tableRowCapacity.getTableName())&&table.getTableSchema().equals(tableRowCapacity.getTableSchema())){
                            // Rows are summed over all stores with the same table name and schema,
                            // starting from the 0 set by the first query; stores of 150 and 250
                            // rows give 400.
                            table.setTableRows(tableRowCapacity.getTableRows()+table.getTableRows());
                        }
                    });
                });
            }
        }catch (Exception e){
            if (!e.getMessage().contains("权限不够")){
                throw new RuntimeException(e);
            }
        }
        // groupingBy keys the map by schema name, and each list keeps the order of tableList.
        tablesBySchema = tableList.stream().collect(Collectors.groupingBy(TableCommentPojo::getTableSchema));
        return tablesBySchema;
    }

    /**
     * Returns one HoJobTmp per index on the named tables, or an empty list when none match. It
     * uses the same name quoting and exact-or-UPPER matching as the constraint query. For rows of
     * partitioned indexes, with partiType not 0, the SQL is replaced by the full statement that
     * ObjectParsing reads for that table's index of the same name. Other rows keep the data from
     * ALL_INDEXES.
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> schemaNames, List<String> tableNames){
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();
        String querySchemaName = schemaNames.stream().map(s -> "'" + String.valueOf(s).replace("'", "''") + "'").collect(Collectors.joining(","));
        String queryTableName = tableNames.stream().map(s -> "'" + String.valueOf(s).replace("'", "''") + "'").collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT\n" +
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
                "\ti.SUBPARTI_KEY AS SUBPARTI_KEY" +
                "\nFROM\n" +
                "\tALL_INDEXES i\n" +
                "LEFT JOIN ALL_TABLES t ON\n" +
                "\tt.TABLE_ID = i.TABLE_ID\n" +
                "LEFT JOIN ALL_SCHEMAS s ON\n" +
                "\ts.SCHEMA_ID = t.SCHEMA_ID ");
        sql.append("WHERE (s.SCHEMA_NAME IN(" + querySchemaName + ") or UPPER(s.SCHEMA_NAME) IN(" + querySchemaName + "))" +
                " AND EXISTS (" +
                "SELECT 1 FROM ALL_TABLES t1 " +
                "WHERE t1.TABLE_ID = t.TABLE_ID AND(t1.TABLE_NAME IN("
                + queryTableName + ") OR UPPER(t1.TABLE_NAME) IN(" + queryTableName + ")))");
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
        ObjectParsing objectParsing = new ObjectParsing();
        columnIndexPojoList.forEach(i -> {
            // Schema and table names are passed already wrapped in single quotes, and this parse
            // runs once per index row, not once per table.
            Vector<IndexMeta> indexMetas = objectParsing.collectTableIndex(conn, new String[]{"'" + i.getTableSchema() + "'", "'" + i.getTableName() + "'"}, Parsing.TableType.ALL);
            // 分区索引使用解析得到的完整SQL
            for(IndexMeta index : indexMetas){
                // Only a partitioned row whose index name equals the parsed index's name gets its
                // SQL replaced; a non-partitioned row is never changed.
                if(i.getPartiType()!=0&&index.getIndexName().equals(i.getIndexName())){
                    i.setSql(index.getSql());
                }

            }
        });

        // Uses the same grouping call as for constraints, but every group gets the INDEXES job
        // type, with its DDL from getXG11DDLIndexInfo, the same builder getDDLByIndex uses.
        DatabaseDataUtils.processGroupedData(columnIndexPojoList,
                ColumnIndexPojo::getTableSchema,
                ColumnIndexPojo::getTableName,
                ColumnIndexPojo::getIndexName,
                pojos -> BaseEnum.JobTmpType.getCodeByNickName("INDEXES"),
                pojos -> DatabaseDataUtils.getXG11DDLIndexInfo(pojos, pojos.get(0).getTableSchema(), pojos.get(0).getTableName()), jobTmpList);
        return jobTmpList;
    }

    /**
     * Builds index DDL from the supplied rows alone; the connection is not used.
     */
    @Override
    public String getDDLByIndex(Connection conn, List<ColumnIndexPojo> columnIndexPojos, String tableSchema, String tableName) {
        return DatabaseDataUtils.getXG11DDLIndexInfo(columnIndexPojos, tableSchema, tableName);
    }


    /**
     * Copies serial-column data onto constraint rows of the same schema and table, matched through
     * the key from getHashCode. A row with extra set whose column name equals the serial column's
     * gets its data type, current value and step; ObjectUtil.equals treats two nulls as equal. Any
     * other row with extra set has extra cleared. Collectors.toMap throws IllegalStateException
     * when autoList holds two serial columns of one table, since both map to the same key.
     */
    private void updateConstraintInfo(List<ConstraintPojo> autoList, List<ConstraintPojo> constraintList) {
        if (CollectionUtil.isEmpty(autoList)){
            return;
        }
        if (CollectionUtil.isEmpty(constraintList)){
            return;
        }
        Map<String, ConstraintPojo> automap = autoList.stream().collect(Collectors.toMap(i -> getHashCode(i.getSchemaName(), i.getTableName()), Function.identity()));
        Map<String, List<ConstraintPojo>> constraintMap = constraintList.stream().collect(Collectors.groupingBy(i -> getHashCode(i.getSchemaName(), i.getTableName())));
        for (Map.Entry<String, List<ConstraintPojo>> entry : constraintMap.entrySet()) {
            ConstraintPojo pojo = automap.get(entry.getKey());
            if (ObjectUtil.isNotEmpty(pojo)){
                List<ConstraintPojo> value = entry.getValue();
                for (ConstraintPojo constraintPojo : value) {
                    if (constraintPojo.getExtra()){
                        if(ObjectUtil.equals(constraintPojo.getColumnName(),pojo.getColumnName())){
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
        constraintList = constraintMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }


    /**
     * Builds the key for one schema/table pair by concatenating the HashUtils.digestBySHA256
     * results of the two names, so equal names give equal keys. NoSuchAlgorithmException is
     * rethrown unchecked.
     */
    private String getHashCode(String schemaName, String tableName) {
        try {
            return HashUtils.digestBySHA256(schemaName)+HashUtils.digestBySHA256(tableName);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
