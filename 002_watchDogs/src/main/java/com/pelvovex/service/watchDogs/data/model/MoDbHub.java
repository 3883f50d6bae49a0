/*
 * A database version held for installing instances: its name, product and core version, the
 * operating system and CPU type it is built for, the package file (a RaFile), whether its setup
 * has been configured, and who created and last updated it.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 数据库版本资源
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoDbHub extends BaseModel<Long> {

    // 名称
    private String name;
    // 数据库版本
    private String dbVersion;
    // 内核版本
    private String coreVersion;
    // 操作系统
    private Integer operatSystem;
    // cpu类型
    private Integer cpuType;
    // 安装包文件id
    private Long dbFileId;
    // 是否已配置 1已配置
    private Integer configureTags;
    private Long createId;
    private Long updateId;
}
