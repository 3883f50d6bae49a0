/*
 * Holds fixed lookup tables as nested enums, each pairing a constant with a database-facing string
 * or numeric code and a Chinese label. The tables cover data-check types, user privileges for
 * several database engines, privilege object kinds, migration object types and migration task
 * steps. Every enum offers static lookups that scan values() in declaration order and return null
 * when nothing matches, so callers must check the result. JobTmpTaskEnum builds on JobTmpType:
 * each task step names the object type it belongs to and the type it acts on, and its lookup
 * matches on the latter.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * The interface declares no methods and only groups the enums, which are implicitly public and
 * static, so callers reach them as BaseEnum.CheckType and so on without any instance.
 */
public interface BaseEnum {



    /**
     * Each check type carries a lowercase key and a Chinese label, and lookups match only the key.
     */
    enum CheckType {
        TOTAL("total","数量校验"),
        PRIMARY("primary","主键校验"),
        FAST("fast","快速校验"),
        FULL("full","完整性校验");

        /**
         * This field is separate from Enum.name(): FAST.name() returns "FAST", while getName()
         * returns "fast".
         */
        private final String name;

        private final String description;
        /**
         * Scans the constants in declaration order and compares keys with Objects.equals, so a
         * null argument returns null instead of throwing, because no key is null. The match is
         * case-sensitive: "fast" gives FAST, but "FAST" gives null.
         */
        public static CheckType getEnumByName(String name) {
            for (CheckType enumObj : CheckType.values()) {
                if (Objects.equals(enumObj.getName(), name)) {
                    return enumObj;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Enum constructors are implicitly private, so only the constant list above can create
         * instances, and the arguments go to name and then description.
         */
        CheckType(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }
    /**
     * description:  sqlserver权限 name: 权限名 ; databaseName: 当name为服务器角色权限,对应的数据库角色权限;  serverName: 当name为数据库角色权限,对应的服务器角色权限
     */
    enum SqlserverUserPermission {

        //数据库角色权限
        ADMINISTER_DATABASE_BULK_OPERATIONS("ADMINISTER DATABASE BULK OPERATIONS","CONTROL","CONTROL SERVER",""),
        /**
         * The second argument is stored as databaseName and the third as serverName, in
         * constructor order; for ALTER these are "CONTROL" and "ALTER ANY DATABASE". Many entries
         * pass an empty description, so a caller that shows it gets blank text.
         */
        ALTER("ALTER","CONTROL","ALTER ANY DATABASE","允许修改数据库对象的结构（如表、索引、存储过程等），但不能删除对象。"),
        ALTER_ANY_APPLICATION_ROLE("ALTER ANY APPLICATION ROLE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_ASSEMBLY("ALTER ANY ASSEMBLY","ALTER","CONTROL SERVER",""),
        ALTER_ANY_ASYMMETRIC_KEY("ALTER ANY ASYMMETRIC KEY","ALTER","CONTROL SERVER",""),
        ALTER_ANY_CERTIFICATE("ALTER ANY CERTIFICATE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_COLUMN_ENCRYPTION_KEY("ALTER ANY COLUMN ENCRYPTION KEY","ALTER","CONTROL SERVER",""),
        ALTER_ANY_COLUMN_MASTER_KEY_DEFINITION("ALTER ANY COLUMN MASTER KEY DEFINITION","ALTER","CONTROL SERVER",""),
        ALTER_ANY_CONTRACT("ALTER ANY CONTRACT","ALTER","CONTROL SERVER",""),
        ALTER_ANY_DATABASE_AUDIT("ALTER ANY DATABASE AUDIT","ALTER","ALTER ANY SERVER AUDIT",""),
        ALTER_ANY_DATABASE_DDL_TRIGGER("ALTER ANY DATABASE DDL TRIGGER","ALTER","CONTROL SERVER",""),
        ALTER_ANY_DATABASE_EVENT_NOTIFICATION("ALTER ANY DATABASE EVENT NOTIFICATION","ALTER","ALTER ANY EVENT NOTIFICATION",""),
        ALTER_ANY_DATABASE_EVENT_SESSION("ALTER ANY DATABASE EVENT SESSION","ALTER","ALTER ANY EVENT SESSION",""),
        ALTER_ANY_DATABASE_SCOPED_CONFIGURATION("ALTER ANY DATABASE SCOPED CONFIGURATION","CONTROL","CONTROL SERVER",""),
        ALTER_ANY_DATASPACE("ALTER ANY DATASPACE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_EXTERNAL_DATA_SOURCE("ALTER ANY EXTERNAL DATA SOURCE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_EXTERNAL_FILE_FORMAT("ALTER ANY EXTERNAL FILE FORMAT","ALTER","CONTROL SERVER",""),
        ALTER_ANY_EXTERNAL_LIBRARY("ALTER ANY EXTERNAL LIBRARY","CONTROL","CONTROL SERVER",""),
        ALTER_ANY_FULLTEXT_CATALOG("ALTER ANY FULLTEXT CATALOG","ALTER","CONTROL SERVER",""),
        ALTER_ANY_MASK("ALTER ANY MASK","CONTROL","CONTROL SERVER",""),
        ALTER_ANY_MESSAGE_TYPE("ALTER ANY MESSAGE TYPE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_REMOTE_SERVICE_BINDING("ALTER ANY REMOTE SERVICE BINDING","ALTER","CONTROL SERVER",""),
        ALTER_ANY_ROLE("ALTER ANY ROLE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_ROUTE("ALTER ANY ROUTE","ALTER","CONTROL SERVER",""),
        ALTER_ANY_SCHEMA("ALTER ANY SCHEMA","ALTER","CONTROL SERVER",""),
        ALTER_ANY_SERVICE("ALTER ANY SERVICE","ALTER","ALTER SERVER",""),
        ALTER_ANY_SYMMETRIC_KEY("ALTER ANY SYMMETRIC KEY","ALTER","CONTROL SERVER",""),
        ALTER_ANY_USER("ALTER ANY USER","ALTER","CONTROL SERVER",""),
        AUTHENTICATE("AUTHENTICATE","CONTROL","CONTROL SERVER",""),
        BACKUP_DATABASE("BACKUP DATABASE","CONTROL","CONTROL SERVER","允许备份数据库。"),
        BACKUP_LOG("BACKUP LOG","CONTROL","CONTROL SERVER","允许备份数据库事务日志"),
        CHECKPOINT("CHECKPOINT","CONTROL","CONTROL SERVER","允许手动触发数据库检查点，确保数据写入磁盘。"),
        /**
         * CONNECT's databaseName is "CONNECT REPLICATION", which is itself an entry's name;
         * resolving it through getEnumByName gives CONNECT_REPLICATION, whose databaseName in turn
         * is "CONTROL".
         */
        CONNECT("CONNECT","CONNECT REPLICATION","CONTROL SERVER","对数据库拥有完全控制权，相当于数据库所有者（DBO），可执行所有操作"),
        CONNECT_REPLICATION("CONNECT REPLICATION","CONTROL","CONTROL SERVER",""),
        /**
         * CONTROL's databaseName names itself, so repeatedly resolving databaseName through
         * getEnumByName stops changing once it reaches this entry.
         */
        CONTROL("CONTROL","CONTROL","CONTROL SERVER",""),
        CREATE_AGGREGATE("CREATE AGGREGATE","ALTER","CONTROL SERVER",""),
        CREATE_ANY_EXTERNAL_LIBRARY("CREATE ANY EXTERNAL LIBRARY","CONTROL","CONTROL SERVER",""),
        /**
         * This databaseName is another entry's name, so the chain can be followed: "CREATE
         * ASSEMBLY" leads to "ALTER ANY ASSEMBLY", then to "ALTER", then to "CONTROL", where it
         * stays.
         */
        CREATE_ASSEMBLY("CREATE ASSEMBLY","ALTER ANY ASSEMBLY","CONTROL SERVER",""),
        CREATE_ASYMMETRIC_KEY("CREATE ASYMMETRIC KEY","ALTER ANY ASYMMETRIC KEY","CONTROL SERVER",""),
        CREATE_CERTIFICATE("CREATE CERTIFICATE","ALTER ANY CERTIFICATE","CONTROL SERVER",""),
        CREATE_CONTRACT("CREATE CONTRACT","ALTER ANY CONTRACT","CONTROL SERVER",""),
        CREATE_DATABASE("CREATE DATABASE","CONTROL","CREATE ANY DATABASE","允许创建新数据库。"),
        CREATE_DATABASE_DDL_EVENT_NOTIFICATION("CREATE DATABASE DDL EVENT NOTIFICATION","ALTER ANY DATABASE EVENT NOTIFICATION","CREATE DDL EVENT NOTIFICATION",""),
        CREATE_DEFAULT("CREATE DEFAULT","ALTER","CONTROL SERVER",""),
        CREATE_FULLTEXT_CATALOG("CREATE FULLTEXT CATALOG","ALTER ANY FULLTEXT CATALOG","CONTROL SERVER",""),
        CREATE_FUNCTION("CREATE FUNCTION","ALTER","CONTROL SERVER",""),
        CREATE_MESSAGE_TYPE("CREATE MESSAGE TYPE","ALTER ANY MESSAGE TYPE","CONTROL SERVER",""),
        CREATE_PROCEDURE("CREATE PROCEDURE","ALTER","CONTROL SERVER",""),
        CREATE_QUEUE("CREATE QUEUE","ALTER","CONTROL SERVER",""),
        CREATE_REMOTE_SERVICE_BINDING("CREATE REMOTE SERVICE BINDING","ALTER ANY REMOTE SERVICE BINDING","CONTROL SERVER",""),
        CREATE_ROLE("CREATE ROLE","ALTER ANY ROLE","CONTROL SERVER",""),
        CREATE_ROUTE("CREATE ROUTE","ALTER ANY ROUTE","CONTROL SERVER",""),
        CREATE_RULE("CREATE RULE","ALTER","CONTROL SERVER",""),
        CREATE_SCHEMA("CREATE SCHEMA","ALTER ANY SCHEMA","CONTROL SERVER",""),
        CREATE_SERVICE("CREATE SERVICE","ALTER ANY SERVICE","CONTROL SERVER",""),
        CREATE_SYMMETRIC_KEY("CREATE SYMMETRIC KEY","ALTER ANY SYMMETRIC KEY","CONTROL SERVER",""),
        CREATE_SYNONYM("CREATE SYNONYM","ALTER","CONTROL SERVER",""),
        CREATE_TABLE("CREATE TABLE","ALTER","CONTROL SERVER",""),
        CREATE_TYPE("CREATE TYPE","ALTER","CONTROL SERVER",""),
        CREATE_VIEW("CREATE VIEW","ALTER","CONTROL SERVER",""),
        CREATE_XML_SCHEMA_COLLECTION("CREATE XML SCHEMA COLLECTION","ALTER","CONTROL SERVER",""),
        DELETE("DELETE","CONTROL","CONTROL SERVER","允许删除表或视图中的数据。"),
        EXECUTE("EXECUTE","CONTROL","CONTROL SERVER","允许执行存储过程、函数或动态 SQL"),
        EXECUTE_ANY_EXTERNAL_ENDPOINT("EXECUTE ANY EXTERNAL ENDPOINT","CONTROL","CONTROL SERVER",""),
        EXECUTE_ANY_EXTERNAL_SCRIPT("EXECUTE ANY EXTERNAL SCRIPT","CONTROL","CONTROL SERVER","允许执行外部脚本（如 Python、R），适用于 SQL Server 机器学习功能"),
        /**
         * This chain is similar: "EXECUTE EXTERNAL SCRIPT" resolves to "EXECUTE ANY EXTERNAL
         * SCRIPT", whose databaseName is "CONTROL".
         */
        EXECUTE_EXTERNAL_SCRIPT("EXECUTE EXTERNAL SCRIPT","EXECUTE ANY EXTERNAL SCRIPT","CONTROL SERVER",""),
        INSERT("INSERT","CONTROL","CONTROL SERVER","允许向表或视图中插入新数据。"),
        KILL_DATABASE_CONNECTION("KILL DATABASE CONNECTION","CONTROL","ALTER ANY CONNECTION","允许终止用户数据库连接（如强制断开阻塞进程）。"),
        REFERENCES("REFERENCES","CONTROL","CONTROL SERVER","允许创建外键约束，引用其他表的列（如关联两张表的字段）"),
        SELECT("SELECT","CONTROL","CONTROL SERVER","允许读取表、视图或列中的数据。"),
        SHOWPLAN("SHOWPLAN","CONTROL","ALTER TRACE","允许关闭 SQL Server 实例。"),
        SUBSCRIBE_QUERY_NOTIFICATIONS("SUBSCRIBE QUERY NOTIFICATIONS","CONTROL","CONTROL SERVER",""),
        TAKE_OWNERSHIP("TAKE OWNERSHIP","CONTROL","CONTROL SERVER","允许获取数据库对象的所有权（如将表的所有权转移给其他用户）"),
        UNMASK("UNMASK","CONTROL","CONTROL SERVER",""),
        UPDATE("UPDATE","CONTROL","CONTROL SERVER","允许修改表或视图中的数据（可限制到特定列）。"),
        VIEW_ANY_COLUMN_ENCRYPTION_KEY_DEFINITION("VIEW ANY COLUMN ENCRYPTION KEY DEFINITION","CONTROL","VIEW ANY DEFINITION",""),
        VIEW_ANY_COLUMN_MASTER_KEY_DEFINITION("VIEW ANY COLUMN MASTER KEY DEFINITION","CONTROL","VIEW ANY DEFINITION",""),
        VIEW_DATABASE_STATE("VIEW DATABASE STATE","CONTROL","VIEW SERVER STATE","数据库内部状态（如索引使用、事务日志、锁信息"),
        VIEW_DEFINITION("VIEW DEFINITION","CONTROL","VIEW ANY DEFINITION","允许查看数据库对象的定义（如表结构、存储过程代码等）"),

        /**
         * The lone semicolon ends the constant list, and Java accepts the trailing comma on the
         * last constant before it.
         */
        ;
        private final String name;

        /**
         * Holds the SQL text of another permission, which the data mostly draws from this same
         * enum, so it can be passed back to getEnumByName.
         */
        private final String databaseName;

        /**
         * serverName values such as "CONTROL SERVER", "ALTER ANY DATABASE" or "ALTER TRACE" are
         * not names of entries in this enum, so passing them to getEnumByName returns null.
         */
        private final String serverName;

        private final String description;

        /**
         * Matches the spaced SQL text held in name, not the Java identifier. "ALTER ANY USER"
         * gives ALTER_ANY_USER, but "ALTER_ANY_USER" gives null. The match is case-sensitive, and
         * the first constant in declaration order wins if two share a name.
         */
        public static SqlserverUserPermission getEnumByName(String name) {
            for (SqlserverUserPermission enumObj : SqlserverUserPermission.values()) {
                if (Objects.equals(enumObj.getName(), name)) {
                    return enumObj;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getDatabaseName() {
            return databaseName;
        }

        public String getServerName() {
            return serverName;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The argument order must match the constant list: the permission text, then databaseName,
         * serverName and description.
         */
        SqlserverUserPermission(String name, String databaseName, String serverName, String description) {
            this.name = name;
            this.databaseName = databaseName;
            this.serverName = serverName;
            this.description = description;
        }
    }
    /**
     * Constant identifiers and name strings are set independently here. Lookups go only by the
     * name string, so code that switches on the returned constant depends on the string each
     * constant was declared with, not on its identifier.
     */
    enum OracleUserPermission {
        ANALYZE_ANY("ANALYZE ANY","分析数据库中的任何表、簇或索引"),
        AUDIT_ANY("AUDIT ANY","审计数据库中的任何模式对象"),
        AUDIT_SYSTEM("AUDIT SYSTEM","启用与停用语句和特权的审计选项"),
        DELETE("CREATE CLUSTER","在自有的模式中创建一个簇"),
        CREATE("CREATE ANY CLUSTER","在任何一个模式中创建一个簇；操作类似于CREATE ANY TABLE"),
        DROP("ALTER ANY CLUSTER","改变数据库中的任何一个簇"),
        ALTER("DROP ANY CLUSTER","删除数据库中的任何一个簇"),
        ALTER_DATA_BASE("ALTER DATA BASE","改变数据库；不管操作系统的特权，经由Oracle把文件添加到操作系统中"),
        CREATE_DATABASE_LINK("CREATE DATABASE LINK","在自有模式中创建专用数据库链接"),
        CREATE_ANY_INDEX("CREATE ANY INDEX","在任何表的任何模式中创建一条索引"),
        ALTER_ANY_INDEX("ALTER ANY INDEX","改变数据库中的任何索引"),
        DROP_ANY_INDEX("DROP ANY INDEX","删除数据库中的任何索引"),
        CREATE_LIBRARY("CREATE LIBRARY","在自有模式中创建调出库"),
        CREATE_ANY_LIBRARY("CREATE ANY LIBRARY","在任何模式中创建调出库"),
        DROP_LIBRARY("DROP LIBRARY","删除自有模式中的调出库"),
        DROP_ANY_LIBRARY("DROP ANY LIBRARY","删除任何模式中的调出库"),
        GRANT_ANY_PRIVILEGE("GRANT ANY PRIVILEGE","授予任何系统特权（不包括对象特权）"),
        CREATE_PROCEDURE("CREATE PROCEDURE","在自有模式中创建存储的过程、函数和包"),
        CREATE_ANY_PROCEDURE("CREATE ANY PROCEDURE","在任何模式中创建存储的过程、函数和包（这要求用户还要有ALTER ANY TABLE 、BACKUP ANY TA B LE 、DROP ANY TABLE 、SELECT ANY TABLE 、INSERT ANY TABLE 、UPDATE ANY TABLE 、DELETE ANY TABLE 或GRANT ANY TABLE 特权"),
        ALTER_ANY_PROCEDURE("ALTER ANY PROCEDURE","编译任何模式中的任何存储的过程、函数或包"),
        DROP_ANY_PROCEDURE("DROP ANY PROCEDURE","删除任何模式中的任何存储的过程、函数或包"),
        EXECUTE_ANY_PROCEDURE("EXECUTE ANY PROCEDURE","执行任何过程或函数（独立的或成组的），或在任何模式中引用任何包变量"),
        CREATE_PROFILE("CREATE PROFILE","创建环境资源文件"),
        ALTER_PROFILE("ALTER PROFILE","改变数据库中的任何环境资源文件"),
        DROP_PROFILE("DROP PROFILE","删除数据库中的任何环境资源文件"),
        ALTER_RESOURCE_COST("ALTER RESOURCE COST","设置所有的用户会话中使用的资源开销"),
        CREATE_PUBLIC_SYNONYM("CREATE PUBLIC SYNONYM","创建公共同义词"),
        DROP_PUBLIC_SYNONYM("DROP PUBLIC SYNONYM","删除公共同义词"),
        CREATE_ROLE("CREATE ROLE","创建角色"),
        ALTER_ANY_ROLE("ALTER ANY ROLE","改变数据库中的任何一个角色"),
        DROP_ANY_ROLE("DROP ANY ROLE","删除数据库中的任何一个角色"),
        CREATE_ROLLBACK_SEGMENT("CREATE ROLLBACK SEGMENT","创建回滚段"),
        ALTER_ROLLBACK_SEGMENT("ALTER ROLLBACK SEGMENT","改变回滚段"),
        DROP_ROLLBACK_SEGMENT("DROP ROLLBACK SEGMENT","删除回滚段"),
        CREATE_SESSION("CREATE SESSION","连接到数据库"),
        ALTER_SESSION("ALTER SESSION","发出A LTER SESSION 语句"),
        RESTRICTED_SESSION("RESTRICTED SESSION","当数据库利用STARTUP RESTRICT 启动时进行连接（OSOPER与 OSDBA角色包含此特权）"),
        CREATE_SEQUENCE("CREATE SEQUENCE","在自有模式中创建序列"),
        CREATE_ANY_SEQUENCE("CREATE ANY SEQUENCE","在任何模式中创建任何序列"),
        ALTER_ANY_SEQUENCE("ALTER ANY SEQUENCE","在任何模式中改变任何序列"),
        DROP_ANY_SEQUENCE("DROP ANY SEQUENCE","在任何模式中删除任何序列"),
        SELECT_ANY_SEQUENCE("SELECT ANY SEQUENCE","在任何模式中引用任何序列"),
        CREATE_SNAPSHOT("CREATE SNAPSHOT","创建角色"),
        CREATE_ANY_SNAPSHOT("CREATE ANY SNAPSHOT","改变数据库中的任何一个角色"),
        ALTER_SNAPSHOT("ALTER SNAPSHOT","删除数据库中的任何一个角色"),
        DROP_ANY_SNAPSHOT("DROP ANY SNAPSHOT","删除数据库中的任何一个角色"),
        CREATE_SYNONYM("CREATE SYNONYM","创建角色"),
        CREATE_ANY_SYNONYM("CREATE ANY SYNONYM","改变数据库中的任何一个角色"),
        DROP_ANY_SYNONYM("DROP ANY SYNONYM","删除数据库中的任何一个角色"),
        ALTER_SYSTEM("ALTER SYSTEM","发出ALTER SYSTEM 语句"),
        CREATE_TABLE("CREATE TABLE","在自有模式中创建表。还使被授权者能在自有模式下的表中创建索引，包 括那些用于完整性约束的索引（被授权者必须有表空间的定额或UNLIMITED TABLESPACE 特权）"),
        CREATE_ANY_TABLE("CREATE ANY TABLE","在任何模式中创建表（假如被授权者有CREATE ANY TABLE 特权并在 另一个用户模式中创建了一张表，那么拥有者必须在那个表空间上有空间定额。表的拥有者不必具有CREAT [ANY] TABLE 特权）"),
        ALTER_ANY_TABLE("ALTER ANY TABLE","改变任何模式中的任何表并编译任何模式中的任何视图"),
        BACKUP_ANY_TABLE("BACKUP ANY TABLE","在任何模式中使用表的导出工具执行一个增量导出操作"),
        DROP_ANY_TABLE("DROP ANY TABLE","删除或截断任何模式中的任何表"),
        LOCK_ANY_TABLE("LOCK ANY TABLE","锁定任何模式中的任何表或视图"),
        CREATE_TABLESPACE("CREATE TABLESPACE","创建表空间；不管用户有何操作系统特权，经由Oracle把文件添加到操 作系统中"),
        ALTER_TABLESPACE("ALTER TABLESPACE","改变表空间；不管用户有何操作系统特权，经由Oracle把文件添加到操 作系统中"),
        MANAGE_TABLESPACE("MANAGE TABLESPACE","使任何表空间脱机，使任何表空间联机，开始和结束对任何表空间的备份"),
        DROP_TABLESPACE("DROP TABLESPACE","删除表空间"),
        UNLIMITED_TABLESPACE("UNLIMITED TABLESPACE","使用任何没有数量限制的表空间。此特权忽略了所分配的任何具体定额。 假如被取消的话，被授权者的模式对象仍然保留，但是进一步的表空间分配被拒绝，除非这一分配是具体的表空间定额允许的。此系统特权仅可以授予用户，而不授予角色。一般而言，应分配具体的表空间定额，而不授予此系统特权"),
        FORCE_TRANSACTION("FORCE TRANSACTION","强迫提交或回滚本地数据库中悬而未决的自有的分布式事务"),
        FORCE_ANY_TRANSACTION("FORCE ANY TRANSACTION","强迫提交或回滚本地数据库中悬而未决的任何分布式事务"),
        CREATE_TRIGGER("CREATE TRIGGER","在自有模式中创建触发器"),
        CREATE_ANY_TRIGGER("CREATE ANY TRIGGER","在任何模式中创建与任何模式的任何表相关的任何触发器"),
        ALTER_ANY_TRIGGER("ALTER ANY TRIGGER","启用、停用或编译任何模式中的任何触发器"),
        DROP_ANY_TRIGGER("DROP ANY TRIGGER","删除任何模式中的任何触发器"),
        CREATE_ANY_USER("CREATE ANY USER","创建用户；分配任意表空间上的定额，设置缺省和临时表空间，指定一个 环境资源文件（在CREATE USER 语句中）"),
        BECOME_ANY_USER("BECOME ANY USER","成为另一个用户（这是任何一个执行完全数据库导入的用户所需要的）"),
        ALTER_USER("ALTER USER","改变其他用户：修改任意用户的口令或验证方法，分配表空间定额，设置 缺省或临时表空间，在ALTER USER 语句中指定环境资源文件与缺省角色（不必改变自有口令）"),
        DROP_USER("DROP USER","删除另一个用户"),
        CREATE_VIEW("CREATE VIEW","在自有模式中创建视图"),
        CREATE_ANY_VIEW("CREATE ANY VIEW","在任意模式中创建视图。要在另一个用户模式中创建视图，你必须具有 CREATE ANY VIEW 特权，拥用者必须在该视图引用的对象上具有所需的特权"),
        ;

        /**
         * This is the privilege text that getEnumByName compares against, with spaces instead of
         * underscores.
         */
        private final String name;

        private final String description;

        /**
         * Does a linear, case-sensitive scan in declaration order. When two constants share a name
         * string, only the earlier one can ever be returned, and no match, including a null
         * argument, gives null.
         */
        public static OracleUserPermission getEnumByName(String name) {
            for (OracleUserPermission enumObj : OracleUserPermission.values()) {
                if (Objects.equals(enumObj.getName(), name)) {
                    return enumObj;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Arguments are stored as given, in the order of privilege text, then description.
         */
        OracleUserPermission(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }


    /**
     * description: mysql权限名 name: 权限名 description:权限的描述
     */
    enum MysqlUserPermission {
        /**
         * Names are MySQL privilege keywords written with spaces, for example "CREATE VIEW" for
         * CREATE_VIEW, and this spaced text is what getEnumByName matches.
         */
        SELECT("SELECT","允许用户查询表中的数据"),
        INSERT("INSERT","允许用户向表中插入数据"),
        UPDATE("UPDATE","允许用户更新表中的数据"),
        DELETE("DELETE","允许用户从表中删除数据"),
        CREATE("CREATE","允许用户创建新的数据库、表、视图等对象"),
        DROP("DROP","允许用户删除数据库、表、视图等对象"),
        ALTER("ALTER","允许用户修改表结构"),
        CREATE_VIEW("CREATE VIEW","允许用户创建视图"),
        CREATE_TEMPORARY_TABLES("CREATE TEMPORARY TABLES","允许用户创建临时表"),
        INDEX("INDEX","允许用户创建或删除索引"),
        GRANT_OPTION("GRANT OPTION","允许用户将自己拥有的权限授予其他用户或收回其他用户的权限,通过权限表IS_GRANTABLE字段判断"),
        CREATE_USER("CREATE USER","允许用户创建、修改、删除和重命名用户账号"),
        SHUTDOWN("SHUTDOWN","允许用户关闭数据库实例"),
        RELOAD("RELOAD","允许用户执行FLUSH命令"),
        PROCESS("PROCESS","允许用户查看 MySQL 中的进程信息"),
        FILE("FILE","允许用户在 MySQL 可以访问的目录进行读写磁盘文件操作"),
        SUPER("SUPER","允许用户执行一系列数据库管理命令,使用KILL命令强制关闭某个连接，使用CHANGE MASTER TO命令创建复制关系，以及执行CREATE SERVER、ALTER SERVER和DROP SERVER等命令"),
        REPLICATION_CLIENT("REPLICATION CLIENT","允许用户执行SHOW MASTER STATUS、SHOW SLAVE STATUS和SHOW BINARY LOGS命令"),
        REPLICATION_SLAVE("REPLICATION SLAVE","允许从库主机通过此用户连接主库以便建立主从复制关系。从库需要此权限才能请求主库的 binlog 日志"),
        REFERENCES("REFERENCES","在创建外键约束时，需要用户具有父表的REFERENCES权限。从 MySQL 5.7.6 版本开始引入此权限"),
        TRIGGER("TRIGGER","允许用户创建、删除、执行和显示触发器。用户必须拥有某表的TRIGGER权限才能针对该表进行触发器的相关操作"),
        EVENT("EVENT","允许用户查询、创建、修改和删除 MySQL 事件,用户可以使用SHOW EVENTS、CREATE EVENT、ALTER EVENT和DROP EVENT等语句管理事件"),
        EXECUTE("EXECUTE","允许用户执行存储过程和函数。用户可以使用CALL语句调用存储过程，也可以直接调用函数"),
        ALTER_ROUTINE("ALTER ROUTINE","允许用户修改或删除存储过程和函数。用户可以使用ALTER PROCEDURE、DROP PROCEDURE、ALTER FUNCTION和DROP FUNCTION等语句对存储过程和函数进行修改或删除"),
        CREATE_ROUTINE("CREATE ROUTINE","允许用户创建存储过程和函数。用户可以使用CREATE PROCEDURE和CREATE FUNCTION语句定义新的存储过程和函数"),
        CREATE_TABLESPACE("CREATE TABLESPACE","允许用户创建、修改、删除表空间和日志组。用户可以使用相关的语句对表空间和日志组进行管理"),
        LOCK_TABLES("LOCK TABLES","允许用户对拥有SELECT权限的表进行锁定，以防止其他连接对该表的读或写操作,用户可以使用LOCK TABLES语句对表显式加锁"),
        SHOW_DATABASES("SHOW DATABASES","允许用户通过执行SHOW DATABASES命令查看所有的数据库名"),
        SHOW_VIEW("SHOW VIEW","允许用户通过执行SHOW CREATE VIEW命令查看视图的创建语句"),
        PROXY("PROXY","完整性校验"),
        USAGE("USAGE","创建用户后默认分配,该权限只能用于数据库登陆，不能执行任何操作；且usage权限不能被回收，也即REVOKE用户并不能删除用户"),
        ;

        /**
         * This text is compared exactly, so whitespace and case in a lookup argument must match
         * the declared string.
         */
        private final String name;

        private final String description;

        /**
         * Follows the same pattern as the other lookups: it scans values() in declaration order
         * and returns the first exact match, or null, including when name is null.
         */
        public static MysqlUserPermission getEnumByName(String name){
            for (MysqlUserPermission enumObj : MysqlUserPermission.values()) {
                if (Objects.equals(enumObj.getName(), name)) {
                    return enumObj;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        MysqlUserPermission(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Each privilege carries a name equal to its identifier, a hexadecimal literal kept as a
     * String rather than a number, and a description. The lookup goes through the hexadecimal
     * string.
     */
    enum XgUserPermission {

        ACL_READ_ANY("ACL_READ_ANY", "0x1","对任何指定类型对象（对象类型由obj_type确定）拥有读取权"),
        ACL_UPDATE_ANY("ACL_UPDATE_ANY", "0x2","对任何指定类型对象（对象类型由obj_type确定）拥有更改权"),
        ACL_INSERT_ANY("ACL_INSERT_ANY", "0x4","对全部表拥有插入权"),
        ACL_DELETE_ANY("ACL_DELETE_ANY", "0x8","对全部表拥有删除权"),
        ACL_REF_ANY("ACL_REF_ANY", "0x10","对全部表拥有引用权"),
        ACL_EXECUTE_ANY("ACL_EXECUTE_ANY", "0x20","对全部过程拥有执行权"),
        ACL_INDEX_ANY("ACL_INDEX_ANY", "0x40","可创建索引"),
        ACL_CREATE("ACL_CREATE", "0x80","可在自身模式下创建任何指定类型对象（对象类型由obj_type确定）"),
        ACL_CRE_ANY("ACL_CRE_ANY", "0x100","可创建任何指定类型对象（对象类型由obj_type确定）"),
        ACL_ALT_ANY("ACL_ALT_ANY", "0x200","可修改任何指定类型对象（对象类型由obj_type确定）"),
        ACL_DROP_ANY("ACL_DROP_ANY", "0x400","可创删除何指定类型对象（对象类型由obj_type确定）"),
        ACL_BACKUP_ANY("ACL_BACKUP_ANY", "0x800","可备份所有对象（无对象类型）"),
        ACL_RESTORE_ANY("ACL_RESTORE_ANY", "0x1000","可恢复所有对象（无对象类型）"),
        ACL_VACUUM_ANY("ACL_VACUUM_ANY", "0x2000","可整理空余空间（无对象类型）"),
        ACL_REPLICATION_ANY("ACL_REPLICATION_ANY", "0x4000","可做数据同步（无对象类型）"),
        ACL_REFRESH_ANY("ACL_REFRESH_ANY", "0x8000","可刷新数据（无对象类型）"),
        ACL_GRANT_ANY("ACL_GRANT_ANY", "0x10000","可授权（无对象类型）"),
        ACL_ENCRYPT_ANY("ACL_ENCRYPT_ANY", "0x20000","可加密任何表（无对象类型）"),
        ACL_CRE_JOB("ACL_CRE_JOB", "0x40000","可创建定时任务（无对象类型）"),
        ACL_TRACE("ACL_TRACE", "0x80000","可调试任何连接"),
        ACL_AUDITOR("ACL_AUDITOR", "0x10000000","审计设置权"),
        ACL_AUDIT_ADMIN("ACL_AUDIT_ADMIN", "0x30000000","可授权（无对象类型）"),
        ACL_SSO("ACL_SSO", "0x40000000","安全标记权（无对象类型）"),
        ACL_SS_ADMIN("ACL_SS_ADMIN", "0xc0000000","安全管理权（无对象类型）"),
        ACL_DBA("ACL_DBA", "0x7fffff","所有库级权（除审计权、安全标记权外）")

        ;

        private final String name;
        /**
         * This is stored as written, lowercase with no leading zeros, and never parsed, so it is
         * only ever compared as text.
         */
        private final String value;

        private final String description;

        /**
         * Despite its name, this compares the value string, not name. "0x1" gives ACL_READ_ANY,
         * but "ACL_READ_ANY" gives null. Because the comparison is textual, "0x01", "0X1" or "1"
         * also give null, so callers must format the value exactly as declared, as in
         * "0xc0000000".
         */
        public static XgUserPermission getEnumByName(String value){
            for (XgUserPermission enumObj : XgUserPermission.values()) {
                if (Objects.equals(enumObj.getValue(), value)) {
                    return enumObj;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The argument order is name, then the hexadecimal value text, then description.
         */
        XgUserPermission(String name, String value, String description) {
            this.name = name;
            this.value = value;
            this.description = description;
        }
    }


    /**
     * Object kinds carry integer codes rather than strings. The codes run from 1 to 10, then jump
     * to 31 and 32, so values from 11 to 30 have no constant.
     */
    enum XgUserPermissionType {

        DATA_BASE(1, "数据库类型"),
        TABLE_SPACE(2, "表空间"),
        ROLL_INDEX(3, "回滚段"),
        SCHEMA(4, "模式"),
        TABLE(5, "表"),
        TABLE_COLUMN(6, "表字段"),
        FUNTION(7, "函数或过程"),
        SEQUENCE(8, "序列值"),
        VIEW(9, "视图"),
        INDEX(10, "index"),
        TABLE_PARTITION(31, "表分区"),
        INDEX_PARTITION(32, "索引分区"),

        ;

        /**
         * Codes are unique across the constants, so at most one constant can match a lookup.
         */
        private final int code;

        private final String description;

        /**
         * Takes an int and boxes both sides to Integer for Objects.equals, so values are compared,
         * not references. 31 gives TABLE_PARTITION, and 11 gives null because it falls in the gap.
         */
        public static XgUserPermissionType getEnumByName(int code) {
            for (XgUserPermissionType enumObj : XgUserPermissionType.values()) {
                if (Objects.equals(enumObj.getCode(), code)) {
                    return enumObj;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
        XgUserPermissionType(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }



    /**
     * 数据迁移任务类型
     */
    enum JobTmpType {
        /**
         * Codes fall in bands: 1 for schema, 11 to 16 for top-level objects, 111 to 117 for table
         * sub-objects and 999 for foreign keys. isObject depends on the top-level band lying
         * strictly between 10 and 100. SCHEMA's nickName is null.
         */
        SCHEMA(1,"模式",null),
        TABLE (11,"表","TABLE"),
        VIEW(12,"视图","VIEW"),
        SEQUENCE(13,"序列","SEQUENCE"),
        PACKAGE(14,"存储包","PACKAGE"),
        PROCEDURE(15,"存储过程","PROCEDURE"),
        FLIP_FLOP(16,"触发器","FLIP_FLOP"),

        PRIMARY(111,"主键","PRIMARY KEY"),
        UNIQUE(112,"唯一约束","UNIQUE"),
        INDEXES(113,"普通索引","INDEXES"),
        PARTITION(114,"分区","PARTITION"),
        /**
         * This shares the nickName "PARTITION" with PARTITION, so a nickname lookup can never
         * reach SUBPARTITION.
         */
        SUBPARTITION(115,"子分区","PARTITION"),
        UNIQUE_INDEXES(116,"唯一索引","UNIQUE_INDEXES"),
        CHECK(117,"值检查约束","CHECK"),

        FOREIGN_KEY(999,"外键","FOREIGN KEY"),
        ;

        /**
         * 类型
         */
        private final Integer code;

        /**
         * 类型名称
         */
        private final String name;

        /**
         * 类型别名
         */
        private final String nickName;

        /**
         * Compares Integer values with Objects.equals, so a boxed code outside the small-integer
         * cache still matches by value; null or an unlisted code gives null.
         */
        public static JobTmpType getEnumByCode(Integer code){
            for (JobTmpType enumObj : JobTmpType.values()) {
                if (Objects.equals(enumObj.getCode(), code)) {
                    return enumObj;
                }
            }
            return null;
        }

        /**
         * Returns an empty string, not null, for an unknown code; for example 13 gives "序列", and
         * 20 gives "".
         */
        public static String getNameByCode(Integer code){
            JobTmpType enumObj = getEnumByCode(code);
            return enumObj == null ? "" : enumObj.getName();
        }

        /**
         * Returns the first code whose nickName matches, in declaration order: "PARTITION" gives
         * 114, never 115. Because SCHEMA's nickName is null, passing null returns 1, and an
         * unmatched string returns null.
         */
        public static Integer getCodeByNickName(String nickName){
            for (JobTmpType enumObj : JobTmpType.values()) {
                if (Objects.equals(enumObj.getNickName(), nickName)) {
                    return enumObj.getCode();
                }
            }
            return null;
        }
        /**
         * Unknown codes give an empty string, but code 1 gives null, because the matched SCHEMA
         * constant stores a null nickName, so callers cannot treat the result as always non-null.
         */
        public static String getNickNameByCode(Integer code){
            JobTmpType enumObj = getEnumByCode(code);
            return enumObj == null ? "" : enumObj.nickName;
        }

        /**
         * An unknown or null code leaves enumObj null: with assertions enabled this raises
         * AssertionError, and otherwise the next line throws NullPointerException when it calls
         * getCode.
         */
        public static Boolean isObject(Integer code){
            JobTmpType enumObj = getEnumByCode(code);
            assert enumObj != null;
            // The check is exclusive on both ends. 11 to 16 give true; 1, 111 to 117 and 999 give
            // false.
            return 10 < enumObj.getCode() && enumObj.getCode() < 100;
        }

        /**
         * Calls equals on the constant's own code, which is never null, so a null argument yields
         * null instead of throwing. Codes are unique, so findAny returns the same constant as
         * getEnumByCode.
         */
        public static JobTmpType toType(Integer code){
            return Stream.of(JobTmpType.values()).filter(item -> item.code.equals(code)).findAny().orElse(null);
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getNickName() {
            return nickName;
        }

        JobTmpType(Integer code, String name, String nickName) {
            this.code = code;
            this.name = name;
            this.nickName = nickName;
        }
    }

    /**
     * 数据迁移任务名称-编排
     */
    enum JobTmpTaskEnum {

        /**
         * Each step stores the object type it belongs to, the type it acts on, a format template
         * with one %s for the target object name, and a sort value.
         */
        SCHEMA_SRC_CONN(JobTmpType.SCHEMA,JobTmpType.SCHEMA,"获取源库连接：%s",1),
        SCHEMA_DEST_CONN(JobTmpType.SCHEMA,JobTmpType.SCHEMA,"获取目标库连接：%s",2),
        METADATA_INFO(JobTmpType.SCHEMA,JobTmpType.SCHEMA,"获取元数据：%s",3),

        /**
         * Six table steps share sort 11, and the check steps with them, so sort alone does not fix
         * their relative order.
         */
        FOREIGN_DELETE(JobTmpType.TABLE,JobTmpType.TABLE,"删除表外键：%s",11),
        TABLE_EXIST_OF_DELETE(JobTmpType.TABLE,JobTmpType.TABLE,"删除表：%s",11),
        SELECT_TABLE_EXIST(JobTmpType.TABLE,JobTmpType.TABLE,"条数校验：%s",11),
        CHECK_PRIMARY_EXIST(JobTmpType.TABLE,JobTmpType.TABLE,"数据校验：%s",11),
        CHECK_FULL_EXIST(JobTmpType.TABLE,JobTmpType.TABLE,"完整性校验：%s",11),
        CHECK_FAST_EXIST(JobTmpType.TABLE,JobTmpType.TABLE,"快速校验：%s",11),

        TABLE_STRUCT(JobTmpType.TABLE,JobTmpType.TABLE,"创建表：%s",13),
        TABLE_DATA(JobTmpType.TABLE,JobTmpType.TABLE,"数据迁移：%s",14),

        /**
         * From here objectType stays TABLE while execType names the sub-object, so lookups by
         * execType code reach these steps through codes such as 111 or 117.
         */
        TABLE_CONSTRAINT_PRIMARY(JobTmpType.TABLE,JobTmpType.PRIMARY,"主键约束创建：%s",15),

        TABLE_UNIQUE_INDEX(JobTmpType.TABLE,JobTmpType.UNIQUE_INDEXES,"唯一索引创建：%s",16),
        TABLE_INDEX(JobTmpType.TABLE,JobTmpType.INDEXES,"普通索引创建：%s",17),

        TABLE_CONSTRAINT_UNIQUE(JobTmpType.TABLE,JobTmpType.UNIQUE,"唯一约束创建：%s",18),
        TABLE_CONSTRAINT_FOREIGN_KEY(JobTmpType.TABLE,JobTmpType.FOREIGN_KEY,"外键约束创建：%s",19),
        TABLE_CONSTRAINT_CHECK(JobTmpType.TABLE,JobTmpType.CHECK,"值检查约束创建：%s",20),

        /**
         * Non-table steps all use sort 11 and have the same type as both objectType and execType.
         */
        SEQUENCE_CREATE(JobTmpType.SEQUENCE,JobTmpType.SEQUENCE,"创建序列：%s", 11),
        VIEW_CREATE(JobTmpType.VIEW,JobTmpType.VIEW,"创建视图：%s", 11),
        TRIGGER_CREATE(JobTmpType.FLIP_FLOP,JobTmpType.FLIP_FLOP,"创建触发器：%s", 11),
        PROCESS_CREATE(JobTmpType.PROCEDURE,JobTmpType.PROCEDURE,"创建过程：%s", 11),

        ;

        /**
         * Returns a JobTmpType, not a task, and behaves the same as JobTmpType.getEnumByCode: the
         * first code match, or null.
         */
        public static JobTmpType getEnumByCode(Integer code){
            for (JobTmpType enumObj : JobTmpType.values()) {
                if (Objects.equals(enumObj.getCode(), code)) {
                    return enumObj;
                }
            }
            return null;
        }

        /**
         * Matches on the execType code and returns the first step in declaration order. 11 gives
         * FOREIGN_DELETE, never TABLE_STRUCT; 1 gives SCHEMA_SRC_CONN; 111 gives
         * TABLE_CONSTRAINT_PRIMARY; 13 gives SEQUENCE_CREATE. Codes with no step, such as 14 or
         * 114, give null.
         */
        public static JobTmpTaskEnum getTaskEnumByCode(Integer code){
            for (JobTmpTaskEnum value : JobTmpTaskEnum.values()) {
                if (Objects.equals(value.execType.getCode(), code)) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Fills the step's single %s with the object name, so TABLE_STRUCT with "T1" gives
         * "创建表：T1". A null destObjectName is formatted as the text "null", and a null
         * jobTmpTaskEnum throws NullPointerException.
         */
        public static String getName(JobTmpTaskEnum jobTmpTaskEnum,String destObjectName){
            return String.format(jobTmpTaskEnum.getJobTmpTaskName(),destObjectName);
        }


        public JobTmpType getObjectType() {
            return objectType;
        }

        public JobTmpType getExecType() {
            return execType;
        }

        public String getJobTmpTaskName() {
            return jobTmpTaskName;
        }

        public Integer getSort() {
            return sort;
        }

        /**
         * Only top-level type constants appear here, such as TABLE, SEQUENCE, VIEW, FLIP_FLOP,
         * PROCEDURE and SCHEMA.
         */
        private final JobTmpType objectType;

        /**
         * getTaskEnumByCode matches on this type's code.
         */
        private final JobTmpType execType;

        private final String jobTmpTaskName;

        /**
         * This is an Integer set once per constant; values repeat across steps, so it groups steps
         * by stage rather than giving each step its own position.
         */
        private final Integer sort;

        /**
         * The argument order is the owning type, the acted-on type, the format template, then the
         * sort value.
         */
        JobTmpTaskEnum(JobTmpType objectType, JobTmpType execType, String jobTmpTaskName, Integer sort) {
            this.objectType = objectType;
            this.execType = execType;
            this.jobTmpTaskName = jobTmpTaskName;
            this.sort = sort;
        }
    }
}
