/*
 * Query for the audit options in force in an instance's database, optionally for one user or one
 * table.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

@Data
public class MoAuditQueryListVO {

    // 实例id
    private Long actualId;

    // 登录用户
    private String loginName;

    // 库名
    private String databaseName;

    // 模式名
    private String schemaName;

    // 表名
    private String tableName;

    // 用户名
    private String userName;
}
