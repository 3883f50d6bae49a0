/*
 * Each constant carries a list of substrings to look for in a database version string, one for
 * each operating system.
 */
package com.pelvovex.service.watchDogs.common.type;

/**
 * 数据库版本信息字符串匹配 枚举类
 * 数据库操作系统可能为windows或linux
 * */
public enum DbStringMatchesEnum {


    /**
     * windows系统下的数据库版本信息
     * */
    DB_WINDOWS_STR("xugu","windows"),

    /**
     * linux系统下的数据库版本信息
     * */
    DB_LINUX_STR("xugu","linux");

    /**
     * getValues hands out this same array rather than a copy, so every caller shares it.
     */
    private final String [] values;

    DbStringMatchesEnum(String ... values) {
        this.values = values;
    }

    public String[] getValues() {
        return this.values;
    }

}
