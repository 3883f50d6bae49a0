/*
 * Holds the backup server options configured for one job: plan, level, source and destination
 * objects, file name, online mode, encryption, index rebuild, compression and an optional manual
 * command. Lombok generates only getters and setters, and no field is validated.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import org.mybatis.extend.generic.model.BaseModel;

@Getter
@Setter
public class HiJobServer extends BaseModel<Long> {

    /**
     * Links these settings to their job, while HiJobRecordServer keeps the same fields under
     * jobRecordId.
     */
    private Long jobId;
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
    private Date createTime;
    private Date updateTime;
    private Long createId;
    private Long updateId;
    // 备份命令, 用户网页端手动输入
    private String serverCmd;

}
