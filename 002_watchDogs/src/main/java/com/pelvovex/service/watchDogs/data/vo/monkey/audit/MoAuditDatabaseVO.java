/*
 * Builder-built summary of one database: user name, character set, time zone, creation time and
 * whether auditing is enabled.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Builder;
import lombok.Data;

import java.sql.Date;

@Data
@Builder
public class MoAuditDatabaseVO {
    private String dbName;

    private String userName;

    private String charSet;

    private String timeZone;

    private Date createTime;

    private Boolean enableAudit;
}
