/*
 * Carries the incremental-backup switch, field name and command text as a mutable value object
 * whose equality and toString cover all three fields.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 增量备份
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class BackUpLineVO {

    /**
     * 开启增量备份
     */
    private Boolean isTrue;

    /**
     * 有重置，备份字段名字 设置
     * BACKUP_TYPE = 'CUMULATIVE'
     */
    private String name;

    /**
     * 有重置 备份命令语句设置
     * /opt/backup/back_log_file*.dbt
     */
    private String sqlCommand;

    /**
     * Callers outside this package use the generated builder rather than this package-private
     * constructor, and any field the builder does not set remains null.
     */
    @Builder
    BackUpLineVO(Boolean isTrue, String name, String sqlCommand) {
        this.isTrue = isTrue;
        this.name = name;
        this.sqlCommand = sqlCommand;
    }
}
