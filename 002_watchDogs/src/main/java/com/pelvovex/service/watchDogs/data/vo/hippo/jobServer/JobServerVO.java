/*
 * Request body for a job's server-side backup or restore settings. It carries the HiJobServer
 * columns, but the backed-up and destination objects as lists (database, schema, table), plus the
 * names used to rename on restore and a flag to rebuild the stored command.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.jobServer;

import lombok.Data;

import java.util.List;

@Data
public class JobServerVO {

    // 主任务ID
    private Long jobId;

    // 备份或恢复方案
    private Integer serverPlan;

    // 备份级别
    private Integer serverLevel;

    // 备份对象
    private List<String> serverObject;

    // 目标对象
    private List<String> serverDestObject;

    // 备份或恢复文件名
    private String serverFileName;

    // 是否联机备份
    private Boolean serverOnLine;

    // 加密密钥
    private String serverEncryptor;

    // 是否重建索引
    private Boolean serverRebuildIndex;

    // 是否压缩
    private Boolean serverCompress;

    // 备份命令
    private String serverCmd;

    // 是否重新生成命令
    private Boolean isRecreateCommandLine;

    // 恢复后模式名
    private String serverSchemaName;

    // 恢复后表名
    private String serverTableName;

    // 备份中的模式名
    private String serverBackUpSchemaName;

    // 备份中的表名
    private String serverBackUpTableName;
}
