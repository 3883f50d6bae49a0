/*
 * One object of a check task as listed in its detail table, with start and finish times; duration
 * comes from the query as seconds and is replaced by readable text.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import lombok.Data;

import java.util.Date;

@Data
public class TaskInfoVO {

    private Long id;

    private Long jobTmpId;

    // 对象类型
    private Integer type;

    private String srcSchemaName;

    private String srcObjectName;

    private String destSchemaName;

    private String destObjectName;

    private Integer status;

    private Integer checkStatus;

    private String checkDescribe;

    private Date startTime;

    private Date finishTime;

    private String duration;
}
