/*
 * Holds one backup job's settings: the connection, engine, local output directory, slice size in
 * MB and a timed schedule window with on/off switches. Lombok @Getter and @Setter generate
 * accessors only, so equals, hashCode and toString come from BaseModel or Object. Jackson writes
 * and reads the schedule start and end times as "yyyy-MM-dd HH:mm:ss" in GMT+8.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import org.mybatis.extend.generic.model.BaseModel;

@Getter
@Setter
public class HiJob extends BaseModel<Long> {

    private Long connectionId;
    // 备份作业名
    private String jobName;
    // 是否实时备份，0不是，1是
    private Boolean jobBackup;
    // 备份方式
    private Integer way;
    // 执行备份的引擎
    private String engine;
    // 本地路径地址
    private String localFileDir;
    private String timeCron;
    // 是否在文件名后加本地时间
    private Boolean timeCronFileTime;
    // 时间定时开始时间
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date timeCronStartTime;
    // 时间定时结束时间
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date timeCronEndTime;
    // 是否开启定时任务
    private Boolean timeCronRun;
    private Date createTime;
    private Date updateTime;
    private Long createId;
    private Long updateId;
    // 备份就是对哪个数据库做备份
    private Long actualId;
    // 单个备份文件的大小 单位:MB
    private Integer localFileSliceSize;
}
