/*
 * One task's row: schema and table, its start, finish and last times as text, and a code.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TaskInfoPojo {

    private Long taskId;
    private String schema;
    private String table;
    private String startTime;
    private String overTime;
    private String lastTime;
    private Integer code;

}
