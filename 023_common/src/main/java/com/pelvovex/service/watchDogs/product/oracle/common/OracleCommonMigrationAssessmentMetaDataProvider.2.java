/*
 * Collects Oracle migration-assessment metadata over a caller-supplied JDBC connection: the
 * schemas with their occupied space and database character set, and per schema its tables, primary
 * keys, row counts, sizes and column definitions. Each public method runs its own catalog queries
 * with bound parameters and closes its statements itself. Most methods log query failures and
 * return what they have so far (an empty list, partial entries or 0). getColunmInfo instead
 * rethrows as an unchecked exception. Table and primary key DDL text comes from the inherited
 * queryDDL, called once per row while the outer result set is still open.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle migration assessment provider that gathers schema, table, column and key
 * metadata through JDBC queries.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * DBMS_METADATA.GET_DDL returns the generated CREATE statement for the user name bound to the
     * single placeholder.
     */
    private static final String QUERY_USER_DDL_SQL = "SELECT DBMS_METADATA.GET_DDL('USER', ?) AS DDL FROM DUAL";

    private static final String QUERY_SYSTEM_PRIVILEGE_SQL = "SELECT PRIVILEGE, ADMIN_OPTION FROM DBA_SYS_PRIVS WHERE GRANTEE = ?";

    private static final String QUERY_ROLE_PRIVILEGE_SQL = "SELECT GRANTED_ROLE, ADMIN_OPTION FROM DBA_ROLE_PRIVS WHERE GRANTEE = ?";

    private static final String QUERY_OBJECT_PRIVILEGE_SQL = "SELECT OWNER, TABLE_NAME, PRIVILEGE FROM DBA_TAB_PRIVS WHERE GRANTEE = ?";

    private static final String QUERY_ALL_ROLES_SQL = "SELECT ROLE FROM DBA_ROLES ORDER BY ROLE";

    private static final String QUERY_ALL_ROLES_COUNT_SQL = "SELECT COUNT(1) FROM DBA_ROLES ";

    private static final String QUERY_ROLE_DDL_SQL = "SELECT DBMS_METADATA.GET_DDL('ROLE', ?) AS DDL FROM DUAL";

    /**
     * The owner is bound twice: first for the per-tablespace usage sum, then in the EXISTS filter,
     * which keeps only tablespaces holding at least one segment of that owner. The result has one
     * row per data file. EXPANSION_SIZE multiplies block size by the increment in blocks.
     * EXPANSION_UPPER_LIMIT is null unless the file is autoextensible.
     */
    private static final String QUERY_TABLE_SPACE_SQL = "WITH schema_usage AS (" +
            "     SELECT" +
            "          tablespace_name," +
            "         SUM(bytes) as used_bytes" +
            "     FROM dba_segments" +
            "     WHERE owner = ?" +
            "     GROUP BY tablespace_name" +
            " ) SELECT" +
            "      t.tablespace_name AS TABLE_SPACE_NAME," +
            "     u.used_bytes  AS OCCUPIED_SPACE," +
            "     d.file_name AS DATA_FILE," +
            "     d.bytes AS FILE_SIZE," +
            "     d.autoextensible AS IS_AUTO_EXPANSION," +
            "     t.BLOCK_SIZE  * d.INCREMENT_BY AS EXPANSION_SIZE," +
            "     CASE" +
            "          WHEN d.autoextensible = 'YES' THEN d.maxbytes" +
            "         ELSE NULL" +
            "     END AS EXPANSION_UPPER_LIMIT," +
            "     t.block_size * d.blocks  AS USE_SPACE," +
            "     d.ONLINE_STATUS AS ONLINE_STATUS FROM" +
            "      dba_tablespaces t" +
            "     JOIN dba_data_files d ON t.tablespace_name = d.tablespace_name" +
            "     LEFT JOIN schema_usage u ON t.tablespace_name = u.tablespace_name WHERE" +
            "      EXISTS (" +
            "         SELECT 1" +
            "          FROM dba_segments s" +
            "          WHERE s.owner = ?" +
            "          AND s.tablespace_name = t.tablespace_name" +
            "     )";

    /**
     * The %s is meant to be filled by String.format with a placeholder list for the owners, as
     * getSchemaInfo does for its size query.
     */
    private static final String QUERY_TABLE_SPACE_COUNT_SQL = "SELECT COUNT(1)   " +
            "FROM        dba_tablespaces t   " +
            "WHERE        EXISTS (           " +
            "SELECT 1            FROM dba_segments s         " +
            " WHERE s.owner in(%s)    " +
            "      AND s.tablespace_name = t.tablespace_name      )";

    /**
     * Same %s convention as the tablespace count: the owner list is formatted into the IN clause
     * before preparing.
     */
    private static final String SEQUENCE_TYPE_COUNT_SQL = "SELECT COUNT(1) FROM all_sequences WHERE SEQUENCE_OWNER IN (%s)";

    /**
     * Large-object type names. The list from Arrays.asList has a fixed size, so add and remove
     * throw.
     */
    private static final List<String> BIG_COLUMN_TYPE = Arrays.asList("CLOB", "NCLOB", "BLOB");

    public OracleCommonMigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Reduces user DDL to the CREATE USER line, with its password hash masked, plus any DEFAULT
     * TABLESPACE lines, joined by spaces and ended with ";". For example, a first line CREATE USER
     * "A" IDENTIFIED BY VALUES 'XYZ' and a second line DEFAULT TABLESPACE "USERS" give CREATE USER
     * "A" IDENTIFIED BY VALUES '<PASSWORD>' DEFAULT TABLESPACE "USERS"; as the result.
     */
    private static String processUserDDL(String ddl) {
        if (ddl == null || ddl.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String[] lines = ddl.split("\n");

        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith("CREATE USER")) {
                sb.append(formatCreateUserDDL(trimmedLine));
            } else if (trimmedLine.startsWith("DEFAULT TABLESPACE")) {
                sb.append(" ").append(trimmedLine);
            }
        }

        // When neither kind of line matched, the whole DDL is returned instead, trimmed, with one
        // trailing "/" and any whitespace after it removed, and ";" added.
        return sb.length() > 0 ? sb + ";" : ddl.trim().replaceAll("/\\s*$", "").trim() + ";";
    }

    private static String formatCreateUserDDL(String ddl) {
        if (ddl == null || ddl.isEmpty()) {
            return "";
        }
        // The match is case-insensitive. Group 2 is everything between the quotes after IDENTIFIED
        // BY VALUES and is replaced, while the prefix and closing quote are kept. DDL without that
        // clause comes back unchanged.
        return ddl.replaceAll("(?i)(IDENTIFIED BY VALUES\\s+')([^']+)(')", "$1<PASSWORD>$3");
    }

    @Override
    public List<MigrationAssessmentInfo> getSchemaInfo(Connection connection, Long assessmentId, List<String> schemaList, String databaseName) {
        List<MigrationAssessmentInfo> migrationAssessmentInfoList = new ArrayList<>();
        // Keyed by schema name, so duplicate names collapse into one entry. HashMap iteration
        // order decides the output order, so the ORDER BY in the first query does not carry over.
        HashMap<String,Long> occupiesSpaceMap = new HashMap<>();
        try {
            // schema信息
            String schemaSql = "SELECT USERNAME AS SCHEMA_NAME FROM ALL_USERS WHERE USERNAME NOT IN (" +
                    "'SYS', " +
                    "'SYSTEM', " +
                    "'DBSNMP', " +
                    "'SYSMAN', " +
                    "'MGMT_VIEW', " +
                    "'OUTLN', " +
                    "'FLOWS_FILES', " +
                    "'MDSYS', " +
                    "'ORDSYS', " +
                    "'XDB', " +
                    "'CTXSYS', " +
                    "'ANONYMOUS', " +
                    "'EXFSYS', " +
                    "'MDDATA', " +
                    "'ORACLE_OCM', " +
                    "'DIP', " +
                    "'APEX_PUBLIC_USER', " +
                    "'SPATIAL_CSW_ADMIN_USR', " +
                    "'SPATIAL_WFS_ADMIN_USR', " +
                    "'WMSYS', " +
                    "'APPQOSSYS', " +
                    "'AUDSYS', " +
                    "'GSMADMIN_INTERNAL', " +
                    "'DVSYS', " +
                    "'OJVMSYS', " +
                    "'LBACSYS', " +
                    "'REMOTE_SCHEDULER_AGENT', " +
                    "'DVF', " +
                    "'SYSBACKUP', " +
                    "'SYSDG', " +
                    "'SYSKM', " +
                    "'SYSRAC') " +
                    "ORDER BY USERNAME";
            try (PreparedStatement st = connection.prepareStatement(schemaSql);
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // A null value here marks the schema as known but not yet sized.
                    occupiesSpaceMap.put(rs.getString(1), null);
                }
            }
        } catch (Exception e){
            log.error("schema查询异常:",e);
        }

        // 占用容量信息, schema names are bound as parameters
        String occupiesSpaceSql = String.format("SELECT " +
                "owner AS DB_NAME, " +
                "SUM(bytes) AS DB_SIZE " +
                "FROM dba_segments " +
                "WHERE owner IN (%s) " +
                "GROUP BY owner", schemaList.isEmpty() ? "''" : String.join(",", Collections.nCopies(schemaList.size(), "?")));

        try (PreparedStatement st = connection.prepareStatement(occupiesSpaceSql)) {
            for (int i = 0; i < schemaList.size(); i++) {
                // JDBC parameter indexes start at 1, hence i + 1 for the i-th schema.
                st.setString(i + 1, schemaList.get(i));
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    occupiesSpaceMap.put(rs.getString(1), rs.getLong(2));
                }
            }

        } catch (Exception e){
            log.error("schema占用信息查询异常:",e);
        }

        // Both stay null if the query fails or a parameter row is absent. The same pair is then
        // copied onto every schema's entry.
        String charset = null;
        String collation = null;
        // 字符集 排序 设置
        String charsetAndCollationSql = "SELECT PARAMETER, VALUE FROM nls_database_parameters WHERE parameter IN ('NLS_CHARACTERSET', 'NLS_SORT')";
        try (PreparedStatement st = connection.prepareStatement(charsetAndCollationSql);
        ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                String parameter = rs.getString("PARAMETER");
                String value = rs.getString("VALUE");
                if (Objects.equals(parameter,"NLS_CHARACTERSET")) {
                    charset = value;
                } else if (Objects.equals(parameter,"NLS_SORT")) {
                    collation = value;
                }
            }
        } catch (Exception e){
            log.error("schema字符集查询异常:",e);
        }

        for (Map.Entry<String, Long> entry : occupiesSpaceMap.entrySet()) {
            String schema = entry.getKey();
            Long size = entry.getValue();

            MigrationAssessmentInfo migrationAssessmentInfo = new MigrationAssessmentInfo();
            migrationAssessmentInfo.setAssessmentId(assessmentId);
            migrationAssessmentInfo.setSchemaName(schema);
            migrationAssessmentInfo.setOccupiesSpace(size);
            migrationAssessmentInfo.setCharacterSet(charset);
            migrationAssessmentInfo.setSortingRules(collation);
            // 把获取的结果装入该对象
            migrationAssessmentInfoList.add(migrationAssessmentInfo);
        }
        return migrationAssessmentInfoList;
    }

    @Override
    public List<HashMap<String, String>> getTableDdl(Connection connection, String schema) {
        // Each map holds tableName, ddl and invalid, in that insertion order.
        List<HashMap<String, String>> tableDdls = new ArrayList<>();
        // The LEFT JOIN keeps tables that have no matching ALL_OBJECTS row. Their STATUS, stored
        // as "invalid", is then null.
        String tableDdlSql = "SELECT a.TABLE_NAME, b.STATUS  FROM all_tables a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.TABLE_NAME = b.OBJECT_NAME  WHERE a.owner = ? ";
        try (PreparedStatement st = connection.prepareStatement(tableDdlSql)) {
            st.setString(1, schema);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> key = new LinkedHashMap<>();
                    String tableName = rs.getString(1);
                    String invalid = rs.getString(2);

                    key.put("tableName", tableName);
                    // One extra DDL lookup per table on the same connection, issued while this
                    // result set is still open.
                    key.put("ddl", queryDDL(connection,"TABLE",tableName,schema));
                    key.put("invalid", invalid);
                    tableDdls.add(key);
                }
            }
        } catch (SQLException e) {
            log.error("tableDdl查询异常:",e);
        }
        return tableDdls;
    }

    @Override
    public Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException {
        // num_rows comes from statistics stored in the catalog, not from counting rows.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT num_rows FROM all_tables WHERE owner = ? AND table_name = ?")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // getLong returns 0 when num_rows is SQL NULL, so a table without statistics
                    // reports 0.
                    return rs.getLong(1);
                }
            }
        } catch(Exception e){
            log.error("tableRow查询异常:",e);
        }
        return 0L;
    }

    @Override
    public Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException {
        // NVL turns an empty sum into 0 when no TABLE segment has the given name. Only the table
        // name is bound.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT NVL(SUM(bytes), 0) AS total_size " +
                        "FROM user_segments " +
                        "WHERE segment_name = ? AND segment_type = 'TABLE'")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch(Exception e){
            log.error("tableSize查询异常:",e);
        }
        return 0L;
    }

    @Override
    public String getColunmInfo(Connection connection, String schemaName, String tableName) {
        // Aliases rename Oracle catalog columns to the names expected by ColumnMetaDataPojo.
        // data_length fills both length fields. Collation, key, extra and comment are constant
        // NULLs. Rows follow column_id order.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT " +
                        "owner as tableSchema, " +
                        "table_name as tableName, " +
                        "column_name as columnName, " +
                        "column_id as ordinalPosition, " +
                        "data_default as columnDefault, " +
                        "nullable as isNullable, " +
                        "data_type as dataType, " +
                        "data_length as characterMaximumLength, " +
                        "data_length as characterOctetLength, " +
                        "data_precision as numericPrecision, " +
                        "data_scale as numericScale, " +
                        "character_set_name as characterSetName, " +
                        "NULL as collationName, " +
                        "data_type as columnType, " +
                        "NULL as columnKey, " +
                        "NULL as extra, " +
                        "NULL as columnComment " +
                        "FROM all_tab_columns " +
                        "WHERE owner = ? AND table_name = ? " +
                        "ORDER BY column_id")) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            // The result set is converted into pojos and then serialized to a JSON array string.
            List<ColumnMetaDataPojo> columnList = ColumnMetaDataPojo.getColumnMetaDataPojoList(rs, 1);
            String columnInfoJson = JSONObject.toJSONString(columnList);
            return columnInfoJson;
        } catch (SQLException e) {
            // Unlike the other methods, failures propagate to the caller as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<HashMap<String,String>> getPrimaryKeys(Connection connection,String schemaName) throws SQLException {
        List<HashMap<String,String>> keys = new ArrayList<>();
        // Only primary key constraints ('P') of the given owner are returned. STATUS comes from an
        // ALL_OBJECTS row whose name equals the constraint name, and is null when no such object
        // exists.
        String primaryKeySql = "SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS  FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'P' AND a.owner = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(primaryKeySql)){
            pstmt.setString(1, schemaName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> key = new LinkedHashMap<>();
                    String table = rs.getString(1);
                    String name = rs.getString(2);

                    key.put("name", name);
                    // The DDL is requested with type CONSTRAINT under the constraint name, one
                    // lookup per key.
                    key.put("ddl", queryDDL(connection,"CONSTRAINT",name,schemaName));
                    key.put("table", table);
                    key.put("invalid", rs.getString(3));
                    keys.add(key);
                }
            }
        } catch(Exception e){
            log.error("primaryKeys查询异常:",e);
        }
        return keys;
    }
}
