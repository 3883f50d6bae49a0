/*
 * Reads one Oracle schema's data dictionary and turns each migration-relevant object into an
 * ordered string map. The objects are unique and foreign keys, indexes, column comments, stored
 * code, views, triggers, sequences, large or partitioned tables and users. Each public getter
 * prepares a parameterized query against the ALL_* views, binds the schema name and walks the
 * rows, usually filling "name", "ddl", "table" and "invalid". Constraint and index DDL is fetched
 * per row through queryDDL on the same connection while the outer cursor is still open.
 * Stored-object DDL is produced inside the query itself. Any exception is logged and swallowed, so
 * callers get the rows collected up to the failure.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle元数据提供者客户端
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {

    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Lists constraints of type 'U' owned by the schema. The LEFT JOIN to ALL_OBJECTS on owner and
     * name supplies STATUS, so a constraint with no matching object row still appears, with a null
     * "invalid". Although SQLException is declared, every exception is caught below and an empty
     * or partial list is returned instead.
     */
    public List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> keys = new ArrayList<>();
        try {
            // The statement is created before the try-with-resources and adopted there by
            // reference. If prepareStatement itself throws, there is nothing to close and control
            // goes straight to the catch.
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS " +
                    " FROM all_constraints a " +
                    " LEFT JOIN ALL_OBJECTS b ON a.OWNER  = b.OWNER AND a.CONSTRAINT_NAME = b.OBJECT_NAME " +
                    " WHERE constraint_type = 'U' AND a.owner = ? ");

            try (pstmt; ) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // LinkedHashMap keeps insertion order, so every entry exposes its keys as
                        // name, ddl, table, invalid.
                        HashMap<String, String> key = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        key.put("name", name);
                        // One extra DDL lookup runs per constraint while this result set stays
                        // open, so a schema with N unique keys costs N+1 queries.
                        key.put("ddl", queryDDL(connection, "CONSTRAINT", name, schemaName));
                        key.put("table", table);
                        // "invalid" holds the raw STATUS text from ALL_OBJECTS, or null when the
                        // join found nothing; it is not a boolean.
                        key.put("invalid", rs.getString(3));
                        keys.add(key);
                    }
                }
            }
        } catch (Exception e) {
            // A failure on any row ends the loop. For example, if queryDDL throws on the third
            // constraint, the first two maps are still returned.
            log.error("uniqueKeys查询异常:", e);
        }
        return keys;
    }

    /**
     * Same shape as getUniqueKeys, but selects referential constraints (type 'R') and asks
     * queryDDL for the "REF_CONSTRAINT" kind.
     */
    public List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> fks = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, b.STATUS " +
                    " FROM all_constraints a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER " +
                    "AND a.CONSTRAINT_NAME = b.OBJECT_NAME  WHERE constraint_type = 'R' AND a.owner = ? ");

            try (pstmt; ) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> fk = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        fk.put("name", name);
                        fk.put("ddl", queryDDL(connection, "REF_CONSTRAINT", name, schemaName));
                        fk.put("table", table);
                        fk.put("invalid", rs.getString(3));
                        fks.add(fk);
                    }
                }
            }
        } catch (Exception e) {
            log.error("foreignKeys查询异常:", e);
        }
        return fks;
    }

    /**
     * Returns every index owned by the schema, including those Oracle creates to enforce unique or
     * primary key constraints. A unique key can therefore appear both here and in getUniqueKeys.
     */
    public List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> indexes = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT a.TABLE_NAME, a.INDEX_NAME, b.STATUS " +
                    " FROM ALL_INDEXES a LEFT JOIN ALL_OBJECTS b ON a.OWNER = b.OWNER AND a.INDEX_NAME = b.OBJECT_NAME" +
                    " WHERE a.OWNER = ? ");
            try (pstmt; ) {
                pstmt.setString(1, schemaName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> idx = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String name = rs.getString(2);
                        idx.put("name", name);
                        idx.put("ddl", queryDDL(connection, "INDEX", name, schemaName));
                        idx.put("table", table);
                        idx.put("invalid", rs.getString(3));
                        indexes.add(idx);
                    }
                }
            }
        } catch (Exception e) {
            log.error("indexes查询异常:", e);
        }
        return indexes;
    }

    /**
     * Returns column comments only, copied into a fresh mutable list; table-level comments are not
     * part of this result.
     */
    public List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> comments = new ArrayList<>();
        comments.addAll(getColumnComments(connection, schemaName));
        return comments;
    }

    private List<HashMap<String, String>> getTableComments(Connection connection, String schema) {
        List<HashMap<String, String>> comments = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, COMMENTS FROM ALL_TAB_COMMENTS " +
                    "WHERE OWNER = ? AND COMMENTS IS NOT NULL");
            try (pstmt; ) {
                pstmt.setString(1, schema);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> comment = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String tableComment = rs.getString(2);
                        comment.put("name", table);
                        comment.put("ddl", String.format("COMMENT ON TABLE \"%s\".\"%s\" IS '%s'", schema, table, escapeSQL(tableComment)));
                        comment.put("table", table);
                        comments.add(comment);
                    }
                }
            }
        } catch (Exception e) {
            log.error("getTableComments error:", e);
        }
        return comments;
    }

    /**
     * Produces one entry per commented column. The name is "TABLE.COLUMN" and the DDL recreates
     * the comment with quoted identifiers.
     */
    private List<HashMap<String, String>> getColumnComments(Connection connection, String schema) {
        List<HashMap<String, String>> comments = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, COMMENTS FROM " +
                    "ALL_COL_COMMENTS WHERE OWNER = ? AND COMMENTS IS NOT NULL");
            try (pstmt; ) {
                pstmt.setString(1, schema);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> comment = new LinkedHashMap<>();
                        String table = rs.getString(1);
                        String column = rs.getString(2);
                        String columnComment = rs.getString(3);
                        comment.put("name", table + "." + column);
                        // For schema HR, table ORDERS, column ID and comment it's key, this yields
                        // COMMENT ON COLUMN "HR"."ORDERS"."ID" IS 'it''s key'.
                        comment.put("ddl", String.format("COMMENT ON COLUMN \"%s\".\"%s\".\"%s\" IS '%s'", schema, table, column, escapeSQL(columnComment)));
                        comment.put("table", table);
                        comments.add(comment);
                    }
                }
            }
        } catch (Exception e) {
            log.error("getColumnComments error:", e);
        }
        return comments;
    }

    /**
     * Doubles every single quote so the text can sit inside a single-quoted SQL literal, e.g.
     * O'Brien becomes O''Brien. Null input throws NullPointerException.
     */
    private String escapeSQL(String input) {
        return input.replace("'", "''");
    }

    public List<HashMap<String, String>> getProcedures(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "PROCEDURE");
    }

    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "FUNCTION");
    }

    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "VIEW");
    }

    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "TRIGGER");
    }

    /**
     * Returns Collections.emptyList(), which is immutable, so callers must not add to this result.
     */
    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    public List<HashMap<String, String>> getSequences(Connection connection, String schemaName) throws SQLException {
        return getObjectInfo(connection, schemaName, "SEQUENCE");
    }

    /**
     * Reads name, STATUS and DDL for all schema objects of one type. The DDL comes from
     * DBMS_METADATA.GET_DDL, evaluated per row by the database. The resulting maps carry no
     * "table" key, unlike the constraint and index maps.
     */
    private List<HashMap<String, String>> getObjectInfo(Connection connection, String schemaName, String objectType) {
        List<HashMap<String, String>> triggerInfoList = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT OBJECT_NAME, STATUS, DBMS_METADATA.GET_DDL(?, OBJECT_NAME, OWNER) AS DDL" +
                    " FROM ALL_OBJECTS WHERE OWNER = ? AND OBJECT_TYPE = ? ");
            try (pstmt;) {
                // objectType is bound twice, as GET_DDL's type argument and as the OBJECT_TYPE
                // filter. This works because the values passed here (PROCEDURE, FUNCTION, VIEW,
                // TRIGGER, SEQUENCE) are spelled the same in both places.
                pstmt.setString(1, objectType);
                pstmt.setString(2, schemaName);
                pstmt.setString(3, objectType);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String name = rs.getString(1);
                        String invalid = rs.getString(2);
                        Clob clob = rs.getClob("DDL");
                        // Clob positions are 1-based, so getSubString(1, length) reads the whole
                        // text. A null CLOB is stored as an empty string rather than null.
                        String ddl = clob != null ? clob.getSubString(1, (int) clob.length()) : "";
                        HashMap<String, String> triggerInfo = new LinkedHashMap<>();
                        triggerInfo.put("name", name);
                        triggerInfo.put("ddl", ddl);
                        triggerInfo.put("invalid", invalid);
                        triggerInfoList.add(triggerInfo);
                    }
                }
            }
        } catch (Exception e) {
            // If GET_DDL raises an error for a single object, the whole query fails here and only
            // the rows already read are returned.
            log.error("{}查询异常:", objectType, e);
        }
        return triggerInfoList;
    }

    /**
     * Finds non-partitioned tables whose statistics report more than 10,000,000 rows and that have
     * no LOB, LONG or BFILE-type column, largest first. NUM_ROWS is a statistic, so tables never
     * analysed have a null count and are excluded.
     */
    public List<HashMap<String, String>> getBigTableInfo(Connection connection, String schemaName) {
        List<HashMap<String, String>> tables = new ArrayList<>();
        try {
            PreparedStatement st = connection.prepareStatement("SELECT " +
                    "    TABLE_NAME, " +
                    "    NUM_ROWS, " +
                    "    NVL(num_rows * avg_row_len, 0) AS TABLE_SIZE " +
                    "FROM  " +
                    "    ALL_TABLES " +
                    "WHERE  " +
                    "    OWNER = ? " +
                    "    AND NUM_ROWS > 10000000 " +
                    "    AND PARTITIONED = 'NO' " +
                    "    AND TABLE_NAME NOT IN ( " +
                    "        SELECT DISTINCT TABLE_NAME " +
                    "        FROM ALL_TAB_COLUMNS " +
                    "        WHERE OWNER = ? " +
                    "          AND DATA_TYPE IN ('LOB', 'BLOB', 'CLOB', 'NCLOB', 'BFILE', 'LONG', 'LONG RAW') " +
                    "    ) " +
                    "ORDER BY  " +
                    "    NUM_ROWS DESC");
            try (st; ) {
                // Both placeholders take the schema: the first restricts the outer table owner,
                // the second the owner in the column subquery.
                st.setString(1, schemaName);
                st.setString(2, schemaName);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> table = new LinkedHashMap<>();
                        String tableName = rs.getString(1);
                        String tableRows = rs.getString(2);
                        // Numbers are read with getString, so "row" and "size" hold the database's
                        // decimal text, not parsed numbers.
                        String tableSize = rs.getString(3);
                        table.put("name", tableName);
                        table.put("row", tableRows);
                        table.put("size", tableSize);
                        tables.add(table);
                    }
                }
            }
        } catch (Exception e) {
            log.error("bigTableInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * Summarizes each partitioned table in the schema. It gives summed partition rows and
     * estimated bytes, partition count, a subpartition flag, partitioning type and partitioning
     * key count. Names starting with BIN$ are skipped in the aggregate, and the final result is
     * sorted by total rows descending.
     */
    public List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName){
        List<HashMap<String, String>> tables = new ArrayList<>();
        try {
            PreparedStatement st = connection.prepareStatement("SELECT " +
                    "    apt.TABLE_NAME, " +
                    "    apt.TOTAL_ROWS AS NUM_ROWS, " +
                    "    apt.TOTAL_BYTES AS TABLE_SIZE, " +
                    "    apc.PARTITION_COUNT AS PARTITION_NUM, " +
                    "    CASE WHEN at2.TABLE_NAME IS NOT NULL THEN '1' ELSE '0' END AS IS_SUBPARTITION, " +
                    "    apt.PARTITIONING_TYPE AS PARTITION_METHOD, " +
                    "    apt.PARTITIONING_KEY_COUNT AS PARTITION_EXPRESSION " +
                    "FROM ( " +
                    "    SELECT  " +
                    "        tp.TABLE_OWNER, " +
                    "        tp.TABLE_NAME, " +
                    "        SUM(tp.NUM_ROWS) AS TOTAL_ROWS, " +
                    "        SUM(NVL(tp.num_rows * tp.avg_row_len, 0)) AS TOTAL_BYTES, " +
                    "        at.PARTITIONING_TYPE, " +
                    "        at.PARTITIONING_KEY_COUNT " +
                    "    FROM ALL_TAB_PARTITIONS tp " +
                    "    JOIN ALL_PART_TABLES at ON tp.TABLE_OWNER = at.OWNER AND tp.TABLE_NAME = at.TABLE_NAME " +
                    "    WHERE tp.TABLE_OWNER = ? AND tp.TABLE_NAME NOT LIKE 'BIN$%' " +
                    "    GROUP BY tp.TABLE_OWNER, tp.TABLE_NAME, at.PARTITIONING_TYPE, at.PARTITIONING_KEY_COUNT " +
                    ") apt " +
                    "LEFT JOIN ( " +
                    "    SELECT TABLE_NAME, COUNT(*) AS PARTITION_COUNT " +
                    "    FROM ALL_TAB_PARTITIONS " +
                    "    WHERE TABLE_OWNER = ? " +
                    "    GROUP BY TABLE_NAME " +
                    ") apc ON apt.TABLE_NAME = apc.TABLE_NAME " +
                    "LEFT JOIN ( " +
                    "    SELECT DISTINCT TABLE_NAME " +
                    "    FROM ALL_TAB_SUBPARTITIONS " +
                    "    WHERE TABLE_OWNER = ? " +
                    ") at2 ON apt.TABLE_NAME = at2.TABLE_NAME " +
                    "WHERE apt.TABLE_OWNER = ? " +
                    "ORDER BY apt.TOTAL_ROWS DESC");
            try (st; ) {
                // The four placeholders follow their textual order: inner aggregate owner,
                // partition-count owner, subpartition owner, then the outer owner filter. All
                // receive the same schema.
                st.setString(1, schemaName);
                st.setString(2, schemaName);
                st.setString(3, schemaName);
                st.setString(4, schemaName);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, String> table = new LinkedHashMap<>();
                        String tableName = rs.getString(1);
                        String tableRows = rs.getString(2);
                        String tableSize = rs.getString(3);
                        String partitionNum = rs.getString(4);
                        String subpartition = rs.getString(5);
                        table.put("name", tableName);
                        table.put("row", tableRows);
                        table.put("size", tableSize);
                        table.put("partition_num", partitionNum);
                        table.put("subpartition", subpartition);
                        table.put("partition_method", rs.getString(6));
                        // "partition_expression" receives PARTITIONING_KEY_COUNT, the number of
                        // partitioning key columns, so it holds a count rather than an expression.
                        table.put("partition_expression", rs.getString(7));
                        tables.add(table);
                    }
                }
            }
        } catch (Exception e) {
            log.error("partitionInfo查询异常:", e);
        }
        return tables;
    }

    /**
     * Lists all users except six built-in administrative accounts, ordered by name; it takes no
     * schema filter. Each entry gets a DDL script assembled by queryUserPrivilegesDDL, which runs
     * further queries while this cursor is open.
     */
    public List<HashMap<String, String>> getUsers(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        try {
            PreparedStatement pstmt = connection.prepareStatement("SELECT USERNAME, USER_ID, CREATED " +
                    " FROM ALL_USERS " +
                    " WHERE USERNAME NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'SYSBACKUP', 'SYSDG', 'SYSKM') ORDER BY USERNAME");
            try (pstmt) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next() ) {
                        String name = rs.getString(1);
                        HashMap<String, String> userInfo = new LinkedHashMap<>();
                        userInfo.put("name", name);
                        userInfo.put("ddl", queryUserPrivilegesDDL(connection, name));
                        result.add(userInfo);
                    }
                }
            }

        } catch (Exception e) {
            // As elsewhere, an error on one user stops the loop and returns the users gathered so
            // far.
            log.error("用户查询异常:", e);
        }

        return result;
    }


    // 获取用户权限
    private String queryUserPrivilegesDDL(Connection connection, String userName) {
        // Builds the user's script as its create statement followed by its privilege statements.
        // Both helpers must return non-null, since length() is called on each result directly.
        StringBuilder privilegesDDL = new StringBuilder();

        // 获取创建用户的基本语句
        String userCreateDDL = getUserCreateDDL(connection, userName);
        // The newline is added only after a non-empty create statement, so a user without one gets
        // no leading blank line.
        if (userCreateDDL.length() > 0) {
            privilegesDDL.append(userCreateDDL).append("\n");
        }

        // 获取各种权限的语句
        String privileges = getPrivilegesDDL(connection, userName);
        // A user with neither part produces an empty string, never null.
        if (privileges.length() > 0) {
            privilegesDDL.append(privileges);
        }

        return privilegesDDL.toString();

    }
}
