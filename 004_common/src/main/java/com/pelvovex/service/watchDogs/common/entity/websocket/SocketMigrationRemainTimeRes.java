/*
 * Holds one migration job's remaining-time and progress figures for a websocket reply. Lombok
 * generates its accessors, equals and hashCode, both constructors and a builder.
 */
package com.pelvovex.service.watchDogs.common.entity.websocket;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them changes its
 * parameter list.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SocketMigrationRemainTimeRes {
    private String jobId;

    // 剩余时间倒计时秒
    private Double remainTimeSec;

    // 剩余时间，格式化后显示
    private String remainTimeStr;

    // 对象总数
    private Integer totalObjectCount;

    // 迁移成功对象数
    private Integer successObjectCount;

    // 数据迁移进度
    private String tableDataProgress;

    // 数据迁移速率
    private String tableDataRate;

    // 估算数据条数
    private String estimateTableRowCounts;

    // 已迁移数据条数
    private String finishMigrateTableRowCounts;

    // 迁移持续时长 时分秒
    private String executeTime;

}
