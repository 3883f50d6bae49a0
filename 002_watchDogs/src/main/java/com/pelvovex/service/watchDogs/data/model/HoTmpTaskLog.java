/*
 * The progress of one object within one migration task: the task and the object, the object's
 * type, its status, and its start, finish, creation and last update times. Setters return this so a
 * condition or an update can be built in one expression.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 任务对象执行记录
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class HoTmpTaskLog extends BaseModel<Long> {

    private Long jobTaskId;
    private Long jobTmpId;
    // 对象类型
    private Integer type;
    // 执行状态
    private Integer status;
    private Date startTime;
    private Date finishTime;
    private Date createTime;
    private Date updateTime;
}
