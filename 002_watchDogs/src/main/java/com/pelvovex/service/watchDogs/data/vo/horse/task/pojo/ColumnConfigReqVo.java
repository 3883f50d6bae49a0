/*
 * Request data for one column of a table's migration settings: its name and type, the type's
 * length, precision and scale, and whether it may be null.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ColumnConfigReqVo {

    // 列名
    private String name;

    // 字段类型
    private String type;

    // 长度
    private Integer length;

    // 精度
    private Integer precision;

    // 标度
    private Integer scale;

    // 是否可空
    private Boolean nullable;
}
