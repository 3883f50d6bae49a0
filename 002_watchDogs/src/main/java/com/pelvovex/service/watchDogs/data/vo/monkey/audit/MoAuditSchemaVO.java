/*
 * One schema of an instance's database with the user who owns it.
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
public class MoAuditSchemaVO {

    private String schemaName;

    private String userName;
}
