/*
 * JDBC type facts of one target column, as prepareWrite reads them from the target table: the
 * java.sql.Types code, the database type name, and precision and scale.
 */
package com.pelvovex.service.watchDogs.data.common.provider.write;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 目标表字段类型
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ColumnType {

    /**
     * JDBC类型值(java.sql.Types)
     */
    private int type;

    /**
     * 数据库类型名称
     */
    private String typeName;

    /**
     * 精度
     */
    private int precision;

    /**
     * 小数位数
     */
    private int scale;
}
