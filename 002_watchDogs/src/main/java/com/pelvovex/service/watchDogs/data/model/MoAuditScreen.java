/*
 * The filter of an audit record query: the instance and the login used, the user, schema and
 * object, the client IP, the result and the time range, with the page wanted.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

/**
 * 审计记录筛选条件
 */
@Data
public class MoAuditScreen {

    private Long actualId;
    private String loginName;
    private String userName;
    private String schemaName;
    private String objName;
    private String ip;
    // 审计结果
    private Integer result;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;
    private Integer pageNum;
    private Integer pageSize;
}
