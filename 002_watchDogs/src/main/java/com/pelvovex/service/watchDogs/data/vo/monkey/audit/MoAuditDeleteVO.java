/*
 * One audit option to switch off: the audit item, the user, where it applies and for which
 * outcome.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

@Data
public class MoAuditDeleteVO {

    // 审计项id
    private Long id;

    // 库名
    private String databaseName;

    // 模式名
    private String schemaName;

    // 表名
    private String tableName;

    // 用户名
    private String username;

    // 0 失败时 1 成功时 2 全部
    private Integer type;
}
