/*
 * One user or role of a permission-migration job's per-job table: the source database, the
 * object's id and name in it, its type (user or role) and parent, the SQL that creates it and
 * the password it is created with, whether it is selected, its status and the result text of
 * running it.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 权限迁移对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PermissionTmp extends BaseModel<Long> {

    private Long pid;
    // 源库id
    private Integer srcDbId;
    // 源对象id
    private Integer srcObjectId;
    // 源对象名
    private String srcObjectName;
    // 类型 用户/角色
    private Integer type;
    // 创建语句
    private String srcSql;
    // 密码
    private String password;
    // 是否选中
    private Boolean tag;
    // 执行状态
    private Integer status;
    // 执行信息
    private String logInfo;
}
