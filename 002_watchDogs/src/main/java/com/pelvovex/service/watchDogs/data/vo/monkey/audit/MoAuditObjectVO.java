/*
 * Mutable Lombok bean describing one audited object: its name, database, schema, possessor,
 * language and creation time.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import java.util.Date;
import lombok.Data;

@Data
public class MoAuditObjectVO {

    private String objName;

    private String databaseName;

    private String schemaName;

    private String possessor;

    private String language;

    private Date createTime;
}
