/*
 * Builds MySQL 5 migration-assessment metadata of two kinds: CHECK constraints that keep the
 * non-negative range of unsigned columns, and CREATE and GRANT statements that recreate accounts
 * and roles. getConstraintBySchemas works only from column JSON that is already grouped by schema
 * and table, and it never queries the database. getUsers and getRoles run the same mysql.user
 * query and split its rows by the computed type column. For each name they call a private helper,
 * which gathers that account's statements in one GROUP_CONCAT query on the same connection. Query
 * failures are logged and end in a partial list or a null DDL rather than an exception.
 */
package com.pelvovex.service.watchDogs.product.mysql;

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
 * Overrides only constraint, user and role extraction; every other assessment step is inherited
 * from the common MySQL parent.
 */
public class Mysql5MigrationAssessmentMetaDataProvider extends MysqlCommonMigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(Mysql5MigrationAssessmentMetaDataProvider.class);

    /**
     * Lists accounts from mysql.user. It tags as ROLE those that are locked, password-expired and
     * have an empty authentication string, and tags everything else as USER. The LIKE pattern
     * drops names that start with mysql. and the NOT IN list drops root. Callers read columns by
     * position, 1 for user and 3 for type, so the select order must stay as it is.
     */
    private static final String QUERY_ALL_USER_SQL="SELECT \n" +
            "    user,\n" +
            "    host,\n" +
            "    CASE \n" +
            "        WHEN account_locked = 'Y' AND password_expired = 'Y' AND authentication_string = '' THEN 'ROLE'\n" +
            "        ELSE 'USER'\n" +
            "    END AS type,\n" +
            "    CONCAT(user, '@', host) AS user_host\n" +
            "FROM mysql.user \n" +
            "WHERE user NOT LIKE 'mysql.%' \n" +
            "AND user NOT IN ('root', 'mysql.sys', 'mysql.session', 'mysql.infoschema');";

    /**
     * Passes the factory provider straight to the parent; this class keeps no state of its own
     * beyond the logger.
     */
    public Mysql5MigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Derives one CHECK constraint for each column whose type contains unsigned in any letter
     * case. The result's keys come from schemaGroupedDdlMap, and every schema there gets an entry.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaList, Map<String, Map<String, String>> schemaGroupedDdlMap) {
        HashMap<String,  List<HashMap<String, String>>> result= new HashMap<>();
        schemaGroupedDdlMap.forEach((schema,ddlMap)->{
                   // Collects the constraints from all tables of one schema into a single flat
                   // list, in the map's iteration order.
                   List<HashMap<String,String>> constraintList= new ArrayList<>();
                   ddlMap.forEach((table, srcField)->{
                       // Each map value is a JSON array of column metadata for the table named by
                       // its key, and fastjson maps it onto ColumnMetaDataPojo objects.
                       List<ColumnMetaDataPojo> sourceColumn = JSONObject.parseArray(srcField,ColumnMetaDataPojo.class);
                       sourceColumn.forEach(column->{
                           HashMap<String,String> constraint = new HashMap<>();
                           // The test is a lowercase substring match, so int(10) UNSIGNED and
                           // bigint unsigned zerofill both qualify. A null column type would throw
                           // NullPointerException out of the whole method.
                           if (column.getColumnType().toLowerCase().contains("unsigned")) {
                               // The name joins the table and the column, so the same unsigned
                               // column name in two tables of one schema gives two distinct names.
                               String constraintName = "cons_" + table + "_" + column.getColumnName();
                               String checkCondition = "`" + column.getColumnName() + "` >= 0";
                               // Example: schema shop, table orders and column qty of type int(10)
                               // unsigned yield ALTER TABLE `shop`.`orders` ADD CONSTRAINT
                               // `cons_orders_qty` CHECK((`qty` >= 0));
                               String constraintDdl = String.format(
                                       "ALTER TABLE `%s`.`%s` ADD CONSTRAINT `%s` CHECK((%s));",
                                       schema,
                                       table,
                                       constraintName,
                                       checkCondition
                               );

                             // A fresh map is made for every column, but only unsigned columns
                             // reach the list. Callers read the constraint name under name and the
                             // statement under ddl.
                             constraint.put("name",constraintName);
                             constraint.put("ddl",constraintDdl);
                             constraint.put("table",table);

                             constraintList.add(constraint);

                           }
                       });
                       });

                    // The put runs once per schema after all of its tables, so a schema with no
                    // unsigned columns still appears, mapped to an empty list.
                    result.put(schema,constraintList);
                }

        );


        // The result is a HashMap, so the order of schemas in it does not follow the input map.
        return result;
    }

    /**
     * 用户创建语句
     */
    @Override
    public List<HashMap<String, String>> getUsers(Connection connection){
        // Adds one LinkedHashMap, keyed name then ddl in that order, for each row typed USER. A
        // user defined for several hosts appears once per host, each with the same DDL, because
        // getUserDdl filters by user name alone and covers every host.
        List<HashMap<String, String>> result = new ArrayList<>();
        try(PreparedStatement pstmt = connection.prepareStatement(QUERY_ALL_USER_SQL);
            ResultSet rs = pstmt.executeQuery()){
            // Only column 1 (user) and column 3 (type) are read here; host and user_host are left
            // alone.
            while (rs.next()){
                String name = rs.getString(1);
                String type = rs.getString(3);
                if ("USER".equals(type)){
                    HashMap<String,String> userInfo = new LinkedHashMap<>();
                    userInfo.put("name",name);
                    // A second statement runs on the same connection while the outer result set is
                    // still open. The ddl value is null when that lookup fails or returns nothing.
                    userInfo.put("ddl",getUserDdl(connection,name));
                    result.add(userInfo);
                }
            }
        }catch (Exception e){
            // Any exception, including one raised inside the row loop, is logged, and the users
            // gathered so far are returned. A failed query therefore looks the same to callers as
            // a partial or empty one.
            log.error("用户查询异常:",e);
        }
        return result;
    }


    /**
     * Returns a newline-joined string of CREATE USER and GRANT statements for every host of the
     * given user name. Returns null when the query fails or when no branch yields a row.
     */
    private String getUserDdl(Connection connection, String name) {
            // Five UNION ALL branches are each tagged by sort_order. The first two are CREATE USER
            // and global grants from mysql.user, limited to unlocked accounts with a non-empty
            // authentication string. The next three are database, table and column grants from
            // mysql.db, tables_priv and columns_priv, which check only the user name. CONCAT_WS
            // skips the NULLs that IF returns for N flags. For example, Select_priv and
            // Insert_priv at Y with all others at N give GRANT SELECT, INSERT ON *.* TO 'u'@'h';
            String sql = "SELECT GROUP_CONCAT(ddl_statement ORDER BY sort_order SEPARATOR '\\n') AS user_ddl\n" +
                    "FROM (\n" +
                    "    -- 用户创建语句\n" +
                    "    SELECT \n" +
                    "        1 AS sort_order,\n" +
                    "        CONCAT(\n" +
                    "            'CREATE USER IF NOT EXISTS \\'', \n" +
                    "            user, \n" +
                    "            '\\'@\\'', \n" +
                    "            host, \n" +
                    "            '\\' IDENTIFIED BY ''<password>'';'\n" +
                    "        ) AS ddl_statement\n" +
                    "    FROM mysql.user \n" +
                    "    WHERE user = ? \n" +
                    "    AND account_locked = 'N' \n" +
                    "    AND authentication_string != ''\n" +
                    "    \n" +
                    "    UNION ALL\n" +
                    "    \n" +
                    "    -- 用户全局权限\n" +
                    "    SELECT \n" +
                    "        2 AS sort_order,\n" +
                    "        CONCAT(\n" +
                    "            'GRANT ',\n" +
                    "            TRIM(TRAILING ', ' FROM \n" +
                    "                CONCAT_WS(', ',\n" +
                    "                    IF(Select_priv='Y','SELECT', NULL),\n" +
                    "                    IF(Insert_priv='Y','INSERT', NULL),\n" +
                    "                    IF(Update_priv='Y','UPDATE', NULL),\n" +
                    "                    IF(Delete_priv='Y','DELETE', NULL),\n" +
                    "                    IF(Create_priv='Y','CREATE', NULL),\n" +
                    "                    IF(Drop_priv='Y','DROP', NULL),\n" +
                    "                    IF(Reload_priv='Y','RELOAD', NULL),\n" +
                    "                    IF(Process_priv='Y','PROCESS', NULL),\n" +
                    "                    IF(File_priv='Y','FILE', NULL),\n" +
                    "                    IF(Grant_priv='Y','GRANT OPTION', NULL),\n" +
                    "                    IF(References_priv='Y','REFERENCES', NULL),\n" +
                    "                    IF(Index_priv='Y','INDEX', NULL),\n" +
                    "                    IF(Alter_priv='Y','ALTER', NULL),\n" +
                    "                    IF(Show_db_priv='Y','SHOW DATABASES', NULL),\n" +
                    "                    IF(Super_priv='Y','SUPER', NULL),\n" +
                    "                    IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES', NULL),\n" +
                    "                    IF(Lock_tables_priv='Y','LOCK TABLES', NULL),\n" +
                    "                    IF(Execute_priv='Y','EXECUTE', NULL),\n" +
                    "                    IF(Repl_slave_priv='Y','REPLICATION SLAVE', NULL),\n" +
                    "                    IF(Repl_client_priv='Y','REPLICATION CLIENT', NULL),\n" +
                    "                    IF(Create_view_priv='Y','CREATE VIEW', NULL),\n" +
                    "                    IF(Show_view_priv='Y','SHOW VIEW', NULL),\n" +
                    "                    IF(Create_routine_priv='Y','CREATE ROUTINE', NULL),\n" +
                    "                    IF(Alter_routine_priv='Y','ALTER ROUTINE', NULL),\n" +
                    "                    IF(Create_user_priv='Y','CREATE USER', NULL),\n" +
                    "                    IF(Event_priv='Y','EVENT', NULL),\n" +
                    "                    IF(Trigger_priv='Y','TRIGGER', NULL),\n" +
                    "                    IF(Create_tablespace_priv='Y','CREATE TABLESPACE', NULL)\n" +
                    "                )\n" +
                    "            ),\n" +
                    "            ' ON *.* TO \\'', \n" +
                    "            user, \n" +
                    "            '\\'@\\'', \n" +
                    "            host, \n" +
                    "            '\\';'\n" +
                    "        ) AS ddl_statement\n" +
                    "    FROM mysql.user \n" +
                    "    WHERE user = ?\n" +
                    "    AND account_locked = 'N' \n" +
                    "    AND authentication_string != ''\n" +
                    "    HAVING ddl_statement IS NOT NULL \n" +
                    "    AND ddl_statement NOT LIKE 'GRANT  ON %'\n" +
                    "    \n" +
                    "    UNION ALL\n" +
                    "    \n" +
                    "    -- 用户数据库权限\n" +
                    "    SELECT \n" +
                    "        3 AS sort_order,\n" +
                    "        CONCAT(\n" +
                    "            'GRANT ',\n" +
                    "            TRIM(TRAILING ', ' FROM \n" +
                    "                CONCAT_WS(', ',\n" +
                    "                    IF(Select_priv='Y','SELECT', NULL),\n" +
                    "                    IF(Insert_priv='Y','INSERT', NULL),\n" +
                    "                    IF(Update_priv='Y','UPDATE', NULL),\n" +
                    "                    IF(Delete_priv='Y','DELETE', NULL),\n" +
                    "                    IF(Create_priv='Y','CREATE', NULL),\n" +
                    "                    IF(Drop_priv='Y','DROP', NULL),\n" +
                    "                    IF(Grant_priv='Y','GRANT OPTION', NULL),\n" +
                    "                    IF(References_priv='Y','REFERENCES', NULL),\n" +
                    "                    IF(Index_priv='Y','INDEX', NULL),\n" +
                    "                    IF(Alter_priv='Y','ALTER', NULL),\n" +
                    "                    IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES', NULL),\n" +
                    "                    IF(Lock_tables_priv='Y','LOCK TABLES', NULL),\n" +
                    "                    IF(Create_view_priv='Y','CREATE VIEW', NULL),\n" +
                    "                    IF(Show_view_priv='Y','SHOW VIEW', NULL),\n" +
                    "                    IF(Create_routine_priv='Y','CREATE ROUTINE', NULL),\n" +
                    "                    IF(Alter_routine_priv='Y','ALTER ROUTINE', NULL),\n" +
                    "                    IF(Execute_priv='Y','EXECUTE', NULL),\n" +
                    "                    IF(Event_priv='Y','EVENT', NULL),\n" +
                    "                    IF(Trigger_priv='Y','TRIGGER', NULL)\n" +
                    "                )\n" +
                    "            ),\n" +
                    "            ' ON `', \n" +
                    "            Db, \n" +
                    "            '`.* TO \\'', \n" +
                    "            User, \n" +
                    "            '\\'@\\'', \n" +
                    "            Host, \n" +
                    "            '\\';'\n" +
                    "        ) AS ddl_statement\n" +
                    "    FROM mysql.db \n" +
                    "    WHERE User = ?\n" +
                    "    HAVING ddl_statement IS NOT NULL \n" +
                    "    AND ddl_statement NOT LIKE 'GRANT  ON %'\n" +
                    "    \n" +
                    "    UNION ALL\n" +
                    "    \n" +
                    "    -- 用户表级权限\n" +
                    "    SELECT \n" +
                    "        4 AS sort_order,\n" +
                    "        CONCAT(\n" +
                    "            'GRANT ',\n" +
                    "            Table_priv,\n" +
                    "            ' ON `',\n" +
                    "            Db,\n" +
                    "            '`.`',\n" +
                    "            Table_name,\n" +
                    "            '` TO \\'',\n" +
                    "            User,\n" +
                    "            '\\'@\\'',\n" +
                    "            Host,\n" +
                    "            '\\';'\n" +
                    "        ) AS ddl_statement\n" +
                    "    FROM mysql.tables_priv \n" +
                    "    WHERE User = ?\n" +
                    "    AND Table_priv != ''\n" +
                    "    \n" +
                    "    UNION ALL\n" +
                    "    \n" +
                    "    -- 用户列级权限\n" +
                    "    SELECT \n" +
                    "        5 AS sort_order,\n" +
                    "        CONCAT(\n" +
                    "            'GRANT ',\n" +
                    "            Column_priv,\n" +
                    "            ' (`',\n" +
                    "            Column_name,\n" +
                    "            '`) ON `',\n" +
                    "            Db,\n" +
                    "            '`.`',\n" +
                    "            Table_name,\n" +
                    "            '` TO \\'',\n" +
                    "            User,\n" +
                    "            '\\'@\\'',\n" +
                    "            Host,\n" +
                    "            '\\';'\n" +
                    "        ) AS ddl_statement\n" +
                    "    FROM mysql.columns_priv \n" +
                    "    WHERE User = ?\n" +
                    "    AND Column_priv != ''\n" +
                    ") AS user_ddl\n" +
                    "ORDER BY sort_order;\n";


        // The prepared statement closes with this try block, and a SQLException from prepare, bind
        // or execute lands in the catch below.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // The SQL has exactly five placeholders, one per branch, and all are bound to the same
            // name. Adding or removing a branch means changing this bound.
            for (int i = 1; i <= 5; i++) {
                pstmt.setString(i, name);
            }

                    // 执行查询
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // GROUP_CONCAT without GROUP BY returns one row, so the value is null
                        // rather than missing when no branch matched.
                        if (rs.next()) {
                            return rs.getString(1);

                        }
                    }
        } catch (SQLException e) {
            // Logged and swallowed, so one failing account does not stop the loop in getUsers.
            log.error("用户ddl查询异常: ",e );
        }



        // Reached after a logged SQLException, or when the result has no row.
        return null;

    }

    @Override
    public List<HashMap<String, String>> getRoles(Connection connection) {
        // Mirrors getUsers over the same account query but keeps the rows typed ROLE, pairing each
        // name with the output of getRoleDdl. Errors are logged, and the roles found so far are
        // returned.
        List<HashMap<String, String>> result = new ArrayList<>();
        try(PreparedStatement pstmt = connection.prepareStatement(QUERY_ALL_USER_SQL);
            ResultSet rs = pstmt.executeQuery()){
            while (rs.next()){
                String roleName = rs.getString(1);
                String type = rs.getString(3);
                if ("ROLE".equals(type)){
                    HashMap<String,String> roleInfo = new LinkedHashMap<>();
                    roleInfo.put("name",roleName);
                    roleInfo.put("ddl",getRoleDdl(connection,roleName));
                    result.add(roleInfo);
                }
            }
        }catch (Exception e){
            log.error("角色查询异常:",e);
        }
        return result;
    }

    /**
     * Builds the same five-part statement list as getUserDdl. Here the CREATE ROLE and
     * global-grant branches match only rows that are locked, password-expired and have a NULL or
     * zero-length authentication string, the same test the account query uses for ROLE. Database,
     * table and column grants again filter on the name alone.
     */
    private String getRoleDdl(Connection connection, String roleName){
        String baseSqlTemplate =
                "SELECT GROUP_CONCAT(ddl_statement ORDER BY sort_order SEPARATOR '\\n') AS role_ddl FROM (" +
                        "(SELECT 1 AS sort_order, CONCAT('CREATE ROLE IF NOT EXISTS \\'', user, '\\'@\\'', host, '\\';') AS ddl_statement FROM mysql.user WHERE user = ? AND account_locked = 'Y' AND password_expired = 'Y' AND (authentication_string IS NULL OR LENGTH(authentication_string) = 0)) " +
                        "UNION ALL " +
                        "(SELECT 2 AS sort_order, CONCAT('GRANT ', TRIM(TRAILING ', ' FROM CONCAT_WS(', ', " +
                        "IF(Select_priv='Y','SELECT',NULL), IF(Insert_priv='Y','INSERT',NULL), IF(Update_priv='Y','UPDATE',NULL), IF(Delete_priv='Y','DELETE',NULL), " +
                        "IF(Create_priv='Y','CREATE',NULL), IF(Drop_priv='Y','DROP',NULL), IF(Reload_priv='Y','RELOAD',NULL), IF(Process_priv='Y','PROCESS',NULL), " +
                        "IF(File_priv='Y','FILE',NULL), IF(Grant_priv='Y','GRANT OPTION',NULL), IF(References_priv='Y','REFERENCES',NULL), IF(Index_priv='Y','INDEX',NULL), " +
                        "IF(Alter_priv='Y','ALTER',NULL), IF(Show_db_priv='Y','SHOW DATABASES',NULL), IF(Super_priv='Y','SUPER',NULL), " +
                        "IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES',NULL), IF(Lock_tables_priv='Y','LOCK TABLES',NULL), IF(Execute_priv='Y','EXECUTE',NULL), " +
                        "IF(Repl_slave_priv='Y','REPLICATION SLAVE',NULL), IF(Repl_client_priv='Y','REPLICATION CLIENT',NULL), IF(Create_view_priv='Y','CREATE VIEW',NULL), " +
                        "IF(Show_view_priv='Y','SHOW VIEW',NULL), IF(Create_routine_priv='Y','CREATE ROUTINE',NULL), IF(Alter_routine_priv='Y','ALTER ROUTINE',NULL), " +
                        "IF(Create_user_priv='Y','CREATE USER',NULL), IF(Event_priv='Y','EVENT',NULL), IF(Trigger_priv='Y','TRIGGER',NULL), IF(Create_tablespace_priv='Y','CREATE TABLESPACE',NULL))), " +
                        "' ON *.* TO \\'', user, '\\'@\\'', host, '\\';') AS ddl_statement " +
                        "FROM mysql.user WHERE user = ? AND account_locked = 'Y' AND password_expired = 'Y' AND (authentication_string IS NULL OR LENGTH(authentication_string) = 0) " +
                        "HAVING ddl_statement IS NOT NULL AND ddl_statement NOT LIKE 'GRANT  ON %') " +
                        "UNION ALL " +
                        "(SELECT 3 AS sort_order, CONCAT('GRANT ', TRIM(TRAILING ', ' FROM CONCAT_WS(', ', " +
                        "IF(Select_priv='Y','SELECT',NULL), IF(Insert_priv='Y','INSERT',NULL), IF(Update_priv='Y','UPDATE',NULL), IF(Delete_priv='Y','DELETE',NULL), " +
                        "IF(Create_priv='Y','CREATE',NULL), IF(Drop_priv='Y','DROP',NULL), IF(Grant_priv='Y','GRANT OPTION',NULL), IF(References_priv='Y','REFERENCES',NULL), " +
                        "IF(Index_priv='Y','INDEX',NULL), IF(Alter_priv='Y','ALTER',NULL), IF(Create_tmp_table_priv='Y','CREATE TEMPORARY TABLES',NULL), " +
                        "IF(Lock_tables_priv='Y','LOCK TABLES',NULL), IF(Create_view_priv='Y','CREATE VIEW',NULL), IF(Show_view_priv='Y','SHOW VIEW',NULL), " +
                        "IF(Create_routine_priv='Y','CREATE ROUTINE',NULL), IF(Alter_routine_priv='Y','ALTER ROUTINE',NULL), IF(Execute_priv='Y','EXECUTE',NULL), " +
                        "IF(Event_priv='Y','EVENT',NULL), IF(Trigger_priv='Y','TRIGGER',NULL))), ' ON `', Db, '`.* TO \\'', User, '\\'@\\'', Host, '\\';') AS ddl_statement " +
                        "FROM mysql.db WHERE User = ? HAVING ddl_statement IS NOT NULL AND ddl_statement NOT LIKE 'GRANT  ON %') " +
                        "UNION ALL " +
                        "(SELECT 4 AS sort_order, CONCAT('GRANT ', Table_priv, ' ON `', Db, '`.`', Table_name, '` TO \\'', User, '\\'@\\'', Host, '\\';') AS ddl_statement FROM mysql.tables_priv WHERE User = ? AND Table_priv != '') " +
                        "UNION ALL " +
                        "(SELECT 5 AS sort_order, CONCAT('GRANT ', Column_priv, ' (`', Column_name, '`) ON `', Db, '`.`', Table_name, '` TO \\'', User, '\\'@\\'', Host, '\\';') AS ddl_statement FROM mysql.columns_priv WHERE User = ? AND Column_priv != '') " +
                        ") AS role_ddl ORDER BY sort_order";



        try (PreparedStatement pstmt = connection.prepareStatement(baseSqlTemplate)) {
            int index = 1;
            // index starts at 1 and the loop runs five times, binding parameters 1 through 5 to
            // roleName, one for each UNION ALL branch.
            for (int i = 0; i < 5; i++) {
                pstmt.setString(index++, roleName);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Read by the column alias role_ddl rather than by position, so renaming that
                    // alias in the SQL breaks this lookup.
                    return rs.getString("role_ddl");
                }
            }
        } catch (SQLException e) {
            log.error("角色DDL查询失败: ", e);
        }

        // Null means either a logged SQLException or no row, and getRoles stores it as the ddl
        // value unchanged.
        return null;

    }

}
