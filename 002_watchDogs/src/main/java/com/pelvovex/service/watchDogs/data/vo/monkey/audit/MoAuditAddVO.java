/*
 * Request body for switching audit options on or off for some users of an instance's database, at
 * database, user or table level, for successful, failed or all statements.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

import java.util.List;

@Data
public class MoAuditAddVO {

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

    // 用户列表
    private List<String> userList;

    // 审计项id
    private List<Long> idList;

    // 1 开启 其余 关闭
    private Integer executeType;

    // 0 失败时 1 成功时 2 全部
    private Integer type;
}
