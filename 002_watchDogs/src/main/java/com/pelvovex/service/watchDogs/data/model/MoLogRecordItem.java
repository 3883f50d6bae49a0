/*
 * One line of an instance action's log: the thread of the action it belongs to, its level, its
 * text and when it was written.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 实例操作日志明细
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoLogRecordItem extends BaseModel<Long> {

    private String threadId;
    private String level;
    private String content;
    private Date createTime;
}
