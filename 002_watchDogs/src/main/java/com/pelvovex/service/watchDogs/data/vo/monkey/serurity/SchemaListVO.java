/*
 * One schema of an instance's database with its owner, as listed on the security page.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

@Data
public class SchemaListVO {

    private String databaseName;

    private String schemaName;

    private String userName;
}
