/*
 * One file kept by the platform (uploads, packages, reports): the name it was uploaded as, the
 * name and folder it is stored under, its size in bytes and when it was stored.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 文件
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RaFile extends BaseModel<Long> {

    // 原始文件名
    private String srcName;
    // 存储文件名
    private String fileName;
    // 存储目录
    private String filePath;
    // 文件大小(字节)
    private Long fileSize;
    private Date createTime;
}
