/*
 * One export or import job: its task name, the connection it reads from or writes to, the folder
 * it exports to or imports from, its status type, and when it was created and last ran.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 导出导入作业
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExpJobQuest extends BaseModel<Long> {

    // 任务名
    private String taskname;
    // 数据源id
    private Long sourceConnectionId;
    // 导入文件路径
    private String sourcePath;
    // 导出目标路径
    private String goalPath;
    // 状态类型
    private Integer type;
    private Date creationTime;
    private Date executionStartTime;
    private Date executionEndTime;
    private Long createId;
}
