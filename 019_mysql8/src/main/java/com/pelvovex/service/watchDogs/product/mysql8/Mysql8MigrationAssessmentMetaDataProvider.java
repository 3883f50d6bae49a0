/*
 * Reads migration-assessment metadata from a MySQL 8 source. It gathers CHECK constraints per
 * schema, adds generated non-negative checks for unsigned columns, and lists login accounts and
 * roles with DDL text that recreates them and their privileges. Accounts and roles come from one
 * shared query over mysql.user that tags each row USER or ROLE. getUsers and getRoles each keep
 * one tag and, for each kept row, run a second query that joins CREATE and GRANT lines into one
 * newline-separated string. Query failures are logged and swallowed, so callers get partial lists
 * or null DDL rather than exceptions.
 */
package com.pelvovex.service.watchDogs.product.mysql8;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonMigrationAssessmentMetaDataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the shared MySQL provider only for constraint, user and role lookup; statements and
 * result sets are closed here, but the connection passed in is used as given and never closed.
 */
public class Mysql8MigrationAssessmentMetaDataProvider extends MysqlCommonMigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(Mysql8MigrationAssessmentMetaDataProvider.class);

    /**
     * Rows come back as user, host, type, user_host, and callers read columns 1 and 3 by position,
     * so the column order matters. An account is tagged ROLE only when it is locked, its password
     * is expired and its authentication string is empty; anything else is USER. root and every
     * name starting with mysql. are dropped, since the NOT LIKE pattern already matches the listed
     * mysql.* names.
     */
    private static final String QUERY_ALL_USER_SQL = """
    SELECT 
        user,
        host,
        CASE 
            WHEN account_locked = 'Y' AND password_expired = 'Y' AND authentication_string = '' THEN 'ROLE'
            ELSE 'USER'
        END AS type,
        CONCAT(user, '@', host) AS user_host
    FROM mysql.user 
    WHERE user NOT LIKE 'mysql.%' 
    AND user NOT IN ('root', 'mysql.sys', 'mysql.session', 'mysql.infoschema');""";

    public Mysql8MigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {super(factoryProvider);}

    /**
     * Collects the CHECK constraints of the given schemas and adds generated
     * ">= 0" checks for unsigned columns, grouped by schema.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(
            Connection connection,
            List<String> schemaList,
            Map<String, Map<String, String>> schemaGroupedDdlMap) {

        // Shared by both phases below: constraints from the query are added first, and generated
        // unsigned checks are then appended to the same per-schema list.
        HashMap<String, List<HashMap<String, String>>> result = new HashMap<>();

        StringBuilder sqlBuilder = new StringBuilder();
        // Builds one SELECT per schema joined by UNION ALL, each with one placeholder, so the
        // statement has exactly schemaList.size() parameters; for schemas [a, b] there are two ?
        // marks, bound to a and then b.
        for (int i = 0; i < schemaList.size(); i++) {
            if (i > 0) {
                sqlBuilder.append("\nUNION ALL\n\n");
            }
            sqlBuilder.append("SELECT \n")
                    .append("    tc.TABLE_SCHEMA,\n")
                    .append("    tc.TABLE_NAME,\n")
                    .append("    tc.CONSTRAINT_NAME,\n")
                    .append("    cc.CHECK_CLAUSE \n")
                    .append("FROM information_schema.TABLE_CONSTRAINTS tc\n")
                    .append("JOIN information_schema.CHECK_CONSTRAINTS cc \n")
                    .append("    ON tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME \n")
                    .append("    AND tc.TABLE_SCHEMA = cc.CONSTRAINT_SCHEMA\n")
                    .append("WHERE tc.CONSTRAINT_TYPE = 'CHECK' \n")
                    .append("  AND tc.TABLE_SCHEMA = ?\n");
        }

        try (PreparedStatement st = connection.prepareStatement(sqlBuilder.toString())) {
            // JDBC parameters are 1-based, hence i + 1 against the 0-based list index.
            for (int i = 0; i < schemaList.size(); i++) {
                st.setString(i + 1, schemaList.get(i));
            }

            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // The labels are looked up in lower case although the query selects upper-case
                    // names; JDBC matches column labels in getString(String) without regard to
                    // case.
                    String schema = rs.getString("table_schema");
                    String tableName = rs.getString("table_name");
                    String constraintName = rs.getString("constraint_name");
                    String searchCondition = rs.getString("check_clause");

                    // Rows lacking schema, table or constraint name are skipped; a null check
                    // clause is not filtered and would be concatenated as the text null.
                    if (schema != null && tableName != null && constraintName != null) {
                        HashMap<String, String> constraintInfo = new HashMap<>();
                        constraintInfo.put("schema", schema);
                        constraintInfo.put("table", tableName);
                        constraintInfo.put("name", constraintName);

                        // These identifiers use double quotes, unlike the backticks used for
                        // generated checks below; schema s, table t, constraint c and clause x > 1
                        // give ALTER TABLE "s"."t" ADD CONSTRAINT "c" CHECK(x > 1);
                        String ddl = "ALTER TABLE \"" + schema + "\".\"" + tableName +
                                "\" ADD CONSTRAINT \"" + constraintName +
                                "\" CHECK(" + searchCondition + ");";
                        constraintInfo.put("ddl", ddl);

                        // computeIfAbsent creates a schema's list on its first constraint row, so
                        // this phase adds no key for a schema without CHECK rows.
                        result.computeIfAbsent(schema, k -> new ArrayList<>()).add(constraintInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while preparing, binding or reading is only logged; execution then
            // continues with the unsigned-column phase, so the result may hold generated checks
            // without any queried ones.
            log.error("getConstraintBySchemas error:", e);
        }

        // Second phase, which needs no connection and also runs after the query above has failed:
        // schemaGroupedDdlMap maps a schema name to a map from table name to a JSON array of
        // column metadata.
        schemaGroupedDdlMap.forEach((schemaName, ddlMap) -> {
            List<HashMap<String, String>> constraintList = new java.util.ArrayList<>();
            ddlMap.forEach((table, srcField) -> {
                // This parse sits outside the try block, so malformed JSON in a value is not
                // caught here and the exception leaves the method.
                List<ColumnMetaDataPojo> sourceColumn = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
                sourceColumn.forEach(column -> {
                    HashMap<String, String> constraint = new HashMap<>();
                    // A case-insensitive substring test on the type text, so int unsigned, BIGINT
                    // UNSIGNED ZEROFILL and similar all qualify; the map built for each column is
                    // kept only when the type qualifies.
                    if (column.getColumnType().toLowerCase().contains("unsigned")) {
                        String constraintName = "cons_" + table + "_" + column.getColumnName();
                        String checkCondition = "`" + column.getColumnName() + "` >= 0";
                        // Example: schema s, table t and a column age of type int unsigned give
                        // the name cons_t_age and the text ALTER TABLE `s`.`t` ADD CONSTRAINT
                        // `cons_t_age` CHECK((`age` >= 0));
                        String constraintDdl = String.format("ALTER TABLE `%s`.`%s` ADD CONSTRAINT `%s` CHECK((%s));", schemaName, table, constraintName, checkCondition);
                        constraint.put("name", constraintName);
                        constraint.put("ddl", constraintDdl);
                        constraint.put("table", table);
                        constraintList.add(constraint);
                    }
                });
            });
            // Runs for every schema key of schemaGroupedDdlMap, so each such schema appears in the
            // result, with an empty list when it has neither queried constraints nor unsigned
            // columns.
            result.computeIfAbsent(schemaName, k -> new ArrayList<>()).addAll(constraintList);
        });

        // The result is a plain HashMap, so the order in which schemas are iterated is not
        // defined.
        return result;

    }

    /**
     * 用户查询
     */
    @Override
    public List<HashMap<String, String>> getUsers(Connection connection) {
        // Each kept row triggers a further query on the same connection while this result set is
        // still open; the list keeps the order of the rows returned.
        List<HashMap<String, String>> result = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(QUERY_ALL_USER_SQL);
             ResultSet rs = pstmt.executeQuery()){
            while (rs.next()) {
                // Columns are read by position: 1 is the user name and 3 the USER/ROLE tag, while
                // host and user_host are not used.
                String name = rs.getString(1);
                String type = rs.getString(3);
                if ("USER".equals(type)){
                    HashMap<String, String> userInfo = new LinkedHashMap<>();
                    userInfo.put("name", name);
                    // Only the name is passed, not the host, so the DDL gathers rows for every
                    // host of that name; a name present on two hosts yields two entries with
                    // identical ddl text, and a failed lookup stores null.
                    userInfo.put("ddl", getUserDdl(connection, name));
                    result.add(userInfo);
                }
            }
        } catch (Exception e) {
            log.error("用户查询异常:",e);
        }
        return result;
    }

    /**
     * Binds the user name to six placeholders, one per UNION ALL branch, and returns the first
     * column of the aggregated row. GROUP_CONCAT collapses every branch row into one string joined
     * by newlines; when no branch yields a row, the aggregate is NULL and null is returned, as it
     * also is after a SQLException.
     */
    private String getUserDdl(Connection connection, String name) {
            // In this text block \\' reaches SQL as \', an escaped quote inside a MySQL string,
            // and '' is one quote too, so branch 1 emits CREATE USER IF NOT EXISTS 'app'@'%'
            // IDENTIFIED BY '<password>'; and only for unlocked accounts with a non-empty
            // authentication string. In branches 2 and 3 CONCAT_WS skips the NULLs from IF, giving
            // lines such as GRANT SELECT, INSERT ON *.* TO 'app'@'%';. Branch 6 lists roles
            // granted to this user through role_edges.to_user.
            String sql = """
            SELECT GROUP_CONCAT(ddl_statement ORDER BY sort_order SEPARATOR '\\n') AS user_ddl
            FROM (
                -- 用户创建语句
                SELECT 
                    1 AS sort_order,
                    CONCAT(
                        'CREATE USER IF NOT EXISTS \\'', 
                        user, 
                        '\\'@\\'', 
                        host, 
                        '\\' IDENTIFIED BY ''<password>'';'
                    ) AS ddl_statement
                FROM mysql.user 
                WHERE user = ? 
                AND account_locked = 'N' 
                AND authentication_string != ''
                
                UNION ALL
                
                -- 用户全局权限
                SELECT 
                    2 AS sort_order,
                    CONCAT(
                        'GRANT ',
                        TRIM(TRAILING ', ' FROM 
                            CONCAT_WS(', ',
                                IF(Select_priv='Y','SELECT', NULL),
                                IF(Insert_priv='Y','INSERT', NULL),
                                IF(Update_priv='Y','UPDATE', NULL),
                                IF(Delete_priv='Y','DELETE', NULL),
                                IF(Create_priv='Y','CREATE', NULL),
                                IF(Drop_priv='Y','DROP', NULL),
                                IF(Reload_priv='Y','RELOAD', NULL),
                                IF(Process_priv='Y','PROCESS', NULL),
                                IF(File_priv='Y','FILE', NULL),
                                IF(Grant_priv='Y','GRANT OPTION', NULL),
                                IF(References_priv='Y','REFERENCES', NULL),
                                IF(Index_priv='Y','INDEX', NULL),
                                IF(Alter_priv='Y','ALTER', NULL),
                                IF(Show_db_priv='Y','SHOW DATABASES', NULL),
                                IF(Super_priv='Y','SUPER', NULL),
                                IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES', NULL),
                                IF(Lock_tables_priv='Y','LOCK TABLES', NULL),
                                IF(Execute_priv='Y','EXECUTE', NULL),
                                IF(Repl_slave_priv='Y','REPLICATION SLAVE', NULL),
                                IF(Repl_client_priv='Y','REPLICATION CLIENT', NULL),
                                IF(Create_view_priv='Y','CREATE VIEW', NULL),
                                IF(Show_view_priv='Y','SHOW VIEW', NULL),
                                IF(Create_routine_priv='Y','CREATE ROUTINE', NULL),
                                IF(Alter_routine_priv='Y','ALTER ROUTINE', NULL),
                                IF(Create_user_priv='Y','CREATE USER', NULL),
                                IF(Event_priv='Y','EVENT', NULL),
                                IF(Trigger_priv='Y','TRIGGER', NULL),
                                IF(Create_tablespace_priv='Y','CREATE TABLESPACE', NULL)
                            )
                        ),
                        ' ON *.* TO \\'', 
                        user, 
                        '\\'@\\'', 
                        host, 
                        '\\';'
                    ) AS ddl_statement
                FROM mysql.user 
                WHERE user = ?
                AND account_locked = 'N' 
                AND authentication_string != ''
                HAVING ddl_statement IS NOT NULL 
                AND ddl_statement NOT LIKE 'GRANT  ON *.* TO %'
                
                UNION ALL
                
                -- 用户数据库权限
                SELECT 
                    3 AS sort_order,
                    CONCAT(
                        'GRANT ',
                        TRIM(TRAILING ', ' FROM 
                            CONCAT_WS(', ',
                                IF(Select_priv='Y','SELECT', NULL),
                                IF(Insert_priv='Y','INSERT', NULL),
                                IF(Update_priv='Y','UPDATE', NULL),
                                IF(Delete_priv='Y','DELETE', NULL),
                                IF(Create_priv='Y','CREATE', NULL),
                                IF(Drop_priv='Y','DROP', NULL),
                                IF(Grant_priv='Y','GRANT OPTION', NULL),
                                IF(References_priv='Y','REFERENCES', NULL),
                                IF(Index_priv='Y','INDEX', NULL),
                                IF(Alter_priv='Y','ALTER', NULL),
                                IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES', NULL),
                                IF(Lock_tables_priv='Y','LOCK TABLES', NULL),
                                IF(Create_view_priv='Y','CREATE VIEW', NULL),
                                IF(Show_view_priv='Y','SHOW VIEW', NULL),
                                IF(Create_routine_priv='Y','CREATE ROUTINE', NULL),
                                IF(Alter_routine_priv='Y','ALTER ROUTINE', NULL),
                                IF(Execute_priv='Y','EXECUTE', NULL),
                                IF(Event_priv='Y','EVENT', NULL),
                                IF(Trigger_priv='Y','TRIGGER', NULL)
                            )
                        ),
                        ' ON `', 
                        Db, 
                        '`.* TO \\'', 
                        User, 
                        '\\'@\\'', 
                        Host, 
                        '\\';'
                    ) AS ddl_statement
                FROM mysql.db 
                WHERE User = ?
                HAVING ddl_statement IS NOT NULL 
                AND ddl_statement NOT LIKE 'GRANT  ON %'
                
                UNION ALL
                
                -- 用户表级权限
                SELECT 
                    4 AS sort_order,
                    CONCAT(
                        'GRANT ',
                        Table_priv,
                        ' ON `',
                        Db,
                        '`.`',
                        Table_name,
                        '` TO \\'',
                        User,
                        '\\'@\\'',
                        Host,
                        '\\';'
                    ) AS ddl_statement
                FROM mysql.tables_priv 
                WHERE User = ?
                AND Table_priv != ''
                
                UNION ALL
                
                -- 用户列级权限
                SELECT 
                    5 AS sort_order,
                    CONCAT(
                        'GRANT ',
                        Column_priv,
                        ' (`',
                        Column_name,
                        '`) ON `',
                        Db,
                        '`.`',
                        Table_name,
                        '` TO \\'',
                        User,
                        '\\'@\\'',
                        Host,
                        '\\';'
                    ) AS ddl_statement
                FROM mysql.columns_priv 
                WHERE User = ?
                AND Column_priv != ''
                
                UNION ALL
                
                -- MySQL 8.0 用户被授予的角色
                SELECT 
                    6 AS sort_order,
                    CONCAT(
                        'GRANT `',
                        from_user,
                        '`@`',
                        from_host,
                        '` TO `',
                        to_user,
                        '`@`',
                        to_host,
                        '`',
                        IF(with_admin_option='Y', ' WITH ADMIN OPTION', ''),
                        ';'
                    ) AS ddl_statement
                FROM mysql.role_edges
                WHERE to_user = ?
            ) AS user_ddl
            ORDER BY sort_order;
            """;


            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                // 设置6个参数
                for (int i = 1; i <= 6; i++) {
                    // The text holds exactly six placeholders in branch order; if a branch is
                    // added or removed, this bound has to change with it, or execution fails on a
                    // parameter count mismatch.
                    pstmt.setString(i, name);
                }

                try (ResultSet rs = pstmt.executeQuery()) {
                    // The outer query aggregates without GROUP BY, so it yields one row; the check
                    // only guards against an empty result set.
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
            } catch (SQLException e) {
                log.error("用户ddl查询异常: ",e);
            }
            return null;
    }

    /**
     * Mirrors getUsers over the same account query but keeps rows tagged ROLE; each map holds the
     * role name and its DDL text, which may be null.
     */
    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        List<HashMap<String, String>> result = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(QUERY_ALL_USER_SQL);
             ResultSet rs = pstmt.executeQuery()){
            while (rs.next()) {
                String roleName = rs.getString(1);
                String type = rs.getString(3);
                if ("ROLE".equals(type)){
                    HashMap<String, String> roleInfo = new LinkedHashMap<>();
                    roleInfo.put("name", roleName);
                    // As with users, only the name is passed, so every host of that role name
                    // feeds the same DDL string.
                    roleInfo.put("ddl", getRoleDdl(connection, roleName));
                    result.add(roleInfo);
                }
            }
        } catch (Exception e) {
            log.error("角色查询异常:",e);
        }
        return result;
    }

    /**
     * Branches 1 and 2 repeat the ROLE tag's condition of locked, expired and empty
     * authentication, with NULL also accepted as empty, so only accounts tagged ROLE produce
     * CREATE ROLE and global GRANT lines. Branch 6 matches this role as from_user, listing grants
     * of the role to other accounts, whereas the user query matches to_user.
     */
    private String getRoleDdl(Connection connection, String roleName) {

        // The fragments are concatenated with nothing between them, so each one ends in a space or
        // a parenthesis and keywords stay apart; every branch is parenthesised before UNION ALL. A
        // branch 6 row with admin option reads GRANT `r`@`%` TO `u`@`%` WITH ADMIN OPTION;
        String baseSqlTemplate = 
              // block 1: CREATE ROLE
              "SELECT GROUP_CONCAT(ddl_statement ORDER BY sort_order SEPARATOR '\\n') AS role_ddl " +
              "FROM (" +
              "(SELECT 1 AS sort_order, CONCAT('CREATE ROLE IF NOT EXISTS \\'', user, '\\'@\\'', host, '\\';') AS ddl_statement " +
              "FROM mysql.user WHERE user = ? AND account_locked = 'Y' AND password_expired = 'Y' " +
              "AND (authentication_string IS NULL OR LENGTH(authentication_string) = 0)) " +
              "UNION ALL " +
              // block 2: global grants
              "(SELECT 2 AS sort_order, " +
              "CONCAT('GRANT ', TRIM(TRAILING ', ' FROM " +
              "CONCAT_WS(', ', " +
              "IF(Select_priv='Y','SELECT',NULL), IF(Insert_priv='Y','INSERT',NULL), IF(Update_priv='Y','UPDATE',NULL), " +
              "IF(Delete_priv='Y','DELETE',NULL), IF(Create_priv='Y','CREATE',NULL), IF(Drop_priv='Y','DROP',NULL), " +
              "IF(Reload_priv='Y','RELOAD',NULL), IF(Process_priv='Y','PROCESS',NULL), IF(File_priv='Y','FILE',NULL), " +
              "IF(Grant_priv='Y','GRANT OPTION',NULL), IF(References_priv='Y','REFERENCES',NULL), IF(Index_priv='Y','INDEX',NULL), " +
              "IF(Alter_priv='Y','ALTER',NULL), IF(Show_db_priv='Y','SHOW DATABASES',NULL), IF(Super_priv='Y','SUPER',NULL), " +
              "IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES',NULL), IF(Lock_tables_priv='Y','LOCK TABLES',NULL), " +
              "IF(Execute_priv='Y','EXECUTE',NULL), IF(Repl_slave_priv='Y','REPLICATION SLAVE',NULL), " +
              "IF(Repl_client_priv='Y','REPLICATION CLIENT',NULL), IF(Create_view_priv='Y','CREATE VIEW',NULL), " +
              "IF(Show_view_priv='Y','SHOW VIEW',NULL), IF(Create_routine_priv='Y','CREATE ROUTINE',NULL), " +
              "IF(Alter_routine_priv='Y','ALTER ROUTINE',NULL), IF(Create_user_priv='Y','CREATE USER',NULL), " +
              "IF(Event_priv='Y','EVENT',NULL), IF(Trigger_priv='Y','TRIGGER',NULL), IF(Create_tablespace_priv='Y','CREATE TABLESPACE',NULL)" +
              ")), ' ON *.* TO \\'', user, '\\'@\\'', host, '\\';') AS ddl_statement " +
              "FROM mysql.user WHERE user = ? AND account_locked = 'Y' AND password_expired = 'Y' " +
              "AND (authentication_string IS NULL OR LENGTH(authentication_string) = 0) " +
              "HAVING ddl_statement IS NOT NULL AND ddl_statement NOT LIKE 'GRANT  ON *.* TO %') " +
              // block 3: database grants
              "UNION ALL " +
              "(SELECT 3 AS sort_order, " +
              "CONCAT('GRANT ', TRIM(TRAILING ', ' FROM " +
              "CONCAT_WS(', ', " +
              "IF(Select_priv='Y','SELECT',NULL), IF(Insert_priv='Y','INSERT',NULL), IF(Update_priv='Y','UPDATE',NULL), " +
              "IF(Delete_priv='Y','DELETE',NULL), IF(Create_priv='Y','CREATE',NULL), IF(Drop_priv='Y','DROP',NULL), " +
              "IF(Grant_priv='Y','GRANT OPTION',NULL), IF(References_priv='Y','REFERENCES',NULL), IF(Index_priv='Y','INDEX',NULL), " +
              "IF(Alter_priv='Y','ALTER',NULL), IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES',NULL), " +
              "IF(Lock_tables_priv='Y','LOCK TABLES',NULL), IF(Create_view_priv='Y','CREATE VIEW',NULL), " +
              "IF(Show_view_priv='Y','SHOW VIEW',NULL), IF(Create_routine_priv='Y','CREATE ROUTINE',NULL), " +
              "IF(Alter_routine_priv='Y','ALTER ROUTINE',NULL), IF(Execute_priv='Y','EXECUTE',NULL), " +
              "IF(Event_priv='Y','EVENT',NULL), IF(Trigger_priv='Y','TRIGGER',NULL)" +
              ")), ' ON `', Db, '`.* TO \\'', User, '\\'@\\'', Host, '\\';') AS ddl_statement " +
              "FROM mysql.db WHERE User = ? HAVING ddl_statement IS NOT NULL AND ddl_statement NOT LIKE 'GRANT  ON %') " +
              // block 4: table grants
              "UNION ALL " +
              "(SELECT 4 AS sort_order, CONCAT('GRANT ', Table_priv, ' ON `', Db, '`.`', Table_name, '` TO \\'', User, '\\'@\\'', Host, '\\';') AS ddl_statement " +
              "FROM mysql.tables_priv WHERE User = ? AND Table_priv != '') " +
              // block 5: column grants
              "UNION ALL " +
              "(SELECT 5 AS sort_order, CONCAT('GRANT ', Column_priv, ' (`', Column_name, '`) ON `', Db, '`.`', Table_name, '` TO \\'', User, '\\'@\\'', Host, '\\';') AS ddl_statement " +
              "FROM mysql.columns_priv WHERE User = ? AND Column_priv != '') " +
              "UNION ALL " +
              // block 6: role grants (role to role)
              "(SELECT 6 AS sort_order, " +
              "CONCAT('GRANT `', from_user, '`@`', from_host, '` TO `', to_user, '`@`', to_host, '`', IF(with_admin_option='Y', ' WITH ADMIN OPTION', ''), ';' ) AS ddl_statement " +
              "FROM mysql.role_edges WHERE from_user = ?" +
              ")" +
              ") AS role_ddl " +
              "ORDER BY sort_order";

        // 预编译语句 - 每个角色名需要使用6次
        try (PreparedStatement pstmt = connection.prepareStatement(baseSqlTemplate)) {
            // 设置所有6个UNION中都需要相同的角色名参数
            // 为每个SELECT子句设置角色名参数
            int paramIndex = 1;
            // paramIndex runs from 1 to 6, one binding per branch in order; a branch with its own
            // ? needs this bound raised, or execution throws and null is returned.
            for (int i = 0; i < 6; i++) {
                pstmt.setString(paramIndex++, roleName);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Reads by the alias role_ddl of the aggregate column; the derived table has
                    // the same alias, but that alias does not decide which column is read.
                    return rs.getString("role_ddl");
                }
            }
        } catch (SQLException e) {
            log.error("角色DDL查询失败: ", e);
        }
        return null;
    }
}
