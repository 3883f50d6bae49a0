/*
 * Reads Oracle data-dictionary and metadata views through a caller-supplied JDBC connection to
 * gather migration-assessment data: roles with their rebuilt DDL, per-schema tablespace and
 * data-file figures, character set and comparison mode, and the list of non-built-in schemas. Role
 * DDL is built by chaining helpers: the role's CREATE statement from DBMS_METADATA, then its
 * system, role and object grants, each read from its own DBA view. Every public method catches its
 * own exceptions, logs them and returns whatever it gathered so far, so callers get empty or
 * partial results rather than errors.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods borrow the caller's Connection and never close it; only the statements and result
 * sets they open are closed here.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Returns the user's DDL from DBMS_METADATA, passed through processUserDDL, or "" when no row
     * comes back, the CLOB is null or any exception is raised.
     */
    private String getUserCreateDDL(Connection connection, String userName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT DBMS_METADATA.GET_DDL('USER', ?) AS DDL FROM DUAL")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    Clob clob = rs.getClob("DDL");
                    // The CLOB length is cast to int, so the whole text is read in one
                    // getSubString call starting at position 1.
                    return clob != null ? processUserDDL(clob.getSubString(1, (int) clob.length())) : "";
                }
            }
        } catch (Exception ex) {
            log.error("get user {} DDL error: ", userName, ex);
        }
        return "";
    }

    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        // Each role becomes a LinkedHashMap so the keys keep the order name, then ddl.
        List<HashMap<String, String>> result = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT ROLE FROM DBA_ROLES ORDER BY ROLE");
             ResultSet rs = pstmt.executeQuery()) {

            // For every role, several more statements run on the same connection while this role
            // cursor is still open, so the driver must allow nested open cursors.
            while (rs.next()) {
                String roleName = rs.getString(1);

                HashMap<String, String> roleInfo = new LinkedHashMap<>();
                roleInfo.put("name", roleName);
                // A failure inside the DDL helpers is caught there and only shortens the ddl text;
                // a failure in the role query itself stops the loop and returns the roles
                // collected so far.
                roleInfo.put("ddl", queryRolePrivilegesDDL(connection, roleName));

                result.add(roleInfo);
            }
        } catch (Exception ex) {
            log.error("角色查询异常:", ex);
        }
        return result;
    }

    // 查询角色权限DDL
    private String queryRolePrivilegesDDL(Connection connection, String roleName) {
        // Output is the CREATE ROLE statement, a newline, then the grant block; either part is
        // left out when it comes back empty.
        StringBuilder privilegesDDL = new StringBuilder();

        // 1. 生成角色创建语句
        String roleCreateDDL = getRoleCreateDDL(connection, roleName);
        if (roleCreateDDL.length() > 0) {
            privilegesDDL.append(roleCreateDDL).append("\n");
        }

        // 2. 生成权限赋予语句
        String privileges = getPrivilegesDDL(connection, roleName);
        if (privileges.length() > 0) {
            privilegesDDL.append(privileges);
        }

        return privilegesDDL.toString();
    }

    private String getRoleCreateDDL(Connection connection, String roleName) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT DBMS_METADATA.GET_DDL('ROLE', ?) AS DDL FROM DUAL")) {
            pstmt.setString(1, roleName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    Clob clob = rs.getClob("DDL");
                    // A null CLOB yields "" so queryRolePrivilegesDDL simply skips the CREATE
                    // part.
                    return clob != null ? formatRoleCreateDDL(clob.getSubString(1, (int) clob.length())) : "";
                }
            }
        } catch (Exception ex) {
            log.error("get role {} DDL error: ", roleName, ex);
        }
        return "";
    }

    /**
     * Example: an input of "\n   CREATE ROLE \"APP_ROLE\"\n" becomes "CREATE ROLE \"APP_ROLE\";".
     */
    private String formatRoleCreateDDL(String ddl) {
        // 去除首尾空白并以分号结尾
        return ddl.trim() + ";";
    }

    /**
     * Blocks are joined in a fixed order: system, role, object grants. Each block already ends in
     * ";\n", so the extra "\n" leaves a blank line between non-empty blocks.
     */
    private String getPrivilegesDDL(Connection connection, String name) {
        StringBuilder privilegesDDL = new StringBuilder();

        // 获取系统权限
        String roleSystemPrivileges = getSystemPrivileges(connection, name);
        if (roleSystemPrivileges.length() > 0) {
            privilegesDDL.append(roleSystemPrivileges).append("\n");
        }

        // 获取角色权限
        String roleRolePrivileges = getRolePrivileges(connection, name);
        if (roleRolePrivileges.length() > 0) {
            privilegesDDL.append(roleRolePrivileges).append("\n");
        }

        // 获取对象权限
        String roleObjectPrivileges = getObjectPrivileges(connection, name);
        if (roleObjectPrivileges.length() > 0) {
            privilegesDDL.append(roleObjectPrivileges);
        }

        return privilegesDDL.toString();
    }

    /**
     * Builds one GRANT per DBA_SYS_PRIVS row for the grantee. Only SQLException is caught, so a
     * failure mid-loop returns the statements built before it.
     */
    private String getSystemPrivileges(Connection connection, String userName) {
        StringBuilder ddl = new StringBuilder();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT PRIVILEGE, ADMIN_OPTION FROM DBA_SYS_PRIVS WHERE GRANTEE = ?")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // The privilege name is written unquoted because it is a keyword phrase, while
                    // the grantee is double-quoted so its exact case is kept. Example: row (CREATE
                    // SESSION, YES) for APP gives GRANT CREATE SESSION TO "APP" WITH ADMIN OPTION;
                    ddl.append("GRANT ")
                            .append(rs.getString(1))
                            .append(" TO ")
                            .append("\"").append(userName).append("\"");

                    // Any ADMIN_OPTION other than exactly "YES", null included, adds no admin
                    // clause.
                    if ("YES".equals(rs.getString(2))) {
                        ddl.append(" WITH ADMIN OPTION");
                    }
                    ddl.append(";\n");
                }
            }
        } catch (SQLException ex) {
            log.error("获取用户{}系统权限失败:", userName, ex);
        }
        return ddl.toString();
    }

    private String getRolePrivileges(Connection connection, String userName) {
        StringBuilder ddl = new StringBuilder();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT GRANTED_ROLE, ADMIN_OPTION FROM DBA_ROLE_PRIVS WHERE GRANTEE = ?")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Unlike system privileges, the granted role is an identifier, so it is
                    // double-quoted too. Example: (CONNECT, NO) for APP gives GRANT "CONNECT" TO
                    // "APP";
                    ddl.append("GRANT ")
                            .append("\"").append(rs.getString(1)).append("\"")
                            .append(" TO ")
                            .append("\"").append(userName).append("\"");

                    if ("YES".equals(rs.getString(2))) {
                        ddl.append(" WITH ADMIN OPTION");
                    }
                    ddl.append(";\n");
                }
            }
        } catch (SQLException ex) {
            log.error("获取用户{}角色权限失败:", userName, ex);
        }
        return ddl.toString();
    }

    private String getObjectPrivileges(Connection connection, String userName) {
        StringBuilder ddl = new StringBuilder();
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT OWNER, TABLE_NAME, PRIVILEGE FROM DBA_TAB_PRIVS WHERE GRANTEE = ?")) {
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by name, so the SELECT order does not matter here. Example:
                    // (HR, EMPLOYEES, SELECT) for APP gives GRANT SELECT ON "HR"."EMPLOYEES" TO
                    // "APP";
                    ddl.append("GRANT ")
                            .append(rs.getString("PRIVILEGE"))
                            .append(" ON ")
                            .append("\"").append(rs.getString("OWNER")).append("\"")
                            .append(".")
                            .append("\"").append(rs.getString("TABLE_NAME")).append("\"")
                            .append(" TO ")
                            .append("\"").append(userName).append("\"")
                            .append(";\n");
                }
            }
        } catch (SQLException ex) {
            log.error("获取用户{}对象权限失败:", userName, ex);
        }
        return ddl.toString();
    }

    @Override
    public List<HashMap<String, String>> getTableSpace(Connection connection, String schemaName) {
        List<HashMap<String, String>> result = new ArrayList<>();
        // The schema name is bound twice: once in schema_usage to total the schema's segment bytes
        // per tablespace, and once in EXISTS to keep only tablespaces holding at least one of its
        // segments. The join with dba_data_files gives one row per data file, so a tablespace with
        // two files gives two maps with the same name and occupiedSpace.
        String sql = "WITH schema_usage AS ( " +
                "    SELECT " +
                "         tablespace_name, " +
                "        SUM(bytes) as used_bytes " +
                "    FROM dba_segments " +
                "    WHERE owner = ? " +
                "    GROUP BY tablespace_name " +
                ") " +
                "SELECT " +
                "     t.tablespace_name AS TABLE_SPACE_NAME, " +
                "    u.used_bytes  AS OCCUPIED_SPACE, " +
                "    d.file_name AS DATA_FILE, " +
                "    d.bytes AS FILE_SIZE, " +
                "    d.autoextensible AS IS_AUTO_EXPANSION, " +
                "    t.BLOCK_SIZE  * d.INCREMENT_BY AS EXPANSION_SIZE, " +
                "    CASE " +
                "         WHEN d.autoextensible = 'YES' THEN d.maxbytes " +
                "        ELSE NULL " +
                "    END AS EXPANSION_UPPER_LIMIT, " +
                "    t.block_size * d.blocks  AS USE_SPACE, " +
                "    d.ONLINE_STATUS AS ONLINE_STATUS " +
                "FROM " +
                "     dba_tablespaces t " +
                "    JOIN dba_data_files d ON t.tablespace_name = d.tablespace_name " +
                "    LEFT JOIN schema_usage u ON t.tablespace_name = u.tablespace_name " +
                "WHERE " +
                "     EXISTS ( " +
                "        SELECT 1 " +
                "         FROM dba_segments s " +
                "         WHERE s.owner = ? " +
                "         AND s.tablespace_name = t.tablespace_name " +
                "    )";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // Parameter order follows the SQL text: index 1 is the CTE filter, index 2 the EXISTS
            // filter.
            pstmt.setString(1, schemaName);
            pstmt.setString(2, schemaName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    HashMap<String, String> info = new LinkedHashMap<>();
                    // Values are read by position, so these keys must stay in step with the SELECT
                    // column order. EXPANSION_UPPER_LIMIT is NULL for files that do not
                    // auto-extend, and getString then stores null under extendMax.
                    info.put("name", rs.getString(1));
                    info.put("occupiedSpace", rs.getString(2));
                    info.put("dataFile", rs.getString(3));
                    info.put("fileSize", rs.getString(4));
                    info.put("autoExtend", rs.getString(5));
                    info.put("extendSize", rs.getString(6));
                    info.put("extendMax", rs.getString(7));
                    info.put("usedSpace", rs.getString(8));
                    info.put("onlineStatus", rs.getString(9));
                    result.add(info);
                }
            }
        } catch (Exception ex) {
            log.error("角色查询异常:", ex);
        }
        return result;
    }

    @Override
    public MigrationAssessment getDbInfo(Connection connection, String databaseName) {
        MigrationAssessment migrationAssessment = new MigrationAssessment();
        // Each lookup has its own try so a failure reading the character set still lets the
        // comparison-mode lookup run.
        try {
            String sql = "SELECT PARAMETER, VALUE FROM nls_database_parameters "
                    + "WHERE PARAMETER = 'NLS_CHARACTERSET'";
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                try (ResultSet rs = st.executeQuery()) {
                    // If the parameter row is missing, the character set is left unset on the
                    // returned object.
                    if (rs.next()) {
                        migrationAssessment.setCharacterSetClient(rs.getString("VALUE"));

                    }
                }
            }
        } catch (Exception ex) {
            log.error("characterSetClient查询异常:", ex);
        }
        String caseSensitive = null;
        try {
            String sql = "SELECT PARAMETER, VALUE FROM nls_database_parameters "
                    + "WHERE parameter = 'NLS_COMP'";
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        caseSensitive = rs.getString("VALUE");
                    }
                }
            }
        } catch (Exception ex) {
            log.error("characterSetClient查询异常:", ex);
        }
        // Only an NLS_COMP of exactly BINARY maps to "是"; any other value, or null when the row is
        // missing or the query failed, maps to "否".
        if ("BINARY".equals(caseSensitive)) {
            migrationAssessment.setCaseSensitive("是");
        } else {
            migrationAssessment.setCaseSensitive("否");
        }
        return migrationAssessment;
    }


    @Override
    public Object getSourceSchema(Connection connection) {
        List<String> schemaList = new ArrayList<>();
        // Closing the Statement at the end of this block also closes the ResultSet opened from it,
        // which is not listed in the resources.
        try (Statement st = connection.createStatement()) {
            // Listed accounts are excluded by exact, case-sensitive name match, and the result is
            // sorted by username.
            ResultSet rs = st.executeQuery("SELECT USERNAME AS SCHEMA_NAME FROM ALL_USERS "
                    + "WHERE USERNAME NOT IN "
                    + "('SYS', 'SYSTEM', 'DBSNMP', 'SYSMAN', 'MGMT_VIEW', 'OUTLN', 'FLOWS_FILES', 'MDSYS', "
                    + "'ORDSYS', 'XDB', 'CTXSYS', 'ANONYMOUS', 'EXFSYS', 'MDDATA', 'ORACLE_OCM', "
                    + "'DIP', 'APEX_PUBLIC_USER', 'SPATIAL_CSW_ADMIN_USR', 'SPATIAL_WFS_ADMIN_USR', "
                    + "'WMSYS', 'APPQOSSYS', 'AUDSYS', 'GSMADMIN_INTERNAL', 'DVSYS', 'OJVMSYS', "
                    + "'LBACSYS', 'REMOTE_SCHEDULER_AGENT', 'DVF', 'SYSBACKUP', 'SYSDG', 'SYSKM', 'SYSRAC') "
                    + "ORDER BY USERNAME");
            while (rs.next()) {
                schemaList.add(rs.getString(1));
            }
        } catch (Exception ex) {
            log.error("sourceSchema查询异常:", ex);
        }
        // A List<String> is returned through the Object return type; on failure it holds the names
        // read before the error.
        return schemaList;
    }
}
