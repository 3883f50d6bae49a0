/*
 * One log line of a migration task's object: the object task it belongs to, its level, its text
 * and when it was written.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 迁移任务日志
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HoTaskLog extends BaseModel<Long> {

    private Long jobTmpTaskId;
    private String level;
    private String content;
    private Date createTime;
}
