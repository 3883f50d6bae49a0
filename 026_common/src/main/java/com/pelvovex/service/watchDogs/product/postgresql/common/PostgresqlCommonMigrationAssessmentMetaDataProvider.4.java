/*
 * Reads a PostgreSQL schema's functions, views, triggers, sequences and large tables from the
 * system catalogs, and returns each object as a string map for a migration assessment. Most list
 * methods run one catalog query for the schema and then, for each row, call a private helper that
 * runs a second query on the same connection to fetch that object's definition. The connection
 * must therefore stay open until the list is returned. Helpers return an "Error retrieving DDL:
 * ..." string in place of the definition, so one failing object does not end the listing. Most
 * list methods log errors and return whatever was collected so far; sequences rethrow instead.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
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

public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Only rows with prokind 'f' are listed, so procedures, aggregates and window functions are
     * left out. Overloads share a name, so each overload yields its own entry with a repeated
     * "name".
     */
    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> functionInfoList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT p.proname AS procedure_name " +
                        "FROM pg_proc p " +
                        "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                        "WHERE n.nspname = ? AND p.prokind = 'f'")) {
            pstmt.setString(1, schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String functionName = rs.getString(1);
                    HashMap<String, String> functionInfo = new LinkedHashMap<>();
                    functionInfo.put("name", functionName);
                    // The helper looks up by schema and name only, so with several overloads every
                    // entry gets whichever matching definition the query returns first.
                    functionInfo.put("ddl", getProcedureOrFunctionDDL(connection, schemaName, functionName));
                    functionInfoList.add(functionInfo);
                }
            }
        } catch (Exception ex) {
            log.error("functions查询异常:", ex);
        }
        return functionInfoList;
    }

    /**
     * pg_get_functiondef yields a complete CREATE OR REPLACE statement. There is no prokind filter
     * here, so a procedure with the same name can match as well. The method returns "" when no row
     * matches.
     */
    private String getProcedureOrFunctionDDL(Connection connection, String schemaName, String name) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT pg_get_functiondef(p.oid) AS procedure_ddl " +
                        "FROM pg_proc p " +
                        "JOIN pg_namespace n ON p.pronamespace = n.oid " +
                        "WHERE n.nspname = ? AND p.proname = ?")) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, name);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (java.sql.SQLException ex) {
            // The error text takes the place of the DDL, and callers can only tell it apart by
            // this prefix.
            return "Error retrieving DDL: " + ex.getMessage();
        }
        return "";
    }

    /**
     * pg_views covers ordinary views only; materialized views are not in it, so they never appear
     * in this list.
     */
    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> viewInfoList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT viewname FROM pg_views WHERE schemaname = ?")) {
            pstmt.setString(1, schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String viewName = rs.getString(1);
                    HashMap<String, String> viewInfo = new LinkedHashMap<>();
                    viewInfo.put("name", viewName);
                    viewInfo.put("ddl", getViewDDL(connection, schemaName, viewName));
                    viewInfoList.add(viewInfo);
                }
            }
        } catch (Exception ex) {
            log.error("views查询异常:", ex);
        }
        return viewInfoList;
    }

    private String getViewDDL(Connection connection, String schema, String viewName) {
        try {
            // The ?::regclass cast parses this text as an SQL name, so case folding and quoting
            // rules apply to it. A name that does not resolve raises SQLException and comes back
            // as the error string.
            String viewIdentifier = schema + "." + viewName;
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT pg_get_viewdef(?::regclass, true) AS view_ddl")) {
                pstmt.setString(1, viewIdentifier);
                try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        String viewDDL = rs.getString(1);
                        // A null definition falls through to the "" return rather than producing a
                        // header with no body.
                        if (viewDDL != null) {
                            return "CREATE OR REPLACE VIEW " + viewIdentifier + " AS " + viewDDL;
                        }
                    }
                }
            }
        } catch (java.sql.SQLException ex) {
            return "Error retrieving DDL: " + ex.getMessage();
        }
        return "";
    }

    /**
     * NOT tgisinternal drops system-generated triggers, such as those that enforce foreign keys.
     * The table name is read as well because a trigger name is unique only within its table.
     */
    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> triggerInfoList = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT tg.tgname AS trigger_name, tbl.relname AS table_name " +
                        "FROM pg_trigger tg " +
                        "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                        "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                        "WHERE nsp.nspname = ? AND NOT tg.tgisinternal")) {
            pstmt.setString(1, schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String triggerName = rs.getString(1);
                    String tableName = rs.getString(2);
                    HashMap<String, String> triggerInfo = new LinkedHashMap<>();
                    triggerInfo.put("name", triggerName);
                    triggerInfo.put("ddl", getTriggerDDL(connection, schemaName, tableName, triggerName));
                    triggerInfoList.add(triggerInfo);
                }
            }
        } catch (Exception ex) {
            log.error("triggers查询异常:", ex);
        }
        return triggerInfoList;
    }

    /**
     * The lookup is pinned by schema, table and trigger name. pg_get_triggerdef with pretty output
     * returns the full CREATE TRIGGER statement.
     */
    private String getTriggerDDL(Connection connection, String schemaName, String tableName, String triggerName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT pg_get_triggerdef(tg.oid, true) AS trigger_def " +
                        "FROM pg_trigger tg " +
                        "JOIN pg_class tbl ON tg.tgrelid = tbl.oid " +
                        "JOIN pg_namespace nsp ON tbl.relnamespace = nsp.oid " +
                        "WHERE nsp.nspname = ? AND tbl.relname = ? AND tg.tgname = ? AND NOT tg.tgisinternal")) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, tableName);
            pstmt.setString(3, triggerName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (java.sql.SQLException ex) {
            return "Error retrieving DDL: " + ex.getMessage();
        }
        return "";
    }

    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        // Collections.emptyList is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

    public List<HashMap<String, String>> getSequences(Connection connection, String schemaName) throws SQLException {
        List<HashMap<String, String>> sequenceInfoList = new ArrayList<>();
        // The DDL is assembled in SQL from pg_sequences columns. For example, public.s as bigint,
        // increment 1, min 1, max 9223372036854775807, start 1 and no cycle gives "CREATE SEQUENCE
        // public.s AS bigint INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 START WITH 1
        // NO CYCLE;". Only these options are carried over, so the cache size is not included.
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT      sequencename,     'CREATE SEQUENCE ' || schemaname || '.' || sequencename ||     ' AS ' || data_type ||     ' INCREMENT BY ' || increment_by ||     ' MINVALUE ' || min_value ||     ' MAXVALUE ' || max_value ||     ' START WITH ' || start_value ||     CASE WHEN cycle THEN ' CYCLE' ELSE ' NO CYCLE' END ||\n    ';' as ddl FROM pg_sequences  WHERE schemaname = ? ")) {
            pstmt.setString(1,schemaName);
            try (java.sql.ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String sequenceName = rs.getString(1);
                    String sequenceDDL = rs.getString(2);
                    // This is a plain HashMap, so key iteration order is not guaranteed to be
                    // "name" then "ddl", unlike the LinkedHashMap entries elsewhere.
                    HashMap<String, String> sequenceInfo = new HashMap<>();
                    sequenceInfo.put("name", sequenceName);
                    sequenceInfo.put("ddl", sequenceDDL);
                    sequenceInfoList.add(sequenceInfo);
                }
            }
        } catch (java.sql.SQLException ex) {
            log.error("sequences查询异常:", ex);
            throw ex;
        }
        return sequenceInfoList;
    }

    /**
     * Lists ordinary tables with more than 10,000,000 live rows, as estimated by the statistics
     * collector, that have no text or bytea column, ordered by row count descending. For example,
     * 12,000,000 rows with only int columns is listed; the same table with one text column is not;
     * 9,000,000 rows is not. A table with no statistics row has a null n_live_tup, fails the
     * filter and is dropped despite the LEFT JOIN. Errors are logged and the list collected so far
     * is returned.
     */
    public List<HashMap<String,String>> getBigTableInfo(Connection connection,String schemaName) {
        List<HashMap<String,String>> tables = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT " +
                        "       C.relname AS table_name, " +
                        "       n_live_tup AS table_rows, " +
                        "       pg_total_relation_size(C.oid) AS table_size " +
                        "   FROM " +
                        "       pg_class C " +
                        "   LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) " +
                        "   LEFT JOIN pg_stat_user_tables S ON (S.relname = C.relname AND S.schemaname = N.nspname) " +
                        "   WHERE " +
                        "       nspname = ? " +
                        "       AND relkind = 'r' " +
                        "       AND n_live_tup > 10000000 " +
                        "       AND C.relname NOT IN ( " +
                        "           SELECT DISTINCT attrelid::regclass::text " +
                        "           FROM pg_attribute a " +
                        "           JOIN pg_class c ON a.attrelid = c.oid " +
                        "           JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "           WHERE n.nspname = ? " +
                        "             AND (a.atttypid = 'text'::regtype " +
                        "                   OR a.atttypid = 'bytea'::regtype) " +
                        "       ) " +
                        "   ORDER BY " +
                        "       n_live_tup DESC"
        )) {
            // The schema is bound twice: once for the outer table filter and once for the subquery
            // that excludes tables with text or bytea columns.
            st.setString(1, schemaName);
            st.setString(2, schemaName);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> table = new LinkedHashMap<>();
                    String tableName = rs.getString(1);
                    // Numeric columns are read as decimal text, such as "12000000".
                    // pg_total_relation_size gives bytes and includes indexes and TOAST data.
                    String tableRows = rs.getString(2);
                    String tableSize = rs.getString(3);
                    table.put("name", tableName);
                    table.put("row", tableRows);
                    table.put("size", tableSize);
                    tables.add(table);
                }
            }
        } catch (Exception ex) {
            log.error("bigTableInfo查询异常:", ex);
        }
        return tables;
    }

}
