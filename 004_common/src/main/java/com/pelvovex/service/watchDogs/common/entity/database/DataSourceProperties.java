/*
 * The connection settings one reader of a data check needs (URL, driver class and jar path,
 * credentials, database type and version), copied from the source or target settings of the
 * check; Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.common.entity.database;

import lombok.Data;

@Data
public class DataSourceProperties {

    private String url;

    private String driverClassName;

    private String username;

    private String password;

    private String driverPath;

    private String dataBaseType;

    private String version;
}
