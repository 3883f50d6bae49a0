/*
 * Holds two database subfolder paths, written with forward slashes, which callers read through
 * getPath.
 */
package com.pelvovex.service.watchDogs.common.type;

/**
 * 数据库相对路径
 * */
public enum DbFolderPathEnum {


    /**
     * bin目录
     * */
    DB_FOLDER_BIN("Server/BIN"),

    /**
     * setup目录
     * */
    DB_FOLDER_SETUP("Server/SETUP");


    private final String path;

    DbFolderPathEnum(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

}
