/*
 * Numbers the kinds of version-compatibility items, each constant carrying an int code from 1 to 3
 * read through getType.
 */
package com.pelvovex.service.watchDogs.common.type;

/**
 * 版本兼容类型枚举
 * */
public enum CompatibleEnum {
    /**
     * 字段类型
     * */
    COLUMN_TYPE(1),
    /**
     * 字段默认值
     * */
    COLUMN_DEFULT(2),
    /**
     * 存储过程
     * */
    PROCEDURE(3);
    private int type;

    CompatibleEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
