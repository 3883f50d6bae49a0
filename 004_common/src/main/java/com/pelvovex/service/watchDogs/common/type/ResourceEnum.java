/*
 * Groups the coded enums that describe managed resources: host type, operating system,
 * authentication method, deployment mode, running status, CPU architecture, OS release and
 * instance actions. Each constant holds an Integer code and a display name; CPU_TYPE adds a
 * description, and ReleaseType links to a System code. The static lookups scan values() in
 * declaration order and return the first match, or null. Within ResourceEnum the nested System
 * hides java.lang.System, so that class must be fully qualified here.
 */
package com.pelvovex.service.watchDogs.common.type;

public class ResourceEnum {

    public enum Type {

        SERVER(1, "裸金属"),

        VIRTUAL(2, "虚拟机");

        private final Integer code;

        private final String name;

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        Type(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public enum System {

        WINDOWS(1, "Windows"),

        LINUX(2, "Linux");

        private final Integer code;

        private final String name;

        /**
         * The == compares Integer references. The stored codes 1 and 2 are autoboxed small values
         * from the Integer cache, so an argument produced by autoboxing or Integer.valueOf
         * matches; for example, 2 gives "Linux". A null code matches nothing and returns null.
         */
        public static String getNameByCode(Integer code) {
            for (System value : System.values()) {
                if (value.code == code) {
                    return value.name;
                }
            }
            return null;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        System(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public enum AuthWay {
        PASSWORD(1, "密码认证"),

        ENCRYPTED_KEY(2, "秘钥认证");

        private final Integer code;

        private final String name;

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        AuthWay(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public enum ActualType {
        ALONE(1, "单机"),
        COLONY(2, "集群");

        private final Integer code;

        private final String name;

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        ActualType(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public enum ActualStatus {
        RUN(1, "运行中"),
        STOP(2, "已停止"),
        PARTRUN(3, "部分运行"),
        UNKNOWN(4, "未知");

        private final Integer code;

        private final String name;

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        ActualStatus(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }


    /**
     * The name field holds an architecture string that several constants share: "x86_64" for X86
     * and ZHAO_XIN, and "aarch64" for ARM and FEI_TENG. So name alone does not identify a
     * constant; code and description do.
     */
    public enum CPU_TYPE {
        X86(1, "x86_64", "x86"),
        LONG_XIN(2, "longarch64", "龙芯"),
        ARM(3, "aarch64", "arm"),
        FEI_TENG(4, "aarch64", "飞腾"),
        ZHAO_XIN(5, "x86_64", "兆芯"),
        AMD64(6, "AMD64", "AMD64"),
        C86(7, "C86", "C86");
        private final Integer code;

        private final String name;

        private final String description;


        /**
         * intValue() unboxes the argument, so the comparison is numeric; for example, 5 gives
         * "x86_64". A null code throws NullPointerException.
         */
        public static String getNameByCode(Integer code) {
            for (CPU_TYPE cpuType : CPU_TYPE.values()) {
                if (cpuType.code == code.intValue()) {
                    return cpuType.name;
                }
            }
            return null;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        CPU_TYPE(Integer code, String name, String description) {
            this.code = code;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * systemCode refers to System codes: 1 for the Windows releases and 2 for CENTOS, RED HAT and
     * Ubuntu.
     */
    public enum ReleaseType {
        CENTOS(1, "CENTOS", 2),
        RED_HAT(2, "RED HAT", 2),
        UBUNTU(3, "Ubuntu", 2),
        WINDOWS7(4, "WINDOWS7", 1),
        WINDOWS8(5, "WINDOWS8", 1),
        WINDOWS10(6, "WINDOWS10", 1),
        WINDOWS_SERVER(7, "WINDOWS SERVER", 1);


        private final Integer code;

        private final String name;

        private final Integer systemCode;

        /**
         * The comparison is numeric through intValue(), for example 3 gives "Ubuntu". A null code
         * throws NullPointerException.
         */
        public static String getNameByCode(Integer code) {
            for (ReleaseType releaseType : ReleaseType.values()) {
                if (releaseType.code == code.intValue()) {
                    return releaseType.name;
                }
            }
            return null;
        }

        /**
         * Checks whether the given text contains a release name, case-sensitively, in declaration
         * order, and returns the first hit. For example, "CENTOS 7.9" gives 1, but "Red Hat
         * Enterprise" gives null because the stored name is uppercase "RED HAT". A null argument
         * throws NullPointerException.
         */
        public static Integer getCodeByName(String name) {
            for (ReleaseType releaseType : ReleaseType.values()) {
                if (name.contains(releaseType.name)) {
                    return releaseType.code;
                }
            }
            return null;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public Integer getSystemCode() {
            return systemCode;
        }

        ReleaseType(Integer code, String name, Integer systemCode) {
            this.code = code;
            this.name = name;
            this.systemCode = systemCode;
        }

    }

    /**
     * Operations on database instances and their exporters, coded 1 to 21. getNameByCode turns a
     * stored code into its label.
     */
    public enum ActionType {
        UPDATE_NAME(1, "修改实例名称"),
        UPDATE_CURRENT_NODE(2, "修改当前节点"),
        START_DB(3, "启动数据库"),
        STOP_DB(4, "停止数据库"),
        START_CLIENT(5, "启动xg-exporter监控"),
        STOP_CLIENT(6, "停止xg-exporter监控"),
        UPDATE_INI_SETUP(7, "修改数据库ini配置文件"),
        CHECK(8,"校验"),
        BOND_CONN(9,"绑定链接"),
        FORCE_BOND_CLIENT(10,"强制绑定xg-exporter"),
        CANCEL_BONDED(11,"被取消绑定xg-exporter"),
        START_ALL(12,"启动数据库和xg-exporter"),
        STOP_ALL(13,"停止数据库和xg-exporter"),
        UPGRADE_CLIENT(14,"升级xg-exporter"),
        MONITOR_OFFLINE(15,"xg-exporter离线检测"),
        MONITOR_RELINE(16,"xg-exporter状态恢复"),
        EXPORTER_OFFLINE(17,"NODE_EXPORTER离线检测"),
        EXPORTER_RELINE(18,"NODE_EXPORTER状态恢复"),
        START_EXPORTER(19,"启动NODE_EXPORTER"),
        STOP_EXPORTER(20,"停止NODE_EXPORTER"),
        UPGRADE_EXPORTER(21,"升级NODE_EXPORTER");


        private final Integer code;

        private final String name;

        /**
         * The == compares Integer references. All codes are 21 or less, so they come from the
         * Integer cache, and an autoboxed argument matches. A null code returns null.
         */
        public static String getNameByCode(Integer code) {
            for (ActionType value : ActionType.values()) {
                if (value.code == code) {
                    return value.getName();
                }
            }
            return null;
        }

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }


        ActionType(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }

}
