/*
 * Holds one audited database operation: user, source IP, target object, action, outcome, SQL text
 * and error.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

import java.sql.Date;

@Data
public class MoAuditDBRecordVO {
    private String userName;

    private String ip;

    private String databaseName;

    private String auditType;

    private String schemaName;

    private String objName;

    /**
     * Numeric code; objTypeName carries its display name, as actionName does for action.
     */
    private Integer objType;

    private String objTypeName;

    private Integer action;

    private String actionName;

    private Boolean success;

    private String sqlText;

    private String errInfo;

    private Date opTime;
}
