/*
 * Stand-in for the unavailable com.pelvovex.parser library: reads the DDL of Xugu objects over
 * JDBC through the database's DBMS_METADATA package.
 */
package com.pelvovex.parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Parsing {

    /** Which tables a parse covers. */
    public enum TableType {
        ALL
    }

    private static final String QUERY_DDL_SQL = "SELECT UTL_RAW.CAST_TO_VARCHAR2(DBMS_METADATA.GET_DDL(?, ?, ?)) AS DEFINE FROM dual";

    private static final String QUERY_SCHEMA_TABLES_SQL = "SELECT t.TABLE_NAME FROM ALL_TABLES t "
            + "LEFT JOIN ALL_SCHEMAS s ON s.SCHEMA_ID = t.SCHEMA_ID WHERE s.SCHEMA_NAME = ? ORDER BY t.TABLE_NAME";

    /**
     * Returns the DDL of one object of the given kind (TABLE, VIEW, ...), or an empty string when
     * the database gives none.
     */
    public String getObjectDDL(Connection conn, String schemaName, String objectName, String kind) {
        try (PreparedStatement ps = conn.prepareStatement(QUERY_DDL_SQL)) {
            ps.setString(1, kind);
            ps.setString(2, objectName);
            ps.setString(3, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String ddl = rs.getString(1);
                    return ddl == null ? "" : ddl;
                }
            }
            return "";
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the DDL of every table of one schema, keyed by "schema.table" in table-name order.
     */
    public Map<String, String> getTableDDLForMap(Connection conn, String schemaName) {
        List<String> tableNames = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(QUERY_SCHEMA_TABLES_SQL)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tableNames.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        Map<String, String> ddlMap = new LinkedHashMap<>();
        for (String tableName : tableNames) {
            ddlMap.put(schemaName + "." + tableName, getObjectDDL(conn, schemaName, tableName, "TABLE"));
        }
        return ddlMap;
    }
}
