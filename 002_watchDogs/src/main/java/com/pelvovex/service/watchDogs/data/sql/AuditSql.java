/*
 * Holds SQL text as string constants for the audit pages, run against the database's catalog views
 * and the sysauditor audit result table. Most row queries have a _NUM companion with the same
 * joins and WHERE that returns COUNT(*) for totals, and the companion takes the same ? parameters
 * in the same order. The queries scope themselves through current_userid and current_db_id, so
 * they report on whichever user and database the connection is logged in as.
 */
package com.pelvovex.service.watchDogs.data.sql;

public class AuditSql {
    /**
     * 判断用户是否有审计员权限的SQL语句
     */
    public static final String QUERY_AUTHORIZATION = "select grantor_id " +
        "from all_acls " +
        "where grantee_id=current_userid " +
            "and bit_and(AUTHORITY,268435456)=268435456 " +
            "and db_id=current_db_id";
    /**
     * 获取当前用户id
     */
    public static final String QUERY_USE = "SELECT current_userid";

    /**
     * 获取系统审计是否开启
     */
    public static final String ENABLE_AUDIT = "SHOW ENABLE_AUDIT";

    /**
     * Returns 1 when audit_defs has at least one row and 0 when it is empty, so callers read a
     * flag rather than a count.
     */
    public static final String ALL_AUDIT_DEFS = "select IF(count(1)>0,1,0) from audit_defs";

    /**
     * Lists every database with its charset, time zone, creation time and audit switch. The
     * user_name column is a fixed literal, not a join, so every row carries the same owner text.
     */
    public static final String QUERY_DATABASE_DATA = "SELECT\n" +
            " d.db_name,\n" +
            " '系统内建' user_name,\n" +
            " d.char_set,\n" +
            " d.time_zone,\n" +
            " d.create_time,\n" +
            " d.enable_audit\n" +
            "FROM\n" +
            " all_databases d";

    /**
     * The CASE labels audit_type 0–4 as global audit. Otherwise a row with obj_id 0 and a matching
     * or zero schema_id is statement-level, and a row with a nonzero obj_id and a matching schema
     * is object-level. For example, audit_type 7 with obj_id 0 and schema_id 0 is labelled
     * statement-level, and DECODE gives it an empty schema_name. The WHERE repeats the three
     * conditions, so returned rows never reach ELSE NULL. The left joins keep results whose user
     * or schema is not found, with nulls in those columns. Edit CASE and WHERE together.
     */
    public static final String QUERY_DATABASE_NAME = "SELECT \n" +
            "    u.user_name,\n" +
            "    a.ip,\n" +
            "    CASE\n" +
            "        WHEN a.audit_type IN (0, 1, 2, 3, 4) THEN '全局审计'\n" +
            "        WHEN a.audit_type NOT IN (0, 1, 2, 3, 4) AND a.obj_id = 0 AND (a.schema_id = s.schema_id OR a.schema_id = 0) THEN '语句级审计'\n" +
            "        WHEN a.obj_id <> 0 AND a.schema_id = s.schema_id THEN '对象级审计'\n" +
            "        ELSE NULL\n" +
            "    END AS audit_type,\n" +
            "    DECODE(a.schema_id, 0, '', s.schema_name) AS schema_name,\n" +
            "    a.obj_name,\n" +
            "    a.obj_type,\n" +
            "    a.action,\n" +
            "    a.success,\n" +
            "    a.sql_text,\n" +
            "    a.err_info,\n" +
            "    a.optime\n" +
            "FROM\n" +
            "    sysauditor.sys_audit_results a\n" +
            "LEFT JOIN\n" +
            "    all_users u ON a.user_id = u.user_id AND u.db_id = current_db_id\n" +
            "LEFT JOIN\n" +
            "    all_schemas s ON a.schema_id = s.schema_id AND s.db_id = current_db_id\n" +
            "WHERE\n" +
            "    (\n" +
            "        a.audit_type IN (0, 1, 2, 3, 4)\n" +
            "        OR (a.audit_type NOT IN (0, 1, 2, 3, 4) AND a.obj_id = 0 AND (a.schema_id = s.schema_id OR a.schema_id = 0))\n" +
            "        OR (a.obj_id <> 0 AND a.schema_id = s.schema_id)\n" +
            "    )";

    //审计员列表
    public static final String QUERY_AUDITOR_LIST = "select u.user_name,u.start_time,u.until_time,u.locked,u.expired "
            + "from all_users u inner join all_acls a on a.grantee_id=u.user_id and a.db_id=u.db_id "
            + "where bit_and(a.AUTHORITY,268435456)=268435456 and u.is_role=false";
    //获取所有用户(除角色)
    public static final String QUERY_ALL_USER = "select "
            + "user_name,start_time,until_time,locked,expired from all_users "
            + "where is_role=false";

    /**
     * Returns statement-level audit rows for one user. The single ? is the user name, matched only
     * in the current database. Only rows with obj_id 0 and an audit_type outside 0–4 qualify,
     * which is why the label can be a fixed literal.
     */
    public static final String QUERY_AUDIT_RESULTS_USER = "SELECT\n" +
            "\tu.user_name,\n" +
            "\ta.ip,\n" +
            "\t'语句级审计' AS audit_type,\n" +
            "\ta.obj_name,\n" +
            "\ta.obj_type,\n" +
            "\ta.action,\n" +
            "\ta.success,\n" +
            "\ta.sql_text,\n" +
            "\ta.err_info,\n" +
            "\ta.optime\n" +
            "FROM\n" +
            "\tsysauditor.sys_audit_results a\n" +
            "INNER JOIN all_users u ON\n" +
            "\ta.user_id = u.user_id\n" +
            "\tAND u.db_id = current_db_id\n" +
            "WHERE\n" +
            "\tu.user_name = ?\n" +
            "\tAND a.obj_id = 0\n" +
            "\tAND a.audit_type NOT IN (0, 1, 2, 3, 4)\n";
    /**
     * Counts exactly the rows the query above returns, with the same user-name parameter. If a
     * filter changes in one query and not the other, the totals and the rows disagree.
     */
    public static final String QUERY_AUDIT_RESULTS_USER_NUM = "SELECT\n" +
            "\tCOUNT(*) \n" +
            "FROM\n" +
            "\tsysauditor.sys_audit_results a\n" +
            "INNER JOIN all_users u ON\n" +
            "\ta.user_id = u.user_id\n" +
            "\tAND u.db_id = current_db_id\n" +
            "WHERE\n" +
            "\tu.user_name = ?\n" +
            "\tAND a.obj_id = 0\n" +
            "\tAND a.audit_type NOT IN (0, 1, 2, 3, 4)";
    /**
     * Counts audit results joined to users of the current database. The left join keeps results
     * that have no matching user. The WHERE repeats the audit_type, schema and obj_id conditions
     * of the row query.
     */
    public static final String QUERY_DATABASE_NAME_NUM = " SELECT\n" +
            "  count(*)\n"+
            " FROM\n" +
            "  sysauditor.sys_audit_results a\n" +
            " LEFT JOIN all_users u ON\n" +
            "  a.user_id = u.user_id\n" +
            "  AND u.db_id = current_db_id\n"+
            " LEFT JOIN all_schemas s ON\n" +
            "  a.schema_id = s.schema_id\n" +
            "  AND s.db_id = current_db_id\n" +
            "WHERE \n" +
            "\t a.audit_type IN (0, 1, 2, 3, 4)\n" +
            "  OR (a.audit_type NOT IN (0, 1, 2, 3, 4) AND a.obj_id = 0 AND (a.schema_id = s.schema_id OR a.schema_id = 0))\n" +
            "  OR (a.obj_id <> 0 AND a.schema_id = s.schema_id)";
    /**
     * Lists the current database's schemas with their owner names and takes no parameters. The
     * join also matches db_id, so a schema is paired only with an owner from the same database.
     */
    public static final String QUERY_AUDIT_SCHEMA =
            "select s.schema_name,u.user_name "
                    + "from all_schemas s inner join all_users u "
                    + "on s.user_id=u.user_id and s.db_id=u.db_id "
                    + "where s.db_id=current_db_id";

    /**
     * Returns object-level audit rows for one schema. The ? is the schema name, resolved within
     * the current database, and only rows with a nonzero obj_id are kept.
     */
    public static final String QUERY_AUDIT_SCHEMA_NAME = "SELECT\n" +
            "\tu.user_name,\n" +
            "\ta.ip,\n" +
            "\t'对象级审计' AS audit_type,\n" +
            "\ts.schema_name,\n" +
            "\ta.obj_name,\n" +
            "\ta.obj_type,\n" +
            "\ta.action,\n" +
            "\ta.success,\n" +
            "\ta.sql_text,\n" +
            "\ta.err_info,\n" +
            "\ta.optime\n" +
            "FROM\n" +
            "\tsysauditor.sys_audit_results a\n" +
            "INNER JOIN all_users u ON\n" +
            "\ta.user_id = u.user_id\n" +
            "\tAND u.db_id = current_db_id\n" +
            "INNER JOIN all_schemas s ON\n" +
            "\ta.schema_id = s.schema_id\n" +
            "\tAND s.db_id = current_db_id\n" +
            "WHERE\n" +
            "\ts.schema_name = ?\n" +
            "\tAND a.obj_id <> 0\n";
    /**
     * Count companion to the schema query above, with the same joins, filter and single
     * schema-name parameter.
     */
    public static final String QUERY_AUDIT_SCHEMA_NAME_NUM = "SELECT\n" +
            "\tCOUNT(*)\n" +
            "FROM\n" +
            "\tsysauditor.sys_audit_results a\n" +
            "INNER JOIN all_users u ON\n" +
            "\ta.user_id = u.user_id\n" +
            "\tAND u.db_id = current_db_id\n" +
            "INNER JOIN all_schemas s ON\n" +
            "\ta.schema_id = s.schema_id\n" +
            "\tAND s.db_id = current_db_id\n" +
            "WHERE\n" +
            "\ts.schema_name = ?\n" +
            "\tAND a.obj_id <> 0 ";
    /**
     * Returns object-level audit rows for one object. Parameters bind in order, schema name first
     * and object name second, and obj_id must be nonzero.
     */
    public static final String QUERY_AUDIT_TABLE = "SELECT\n" +
            "\tu.user_name,\n" +
            "\ta.ip,\n" +
            "\t'对象级审计' AS audit_type,\n" +
            "\ts.schema_name,\n" +
            "\ta.obj_name,\n" +
            "\ta.obj_type,\n" +
            "\ta.action,\n" +
            "\ta.success,\n" +
            "\ta.sql_text,\n" +
            "\ta.err_info,\n" +
            "\ta.optime\n" +
            "FROM\n" +
            "\tsysauditor.sys_audit_results a\n" +
            "INNER JOIN all_users u ON\n" +
            "\ta.user_id = u.user_id\n" +
            "\tAND u.db_id = current_db_id\n" +
            "INNER JOIN all_schemas s ON\n" +
            "\ta.schema_id = s.schema_id\n" +
            "\tAND s.db_id = current_db_id\n" +
            "WHERE\n" +
            "\ts.schema_name = ?\n" +
            "\tAND a.obj_name = ?\n" +
            "\tAND a.obj_id <> 0\n";
    /**
     * Counts what the object query returns, with schema name then object name bound in that same
     * order.
     */
    public static final String QUERY_AUDIT_TABLE_NUM = "SELECT\n" +
            "\tcount(*)\n" +
            "FROM\n" +
            "\tsysauditor.sys_audit_results a\n" +
            "INNER JOIN all_users u ON\n" +
            "\ta.user_id = u.user_id\n" +
            "\tAND u.db_id = current_db_id\n" +
            "INNER JOIN all_schemas s ON\n" +
            "\ta.schema_id = s.schema_id\n" +
            "\tAND s.db_id = current_db_id\n" +
            "WHERE\n" +
            "\ts.schema_name = ?\n" +
            "\tAND a.obj_name = ?\n" +
            "\tAND a.obj_id <> 0";
    /**
     * Holds only the statement prefix with a trailing space. Callers append the user name and the
     * rest of the statement before running it.
     */
    public static final String UPDATE_AUDIT_TABLE = "ALTER USER ";

    /**
     * Lists the tables of the schema named by ?, within the current database, each with its
     * schema, owner and creation time. The table name is aliased to name, and rows are sorted by
     * it in ascending order.
     */
    public static final String QUERY_OBJ_INFO_TABLE = "select " +
            "t.table_name AS name," +
            "s.schema_name,u.user_name,t.create_time " +
            "from all_tables t " +
            "inner join all_schemas s on s.schema_id=t.schema_id and s.db_id=t.db_id " +
            "inner join all_users u on u.user_id=t.user_id and u.db_id=t.db_id " +
            "where s.schema_name= ? and t.db_id=current_db_id order by t.table_name asc";
    /**
     * Lists the views of the named schema in the current database, returning name, owner and
     * creation time sorted by view name.
     */
    public static final String QUERY_OBJ_INFO_VIEW = "select v.view_name as name ," +
            "u.user_name,v.create_time " +
            "from all_views v " +
            "inner join all_schemas s on s.schema_id=v.schema_id and s.db_id=v.db_id " +
            "inner join all_users u on u.user_id=v.user_id and u.db_id=v.db_id " +
            "where s.schema_name= ? and v.db_id=current_db_id order by v.view_name asc";

    /**
     * Lists the packages of the named schema with their owner, language and creation time, sorted
     * by package name.
     */
    public static final String QUERY_OBJ_INFO_PACK = "select p.pack_name as name ,s.schema_name," +
            "u.user_name,p.language,p.create_time " +
            "from all_packages p " +
            "inner join all_schemas s on s.schema_id=p.schema_id and s.db_id=p.db_id " +
            "inner join all_users u on u.user_id=p.user_id and u.db_id=p.db_id " +
            "where s.schema_name= ? and p.db_id=current_db_id order by p.pack_name asc";

    /**
     * Procedures are the all_procedures rows whose ret_type is null. The function query below
     * takes the notnull rows, so the two split that view without overlap.
     */
    public static final String QUERY_OBJ_INFO_PROCEDURE = "select p.proc_name as name,s.schema_name," +
            "u.user_name,p.language,p.create_time " +
            "from all_procedures p " +
            "inner join all_schemas s on s.schema_id=p.schema_id and s.db_id=p.db_id " +
            "inner join all_users u on u.user_id=p.user_id and u.db_id = p.db_id " +
            "where p.ret_type isnull and s.schema_name= ? " +
            "and p.db_id=current_db_id order by p.proc_name asc";

    /**
     * Returns the functions of the named schema, meaning the all_procedures rows with a non-null
     * ret_type. It has the same columns and ordering as the procedure query.
     */
    public static final String QUERY_OBJ_INFO_FUNCTION = "select p.proc_name as name,s.schema_name," +
            "u.user_name,p.language,p.create_time " +
            "from all_procedures p " +
            "inner join all_schemas s on s.schema_id=p.schema_id and s.db_id=p.db_id " +
            "inner join all_users u on u.user_id=p.user_id and u.db_id = p.db_id " +
            "where p.ret_type notnull " +
            "and s.schema_name= ? " +
            "and p.db_id=current_db_id order by p.proc_name asc";


}
