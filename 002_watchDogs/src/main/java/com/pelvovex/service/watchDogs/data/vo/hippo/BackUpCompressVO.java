/*
 * Holds a flag, a name and a SQL command text as a mutable value object with Lombok accessors,
 * toString and field-wise equality.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 增量备份 日志过滤 参数
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class BackUpCompressVO {

    private Boolean isTrue;

    private String name;

    private String sqlCommand;

    /**
     * The constructor is package-private, so code elsewhere creates instances through the
     * generated builder, and unset fields stay null.
     */
    @Builder
    BackUpCompressVO(Boolean isTrue, String name, String sqlCommand) {
        this.isTrue = isTrue;
        this.name = name;
        this.sqlCommand = sqlCommand;
    }
}
