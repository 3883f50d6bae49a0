/*
 * Stores the backup server options tied to one hi_job_record row. It matches HiJobServer field for
 * field but is keyed by jobRecordId instead of jobId. serverPlan and serverLevel are plain
 * Integers whose codes are only documented, so any value is accepted. The class has no logic
 * beyond Lombok accessors.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import org.mybatis.extend.generic.model.BaseModel;

@Getter
@Setter
public class HiJobRecordServer extends BaseModel<Long> {

    // hi_job_record 表的id
    private Long jobRecordId;
    /**
     * 备份模式
     * 1 : 全量
     * 2 : 增量
     */
    private Integer serverPlan;
    /**
     * 是否是完全备份
     * 1 : 完全
     * 2 : 部分
     */
    private Integer serverLevel;
    // 备份对象
    private String serverObject;

    private String serverDestObject;

    private String serverFileName;
    /**
     * 是否联机备份
     * 0 离线
     * 1 在线
     */
    private Boolean serverOnLine;
    // 是否加密
    private String serverEncryptor;
    // 是否迁移后在在线重建索引
    private Boolean serverRebuildIndex;
    // 备份是否压缩
    private Boolean serverCompress;
    /**
     * Nothing in this class sets the audit fields, so callers must fill them before saving.
     */
    private Date createTime;
    private Date updateTime;
    private Long createId;
    private Long updateId;
    //  自定义备份命令, 用户网页端手动输入
    private String serverCmd;

}
