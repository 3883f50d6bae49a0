package com.pelvovex.service.watchDogs.data.sql;

/**
 * 数据安全
 */
public class SecuritySql {

    /**
     * 查询安全策略语句
     */
    public static final String QUERY_SECURITY= "select grantor_id from all_acls where grantee_id=current_userid and bit_and(AUTHORITY,1073741824)=1073741824 and db_id=current_db_id";

    /**
     * 查询当前用户id
     */
    public static final String QUERY_USE = "SELECT current_userid";

    /**
     * 查询当前数据库信息
     */
    public static final String QUERY_SECURITY_DATABASE="SELECT\n" +
            "\td.db_name,\n" +
            "\t'系统内建' user_name,\n" +
            "\td.char_set,\n" +
            "\td.time_zone,\n" +
            "\td.create_time\n" +
            "FROM\n" +
            "\tsysdba.all_databases d\n" +
            "WHERE\n" +
            "\td.user_id =-1\n" +
            "\tAND d.db_id = current_db_id\n" +
            "UNION\n" +
            "SELECT\n" +
            "\td.db_name,\n" +
            "\tu.user_name,\n" +
            "\td.char_set,\n" +
            "\td.time_zone,\n" +
            "\td.create_time\n" +
            "FROM\n" +
            "\tsysdba.all_databases d,\n" +
            "\tsysdba.all_users u\n" +
            "WHERE\n" +
            "\td.user_id = u.user_id\n" +
            "\tAND d.db_id = current_db_id";

    /**
     * 执行alert table 语句
     */
    public static final String PUBLIC_ALTER_TABLE_SQL = "alter table policy ";

    /**
     * 执行alert policy 语句
     */
    public static final String PUBLIC_ALTER_SQL = "alter policy ";

    /**
     * 执行drop policy 语句
     */
    public static final String PUBLIC_DROP_SQL = "drop policy ";

    /**
     * 执行alert user policy 语句
     */
    public static final String PUBLIC_USER_SQL = "alter user policy ";

    /**
     * 执行grant sso 语句
     */
    public static final String PUBLIC_ADD_SSO = "grant sso to ";

    /**
     * 执行 revoke sso from 语句
     */
    public static final String PUBLIC_REMOVE_SSO = "revoke sso from ";

    /**
     * 执行 create encryptor
     */
    public static final String PUBLIC_ADD_ENCRYPTION="create encryptor ";

    // ###################  文件夹相关 ##################

    /**
     * 查询文件夹及策略语句
     */
    public static final String QUERY_STRATEGY_FOLDER = "select policy_name,policy_id from sso_policies where db_id=current_db_id";

    /**
     * 创建文件夹语句
     */
    public static final String QUERY_CREATE_STRATEGY = "create policy ";

    /**
     * 修改文件夹名称
     */
    public static final String QUERY_UPDATE_STRATEGY = "alter policy ? rename to ?";

    /**
     * 删除文件夹
     */
    public static final String QUERY_DROP_STRATEGY = "drop policy ?";

    // ###################  级别相关 ##################

    /**
     * 查询级别方案数据
     */
    public static final String QUERY_LEVEL="select l.name,l.lid from sso_policies p inner join sso_levels l on l.pid=p.policy_id and l.db_id=p.db_id where p.policy_name=? and p.db_id=current_db_id";

    /**
     * 查询学科方案数据
     */
    public static final String QUERY_CATEGORY="select c.name from sso_policies p inner join sso_categories c on c.pid=p.policy_id and c.db_id=p.db_id where p.policy_name=? and p.db_id=current_db_id";

    /**
     * 查询级别详细数据
     */
    public static final String QUERY_LEVEL_INFO="select l.lid,l.NAME,p.policy_name from sso_policies p \n" +
            "inner join sso_levels l on l.pid=p.policy_id and l.db_id=p.db_id\n" +
            "where p.policy_name=? and l.name=? and p.db_id=current_db_id";

    /**
     * 修改级别名称
     */
    public static final String UPDATE_LEVEL_NAME="alter policy ? alter level ? rename to ?";

    /**
     * 创建学科
     */
    public static final String CREATE_CATEGORY="alter policy ? add category ?";

    /**
     * 修改学科
     */
    public static final String UPDATE_CATEGORY="alter policy ? alter category ? rename to ?";

    /**
     * 删除级别语句
     */
    public static final String DELETE_LEVEL="alter policy ? drop level ?";

    /**
     * 删除学科语句
     */
    public static final String DELETE_CATEGORY="alter policy ? drop category ?";

    // ###################  用户相关 ##################

    /**
     * 查询数据安全管理用户
     */
    public static final String QUERY_USER_DATA="select user_name,start_time,until_time,locked,expired from all_users where is_role=false and db_id=current_db_id";

    /**
     * 删除方案用户关联
     */
    public static final String DELETE_USER_DATA="ALTER USER POLICY ? DROP ?";

    /**
     * 设置学科
     */
    public static final String UPDATE_USER_DATA_CATEGORY="alter user policy ? alter ? category ?";

    /**
     * 设置级别
     */
    public static final String UPDATE_USER_DATA_LEVEL="alter user policy ? alter ? level ?";


    // ###################  模式相关 ##################

    /**
     * 查询模式及所属用户
     */
    public static final String QUERY_SCHEMA="select s.schema_name,u.user_name from all_schemas s inner join all_users u on s.user_id=u.user_id and s.db_id=u.db_id where s.db_id=current_db_id";

    /**
     * 查询学科
     */
    public static final String QUERY_CATEGORY_DATA="select c.name,p.policy_name from sso_categories c inner join sso_policies p on p.policy_id=c.pid and p.db_id=c.db_id where p.policy_name=? AND c.NAME=? and c.db_id=current_db_id";

    /**
     * 查询模式总数
     */
    public static final String QUERY_SCHEMA_TOTAL="select count(1) as total from all_schemas s inner join all_users u on s.user_id=u.user_id and s.db_id=u.db_id where s.db_id=current_db_id";


    // ###################  安全管理员相关 ##################

    /**
     * 添加安全用户
     */
    public static final String CREATE_SAFETY="grant sso to ?";

    /**
     * 删除安全用户
     */
    public static final String DELETE_SAFETY="revoke sso from ?";

    /**
     * 查询加密算法
     */
    public static final String QUERY_ENCRYPTION="show encryptors";

    /**
     * 创建加密算法
     */
    public static final String CREATE_ENCRYPTION="create encryptor ? by ?";

    /**
     * 安全管理访问可视权限角色用户
     */
    public static final String QUERY_SAFETY="SELECT\n" +
            "\tu.user_name,\n" +
            "\tu.start_time,\n" +
            "\tu.until_time,\n" +
            "\tu.locked,\n" +
            "\tu.expired\n" +
            "FROM\n" +
            "\tall_users u\n" +
            "INNER JOIN all_acls a ON\n" +
            "\ta.grantee_id = u.user_id\n" +
            "\tAND a.db_id = u.db_id\n" +
            "WHERE\n" +
            "\tis_role = FALSE\n" +
            "\tAND bit_and(a.AUTHORITY,\n" +
            "\t1073741824)= 1073741824\n" +
            "\tAND u.is_role = FALSE\n" +
            "\tAND u.db_id = current_db_id";

    // ###################  数据安全(表列) ##################


    /**
     * 根据模式查询数据表
     */
    public static final String QUERY_TABLE_BY_SCHEMA=
            "SELECT \n" +
                    "            t.table_name, \n" +
                    "            u.user_name, \n" +
                    "            s.schema_name, \n" +
                    "            t.gsto_no, \n" +
                    "            t.create_time \n" +
                    "            FROM \n" +
                    "            all_tables t \n" +
                    "            INNER JOIN all_schemas s ON \n" +
                    "            s.schema_id = t.schema_id \n" +
                    "            AND s.db_id = t.db_id \n" +
                    "            INNER JOIN all_users u ON \n" +
                    "            u.user_id = t.user_id \n" +
                    "            AND u.db_id = t.db_id \n" +
                    "            WHERE s.schema_name = ? " +
                    "AND t.db_id = current_db_id " +
                    "ORDER BY t.table_name ASC";

    /**
     * 查询列名/方案名/级别方案
     */
    public static final String QUERY_TABLE_SECURITY_INFO="SELECT\n" +
            "\tc.col_name,\n" +
            "\tp.policy_name,\n" +
            "\tt.xls_col_opt\n" +
            "FROM\n" +
            "\tsso_policies p\n" +
            "INNER JOIN all_tables t ON\n" +
            "\tt.xls_pid = p.policy_id\n" +
            "\tAND t.db_id = p.db_id\n" +
            "INNER JOIN all_schemas s ON\n" +
            "\ts.schema_id = t.schema_id\n" +
            "\tAND s.db_id = t.db_id\n" +
            "INNER JOIN all_columns c ON\n" +
            "\tc.col_no = t.xls_col_no\n" +
            "\tAND c.table_id = t.table_id\n" +
            "\tAND c.db_id = p.db_id\n" +
            "WHERE\n" +
            "\ts.schema_name = ? \n" +
            "\tAND t.table_name = ? \n" +
            "\tAND p.db_id = current_db_id\n";

    /**
     * 查询table 基本信息
     */
    public static final String QUERY_TABLE_SECURITY_BASIC="SELECT \n" +
            "                        t.table_name,\n" +
            "                        ad.DB_NAME,\n" +
            "                        u.user_name, \n" +
            "                        s.schema_name, \n" +
            "                        t.gsto_no, \n" +
            "                        t.create_time \n" +
            "                        FROM \n" +
            "                        all_tables t \n" +
            "                        LEFT JOIN all_databases ad ON t.DB_ID=ad.DB_ID\n" +
            "                        INNER JOIN all_schemas s ON \n" +
            "                        s.schema_id = t.schema_id \n" +
            "                        AND s.db_id = t.db_id \n" +
            "                        INNER JOIN all_users u ON \n" +
            "                        u.user_id = t.user_id \n" +
            "                        AND u.db_id = t.db_id \n" +
            "                        WHERE \n" +
            "                        s.schema_name = ? \n" +
            "                        AND t.table_name=? \n" +
            "                        AND t.db_id = current_db_id \n" +
            "                        ORDER BY \n" +
            "                        t.table_name ASC";

    /**
     * 查询用户所属方案及级别
     */
    public static final String QUERY_USER_INFO_DATA="SELECT\n" +
            " p.policy_name,\n" +
            " l.name,\n" +
            " u.xls_pid,\n" +
            " u.xls_cids,\n" +
            " u.xls_lid\n" +
            "FROM\n" +
            " all_users u\n" +
            "INNER JOIN sso_policies p ON\n" +
            " u.xls_pid = p.policy_id\n" +
            " AND u.db_id = p.db_id\n" +
            "INNER JOIN sso_levels l ON\n" +
            " l.pid = p.policy_id\n" +
            " AND l.lid = u.xls_lid\n" +
            " AND l.db_id = u.db_id\n" +
            "WHERE\n" +
            " u.user_name = ? \n" +
            " AND u.db_id = current_db_id";

    /**
     * 查询方案下的学科
     */
    public static final String QUERY_USER_INFO_C="select cid,name from sso_categories where pid=? ORDER BY cid";

    /**
     * 查询用户基本信息
     */
    public static final String QUERY_USER_BASIC_INFO="select user_name,start_time," +
            "until_time,locked,expired from all_users " +
            "where is_role=false AND user_name=? and db_id=current_db_id";
}
