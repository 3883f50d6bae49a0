/*
 * Carries the settings for connecting to and writing into a target database, and the target
 * schema and table of the object being migrated, with Lombok generating the accessors.
 */
package com.pelvovex.service.watchDogs.common.entity.database;

import lombok.Data;

@Data
public class TargetDataSourceProperties {

    private String url;

    private String driverClassName;

    private String username;

    private String password;

    private String driverPath;

    private String dataBaseType;

    private String version;

    /**
     * 目标schema
     */
    private String targetSchema = "";

    /**
     * 目标表
     */
    private String targetTables = "";
}
