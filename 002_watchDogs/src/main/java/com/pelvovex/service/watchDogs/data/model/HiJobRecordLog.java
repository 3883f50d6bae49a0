/*
 * One log line of a backup or restore run: the run it belongs to, its level, its text and when
 * it was written.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 备份执行日志
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HiJobRecordLog extends BaseModel<Long> {

    // 执行记录id
    private Long jobRecordId;
    // 日志级别
    private String level;
    // 日志内容
    private String content;
    private Date createTime;
}
