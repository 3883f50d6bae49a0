/*
 * One table-creation expression argument of migrations, as a key and the text it stands for.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 建表表达式参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HoTableExpArg extends BaseModel<Long> {

    private String argKey;
    private String argValue;
}
