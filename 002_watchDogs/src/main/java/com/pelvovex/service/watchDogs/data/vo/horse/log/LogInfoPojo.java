/*
 * Holds a task id together with the schema and table it refers to.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

public class LogInfoPojo {
    private Integer taskId;
    private String schema;
    private String table;
}
