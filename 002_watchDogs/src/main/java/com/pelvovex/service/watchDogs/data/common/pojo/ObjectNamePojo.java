/*
 * One entry of the object tree that listObjectName reports for backup: a database, user, schema
 * or table, with the ids of the database, user and schema it belongs to and its name.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import com.pelvovex.service.watchDogs.common.type.BackupEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对象名称Pojo类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ObjectNamePojo {

    /**
     * 对象类型
     */
    private BackupEnum.JobTmpType jobTmpType;

    /**
     * 所属库ID
     */
    private Long dbId;

    /**
     * 用户ID(仅用户对象)
     */
    private Long userId;

    /**
     * 所属模式ID(模式与表对象)
     */
    private Long schemaId;

    /**
     * 对象名
     */
    private String name;
}
