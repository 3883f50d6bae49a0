/*
 * Stand-in for the unavailable com.pelvovex.parser library: reads the indexes of a Xugu table over
 * JDBC from ALL_INDEXES and builds each one's full CREATE INDEX statement, partition clause included.
 */
package com.pelvovex.parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import com.pelvovex.metadata.IndexMeta;

public class ObjectParsing {

    private static final String QUERY_TABLE_INDEX_SQL = "SELECT i.INDEX_NAME, i.KEYS, i.IS_UNIQUE, i.INDEX_TYPE, i.IS_LOCAL, "
            + "i.PARTI_TYPE, i.PARTI_NUM, i.PARTI_KEY FROM ALL_INDEXES i "
            + "LEFT JOIN ALL_TABLES t ON t.TABLE_ID = i.TABLE_ID "
            + "LEFT JOIN ALL_SCHEMAS s ON s.SCHEMA_ID = t.SCHEMA_ID "
            + "WHERE s.SCHEMA_NAME = ? AND t.TABLE_NAME = ?";

    /**
     * Returns the indexes of one table. names holds the schema name and the table name, each of
     * which may come wrapped in single quotes.
     */
    public Vector<IndexMeta> collectTableIndex(Connection conn, String[] names, Parsing.TableType tableType) {
        String schemaName = unquote(names[0]);
        String tableName = unquote(names[1]);
        Vector<IndexMeta> indexes = new Vector<>();
        try (PreparedStatement ps = conn.prepareStatement(QUERY_TABLE_INDEX_SQL)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    IndexMeta index = new IndexMeta();
                    index.setIndexName(rs.getString("INDEX_NAME"));
                    index.setSql(buildSql(schemaName, tableName, rs));
                    indexes.add(index);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return indexes;
    }

    private static String buildSql(String schemaName, String tableName, ResultSet rs) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE ");
        if (rs.getBoolean("IS_UNIQUE")) {
            sql.append("UNIQUE ");
        }
        sql.append("INDEX \"").append(rs.getString("INDEX_NAME")).append("\" ON \"")
                .append(schemaName).append("\".\"").append(tableName).append("\"(")
                .append(rs.getString("KEYS")).append(")");
        sql.append(" INDEXTYPE IS ").append(indexTypeName(rs.getInt("INDEX_TYPE")));
        int partiType = rs.getInt("PARTI_TYPE");
        if (partiType != 0) {
            sql.append(rs.getBoolean("IS_LOCAL") ? " LOCAL" : " GLOBAL");
            sql.append(" PARTITION BY ").append(partiTypeName(partiType))
                    .append("(").append(rs.getString("PARTI_KEY")).append(")");
            int partiNum = rs.getInt("PARTI_NUM");
            if (partiNum > 0) {
                sql.append(" PARTITIONS ").append(partiNum);
            }
        }
        return sql.append(";").toString();
    }

    private static String indexTypeName(int indexType) {
        switch (indexType) {
            case 1:
                return "RTREE";
            case 2:
                return "FULLTEXT";
            case 3:
                return "BITMAP";
            case 4:
                return "UNION";
            default:
                return "BTREE";
        }
    }

    private static String partiTypeName(int partiType) {
        switch (partiType) {
            case 1:
                return "RANGE";
            case 2:
                return "LIST";
            default:
                return "HASH";
        }
    }

    private static String unquote(String name) {
        if (name != null && name.length() >= 2 && name.startsWith("'") && name.endsWith("'")) {
            return name.substring(1, name.length() - 1).replace("''", "'");
        }
        return name;
    }
}
