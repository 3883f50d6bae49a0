/*
 * One entry of a directory on this server: the request body of the directory listing (its path
 * names the folder to list) and, filled in by DirUtils, each child returned; Lombok @Data
 * generates the accessors.
 */
package com.pelvovex.service.watchDogs.common.entity;

import lombok.Data;

@Data
public class Dir {
    /**
     * 名称
     */
    private String name;
    /**
     * 绝对路径
     */
    private String path;
    /**
     * 是否为目录
     */
    private Boolean directory;
}
