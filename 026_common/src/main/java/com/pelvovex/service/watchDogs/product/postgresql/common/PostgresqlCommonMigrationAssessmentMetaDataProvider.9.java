/*
 * Rebuilds a PostgreSQL role as a script of DDL text so that the role can be assessed for
 * migration. One catalog query collects eight kinds of statement: the role's CREATE ROLE line, its
 * memberships, and its database, schema, table, sequence, function and default privileges. These
 * come back as a single newline-joined string. The role name is the only input, and it is bound
 * into every placeholder of that query. Any failure is logged and turns into a null result, so
 * callers get either the whole script or null.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits from AbstractCommonProvider and fills the MigrationAssessmentMetaDataProvider contract
 * for PostgreSQL. Its only state is the static logger, so instances hold nothing between calls.
 */
public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    /**
     * Shared by all instances; it only records failures of the DDL query.
     */
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

    /**
     * Returns the newline-joined DDL for the role called name, or null. Null means the query
     * failed, or that no statement at all was produced for that name. The connection is borrowed:
     * it is neither closed nor committed here.
     */
    private String getUserDdl(Connection connection, String name) {
        // Each branch of the UNION ALL emits one statement per row and tags it with a sort_order
        // from 1 to 8. string_agg then joins the statements with newlines in that order. Rows that
        // share a sort_order have no fixed order among them. The PASSWORD clause writes a constant
        // literal, never rolpassword itself. The database and schema branches use concat_ws, which
        // skips NULLs, so a role holding only CONNECT and TEMPORARY on database d gives "GRANT
        // CONNECT, TEMPORARY ON DATABASE d TO role;". Branch 2 lists the members of this role: if
        // app has member bob, it gives "GRANT app TO bob;".
        String sql = "SELECT string_agg(ddl_statement, E'\\n' ORDER BY sort_order) AS role_ddl\n" +
                "FROM (\n" +
                "    -- 角色创建语句\n" +
                "    SELECT \n" +
                "        1 AS sort_order,\n" +
                "        'CREATE ROLE ' || quote_ident(rolname) || \n" +
                "        CASE WHEN rolcanlogin THEN ' WITH LOGIN' ELSE ' WITH NOLOGIN' END ||\n" +
                "        CASE WHEN rolpassword IS NOT NULL THEN ' PASSWORD ' || quote_literal('<password>') ELSE '' END ||\n" +
                "        CASE WHEN rolsuper THEN ' SUPERUSER' ELSE '' END ||\n" +
                "        CASE WHEN rolinherit THEN ' INHERIT' ELSE ' NOINHERIT' END ||\n" +
                "        CASE WHEN rolcreaterole THEN ' CREATEROLE' ELSE '' END ||\n" +
                "        CASE WHEN rolcreatedb THEN ' CREATEDB' ELSE '' END ||\n" +
                "        CASE WHEN rolreplication THEN ' REPLICATION' ELSE '' END ||\n" +
                "        CASE WHEN rolbypassrls THEN ' BYPASSRLS' ELSE '' END ||\n" +
                "        CASE WHEN rolconnlimit > -1 THEN ' CONNECTION LIMIT ' || rolconnlimit ELSE '' END ||\n" +
                "        CASE WHEN rolvaliduntil IS NOT NULL THEN ' VALID UNTIL ' || quote_literal(rolvaliduntil) ELSE '' END || ';'\n" +
                "        AS ddl_statement\n" +
                "    FROM pg_roles \n" +
                "    WHERE rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 角色成员关系\n" +
                "    SELECT \n" +
                "        2 AS sort_order,\n" +
                "        'GRANT ' || quote_ident(r.rolname) || ' TO ' || quote_ident(m.rolname) || \n" +
                "        CASE WHEN am.admin_option THEN ' WITH ADMIN OPTION' ELSE '' END || ';' AS ddl_statement\n" +
                "    FROM pg_auth_members am\n" +
                "    JOIN pg_roles r ON r.oid = am.roleid\n" +
                "    JOIN pg_roles m ON m.oid = am.member\n" +
                "    WHERE r.rolname = ?\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 数据库权限（修正版）\n" +
                "    SELECT \n" +
                "        3 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'CONNECT') THEN 'CONNECT' ELSE NULL END,\n" +
                "                CASE WHEN has_database_privilege(?, oid, 'TEMPORARY') THEN 'TEMPORARY' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON DATABASE ' || quote_ident(datname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_database\n" +
                "    WHERE has_database_privilege(?, oid, 'CREATE') \n" +
                "       OR has_database_privilege(?, oid, 'CONNECT')\n" +
                "       OR has_database_privilege(?, oid, 'TEMPORARY')\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 模式权限（同样需要修正）\n" +
                "    SELECT \n" +
                "        4 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        trim(both ', ' from \n" +
                "            concat_ws(', ',\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "                CASE WHEN has_schema_privilege(?, oid, 'CREATE') THEN 'CREATE' ELSE NULL END\n" +
                "            )\n" +
                "        ) ||\n" +
                "        ' ON SCHEMA ' || quote_ident(nspname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_namespace\n" +
                "    WHERE (has_schema_privilege(?, oid, 'USAGE') \n" +
                "       OR has_schema_privilege(?, oid, 'CREATE'))\n" +
                "    AND nspname NOT LIKE 'pg_%' \n" +
                "    AND nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 表权限（使用权限函数）\n" +
                "    SELECT \n" +
                "        5 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'INSERT') THEN 'INSERT' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'DELETE') THEN 'DELETE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRUNCATE') THEN 'TRUNCATE' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'REFERENCES') THEN 'REFERENCES' ELSE NULL END,\n" +
                "            CASE WHEN has_table_privilege(?, c.oid, 'TRIGGER') THEN 'TRIGGER' ELSE NULL END\n" +
                "        ], ', ', '') ||\n" +
                "        ' ON TABLE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind IN ('r', 'v', 'm')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_table_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_table_privilege(?, c.oid, 'INSERT') OR\n" +
                "        has_table_privilege(?, c.oid, 'UPDATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'DELETE') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRUNCATE') OR\n" +
                "        has_table_privilege(?, c.oid, 'REFERENCES') OR\n" +
                "        has_table_privilege(?, c.oid, 'TRIGGER')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 序列权限\n" +
                "    SELECT \n" +
                "        6 AS sort_order,\n" +
                "        'GRANT ' || \n" +
                "        array_to_string(ARRAY[\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'USAGE') THEN 'USAGE' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'SELECT') THEN 'SELECT' ELSE NULL END,\n" +
                "            CASE WHEN has_sequence_privilege(?, c.oid, 'UPDATE') THEN 'UPDATE' ELSE NULL END\n" +
                "        ], ', ', '') ||\n" +
                "        ' ON SEQUENCE ' || quote_ident(n.nspname) || '.' || quote_ident(c.relname) || ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_class c\n" +
                "    JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                "    WHERE c.relkind = 'S'  -- 序列\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    AND (\n" +
                "        has_sequence_privilege(?, c.oid, 'USAGE') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'SELECT') OR\n" +
                "        has_sequence_privilege(?, c.oid, 'UPDATE')\n" +
                "    )\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 函数权限\n" +
                "    SELECT \n" +
                "        7 AS sort_order,\n" +
                "        'GRANT EXECUTE ON FUNCTION ' || \n" +
                "        quote_ident(n.nspname) || '.' || \n" +
                "        p.proname || '(' || \n" +
                "        pg_get_function_identity_arguments(p.oid) || \n" +
                "        ') TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_proc p\n" +
                "    JOIN pg_namespace n ON n.oid = p.pronamespace\n" +
                "    WHERE has_function_privilege(?, p.oid, 'EXECUTE')\n" +
                "    AND n.nspname NOT LIKE 'pg_%' \n" +
                "    AND n.nspname != 'information_schema'\n" +
                "    \n" +
                "    UNION ALL\n" +
                "    \n" +
                "    -- 默认权限\n" +
                "    SELECT \n" +
                "        8 AS sort_order,\n" +
                "        'ALTER DEFAULT PRIVILEGES FOR ROLE ' || quote_ident(r.rolname) || \n" +
                "        ' IN SCHEMA ' || quote_ident(n.nspname) || \n" +
                "        ' GRANT ' || \n" +
                "        CASE a.defaclobjtype\n" +
                "            WHEN 'r' THEN 'SELECT, INSERT, UPDATE, DELETE, TRUNCATE, REFERENCES, TRIGGER ON TABLES'\n" +
                "            WHEN 'S' THEN 'USAGE, SELECT, UPDATE ON SEQUENCES'\n" +
                "            WHEN 'f' THEN 'EXECUTE ON FUNCTIONS'\n" +
                "            WHEN 'T' THEN 'USAGE ON TYPES'\n" +
                "            ELSE ''\n" +
                "        END ||\n" +
                "        ' TO ' || quote_ident(?) || ';' AS ddl_statement\n" +
                "    FROM pg_default_acl a\n" +
                "    JOIN pg_namespace n ON n.oid = a.defaclnamespace\n" +
                "    JOIN pg_roles r ON r.oid = a.defaclrole\n" +
                "    WHERE a.defaclacl::text LIKE '%' || ? || '%'\n" +
                "    AND n.nspname NOT LIKE 'pg_%'\n" +
                ") AS all_ddl;\n";
        // Try-with-resources closes the statement on every path, including the early return inside
        // it.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // 为所有替换位置设置用户名
            for (int i = 1; i <= 5 * 8; i++) {
                // The query has exactly 40 placeholders, and every one of them takes the same role
                // name. The counts per branch are 1, 1, 7, 5, 15, 7, 2 and 2, in sort_order order.
                // Adding or removing a ? in the SQL means changing the bound 5 * 8 to match. If
                // the bound is lower, some placeholders stay unbound and execution fails. If it is
                // higher, setString raises an error for the index that is out of range.
                pstmt.setString(i, name);
            }
            // Any error in preparing, binding or executing reaches the catch below. That includes
            // a name that is not an existing role, because the has_*_privilege functions raise an
            // error in that case.
            try (ResultSet rs = pstmt.executeQuery()) {
                // An aggregate with no GROUP BY always returns exactly one row, so this branch is
                // taken whenever the query succeeds. The check still guards against an empty
                // result.
                if (rs.next()) {
                    // string_agg yields NULL when no branch produced a row, so this can return
                    // null even when the query succeeded.
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            // Every exception is caught here, not only SQLException. It is logged with its stack
            // trace and then swallowed, so no error ever reaches the caller.
            log.error("用户ddl查询异常:", e);
        }
        // Reached only after an exception, or if the result had no row. In both cases the caller
        // sees null, the same value it gets when the role produced no statements.
        return null;
    }

}
