/*
 * Backup and restore option constants grouped as nested enums: where a backup runs (Way), its kind
 * (Plan), the scope of a logic backup (Level), compress and online switches (Compress, Line), job
 * progress (JobStatus), engine tag (Engine) and job object types (JobTmpType). Each constant pairs
 * a numeric or boolean key with display labels and, for some, a keyword string. Way and JobStatus
 * map stored codes back to constants. Compress and Line turn a boolean into a keyword. No state is
 * shared and no call order is required.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.Objects;

public class BackupEnum {
    public enum Way{
        SERVER(1,"服务器备份","服务器恢复"),
        LOCAL(2,"本地备份","本地恢复");

        private final Integer code;
        private final String name;
        private final String restoreName;


        /**
         * Scans the constants in declaration order and compares with Objects.equals, so a null or
         * unknown code matches nothing and returns null rather than throwing; getEnumByCode(2)
         * returns LOCAL.
         */
        public static Way getEnumByCode(Integer code){
            for (Way enumObj : Way.values()) {
                if (Objects.equals(enumObj.getCode(), code)) {
                    return enumObj;

                }
            }
            return null;
        }

        Way(Integer code, String name, String restoreName) {
            this.code = code;
            this.name = name;
            this.restoreName = restoreName;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getRestoreName() {
            return restoreName;
        }
    }

    /**
     * Only Plan.LOGIC is referenced by any Level constant, so SYSTEM has no finer scope defined
     * here.
     */
    public enum Plan{
        SYSTEM(1,"系统备份","系统恢复","SYSTEM"),
        LOGIC(2,"逻辑备份","逻辑恢复","LOGIC");

        private final Integer code;
        private final String name;
        private final String restoreName;
        private final String dbName;

        Plan(Integer code, String name, String restoreName, String dbName) {
            this.code = code;
            this.name = name;
            this.restoreName = restoreName;
            this.dbName = dbName;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getRestoreName() {
            return restoreName;
        }

        public String getDbName() {
            return dbName;
        }
    }
    public enum Level{
        /**
         * Every level links back to LOGIC through getPlan, and dbName holds an upper-case keyword
         * next to the display labels.
         */
        DATABASE(Plan.LOGIC,1,"库级备份","库级恢复","DATABASE"),
        USER(Plan.LOGIC,2,"用户级备份","用户级恢复","USER"),
        SCHEMA(Plan.LOGIC,3,"模式级备份","模式级恢复","SCHEMA"),
        TABLE(Plan.LOGIC,4,"表级备份","表级恢复","TABLE ");

        private final Plan plan;
        private final Integer code;
        private final String name;
        private final String restoreName;
        private final String dbName;

        Level(Plan plan,Integer code, String name, String restoreName, String dbName) {
            this.plan = plan;
            this.code = code;
            this.name = name;
            this.restoreName = restoreName;
            this.dbName = dbName;
        }

        public Plan getPlan() {
            return plan;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getRestoreName() {
            return restoreName;
        }

        public String getDbName() {
            return dbName;
        }
    }

    public enum Compress {
        IS_COMPRESS(Boolean.TRUE, "压缩","compress"),
        NOT_COMPRESS(Boolean.FALSE, "不压缩","nocompress");

        private final Boolean isTrue;
        private final String name;
        private final String sqlCommand;


        /**
         * The argument is unboxed, so it must not be null or booleanValue() throws
         * NullPointerException; getSqlCommandByBoolean(true) matches IS_COMPRESS and returns
         * "compress".
         */
        public static String getSqlCommandByBoolean(Boolean isTrue){
            for (Compress compress : Compress.values()) {
                if (isTrue.booleanValue()==compress.isTrue.booleanValue()) {
                    return  compress.sqlCommand;

                }
            }
            return null;
        }

        Compress(Boolean isTrue, String name, String sqlCommand) {
            this.isTrue = isTrue;
            this.name = name;
            this.sqlCommand = sqlCommand;
        }

        public Boolean getIsTrue() {
            return isTrue;
        }

        public String getName() {
            return name;
        }

        public String getSqlCommand() {
            return sqlCommand;
        }
    }

    public enum Line {
        ONLINE(Boolean.TRUE, "在线","online"),
        OFFLINE(Boolean.FALSE, "离线","offline");

        private final Boolean isTrue;
        private final String name;
        private final String sqlCommand;


        /**
         * Same lookup as Compress: a non-null true yields "online" and false yields "offline", and
         * null input throws on unboxing.
         */
        public static String getSqlCommandByBoolean(Boolean isTrue){
            for (Line line : Line.values()) {
                if (isTrue.booleanValue()==line.isTrue.booleanValue()) {
                    return  line.sqlCommand;

                }
            }
            return null;
        }

        Line(Boolean isTrue, String name, String sqlCommand) {
            this.isTrue = isTrue;
            this.name = name;
            this.sqlCommand = sqlCommand;
        }

        public Boolean getIsTrue() {
            return isTrue;
        }

        public String getName() {
            return name;
        }

        public String getSqlCommand() {
            return sqlCommand;
        }
    }


    /**
     * Codes run 0 to 3 and are read back through getEnumByCode, which compares against getStatus.
     */
    public enum JobStatus{
        NOT_PROCESS(0,"未执行"),
        SUCCESS(1,"成功"),
        FAIL(2,"失败"),
        ON_PROCESS(3,"执行中");

        private final Integer status;
        private final String name;


        /**
         * Unknown or null codes return null, so callers must handle a missing status themselves.
         */
        public static JobStatus getEnumByCode(Integer code){
            for (JobStatus enumObj : JobStatus.values()) {
                if (Objects.equals(enumObj.getStatus(), code)) {
                    return enumObj;

                }
            }
            return null;
        }

        JobStatus(Integer status, String name) {
            this.status = status;
            this.name = name;
        }

        public Integer getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }
    }

    public enum Engine {
        /**
         * Only one engine constant exists, and its name is a short tag rather than a display
         * label.
         */
        SERVER("v1");

        private final String name;

        Engine(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
    /**
     * Codes are not consecutive, and no lookup by code is defined, so matching a stored value
     * means comparing getCode against each constant.
     */
    public enum JobTmpType{
        DATABASE(1,"数据库"),
        USER(11,"用户"),
        SCHEMA(12,"模式"),
        TABLE(121,"表");

        private final Integer code;
        private final String name;

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        JobTmpType(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
