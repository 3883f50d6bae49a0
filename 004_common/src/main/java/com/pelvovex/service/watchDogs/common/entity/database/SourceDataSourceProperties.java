/*
 * Carries the settings for connecting to and reading from a source database, with Lombok
 * generating the accessors; timeouts are kept in milliseconds.
 */
package com.pelvovex.service.watchDogs.common.entity.database;

import java.util.concurrent.TimeUnit;

import lombok.Data;

@Data
public class SourceDataSourceProperties {

    private String url;

    private String driverClassName;

    private String username;

    private String password;

    private String driverPath;

    private String dataBaseType;

    private String version;

    /**
     * 60 seconds, stored as 60000 ms.
     */
    private Long connectionTimeout = TimeUnit.SECONDS.toMillis(60);

    /**
     * 60 minutes, stored as 3600000 ms.
     */
    private Long maxLifeTime = TimeUnit.MINUTES.toMillis(60);

    /**
     * 大数据量查询步长
     **/
    private Integer fetchSize = 5000;

    /**
     * 流式查询时内部存贮大小，默认 5W
     */
    private Integer streamBatchSize = 50000;

    /**
     * schema
     */
    private String sourceSchema = "";

    /**
     * sourceTables
     */
    private String sourceTables = "";

}
