/*
 * Carries one backup job's settings between layers: its connection and instance ids, way, engine,
 * local directory and slice size, a cron schedule with an optional start/end window, and audit
 * fields.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

/**
 * Lombok generates accessors, equals/hashCode and toString; only the schedule window dates get
 * Jackson's fixed pattern and GMT+8 zone, while createTime and updateTime use the mapper's default
 * Date form.
 */
@Data
public class ActualBackCreateVO {
    // 主键ID
    private Long id;
    // 连接id
    private Long connectionId;
    // 作业名称
    private String jobName;
    // 作业备份
    private Boolean jobBackup;
    // 方式
    private Integer way;
    // 引擎
    private String engine;
    // 本地文件目录
    private String localFileDir;
    // 定时表达式
    private String timeCron;
    // 是否开启定时文件有效期
    private Boolean timeCronFileTime;
    // 定时开始时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date timeCronStartTime;
    // 定时结束时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date timeCronEndTime;
    // 时间定时是否开启
    private Boolean timeCronRun;

    // 创建时间
    private Date createTime;
    // 更新时间
    private Date updateTime;
    // 创建者id
    private Long createId;
    // 更新者id
    private Long updateId;
    // 本地文件切片大小
    private Integer localFileSliceSize;
    // 实例id
    private Long actualId;

}
