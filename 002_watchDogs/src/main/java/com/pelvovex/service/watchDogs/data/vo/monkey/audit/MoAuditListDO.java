/*
 * One audit option in force: the audit item and its name, the user and object it covers, and
 * whether it records successful (1), failed (0) or all (2) statements.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoAuditListDO {

    // 审计项id
    private Integer id;

    // 审计名称
    private String auditName;

    private String databaseName;

    private String schemaName;

    private String tableName;

    private String username;

    private Integer type;
}
