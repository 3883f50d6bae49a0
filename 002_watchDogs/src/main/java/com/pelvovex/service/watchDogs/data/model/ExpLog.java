/*
 * One log line of an export or import job's object: the job and object, its level, its text and
 * when it was written.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 导出导入日志
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExpLog extends BaseModel<Long> {

    private Long jobId;
    private Long jobObjId;
    private String level;
    private String content;
    private Date createTime;
}
