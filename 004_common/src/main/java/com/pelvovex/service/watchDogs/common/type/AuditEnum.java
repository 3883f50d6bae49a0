/*
 * Holds the audit MaskLevel enum, which gives each level a numeric code from 0 to 2 and a Chinese
 * name.
 */
package com.pelvovex.service.watchDogs.common.type;

public class AuditEnum {

    /**
     * 级别枚举
     */
    public enum MaskLevel {
        DATABASE(0,"数据库"),
        USER(1,"用户"),
        TABLE(2,"表");

        private final Integer code;

        private final String name;

        public Integer getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        MaskLevel(Integer code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
